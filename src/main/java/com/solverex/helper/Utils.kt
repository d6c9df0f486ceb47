/*
 * Builds JPEG thumbnails in an on-demand folder under the app cache, and adds small helpers for
 * the Wi-Fi IP address, MIME lookup, file hashing, debug logging and one private preferences file.
 * Image thumbnails are decoded synchronously from a stream. Video thumbnails run on an IO
 * coroutine, read a frame over HTTP from port 9999 at the device's Wi-Fi address, or at localhost
 * when that address is 0, and report the result through a callback. A thumbnail's cache name is
 * its URL-encoded key, and a non-empty file under that name is returned without being rebuilt.
 */
package com.solverex.helper

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.wifi.WifiManager
import android.util.Log
import android.webkit.MimeTypeMap
import com.solverex.CONSTANTS
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import wseemann.media.FFmpegMediaMetadataRetriever

fun Context.getIpAddress(): Pair<String, Int> {
    val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val ip = wm.connectionInfo.ipAddress
    val formatIp = String.format(
        "%d.%d.%d.%d",
        ip and 0xff,
        ip shr 8 and 0xff,
        ip shr 16 and 0xff,
        ip shr 24 and 0xff
    )
    return Pair(formatIp, ip)
}

fun getMimeType(path: String): String? {
    val extensionParts = path.split(".")
    // Takes the text after the last dot, e.g. "a/b.tar.gz" gives "gz"; a path with no dot yields
    // the whole path, and an unknown extension yields null.
    val extension = extensionParts[extensionParts.count() - 1]
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    Log.d("USBDiscoveryModule", "getMimeType type $type")
    return type
}

/**
 * hashPath is both the cache key and the URL suffix after "/v"; callback runs on the IO thread
 * with the file, or null if fetching or encoding threw.
 */
fun generateVideoThumbnail(
    context: Context,
    hashPath: String,
    w: Int,
    h: Int,
    callback: (File?) -> Unit
) {
    GlobalScope.launch(Dispatchers.IO) {

        val cachedPath: String =
            prepareThumbCacheFolder(context) + "/" + URLEncoder.encode(hashPath, "UTF-8")
        val out = File(cachedPath)
        if (out.exists() && out.length() != 0L) {
            callback(out)
            return@launch
        }
        // The placeholder stays empty until compress writes into it, so after a failure the length
        // check above makes the next call try again.
        out.deleteOnExit()
        out.createNewFile()

        val (ip, ipInt) = context.getIpAddress()
        val path = if (ipInt == 0) "http://localhost:9999/v" + hashPath
        else "http://" + ip + ":9999/v" + hashPath
        Log.d("USBDiscoveryModule", "generateVideoThumbnail with path $path")

        var err = false
        val mediaMetadataRetriever = FFmpegMediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(path, mutableMapOf())
            val bm = USBDiscoveryHelper.readVideoThumbnail(path, context, mediaMetadataRetriever)
            val bitmap = ThumbnailUtils.extractThumbnail(bm, w, h)
            FileOutputStream(out).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        } catch (e: Exception) {
            err = true
            dgLog(e.message)
            e.printStackTrace()
        } finally {
            // Releasing in finally frees the retriever on both the success and the exception path
            // before the callback runs.
            mediaMetadataRetriever.release()
        }

        if (err) callback(null)
        else callback(File(cachedPath))
    }
}

fun generateThumbnail(context: Context, inputFile: File, w: Int, h: Int): File {
    return generateThumbnail(
        context = context,
        key = inputFile.absolutePath,
        input = inputFile.inputStream(),
        w = w,
        h = h
    )
}

/**
 * Takes ownership of input: it is closed on a cache hit, and use closes it after decoding.
 * Exceptions propagate to the caller, including the one thrown by !! when decodeStream returns
 * null.
 */
