/*
 * Maps the integer codes 0, 1 and 2 to lock kinds, and says whether each kind locks.
 */
package com.cynovio.holmes.model

enum class LockFieldType private constructor(val intValue: Int, val isLocking: Boolean) {
    NO_LOCK_FIELD_TYPE(0, false), HEADER(1, true), FORM(2, true);


    companion object {

        /**
         * Returns NO_LOCK_FIELD_TYPE for a null or unknown code. For example, 5 gives
         * NO_LOCK_FIELD_TYPE.
         */
        fun fromInt(intValue: Int?): LockFieldType {
            if (intValue == null) return NO_LOCK_FIELD_TYPE
            val types = LockFieldType.values()
            // The bound 2 matches the three constants, so a new constant must raise it.
            for (i in 0..2) {
                val type = types[i]
                if (type.intValue == intValue) return type
            }
            return NO_LOCK_FIELD_TYPE
        }
    }
}
