/*
 * Backs up the uploaded photos of a Facebook account to USB storage, saving the largest image of
 * each photo. All run state sits in the companion: the shared FacebookBackupState, which holds the
 * current page's items, the next page URL and the account id, plus flags that can stop a run
 * between photos or pages. startBackupPhoto first saves any items already held, then pages through
 * the Graph API with fetchPhotos. For each page it stores the items and the next link, then calls
 * backupFacebookPhotoToUSB, which uses fetchPhotoInputStream for each photo's detail and its image
 * bytes. A progress event is emitted for each saved photo, and one final event (cancelled, error
 * or completed) is emitted when the run ends.
 */
package com.solverex.social

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import com.solverex.asString
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.jobs.BackgroundJob
import com.solverex.social.FACEBOOK_BACKUP_CONSTANTS.Companion.FACEBOOK_GRAPH_URL
import com.solverex.social.FACEBOOK_BACKUP_CONSTANTS.Companion.FACEBOOK_ON_CANCELLED
import com.solverex.social.FACEBOOK_BACKUP_CONSTANTS.Companion.FACEBOOK_ON_COMPLETED
import com.solverex.social.FACEBOOK_BACKUP_CONSTANTS.Companion.FACEBOOK_ON_ERROR
import com.solverex.social.FACEBOOK_BACKUP_CONSTANTS.Companion.FACEBOOK_ON_PROGRESS
import com.solverex.utils.BundleJSONConverter
import com.solverex.utils.stringextensions.md5
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.gildor.coroutines.okhttp.await

/***
 * State for facebook backup
 */
