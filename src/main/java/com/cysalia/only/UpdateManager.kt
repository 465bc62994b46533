/*
 * Fetches the version file on a worker thread and hands the parsed object back on the UI thread
 * through the WebView's post. There, updateAvailable is set before any callback runs. The
 * background check reports only on success. The manual check always reports, and also shows either
 * a toast or an offer to open the listed url.
 */
package com.cysalia.only

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import java.net.URL

/**
 * Checks the update server's version.json, {"version": "1.1.0", "url": "<page to get it>"},
 * against the installed version. A check reads the file off the main thread and answers on it.
 */
class UpdateManager(private val context: Context, private val webView: WebView) {
    interface UpdateCallback {
        fun onVersionChecked(hasUpdate: Boolean)
        fun onVersionUpdated(version: String)
    }

    /**
     * Holds the last result from a successful check; a failed check leaves it unchanged.
     */
    private var updateAvailable = false

    /**
     * A missing versionName becomes empty, which isNewer reads as version 0.
     */
    fun getCurrentVersion(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun isUpdateAvailable() = updateAvailable

    /** A failed check stays silent. */
    fun checkForNewVersionInBackground(callback: UpdateCallback) {
        check { listed ->
            if (listed != null) {
                callback.onVersionChecked(updateAvailable)
                callback.onVersionUpdated(listed.getString("version"))
            }
        }
    }

    fun checkForUpdatesManual(callback: UpdateCallback) {
        check { listed ->
            when {
                listed == null -> toast("Không thể kiểm tra cập nhật")
                updateAvailable -> AlertDialog.Builder(context)
                    .setMessage("Có phiên bản mới v${listed.getString("version")}")
                    .setPositiveButton("Tải về") { _, _ ->
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(listed.getString("url"))))
                    }
                    .setNegativeButton("Để sau", null)
                    .show()
                else -> toast("Bạn đang dùng phiên bản mới nhất")
            }
            // Called on failure too, with the previous flag.
            callback.onVersionChecked(updateAvailable)
        }
    }

    /** Answers with the listed version file, or null when it cannot be read. */
    private fun check(answer: (JSONObject?) -> Unit) {
        // Uses a plain thread, since URL.readText blocks and Android refuses network calls on the
        // main thread.
        Thread {
            val listed = try {
                // Any failure gives null, whether from the connection, an HTTP error status, or
                // JSON that is not an object.
                JSONObject(URL(versionUrl).readText())
            } catch (e: Exception) {
                null
            }
            webView.post {
                if (listed != null) updateAvailable = isNewer(listed.getString("version"), getCurrentVersion())
                answer(listed)
            }
        }.start()
    }

    private fun toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    companion object {
        /** The update server's version file; the system property only.updateUrl points it elsewhere. */
        var versionUrl = System.getProperty("only.updateUrl") ?: "https://portal.example/version.json"

        /** Compares dotted version numbers part by part, so 1.10.0 is newer than 1.9.0. */
        fun isNewer(listed: String, installed: String): Boolean {
            // A part that is not a plain number counts as 0, so 1.2-beta reads as [1, 0].
            val a = listed.split('.').map { it.toIntOrNull() ?: 0 }
            val b = installed.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                // Missing parts count as 0, so 1.0 against 1.0.0 finds no difference and returns
                // false.
                val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (diff != 0) return diff > 0
            }
            return false
        }
    }
}
