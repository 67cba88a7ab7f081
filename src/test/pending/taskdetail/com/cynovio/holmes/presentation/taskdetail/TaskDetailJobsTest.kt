// Pending method of TaskDetailJobsTest (it goes into the compiled class of that name and uses its set-up: capture()).
// aPhotoAndAVideo...: photo and video now come back (the video as a MediaStore Uri) and the video is transcoded; the
// attach, viewer and delete pass; after act("Complete") the upload's action never reaches the stand-in (until times
// out on server.taskActions), not looked into by the deadline.

    @Test
    fun aPhotoAndAVideoAreAttachedShownInTheViewerDeletedAndSubmitted() {
        val (activity, fragment) = open("FS-0002")
        capture(activity, activity::capturePhoto)
        capture(activity) { activity.recordVideo(0) }
        val media = fragment.getMediaGridAdapter()
        until { media.count == 2 && media.attachments.any { it.mobileFileName!!.contains("/Transcoded/") } }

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

