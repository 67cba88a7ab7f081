/*
 * Declares a config bundle download event interface that has no members.
 */
package com.cynovio.holmes.presentation.config.event

interface ConfigBundleDownloadEvent
