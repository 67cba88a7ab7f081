/*
 * Form update details: an optional object id, sequence and title, each null by default.
 */
package com.cynovio.holmes.api.model

class UpdateTaskFormModel(val objectId: String? = null,
                          val sequence: Int? = null,
                          val title: String? = null)
