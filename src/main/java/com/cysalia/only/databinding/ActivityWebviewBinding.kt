/*
 * Inflates activity_webview without a parent and looks up each view once, when the binding is
 * built. Each !! makes construction throw at once if the layout lacks that id, rather than failing
 * later at first use.
 */
package com.cysalia.only.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cysalia.only.R

/** View binding for activity_webview.xml, as Android's view binding generator makes it. */
class ActivityWebviewBinding private constructor(val root: FrameLayout) {
    val webview: WebView = root.findViewById(R.id.webview)!!
    val versionText: TextView = root.findViewById(R.id.version_text)!!
    val btnCheats: Button = root.findViewById(R.id.btn_cheats)!!
    val btnSave: Button = root.findViewById(R.id.btn_save)!!
    val chatBubbleContainer: FrameLayout = root.findViewById(R.id.chat_bubble_container)!!
    val btnBubble: ImageView = root.findViewById(R.id.btn_bubble)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityWebviewBinding(inflater.inflate(R.layout.activity_webview, null, false) as FrameLayout)
    }
}
