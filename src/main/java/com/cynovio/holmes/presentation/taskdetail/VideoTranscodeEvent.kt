/*
 * An immutable event object carrying one flag for whether transcoding is running.
 */
package com.cynovio.holmes.presentation.taskdetail

class VideoTranscodeEvent(val isTranscoding: Boolean)
