/*
 * Applies schema migrations to an ORMLite-backed SQLite database, starting from the stored
 * oldVersion. Each step (createTable, dropTable, addColumn, updateTable) takes a target version
 * and runs only when oldVersion is below it. A caller can therefore list steps for every version,
 * and only those newer than the installed schema take effect. updateTable runs several scripts in
 * a fixed order: a per-class alter script from string resources, index drops, table creation if
 * missing, the caller's own script, then a per-class drop script. addColumn builds its ALTER TABLE
 * statement from the property's DatabaseField annotation, using extractAddColumnScript and
 * extractColumnTypeName.
 */
package com.cynovio.holmes.dao.ormlite

import android.content.Context
import com.cynovio.holmes.R
import com.cynovio.holmes.dao.SqliteOpenHelper
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Agent
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.HolmesGeofence
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Option
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.model.repo.TaskStatusLog
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.model.repo.TemplateInfo
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.repo.UserExtraField
import com.cynovio.holmes.model.repo.UserGrant
import com.cynovio.holmes.model.repo.UserRole
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.types.StringType
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTable
import com.j256.ormlite.table.TableUtils
import java.util.Date
import java.util.Locale
import kotlin.reflect.KProperty
import kotlin.reflect.KType
import kotlin.reflect.jvm.javaField

/**
 * oldVersion is the one piece of state shared by every step; each step compares it against its own
 * version argument, and the steps never change it.
 */
class DbUpdateHelper(private val context: Context, var oldVersion: Int, private val connectionSource: ConnectionSource, var sqliteOpenHelper: SqliteOpenHelper) {

    /**
     * Maps an entity class to its alter script stored as a string resource, or returns null for
     * any class not listed.
     */
    private fun <T> getAlterScript(clazz: Class<T>): String? {
        return when (clazz) {
            Agent::class.java -> context.getString(R.string.alter_agent)
            AddressEntity::class.java -> context.getString(R.string.alter_address)
            DeviceEvent::class.java -> context.getString(R.string.alter_deviceEvent)
            FormField::class.java -> context.getString(R.string.alter_field)
            Form::class.java -> context.getString(R.string.alter_form)
            HolmesGeofence::class.java -> context.getString(R.string.alter_holmesGeofence)
            Message::class.java -> context.getString(R.string.alter_message)
            Option::class.java -> context.getString(R.string.alter_option)
            Photo::class.java -> context.getString(R.string.alter_photo)
            Remark::class.java -> context.getString(R.string.alter_remark)
            ServiceGroup::class.java -> context.getString(R.string.alter_serviceGroup)
            ServiceType::class.java -> context.getString(R.string.alter_serviceType)
            ServiceTypeTemplateInfo::class.java -> context.getString(R.string.alter_serviceTypeTemplateInfo)
            Task::class.java -> context.getString(R.string.alter_task)
            TaskActionUpdateDetail::class.java -> context.getString(R.string.alter_taskActionUpdateDetail)
            TaskAttachment::class.java -> context.getString(R.string.alter_taskAttachment)
            TaskScreen::class.java -> context.getString(R.string.alter_taskScreen)
            TaskStatus::class.java -> context.getString(R.string.alter_taskStatus)
            TaskStatusLog::class.java -> context.getString(R.string.alter_taskStatusLog)
            Template::class.java -> context.getString(R.string.alter_template)
            TemplateField::class.java -> context.getString(R.string.alter_templateField)
            TemplateInfo::class.java -> context.getString(R.string.alter_templateInfo)
            User::class.java -> context.getString(R.string.alter_user)
            UserGrant::class.java -> context.getString(R.string.alter_userGrant)
            UserRole::class.java -> context.getString(R.string.alter_userRole)
            UserContact::class.java -> context.getString(R.string.alter_userContact)
            UserExtraField::class.java -> context.getString(R.string.alter_userExtraField)
            else -> null
        }
    }

    /**
     * Only TemplateField has index scripts, two of them; every other class gets an empty list, so
     * updateTable's index loop does nothing for it.
     */
    private fun <T> getDropIndexScriptsFor(clazz: Class<T>): List<String> {
        return if (clazz == TemplateField::class.java) listOf(
                context.getString(R.string.drop_index_templateField_id),
                context.getString(R.string.drop_index_templateField_templateid))
        else emptyList()
    }

    /**
     * The new column always gets DEFAULT NULL, and the statement runs through the DAO of T.
     */
    inline fun <reified T : Any> addColumn(column: KProperty<*>, newVersion: Int) {
        if (oldVersion < newVersion) {
            sqliteOpenHelper.getDaoFor<T>(T::class.java).executeRaw(extractAddColumnScript<T>(column, "NULL"))
        }
    }

