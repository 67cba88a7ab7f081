package com.cynovio.holmes.data.source.ireport

/**
 * Builder-style setters return the data source so calls can be chained; the update variants return
 * nothing.
 */
interface SessionValuesDataSource {

    // Setters
    fun setMobileNumber(mobileNumber: String?): SessionValuesDataSource
    fun setPassword(userPin: String?): SessionValuesDataSource
    fun updatePassword(password: String?)
    fun setUserName(userName: String?): SessionValuesDataSource
    fun updateUserName(userName: String?)
    fun setIntroViewed(viewed: Boolean): SessionValuesDataSource

    // Getters
    fun getMobileNumber(): String?
    fun getPassword(): String?
    fun getUserName(): String?
    fun isIntroViewed(): Boolean
}
