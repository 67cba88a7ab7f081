package com.cynovio.holmes.presentation.splash.model

/**
 * Backwards compatibility flags for the mobile app
 *
 * @param flag [Int]
 */
enum class AppCompatFlags(val flag: Int) {
    /**
     * Each value is a distinct bit, so several flags can be combined with bitwise OR into one Int.
     */
    NONE(0x000),
    GzipTaskSubmission(0x001),
    EncryptAuthentication(0x002),
    DeviceInformation(0x004),
    DeltaSync(0x008),
    AttachmentSubmission(0x010)
}
