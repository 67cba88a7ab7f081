/*
 * Has no body, so every member keeps the default from the WebViewDataSource interface.
 * InjectionCore returns it when the agent id is null or empty.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.data.source.WebViewDataSource

class WebViewDataSourceFallback : WebViewDataSource
