/*
 * An immutable value that identifies a lock by field type, header id and form id, and it can only
 * be created through its builder. Equality and hashing cover all three fields, so two locks built
 * with the same values are interchangeable as map keys or set members.
 */
package com.cynovio.holmes.presentation.taskdetail.model

import com.cynovio.holmes.model.LockFieldType

class FormLock private constructor(val lockFieldType: LockFieldType?, val headerId: Int, val formId: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FormLock

        if (headerId != other.headerId) return false
        if (formId != other.formId) return false
        if (lockFieldType != other.lockFieldType) return false

        return true
    }

    override fun hashCode(): Int {
        // A null lock type hashes as 0, which is consistent with equals treating two null types as
        // equal.
        var result = lockFieldType?.hashCode() ?: 0
        result = 31 * result + headerId
        result = 31 * result + formId
        return result
    }

    class Builder {

        private var lockFieldType: LockFieldType? = null
        /**
         * Any id left unset stays 0, and a lock type left unset stays null in the built lock.
         */
        private var headerId: Int = 0
        private var formId: Int = 0

        fun setLockFieldType(lockFieldType: LockFieldType): Builder {
            this.lockFieldType = lockFieldType
            return this
        }

        fun setHeaderId(headerId: Int): Builder {
            this.headerId = headerId
            return this
        }

        fun setFormId(formId: Int): Builder {
            this.formId = formId
            return this
        }

        fun build(): FormLock {
            return FormLock(lockFieldType, headerId, formId)
        }
    }
}
