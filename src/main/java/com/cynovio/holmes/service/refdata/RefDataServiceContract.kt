/*
 * Generic contract to report a maximum version and create or update item lists.
 */
package com.cynovio.holmes.service.refdata

interface RefDataServiceContract<T> {
    fun getMaxVersion(): Int

    fun createOrUpdate(items: List<T>)
}
