/*
 * Builds a JPEG preview of a media file in the app cache directory on an IO coroutine and settles
 * a React Native promise with the file's URI. start takes the context, path, resize flag and
 * promise from the message map, and all generation then runs under a lock on a string literal. A
 * readable, non-empty cached file is reused; otherwise images are read from the backup folder
 * through USBDiscoveryHelper and videos through an FFmpeg retriever. Between steps the code checks
 * the job field for cancellation and, in most of those checks, resolves null.
 */
package com.solverex.jobs

import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.solverex.CONSTANTS
import com.solverex.helper.USBDiscoveryHelper
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import wseemann.media.FFmpegMediaMetadataRetriever

class ThumbnailImageGeneratorBackgroundJob(): BackgroundJob() {
    /**
     * The casts run before launching, so a missing or mistyped reactContext or hashpath throws to
     * the caller of start instead of settling the promise; isResize and promise may be absent.
     */
    override fun start(message: HashMap<String, Any?>) {
        // Extract all parameters upfront
        val reactContext = message["reactContext"] as ReactApplicationContext
        val hashpath = message["hashpath"] as String
        val isResize = message["isResize"] as Boolean?
        val promise = message["promise"] as Promise?
          job = GlobalScope.launch(Dispatchers.IO) {

              // A job cancelled before it runs returns here without settling the promise.
              if (!isActive) return@launch

              try {
                  // Only one thumbnail is generated at a time
                  synchronized("__LOCK") {
                      // Example: hashpath "dir/photo.png" with isResize false gives
                      // "thumb__photo_.jpg", and with isResize true gives "resize__photo_.jpg", so
                      // the two variants are cached separately.
                      val thumbName = if (isResize == true) "resize__" else "thumb__"
                      val fileName = thumbName
                        .plus(File(hashpath).name.replace(".${File(hashpath).extension}",""))
                        .plus("_.jpg")
                      val thumbImage = File(reactContext.cacheDir, fileName)
                      val thumbUri = Uri.fromFile(thumbImage)

                      // File existence and readability check
                      val shouldGenerate = !thumbImage.exists() ||
                          (thumbImage.exists() &&
                                  (!thumbImage.canRead() || thumbImage.length() == 0L)).also {
                              // Only an unreadable or zero-length leftover is deleted. A
                              // zero-length file can come from an earlier failed decode, since the
                              // image branch opens the output before decoding, so the next call
                              // regenerates it.
                              if (it && thumbImage.exists()) {
                                  thumbImage.delete()
                              }
                          }

                      Log.d("USBDiscoveryModule", "ThumbnailImageGeneratorBackgroundJob shouldGenerate ${shouldGenerate}")
                      Log.d("USBDiscoveryModule", "ThumbnailImageGeneratorBackgroundJob hashpath ${hashpath}")
                      if(shouldGenerate) {
                          // A path is matched by its suffix against the image list first, so a
                          // suffix that is in both lists is treated as an image.
                          if (CONSTANTS.IMAGE_EXT.any { hashpath.endsWith(it) }) {
                              Log.d("USBDiscoveryModule", "ThumbnailImageGeneratorBackgroundJob isImage ${hashpath}")


                              Log.d("USBDiscoveryModule","CONSTANTS.BACKUP_FOLDER::: .backup")
                              Log.d("USBDiscoveryModule","hashpath::: $hashpath")

                              // Images are read through the USB helper under the backup folder,
                              // while videos use hashpath directly.
                              val  inputStream: InputStream? = USBDiscoveryHelper.readFileByPath(".backup/$hashpath")
                              // Opening the stream creates or truncates the cache file before
                              // anything is decoded.
                              val outputStream = FileOutputStream(thumbImage)

                              try {
                                  if (job?.isCancelled == true) {
                                      promise?.resolve(null);
                                      return@launch
                                  }
                                  if (isResize == true) {
                                      if (job?.isCancelled == true) {
                                          promise?.resolve(null);
                                          return@launch
                                      }

                                     Log.d("USBDiscoveryModule","ThumbnailImageGeneratorBackgroundJob isResize::: $isResize")

                                      val options = BitmapFactory.Options().apply {
                                          // A sample size of 2 halves each dimension, so a
                                          // 4000x3000 image decodes at 2000x1500.
                                          inSampleSize = 2
                                          inJustDecodeBounds = false
                                          inPurgeable = true
                                          inInputShareable = true
                                          inTempStorage = ByteArray(CONSTANTS.BUFFER_SIZE)
                                      }

                                      val bitmap = BitmapFactory.decodeStream(inputStream, null, options)

                                      // Passing the bitmap's own size means nothing is cropped;
                                      // the resize output is the half-size decode re-encoded as
                                      // JPEG. A null decode fails at the non-null assertion and
                                      // lands in the catch below.
                                      val thumbBitmap = ThumbnailUtils.extractThumbnail( bitmap!!,bitmap.width, bitmap.height)
                                      thumbBitmap.compress(CompressFormat.JPEG, 100, outputStream)
                                  } else {
                                      if (job?.isCancelled == true) {
                                          promise?.resolve(null);
                                          return@launch
                                      }
                                      val bitmap = BitmapFactory.decodeStream(inputStream)
                                      // extractThumbnail scales and center-crops to the fixed
                                      // thumbnail size.
                                      val thumbBitmap = ThumbnailUtils.extractThumbnail( bitmap,CONSTANTS.THUMBNAIL_WIDTH, CONSTANTS.THUMBNAIL_HEIGHT)
                                      thumbBitmap.compress(CompressFormat.JPEG, 100, outputStream)
                                  }

                                 if (job?.isCancelled == true) return@launch

                                  if (job?.isCancelled == true) {
                                      promise?.resolve(null)
                                      return@launch
                                  }


                              } catch (e: Exception) {
                                  // A failed decode resolves null, as a failed video does, not the
                                  // URI of the empty file.
                                  Log.d("USBDiscoveryModule", "exception::: ${e}")
                                  promise?.resolve(null)
                                  return@launch
                              } finally {
                                  // The output is closed before the input; the input stream is
                                  // nullable and is closed only when present.
                                  outputStream.close()
                                  inputStream?.close()
                              }

                          } else if (CONSTANTS.VIDEO_EXT.any { hashpath.endsWith(it) }) {
                              Log.d("USBDiscoveryModule", "ThumbnailImageGeneratorBackgroundJob isVideo ${hashpath}")

                              var retriever = FFmpegMediaMetadataRetriever()
                              // setDataSource is outside the inner try, so an error here goes to
                              // the outer catch and rejects the promise.
                              retriever.setDataSource(hashpath, mutableMapOf())


                              try {
                                      val bitmap =USBDiscoveryHelper.readVideoThumbnail(hashpath, reactContext, retriever)

                                      Log.d("USBDiscoveryModule","ThumbnailImageGeneratorBackgroundJob read video thumbnail ${bitmap?.byteCount}")

                                      if(bitmap == null && promise != null){
                                          promise?.resolve(null);
                                      }

                                      // The thumbnail is written only if this line and the
                                      // compress that follows succeed.
                                      val thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, CONSTANTS.THUMBNAIL_WIDTH, CONSTANTS.THUMBNAIL_HEIGHT)
                                      val outStream = FileOutputStream(thumbImage)
                                      outStream.use { thumbBitmap.compress(CompressFormat.JPEG, 100, it) }
                                  retriever.release()
                              } catch(e: Exception) {
                                  // Video errors are only logged; control continues to resolve the
                                  // URI.
                                  Log.d("USBDiscoveryModule","ThumbnailImageGeneratorBackgroundJob file video error ${e}")

                              }


                              // Logging the length shows whether a file was actually written.
                              Log.d("USBDiscoveryModule","ThumbnailImageGeneratorBackgroundJob file video ${thumbImage.length()}")

                              // Reached whether or not the try block above succeeded.
                              promise?.resolve(thumbUri.toString());

                          }

                      }

                      Log.d("USBDiscoveryModule","ThumbnailImageGeneratorBackgroundJob with uri ${thumbUri}")

                      // Also reached for a cached file, after a successful image write, and when
                      // the extension is in neither list, in which case nothing was written.
                      promise?.resolve(thumbUri.toString());
                  }

              } catch(e: Exception) {
                  // Covers errors outside the inner catches, such as opening the output file or
                  // setting the video data source.
                  promise?.reject("Error", e.toString());
              }  finally {
                  // Always clean up the job
                  job?.cancelAndJoin()
                  // Clearing the field means the cancellation checks, which test job?.isCancelled,
                  // are false from here on.
                  job = null
              }

          }
    }
}
