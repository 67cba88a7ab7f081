/*
 * Persists FormField records for a DAO interface, using ORMLite Dao calls for single records and
 * small batches, and raw compiled SQL inside one transaction for the list save. Before any write,
 * each path calls objectToString() on the field. The create paths also store a field's attachment,
 * and its captured location, before the field. Both list and single saves choose between insert
 * and update by whether mobileFieldId is 0. The column order in insertScript and updateScript must
 * match the value order in performFieldInsert and performFieldUpdate exactly, because values are
 * bound by position.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.stringBuilder
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.DataBaseManager
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.dao.Statement
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.dao.bindAll
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.model.repo.FormField
import com.j256.ormlite.dao.Dao
import java.sql.SQLException

/**
 * The attachment and address DAOs are used only by create and createAll, and dataBaseManager only
 * by the list save.
 */
class FormFieldOrmLiteDao(
    private val fieldDao: Dao<FormField, Int>,
    private val taskAttachmentDao: TaskAttachmentDao,
    private val addressDao: AddressDao,
    private val dataBaseManager: DataBaseManager
) : FormFieldDao {


    companion object {

        private val TAG = FormFieldOrmLiteDao::class.java.simpleName

        /**
         * Lists 33 columns without mobileFieldId, so the database assigns that key and
         * executeInsert returns it.
         */
        private val insertScript = stringBuilder {

            +"insert into field ("
            +"attachmentId, formId,"
            +"maxRenderSizeRatio, id, helpText, "
            +"label, maxLength, optionsString, "
            +"requiredString, disabledString, sequence, "
            +"type, value, span2Columns, "
            +"templateFieldId, mobileValue, fieldId, "
            +"lockFieldType, indicator, weight, "
            +"decimalPlaces, rounding, error, "
            +"isFieldMissing, formulaString, "
            +"refDataValueString, refDataString, otp, "
            +"metadataString, columnSpan, "
            +"mappedUserExtraFieldConfigId, objectId, isVisible"
            +") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
        }

        /**
         * Uses the same 33 columns in the same order as insertScript, then mobileFieldId as the
         * 34th parameter in the where clause.
         */
        private val updateScript = stringBuilder {
            +"update field set "
            +"attachmentId = ?, formId = ?,"
            +"maxRenderSizeRatio = ?, id = ?, helpText = ?, "
            +"label = ?, maxLength = ?, optionsString = ?, "
            +"requiredString = ?, disabledString = ?, sequence = ?, "
            +"type = ?, value = ?, span2Columns = ?, "
            +"templateFieldId = ?, mobileValue = ?, fieldId = ?, "
            +"lockFieldType = ?, indicator = ?, weight = ?, "
            +"decimalPlaces = ?, rounding = ?, error = ?, "
            +"isFieldMissing = ?, formulaString = ?, "
            +"refDataValueString = ?, refDataString = ?, otp = ?, "
            +"metadataString = ?, columnSpan = ?, "
            +"mappedUserExtraFieldConfigId = ?, objectId = ?, isVisible = ? "
            +"where mobileFieldId = ?;"
        }

    }

    /**
     * Returns null without querying when webId is null or empty; otherwise it returns the first
     * row whose id column equals webId.
     */
    private fun findByWebId(webId: String?): FormField? =
        if (webId != null && webId.isNotEmpty()) {
            fieldDao.queryBuilder().where().eq("id", webId).queryForFirst()
        } else null

    private fun performFieldInsert(statement: Statement, field: FormField) {
        // Attachment and form add their mobile ids, or null when absent; moving any value here
        // shifts every later column.
        statement.bindAll(
            field.attachment?.mobileTaskAttachmentId,
            field.form?.formMobileId,

            field.maxRenderSizeRatio.toDouble(),
            field.id,
            field.helpText,

            field.label,
            field.maxLength,
            field.optionsString,

            field.requiredString,
            field.disabledString,
            field.sequence,

            field.type,
            field.value,
            field.isSpan2Columns,

            field.templateFieldId,
            field.mobileValue,
            field.fieldId,

            field.lockFieldType,
            field.indicator,
            field.weight,

            field.decimalPlaces,
            field.rounding,
            field.error,

            field.isFieldMissing,
            field.formulaString,

            field.refDataValueString,
            field.refDataString,
            field.otp,

            field.metadataString,
            field.columnSpan,

            field.mappedUserExtraFieldConfigId,
            field.objectId,
            field.isVisible
        )

        val lastId = statement.executeInsert()
        // Writing the new row id back means a later save of the same object takes the update path
        // instead of inserting again.
        field.mobileFieldId = lastId.toInt()
        // The statement is shared across the loop in the list save, so bindings are cleared before
        // the next field binds.
        statement.clearBindings()
    }

    private fun performFieldUpdate(statement: Statement, field: FormField) {

        // Binds in insert order and then mobileFieldId, which fills the where clause.
        statement.bindAll(
            field.attachment?.mobileTaskAttachmentId,
            field.form?.formMobileId,

            field.maxRenderSizeRatio.toDouble(),
            field.id,
            field.helpText,

            field.label,
            field.maxLength,
            field.optionsString,

            field.requiredString,
            field.disabledString,
            field.sequence,

            field.type,
            field.value,
            field.isSpan2Columns,

            field.templateFieldId,
            field.mobileValue,
            field.fieldId,

            field.lockFieldType,
            field.indicator,
            field.weight,

            field.decimalPlaces,
            field.rounding,
            field.error,

            field.isFieldMissing,
            field.formulaString,

            field.refDataValueString,
            field.refDataString,
            field.otp,

            field.metadataString,
            field.columnSpan,

            field.mappedUserExtraFieldConfigId,
            field.objectId,
            field.isVisible,

            field.mobileFieldId
        )

        // No affected-row count is read, so an id that matches no row changes nothing and raises
        // no error.
        statement.execute()
        statement.clearBindings()
    }

    override fun callBatchTask(batchTasks: () -> Unit) {
        fieldDao.callBatchTasks { batchTasks() }
    }

    override fun createAll(src: List<FormField>) {
        // For each field, its location and attachment are created before the field row that refers
        // to them, all within one ORMLite batch.
        fieldDao.callBatchTasks {
            for (field in src) {
                field.objectToString()
                field.attachment?.apply {
                    capturedLocation?.let { addressDao.create(it) }
                    taskAttachmentDao.create(this)
                }

                fieldDao.create(field)
            }
        }
    }

    override fun findAll(): List<FormField> {
        val fields = fieldDao.queryForAll()
        return fields
    }

    /**
     * Returns null for an empty fieldId; otherwise it returns the first field with that fieldId
     * whose formId is one of formIds.
     */
    override fun findFieldFromForms(formIds: List<String>, fieldId: String) = if (fieldId.isNotEmpty()){
        fieldDao.queryBuilder().apply {
            where().eq("fieldId", fieldId)
                .and()
                .`in`("formId", formIds)
        }.queryForFirst()
    } else{
        null
    }

    override fun updateNoRecurse(fields: List<FormField>) {
        try {
            fieldDao.callBatchTasks {
                for (field in fields) {
                    field.objectToString()
                    field.refDataValue
                    fieldDao.update(field)
                }
            }
        } catch (ex: Exception) {
            // Any failure in the batch is rethrown as SQLException carrying only the message,
            // without the original exception as cause.
            throw SQLException(ex.message)
        }

    }

    override fun create(field: FormField) {
        field.objectToString()
        field.attachment?.let {
            it.capturedLocation?.let(addressDao::create)
            taskAttachmentDao.create(it)
        }

        // A missing templateFieldId only logs a warning, and the field is still created.
        if (field.templateFieldId == null) {
            Logger.w(
                TAG,
                "No template field for field ([label|id]) [${field.label}|${field.id}]"
            )
        }
        fieldDao.create(field)
    }

    override fun delete(src: FormField) = fieldDao.delete(src)

    override fun find(id: Int): FormField? = fieldDao.queryForId(id)

    /**
     * Unlike find, which returns null, get throws DataNotFoundException for an unknown id.
     */
    override fun get(id: Int): FormField =
        find(id) ?: throw DataNotFoundException("No FormField with ID $id is found")

    override fun save(src: FormField) {

        try {

            if (src.templateFieldId == null) {
                Logger.w(
                    TAG, "No template field for field ([label|id]) [${src.label}|${src.id}]"
                )
            }

            src.objectToString()

            // A mobileFieldId of 0 means the row is not yet stored locally. Example: a src with
            // mobileFieldId 0 and id "A" matching a stored row with mobileFieldId 7 gets 7 and
            // updates that row.
            if (src.mobileFieldId == 0) {
                // An empty but non-null id still reaches findByWebId, which returns null, so the
                // field is created.
                if (src.id != null) {
                    // If the field has a web ID, we try searching for the same record through the webID
                    val existingFieldWithWebId = findByWebId(src.id)

                    if (existingFieldWithWebId != null) {
                        // Gets the mobileFieldID to update the field below, instead of creating a new one
                        src.mobileFieldId = existingFieldWithWebId.mobileFieldId
                        fieldDao.update(src)
                    } else {
                        fieldDao.create(src)
                    }
                } else {
                    fieldDao.create(src)
                }
            } else {
                fieldDao.update(src)
            }
        } catch (ex: Exception) {
            // Only a message containing "database is locked" becomes DatabaseLockedException;
            // every other exception, including one with a null message, is rethrown unchanged.
            ex.message?.let {
                if (it.contains("database is locked")) {
                    throw DatabaseLockedException()
                }
            }
            throw ex
        }

    }

    override fun delete(src: List<FormField>) = fieldDao.delete(src)

    /**
     * Unlike the single save, this path does no web-id lookup, so mobileFieldId 0 always inserts,
     * and attachments are not written.
     */
    override fun save(src: List<FormField>) {
        val sqlDatabase = dataBaseManager.getDatabase()
        sqlDatabase.beginTransaction()

        try {
            // Both statements are compiled once per call and reused for every field in the list.
            val insertStatement = sqlDatabase.compileStatement(insertScript)
            val updateStatement = sqlDatabase.compileStatement(updateScript)

            for (field in src) {

                field.objectToString()

                if (field.mobileFieldId == 0) {
                    performFieldInsert(insertStatement, field)
                } else {
                    performFieldUpdate(updateStatement, field)
                }
            }

            // Reached only if every field was written; if any exception occurs, endTransaction in
            // finally closes the transaction without it being marked successful.
            sqlDatabase.setTransactionSuccessful()
        } finally {
            sqlDatabase.endTransaction()
        }
    }

}
