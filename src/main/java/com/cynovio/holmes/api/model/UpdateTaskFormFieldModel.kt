/*
 * Carries one form field update with its value, optional attachment, reference-data id and
 * sequence. Equality and hashing look only at fieldObjectId, so a set keeps at most one update per
 * field object.
 */
package com.cynovio.holmes.api.model

class UpdateTaskFormFieldModel(val templateFieldId: String, val value: String,
                               var attachment: UpdateTaskAttachmentModel? = null,
                               var refDataValueId: Long? = null, var type: Int? = null,
                               var formObjectId: String? = null, var fieldObjectId: String? = null,
                               var isDeleted: Boolean? = false,
                               var sequence: Int? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        // Requires the exact same runtime class, so a subclass instance never equals this one. All
        // instances with a null fieldObjectId count as equal.
        return if (other?.javaClass == this.javaClass) {
            (other as UpdateTaskFormFieldModel).fieldObjectId == fieldObjectId
        } else false
    }

    /**
     * Uses only fieldObjectId to stay consistent with equals. A null id gives 33, and an id whose
     * hash is 2 gives 33 + 22 = 55.
     */
    override fun hashCode(): Int {
        return 33 + 11 * (fieldObjectId?.hashCode() ?: 0)
    }
}