fun generateThumbnail(context: Context, key: String, input: InputStream, w: Int, h: Int): File {
    val cachedPath: String =
        prepareThumbCacheFolder(context) + "/" + URLEncoder.encode(key, "UTF-8")
    val out = File(cachedPath)
    // An empty file is left by a decode that failed, so it is built again.
    if (out.exists() && out.length() != 0L) {
        input.close()
        return out
    }
    out.createNewFile()
    val options: BitmapFactory.Options = BitmapFactory.Options().apply {
        // A sample size of 2 decodes at half width and half height, e.g. 4000x3000 becomes
        // 2000x1500, before extractThumbnail crops and scales to w by h.
        inSampleSize = 2 // shrink it down otherwise we will use stupid amounts of memory
        inJustDecodeBounds = false
        inTempStorage = ByteArray(CONSTANTS.BUFFER_SIZE)
    }
    FileOutputStream(out).use { ops ->
        input.use { ips ->
            val bm = BitmapFactory.decodeStream(ips, null, options)!!
            val bitmap = ThumbnailUtils.extractThumbnail(bm, w, h)

            // write the compressed bitmap to the cache file
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ops)
        }
    }
    return File(cachedPath)
}

/**
 * Same flow as generateVideoThumbnail, but the URL uses "/vl/", the cache name ends in ".jpeg",
 * and the callback always receives the cache file, which is empty if an exception was caught.
 */
fun generateLocalVideoThumbnail(
    context: Context,
    filePath: String,
    w: Int,
    h: Int,
    callback: (File?) -> Unit
) {
    GlobalScope.launch(Dispatchers.IO) {

        val cachedPath: String =
            prepareThumbCacheFolder(context) + "/" + URLEncoder.encode(filePath, "UTF-8") + ".jpeg"
        val out = File(cachedPath)
        if (out.exists() && out.length() != 0L) {
            callback(out)
            return@launch
        }
        out.deleteOnExit()
        out.createNewFile()

        val (ip, ipInt) = context.getIpAddress()
        val path = if (ipInt == 0) "http://localhost:9999/vl/" + filePath
        else "http://" + ip + ":9999/vl/" + filePath


        val mediaMetadataRetriever = FFmpegMediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(path, mutableMapOf())
           val bm= USBDiscoveryHelper.readVideoThumbnail(path,context, mediaMetadataRetriever)
            val bitmap = ThumbnailUtils.extractThumbnail(bm, w, h)
            FileOutputStream(out).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        } catch (e: Exception) {
            dgLog(e.message)
            e.printStackTrace()
        }
        mediaMetadataRetriever.release()
        callback(File(cachedPath))
    }
}

private fun prepareThumbCacheFolder(context: Context): String {
    // The folder is created on first use; the result of mkdirs is not checked.
    val cacheFolder = context.cacheDir.absolutePath + "/IKMediaCache"
    val f = File(cacheFolder)
    if (!f.exists()) {
        f.mkdirs()
    }
    return cacheFolder
}

/**
 * Streams the file in 10240-byte chunks and returns lowercase hex with two characters per digest
 * byte, e.g. 32 for MD5. Returns null for a directory, a missing file, an unknown algorithm or a
 * read error.
 */
fun hash(filepath: String, algorithm: String): String? {
    try {
        val digest: MessageDigest = MessageDigest.getInstance(algorithm)
        if(File(filepath).isDirectory) return null // don't support folder
        if(!File(filepath).exists()) return null // missing file
        val fis = FileInputStream(filepath)
        val byteArray = ByteArray(10240)
        var bytesCount = 0
        while (fis.read(byteArray).also { bytesCount = it } != -1) {
            digest.update(byteArray, 0, bytesCount)
        }
        fis.close()
        val bytes: ByteArray = digest.digest()
        val sb = StringBuilder()
        for (i in bytes.indices) {
            // %02x prints a negative byte as its unsigned value, e.g. -1 becomes "ff".
            sb.append(String.format("%02x", bytes[i]))
        }
        return sb.toString()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

fun dgLog(message: String?){
    Log.d("DUCGAO", message ?: "")
}
/**
 * saveString and getSavedString share this single private preferences file.
 */
fun Context.getSharePref(): SharedPreferences {
    return this.getSharedPreferences(
        "InfinitiKloud",
        Context.MODE_PRIVATE
    )
}

fun Context.saveString(key: String, value: String) {
    val sharePref = getSharePref()
    with (sharePref.edit()) {
        putString(key, value)
        // apply writes to disk asynchronously, while the in-memory value is updated at once, so a
        // following getSavedString in the same process sees it.
        apply()
    }
}

fun Context.getSavedString(key:String):String?{
    val sharePref = getSharePref()
   // Returns null for a key that was never saved.
   return sharePref.getString(key, null)
}
