/*
 * Deletes app-private files by path through FileUtil.deletePrivateFile, for a single path or a
 * list, and reports through LoadDataCallback.
 */
package com.cynovio.holmes.data.source.local

import android.content.Context

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.FileDataSource
import com.cynovio.holmes.util.FileUtil

class FileLocalDataSource(private val context: Context) : FileDataSource {
    override fun delete(filePaths: List<String>, callback: LoadDataCallback<List<String>>) {
        // Holds the last exception thrown by any delete. A file whose delete merely returns false
        // is left out of the result but does not cause failure.
        var errorCounter: Exception? = null
        val deletedFilePaths = mutableListOf<String>()
        filePaths.forEach { filePath ->
            try {
                if (FileUtil.deletePrivateFile(filePath, context)) {
                    deletedFilePaths.add(filePath)
                }
            } catch (e: Exception) {
                errorCounter = e
                Logger.w(TAG, "Failed deleting file $filePath")
            }
        }

        if (errorCounter == null) {
            // Example: for paths a, b and c where b's delete returns false, onSuccess receives a
            // and c.
            callback.onSuccess(deletedFilePaths)
        } else {
            callback.onFailure(errorCounter!!)
        }
    }

    override fun delete(filePath: String, callback: LoadDataCallback<String>) {
        try {
            if (FileUtil.deletePrivateFile(filePath, context)) {
                callback.onSuccess(filePath)
            } else {
                // Unlike the list version, a false return here counts as a failure.
                callback.onFailure(Exception("Failed to delete file: $filePath"))
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    companion object {
        private val TAG = FileLocalDataSource::class.java.simpleName
    }
}
