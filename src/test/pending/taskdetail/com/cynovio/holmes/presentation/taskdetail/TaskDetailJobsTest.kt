// Pending methods of TaskDetailJobsTest (they go into the compiled class of that name and use its set-up).
// anActionIsRefused...: the refusal (dialog naming "Customer name") and the accepted action pass; the task is saved
// Completed, but the upload that follows finds "No pending task updates to upload", so nothing reaches the stand-in.
// aPhotoAndAVideo...: the recorded video comes back as the FileProvider Uri the app gave the camera, and
// TaskAttachmentPresenter.onVideoRecorded reads its path from a MediaStore '_data' column that a FileProvider does not answer.

    @Test
    fun anActionIsRefusedWhileMandatoryFieldsAreEmptyAndSubmittedWhenFilled() {
        val dispatched = tasks().first { it.taskNumber !in listOf("FS-0001", "FS-0002") }.taskNumber
        val (_, empty) = open(dispatched)
        act(empty, "Start")
        until { tasks().first { it.taskNumber == dispatched }.taskStatus == "InProgress" }
        Thread.sleep(200); shadowOf(android.os.Looper.getMainLooper()).idle()
        act(empty, "Complete")
        until { ShadowDialog.getLatestDialog() != null }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains("Customer name"))

        val (_, filled) = open("FS-0002")
        act(filled, "Complete")
        until { tasks().first { it.taskNumber == "FS-0002" }.taskStatus == "Completed" }
        Robolectric.buildIntentService(TaskUploadService::class.java, Intent(app, TaskUploadService::class.java)).create().startCommand(0, 1)
        until { server.taskActions.any { it.get("action")?.asString == "Complete" } }
        val sent = server.task(server.tasks.first { it.get("taskNumber").asString == "FS-0002" }.get("id").asString)!!
        assertEquals("Completed", sent.get("taskStatus").asString)
    }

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

