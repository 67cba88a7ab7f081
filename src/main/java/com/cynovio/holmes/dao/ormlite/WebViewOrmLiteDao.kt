/*
 * Adapts an ORMLite DAO for WebView rows, keyed by Int, to the WebViewDao interface. It can return
 * every row, find one row by id, and replace the whole table's contents as one batch.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.WebViewDao
import com.cynovio.holmes.model.repo.WebView
import com.j256.ormlite.dao.Dao

class WebViewOrmLiteDao(private val webViewDao: Dao<WebView, Int>) : WebViewDao {
    override fun findAll(): List<WebView> = webViewDao.queryForAll()

    override fun find(id: Int): WebView? {
        // Filters on the column named id and returns the first match, or null when no row has that
        // id.
        return webViewDao.queryBuilder().where().eq("id", id).queryForFirst()
    }

    override fun get(id: Int): WebView {
        TODO("not implemented")
    }

    override fun replaceAll(webViews: List<WebView>) {
        try {
            // Deleting the current rows and inserting the new list run inside one batch task. Any
            // failure surfaces as a new Exception that carries only a fixed message.
            webViewDao.callBatchTasks<Void> {
                webViewDao.delete(findAll())
                for(webView in webViews) {
                    webViewDao.create(webView)
                }
                // The callable is typed to return Void, so null is the only value it can give.
                null
            }
        } catch (exception: Exception) {
            throw Exception("Error encountered while replacing Web Views.")
        }
    }

    override fun save(src: WebView) {
        TODO("not implemented")
    }

    override fun save(src: MutableList<WebView>) {
        TODO("not implemented")
    }

    override fun delete(src: WebView): Int {
        TODO("not implemented")
    }

    override fun create(src: WebView) {
    }
}
