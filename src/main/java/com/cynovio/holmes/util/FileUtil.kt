/*
 * Provides static helpers for app media files: downscaling and EXIF-rotating images, copying media
 * to public or private storage, deleting files and MediaStore rows, and reading GPS location, MIME
 * type and paths from URIs. resizeImage is the main image path: getImageScale reads only the
 * bounds, getScaledBitmap decodes with that sample size and rotates by EXIF orientation, and the
 * result is re-encoded as a JPEG in the private image directory. URI helpers share one rule from
 * isFileUri: file URIs are opened as plain paths, content and http URIs go through the
 * ContentResolver, and other schemes raise UnsupportedSchemeException. The object keeps no mutable
 * state apart from the two privately settable constants.
 */
package com.cynovio.holmes.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.URLUtil

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.camera.MediaType
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Filter
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.drew.imaging.ImageMetadataReader
import com.drew.imaging.ImageProcessingException
import com.drew.lang.GeoLocation
import com.drew.metadata.exif.GpsDirectory

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat

import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow

object FileUtil {

  /**
   * Logging tag shared by every helper in this object.
   */
  private val TAG: String = FileUtil::class.java.simpleName

  private const val IMAGE_MAX_WIDTH = 600
  private const val IMAGE_MAX_HEIGHT = 600

  /**
   * JPEG quality used by resizeImage; the setter is private, so callers can only read it.
   */
  var MAX_COMPRESSION_QUALITY = 100
    private set
  var MIME_TYPE_JPEG = "image/jpeg"
    private set

  /**
   * Accepts a GPS directory only if it has a location and neither coordinate is exactly 0.0.
   * getLocationFromImageStream relies on this when it force-unwraps geoLocation.
   */
  private val FILTER_DIRECTORY_WITH_VALID_GEOLOCATION = object : Filter<GpsDirectory> {
    override fun shouldAdd(gpsDirectory: GpsDirectory): Boolean {
      val geoLocation: GeoLocation? = gpsDirectory.geoLocation
      return geoLocation != null && geoLocation.latitude != 0.0 && geoLocation.longitude != 0.0
    }
  }

  /**
   * Closes quietly: a null argument is ignored and an IOException is logged, not thrown, so it can
   * run in finally blocks after a close has already happened.
   */
  private fun closeStream(closeable: Closeable?) {
    if (null != closeable) {
      try {
        closeable.close()
      } catch (e: IOException) {
        Logger.w(
          TAG,
          e.messageOrClassname()
        )
      }
    }
  }

  /**
   * Gets the sample scale from the image dimensions to resize it
   */
  private fun getImageScale(imageFile: File): Int {
    var scale = 1
    val o = BitmapFactory.Options()
    // Bounds-only decode reads width and height without allocating pixels.
    o.inJustDecodeBounds = true
    var inputStream: FileInputStream? = null
    try {
      inputStream = FileInputStream(imageFile)
      BitmapFactory.decodeStream(inputStream, null, o)
      inputStream.close()
    } catch (e: IOException) {

      Logger.w(
        TAG, "Error retrieving image scale"
      )
    } finally {
      closeStream(inputStream)
    }
    // Example: a 1200 px side gives ln(600/1200)/ln(0.5) = 1, so scale 2. A 2400 px side gives 2,
    // so scale 4. A 700 px side gives about 0.22, which rounds to 0, so scale stays 1 and
    // resizeImage keeps the original file. The larger side is always compared against
    // IMAGE_MAX_WIDTH.
    if (o.outHeight > IMAGE_MAX_HEIGHT || o.outWidth > IMAGE_MAX_WIDTH) {
      val size = Math.max(o.outHeight, o.outWidth)
      scale = 2.0.pow(Math.round(ln(IMAGE_MAX_WIDTH.toDouble() / size) / ln(0.5)).toInt()).toInt()
    }
    return scale
  }

  /**
   * JPEG because the image is going to be resized, it could be PNG or anything else
   */
  private fun getNewPrivateJpegFile(context: Context): File {
    // Only builds the path. Nothing is created on disk until a stream writes to it.
    val privateDir = MediaType.IMAGE.getPrivateDirectory(context)
    val newName = MediaType.IMAGE.generateFileName()
    return File(privateDir, newName)
  }

  fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
    val stream = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument 0 has no effect on the output.
    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
    return stream.toByteArray()
  }

  fun byteArrayToBitmap(imageBytes: ByteArray): Bitmap {
    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
  }

  fun copyMediaToPublicFolder(mediaFile: File, mimeType: String, context: Context) {
    // Returns silently when the MIME type maps to no MediaType.
    val mediaType = MediaType.getTypeFrom(mimeType) ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val values = ContentValues().apply {
        // substringBeforeLast(".") keeps the text before the last dot, or the whole name if there is
        // no dot. For "a.jpg" the stored display name is "a"; MediaStore adds the extension from the MIME type.
        put(MediaStore.MediaColumns.DISPLAY_NAME, mediaFile.name.substringBeforeLast(".", mediaFile.name))
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        put(MediaStore.MediaColumns.RELATIVE_PATH, mediaType.getPublicDirectoryString(context.getString(R.string.app_name)))
      }
      // On Q and later the copy goes through a MediaStore row. If insert returns null, the method
      // stops and nothing is written.
      val uri = context.contentResolver.insert(mediaType.contentUri, values) ?: return

      context.contentResolver.openOutputStream(uri)?.use { output ->
        mediaFile.inputStream().use { it.copyTo(output) }
      }
    } else {
      // Before Q the file is copied directly into the public directory chosen by MIME type. A name
      // clash overwrites the existing file, and the scanner then indexes the new copy.
      var dir: File? = null
      if (isImageType(mimeType)) {
        dir = MediaType.IMAGE.getPublicDirectory(
          context.resources
            .getString(R.string.app_name)
        )
      }
      if (isVideoType(mimeType)) {
        dir = MediaType.VIDEO.getPublicDirectory(
          context.resources
            .getString(R.string.app_name)
        )
      }
      // Reached when the MIME type has a MediaType that is neither image nor video.
      if (dir == null) {

        Logger.e(
          TAG,
          "Cannot copy file. Unsupported media file: $mimeType"
        )
        return
      }
      try {
        val outFile = File(dir, mediaFile.name)
        outFile.createNewFile()
        mediaFile.copyTo(outFile, true)
        MediaScannerConnection.scanFile(
          context,
          arrayOf(outFile.path),
          null,
          null
        )
      } catch (e: IOException) {

        Logger.e(
          TAG, "Error while copying media file.", e
        )
      }
    }
  }

  fun copyToInternalStorage(originalFile: File, context: Context): Uri? {
    val originalFileName = originalFile.name
    // Every file goes into the video private directory, whatever its type. createNewFile runs
    // before the try, so its IOException reaches the caller instead of producing null.
    val privateDir = MediaType.VIDEO.getPrivateDirectory(context)
    privateDir.mkdirs()
    val file = File(privateDir, originalFileName)
    file.createNewFile()
    try {
      originalFile.copyTo(file, true)
      MediaScannerConnection.scanFile(
        context,
        arrayOf(file.path),
        null,
        null
      )
      return Uri.fromFile(file)
    } catch (e: IOException) {
      Logger.e(
        TAG, "Error while copying media file.", e
      )
    }
    return null
  }

  /**
   * Returns null when degree is 0, so callers must keep the original bitmap in that case. A
   * non-zero angle gives a new filtered bitmap rotated about its origin.
   */
  fun createRotatedBitmap(bm: Bitmap, degree: Float): Bitmap? {
    var rotatedBitmap: Bitmap? = null
    if (degree != 0f) {
      val matrix = Matrix()
      matrix.setRotate(degree)
      rotatedBitmap = Bitmap.createBitmap(
        bm,
        0,
        0,
        bm.width,
        bm.height,
        matrix,
        true
      )
      rotatedBitmap?.density = 10
    }
    return rotatedBitmap
  }

  fun deleteFile(file: File) {
    // A failed delete is not logged.
    if (file.delete()) {
      Logger.d(
        TAG,
        "File Successfully Deleted: ${file.name}"
      )
    }
  }

  fun deleteFileFromMediaStore(contentResolver: ContentResolver, file: File) {
    // Tries the canonical path first. If resolving it fails, the absolute path is used instead.
    val canonicalPath: String = try {
      file.canonicalPath
    } catch (exception: IOException) {
      file.absolutePath
    }

    val uri = MediaStore.Files.getContentUri("external")
    val result = contentResolver.delete(
      uri,
      MediaStore.Files.FileColumns.DATA + "=?",
      arrayOf<String>(canonicalPath)
    )
    // When no row matched the canonical path, it retries with the absolute path, but only if the
    // two differ.
    if (result == 0) {
      val absolutePath: String = file.absolutePath
      if (absolutePath != canonicalPath) {
        contentResolver.delete(
          uri,
          MediaStore.Files.FileColumns.DATA + "=?",
          arrayOf<String>(absolutePath)
        )
      }
    }
    // Only the first delete's count is checked, so a row removed by the retry is not logged.
    val isDeleted = result == 1
    if (isDeleted) {
      Logger.i(
        TAG,
        "Attachment File Deleted: ${file.path}"
      )
    }
  }

  fun deletePrivateFile(privateFileUriString: String, context: Context): Boolean {
    // Deletes only if the URI's path lies under context.filesDir. Anything else is refused, logged
    // and returns false.
    return if (isInPrivateFolder(privateFileUriString, context)) {
      val uri = Uri.parse(privateFileUriString)
      val path = uri.path
      val privateFile = File(path)
      val isDeleted = privateFile.delete()
      if (isDeleted) {

        Logger.d(
          TAG,
          "Attachment File Deleted: $path"
        )
      } else {

        Logger.w(
          TAG,
          "File $path was not deleted. File exist? ${privateFile.exists()}."
        )
      }
      isDeleted
    } else {

      Logger.w(
        TAG,
        "File $privateFileUriString is not private and was not deleted."
      )
      false
    }
  }

  /**
   * Extract a Bitmap from the image file path
   */
  fun getBitmap(imagePath: String): Bitmap? {
    val uri = Uri.parse(imagePath)
    val path = uri.path
    // Passing scale -1 with sampling on decodes at full size, because Android treats an
    // inSampleSize of 1 or less as 1. EXIF rotation is still applied.
    return getScaledBitmap(File(path), -1, true)
  }

  /**
   * Maps the EXIF orientation values 3, 6 and 8 to clockwise degrees. Every other value, including
   * mirrored orientations, gives 0.
   */
  fun getDegree(exifOrientation: String): Float {
    var degree = 0f
    when (exifOrientation) {
      "3" -> {
        degree = 180f
      }
      "8" -> {
        degree = 270f
      }
      "6" -> {
        degree = 90f
      }
    }
    return degree
  }

  fun getLocationFromImageStream(imageStream: InputStream?): LatLongGeolocation? {
    try {
      // A null stream yields null. The stream is read but not closed here.
      val gpsDirectory = imageStream?.let {
        val metadata = ImageMetadataReader.readMetadata(it, -1)
        CollectionUtil.findOne(
          metadata.getDirectoriesOfType(GpsDirectory::class.java), FILTER_DIRECTORY_WITH_VALID_GEOLOCATION
        )
      }

      // The filter above guarantees geoLocation is non-null, with non-zero coordinates.
      gpsDirectory?.let {
        val gpsLocation = it.geoLocation!!
        val latitude = gpsLocation.latitude
        val longitude = gpsLocation.longitude
        return LatLongGeolocation(latitude, longitude)
      }
    } catch (e: IOException) {
      Logger.w(
        TAG, "Unable to parse exif data."
      )
    } catch (e: ImageProcessingException) {

      Logger.w(
        TAG, "Unable to parse exif data."
      )
    }
    return null
  }

  fun getLocationFromImageUri(imageUri: Uri): LatLongGeolocation? {
    try {
      // Metadata read and parse failures are already caught inside getLocationFromImageStream.
      // This catch covers failures to open the stream.
      return getLocationFromImageStream(streamFromUri(imageUri))
    } catch (e: IOException) {
      Logger.w(
        TAG,
        "Cannot extract location from image [ $imageUri ]: ${e.message}"
      )
    }

    return null
  }

  fun getMimeTypeFrom(contentUri: Uri): String? {
    val context = LocationAwareApplication.context
    try {
      // For file URIs the MIME type comes only from the extension in the URI string, lower-cased.
      // No extension means null.
      if (isFileUri(contentUri)) {
        MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())?.run {
          return MimeTypeMap.getSingleton().getMimeTypeFromExtension(toLowerCase())
        }
        return null
      }
    } catch (e: UnsupportedSchemeException) {
      Logger.w(TAG, "Unsupported uri: $contentUri")
    }
    // Content and http URIs, and URIs with an unsupported scheme (after a warning), fall through
    // to the ContentResolver lookup.
    return context.contentResolver.getType(contentUri)
  }

  fun getNewTranscodedVideoPrivateFile(context: Context, originalFileName: String): File {
    val appSpecificExternalDir = MediaType.VIDEO.getPrivateDirectory(context)
    val fileDirectory = File(appSpecificExternalDir, "Transcoded")
    // mkdir creates only the last folder, so the private video directory must already exist. The
    // returned file itself is not created.
    fileDirectory.mkdir()
    return File(fileDirectory, originalFileName)
  }

  fun getReadableFileSize(size: Long): String {
    if (size <= 0) {
      return "0 Bytes"
    }
    val units = arrayOf("Bytes", "kB", "MB", "GB", "TB")
    // Unit index is floor(log base 1024 of size). Example: 1536 gives 1.06, so index 1 and "1.5
    // kB". 1048576 gives index 2 and "1 MB". The format keeps one decimal at most.
    val digitGroup = (log10(size.toDouble()) / log10(1024.0)).toInt()
    val df = DecimalFormat("#,##0.#")
    val pow = 1024.0.pow(digitGroup.toDouble())
    return df.format(size / pow) + " " + units[digitGroup]
  }

  fun getRealPathFromUri(context: Context, contentUri: Uri): String {
    // A null cursor is turned into a NullPointerException for the caller.
    val cursor =
      context.contentResolver
        .query(contentUri, arrayOf(MediaStore.Video.Media.DATA), null, null, null)
        ?: throw NullPointerException()
    val path = cursor.use {
      val columnIndex = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
      // The value comes from the first row's DATA column.
      it.moveToFirst()
      it.getString(columnIndex)
    }
    return path
  }

  fun getScaledBitmap(file: File, scale: Int, sampleBitmap: Boolean?): Bitmap? {
    var fileInputStream: FileInputStream? = null
    val o2 = BitmapFactory.Options()
    // Sampling applies only when sampleBitmap is exactly true. Null or false decodes at full size.
    if (sampleBitmap == true) {
      o2.inSampleSize = scale
    }
    var bitmap: Bitmap? = null
    try {
      fileInputStream = FileInputStream(file)
      bitmap = BitmapFactory.decodeStream(fileInputStream, null, o2)
      val uri = Uri.fromFile(file)
      // Orientation is read separately from the file path, because the decode stream carries no
      // rotation.
      val exifInterface = ExifInterface(uri.path ?: "")
      val exifOrientation = exifInterface.getAttribute(
        ExifInterface.TAG_ORIENTATION
      )

      if (bitmap != null) {
        exifOrientation?.let {
          val degree = getDegree(it)
          if (degree != 0f) {
            // The rotated copy replaces the decoded bitmap. A zero angle never reaches this line,
            // so bitmap does not become null here.
            bitmap = createRotatedBitmap(bitmap!!, degree)
          }
        }
      }
      fileInputStream.close()
    } catch (e: IOException) {
      Logger.w(
        TAG,
        "Error converting image file to bitmap" + e.message
      )
    } finally {
        closeStream(fileInputStream)
    }
    Logger.i(
      TAG,
      "scaled bitmap size: ${bitmap?.allocationByteCount}"
    )
    return bitmap
  }

  @Throws(UnsupportedSchemeException::class)
  fun isFileUri(uri: Uri): Boolean {
    val isFileUri = "file" == uri.scheme
    return if ("content" == uri.scheme || isFileUri || URLUtil.isHttpUrl(uri.toString())) {
      "content" != uri.scheme && isFileUri
    } else {
      throw UnsupportedSchemeException("${uri.scheme} is not supported.")
    }
  }

  fun isImageType(mimeType: String): Boolean {
    return MediaType.IMAGE == MediaType.getTypeFrom(mimeType)
  }

  fun isInPrivateFolder(uriString: String, context: Context): Boolean {
    if (uriString.isEmpty()) {
      return false
    }
    val uri = Uri.parse(uriString)
    val filePath = uri.path
    val privateDirPrefix = context.filesDir.path
    // A plain prefix test on the path. An empty string or a URI without a path is treated as not
    // private.
    return filePath != null && filePath.startsWith(privateDirPrefix)
  }

  fun isMediaType(mimeType: String): Boolean {
    return isVideoType(mimeType) || isImageType(mimeType)
  }

  fun isVideoType(mimeType: String): Boolean {
    return MediaType.VIDEO == MediaType.getTypeFrom(mimeType)
  }

  /**
   * Resize the image to a smaller version
   *
   */
  fun resizeImage(file: File, context: Context, sampleBitmap: Boolean?): File? {
    var fileOutputStream: FileOutputStream? = null
    var targetFile: File? = null
    Logger.i(
      TAG,
      "Resizing image file: ${file.name}"
    )
    // Scale 1 means no side exceeds the limit, so the original file is returned untouched.
    val scale = getImageScale(file)
    if (scale == 1) {
      Logger.i(
        TAG,
        "Resize is not needed, image fits max height and width: ${file.name}"
      )
      return file
    }
    try {
      // If decoding returns null, the original file is returned as-is and nothing is deleted.
      val o2 = getScaledBitmap(file, scale, sampleBitmap) ?: return file
      // The new file is always a JPEG in the private image directory, whatever the source format.
      targetFile = getNewPrivateJpegFile(context)
      fileOutputStream = FileOutputStream(targetFile)
      o2.compress(Bitmap.CompressFormat.JPEG, MAX_COMPRESSION_QUALITY, fileOutputStream)
      fileOutputStream.flush()
      fileOutputStream.close()
      // The source is deleted only after the JPEG has been written and closed.
      val isDeleted = file.delete()
      if (isDeleted) {

        Logger.i(
          TAG,
          "File Deleted: ${file.name}"
        )
      }
    } catch (e: IOException) {
      // After an IOException the return value is whatever targetFile holds: null if the failure
      // came before the new file was named, otherwise that possibly incomplete file. The original
      // may still exist.
      Logger.w(
        TAG,
        "Error reading image file" + e.message
      )
    } finally {
      closeStream(fileOutputStream)
    }
    Logger.i(
      TAG,
      "Resized file [name: ${targetFile?.name} size: ${targetFile?.length() ?: 0L}]"
    )
    return targetFile
  }

  @Throws(IOException::class)
  fun streamFromUri(uri: Uri): InputStream? {
    // Any network URL (http or https) is rejected before the file/content check.
    if (URLUtil.isNetworkUrl(uri.toString())) {
      throw UnsupportedSchemeException()
    }
    try {
      if (isFileUri(uri)) {
        return FileInputStream(uri.path)
      } else {
        // Non-file URIs are opened read-only through the ContentResolver. A null descriptor falls
        // through to the null return.
        val parcelFileDescriptor =
          LocationAwareApplication.context
            .contentResolver
            .openFileDescriptor(uri, "r")
        parcelFileDescriptor?.let {
          return FileInputStream(it.fileDescriptor)
        }
      }
    } catch (e: UnsupportedSchemeException) {
      Logger.w(TAG, "Unsupported uri: $uri")
    }
    // Reached for unsupported schemes and for a null descriptor.
    Logger.w(TAG, "Unable to get image from URI.")
    return null
  }
}
