/*
 * Declares how files are deleted by a single path or by a list, with the path or paths reported
 * back through a callback.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback

interface FileDataSource {

    fun delete(path: String, callback: LoadDataCallback<String>)

    fun delete(paths: List<String>, callback: LoadDataCallback<List<String>>)
}
