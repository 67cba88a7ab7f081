/*
 * Lists the assignment modes, pairing the numeric codes 0 to 4 with their string names.
 */
package com.cynovio.holmes.model

enum class AssignActionType constructor(val intValue: Int, val stringValue: String) {
    NONE(0, "None"),
    TOSELF(1, "ToSelf"),
    CLEAR(2, "Clear"),
    TOCREATOR(3, "ToCreator"),
    TOCREATORUSERGROUP(4, "ToCreatorUserGroup")

}
