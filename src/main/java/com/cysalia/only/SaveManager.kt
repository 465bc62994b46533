/*
 * Offers two actions in one dialog. Backup copies every localStorage entry into a single JSON
 * file; restore writes those entries back and reloads the page. Both run through
 * evaluateJavascript and finish in its callback with a toast.
 */
package com.cysalia.only

import android.content.Context
import android.os.Environment
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File

/**
 * Backs up the game's saves, which the page keeps in localStorage, to <packageName>.json in the
 * public Download folder, so that they outlive the app, and restores them from there.
 */
class SaveManager(private val context: Context, private val webView: WebView, packageName: String) {
    private val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$packageName.json")

    fun showSaveMenu() {
        AlertDialog.Builder(context)
            .setTitle("Save")
            .setItems(arrayOf("Sao lưu save", "Khôi phục save")) { _, which -> if (which == 0) backup() else restore() }
            .show()
    }

    private fun backup() {
        // The result comes JSON-encoded, so the string that stringify returns is decoded first.
        webView.evaluateJavascript("JSON.stringify(localStorage)") { result ->
            val message = try {
                file.parentFile?.mkdirs()
                // The page answers with a JSON string literal holding the stringify text, and
                // decoding it yields the object text itself. A failure to decode, cast or write
                // ends in the error toast.
                file.writeText(JSONTokener(result).nextValue() as String)
                "Đã sao lưu: ${file.path}"
            } catch (e: Exception) {
                "Lỗi sao lưu: ${e.message}"
            }
            toast(message)
        }
    }

    private fun restore() {
        if (!file.exists()) return toast("Không tìm thấy bản sao lưu")
        val saves = JSONObject(file.readText())
        // Builds one setItem call per saved key, with quote escaping keys and values as string
        // literals. Keys absent from the file are left as they are.
        val script = saves.keys().asSequence().joinToString("") {
            "localStorage.setItem(${JSONObject.quote(it)}, ${JSONObject.quote(saves.getString(it))});"
        }
        // Reloading makes the game read its saves again.
        webView.evaluateJavascript(script) {
            webView.reload()
            toast("Đã khôi phục save")
        }
    }

    private fun toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
