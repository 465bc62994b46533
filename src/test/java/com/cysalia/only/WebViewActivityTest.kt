/*
 * Launches WebViewActivity under Robolectric and drives it only through its views, dialogs and the
 * WebView shadow. The tests check toasts, started intents, stored preferences, recorded keys and
 * evaluated scripts. A local HttpServer answers version checks with the listed field. Scripts
 * never run; answer completes the last evaluateJavascript callback with the result a page would
 * give.
 */
package com.cysalia.only

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.*
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.webkit.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Every WebView here is a KeyRecordingWebView, which keeps ShadowWebView's records of loaded urls,
 * scripts and callbacks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewActivityTest.KeyRecordingWebView::class])
class WebViewActivityTest {
    /** Records the keys that reach the page: "+19" is KEYCODE_DPAD_UP down, "-19" its release. */
    @Implements(WebView::class)
    class KeyRecordingWebView : ShadowWebView() {
        val keys = mutableListOf<String>()

        /**
         * Action 0 is KeyEvent.ACTION_DOWN; every other action is recorded as a release.
         */
        @Implementation
        protected fun dispatchKeyEvent(event: KeyEvent) = keys.add((if (event.action == 0) "+" else "-") + event.keyCode)
    }

    /** The update server, on this machine, listing version [listed]. */
    private var listed = "1.0.0"
    /**
     * Port 0 lets the system pick a free port, which is read back below. Initializers run in
     * order, so this runs before activity = start(), and the activity's own check reaches this
     * server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/version.json") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            // listed is read at each request, so a test changes the answer by assigning it before
            // the next check.
            exchange.responseBody.use { it.write("""{"version": "$listed", "url": "https://portal.example/get"}""".toByteArray()) }
        }
        start()
        // Set afresh in every test instance, so a test that changes versionUrl does not affect the
        // next one.
        UpdateManager.versionUrl = "http://127.0.0.1:${address.port}/version.json"
    }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GamepadPrefs", 0)

    private fun start() = Robolectric.buildActivity(
        WebViewActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()

    private var activity = start()

    @After
    fun stopServer() = server.stop(0)

    private fun <T : View> find(id: Int) = activity.findViewById<T>(id)!!
    private val page get() = Shadow.extract<KeyRecordingWebView>(find<WebView>(R.id.webview))
    private val joystick get() = getField<ViewGroup>(getField(activity, "gamepadOverlay"), "joystick")
    private fun control(text: String) =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }[0]
    private fun answer(result: String) = page.lastEvaluatedJavascriptCallback.onReceiveValue(result)

    /**
     * The event has no offset, so its raw coordinates equal x and y, which the joystick's edit
     * drag uses.
     */
    private fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun tap(view: View) = touch(view, ACTION_DOWN) && touch(view, ACTION_UP)

    private fun openMenu(): Dialog {
        tap(find(R.id.btn_bubble))
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun choose(item: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, item, 0) }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the update check's thread to answer on the main thread. */
    private fun until(done: () -> Boolean) {
        // idle runs tasks posted to the main looper, such as the check's answer. 100 rounds of 50
        // ms give about five seconds.
        repeat(100) { idle(); if (done()) return; Thread.sleep(50) }
        fail("timed out")
    }

    @Test
    fun startShowsGamePageFullScreen() {
        assertEquals("file:///android_asset/game/index.html", page.lastLoadedUrl)
        assertNotNull(page.getJavascriptInterface("AndroidInterface"))
        assertEquals("v1.0.0", find<TextView>(R.id.version_text).text.toString())
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
    }

    @Test
    fun pageEventsToastAndPatchThePage() {
        page.webViewClient.onPageFinished(find(R.id.webview), "file:///game")
        assertEquals("Đã load: file:///game", toast())
        assertTrue(page.lastEvaluatedJavascript.contains("Graphics._setupRenderer"))

        val request = Proxy.newProxyInstance(WebView::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false }
        page.webViewClient.onReceivedError(null, request as WebResourceRequest, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_FAILED"
        })
        assertEquals("Lỗi tải trang: net::ERR_FAILED", toast())

