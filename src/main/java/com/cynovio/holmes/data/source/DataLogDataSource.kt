/*
 * Declares a lookup of a DataLog by a nullable data type, plus two entity-type constants, 1 and 2.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.refdata.DataLog

interface DataLogDataSource {

    companion object {

        val REF_DATA_TABLE_ENTITY_TYPE: Int = 1

        val REF_DATA_VALUE_ENTITY_TYPE: Int = 2
    }

    fun findByDataType(dataType: Int?, callback: LoadDataCallback<DataLog>)
}
