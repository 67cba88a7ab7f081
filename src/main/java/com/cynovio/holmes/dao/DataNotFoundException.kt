/*
 * Exception subclass that carries only a detail message string.
 */
package com.cynovio.holmes.dao

class DataNotFoundException(detailMessage: String) : Exception(detailMessage)
