/*
 * Carries a template field id and an optional label for load-more requests.
 */
package com.cynovio.holmes.commons.ui.widget.util

class RefDataLoadMoreEvent @JvmOverloads constructor(val templateFieldId: String?, var label: String? = null)
