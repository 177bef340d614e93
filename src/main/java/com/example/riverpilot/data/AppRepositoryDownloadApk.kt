/*
 * Streams an APK from a URL into a fixed cache file, overwriting any earlier download, and reports
 * progress as it writes; a non-2xx reply throws IOException.
 */
package com.example.riverpilot.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun AppRepository.downloadApk(url: String, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
    // A dedicated client allows five-minute reads for large files.
    val downloadClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()
    val resp = downloadClient.newCall(Request.Builder().url(url).build()).execute()
    if (!resp.isSuccessful) { resp.close(); throw IOException("HTTP ${resp.code}") }
    val total = resp.body?.contentLength() ?: -1L
    val outFile = File(context.cacheDir, "apk_downloads/RiverPilot-update.apk")
    outFile.parentFile?.mkdirs()
    val body = resp.body ?: throw IOException("Empty body")
    var downloaded = 0L
    val buf = ByteArray(8192)
    body.byteStream().use { inp ->
        FileOutputStream(outFile).use { out ->
            var n: Int
            while (inp.read(buf).also { n = it } != -1) {
                out.write(buf, 0, n)
                downloaded += n
                // Progress is a 0–1 fraction only when the length is known, e.g. 4096 of 16384
                // bytes gives 0.25; with length -1 no callback fires.
                if (total > 0L) onProgress(downloaded.toFloat() / total.toFloat())
            }
        }
    }
    outFile
}