        val bridge = page.getJavascriptInterface("AndroidInterface") as WebViewActivity.AndroidInterface
        Thread { bridge.showToast("WebGL 2") }.apply { start() }.join()
        idle()
        assertEquals("WebGL 2", toast())
    }

    @Test
    fun sendJavaScriptCommandRunsInPage() {
        activity.sendJavaScriptCommand("SceneManager.goto(Scene_Title)")
        assertEquals("SceneManager.goto(Scene_Title)", page.lastEvaluatedJavascript)
    }

    @Test
    fun bubbleDragMovesAndTapOpensMenu() {
        val bubble = find<ImageView>(R.id.btn_bubble)
        // A drag of (50, 30) must leave the bubble's container at x 50 and open no dialog.
        touch(bubble, ACTION_DOWN, 100f, 100f)
        touch(bubble, ACTION_MOVE, 150f, 130f)
        touch(bubble, ACTION_UP, 150f, 130f)
        assertEquals(50f, find<View>(R.id.chat_bubble_container).x)
        assertNull(ShadowDialog.getLatestDialog())

        // A press shows icon_hot. A release only 5 px away still counts as a tap and opens the
        // menu, and the normal icon returns after 500 ms.
        touch(bubble, ACTION_DOWN, 100f, 100f)
        assertEquals(R.drawable.icon_hot, shadowOf(bubble.drawable).createdFromResId)
        touch(bubble, ACTION_UP, 105f, 100f)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(R.drawable.icon, shadowOf(bubble.drawable).createdFromResId)
    }

    @Test
    fun mainMenuSwitchesAndButtons() {
        var menu = openMenu()
        menu.click(R.id.switch_joystick_edit)
        menu.click(R.id.switch_joystick)
        // Turning the joystick on must leave the D-pad switch off, and prefs must then hold
        // exactly these three settings.
        assertFalse(menu.findViewById<Switch>(R.id.switch_dpad)!!.isChecked)
        menu.click(R.id.btn_exit)
        assertTrue(activity.isFinishing)
        assertEquals(mapOf("joystick_edit_mode" to true, "dpad_enabled" to false, "joystick_enabled" to true), prefs.all)

        activity = start()
        menu = openMenu()
        assertTrue(menu.findViewById<Switch>(R.id.switch_joystick)!!.isChecked)
        menu.click(R.id.btn_about)
        // About opens a page; reset starts a new WebViewActivity and finishes the current one.
        assertEquals("https://portal.example/", shadowOf(activity).nextStartedActivity.dataString)
        openMenu().click(R.id.btn_reset)
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gamepadButtonsPressGameKeys() {
        tap(control("▲"))
        tap(control("B"))
        // 19 is KEYCODE_DPAD_UP and 111 is KEYCODE_ESCAPE, each pressed and released in turn.
        assertEquals(listOf("+19", "-19", "+111", "-111"), page.keys)
    }

    @Test
    fun joystickHoldsDirectionsPastAThirdAndReleasesAll() {
        prefs.edit().putBoolean("joystick_enabled", true).commit()
        activity = start()
        val r = joystick.width / 2f
        // From the centre, x of 0.5r passes r/3 and holds RIGHT (+22), then y of 0.5r holds DOWN
        // (+20). Next, (0.2r, 5r) clamps to about (0.04r, r), which drops RIGHT and puts the knob
        // on the rim. Release lifts DOWN.
        touch(joystick, ACTION_DOWN, r, r)
        touch(joystick, ACTION_MOVE, r * 1.5f, r)
        touch(joystick, ACTION_MOVE, r * 1.5f, r * 1.5f)
        touch(joystick, ACTION_MOVE, r * 1.2f, r * 6)
        assertEquals(r, joystick.getChildAt(0).translationY, 0.5f)
        touch(joystick, ACTION_UP)
        assertEquals(listOf("+22", "+20", "-22", "-20"), page.keys)
    }

    @Test
    fun joystickEditModeAndOpacitySurviveRestart() {
        prefs.edit().putBoolean("joystick_enabled", true).putBoolean("joystick_edit_mode", true).commit()
        activity = start()
        // Down at raw 10 and up at (40, 70) move the base by (30, 60) and store it; edit mode
        // sends no key.
        touch(joystick, ACTION_DOWN, 10f, 10f)
        touch(joystick, ACTION_UP, 40f, 70f)
        assertTrue(page.keys.isEmpty())
        openMenu().click(R.id.btn_gamepad)
        // Row 1 is 50%, stored as 0.5 and applied again after the restart.
        choose(1)
        activity = start()
        assertEquals(listOf(30f, 60f, 0.5f), listOf(joystick.translationX, joystick.translationY, control("A").alpha))
    }

    @Test
    fun cheatsRunInGameOrTellItIsNotStarted() {
        find<View>(R.id.btn_cheats).performClick()
        // Row 0 is the gold cheat, and the answer true brings the used toast. After row 2, the
        // answer false brings the not-in-game toast.
        choose(0)
        assertTrue(page.lastEvaluatedJavascript.contains("\$gameParty.gainGold(10000)"))
        answer("true")
        assertEquals("Đã dùng: +10000 vàng", toast())

        openMenu().click(R.id.btn_cheats)
        choose(2)
        answer("false")
        assertEquals("Chưa vào game", toast())
    }

    @Test
    fun savesBackUpAndRestore() {
        find<View>(R.id.btn_save).performClick()
        choose(1)
        assertEquals("Không tìm thấy bản sao lưu", toast())

        openMenu().click(R.id.btn_save)
        choose(0)
        // evaluateJavascript delivers the stringify text as a JSON string literal, so the answer
        // is quoted. The backup writes the unquoted object text to a file named after the package.
        answer(JSONObject.quote("""{"a":"1","b":"2"}"""))
        val file = File(toast().removePrefix("Đã sao lưu: "))
        assertEquals("com.cysalia.only.json" to """{"a":"1","b":"2"}""", file.name to file.readText())

        find<View>(R.id.btn_save).performClick()
        choose(1)
        // Each saved key becomes one setItem call. Completing that script's callback reloads the
        // page once and shows the toast.
        assertEquals("""localStorage.setItem("a", "1");localStorage.setItem("b", "2");""", page.lastEvaluatedJavascript)
        answer("null")
        assertEquals(1, page.reloadInvocations)
        assertEquals("Đã khôi phục save", toast())
    }

    @Test
    fun backgroundCheckMarksUpdate() {
        listed = "1.1.0"
        activity = start()
        // The version text shows the listed version once the background check answers. The menu
        // then tints the update button and shows the indicator.
        until { find<TextView>(R.id.version_text).text == "v1.1.0" }
        val menu = openMenu()
        assertNotNull(menu.findViewById<View>(R.id.btn_update)!!.backgroundTintList)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.update_indicator)!!.visibility)
    }

    @Test
    fun manualCheckAnswers() {
        openMenu().click(R.id.btn_update)
        // With the server listing 1.0.0, the check answers with the up-to-date toast.
        until { toast() == "Bạn đang dùng phiên bản mới nhất" }

        listed = "1.1.0"
        openMenu().click(R.id.btn_update)
        until { ShadowDialog.getLatestDialog().isShowing }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Có phiên bản mới v1.1.0", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The download button opens the url given in the version file.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://portal.example/get", shadowOf(activity).nextStartedActivity.dataString)

        // Points at /none.json, a path the server has no handler for, so reading fails and the
        // check answers null.
        UpdateManager.versionUrl = UpdateManager.versionUrl.replace("version", "none")
        openMenu().click(R.id.btn_update)
        until { toast() == "Không thể kiểm tra cập nhật" }
    }

    @Test
    fun versionsCompareAsDottedNumbers() {
        assertTrue(UpdateManager.isNewer("1.10.0", "1.9.0"))
        assertFalse(UpdateManager.isNewer("1.0", "1.0.0"))
        assertFalse(UpdateManager.isNewer("0.9.9", "1.0.0"))
    }
}
