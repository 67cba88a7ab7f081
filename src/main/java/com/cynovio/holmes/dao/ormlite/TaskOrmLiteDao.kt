/*
 * Stores and queries tasks through ORMLite, using the full Task table for reads and writes and the
 * TaskInfo table for list and search screens. Most finders catch SQLException, log it and return
 * an empty list or 0, while the delete and batch-save methods rethrow failures as SQLException.
 * Task rows are keyed by mobileTaskId, and the "id" column holds the web task id used by the
 * web-id lookups. updateNoRecurse runs findExistingNonArchiveTask, copyAndSaveAddress and
 * createOrSetAttachment before writing the task row itself, so addresses and attachments are saved
 * first.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.FormDao
import com.cynovio.holmes.dao.RemarkDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.data.source.local.DatabaseLockedException
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Task
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.GenericRawResults
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.stmt.UpdateBuilder
import com.j256.ormlite.stmt.Where
import java.sql.SQLException
import java.text.MessageFormat
import java.util.Date

/**
 * taskDao and taskInfoDao are keyed by the integer mobileTaskId; the other collaborators save and
 * delete the address and attachment rows that hang off a task.
 */
class TaskOrmLiteDao(
  private val taskDao: Dao<Task, Int>,
  private val taskInfoDao: Dao<TaskInfo, Int>,
  private val formDao: FormDao,
  private val remarkDao: RemarkDao,
  private val taskAttachmentDao: TaskAttachmentDao,
  private val addressDao: AddressDao
) : TaskDao {

  /**
   * Deletes by mobileTaskId and returns the affected row count; any failure is rethrown as
   * SQLException carrying only the original message.
   */
  override fun delete(src: Task): Int {
    try {
      return taskDao.deleteById(src.mobileTaskId)
    } catch (e: Exception) {
      throw SQLException(e.message)
    }
  }

  override fun findAll(): List<Task> {
    val queryBuilder = taskDao.queryBuilder()
    return try {
      queryBuilder.query()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findAll] query failed", e)
      listOf()
    }
  }

  override fun findAllTaskInfo(): List<TaskInfo> {
    val queryBuilder = taskInfoDao.queryBuilder()
    return try {
      queryBuilder.query()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findAll] query failed", e)
      listOf()
    }
  }

  override fun save(src: Task) {
    try {
      taskDao.update(src)
    } catch (e: Exception) {
      // Lock errors are recognised only by the driver's message text and turned into
      // DatabaseLockedException; every other exception propagates unchanged.
      if (e.message?.contains("database is locked") == true) {
        throw DatabaseLockedException()
      }
      throw e
    }

  }

  override fun save(src: List<Task>) {
    try {
      // All updates run in one batch through save(Task), but a DatabaseLockedException raised
      // inside is rewrapped below as a plain SQLException.
      taskDao.callBatchTasks {
        src.forEach { t -> save(t) }
      }
    } catch (e: Exception) {
      throw SQLException(e.message)
    }
  }

  /**
   * Expects a raw query whose first column of the first row is a number, such as a COUNT; the
   * result is 0, never null, when there is no row, the cell is null, the query fails or the text
   * is not a number.
   */
  override fun count(query: String): Int? {
    var results: GenericRawResults<Array<String>>? = null
    var count = 0
    try {
      results = taskDao.queryRaw(query)
      if (results != null) {
        val countStr = results.firstResult?.get(0)
        if (countStr != null) {
          count = countStr.toInt()
        }
      }
    } catch (e: SQLException) {
      Logger.e(TAG, "[count] query failed.", e)
    } catch (e: NumberFormatException) {
      Logger.e(TAG, "[count] result is not a number.", e)
    } finally {
      // Raw results hold an open cursor, so they are closed whether or not parsing succeeded.
      closeRawResults(results)
    }
    return count
  }

  override fun find(taskId: Int): Task? {
    return taskDao.queryForId(taskId)
  }

  override fun get(taskId: Int): Task {
    // Non-null variant of find that throws when no row has this mobileTaskId.
    return find(taskId) ?: throw DataNotFoundException("Task with ID '$taskId' Not Found")
  }

  override fun findByPendingSubmitOrReadyForSync(
    isPendingSubmit: Boolean,
    isReadyForSync: Boolean
  ): List<TaskInfo> {
    try {
      val queryBuilder = taskInfoDao.queryBuilder()
      // ORMLite joins each or() with the clause before it, so the flags add alternatives. For
      // example, pendingSubmit true and readyForSync false gives pendingSubmit = true OR
      // readyForSync = false OR syncStatus = Started.
      val where = queryBuilder.where()
      where.eq("pendingSubmit", isPendingSubmit)
      where.or().eq("readyForSync", isReadyForSync)
      if (isReadyForSync) {
        where.or().eq("syncStatus", Task.SyncStatus.Ready.value)
      }
      if (isPendingSubmit) {
        where.or().eq("syncStatus", Task.SyncStatus.Started.value)
      }
      return where.query()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findByPendingSubmitOrReadyForSync] query failed", e)
      return listOf()
    }
  }

  override fun findByReadyForSync(isForSync: Boolean): List<Task> {
    val queryBuilder = taskDao.queryBuilder()
    try {
      return queryBuilder.where()
        .eq("readyForSync", isForSync).query()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findByReadyForSync] query failed", e)
      return listOf()
    }
  }

  override fun findNotReadyForSyncAndArchivedIsNull(filters: List<String>): List<TaskInfo> {
    val queryBuilder = taskInfoDao.queryBuilder()
    try {
      val where = queryBuilder.where()
      where.eq("readyForSync", false)
      where.and().isNull("archiveDate")
      where.and().`in`("taskStatus", filters)
      return queryBuilder.query()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findNotReadyForSyncAndArchivedIsNull] query failed", e)
      return listOf()
    }
  }

  override fun findNotReadyForSyncAndArchivedIsNullAndServiceGroupIn(
    ids: Set<String>,
    filters: List<String>
  ): List<TaskInfo> {
    val queryBuilder = taskInfoDao.queryBuilder()
    try {
      val where = queryBuilder.where()
      where.eq("readyForSync", false)
      where.and().isNull("archiveDate")
      where.and().`in`("serviceTypeId", ids)
      where.and().`in`("taskStatus", filters)
      return queryBuilder.query()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findNotReadyForSyncAndArchivedIsNullAndServiceGroupIn] query failed", e)
      return listOf()
    }
  }

  override fun getNotReadyForSyncAndArchivedIsNullCount(filters: List<String>): Long {
    val queryBuilder = taskDao.queryBuilder()
    try {
      val where = queryBuilder.where()
      where.eq("readyForSync", false)
      where.and().isNull("archiveDate")
      where.and().`in`("taskStatus", filters)
      // Same conditions as findNotReadyForSyncAndArchivedIsNull but counted in the Task table,
      // returning 0 on failure.
      return queryBuilder.countOf()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findNotReadyForSyncAndArchivedIsNull] query failed", e)
      return 0
    }
  }

  override fun findByTaskNumberOrDisplayText(
    input: String,
    filters: List<String>
  ): List<TaskInfo> {
    val taskNumberArg = SelectArg()
    val displayText = SelectArg()
    val builder = taskInfoDao.queryBuilder()
    // The chain groups left to right, giving ((taskNumber LIKE or displayText LIKE) AND
    // readyForSync = false AND archiveDate IS NULL AND taskStatus in filters).
    builder.where().like("taskNumber", taskNumberArg).or()
      .like("displayText", displayText).and()
      .eq("readyForSync", false).and()
      .isNull("archiveDate").and()
      .`in`("taskStatus", filters)
    builder.orderBy("priority", true)
    // Wrapping in % makes a substring match, so input "12" matches task number "A-123"; the values
    // are bound through SelectArg, not pasted into the SQL.
    taskNumberArg.setValue("%$input%")
    displayText.setValue("%$input%")
    // Query failures are not caught here and reach the caller.
    return taskInfoDao.query(builder.prepare())
  }

  override fun deleteTasks(query: String): Int {
    return try {
      // Returns the number of rows the raw statement changed, or 0 if it failed.
      taskDao.executeRawNoArgs(query)
    } catch (e: SQLException) {
      Logger.e(TAG, "[deleteTasks] query failed.", e)
      return 0
    }
  }

  override fun searchTasks(query: String): List<Task> {
    var searchResults: GenericRawResults<Task>? = null
    try {
      searchResults = taskDao.queryRaw(query, taskDao.rawRowMapper)
      // The rows are read into a list before the finally block closes the cursor.
      return searchResults!!.results
    } catch (e: SQLException) {
      Logger.e(TAG, "[searchTasks] query failed.", e)
    } finally {
      closeRawResults(searchResults)
    }
    return listOf()
  }

  override fun findArchivedTask(): List<Task> {
    val queryBuilder = taskDao.queryBuilder()
    try {
      queryBuilder.where().isNotNull("archiveDate")
      return queryBuilder.query()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findArchivedTask] query failed", e)
      return listOf()
    }
  }

  override fun findArchivedTaskByDate(endDate: Date): List<Task> {
    val queryBuilder = taskDao.queryBuilder()
    try {
      // Tasks archived on or before endDate; rows with a null archiveDate never match.
      return queryBuilder.where().le("archiveDate", endDate).query()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findArchivedTaskByDate] query failed", e)
      return listOf()
    }
  }

  override fun findArchivedTaskInfo(): List<TaskInfo> {
    val queryBuilder = taskInfoDao.queryBuilder()
    try {
      queryBuilder.where().isNotNull("archiveDate")
      return queryBuilder.query()
    } catch (e: SQLException) {
      Logger.e(TAG, "[findArchivedTask] query failed", e)
      return listOf()
    }
  }

  override fun deleteByServiceTypeIds(serviceTypeIds: List<String>) {
    try {
      // Loads the tasks first so each can be deleted through delete() and logged; no batch or
      // transaction is opened here.
      val taskList = taskDao.queryBuilder().where().`in`("serviceTypeId", serviceTypeIds).query()
      Logger.i(TAG, MessageFormat.format("Deleting task by service type ids in {0} ", serviceTypeIds))
      taskList.forEach {
        delete(it)
        Logger.i(TAG, MessageFormat.format("Deleted task [ id  = {0}, service type id = {1} ]", it.id, it.serviceTypeId))
      }
    } catch (e: Exception) {
      throw SQLException(e.message)
    }
  }

  override fun findByServiceTypeIds(serviceTypeIds: List<String>): List<Task> {
    try {
      return taskDao.queryBuilder().where().`in`("servicetypeId", serviceTypeIds).query()
    } catch (e: Exception) {
      throw SQLException(e.message, e)
    }
  }

  private fun createOrSetAttachment(src: Task) {
    // A null attachments list leaves stored attachments alone, while an empty list removes every
    // stored one with a non-zero id.
    src.attachments?.also {
      for (attachment in taskAttachmentDao.getTaskAttachments(src.mobileTaskId).orEmpty()) {
        // A stored attachment missing from the new list is deleted together with its captured
        // location address; id 0 marks one that was never stored.
        if (attachment.mobileTaskAttachmentId != 0 && src.attachments?.contains(attachment) != true) {
          attachment.capturedLocation?.also {
            addressDao.delete(it)
          }
          taskAttachmentDao.delete(attachment)
        }
      }

      // Each remaining attachment gets its back-reference to this task before it is saved.
      src.attachments?.forEach { ta ->
        if (ta.task == null) {
          ta.task = src
        }
        taskAttachmentDao.save(ta)
      }
    }
  }

  private fun findExistingNonArchiveTask(task: Task): Task? {
    var newTask: Task? = null;
    // A task with no local id but a web id is matched by web id among unarchived rows; otherwise
    // by mobileTaskId. With both ids empty the result is null.
    if (task.mobileTaskId == 0 && task.id != null) {
      newTask = taskDao.queryBuilder().where().eq("id", task.id).and().isNull("archiveDate").queryForFirst()
    } else if (task.mobileTaskId != 0) {
      newTask = find(task.mobileTaskId);
    }
    // An archived match counts as no match.
    if (newTask != null && !newTask.isArchive) {
      return newTask
    }
    return null
  }

  override fun updateNoRecurse(task: Task) {
    // The captured location is saved before the lookup so it has a row id to compare against the
    // stored one.
    task.capturedMobileLocation?.also {
      addressDao.save(it)
      task.capturedMobileLocation = task.capturedMobileLocation
    }
    // Adopting the stored row's mobileTaskId makes the final update hit that row, and its
    // addresses are reused so they keep their row ids.
    val existingTask = findExistingNonArchiveTask(task)
    if (existingTask != null) {
      task.mobileTaskId = existingTask.mobileTaskId
      task.dispatchAddress = copyAndSaveAddress(task.dispatchAddress, existingTask.dispatchAddress)
      task.capturedMobileLocation = copyAndSaveAddress(task.capturedMobileLocation, existingTask.capturedMobileLocation)
    }

    task.dispatchAddress?.also {
      addressDao.save(it)
      task.dispatchAddress = task.dispatchAddress
    }

    // Attachments are reconciled after mobileTaskId is settled because the stored list is looked
    // up by it.
    createOrSetAttachment(task)

    // Saved again because copyAndSaveAddress may have given the address the stored row's id.
    task.capturedMobileLocation?.also {
      addressDao.save(it)
      task.capturedMobileLocation = task.capturedMobileLocation
    }
    taskDao.update(task)
  }

  // Gives the new address the stored row's id, deleting the stored row when it is replaced or dropped.
  private fun copyAndSaveAddress(src: AddressEntity?, dst: AddressEntity?) : AddressEntity? {
    // Example: src id 57 and dst id 12 deletes row 12 and returns src with id 12; null src deletes
    // row 12 and returns null; null dst returns src unchanged.
    return dst?.run {
      val addr= src?.apply {
        if (mobileAddressId != dst.mobileAddressId) {
          addressDao.delete(dst)
        }
        mobileAddressId = dst.mobileAddressId
      }?: run {
        addressDao.delete(dst)
        src
      }

      addr
    }?: run {
      src
    }
  }

  override fun findTaskInfoByTaskId(taskId: Int): TaskInfo {
    return taskInfoDao.queryForId(taskId)
  }

  /**
   * Runs one lookup per id, keeping the order of taskIds.
   */
  override fun findTaskInfoByTaskId(taskIds: List<Int>): List<TaskInfo> {
    var taskInfoList = ArrayList<TaskInfo>();

    for (id: Int in taskIds) {
      taskInfoList.add(findTaskInfoByTaskId(id))
    }

    return taskInfoList
  }

  override fun callBatchTask(batchTasks: () -> Unit) {
    taskDao.callBatchTasks(batchTasks)
  }

  /**
   * Ids with no stored task are skipped, so the result can be shorter than taskIds.
   */
  override fun findByTaskId(taskIds: List<Int>): List<Task> {
    var tasks: MutableList<Task> = mutableListOf()
    taskIds.forEach {
      val task = find(it)
      if (null != task) {
        tasks.add(task)
      }
    }
    return tasks
  }

  override fun updateTaskStatus(taskId: Int, taskStatus: String) {
    // Changes only taskStatus in one UPDATE without loading the task; the affected row count is
    // discarded.
    val updateBuilder: UpdateBuilder<Task , Int> = taskDao.updateBuilder();
    updateBuilder.updateColumnValue("taskStatus" , taskStatus)
      .where().eq("mobileTaskId", taskId)
    updateBuilder.update();
  }

  /**
   * Looks up by the web id in the "id" column and returns the first match or null.
   */
  override fun findTaskInfoByWebTaskId(webTaskId: String): TaskInfo? {
    var queryBuilder: QueryBuilder<TaskInfo, Int> = taskInfoDao.queryBuilder()
    queryBuilder.where().eq("id", webTaskId);
    return  queryBuilder.prepare().let {
      taskInfoDao.queryForFirst(it)
    }
  }

  override fun findByWebTaskId(webTaskId: String): Task? {
    var queryBuilder: QueryBuilder<Task, Int> = taskDao.queryBuilder()
    queryBuilder.where().eq("id", webTaskId)

    return  queryBuilder.prepare().let {
      taskDao.queryForFirst(it)
    }
  }

  /**
   * Unqueued tasks of one service type; failures propagate to the caller.
   */
  override fun findNotPendingTaskByServiceTypeId(serviceTypeId: String): List<Task> {
    var queryBuilder: QueryBuilder<Task, Int> = taskDao.queryBuilder()
    val where: Where<Task, Int> = queryBuilder.where()
    where.eq("readyForSync", false)
    where.and().eq("serviceTypeId", serviceTypeId);

    return queryBuilder.query();
  }

  override fun create(src: Task) {
    taskDao.create(src);
  }

  companion object {
    private val TAG = TaskOrmLiteDao::class.java.simpleName
  }

  /**
   * A close failure is only logged so it cannot replace the result or exception of the finally
   * block that calls it.
   */
  private fun closeRawResults(searchResults: GenericRawResults<*>?) {
    try {
      searchResults?.close()
    } catch (e: SQLException) {
      Logger.e(TAG, "[closeRawResults] cannot close results", e)
    }

  }
}
