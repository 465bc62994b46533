/*
 * Runs a game bundled in the app's assets inside a full-screen WebView and places native controls
 * over it. onCreate builds the view binding and passes that one WebView to the gamepad overlay and
 * to the cheats, save and update managers, so all of them act on the same page. After each page
 * load, an injected script replaces how the game creates its renderer, builds textures and reads
 * files. A draggable bubble opens a menu that routes to those managers, switches between D-pad and
 * joystick so only one is on at a time, and restarts or exits the app. Gamepad choices are stored
 * in the "GamepadPrefs" shared preferences.
 */
package com.cysalia.only

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cysalia.only.databinding.ActivityWebviewBinding

class WebViewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWebviewBinding
    /**
     * Assigned only in the ViewGroup branch of onCreate, but the menu dialog and exitApp read it
     * directly, so that branch must have run before either is used.
     */
    private lateinit var gamepadOverlay: GamepadOverlay
    private lateinit var cheatsManager: CheatsManager
    private lateinit var saveManager: SaveManager
    private lateinit var updateManager: UpdateManager
    /**
     * Main-looper handler; it runs the delayed icon reset after the bubble is released.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by showMenuDialog (joystick edit mode) and exitApp (D-pad and joystick visibility).
     */
    private val PREFS_NAME = "GamepadPrefs"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Hides the status and navigation bars. With sticky immersive mode, a swipe shows them
        // briefly and then they hide again.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        )

        if (binding.root is ViewGroup) {
            gamepadOverlay = GamepadOverlay(this, binding.webview, binding.root)
            gamepadOverlay.init()
        } else {
            Toast.makeText(this, "Root view không hợp lệ", Toast.LENGTH_LONG).show()
        }

        // Each manager gets the same WebView, so scripts they run act on the game page that
        // setupWebView loads.
        cheatsManager = CheatsManager(this, binding.webview)
        saveManager = SaveManager(this, binding.webview, packageName)
        updateManager = UpdateManager(this, binding.webview)
        setupWebView()
        setupButtons()
        // Shows the locally known version first. The background check can replace it later through
        // onVersionUpdated.
        displayVersion(updateManager.getCurrentVersion())
        updateManager.checkForNewVersionInBackground(object : UpdateManager.UpdateCallback {
            override fun onVersionChecked(hasUpdate: Boolean) {}

            override fun onVersionUpdated(version: String) {
                displayVersion(version)
            }
        })
    }

    /**
     * Reapplies the same flags whenever the window regains focus, because another window such as a
     * dialog can bring the system bars back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }

    /**
     * Prefixes "v", so "1.4.2" is shown as "v1.4.2". It is public because the update callback in
     * onCreate calls it.
     */
    fun displayVersion(version: String) {
        binding.versionText.text = "v$version"
    }

    private fun setupWebView() {
        binding.webview.apply {
            settings.apply {
                javaScriptEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                domStorageEnabled = true
                setSupportZoom(false)
                setRenderPriority(WebSettings.RenderPriority.HIGH)
                setEnableSmoothTransition(true)
                allowFileAccessFromFileURLs = true
                allowUniversalAccessFromFileURLs = true
            }
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Passing true also clears disk-cached files, so assets are read fresh on each setup.
            clearCache(true)
            webViewClient = object : WebViewClient() {
                // Called for each failed resource request, not only the main page, so one load can
                // show several toasts.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    val errorDesc = error?.description?.toString() ?: "Không có mô tả lỗi"
                    showToast("Lỗi tải trang: $errorDesc")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    showToast("Đã load: $url")
                    // Patches the game's renderer setup and data loading for WebView
                    view?.evaluateJavascript("""
        (function() {
            var canvas = document.createElement('canvas');
            var gl = canvas.getContext('webgl2');
            var isWebGL2 = !!gl;

            if (isWebGL2) {
                window.AndroidInterface.showToast('WebGL 2');
                Graphics._createRenderer = function() {
                    var canvas = document.createElement('canvas');
                    var gl = canvas.getContext('webgl2');
                    this._renderer = new PIXI.Renderer({ context: gl });
                };
            } else {
                window.AndroidInterface.showToast('WebGL 1');
                Graphics._createRenderer = function() {
                    var canvas = document.createElement('canvas');
                    var gl = canvas.getContext('webgl');
                    this._renderer = new PIXI.Renderer({ context: gl });
                };
            }

            Graphics._setupRenderer = function() {
                if (!this._renderer) {
                    this._createRenderer();
                }
                var gl = this._renderer.gl;
                gl.pixelStorei(gl.UNPACK_PREMULTIPLY_ALPHA_WEBGL, true);
                PIXI.Texture.fromLoader = function(source, imageUrl, name) {
                    var base = new PIXI.BaseTexture(source);
                    base.scaleMode = PIXI.SCALE_MODES.LINEAR;
                    base.mipmap = false;
                    var texture = new PIXI.Texture(base);
                    texture.name = name || imageUrl;
                    return texture;
                };
            };

            Utils.readFile = function(filename) {
                var xhr = new XMLHttpRequest();
                xhr.open('GET', filename, true);
                xhr.overrideMimeType('application/json');
                xhr.onload = function() {
                    if (xhr.status === 0 || (xhr.status >= 200 && xhr.status < 400)) {
                        DataManager.onLoad(xhr);
                    }
                };
                xhr.onerror = function() {
                    throw new Error('Failed to load: ' + filename);
                };
                xhr.send();
            };
        })();
    """.trimIndent()) {}
                }

            }
            loadUrl("file:///android_asset/game/index.html")
            // Registered under the same name that the injected script calls as
            // window.AndroidInterface.
            addJavascriptInterface(AndroidInterface(), "AndroidInterface")
        }
    }

    /**
     * An inner class, so it can reach the activity's private showToast. Bridge methods run on a
     * WebView thread rather than the UI thread.
     */
    inner class AndroidInterface {
        @JavascriptInterface
        fun showToast(message: String) {
            this@WebViewActivity.showToast(message)
        }
    }

    private fun setupButtons() {
        binding.btnCheats.setOnClickListener { cheatsManager.showCheatsMenu() }
        binding.btnSave.setOnClickListener { saveManager.showSaveMenu() }
        setupBubbleButton()
    }

    /**
     * These locals are captured by the touch listener and hold state across the events of a single
     * gesture.
     */
    private fun setupBubbleButton() {
        var dX = 0f
        var dY = 0f
        var startX = 0f
        var startY = 0f
        var isClick = false

        binding.btnBubble.apply {
            // Raw pixels, not dp, so the bubble's physical size depends on screen density.
            layoutParams = FrameLayout.LayoutParams(150, 150)
            setPadding(16, 16, 16, 16)
            scaleType = ImageView.ScaleType.CENTER_INSIDE

            // Enlarge the touch area around the bubble
            post {
                // Posted so it runs after layout, when getHitRect returns real bounds relative to
                // the parent.
                val rect = Rect()
                getHitRect(rect)
                // Negative insets grow each side by 16 px, so a 150×150 hit rect becomes 182×182.
                rect.inset(-16, -16)
                // A parent holds one TouchDelegate, so this replaces any delegate that parent
                // already had.
                parent?.let { (it as ViewGroup).touchDelegate = TouchDelegate(rect, this) }
            }
        }

        binding.btnBubble.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The offset keeps the finger over the same point of the container. With the
                    // container at x=100 and the touch at rawX=130, dX is -30.
                    dX = binding.chatBubbleContainer.x - event.rawX
                    dY = binding.chatBubbleContainer.y - event.rawY
                    startX = event.rawX
                    startY = event.rawY
                    isClick = true
                    view.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100).start()
                    (view as ImageView).setImageResource(R.drawable.icon_hot)
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Continuing that example, a move to rawX=200 places the container at 170. The
                    // container moves, not the button alone.
                    binding.chatBubbleContainer.x = event.rawX + dX
                    binding.chatBubbleContainer.y = event.rawY + dY
                    // A drag beyond the threshold is not a click
                    if (Math.abs(event.rawX - startX) > 10 ||
                        Math.abs(event.rawY - startY) > 10) {
                        isClick = false
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                    // The hot icon stays for 500 ms after release before the normal icon returns.
                    handler.postDelayed({
                        (view as ImageView).setImageResource(R.drawable.icon)
                    }, 500)
                    // True only if no move went more than 10 px from the start on either axis.
                    if (isClick) {
                        showMenuDialog()
                        isClick = false
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun showMenuDialog() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val dialog = AlertDialog.Builder(this)
            .setView(R.layout.dialog_menu)
            .create()

        // A transparent window background lets the layout's own shape show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.decorView?.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        )
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.show()

        // Views are looked up after show(), once the dialog content is in place. The ?. calls skip
        // any button the layout lacks.
        dialog.findViewById<Button>(R.id.btn_close)?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_cheats)?.setOnClickListener {
            dialog.dismiss()
            cheatsManager.showCheatsMenu()
        }
        dialog.findViewById<Button>(R.id.btn_save)?.setOnClickListener {
            dialog.dismiss()
            saveManager.showSaveMenu()
        }
        dialog.findViewById<Button>(R.id.btn_gamepad)?.setOnClickListener {
            dialog.dismiss()
            gamepadOverlay.showGamepadDialog()
        }
        dialog.findViewById<Button>(R.id.btn_reset)?.setOnClickListener {
            dialog.dismiss()
            restartApp()
        }
        dialog.findViewById<Button>(R.id.btn_exit)?.setOnClickListener {
            dialog.dismiss()
            exitApp()
        }
        dialog.findViewById<Button>(R.id.btn_about)?.setOnClickListener {
            dialog.dismiss()
            openAboutLink()
        }

        val switchDPad = dialog.findViewById<Switch>(R.id.switch_dpad)
        val switchJoystick = dialog.findViewById<Switch>(R.id.switch_joystick)

        // Set before the listeners are attached, so these initial values do not call the toggles.
        switchDPad?.isChecked = gamepadOverlay.isDPadVisible
        switchJoystick?.isChecked = gamepadOverlay.isJoystickVisible

        // A switch's listener fires only when its state changes. Turning on the D-pad while the
        // joystick is on unchecks the joystick switch, and its listener calls
        // toggleJoystick(false). The next line calls toggleJoystick(false) again, then
        // toggleDPad(true) runs. If the joystick is already off, only the explicit call runs.
        switchDPad?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switchJoystick?.isChecked = false
                gamepadOverlay.toggleJoystick(false)
            }
            gamepadOverlay.toggleDPad(isChecked)
        }

        switchJoystick?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switchDPad?.isChecked = false
                gamepadOverlay.toggleDPad(false)
            }
            gamepadOverlay.toggleJoystick(isChecked)
        }

        val switchJoystickEdit = dialog.findViewById<Switch>(R.id.switch_joystick_edit)
        switchJoystickEdit?.apply {
            // Reads the saved value, defaulting to false. It only sets the switch; the overlay
            // hears about edit mode only when the switch changes.
            isChecked = prefs.getBoolean("joystick_edit_mode", false)
            setOnCheckedChangeListener { _, isChecked ->
                gamepadOverlay.setJoystickEditMode(isChecked)
                prefs.edit().putBoolean("joystick_edit_mode", isChecked).apply()
            }
        }

        val updateButton = dialog.findViewById<Button>(R.id.btn_update)
        updateButton?.setOnClickListener {
            dialog.dismiss()
            updateManager.checkForUpdatesManual(object : UpdateManager.UpdateCallback {
                override fun onVersionChecked(hasUpdate: Boolean) {
                    runOnUiThread {  }
                }

                override fun onVersionUpdated(version: String) {}
            })
        }

        // A red tint marks a pending update. Setting null restores the button's default tint.
        if (updateManager.isUpdateAvailable()) {
            updateButton?.backgroundTintList = ContextCompat.getColorStateList(this, android.R.color.holo_red_light)
        } else {
            updateButton?.backgroundTintList = null
        }

        val updateIndicator = dialog.findViewById<TextView>(R.id.update_indicator)
        updateIndicator?.visibility = if (updateManager.isUpdateAvailable()) View.VISIBLE else View.GONE
    }

    /**
     * Starts a new instance and finishes this one, so the new onCreate loads index.html afresh and
     * the page's in-memory game state is not carried over.
     */
    private fun restartApp() {
        val intent = Intent(this, WebViewActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Stores the current visibility under "dpad_enabled" and "joystick_enabled" before
     * finishAffinity closes this activity and those below it in the task. apply() writes
     * asynchronously.
     */
    private fun exitApp() {
        val editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        editor.putBoolean("dpad_enabled", gamepadOverlay.isDPadVisible)
        editor.putBoolean("joystick_enabled", gamepadOverlay.isJoystickVisible)
        editor.apply()
        finishAffinity()
    }

    private fun openAboutLink() {
        val url = "https://portal.example/"
        // ACTION_VIEW hands the link to whichever installed app handles it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * Posting to the UI thread lets both the JavaScript bridge thread and WebViewClient callbacks
     * call this.
     */
    private fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The null callback discards the script's result. As with any WebView call, it must run on the
     * UI thread.
     */
    fun sendJavaScriptCommand(script: String) {
        binding.webview.evaluateJavascript(script, null)
    }
}
