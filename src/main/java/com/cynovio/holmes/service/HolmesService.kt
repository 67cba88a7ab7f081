/*
 * Base for the services. It takes the application context and the settings and session preference
 * stores when an instance is created. Its DAO factory getters rebuild their result from the
 * current session values on every access. The user DAO factory is keyed by agentId and the
 * reference data factory by tenantId. Both getters return null when the context or a needed id is
 * missing, so subclasses reach them with safe calls.
 */
package com.cynovio.holmes.service

import android.content.Context
import android.content.res.Resources
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.dao.ormlite.OrmLiteDaoFactory
import com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication

/**
 * Abstract service class
 */
abstract class HolmesService {

    /**
     * Context class instance for accessing LocationAwareApplication related details.
     */
    val context: Context? = LocationAwareApplication.getContext()

    /**
     * SettingsLocalDataSource class instance for holding settings shared preference instance
     */
    val settingsPreferences: SettingsDataSource = SettingsLocalDataSource.instance

    /**
     * SessionLocalDataSource class instance for holding multiple shared preference instances
     * with single context injection.
     */
    val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(context)

    /**
     * This throws if the application context was null when the service was created.
     */
    val resource: Resources
        get() = context!!.resources

    /**
     * Getter for daoFactory instance.
     */
    val daoFactory: DaoFactory?
        get() = if (context != null && sessionPreferences.agentId != null)
            /**
             * Because this is a getter, an agentId set later, for example by an offline login,
             * takes effect on the next access.
             */
            OrmLiteDaoFactory.getInstance(
                context,
                sessionPreferences.agentId!!
            )
        else
            null

    /**
     * Getter for reference data daoFactory instance.
     */
    val referenceDaoFactory: RefDataOrmLiteDaoFactory?
        get() = if (context != null && sessionPreferences.agentId != null && sessionPreferences.tenantId != null)
            /**
             * This needs agentId as well as tenantId, although only tenantId selects the factory.
             */
            RefDataOrmLiteDaoFactory.getInstance(
                context,
                sessionPreferences.tenantId!!
            )
        else
            null
}