    fun <T> createTable(clazz: Class<T>, version: Int): DbUpdateHelper {
        if (oldVersion < version) {
            // Runs only when oldVersion < version; for example, with oldVersion 3, createTable(X,
            // 4) creates X while createTable(X, 3) does nothing.
            TableUtils.createTable(connectionSource, clazz)
        }
        return this
    }

    fun <T> dropTable(clazz: Class<T>, version: Int): DbUpdateHelper {
        if (oldVersion < version) {
            // The third argument tells ORMLite to ignore errors, so dropping a table that is
            // absent does not throw.
            TableUtils.dropTable<T, Any>(connectionSource, clazz, true)
        }
        return this
    }

    /**
     * Builds the script that adds [column] to the table of [T].
     */
    inline fun <reified T : Any> extractAddColumnScript(column: KProperty<*>, defaultValue: String): String {
        // javaField is null for a property with no backing field, which then fails the same way as
        // a missing annotation.
        val field = column.javaField
        val columnAnnotation: DatabaseField = field?.getAnnotation(DatabaseField::class.java)
                ?: throw Exception("${column.name} is not a DatabaseField")
        // If @DatabaseTable gives no name or an empty one, the lower-cased simple class name is
        // used; Locale.ROOT keeps the result the same on every device locale. For example, a class
        // TaskStatus with no tableName becomes taskstatus.
        val tableName = T::class.java.getAnnotation(DatabaseTable::class.java)?.tableName
                ?.takeIf { it.isNotEmpty() } ?: T::class.java.simpleName.toLowerCase(Locale.ROOT)
        // An empty columnName in the annotation falls back to the Kotlin property name.
        val columnName = if (columnAnnotation.columnName.isNotEmpty()) columnAnnotation.columnName else column.name
        // Example: property note with width 50 and no dataType on class TaskStatus yields "ALTER
        // TABLE taskstatus ADD COLUMN note VARCHAR(50) DEFAULT NULL".
        return "ALTER TABLE $tableName ADD COLUMN $columnName " +
                "${extractColumnTypeName(columnAnnotation, column.returnType)} DEFAULT $defaultValue"
    }

    /**
     * Maps the declared data type of the column, or the property's type when none is declared,
     * to an SQL type name.
     */
    fun extractColumnTypeName(columnAnnotation: DatabaseField, fieldType: KType): String {
        // The length only matters for the VARCHAR types. A non-blank format sets it to the
        // format's character count, so "yyyy-MM-dd" gives 10. Otherwise CHAR gives 1, and any
        // other type uses width, or StringType.DEFAULT_WIDTH when width is 0.
        val length: Int = if (columnAnnotation.format.isNotBlank()) columnAnnotation.format.length else {
            if (columnAnnotation.dataType != DataType.CHAR) {
                if (columnAnnotation.width == 0) StringType.DEFAULT_WIDTH else columnAnnotation.width
            } else {
                1
            }
        }
        // A declared dataType wins. Otherwise the type is inferred from the property's Kotlin
        // classifier, which is the same for nullable and non-null forms, so Int? maps to INTEGER
        // just as Int does.
        val dataType = if (columnAnnotation.dataType != DataType.UNKNOWN) columnAnnotation.dataType else {
            when (fieldType.classifier) {
                Int::class, Long::class -> DataType.INTEGER
                String::class -> DataType.STRING
                Date::class -> DataType.DATE
                Boolean::class -> DataType.BOOLEAN
                Double::class, Float::class -> DataType.DOUBLE
                else -> DataType.UNKNOWN
            }
        }
        // Several ORMLite types collapse into one SQL type name; DATE_LONG and DATE_TIME become
        // INTEGER, while DATE and TIME_STAMP become TIMESTAMP.
        return when (dataType) {
            DataType.STRING, DataType.DATE_STRING, DataType.CHAR, DataType.ENUM_STRING, DataType.UUID -> "VARCHAR($length)"
            DataType.BOOLEAN -> "BOOLEAN"
            DataType.DATE, DataType.SQL_DATE, DataType.TIME_STAMP -> "TIMESTAMP"
            DataType.DATE_TIME, DataType.DATE_LONG, DataType.BYTE, DataType.SHORT, DataType.INTEGER, DataType.LONG, DataType.ENUM_INTEGER, DataType.BIG_INTEGER -> "INTEGER"
            DataType.BYTE_ARRAY, DataType.SERIALIZABLE -> "BLOB"
            DataType.FLOAT, DataType.DOUBLE, DataType.BIG_DECIMAL -> "DOUBLE"
            // An unknown type yields an empty string, so the statement then carries no type
            // between the column name and DEFAULT.
            DataType.UNKNOWN -> ""
            else -> TODO("Please implement the missing type: $dataType")
        }
    }

