package com.cysalia.only

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewActivityTest.KeyRecordingWebView::class])
class WebViewActivityTest {
    /** Records the keys that reach the WebView: "+19" is KEYCODE_DPAD_UP down, "-19" its release. */
    @Implements(WebView::class)
    class KeyRecordingWebView : ShadowWebView() {
        val keys = mutableListOf<String>()

        @Implementation
        protected fun dispatchKeyEvent(event: KeyEvent): Boolean {
            keys += (if (event.action == KeyEvent.ACTION_DOWN) "+" else "-") + event.keyCode
            return true
        }
    }

    /** The update server, on this machine, listing version [listed]. */
    private var listed = "1.0.0"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/version.json") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("""{"version": "$listed", "url": "https://portal.example/get"}""".toByteArray()) }
        }
        start()
    }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GamepadPrefs", 0)

    @Before
    fun pointAtServer() {
        UpdateManager.versionUrl = "http://127.0.0.1:${server.address.port}/version.json"
    }

    @After
    fun stopServer() = server.stop(0)

    private fun start() = Robolectric.buildActivity(
        WebViewActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()

    private fun <T : View> WebViewActivity.find(id: Int) = findViewById<T>(id)!!

    private val WebViewActivity.page get() = Shadow.extract<KeyRecordingWebView>(find<WebView>(R.id.webview))
    private val WebViewActivity.joystick get() = ReflectionHelpers.getField<View>(ReflectionHelpers.getField(this, "gamepadOverlay"), "joystick")

    private fun WebViewActivity.control(text: String) =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }[0]

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(view, MotionEvent.ACTION_UP, 1f, 1f)
    }

    private fun openMenu(activity: WebViewActivity): Dialog {
        tap(activity.find<View>(R.id.btn_bubble))
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun choose(item: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, item, 0) }

    private fun WebViewActivity.answer(result: String) = page.lastEvaluatedJavascriptCallback.onReceiveValue(result)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Waits for the update check's thread to answer on the main thread. */
    private fun until(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun startShowsGamePageFullScreen() {
        val activity = start()
        assertEquals("file:///android_asset/game/index.html", activity.page.lastLoadedUrl)
        assertNotNull(activity.page.getJavascriptInterface("AndroidInterface"))
        assertEquals("v1.0.0", activity.find<TextView>(R.id.version_text).text.toString())
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
    }

    @Test
    fun pageEventsToastAndPatchThePage() {
        val activity = start()
        val client = activity.page.webViewClient
        client.onPageFinished(activity.find(R.id.webview), "file:///game")
        assertEquals("Đã load: file:///game", toast())
        assertTrue(activity.page.lastEvaluatedJavascript.contains("Graphics._setupRenderer"))

        val request = Proxy.newProxyInstance(WebView::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false } as WebResourceRequest
        client.onReceivedError(null, request, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_FAILED"
        })
        assertEquals("Lỗi tải trang: net::ERR_FAILED", toast())

        val bridge = activity.page.getJavascriptInterface("AndroidInterface") as WebViewActivity.AndroidInterface
        Thread { bridge.showToast("WebGL 2") }.apply { start() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("WebGL 2", toast())
    }

    @Test
    fun sendJavaScriptCommandRunsInPage() {
        val activity = start()
        activity.sendJavaScriptCommand("SceneManager.goto(Scene_Title)")
        assertEquals("SceneManager.goto(Scene_Title)", activity.page.lastEvaluatedJavascript)
    }

    @Test
    fun bubbleDragMovesAndTapOpensMenu() {
        val activity = start()
        val bubble = activity.find<ImageView>(R.id.btn_bubble)
        touch(bubble, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(bubble, MotionEvent.ACTION_MOVE, 150f, 130f)
        touch(bubble, MotionEvent.ACTION_UP, 150f, 130f)
        assertEquals(50f, activity.find<View>(R.id.chat_bubble_container).x)
        assertNull(ShadowDialog.getLatestDialog())

        touch(bubble, MotionEvent.ACTION_DOWN, 100f, 100f)
        assertEquals(R.drawable.icon_hot, shadowOf(bubble.drawable).createdFromResId)
        touch(bubble, MotionEvent.ACTION_UP, 105f, 100f)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_close))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(R.drawable.icon, shadowOf(bubble.drawable).createdFromResId)
    }

    @Test
    fun mainMenuSwitchesAndButtons() {
        var activity = start()
        var menu = openMenu(activity)
        menu.click(R.id.switch_joystick_edit)
        menu.click(R.id.switch_joystick)
        assertFalse(menu.findViewById<Switch>(R.id.switch_dpad)!!.isChecked)
        menu.click(R.id.btn_exit)
        assertTrue(activity.isFinishing)
        assertTrue(prefs.getBoolean("joystick_edit_mode", false))
        assertFalse(prefs.getBoolean("dpad_enabled", true))
        assertTrue(prefs.getBoolean("joystick_enabled", false))

        activity = start()
        menu = openMenu(activity)
        assertTrue(menu.findViewById<Switch>(R.id.switch_joystick)!!.isChecked)
        menu.click(R.id.btn_about)
        assertEquals("https://portal.example/", shadowOf(activity).nextStartedActivity.dataString)
        openMenu(activity).click(R.id.btn_reset)
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dPadPressesGameKeys() {
        val activity = start()
        tap(activity.control("▲"))
        tap(activity.control("B"))
        assertEquals(listOf("+19", "-19", "+111", "-111"), activity.page.keys)
    }

    @Test
    fun joystickHoldsDirectionsPastAThirdAndReleasesAll() {
        prefs.edit().putBoolean("joystick_enabled", true).commit()
        val activity = start()
        val joystick = activity.joystick
        val r = joystick.width / 2f
        touch(joystick, MotionEvent.ACTION_DOWN, r, r)
        touch(joystick, MotionEvent.ACTION_MOVE, r * 1.5f, r)
        touch(joystick, MotionEvent.ACTION_MOVE, r * 1.5f, r * 1.5f)
        touch(joystick, MotionEvent.ACTION_MOVE, r * 1.2f, r * 6)
        assertEquals(r, (joystick as android.view.ViewGroup).getChildAt(0).translationY, 0.5f)
        touch(joystick, MotionEvent.ACTION_UP, r * 1.2f, r * 6)
        assertEquals(listOf("+22", "+20", "-22", "-20"), activity.page.keys)
    }

    @Test
    fun joystickEditModeMovesAndKeepsIt() {
        prefs.edit().putBoolean("joystick_enabled", true).putBoolean("joystick_edit_mode", true).commit()
        var activity = start()
        touch(activity.joystick, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(activity.joystick, MotionEvent.ACTION_UP, 40f, 70f)
        assertEquals(listOf<String>(), activity.page.keys)
        activity = start()
        assertEquals(30f, activity.joystick.translationX)
        assertEquals(60f, activity.joystick.translationY)
    }

    @Test
    fun gamepadDialogOpacitySurvivesRestart() {
        openMenu(start()).click(R.id.btn_gamepad)
        choose(1)
        assertEquals(0.5f, start().control("A").alpha)
    }

    @Test
    fun cheatsRunInGameOrTellItIsNotStarted() {
        val activity = start()
        activity.find<Button>(R.id.btn_cheats).performClick()
        choose(0)
        assertTrue(activity.page.lastEvaluatedJavascript.contains("\$gameParty.gainGold(10000)"))
        activity.answer("true")
        assertEquals("Đã dùng: +10000 vàng", toast())

        openMenu(activity).click(R.id.btn_cheats)
        choose(2)
        activity.answer("false")
        assertEquals("Chưa vào game", toast())
    }

    @Test
    fun savesBackUpAndRestore() {
        val activity = start()
        activity.find<Button>(R.id.btn_save).performClick()
        choose(1)
        assertEquals("Không tìm thấy bản sao lưu", toast())
        assertNull(activity.page.lastEvaluatedJavascript)

        openMenu(activity).click(R.id.btn_save)
        choose(0)
        assertEquals("JSON.stringify(localStorage)", activity.page.lastEvaluatedJavascript)
        activity.answer(JSONObject.quote("""{"a":"1","b":"2"}"""))
        val file = toast().removePrefix("Đã sao lưu: ")
        assertEquals("""{"a":"1","b":"2"}""", File(file).readText())
        assertEquals("com.cysalia.only.json", File(file).name)

        activity.find<Button>(R.id.btn_save).performClick()
        choose(1)
        assertEquals("""localStorage.setItem("a", "1");localStorage.setItem("b", "2");""", activity.page.lastEvaluatedJavascript)
        activity.answer("null")
        assertEquals(1, activity.page.reloadInvocations)
        assertEquals("Đã khôi phục save", toast())
    }

    @Test
    fun backgroundCheckMarksUpdate() {
        listed = "1.1.0"
        val activity = start()
        until { activity.find<TextView>(R.id.version_text).text == "v1.1.0" }
        val menu = openMenu(activity)
        assertNotNull(menu.findViewById<Button>(R.id.btn_update)!!.backgroundTintList)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.update_indicator)!!.visibility)
    }

    @Test
    fun manualCheckAnswers() {
        val activity = start()
        openMenu(activity).click(R.id.btn_update)
        until { toast() == "Bạn đang dùng phiên bản mới nhất" }

        listed = "1.1.0"
        openMenu(activity).click(R.id.btn_update)
        until { ShadowDialog.getLatestDialog().isShowing }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Có phiên bản mới v1.1.0", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://portal.example/get", shadowOf(activity).nextStartedActivity.dataString)

        UpdateManager.versionUrl = UpdateManager.versionUrl.replace("version", "none")
        openMenu(activity).click(R.id.btn_update)
        until { toast() == "Không thể kiểm tra cập nhật" }
    }

    @Test
    fun versionsCompareAsDottedNumbers() {
        assertTrue(UpdateManager.isNewer("1.10.0", "1.9.0"))
        assertFalse(UpdateManager.isNewer("1.0", "1.0.0"))
        assertFalse(UpdateManager.isNewer("0.9.9", "1.0.0"))
    }
}
