@file:JvmName("FacebookBackupKt")

package com.solverex.social

import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.gildor.coroutines.okhttp.await

/**
 * Returns the body text of a GET, or null without a body; the HTTP status is not checked, so an
 * error body comes back as text.
 */
suspend fun fetchPhotos(nextUrl: String): String? {
    val client = OkHttpClient.Builder().build()
    val request = Request.Builder().url(nextUrl).build()

    val call = client.newCall(request)
    val response = call.await()

    return response.body?.string()
}

/**
 * The stream keeps the response open until the caller closes it.
 */
suspend fun fetchPhotoInputStream(photoURL: String): InputStream? {
    val client = OkHttpClient.Builder().build()
    val request = Request.Builder().url(photoURL).build()

    val call = client.newCall(request)
    val response = call.await()

    return response.body?.byteStream()
}
