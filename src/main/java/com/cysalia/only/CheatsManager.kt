/*
 * Offers a fixed list of cheats in a dialog and runs the chosen one's script in the WebView's
 * page. The script is wrapped so that the page also answers whether it ran, and that answer picks
 * the toast.
 */
package com.cysalia.only

import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** The cheat menu: each cheat is one line of the game's own script, run in the game's page. */
class CheatsManager(private val context: Context, private val webView: WebView) {
    private val cheats = arrayOf(
        "+10000 vàng" to "\$gameParty.gainGold(10000)",
        "Hồi đầy HP/MP" to "\$gameParty.members().forEach(function(a) { a.recoverAll(); })",
        "Lên 1 cấp" to "\$gameParty.members().forEach(function(a) { a.changeLevel(a.level + 1, false); })"
    )

    fun showCheatsMenu() {
        // The rows follow the array's order, so the tapped row's index picks the matching pair.
        AlertDialog.Builder(context)
            .setTitle("Cheat")
            .setItems(cheats.map { it.first }.toTypedArray()) { _, which -> useCheat(cheats[which]) }
            .show()
    }

    /** The script answers false and changes nothing until a game is started or loaded. */
    private fun useCheat(cheat: Pair<String, String>) {
        val script = "(function() { if (typeof \$gameParty === 'undefined') return false; ${cheat.second}; return true; })()"
        // evaluateJavascript hands the result back JSON-encoded, so a true return arrives as the
        // text true. Any other answer counts as not in game.
        webView.evaluateJavascript(script) { result ->
            val message = if (result == "true") "Đã dùng: ${cheat.first}" else "Chưa vào game"
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
