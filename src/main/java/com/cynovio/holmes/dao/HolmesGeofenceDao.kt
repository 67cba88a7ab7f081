/*
 * Binds DaoTemplate to HolmesGeofence with String keys and adds no methods.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.HolmesGeofence

interface HolmesGeofenceDao: DaoTemplate<HolmesGeofence, String>
