/*
 * Carries a screen, a remark, an action and its update details together.
 */
package com.cynovio.holmes.model.view

import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

class TaskActionUpdateViewModel {
    var screen: String? = null
    var remark: String? = null
    var action: String? = null
    var details: List<TaskActionUpdateDetail>? = null
}
