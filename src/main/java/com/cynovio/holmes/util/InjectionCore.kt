package com.cynovio.holmes.util
