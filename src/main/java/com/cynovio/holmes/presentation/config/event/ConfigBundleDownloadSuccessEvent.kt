/*
 * Declares a config bundle download success interface that has no members.
 */
package com.cynovio.holmes.presentation.config.event

interface ConfigBundleDownloadSuccessEvent
