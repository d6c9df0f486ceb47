// Stand-in for FFmpegMediaMetadataRetriever: video frames are decoded with jcodec (MP4/H.264)
// instead of FFmpeg; an http(s) source is downloaded to a temp file first.
package wseemann.media

import android.graphics.Bitmap
import org.jcodec.api.FrameGrab
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.movtool.MetadataEditor
import org.jcodec.scale.ColorUtil
import java.io.File
import java.net.URL

class FFmpegMediaMetadataRetriever {
    private var file: File? = null
    private var download: File? = null

    /** Throws IllegalArgumentException when the source cannot be read. */
    fun setDataSource(path: String, headers: Map<String, String>) {
        release()
        try {
            file = if (path.startsWith("http://") || path.startsWith("https://")) {
                val conn = URL(path).openConnection()
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                File.createTempFile("retriever", ".tmp").also { f ->
                    download = f
                    conn.getInputStream().use { input -> f.outputStream().use { input.copyTo(it) } }
                }
            } else File(path).takeIf { it.isFile } ?: throw IllegalArgumentException("No file $path")
        } catch (e: Exception) {
            release()
            throw e as? IllegalArgumentException ?: IllegalArgumentException(e.toString(), e)
        }
    }

    /** The frame at timeUs (microseconds; negative for the first), or null when none decodes. */
    fun getFrameAtTime(timeUs: Long = -1): Bitmap? {
        val source = file ?: return null
        val picture = try {
            FrameGrab.getFrameAtSec(source, maxOf(timeUs, 0L) / 1_000_000.0)
        } catch (e: Exception) {
            null
        } ?: return null
        return toBitmap(picture)
    }

    /** The cover art (MP4 "covr" tag), or null. */
    val embeddedPicture: ByteArray?
        get() = try {
            file?.let { MetadataEditor.createFrom(it).itunesMeta[COVER]?.data }
        } catch (e: Exception) {
            null
        }

    fun release() {
        download?.delete()
        download = null
        file = null
    }

    private companion object {
        val COVER = java.nio.ByteBuffer.wrap("covr".toByteArray()).int
    }

    private fun toBitmap(picture: Picture): Bitmap {
        val rgb = Picture.create(picture.width, picture.height, ColorSpace.RGB)
        ColorUtil.getTransform(picture.color, ColorSpace.RGB).transform(picture, rgb)
        val data = rgb.getPlaneData(0)
        // jcodec keeps samples as signed bytes (value - 128)
        val colors = IntArray(rgb.width * rgb.height) { i ->
            val r = data[3 * i] + 128
            val g = data[3 * i + 1] + 128
            val b = data[3 * i + 2] + 128
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        val w = picture.croppedWidth
        val h = picture.croppedHeight
        return if (w == rgb.width && h == rgb.height) Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888)
        else Bitmap.createBitmap(colors, 0, rgb.width, w, h, Bitmap.Config.ARGB_8888)
    }
}
