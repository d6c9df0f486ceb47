package com.solverex.utils

object FileExtension {
    const val imageExtension = "png|jpg|jpeg|bmp|gif|webp|ico"
    const val videoExtension = "mp4|fmp4|webm|mkv|flv|mov"
    const val audioExtension = "m4a|mp3|ogg|wav|adts|aac"
}
