/*
 * Checks whether an attachment has a valid captured location and works out where its content
 * lives. A local attachment gives its mobile file name, and a remote one gives a server URL built
 * from the session's base URL.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.TaskAttachment

object TaskAttachmentUtil{

    private var API_ATTACHMENT = "/api/attachment/{0}"

    fun isAttachmentLocationAvailable(attachment: TaskAttachment): Boolean {
        val capturedLocation = attachment.capturedLocation
        return capturedLocation != null && AddressEntity.isValid(capturedLocation)
    }

    fun getAttachmentUri(attachment: TaskAttachment): String? {
        if (attachment.isLocalAttachment) {
            return attachment.mobileFileName
        }
        val webPath = attachment.webPath
        // A remote attachment without a web path has nowhere to point, so it gives null.
        return if (webPath == null) {
            null
        } else NetworkUtil.formatUrl(SessionLocalDataSource.instance.baseUrl, API_ATTACHMENT, webPath)

    }
}
