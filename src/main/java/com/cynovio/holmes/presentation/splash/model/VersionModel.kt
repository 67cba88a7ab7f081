/*
 * Parses a dotted version name into numeric major, minor and patch parts, and prints them back as
 * major.minor.patch.
 */
package com.cynovio.holmes.presentation.splash.model

class VersionModel private constructor() {

    companion object {
        fun convertToVersionModel(versionName: String) = versionName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let { version ->
            VersionModel().apply {
                major = version[0].toInt()
                minor = version[1].toInt()
                patch = version[2].toInt()
            }
        }
    }

    var appCompatFlags: Int = 0x000
        private set

    var major = 0
        private set
    var minor = 0
        private set
    var patch = 0
        private set
    var build: Int? = 1
        private set

    override fun toString(): String = "$major.$minor.$patch"
}
