/*
 * Holds the mutable list of notifications that MarkAllDownloadErrorAsReadUseCase flags as read and
 * saves.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.model.repo.Notification

public class MarkAllDownloadErrorAsReadUseCaseRequest constructor(
  public var notifications: MutableList<Notification>
)
