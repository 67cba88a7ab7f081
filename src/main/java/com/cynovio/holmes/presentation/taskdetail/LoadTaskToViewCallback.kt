/*
 * A callback that stores each address it receives as the navigation address on the shared task
 * detail builder. It does not build the view model.
 */
package com.cynovio.holmes.presentation.taskdetail

import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailViewModel

internal class LoadTaskToViewCallback(
        private val taskViewModelBuilder: TaskDetailViewModel.Builder
) : (AddressEntity) -> Unit {

    override fun invoke(dispatchAddress: AddressEntity) {
        taskViewModelBuilder.setNavigationAddress(dispatchAddress)
    }
}