    /**
     * Mirrors getAlterScript for the same classes, returning the drop_tmp resource of each, or
     * null for any class not listed.
     */
    fun <T> getDropScript(clazz: Class<T>): String? {
        return when (clazz) {
            Agent::class.java -> context.getString(R.string.drop_tmp_agent)
            AddressEntity::class.java -> context.getString(R.string.drop_tmp_address)
            DeviceEvent::class.java -> context.getString(R.string.drop_tmp_device_event)
            FormField::class.java -> context.getString(R.string.drop_tmp_field)
            Form::class.java -> context.getString(R.string.drop_tmp_form)
            HolmesGeofence::class.java -> context.getString(R.string.drop_tmp_holmesGeofence)
            Message::class.java -> context.getString(R.string.drop_tmp_message)
            Option::class.java -> context.getString(R.string.drop_tmp_option)
            Photo::class.java -> context.getString(R.string.drop_tmp_photo)
            Remark::class.java -> context.getString(R.string.drop_tmp_remark)
            ServiceGroup::class.java -> context.getString(R.string.drop_tmp_serviceGroup)
            ServiceType::class.java -> context.getString(R.string.drop_tmp_serviceType)
            ServiceTypeTemplateInfo::class.java -> context.getString(R.string.drop_tmp_serviceTypeTemplateInfo)
            Task::class.java -> context.getString(R.string.drop_tmp_task)
            TaskActionUpdateDetail::class.java -> context.getString(R.string.drop_tmp_taskActionUpdateDetail)
            TaskAttachment::class.java -> context.getString(R.string.drop_tmp_taskAttachment)
            TaskScreen::class.java -> context.getString(R.string.drop_tmp_taskScreen)
            TaskStatus::class.java -> context.getString(R.string.drop_tmp_taskStatus)
            TaskStatusLog::class.java -> context.getString(R.string.drop_tmp_taskStatusLog)
            Template::class.java -> context.getString(R.string.drop_tmp_template)
            TemplateField::class.java -> context.getString(R.string.drop_tmp_templateField)
            TemplateInfo::class.java -> context.getString(R.string.drop_tmp_templateInfo)
            User::class.java -> context.getString(R.string.drop_tmp_user)
            UserGrant::class.java -> context.getString(R.string.drop_tmp_userGrant)
            UserRole::class.java -> context.getString(R.string.drop_tmp_userRole)
            UserContact::class.java -> context.getString(R.string.drop_tmp_userContact)
            UserExtraField::class.java -> context.getString(R.string.drop_tmp_userExtraField)
            else -> null
        }
    }

    /**
     * A reified shorthand; unlike the class-based overload, it returns Unit, so it cannot be
     * chained.
     */
    inline fun <reified T : Any> updateTable(scriptId: Int, version: Int) {
        updateTable(T::class.java, scriptId, version)
    }

    /**
     * The order matters: alter, drop indexes, create if missing, run the caller's script, then
     * drop. The caller's script at scriptId therefore always has a table for clazz to work on.
     */
    fun <T> updateTable(clazz: Class<T>, scriptId: Int, version: Int): DbUpdateHelper {
        if (oldVersion < version) {
            val daoFor = sqliteOpenHelper.getDaoFor<T>(clazz)
            // Only the alter step is guarded. An exception from any later step propagates to the
            // caller.
            try {
                // Try to update properly
                daoFor.executeRaw(getAlterScript<T>(clazz))
            } catch (ignored: Exception) {
                // A failing alter script is ignored
            }
            for (script in getDropIndexScriptsFor(clazz)) {
                daoFor.executeRaw(script)
            }
            // This recreates the table from the entity's current annotations if it is not present
            // at this point.
            TableUtils.createTableIfNotExists(connectionSource, clazz)

            // scriptId must be a string resource id holding SQL for this class.
            daoFor.executeRaw(context.getString(scriptId))

            // The per-class script from getDropScript always runs last, after the caller's script.
            daoFor.executeRaw(getDropScript(clazz))
        }
        return this
    }

    /**
     * A reified shorthand for the class-based createTable; returns Unit.
     */
    inline fun <reified T : Any> createTable(version: Int) {
        createTable(T::class.java, version)
    }

    /**
     * A reified shorthand for the class-based dropTable, which ignores drop errors.
     */
    inline fun <reified T : Any> dropTable(version: Int) {
        dropTable(T::class.java, version)
    }

    companion object {

        val TAG = DbUpdateHelper::class.java.simpleName
    }
}
