/*
 * Device event kinds, each with a numeric code, an action string and a settings string. The
 * companion offers four findByValue overloads that do linear searches over values() and return
 * null when nothing matches.
 */
package com.cynovio.holmes.model

/**
 * actionValue and settingsValue differ only for Submit ("SubmitTask") and Start ("StartTask"), so
 * lookups must use the right field.
 */
enum class EventStatus constructor(val intValue: Int, val actionValue: String, val settingsValue: String) {
    Time(0, "Time", "Time"),
    Submit(1, "Submit", "SubmitTask"),
    Login(2, "Login", "Login"),
    Logout(3, "Logout", "Logout"),
    Start(4, "Start", "StartTask"),
    AppTermination(5, "App Termination", "App Termination"),
    PowerOff(6, "Power Off", "Power Off");


    companion object {

        /**
         * A non-null Int argument selects this overload: for example, 4 returns Start and 9
         * returns null.
         */
        fun findByValue(value: Int): EventStatus? {
            for (status in EventStatus.values()) {
                if (status.intValue == value) {
                    return status
                }
            }
            return null
        }

        /**
         * Matches exact, case-sensitive action strings: "App Termination" returns 5, while
         * "AppTermination" or null returns null.
         */
        fun findByValue(value: String?): Int? {
            for (status in EventStatus.values()) {
                if (status.actionValue == value) {
                    return status.intValue
                }
            }
            return null
        }

        /**
         * Every constant equals itself, so this returns the argument it was given.
         */
        fun findByValue(value: EventStatus): EventStatus? {
            for (status in EventStatus.values()) {
                if (status == value) {
                    return status
                }
            }
            return null
        }

        /**
         * A nullable Int argument selects this overload, which returns the action string: 6 gives
         * "Power Off", and null gives null.
         */
        fun findByValue(value: Int?): String? {
            for (status in EventStatus.values()) {
                if (status.intValue == value) {
                    return status.actionValue
                }
            }
            return null
        }
    }
}