class FacebookBackup {
    /**
     * Every caller reads and writes these same fields, so the held page and the flags outlive a
     * single run.
     */
    companion object {
        val facebookBackup: FacebookBackupState =
            FacebookBackupState("", mutableListOf(), "")

        private val _backgroundJobs: ConcurrentHashMap<String, BackgroundJob> =
            ConcurrentHashMap()


        /**
         * startBackupPhoto resets this to false. Setting it true from elsewhere stops the photo
         * loop before the next photo and the paging loop before the next fetch.
         */
        var isCancelled = false
        var isCompleted = false
        var isRunning = false
        /**
         * Any exception caught while parsing, saving or paging sets this. Paging then stops at its
         * next check, and the final event is FACEBOOK_ON_ERROR.
         */
        var hasError = false

        /**
         * While this is null, progress and final events are simply not sent.
         */
        var eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

        /**
         * Replaces the shared ids with those stored in .backup/.fb.json, when it exists; next and
         * id keep their current values.
         */
        fun preStartBackupPhoto() {
            val fbBackupTxt =
                USBDiscoveryHelper.readFileByPath(".backup/.fb.json")?.asString()

            val gson = Gson()
            val fbResponse = gson.fromJson<FacebookDataResponse>(
                fbBackupTxt,
                FacebookDataResponse::class.java
            )

            // Without the file (nothing backed up yet) the held ids stay.
            facebookBackup.ids = fbResponse?.data ?: return
        }

        suspend fun startBackupPhoto(params: ReadableMap) {
            // only the keys are logged, the values hold the access token
            Log.d("USBDiscoveryModule", "startBackupPhoto with params ${params.toHashMap().keys}")
            // Clearing the flags first keeps a cancel or error from an earlier run from stopping
            // this one straight away.
            try {
                isRunning = true
                isCancelled = false
                isCompleted = false
                hasError = false

                val accessToken = params.getString("accessToken")
                val id = params.getString("id")
                params.getString("firstName")
                params.getString("lastName")

                var nextURL =
                    facebookBackup.next
                // The {photo_id} placeholder is replaced for each photo in
                // backupFacebookPhotoToUSB.
                val facebookPhotoIdURL =
                    "$FACEBOOK_GRAPH_URL/{photo_id}?fields=id,images,album,name,created_time,updated_time&access_token=$accessToken"

                val initURL =
                    "$FACEBOOK_GRAPH_URL/me/photos?type=uploaded&access_token=$accessToken"

                // Saved state for a different account is not resumed; paging restarts at the first
                // page of uploaded photos, as it does once a run has reached the last page.
                if (facebookBackup.id != id || nextURL.isEmpty()) {
                    nextURL = initURL
                    facebookBackup.ids = listOf()
                }

                Log.d("USBDiscoveryModule", "nextURL ${nextURL.substringBefore("access_token=")}")

                // use for complete whole backup of Facebook
                val isComplete = id?.let {
                    backupFacebookPhotoToUSB(
                        facebookPhotoIdURL,
                        it
                    )
                }

                Log.d("USBDiscoveryModule", "backupFacebookPhotoToUSB result $isComplete")

                // Pages until the last one.
                while (nextURL.isNotEmpty()) {
                    // The flags are checked once per page. A cancel during a page takes effect
                    // after that page's photo loop breaks, and finally still runs.
                    if (isCancelled || hasError) {
                        return
                    }

                    // A missing body ends the run with no flag set, so it is reported as
                    // completed.
                    val body = fetchPhotos(nextURL) ?: return

                    Log.d("USBDiscoveryModule", "fetchPhotos start")

                    try {
                        val gson = Gson()
                        val fbResponse = gson.fromJson<FacebookDataResponse>(
                            body,
                            FacebookDataResponse::class.java
                        )
                        Log.d("USBDiscoveryModule", "fetchPhotos result ${fbResponse.data}")
                        facebookBackup.ids = fbResponse.data
                        // The next page and the account are kept, so a later start resumes here.
                        nextURL = fbResponse.paging?.get("next") as String? ?: ""
                        facebookBackup.next = nextURL
                        facebookBackup.id = id ?: ""

                        val isFetchedComplete = id?.let {
                            backupFacebookPhotoToUSB(
                                facebookPhotoIdURL,
                                it
                            )
                        }

                        Log.d("USBDiscoveryModule", "facebookBackup?.ids ${facebookBackup.ids}")
                        Log.d("USBDiscoveryModule", "backupFacebookPhotoToUSB fetchPhotos $isFetchedComplete")
                        // A page fully saved is not held for the next start.
                        if (!isCancelled && !hasError) facebookBackup.ids = listOf()
                    } catch (e: Exception) {
                        Log.d("USBDiscoveryModule", "fetchPhotos gson error ${e.message}")
                        hasError = true
                    }
                }
            } catch (e: Exception) {
                Log.d("USBDiscoveryModule", "startBackupPhoto with error ${e.message}")
                hasError = true
            } finally {
                isRunning = false
                isCompleted = !isCancelled && !hasError
                // When both flags are set, cancellation wins over error.
                eventEmitter?.emit(if (isCancelled) FACEBOOK_ON_CANCELLED else if (hasError) FACEBOOK_ON_ERROR else FACEBOOK_ON_COMPLETED, null)
            }
        }

        /** Saves each held photo's largest image as .backup/<md5 of fid_photoId>. */
        private suspend fun backupFacebookPhotoToUSB(
            photoUrl: String,
            fid: String,
        ): Boolean {
            try {
                // An empty page fetches nothing and counts as done.
                if (facebookBackup.ids.isEmpty()) return true
                Log.d("USBDiscoveryModule", "facebookBackup?.ids!! ${facebookBackup.ids}")
                for (photo in facebookBackup.ids) {
                    // Breaking on cancel leaves the unsaved items in ids, together with the ones
                    // already saved.
                    if (isCancelled) break
                    // Each item of a page's data is an object with the photo's id.
                    val photoId = (photo as Map<*, *>)["id"]
                    Log.d("USBDiscoveryModule", "photoId $photoId")

                    val photoURL =
                        photoUrl.replace("{photo_id}", photoId.toString())
                    val inputStream = fetchPhotoInputStream(photoURL)

                    Log.d("USBDiscoveryModule", "inputStream $inputStream")

                    // The detail JSON carries an images array of variants, each with width, height
                    // and source.
                    val node = JSONObject(inputStream.asString())
                    val images = node.getJSONArray("images").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                    // The largest variant is chosen by pixel area. For example, 720x960 = 691200
                    // beats 1080x540 = 583200. An empty array makes maxBy throw, which sets
                    // hasError.
                    val largest = images.maxBy { it.getLong("width") * it.getLong("height") }
                    // The name is the md5 of fid_photoId, so the same photo of the same account
                    // always maps to the same file.
                    val hashpath = "${fid}_${photoId}".md5()
                    val saved = fetchPhotoInputStream(largest.getString("source"))?.use { USBDiscoveryHelper.copyFile(it, ".backup/$hashpath") }
                    // A copyFile result of 0 counts as saved. Any other result, or null when there
                    // is no stream, throws, which ends the loop at the first failed photo and sets
                    // hasError.
                    if (saved != 0) throw IOException("Cannot save photo $photoId")
                    // The progress payload is the photo's detail JSON with a hashpath field added.
                    eventEmitter?.emit(FACEBOOK_ON_PROGRESS, Arguments.fromBundle(BundleJSONConverter.convertToBundle(node.put("hashpath", hashpath))))
                }
            } catch (e: Exception) {
                Log.d("USBDiscoveryModule", "backupFacebookPhotoToUSB ${e.message}")
                hasError = true
            }

            // This returns true on every path, so failures reach the caller only through hasError.
            return true
        }
    }
}

/**
 * A new client is built on each call. The body text is returned whatever the HTTP status, or null
 * when there is no body. A failed call throws to the caller's catch.
 */
suspend fun fetchPhotos(nextUrl: String): String? {
    val client = OkHttpClient.Builder().build()
    val request = Request.Builder().url(nextUrl).build()

    val call = client.newCall(request)
    val response = call.await()

    return response.body?.string()
}

/**
 * The stream is returned open, and the caller must close it, as the image copy does with use.
 */
suspend fun fetchPhotoInputStream(photoURL: String): InputStream? {
    val client = OkHttpClient.Builder().build()
    val request = Request.Builder().url(photoURL).build()

    val call = client.newCall(request)
    val response = call.await()

    return response.body?.byteStream()
}
