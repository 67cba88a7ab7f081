/*
 * Builds ORMLite-backed DAO wrappers on demand over one DataBaseManager, caches each one, and
 * exposes them through the DaoFactory interface. The companion keeps one process-wide factory tied
 * to a database prefix. getInstance reuses that factory while its manager is open for the same
 * prefix. Otherwise it closes the old manager when the prefix differs and builds a new factory.
 * Each getter fetches the raw ORMLite Dao for its entity from the manager and wraps it; composite
 * wrappers first call the factory's other getters, so one call can build a whole chain of DAOs. A
 * failed build is logged and returns null without caching, so the next call tries again; close
 * drops the manager, the singleton and every cache.
 */
package com.cynovio.holmes.dao.ormlite

import android.content.Context

import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.DatabaseExceptionEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.AgentDao
import com.cynovio.holmes.dao.AgentGeolocationDao
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.dao.DataBaseManager
import com.cynovio.holmes.dao.DeviceEventDao
import com.cynovio.holmes.dao.FormDao
import com.cynovio.holmes.dao.FormFieldDao
import com.cynovio.holmes.dao.HolmesGeofenceDao
import com.cynovio.holmes.dao.MessageDao
import com.cynovio.holmes.dao.NotificationDao
import com.cynovio.holmes.dao.PhotoDao
import com.cynovio.holmes.dao.RemarkDao
import com.cynovio.holmes.dao.ServiceGroupDao
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.dao.ServiceTypeInfoDao
import com.cynovio.holmes.dao.ServiceTypeTemplateInfoDao
import com.cynovio.holmes.dao.TaskActionUpdateDetailDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.dao.TaskListDisplayConfigDao
import com.cynovio.holmes.dao.TaskScreenDao
import com.cynovio.holmes.dao.TaskSnapshotDao
import com.cynovio.holmes.dao.TaskStatusDao
import com.cynovio.holmes.dao.TaskStatusLogDao
import com.cynovio.holmes.dao.TemplateDao
import com.cynovio.holmes.dao.TemplateFieldDao
import com.cynovio.holmes.dao.TemplateFieldRefDataDao
import com.cynovio.holmes.dao.TemplateInfoDao
import com.cynovio.holmes.dao.UpdateTaskModelDao
import com.cynovio.holmes.dao.UserContactDao
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.dao.UserExtraFieldDao
import com.cynovio.holmes.dao.UserExtraFieldOrmliteDao
import com.cynovio.holmes.dao.UserGrantDao
import com.cynovio.holmes.dao.UserRoleDao
import com.cynovio.holmes.dao.WebViewDao
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.data.source.local.entity.TaskSnapshotEntity
import com.cynovio.holmes.data.source.local.entity.UpdateTaskModelEntity
import com.cynovio.holmes.model.TaskInfo
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.Agent
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.HolmesGeofence
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Notification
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
import com.cynovio.holmes.taskarchive.data.source.TaskArchiveDao
import com.cynovio.holmes.taskarchive.data.source.ormlite.TaskArchiveOrmliteDao
import com.j256.ormlite.dao.Dao

import java.sql.SQLException

/**
 * The constructor is private, so only the companion's initializeDatabase creates this class;
 * callers reach it through getInstance.
 */
class OrmLiteDaoFactory
/**
 * dataBaseManager is mutable and nullable. close and setDataBaseManager can clear or replace it,
 * and getters that use ?. then return null instead of building a DAO.
 */
