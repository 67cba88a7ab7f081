/*
 * Builds and migrates the app's local SQLite schema through ORMLite. create() makes every entity
 * table in one pass from the entity annotations, for a database that has none yet. upgrade()
 * instead walks a fixed list of steps, each skipped unless the stored old version is numerically
 * below that step's version constant, so an install catches up on every step newer than itself.
 * Table-level steps go through DbUpdateHelper. Column additions are built inline: each reads a
 * property's @DatabaseField and its class's @DatabaseTable by reflection, then runs ALTER TABLE
 * ADD COLUMN on that entity's DAO, and any exception that escapes either path leaves as
 * DatabaseException.
 */
package com.cynovio.holmes.dao.ormlite

import android.content.Context
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.data.source.local.DatabaseException
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.DatabaseUpgradeHelper
import com.cynovio.holmes.dao.SqliteOpenHelper
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.data.source.local.entity.TaskSnapshotEntity
import com.cynovio.holmes.data.source.local.entity.UpdateTaskModelEntity
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Agent
import com.cynovio.holmes.model.repo.AuditLog
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.HolmesGeofence
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.Option
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.ServiceTypeInfo
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskListDisplayConfig
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.model.repo.TaskStatusLog
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import com.cynovio.holmes.model.repo.TemplateInfo
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.repo.UserExtraField
import com.cynovio.holmes.model.repo.UserGrant
import com.cynovio.holmes.model.repo.UserRole
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.taskarchive.data.model.TaskArchiveEntity
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTable
import com.j256.ormlite.table.TableUtils
import java.sql.SQLException
import kotlin.reflect.jvm.javaField

/**
 * Keeps the context and SqliteOpenHelper only so upgrade() can hand them to DbUpdateHelper;
 * create() needs nothing beyond the ConnectionSource it is given. One instance can serve both
 * paths because it holds no state that changes between calls.
 */
