/*
 * Writes GPS coordinates, and a copied date-time tag, into the EXIF data of an image file.
 * photoExifGenerator opens the file at the given path, then copies the date-time tag from a second
 * ExifInterface. It calls the two DMS converters to turn decimal degrees into EXIF rational
 * strings, then sets the hemisphere references. Read and write failures are IOExceptions, which
 * are logged and not rethrown, so callers get no signal of failure.
 */
package com.cynovio.holmes.location.utils

import android.location.Location
import android.media.ExifInterface
import com.cynovio.holmes.commons.logs.Logger
import java.io.IOException

class LocationConverter {
    fun photoExifGenerator(
            location: Location?,
            resizedImageUri: String,
            destinationExif: ExifInterface?) {
        try {
            // Opens the file at resizedImageUri for reading and writing its tags; a missing or
            // unreadable file throws IOException here.
            val exif = ExifInterface(resizedImageUri)

            // The tag is copied only when the source has a date-time value, so a null
            // destinationExif or an absent tag leaves the target's tag untouched.
            destinationExif?.getAttribute(ExifInterface.TAG_DATETIME)?.let {
                exif?.setAttribute(ExifInterface.TAG_DATETIME, destinationExif?.getAttribute(ExifInterface.TAG_DATETIME))
            }

            if (location != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, convertLatitudeToDMS(location.getLatitude()))
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, convertLongitudeToDMS(location.getLongitude()))
                // The converters drop the sign, so the sign is carried only by the reference tags:
                // a latitude of -33.9 becomes "S", and exactly 0 also maps to "S" (and "W" for
                // longitude) because the test is strictly greater than zero.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (location.getLatitude() > 0) "N" else "S")
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (location.getLongitude() > 0) "E" else "W")

                // Writes the changed tags back to the file; this can throw IOException, which the
                // catch below logs.
                exif.saveAttributes()
            }
        } catch (e: IOException) {
            Logger.e(TAG, "Error Processing Image", e)
        }
    }

    // Formats as EXIF rationals: degrees/1,minutes/1,(seconds * 1000)/1000
    fun convertLatitudeToDMS(latitude: Double): String {
        // Example: -12.5 becomes 12.5, degrees 12, minutes floor(0.5 * 60) = 30, seconds (12.5 -
        // 12.5) * 3600000 = 0.0, giving "12/1,30/1,0.0/1000". The seconds part is a Double, so it
        // prints with a decimal point.
        val latitude = Math.abs(latitude)
        val latDegree = Math.floor(latitude).toInt()
        val latMinute = Math.floor((latitude - latDegree) * 60).toInt()
        val latSecond = (latitude - (latMinute.toDouble() / 60 + latDegree)) * 3600000
        return latDegree.toString() + "/" + 1 + "," + latMinute + "/" + 1 + "," + latSecond + "/" + 1000
    }

    /**
     * Uses the same arithmetic as convertLatitudeToDMS, applied to the absolute longitude.
     */
    fun convertLongitudeToDMS(longitude: Double): String {
        val longitude = Math.abs(longitude)
        val latDegree = Math.floor(longitude).toInt()
        val latMinute = Math.floor((longitude - latDegree) * 60).toInt()
        val latSecond = (longitude - (latMinute.toDouble() / 60 + latDegree)) * 3600000
        return latDegree.toString() + "/" + 1 + "," + latMinute + "/" + 1 + "," + latSecond + "/" + 1000
    }

    companion object {
        /**
         * Resolves to "LocationConverter" and is used as the log tag in the catch above.
         */
        val TAG = LocationConverter::class.java.simpleName
    }
}
