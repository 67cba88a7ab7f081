/*
 * Shows text in a WebView under an action-bar title, with an up button. The text is either HTML
 * from a string resource or a page loaded from a URL. The companion builds the launching intents,
 * and onCreate reads their extras to pick which content to load.
 */
package com.cynovio.holmes.commons.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.WebView

import com.cynovio.holmes.commons.ui.R

open class TextReaderActivity : AppCompatActivity() {

    companion object {

        /**
         * The keys are private, so callers must build intents through the companion functions.
         */
        private val EXTRA_TEXT_VALUE = "com.cynovio.holmes.EXTRA_TEXT_VALUE"
        private val EXTRA_TEXT_RES_ID = "com.cynovio.holmes.EXTRA_TEXT_RES_ID"
        private val EXTRA_URL = "com.cynovio.holmes.EXTRA_URL"
        private val EXTRA_TITLE = "com.cynovio.holmes.EXTRA_TITLE"
        private val TAG = TextReaderActivity::class.java.simpleName

        /**
         * This path sets the title text directly, unlike getIntent, which resolves it from a
         * resource.
         */
        fun launchFrom(context: Context, url: String, title: String) {
            val intent = Intent(context, TextReaderActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_TITLE, title)
            context.startActivity(intent)
        }

        /**
         * Shows the (HTML) text of a string resource under the title of another.
         */
        fun getIntent(context: Context, textRes: Int, titleRes: Int): Intent =
                Intent(context, TextReaderActivity::class.java)
                        .putExtra(EXTRA_TEXT_RES_ID, textRes)
                        .putExtra(EXTRA_TITLE, context.getString(titleRes))

        fun startActivity(context: Context, textRes: Int, titleRes: Int) {
            context.startActivity(getIntent(context, textRes, titleRes))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must contain a WebView with id text_value.
        setContentView(R.layout.activity_license)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // If the title extra is missing, the title is set to null.
        title = intent.getStringExtra(EXTRA_TITLE)
        val webView = findViewById(R.id.text_value) as WebView
        // 0 means no text extra was given, because Android never assigns resource id 0.
        val textRes = intent.getIntExtra(EXTRA_TEXT_RES_ID, 0)
        if (textRes != 0) {
            // The resource string is treated as UTF-8 HTML with no base URL.
            webView.loadDataWithBaseURL(null, getString(textRes), "text/html", "utf-8", null)
        }
        // With no URL or text extra the WebView stays empty rather than failing.
        intent.getStringExtra(EXTRA_URL)?.let { url -> webView.loadUrl(url) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes this screen instead of navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        // Every item reports as handled, even though only home does anything.
        return true
    }
}
