/*
 * Deletes archived tasks older than a retention period. It computes a cutoff date, loads every
 * archive from the data source, keeps those dated on or before the cutoff and deletes them. The
 * result or any exception goes to useCaseCallback, and executeUseCase blocks its thread until both
 * awaits finish.
 */
package com.cynovio.holmes.taskarchive.domain.usecase

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.taskarchive.data.source.TaskArchiveDataSource
import com.cynovio.holmes.taskarchive.domain.model.TaskArchive
import com.cynovio.holmes.util.InjectionCore

import kotlinx.coroutines.runBlocking

import java.util.Calendar

class DeleteTaskArchiveUseCase(
    private val taskArchiveRepo:TaskArchiveDataSource = InjectionCore.provideTaskArchiveDataSource()
    ) : UseCase<UseCaseRequest<DeleteTaskArchiveUseCaseRequest>, UseCaseResponse<List<TaskArchive>>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<DeleteTaskArchiveUseCaseRequest>) {
        runBlocking {
            // archives dated on or before this cutoff are deleted
            val calendar = Calendar.getInstance()
            // For example, a retention of 30 days moves the cutoff to exactly 30 days before now,
            // keeping the current time of day.
            calendar.add(Calendar.DATE, -(requestValues.requestValue).historyRetentionInDays)
            val dateInDays = calendar.time

            try {
                val response = taskArchiveRepo.findAllAsync().await()
                // Filtering happens in memory after every archive is loaded; an empty match list
                // is still passed to deleteAllAsync.
                val deleteResult = taskArchiveRepo.deleteAllAsync(response.filter {  it.archiveDate <= dateInDays}).await()
                useCaseCallback?.onSuccess(UseCaseResponse(deleteResult))
            } catch (e:Exception) {
                useCaseCallback?.onFailure(e)
            }
        }


    }
}