private constructor(private var dataBaseManager: DataBaseManager?) : DaoFactory {
    // Each field caches one built wrapper; null means it is not built yet or the last attempt
    // failed. A getter assigns its field only after the wrapper is constructed, so a getter that
    // depended on itself, directly or through other getters, would recurse without end.
    private var agentDao: AgentDao? = null
    private var agentGeolocationDao: AgentGeolocationDao? = null
    private var addressDao: AddressDao? = null
    private var deviceEventDao: DeviceEventDao? = null
    private var fieldDao: FormFieldDao? = null
    private var formDao: FormDao? = null
    private var holmesGeofenceDao: HolmesGeofenceDao? = null
    private var messageDao: MessageDao? = null
    private var notificationDao: NotificationDao? = null
    private var photoDao: PhotoDao? = null
    private var remarkDao: RemarkDao? = null
    private var serviceGroupDao: ServiceGroupDao? = null
    private var serviceTypeDao: ServiceTypeDao? = null
    private var serviceTypeInfoDao: ServiceTypeInfoDao? = null
    private var serviceTypeTemplateInfoDao: ServiceTypeTemplateInfoDao? = null
    private var taskListDisplayConfigDao: TaskListDisplayConfigDao? = null
    private var taskScreenDao: TaskScreenDao? = null
    private var taskSnapshotDao: TaskSnapshotDao? = null
    private var taskStatusDao: TaskStatusDao? = null
    private var taskStatusLogDao: TaskStatusLogDao? = null
    private var taskDao: TaskDao? = null
    private var taskActionUpdateDetailDao: TaskActionUpdateDetailDao? = null
    private var taskArchiveDao: TaskArchiveDao? = null
    private var taskAttachmentDao: TaskAttachmentDao? = null
    private var templateDao: TemplateDao? = null
    private var templateFieldDao: TemplateFieldDao? = null
    private var templateFieldRefDataDao: TemplateFieldRefDataDao? = null
    private var templateInfoDao: TemplateInfoDao? = null
    private var updateTaskModelDao: UpdateTaskModelDao? = null
    private var userContactDao: UserContactDao? = null
    private var userDao: UserDao? = null
    private var userGrantDao: UserGrantDao? = null
    private var userRoleDao: UserRoleDao? = null
    private var userExtraFieldDao: UserExtraFieldDao? = null
    private var webViewDao: WebViewDao? = null
    // Holds the prefix the current manager was opened with; initializeDatabase compares it with
    // the requested prefix to decide whether the factory can be reused. resetDao does not touch
    // it.
    private var dbPrefix: String? = null

    // Clears every cached DAO field, so the next call to each getter rebuilds its wrapper from
    // whatever manager is set at that moment; dbPrefix and the manager stay as they are.
    private fun resetDao() {
        agentDao = null
        agentGeolocationDao = null
        addressDao = null
        deviceEventDao = null
        fieldDao = null
        formDao = null
        holmesGeofenceDao = null
        messageDao = null
        notificationDao = null
        photoDao = null
        remarkDao = null
        serviceGroupDao = null
        serviceTypeDao = null
        serviceTypeInfoDao = null
        serviceTypeTemplateInfoDao = null
        taskDao = null
        taskActionUpdateDetailDao = null
        taskArchiveDao = null
        taskAttachmentDao = null
        taskListDisplayConfigDao = null
        taskScreenDao = null
        taskSnapshotDao = null
        taskStatusDao = null
        taskStatusLogDao = null
        templateDao = null
        templateFieldDao = null
        templateFieldRefDataDao = null
        templateInfoDao = null
        updateTaskModelDao = null
        userContactDao = null
        userDao = null
        userExtraFieldDao = null
        userGrantDao = null
        userRoleDao = null
        webViewDao = null
    }

    // Drops this factory's manager reference and clears the companion singleton, so the next
    // getInstance builds a new factory; it also clears all caches. This method calls no close on
    // the manager; a manager is closed only in initializeDatabase, when the prefix changes.
    override fun close() {
        dataBaseManager = null
        instance = null
        resetDao()
    }

    // Leaf getter that calls no other getter; getTaskAttachmentDao, getFieldDao and getTaskDao all
    // depend on it.
    override fun getAddressDao(): AddressDao? {
        try {
            if (addressDao == null) {
                // The safe call returns null when no manager is set, and as? returns null instead
                // of throwing if the result is not a Dao. Because of type erasure the key type is
                // not checked at runtime, and the same holds for every similar cast below.
                val dao = dataBaseManager?.getDao(AddressEntity::class.java) as? Dao<AddressEntity, Int>
                addressDao = if (dao != null) AddressOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occured while creating AddressDao", e)
        }
        return addressDao
    }

    // Uses the same lazy pattern with String ids. Only SQLException is caught, so any other
    // exception from the manager reaches the caller.
    override fun getAgentDao(): AgentDao? {
        try {
            if (agentDao == null) {
                val dao = dataBaseManager?.getDao(Agent::class.java) as? Dao<Agent, String>
                agentDao = if (dao != null) AgentOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating agentDao, ${e.message}", e)
        }
        return agentDao
    }

    // Unlike most getters, this one uses !! and a plain cast and catches every Exception. A
    // missing manager or a Dao of another type is logged, and the cached value (null on first use)
    // is returned.
    override fun getAgentGeolocationDao(): AgentGeolocationDao? {
        try {
            if (agentGeolocationDao == null) {
                val dao = dataBaseManager!!.getDao(AgentGeolocationEntity::class.java) as Dao<AgentGeolocationEntity, Int>
                agentGeolocationDao = AgentGeolocationOrmliteDao(dao)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error occured while creating agentGeolocationDao", e)
        }
        return agentGeolocationDao
    }

    // Returns the current manager, which is null after close or after setDataBaseManager(null).
    fun getDataBaseManager(): DataBaseManager? {
        return dataBaseManager
    }

    // Uses !! and catches Exception. With no manager, the NullPointerException is logged and null
    // is returned.
    override fun getDeviceEventDao(): DeviceEventDao? {
        try {
            if (deviceEventDao == null) {
                val dao = dataBaseManager!!.getDao(DeviceEvent::class.java) as Dao<DeviceEvent, Int>
                deviceEventDao = DeviceEventOrmliteDao(dao)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error occured while creating deviceEventDao" + e.message)
        }
        return deviceEventDao
    }

    // Needs both a task attachment DAO and an address DAO. getTaskAttachmentDao builds the address
    // DAO first, so the getAddressDao call that follows returns the cached instance.
    override fun getFieldDao(): FormFieldDao? {
        try {
            if (fieldDao == null) {
                val formFieldDao = dataBaseManager?.getDao(FormField::class.java) as? Dao<FormField, Int>
                val taskAttachmentDao = getTaskAttachmentDao()
                val addressDao = getAddressDao()
                fieldDao = if (formFieldDao != null && taskAttachmentDao != null && addressDao != null) {
                    // This !! is reached only after the manager produced formFieldDao, so the
                    // manager was non-null a moment earlier.
                    FormFieldOrmLiteDao(formFieldDao, taskAttachmentDao, addressDao, dataBaseManager!!)
                } else {
                    null
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating fieldDao, ${e.message}", e)
        }
        return fieldDao
    }

    // Wraps the Form table together with the field DAO. A failure anywhere in the field chain
    // (field, attachment or address) leaves formDao null.
    override fun getFormDao(): FormDao? {
        try {
            if (formDao == null) {
                val formDatabaseDao = dataBaseManager?.getDao(Form::class.java) as? Dao<Form, Int>
                val formFieldDao = getFieldDao()
                formDao = if (formDatabaseDao != null && formFieldDao != null) {
                    FormOrmLiteDao(formDatabaseDao, formFieldDao)
                } else {
                    null
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating formDao, ${e.message}", e)
        }
        return formDao
    }

    override fun getHolmesGeofenceDao(): HolmesGeofenceDao? {
        try {
            if (holmesGeofenceDao == null) {
                val dao = dataBaseManager?.getDao(HolmesGeofence::class.java) as? Dao<HolmesGeofence, String>
                holmesGeofenceDao = if (dao != null) HolmesGeofenceOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating holmesGeofenceDao, ${e.message}", e)
        }
        return holmesGeofenceDao
    }

    override fun getMessageDao(): MessageDao? {
        try {
            if (messageDao == null) {
                val messageDatabaseDao = dataBaseManager?.getDao(Message::class.java) as? Dao<Message, String>
                messageDao = if (messageDatabaseDao != null) MessageOrmLiteDao(messageDatabaseDao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating messageDao, ${e.message}", e)
        }
        return messageDao
    }

    override fun getNotificationDao(): NotificationDao? {
        try {
            if (notificationDao == null) {
                val dao = dataBaseManager?.getDao(Notification::class.java) as? Dao<Notification, Int>
                notificationDao = if (dao != null) NotificationOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occured while creating notificationDao $e", e)
        }
        return notificationDao
    }

    override fun getPhotoDao(): PhotoDao? {
        try {
            if (photoDao == null) {
                val dao = dataBaseManager?.getDao(Photo::class.java) as? Dao<Photo, Int>
                photoDao = if (dao != null) PhotoOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating photoDao, ${e.message}", e)
        }
        return photoDao
    }

    override fun getRemarkDao(): RemarkDao? {
        try {
            if (remarkDao == null) {
                val dao = dataBaseManager?.getDao(Remark::class.java) as? Dao<Remark, Int>
                // The attachment DAO is checked here but not passed to the wrapper. When it cannot
                // be built, remarkDao stays null, and so does getTaskDao, which requires a remark
                // DAO.
                val taskAttachmentDao = getTaskAttachmentDao()
                remarkDao = if (dao != null && taskAttachmentDao != null) RemarkOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating remarkDao, ${e.message}", e)
        }
        return remarkDao
    }

    override fun getServiceGroupDao(): ServiceGroupDao? {
        try {
            if (serviceGroupDao == null) {
                val dao = dataBaseManager?.getDao(ServiceGroup::class.java) as? Dao<ServiceGroup, String>
                serviceGroupDao = if (dao != null) ServiceGroupOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating serviceGroupDao, ${e.message}", e)
        }
        return serviceGroupDao
    }

    // Requires the service-type template info, template info and task DAOs. The task DAO pulls in
    // the form, remark, attachment and address chain, so this getter can build many wrappers on
    // its first call.
    override fun getServiceTypeDao(): ServiceTypeDao? {
        try {
            if (serviceTypeDao == null) {
                val dao = dataBaseManager?.getDao(ServiceType::class.java) as? Dao<ServiceType, String>
                val serviceTypeTemplateDao = getServiceTypeTemplateInfoDao()
                val templateInfoDao = getTemplateInfoDao()
                val taskDao = getTaskDao()
                serviceTypeDao = if (dao != null && serviceTypeTemplateDao != null && templateInfoDao != null && taskDao != null) {
                    // The constructor takes templateInfoDao before serviceTypeTemplateDao, the
                    // reverse of the order in which they were fetched above.
                    ServiceTypeOrmLiteDao(dao, templateInfoDao, serviceTypeTemplateDao, taskDao)
                } else {
                    null
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating serviceTypeDao, ${e.message}", e)
        }
        return serviceTypeDao
    }

    // Each dependency getter is called twice, once in the null check and once for the argument;
    // the second call returns the instance cached by the first. Through getServiceTypeDao this
    // getter also needs the whole task chain.
    override fun getServiceTypeInfoDao(): ServiceTypeInfoDao? {
        try {
            if (serviceTypeInfoDao == null) {
                val dao = dataBaseManager?.getDao(ServiceTypeInfo::class.java) as? Dao<ServiceTypeInfo, Int>
                serviceTypeInfoDao = if (dao != null && getServiceTypeDao() != null && getTaskScreenDao() != null && getServiceGroupDao() != null) {
                    ServiceTypeInfoOrmLiteDao(dao, getServiceTypeDao()!!, getTaskScreenDao()!!, getServiceGroupDao()!!)
                } else {
                    null
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating ServiceTypeInfoDao, ${e.message}", e)
        }
        return serviceTypeInfoDao
    }

    override fun getServiceTypeTemplateInfoDao(): ServiceTypeTemplateInfoDao? {
        try {
            if (serviceTypeTemplateInfoDao == null) {
                val dao = dataBaseManager?.getDao(ServiceTypeTemplateInfo::class.java) as? Dao<ServiceTypeTemplateInfo, Int>
                serviceTypeTemplateInfoDao = if (dao != null) ServiceTypeTemplateInfoOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating serviceTypeTemplateInfoDao, ${e.message}", e)
        }
        return serviceTypeTemplateInfoDao
    }

    override fun getTaskActionUpdateDetailDao(): TaskActionUpdateDetailDao? {
        try {
            if (taskActionUpdateDetailDao == null) {
                val dao = dataBaseManager?.getDao(TaskActionUpdateDetail::class.java) as? Dao<TaskActionUpdateDetail, Int>
                // Needs the task DAO and the task status log DAO. It uses the same double-call
                // pattern, where the second call returns the cached instance.
                taskActionUpdateDetailDao = if (dao != null && getTaskDao() != null && getTaskStatusLogDao() != null) {
                    TaskActionUpdateDetailOrmLiteDao(dao, getTaskDao()!!, getTaskStatusLogDao()!!)
                } else {
                    null
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskActionUpdateDetailDao, ${e.message}", e)
        }
        return taskActionUpdateDetailDao
    }

    override fun getTaskArchiveDao(): TaskArchiveDao? {
        try {
            if (taskArchiveDao == null) {
                val dao = dataBaseManager?.getDao(TaskArchiveEntity::class.java) as? Dao<TaskArchiveEntity, Int>
                taskArchiveDao = if (dao != null) TaskArchiveOrmliteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskArchiveDao, ${e.message}", e)
        }
        return taskArchiveDao
    }

    // Builds the address DAO before its own wrapper; getFieldDao, getRemarkDao and getTaskDao
    // reach the address DAO through this call as well as directly.
    override fun getTaskAttachmentDao(): TaskAttachmentDao? {
        try {
            if (taskAttachmentDao == null) {
                val dao = dataBaseManager?.getDao(TaskAttachment::class.java) as? Dao<TaskAttachment, Int>
                val addressDao = getAddressDao()
                taskAttachmentDao = if (dao != null && addressDao != null) TaskAttachmentOrmLiteDao(dao, addressDao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating TaskAttachmentDao, ${e.message}", e)
        }
        return taskAttachmentDao
    }

    // Fetches two raw Daos, for Task and TaskInfo, plus four wrappers, and all six must be
    // non-null. Example: if the manager cannot supply the Remark Dao, getRemarkDao returns null,
    // the check below fails and taskDao stays null. getServiceTypeDao and
    // getTaskActionUpdateDetailDao then return null too.
    override fun getTaskDao(): TaskDao? {
        try {
            if (taskDao == null) {
                val taskDatabaseDao = dataBaseManager?.getDao(Task::class.java) as? Dao<Task, Int>
                val taskInfoDao = dataBaseManager?.getDao(TaskInfo::class.java) as? Dao<TaskInfo, Int>
                val formDao = getFormDao()
                val remarkDao = getRemarkDao()
                val taskAttachmentDao = getTaskAttachmentDao()
                val addressDao = getAddressDao()

                // There is no else branch. When a dependency is missing, taskDao simply keeps the
                // null it had when this block started.
                if (taskDatabaseDao != null && taskInfoDao != null && formDao != null && remarkDao != null && taskAttachmentDao != null && addressDao != null) {
                    taskDao = TaskOrmLiteDao(taskDatabaseDao, taskInfoDao, formDao, remarkDao, taskAttachmentDao, addressDao)
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskDao, ${e.message}", e)
        }
        return taskDao
    }

    override fun getTaskListDisplayConfigDao(): TaskListDisplayConfigDao? {
        try {
            // Returns null whenever no manager is set, even if a wrapper was cached earlier; the
            // other getters return their cached wrapper in that case. This getter also catches
            // every Exception, not only SQLException.
            if (dataBaseManager == null) return null
            if (taskListDisplayConfigDao == null) {
                val dao = dataBaseManager?.getDao(TaskListDisplayConfig::class.java) as? Dao<TaskListDisplayConfig, String>
                taskListDisplayConfigDao = if (dao != null) TaskListDisplayConfigOrmLiteDao(dao) else null
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error occured while creating taskListDisplayConfigDao", e)
        }
        return taskListDisplayConfigDao
    }

    override fun getTaskScreenDao(): TaskScreenDao? {
        try {
            if (taskScreenDao == null) {
                val dao = dataBaseManager?.getDao(TaskScreen::class.java) as? Dao<TaskScreen, String>
                taskScreenDao = if (dao != null) TaskScreenOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskScreenDao, ${e.message}", e)
        }
        return taskScreenDao
    }

    override fun getTaskSnapshotDao(): TaskSnapshotDao? {
        try {
            if (taskSnapshotDao == null) {
                val dao = dataBaseManager?.getDao(TaskSnapshotEntity::class.java) as? Dao<TaskSnapshotEntity, Int>
                taskSnapshotDao = if (dao != null) TaskSnapshotOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskSnapshotDao, ${e.message}", e)
        }
        return taskSnapshotDao
    }

    override fun getTaskStatusDao(): TaskStatusDao? {
        try {
            if (taskStatusDao == null) {
                val dao = dataBaseManager?.getDao(TaskStatus::class.java) as? Dao<TaskStatus, String>
                taskStatusDao = if (dao != null) TaskStatusOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskStatusDao, ${e.message}", e)
        }
        return taskStatusDao
    }

    override fun getTaskStatusLogDao(): TaskStatusLogDao? {
        try {
            if (taskStatusLogDao == null) {
                val dao = dataBaseManager?.getDao(TaskStatusLog::class.java) as? Dao<TaskStatusLog, Int>
                taskStatusLogDao = if (dao != null) TaskStatusLogOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating taskStatusLogDao, ${e.message}", e)
        }
        return taskStatusLogDao
    }

    // Template chain: getTemplateFieldDao builds the ref-data DAO first. A null anywhere among
    // template, field and ref-data leaves templateDao null.
    override fun getTemplateDao(): TemplateDao? {
        try {
            if (templateDao == null) {
                val dao = dataBaseManager?.getDao(Template::class.java) as? Dao<Template, String>
                val templateFieldDao = getTemplateFieldDao()
                templateDao = if (dao != null && templateFieldDao != null) TemplateOrmLiteDao(dao, templateFieldDao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating templateDao, ${e.message}", e)
        }
        return templateDao
    }

    override fun getTemplateFieldDao(): TemplateFieldDao? {
        try {
            if (templateFieldDao == null) {
                val dao = dataBaseManager?.getDao(TemplateField::class.java) as? Dao<TemplateField, String>
                // As in getServiceTypeInfoDao, the second getTemplateFieldRefDataDao call returns
                // the wrapper cached by the first, so !! holds here.
                templateFieldDao = if (dao != null && getTemplateFieldRefDataDao() != null) {
                    TemplateFieldOrmLiteDao(dao, getTemplateFieldRefDataDao()!!)
                } else {
                    null
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating templateFieldDao, ${e.message}", e)
        }
        return templateFieldDao
    }

    override fun getTemplateFieldRefDataDao(): TemplateFieldRefDataDao? {
        try {
            if (templateFieldRefDataDao == null) {
                val dao = dataBaseManager?.getDao(TemplateFieldRefData::class.java) as? Dao<TemplateFieldRefData, String>
                templateFieldRefDataDao = if (dao != null) TemplateFieldRefDataOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating templateFieldRefDataDao, ${e.message}", e)
        }
        return templateFieldRefDataDao
    }

    override fun getTemplateInfoDao(): TemplateInfoDao? {
        try {
            if (templateInfoDao == null) {
                val dao = dataBaseManager?.getDao(TemplateInfo::class.java) as? Dao<TemplateInfo, String>
                templateInfoDao = if (dao != null) TemplateInfoOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating templateInfoDao, ${e.message}", e)
        }
        return templateInfoDao
    }

    override fun getUpdateTaskModelDao(): UpdateTaskModelDao? {
        try {
            if (updateTaskModelDao == null) {
                val dao = dataBaseManager?.getDao(UpdateTaskModelEntity::class.java) as? Dao<UpdateTaskModelEntity, Int>
                updateTaskModelDao = if (dao != null) UpdateTaskModelOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating updateTaskModelDao, ${e.message}", e)
        }
        return updateTaskModelDao
    }

    override fun getUserContactDao(): UserContactDao? {
        try {
            if (userContactDao == null) {
                val dao = dataBaseManager?.getDao(UserContact::class.java) as? Dao<UserContact, String>
                userContactDao = if (dao != null) UserContactOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating user contacts dao, ${e.message}", e)
        }
        return userContactDao
    }

    // User chain: the role DAO needs the grant DAO, while the extra-field DAO needs no other
    // getter. All three must build for userDao to be set.
    override fun getUserDao(): UserDao? {
        try {
            if (userDao == null) {
                val dao = dataBaseManager?.getDao(User::class.java) as? Dao<User, String>
                val userRoleDao = getUserRoleDao()
                val userExtraFieldDao = getUserExtraFieldDao()

                userDao = if (dao != null && userRoleDao != null && userExtraFieldDao != null) {
                    UserOrmLiteDao(dao, userRoleDao, userExtraFieldDao)
                } else {
                    null
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating userDao, ${e.message}", e)
        }
        return userDao
    }

    // Catches every Exception, unlike its neighbours. A failure while fetching the UserExtraField
    // Dao is logged and null is returned, which in turn leaves userDao null.
    override fun getUserExtraFieldDao(): UserExtraFieldDao? {
        try {
            if (userExtraFieldDao == null) {
                val dao = dataBaseManager?.getDao(UserExtraField::class.java) as? Dao<UserExtraField, String>
                userExtraFieldDao = if (dao != null) UserExtraFieldOrmliteDao(dao) else null
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while creating userExtraFieldDao", e)
        }
        return userExtraFieldDao
    }

    override fun getUserGrantDao(): UserGrantDao? {
        try {
            if (userGrantDao == null) {
                val dao = dataBaseManager?.getDao(UserGrant::class.java) as? Dao<UserGrant, String>
                userGrantDao = if (dao != null) UserGrantOrmLiteDao(dao) else null
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating userGrantDao, ${e.message}", e)
        }
        return userGrantDao
    }

    override fun getUserRoleDao(): UserRoleDao? {
        try {
            if (userRoleDao == null) {
                val dao = dataBaseManager?.getDao(UserRole::class.java) as? Dao<UserRole, String>
                val userGrantDao = getUserGrantDao()
                userRoleDao = if (dao != null && userGrantDao != null) {
                    UserRoleOrmLiteDao(dao, userGrantDao)
                } else {
                    null
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while creating userRoleDao, ${e.message}", e)
        }
        return userRoleDao
    }

    // Follows the same !! and plain-cast pattern as getAgentGeolocationDao. A null manager or a
    // mismatched Dao type is caught as an Exception and logged, and the cached value is returned.
    override fun getWebViewDao(): WebViewDao? {
        try {
            if (webViewDao == null) {
                val dao = dataBaseManager!!.getDao(WebView::class.java) as Dao<WebView, Int>
                webViewDao = WebViewOrmLiteDao(dao)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error occured while creating webViewDao", e)
        }
        return webViewDao
    }

    // Replaces the manager without calling resetDao, so wrappers already cached keep the Daos of
    // the previous manager. Only getters whose field is still null build from the new one.
    fun setDataBaseManager(dataBaseManager: DataBaseManager?) {
        this.dataBaseManager = dataBaseManager
    }

    companion object {
        private val TAG = OrmLiteDaoFactory::class.java.simpleName
        /**
         * The single shared factory, set by initializeDatabase and cleared by close; no locking
         * guards it.
         */
        private var instance: OrmLiteDaoFactory? = null

        /**
         * Traced with example prefixes. If the instance is open on "a" and "a" is requested, the
         * method returns at once. If the instance is on "a" and "b" is requested, it closes the
         * "a" manager and builds a new factory. If the instance is on "a" but its manager is no
         * longer open and "a" is requested, it builds a new factory without closing the old
         * manager. A null instance also leads to a new factory.
         */
        @Throws(Exception::class)
        private fun initializeDatabase(context: Context, dbPrefix: String) {
            // Reuse the current instance when its database is open and belongs to the same prefix
            if (instance != null && instance?.dataBaseManager?.isOpen == true) {
                if (instance?.dbPrefix == dbPrefix) {
                    return
                }
            }
            // Reached only when reuse was not possible. Closing is limited to a prefix change, so
            // the same-prefix-but-not-open case skips it.
            if (instance != null && instance?.dbPrefix != dbPrefix) {
                instance?.dataBaseManager?.close()
            }
            // If DataBaseManager.newInstance throws, instance is not reassigned and the exception
            // propagates to getInstance.
            instance = OrmLiteDaoFactory(DataBaseManager.newInstance(context, dbPrefix))
            instance?.dbPrefix = dbPrefix
            instance?.resetDao()
        }

        /**
         * Never throws. Initialization errors are logged and posted on the event bus as a
         * DatabaseExceptionEvent carrying a string resource id. The method still returns instance,
         * which is then either null or the factory held before the call.
         */
        fun getInstance(context: Context, dbPrefix: String): DaoFactory? {
            try {
                initializeDatabase(context, dbPrefix)
            } catch (e: Exception) {
                Logger.e(TAG, "Error initializing database: $e", e)
                EventBusFactory.getInstance().eventBus.post(DatabaseExceptionEvent(e, R.string.error_cannot_connect_to_database))
            }
            // The result may be null, so callers must handle a missing factory; every getter on a
            // returned factory may also return null.
            return instance
        }
    }
}
