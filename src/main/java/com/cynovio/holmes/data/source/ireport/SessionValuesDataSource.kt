package com.cynovio.holmes.data.source.ireport

/**
 * Builder-style setters return the data source so calls can be chained.
 */
interface SessionValuesDataSource {

    var mobileNumber: String?
    var password: String?
    var userName: String?
    val isIntroViewed: Boolean

    fun setMobileNumber(mobileNumber: String?): SessionValuesDataSource
    fun setPassword(password: String?): SessionValuesDataSource
    fun setUserName(userName: String?): SessionValuesDataSource
    fun setIntroViewed(introViewed: Boolean): SessionValuesDataSource
}
