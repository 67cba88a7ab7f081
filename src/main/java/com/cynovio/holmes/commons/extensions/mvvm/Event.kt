package com.cynovio.holmes.commons.extensions.mvvm

/**
 * 事件.
 *
 * 注: 没有任何继承关系的 [Event] 视为是不同事件.
 * */
interface Event
