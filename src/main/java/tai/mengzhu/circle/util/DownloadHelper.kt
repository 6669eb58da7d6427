/*
 * Downloads a URL on a new thread into the save folder, under a name made from the millisecond
 * stamp and the URL's last segment. The outcome is posted back through runOnUiThread.
 */
package tai.mengzhu.circle.util

import android.app.Activity
import tai.mengzhu.circle.App
import tai.mengzhu.circle.ad.AdActivity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Fetches a URL into the save dir off the UI thread, and answers on the UI thread.
 */
object DownloadHelper {
    /**
     * Must be called on the UI thread, because it may show the loading dialog; the dialog is left
     * open here, so the callback has to call hideLoading.
     */
    fun download(activity: Activity, url: String, callback: DownloadCallback) {
        (activity as? AdActivity)?.showLoading("")
        thread {
            // Takes the last path segment without its query, so .../b.png?x=1 gives b.png; an
            // empty result becomes image.jpg.
            val name = url.substringAfterLast('/').substringBefore('?').ifEmpty { "image.jpg" }
            val file = File(App.getContext().saveDir, "${System.currentTimeMillis()}_$name")
            val ok = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                        true
                    } else {
                        false
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                false
            }
            // Deletes partial or empty output, so a failed download leaves no file in the save
            // folder.
            if (!ok) file.delete()
            activity.runOnUiThread {
                if (ok) callback.onSuccess(file.absolutePath) else callback.onFailure()
            }
        }
    }
}
