/*
 * Single entry point to the data access layer. Callers ask for the DAO of the table they need, do
 * their work through it, and call close once they are finished with every DAO they took.
 */
package com.cynovio.holmes.dao;

import com.cynovio.holmes.taskarchive.data.source.TaskArchiveDao;

/**
 * Hands out one DAO per table or area, and close releases whatever backs them.
 */
public interface DaoFactory {
    TaskDao getTaskDao();
    FormFieldDao getFieldDao();
    FormDao getFormDao();
    TemplateDao getTemplateDao();
    PhotoDao getPhotoDao();
    TemplateFieldDao getTemplateFieldDao();
    TemplateFieldRefDataDao getTemplateFieldRefDataDao();
    TemplateInfoDao getTemplateInfoDao();
    TaskScreenDao getTaskScreenDao();
    TaskListDisplayConfigDao getTaskListDisplayConfigDao();
    TaskStatusDao getTaskStatusDao();
    TaskStatusLogDao getTaskStatusLogDao();
    /**
     * The only DAO here that is declared in the taskarchive package rather than this one.
     */
    TaskArchiveDao getTaskArchiveDao();
    TaskSnapshotDao getTaskSnapshotDao();
    TaskActionUpdateDetailDao getTaskActionUpdateDetailDao();
    DeviceEventDao getDeviceEventDao();
    MessageDao getMessageDao();
    NotificationDao getNotificationDao();
    ServiceGroupDao getServiceGroupDao();
    ServiceTypeDao getServiceTypeDao();
    ServiceTypeTemplateInfoDao getServiceTypeTemplateInfoDao();
    ServiceTypeInfoDao getServiceTypeInfoDao();
    UserDao getUserDao();
    AgentDao getAgentDao();
    UserContactDao getUserContactDao();
    UserExtraFieldDao getUserExtraFieldDao();
    AgentGeolocationDao getAgentGeolocationDao();
    WebViewDao getWebViewDao();
    UpdateTaskModelDao getUpdateTaskModelDao();
    AddressDao getAddressDao();
    RemarkDao getRemarkDao();
    TaskAttachmentDao getTaskAttachmentDao();
    UserGrantDao getUserGrantDao();
    HolmesGeofenceDao getHolmesGeofenceDao();
    UserRoleDao getUserRoleDao();

    /**
     * Call after the DAOs are done with, because DAOs fetched earlier share what this releases.
     */
    void close();
}