class OrmLiteDatabaseUpgradeHelper(
      private val context: Context,
      private val sqliteOpenHelper: SqliteOpenHelper
) : DatabaseUpgradeHelper {

    /**
     * Plain Int versions compared with oldVersion using strict less-than. They ascend in
     * declaration order (3911 < 31000 < 3100019 < 3100020 < 3100021 < 3110012 < 30110017 <
     * 30110026 < 30110031 < 30110036 < 30110037 < 30111101), and the gates in upgrade() rely on
     * that order: a database at 3100020 runs every step whose constant is larger and none whose
     * constant is equal or smaller. A new constant must be larger than CURRENT_DATABASE_VERSION,
     * or installs already at the current version never reach its step.
     */
    companion object {
        const val DATABASE_NAME = "holmes.db"

        /**
         * Only the value 3911 takes part in comparisons, never the constant's name. An install
         * whose old version is anything below 3911 gets every table-level step at the top of
         * upgrade() and all later steps too; an install at 3911 or above skips those table steps.
         */
        const val DATABASE_VERSION_3_9_2 = 3911

        /**
         * Gates the Task.isMessageChecked column and the TaskAttachment thumbnailId and localUri
         * columns. Example: oldVersion 3911 is below 31000 and gets all three; oldVersion 31000
         * gets none of them.
         */
        const val DATABASE_VERSION_3_10_0 = 31000

        /**
         * Gates the two AddressEntity columns. An install at 31000 is below 3100019 and gets them,
         * even though it skipped everything gated at 31000.
         */
        const val DATABASE_VERSION_3_10_00_19 = 3100019

        /**
         * Gates the fileCategory columns on TemplateField and FormField and the two UserExtraField
         * columns; 3100019 is the highest old version that still runs them.
         */
        const val DATABASE_VERSION_3_10_00_20 = 3100020

        /**
         * Gates five column steps across Form, FormField and ServiceTypeTemplateInfo; an install
         * at 3100020 gets all five, one at 3100021 gets none.
         */
        const val DATABASE_VERSION_3_10_00_21 = 3100021

        /**
         * Gates only the ServiceType.icon column. Numerically it sits between 3100021 and
         * 30110017, which keeps the ascending order the gates need.
         */
        const val DATABASE_VERSION_3_11_00_12 = 3110012

        /**
         * Gates the largest group: the Notification table plus columns on FormField, ServiceGroup,
         * Task, TaskAttachment, TaskStatusLog and TemplateField. Any old version from 3110012 up
         * to 30110016 runs exactly this group and the ones after it.
         */
        const val DATABASE_VERSION_30_11_00_17 = 30110017

        /**
         * Gates only FormField.hasDefaultValueFromFillIn; an install at 30110017 runs it but none
         * of the group gated at 30110017.
         */
        const val DATABASE_VERSION_30_11_00_26 = 30110026

        /**
         * Gates only User.companyCode; installs at 30110026 through 30110030 get it.
         */
        const val DATABASE_VERSION_30_11_00_31 = 30110031

        /**
         * Gates only Task.messageReadByIds.
         */
        const val DATABASE_VERSION_30_11_00_36 = 30110036

        /**
         * Gates enableMultiReferenceData on both TemplateField and FormField, two separate tables
         * that each get their own ALTER.
         */
        const val DATABASE_VERSION_30_11_00_37 = 30110037

        /**
         * Gates only DeviceEvent.eventData, the newest step, and is the value
         * CURRENT_DATABASE_VERSION points at.
         */
        const val DATABASE_VERSION_30_11_11_01 = 30111101

        /**
         * Must be moved to the newest constant whenever a step is added. With it at 30111101, an
         * install already at 30111101 runs no column step, since every gate is strictly less-than,
         * while one at 30110037 runs only the eventData step.
         */
        const val CURRENT_DATABASE_VERSION = DATABASE_VERSION_30_11_11_01

    }

    /**
     * Returns CURRENT_DATABASE_VERSION, the largest constant, so the version reported for the
     * schema matches the last gate in upgrade(). The newVersion passed to upgrade() is not
     * consulted by any gate; only oldVersion is.
     */
    override fun getVersion(): Int {
        return CURRENT_DATABASE_VERSION
    }

    /**
     * Creates one table per entity from its ORMLite annotations, so a fresh database gets every
     * column the entity classes declare today, including those upgrade() adds by ALTER. A new
     * column therefore needs no change here but does need a gated step in upgrade().
     * TableUtils.createTable issues a plain CREATE TABLE, so a table that already exists makes it
     * throw and stops all creations after it in the list. AuditLog is absent; upgrade() drops it
     * instead.
     */
    @Throws(SQLException::class)
    private fun createTables(source: ConnectionSource) {

        // Each call stands alone and is not wrapped here, so a failure on any entity leaves the
        // tables before it created and those after it missing; create() turns that failure into
        // DatabaseException.
        TableUtils.createTable(source, AddressEntity::class.java)
        TableUtils.createTable(source, AgentGeolocationEntity::class.java)
        TableUtils.createTable(source, Option::class.java)
        TableUtils.createTable(source, Photo::class.java)
        TableUtils.createTable(source, Remark::class.java)
        TableUtils.createTable(source, ServiceGroup::class.java)
        TableUtils.createTable(source, ServiceType::class.java)
        TableUtils.createTable(source, ServiceTypeInfo::class.java)
        TableUtils.createTable(source, ServiceTypeTemplateInfo::class.java)
        // Task, TaskAttachment, TemplateField, FormField and other entities listed here are also
        // altered column by column in upgrade(); here their full current column set comes straight
        // from the annotations.
        TableUtils.createTable(source, Task::class.java)
        TableUtils.createTable(source, TaskActionUpdateDetail::class.java)
        TableUtils.createTable(source, TaskAttachment::class.java)
        TableUtils.createTable(source, TaskScreen::class.java)
        TableUtils.createTable(source, TaskStatus::class.java)
        TableUtils.createTable(source, TaskStatusLog::class.java)
        TableUtils.createTable(source, Template::class.java)
        TableUtils.createTable(source, TemplateField::class.java)
        TableUtils.createTable(source, TemplateFieldRefData::class.java)
        TableUtils.createTable(source, TemplateInfo::class.java)
        TableUtils.createTable(source, User::class.java)
        TableUtils.createTable(source, UserGrant::class.java)
        TableUtils.createTable(source, UserRole::class.java)
        TableUtils.createTable(source, UserContact::class.java)
        TableUtils.createTable(source, UserExtraField::class.java)
        // Notification also has a createTable step in upgrade() with threshold 30110017, so
        // upgraded databases can reach the same set of tables a fresh install gets here.
        TableUtils.createTable(source, Notification::class.java)
        TableUtils.createTable(source, WebView::class.java)
        // DeviceEvent is created with its current columns on a fresh install; upgraded databases
        // reach the same shape through the 3911 createTable step and the eventData step gated at
        // 30111101.
        TableUtils.createTable(source, DeviceEvent::class.java)
        TableUtils.createTable(source, TaskListDisplayConfig::class.java)
        TableUtils.createTable(source, UpdateTaskModelEntity::class.java)
        TableUtils.createTable(source, TaskSnapshotEntity::class.java)
        // TaskArchiveEntity has its own createTable step in upgrade() gated at 3911; a new entity
        // class needs both a line here and such a step there to exist on fresh and on upgraded
        // installs alike.
        TableUtils.createTable(source, TaskArchiveEntity::class.java)
        TableUtils.createTable(source, Agent::class.java)
        TableUtils.createTable(source, FormField::class.java)
        TableUtils.createTable(source, Form::class.java)
        TableUtils.createTable(source, HolmesGeofence::class.java)
        // Last table created; if an earlier createTable throws, Message and every entity after the
        // failing one are never created.
        TableUtils.createTable(source, Message::class.java)
    }

    /**
     * Any failure while creating tables is rethrown wrapped in DatabaseException, so a half-built
     * schema is reported to the caller, as it is in upgrade().
     */
    override fun create(connectionSource: ConnectionSource) {
        try {
            createTables(connectionSource)
        } catch (e: Exception) {
            throw DatabaseException(e)
        }
    }

    /**
     * Applies the steps in source order, each checking its own threshold, so steps are not grouped
     * by version and a database at 3100019 still passes every step but acts only on those gated
     * above 3100019. No transaction is opened in this method, so an exception partway leaves every
     * earlier step applied. SQL failures inside a column step are logged and skipped; a missing
     * annotation or table name throws instead and abandons all later steps.
     */
    override fun upgrade(connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            // One helper carries oldVersion, the connection and the open helper for every step;
            // the inline column blocks read oldVersion and sqliteOpenHelper back from it rather
            // than from this method's parameters.
            val dbUpdateHelper = DbUpdateHelper(context, oldVersion, connectionSource, sqliteOpenHelper)

            // Table-level steps pass the entity with a threshold version to DbUpdateHelper, which
            // was built with oldVersion. Every table-level step here uses 3911 except the
            // Notification step further down.
            dbUpdateHelper.createTable(DeviceEvent::class.java, DATABASE_VERSION_3_9_2)

            // updateTable receives a string resource id in place of inline text, together with the
            // same 3911 threshold as the other early table steps.
            dbUpdateHelper.updateTable(TaskActionUpdateDetail::class.java, R.string.taskActionUpdateDetail_update_for_3_9_0, DATABASE_VERSION_3_9_2)
            // TaskListDisplayConfig, UpdateTaskModelEntity and TaskSnapshotEntity are all listed
            // in createTables as well, so fresh installs have these tables without going through
            // this path.
            dbUpdateHelper.createTable(TaskListDisplayConfig::class.java, DATABASE_VERSION_3_9_2)
            dbUpdateHelper.createTable(UpdateTaskModelEntity::class.java, DATABASE_VERSION_3_9_2)
            dbUpdateHelper.createTable(TaskSnapshotEntity::class.java, DATABASE_VERSION_3_9_2)

            // AuditLog is the only entity here that createTables does not list, so a fresh
            // database never holds this table; the drop concerns only databases below the 3911
            // threshold.
            dbUpdateHelper.dropTable(AuditLog::class.java, DATABASE_VERSION_3_9_2)
            // Comes after the table creations and before every inline Task column step; for a
            // database below 3911 the Task update runs first, then the Task ALTERs gated at 31000,
            // 30110017 and 30110036.
            dbUpdateHelper.updateTable(Task::class.java, R.string.task_update_for_db_3783, DATABASE_VERSION_3_9_2)

            // Last of the 3911 table-level steps; every step after this point except the
            // Notification step is an inline column addition.
            dbUpdateHelper.createTable(TaskArchiveEntity::class.java, DATABASE_VERSION_3_9_2)

            // run { } scopes the locals, so each block can reuse the names property, dao,
            // tableName and so on without clashing with the next one. Every column block below
            // repeats this template with only the property reference and the threshold changed,
            // and a new column step is added by copying it with a new property and a new, larger
            // constant.
            run {
                // A bound reference to the Kotlin property: the table, column name, type and
                // default are all derived from it, so the entity declaration is the only place the
                // added column is described.
                val property = Task::isMessageChecked
                // Example: oldVersion 3911 is below 31000, so the ALTER runs; oldVersion 31000
                // equals the threshold and skips it, as does every later version. No DAO is
                // fetched and no annotation read when the gate is false.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_0) {
                    // The DAO is used only to run raw SQL; the statement names its table
                    // explicitly, so the DAO matters only as a way onto the database.
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(Task::class.java)
                    // Throws when the property has no backing Java field or the field has no
                    // @DatabaseField. This throw sits outside the inner try, so it reaches the
                    // outer catch and abandons every remaining step.
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    // ORMLite fills defaultValue with its own marker string when the annotation
                    // gives no default; the addColSql choice below tests for exactly that marker.
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    // Looks up @DatabaseTable among the Kotlin class annotations and takes its
                    // tableName as written, with no fallback to the class name. A class without
                    // the annotation throws, abandoning the upgrade in the same way a missing
                    // field annotation does.
                    val tableName = Task::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${Task::class.java.name} is not a DatabaseTable")
                    // A blank columnName falls back to the Kotlin property name: if
                    // isMessageChecked's annotation named no column, the column would be called
                    // isMessageChecked; a non-blank columnName is used as-is.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    // DbUpdateHelper derives the SQL type name from the annotation and the
                    // property's Kotlin return type; the result is pasted into the statement
                    // verbatim and also decides the quoting on the next line.
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // Only a type name containing VARCHAR gets its default wrapped in double
                    // quotes. Example: default abc on a VARCHAR column becomes "abc" in the
                    // statement, while default 0 on an INTEGER column stays 0.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    // Two statement forms. Without a default, a bare ADD COLUMN leaves every
                    // existing row NULL in the new column; with one, SQLite fills existing rows
                    // with the named DEFAULT. Example for a table t, column flag, type BOOLEAN and
                    // default false: ALTER TABLE t ADD COLUMN flag BOOLEAN CONSTRAINT
                    // col_def_val_cons DEFAULT false.
                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    // The try covers only executeRaw, so an error from SQLite, such as a duplicate
                    // column name when the column already exists, is logged at info level and the
                    // upgrade moves on to the next step. That is what lets a repeated upgrade from
                    // the same oldVersion pass over columns already added.
                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        // Only info is logged and nothing is rethrown, so a column that fails to
                        // be added leaves no trace beyond this log line; later reads that expect
                        // the column are the first place such a gap shows.
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // First of two TaskAttachment columns gated at 31000. The two blocks run separately:
            // if thumbnailId already exists and its ALTER is rejected and logged, the localUri
            // block below is still tried.
            run {
                val property = TaskAttachment::thumbnailId
                // Example: a database at 3911 runs this and the localUri block; one at 3100019
                // skips both, since 3100019 is not below 31000.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_0) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TaskAttachment::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TaskAttachment::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TaskAttachment::class.java.name} is not a DatabaseTable")
                    // For TaskAttachment the name comes from thumbnailId's own annotation; a blank
                    // one yields a column literally named thumbnailId.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // Second TaskAttachment column at the same 31000 gate, resolved from the same
            // @DatabaseTable as the block above, so both ALTERs target one table.
            run {
                val property = TaskAttachment::localUri
                // A database below 31000 reaches here after the thumbnailId step, whether that
                // step added its column or only logged a failure.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_0) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TaskAttachment::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TaskAttachment::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TaskAttachment::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // localUri goes through the same quoting rule: if its resolved type contains
                    // VARCHAR and it has a default, that default is wrapped in double quotes;
                    // otherwise it is inserted bare.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // First step gated at 3100019. Example: oldVersion 31000 is below 3100019 and runs
            // this block and the agentId block, although the three 31000 blocks above were skipped
            // for that install.
            run {
                val property = AddressEntity::isPinLocationAddress
                // The threshold moves up here; steps are gated one by one, so a database at
                // 3100019 skips this block and the next and first acts at the 3100020 blocks.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_19) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(AddressEntity::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = AddressEntity::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${AddressEntity::class.java.name} is not a DatabaseTable")
                    // Unlike the Task and TaskAttachment blocks above, this targets the
                    // AddressEntity table; the table name comes only from AddressEntity's
                    // @DatabaseTable.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // Second AddressEntity column at 3100019. Its statement is built from its own
            // annotation, so agentId can carry a default while isPinLocationAddress does not, or
            // the reverse, without either block affecting the other.
            run {
                val property = AddressEntity::agentId
                // Example: oldVersion 3100018 runs this; oldVersion 3100019 skips it.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_19) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(AddressEntity::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = AddressEntity::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${AddressEntity::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // If agentId has a default and its type name does not contain VARCHAR, the
                    // default text goes into the DEFAULT clause exactly as written in the
                    // annotation.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // TemplateField and FormField each get a fileCategory column at 3100020. They are
            // separate tables with separate annotations, so each needs its own block and may end
            // up with a different type or default.
            run {
                val property = TemplateField::fileCategory
                // Example: an install at 3100019 runs this and the next three blocks; one at
                // 3100020 runs none of them.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_20) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TemplateField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TemplateField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TemplateField::class.java.name} is not a DatabaseTable")
                    // The column name is taken from TemplateField's annotation for fileCategory;
                    // FormField's fileCategory below is resolved on its own and need not share it.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // FormField's copy of fileCategory. A failure adding it is logged without touching the
            // TemplateField column added, or attempted, just above.
            run {
                val property = FormField::fileCategory
                // Same 3100020 gate as the TemplateField block, so on any single upgrade either
                // both fileCategory steps run or neither does.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_20) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(FormField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = FormField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${FormField::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // Quoting depends on FormField's resolved type for this property alone, not on
                    // what was chosen for TemplateField.fileCategory.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // First of two UserExtraField columns at 3100020. If isSystem's annotation gives a
            // default, it becomes the DEFAULT clause and fills the column for rows already in the
            // table.
            run {
                val property = UserExtraField::isSystem
                // Example: oldVersion 31000 runs this, the readableBy block and the fileCategory
                // blocks above; oldVersion 3100021 skips all four.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_20) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(UserExtraField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = UserExtraField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${UserExtraField::class.java.name} is not a DatabaseTable")
                    // The UserExtraField table name comes from that class's @DatabaseTable; a
                    // class missing it would throw here and stop the whole upgrade, not just this
                    // block.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // Second UserExtraField column. readableBy and isSystem are separate ALTERs, so an
            // error from one is logged and leaves the other to be tried.
            run {
                val property = UserExtraField::readableBy
                // Last block at 3100020; the blocks after it move to 3100021.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_20) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(UserExtraField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = UserExtraField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${UserExtraField::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // Example: if readableBy resolved to a VARCHAR type with default x, the
                    // statement would end DEFAULT "x".
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // First of five blocks gated at 3100021, covering Form.createdOn,
            // FormField.templateId, ServiceTypeTemplateInfo.dependency, Form.templateId and
            // FormField.templateInfoId. An install at 3100020 runs all five; one at 3100021 runs
            // none.
            run {
                val property = Form::createdOn
                // Example: oldVersion 3100019 runs this and every step gated above it, skipping
                // only the 3100019-and-below steps.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_21) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(Form::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = Form::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${Form::class.java.name} is not a DatabaseTable")
                    // The Form table is altered twice at this gate, once here and once for
                    // templateId; each ALTER stands alone, and neither depends on the other
                    // succeeding.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // FormField.templateId at 3100021; FormField also gets fileCategory at 3100020 and
            // several more columns at 30110017 and later, each in its own block.
            run {
                val property = FormField::templateId
                // A database at 3100020 skipped the FormField.fileCategory step above but does run
                // this one.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_21) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(FormField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = FormField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${FormField::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // Defaults for templateId, if any, follow the same rule: quoted only when the
                    // resolved type name contains VARCHAR.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // The only ServiceTypeTemplateInfo column step. Its DAO and table name are resolved
            // here independently of the Form and FormField blocks around it.
            run {
                val property = ServiceTypeTemplateInfo::dependency
                // Example: oldVersion 3100020 runs this; oldVersion 3110012 skips it, since
                // 3110012 is above 3100021.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_21) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(ServiceTypeTemplateInfo::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = ServiceTypeTemplateInfo::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${ServiceTypeTemplateInfo::class.java.name} is not a DatabaseTable")
                    // The column name comes from ServiceTypeTemplateInfo's annotation for
                    // dependency, falling back to the name dependency when left blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // Second Form column at 3100021. If createdOn's ALTER above failed and was logged,
            // this one is still attempted against the same table.
            run {
                val property = Form::templateId
                // Same gate as Form.createdOn, so on a given upgrade both Form columns are tried
                // or neither is.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_21) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(Form::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = Form::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${Form::class.java.name} is not a DatabaseTable")
                    // Form.templateId and FormField.templateId are separate properties on separate
                    // classes, so each resolves its own column name and type.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // Last 3100021 block. templateInfoId is the third FormField column reached so far,
            // after fileCategory and templateId.
            run {
                val property = FormField::templateInfoId
                // Example: a database at 3100020 gets this; one at 3100021 does not.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_10_00_21) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(FormField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = FormField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${FormField::class.java.name} is not a DatabaseTable")
                    // A blank columnName on templateInfoId's annotation would give a column named
                    // templateInfoId.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // For 3.11.00.12
            run {
                // The only step gated at 3110012, and the only ServiceType column in this method.
                val property = ServiceType::icon
                // Example: oldVersion 3100021 is below 3110012 and runs this; oldVersion 3110012
                // skips it but still meets every step gated at 30110017 and above.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_3_11_00_12) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(ServiceType::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = ServiceType::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${ServiceType::class.java.name} is not a DatabaseTable")
                    // ServiceType's table name is read from its @DatabaseTable; ServiceType is
                    // also listed in createTables, so fresh databases get icon straight from the
                    // annotation.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // For 30.11.00.17
            run {
                // Opens the 30110017 group, the largest one: four FormField columns, the
                // Notification table, two ServiceGroup columns, three Task columns, one
                // TaskAttachment column, two TaskStatusLog columns and five TemplateField columns.
                val property = FormField::isDisable
                // Example: any old version from 3110012 up to 30110016 runs every block gated at
                // 30110017; an install at 30110017 skips the whole group.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(FormField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = FormField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${FormField::class.java.name} is not a DatabaseTable")
                    // isDisable's column name comes from FormField's annotation; a blank one
                    // yields a column named isDisable.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Second FormField column at 30110017. Its type and default are read from its own
                // annotation, so it may produce either statement form regardless of what isDisable
                // produced.
                val property = FormField::fileKeepDuration
                // Example: an install at 3110012 runs this; it skipped ServiceType.icon but
                // reaches every 30110017 step.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(FormField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = FormField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${FormField::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // A default on fileKeepDuration is placed bare in the DEFAULT clause unless
                    // the resolved type contains VARCHAR.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Third FormField column at 30110017; a failure adding filesValue is logged and
                // the next FormField block still runs.
                val property = FormField::filesValue
                // Same threshold as the other FormField steps in this group, so they are tried
                // together.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(FormField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = FormField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${FormField::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // Example: with a VARCHAR type and default empty-marker absent, the default is
                    // wrapped in double quotes before going into the statement.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Fourth and last FormField column in the 30110017 group.
                val property = FormField::isSignature
                // Example: oldVersion 30110016 runs this; oldVersion 30110017 skips it.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(FormField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = FormField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${FormField::class.java.name} is not a DatabaseTable")
                    // isSignature falls back to its property name for the column name when the
                    // annotation leaves it blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            // The only table-level step not at 3911. It passes 30110017 as its threshold and sits
            // among the column steps of the same version; each step checks its own threshold, so
            // its position within that group does not change which databases it applies to.
            dbUpdateHelper.createTable(Notification::class.java, DATABASE_VERSION_30_11_00_17)

            run {
                // First ServiceGroup column at 30110017. ServiceGroup is otherwise untouched by
                // upgrade() before this group.
                val property = ServiceGroup::modifiedDate
                // Example: a database at 3110012 runs this and createdDate below; one at 30110026
                // skips both.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(ServiceGroup::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = ServiceGroup::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${ServiceGroup::class.java.name} is not a DatabaseTable")
                    // The column name is taken from ServiceGroup's annotation for modifiedDate, or
                    // modifiedDate itself if that is blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Second ServiceGroup column. modifiedDate and createdDate are separate ALTERs, so
                // either can fail and be logged without stopping the other.
                val property = ServiceGroup::createdDate
                // Same 30110017 gate as modifiedDate.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(ServiceGroup::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = ServiceGroup::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${ServiceGroup::class.java.name} is not a DatabaseTable")
                    // createdDate's own annotation decides its name; the ServiceGroup table name
                    // is looked up again from the class annotation, yielding the same table as
                    // above.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // First of three Task columns at 30110017. Task already received isMessageChecked
                // at 31000 and the resource-based update at 3911; this block acts on a database
                // that may have run those earlier or skipped them.
                val property = Task::canUpdateScheduledDate
                // Example: oldVersion 3110012 runs this; it skipped isMessageChecked because
                // 3110012 is not below 31000.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(Task::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = Task::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${Task::class.java.name} is not a DatabaseTable")
                    // canUpdateScheduledDate falls back to its property name when the annotation's
                    // columnName is blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Second Task column at 30110017; a failure here is logged and workingOnName below
                // is still attempted.
                val property = Task::workingOnId
                // Same gate as canUpdateScheduledDate and workingOnName, so all three Task columns
                // are attempted together on a given upgrade.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(Task::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = Task::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${Task::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // If workingOnId resolves to a VARCHAR type, any default it declares is
                    // wrapped in double quotes; a numeric type keeps the default bare.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Third Task column at 30110017; the next Task step is messageReadByIds at
                // 30110036.
                val property = Task::workingOnName
                // Example: oldVersion 30110016 runs this; oldVersion 30110017 does not.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(Task::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = Task::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${Task::class.java.name} is not a DatabaseTable")
                    // The column name comes from workingOnName's annotation, or is workingOnName
                    // itself when that name is blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // The only TaskAttachment column after 31000. A database below 31000 runs
                // thumbnailId and localUri first and then reaches this step in the same pass.
                val property = TaskAttachment::originUrl
                // Example: oldVersion 3911 runs all three TaskAttachment column steps; oldVersion
                // 31000 runs only this one.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TaskAttachment::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TaskAttachment::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TaskAttachment::class.java.name} is not a DatabaseTable")
                    // originUrl's annotation decides the column name; the table name is read from
                    // TaskAttachment's @DatabaseTable again, as in the two earlier TaskAttachment
                    // blocks.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // First of two TaskStatusLog columns; TaskStatusLog is not altered anywhere else
                // in this method.
                val property = TaskStatusLog::countFollowingEdits
                // Example: an install at 3110012 runs this and countLevel2Edits; one at 30110031
                // runs neither.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TaskStatusLog::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TaskStatusLog::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TaskStatusLog::class.java.name} is not a DatabaseTable")
                    // countFollowingEdits falls back to its property name when the annotation
                    // leaves columnName blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Second TaskStatusLog column at 30110017, added in its own ALTER so a failure of
                // the first does not stop it.
                val property = TaskStatusLog::countLevel2Edits
                // Same threshold as countFollowingEdits.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TaskStatusLog::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TaskStatusLog::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TaskStatusLog::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // A default on countLevel2Edits, if declared, fills existing TaskStatusLog
                    // rows through the DEFAULT clause.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // First of five TemplateField export columns at 30110017: exportOnView,
                // exportOnExport, exportOnForm, exportOnTaskInfo and exportOnQueue, each added by
                // its own ALTER.
                val property = TemplateField::exportOnView
                // Example: oldVersion 3100021 runs all five export blocks, having skipped
                // TemplateField.fileCategory because 3100021 is not below 3100020.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TemplateField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TemplateField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TemplateField::class.java.name} is not a DatabaseTable")
                    // exportOnView takes its column name from its annotation, or uses exportOnView
                    // when that is blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Second TemplateField export column; if exportOnView's ALTER above was rejected
                // and logged, this one is still attempted.
                val property = TemplateField::exportOnExport
                // Same gate as the other four export columns.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TemplateField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TemplateField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TemplateField::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // Quoting for exportOnExport depends only on its own resolved type name
                    // containing VARCHAR.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Third TemplateField export column. Each export block resolves the TemplateField
                // table name from the class annotation on its own.
                val property = TemplateField::exportOnForm
                // Example: oldVersion 30110016 runs this; oldVersion 30110017 does not.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TemplateField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TemplateField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TemplateField::class.java.name} is not a DatabaseTable")
                    // exportOnForm falls back to its property name when the annotation gives no
                    // columnName.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Fourth TemplateField export column, built the same way from its own annotation.
                val property = TemplateField::exportOnTaskInfo
                // Same threshold as the other export blocks; on any upgrade all five are attempted
                // or none is.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TemplateField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TemplateField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TemplateField::class.java.name} is not a DatabaseTable")
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // Example: a non-VARCHAR type with default 1 would produce DEFAULT 1 unquoted.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // Last TemplateField export column and the last block of the 30110017 group; the
                // next block is gated at 30110026.
                val property = TemplateField::exportOnQueue
                // Example: an install at 3110012 runs this; one at 30110026 does not.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_17) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TemplateField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TemplateField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TemplateField::class.java.name} is not a DatabaseTable")
                    // exportOnQueue uses its annotation's columnName, or the name exportOnQueue
                    // when that is blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // The only step gated at 30110026, adding one more FormField column.
                val property = FormField::hasDefaultValueFromFillIn
                // Example: oldVersion 30110017 is below 30110026 and runs this, although it
                // skipped the whole 30110017 group above.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_26) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(FormField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = FormField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${FormField::class.java.name} is not a DatabaseTable")
                    // hasDefaultValueFromFillIn falls back to its property name when the
                    // annotation gives no columnName.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // The only step gated at 30110031 and the only User column in this method. User is
                // listed in createTables, so fresh installs get companyCode from the annotation.
                val property = User::companyCode
                // Example: oldVersion 30110026 runs this; oldVersion 30110031 skips it.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_31) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(User::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = User::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${User::class.java.name} is not a DatabaseTable")
                    // The column name comes from companyCode's annotation or, when blank, is
                    // companyCode.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // The only step gated at 30110036 and the last Task column step, after
                // isMessageChecked at 31000 and the three at 30110017.
                val property = Task::messageReadByIds
                // Example: an install at 30110031 runs this, though it skipped companyCode above
                // because 30110031 is not below 30110031.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_36) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(Task::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = Task::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${Task::class.java.name} is not a DatabaseTable")
                    // messageReadByIds takes its name from its annotation, falling back to the
                    // property name when blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // If the resolved type contains VARCHAR and a default is declared, the default
                    // is wrapped in double quotes before being placed after DEFAULT.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // First of two enableMultiReferenceData steps at 30110037, on TemplateField; the
                // FormField copy follows in its own block.
                val property = TemplateField::enableMultiReferenceData
                // Example: oldVersion 30110036 runs both enableMultiReferenceData steps;
                // oldVersion 30110037 runs neither.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_37) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(TemplateField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = TemplateField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${TemplateField::class.java.name} is not a DatabaseTable")
                    // TemplateField's annotation for enableMultiReferenceData decides the column
                    // name here, independently of FormField's.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // FormField's copy of enableMultiReferenceData. Failure on the TemplateField copy
                // above does not stop this one, since each ALTER has its own try.
                val property = FormField::enableMultiReferenceData
                // Same 30110037 gate as the TemplateField block.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_00_37) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(FormField::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = FormField::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${FormField::class.java.name} is not a DatabaseTable")
                    // FormField's annotation decides this column's name and type; it may differ
                    // from the TemplateField copy.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

            run {
                // The newest step, gated at 30111101, which equals CURRENT_DATABASE_VERSION. For a
                // database below 3911 the DeviceEvent table is created earlier in this same pass;
                // should that table already hold eventData, the ALTER here fails and is only
                // logged.
                val property = DeviceEvent::eventData
                // Example: oldVersion 30110037 runs this; an install already at 30111101 skips it,
                // and with it every column step in this method.
                if (dbUpdateHelper.oldVersion < DATABASE_VERSION_30_11_11_01) {
                    val dao = dbUpdateHelper.sqliteOpenHelper.getDaoFor(DeviceEvent::class.java)
                    val dbField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val defaultValue = dbField.defaultValue
                    val columnField = property.javaField?.getAnnotation(DatabaseField::class.java) ?:
                            throw Exception("${property.name} is not a DatabaseField")
                    val tableName = DeviceEvent::class.annotations.firstOrNull { it is DatabaseTable }
                            ?.let { (it as? DatabaseTable)?.tableName }
                            ?: throw Exception("${DeviceEvent::class.java.name} is not a DatabaseTable")
                    // eventData takes its column name from its annotation, or is eventData when
                    // that is blank.
                    val columnName = if (columnField.columnName.isBlank()) property.name else columnField.columnName
                    val columnType = dbUpdateHelper.extractColumnTypeName(columnField, property.returnType)
                    // Default quoting follows the same rule as every earlier block: double quotes
                    // only when the resolved type name contains VARCHAR.
                    val fixedDefaultValue = if ("VARCHAR" in columnType) "\"" + defaultValue + "\"" else defaultValue

                    val addColSql =
                            if (defaultValue == "__ormlite__ no default value string was specified")
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType"
                            else
                                "ALTER TABLE $tableName ADD COLUMN $columnName $columnType " +
                                        "CONSTRAINT col_def_val_cons DEFAULT $fixedDefaultValue"

                    // A new column step goes after this block, copying the template with a new
                    // constant above 30111101, and CURRENT_DATABASE_VERSION must then point at
                    // that constant.
                    try {
                        dao.executeRaw(addColSql)
                    } catch (e: Exception) {
                        Logger.i(DbUpdateHelper.TAG, "column not added: ${e.messageOrClassname()}")
                    }
                }
            }

        } catch (e: Exception) {
            // upgrade failures are reported to the caller
            throw DatabaseException(e)
        }

    }
}
