package com.cynovio.holmes.taskarchive.domain.usecase
