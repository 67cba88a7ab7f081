/*
 * Stores each downloaded batch through the given service. A null batch is skipped, and nothing is
 * written.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.async.SaveDbRunnable

class RefDataSaveDbRunnable<T>(private val refDataService: RefDataServiceContract<T>) : SaveDbRunnable<List<T>>() {
    override fun doSave(values: List<T>?) {
        values?.run {
            refDataService.createOrUpdate(values)
        }
    }
}
