// Pending methods of TaskDetailJobsTest (they go into the compiled class of that name and use its set-up).
// aPhotoAndAVideo...: the recorded video comes back as the FileProvider Uri the app gave the camera, and
// TaskAttachmentPresenter.onVideoRecorded reads its path from a MediaStore '_data' column that a FileProvider does not answer.

    @Test
    fun aPhotoAndAVideoAreAttachedShownInTheViewerDeletedAndSubmitted() {
        val (activity, fragment) = open("FS-0002")
        for (capture in listOf(activity::capturePhoto, { activity.recordVideo(0) })) {
            capture()
            val camera = shadowOf(activity).nextStartedActivityForResult
            val result = Robolectric.buildActivity(Class.forName(app.packageManager.resolveActivity(camera.intent, 0)!!.activityInfo.name) as Class<Activity>, camera.intent).setup().get()
            camera.intent.component = null // as the app started it
            shadowOf(activity).receiveResult(camera.intent, shadowOf(result).resultCode, shadowOf(result).resultIntent)
        }
        val media = fragment.getMediaGridAdapter()
        until { media.count == 2 }

        fragment.showImageViewerScreen(media.images.first(), media.images)
        assertEquals(ImageViewerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        fragment.removeMediaAttachment(media.attachments.first { it.isVideo })
        assertEquals(1, media.count)

        // job 6: the submitted action carries the remaining photo
        act(fragment, "Complete")
        Robolectric.buildIntentService(TaskUploadService::class.java, Intent(app, TaskUploadService::class.java)).create().startCommand(0, 1)
        until { server.taskActions.isNotEmpty() }
        assertEquals(listOf("image/jpeg"), server.attachments.map { it.mimeType })
    }

