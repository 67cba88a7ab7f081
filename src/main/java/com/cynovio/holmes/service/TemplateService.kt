/*
 * Gives this service a template DAO that is fetched from daoFactory on first access and then kept
 * in cachedTemplateDao for later reads.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.dao.TemplateDao

class TemplateService : HolmesService() {

    private var cachedTemplateDao: TemplateDao? = null

    private val templateDao: TemplateDao
        get() {
            if (cachedTemplateDao == null) {
                cachedTemplateDao = daoFactory?.getTemplateDao()
            }
            return cachedTemplateDao!!
        }

    /* Companion Object */
    companion object {
        private val TAG = TemplateService::class.java.simpleName
    }
}
