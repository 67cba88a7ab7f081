package com.cynovio.holmes.dao

import com.cynovio.holmes.taskarchive.data.source.TaskArchiveDao

/**
 * Hands out one DAO per table or area, and close releases whatever backs them.
 */
interface DaoFactory {
    fun getTaskDao(): TaskDao?
    fun getFieldDao(): FormFieldDao?
    fun getFormDao(): FormDao?
    fun getTemplateDao(): TemplateDao?
    fun getPhotoDao(): PhotoDao?
    fun getTemplateFieldDao(): TemplateFieldDao?
    fun getTemplateFieldRefDataDao(): TemplateFieldRefDataDao?
    fun getTemplateInfoDao(): TemplateInfoDao?
    fun getTaskScreenDao(): TaskScreenDao?
    fun getTaskListDisplayConfigDao(): TaskListDisplayConfigDao?
    fun getTaskStatusDao(): TaskStatusDao?
    fun getTaskStatusLogDao(): TaskStatusLogDao?
    fun getTaskArchiveDao(): TaskArchiveDao?
    fun getTaskSnapshotDao(): TaskSnapshotDao?
    fun getTaskActionUpdateDetailDao(): TaskActionUpdateDetailDao?
    fun getDeviceEventDao(): DeviceEventDao?
    fun getMessageDao(): MessageDao?
    fun getNotificationDao(): NotificationDao?
    fun getServiceGroupDao(): ServiceGroupDao?
    fun getServiceTypeDao(): ServiceTypeDao?
    fun getServiceTypeTemplateInfoDao(): ServiceTypeTemplateInfoDao?
    fun getServiceTypeInfoDao(): ServiceTypeInfoDao?
    fun getUserDao(): UserDao?
    fun getAgentDao(): AgentDao?
    fun getUserContactDao(): UserContactDao?
    fun getUserExtraFieldDao(): UserExtraFieldDao?
    fun getAgentGeolocationDao(): AgentGeolocationDao?
    fun getWebViewDao(): WebViewDao?
    fun getUpdateTaskModelDao(): UpdateTaskModelDao?
    fun getAddressDao(): AddressDao?
    fun getRemarkDao(): RemarkDao?
    fun getTaskAttachmentDao(): TaskAttachmentDao?
    fun getUserGrantDao(): UserGrantDao?
    fun getHolmesGeofenceDao(): HolmesGeofenceDao?
    fun getUserRoleDao(): UserRoleDao?

    /**
     * Call after the DAOs are done with, because DAOs fetched earlier share what this releases.
     */
    fun close()
}
