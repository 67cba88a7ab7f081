/*
 * Declares how remarks are batch-saved, how a single remark is created and how a task's remarks
 * are listed. Each answers through a LoadDataCallback typed to its result.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Remark

interface RemarkDataSource {

    fun saveRemarks(remarks: List<Remark>, callback: LoadDataCallback<List<Remark>>)

    fun createRemarks(remark: Remark, callback: LoadDataCallback<Remark>)

    fun findAllRemarks(taskId: Int, callback: LoadDataCallback<List<Remark>>)
}
