/*
 * Builds the on-screen gamepad once in init and adds it to the root over the WebView. It then
 * restores the saved visibility, joystick position, edit mode and opacity from the GamepadPrefs
 * preferences. Buttons send one key down on touch and one up on release through press. The
 * joystick goes through hold instead, which tracks the held keys so that a finger move sends only
 * the changes. The toggle and edit-mode setters store nothing; only opacity and joystick position
 * are written here.
 */
package com.cysalia.only

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog

/**
 * The on-screen D-pad, joystick and A/B buttons over the WebView. They press the game's keys by
 * dispatching key events to the WebView, which hands them to the page as keydown and keyup.
 */
class GamepadOverlay(private val context: Context, private val webView: WebView, private val root: ViewGroup) {
    private val prefs = context.getSharedPreferences("GamepadPrefs", Context.MODE_PRIVATE)
    /**
     * The side of every button and knob is 56 dp in pixels, so at density 2 it is 112 px. The
     * D-pad and joystick bases are three sides wide.
     */
    private val size = (56 * context.resources.displayMetrics.density).toInt()
    private val dPad = FrameLayout(context)
    private val joystick = FrameLayout(context)
    private val knob = View(context)
    /**
     * These are the four views added to root and faded by setAlpha. The arrows and knob live
     * inside their bases. A sits half a side in from the right and one side up; B sits two sides
     * in and half a side up.
     */
    private val controls = listOf(
        dPad, joystick,
        button("A", KeyEvent.KEYCODE_ENTER, Gravity.BOTTOM or Gravity.END, size / 2, size),
        button("B", KeyEvent.KEYCODE_ESCAPE, Gravity.BOTTOM or Gravity.END, 2 * size, size / 2)
    )
    private val held = HashSet<Int>()
    private var editMode = false

    val isDPadVisible get() = dPad.visibility == View.VISIBLE
    val isJoystickVisible get() = joystick.visibility == View.VISIBLE

    fun init() {
        dPad.layoutParams = params(3 * size, Gravity.BOTTOM or Gravity.START, size / 2, size / 2)
        dPad.addView(button("▲", KeyEvent.KEYCODE_DPAD_UP, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        dPad.addView(button("▼", KeyEvent.KEYCODE_DPAD_DOWN, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        dPad.addView(button("◀", KeyEvent.KEYCODE_DPAD_LEFT, Gravity.CENTER_VERTICAL or Gravity.START))
        dPad.addView(button("▶", KeyEvent.KEYCODE_DPAD_RIGHT, Gravity.CENTER_VERTICAL or Gravity.END))

        joystick.layoutParams = params(3 * size, Gravity.BOTTOM or Gravity.START, size / 2, size / 2)
        joystick.background = oval(0x66FFFFFF)
        knob.layoutParams = params(size, Gravity.CENTER)
        knob.background = oval(0xCC2060C0.toInt())
        joystick.addView(knob)
        joystick.translationX = prefs.getFloat("joystick_x", 0f)
        joystick.translationY = prefs.getFloat("joystick_y", 0f)
        setupJoystick()

        // Added just above the WebView, so the activity's own buttons and bubble stay on top.
        controls.forEach { root.addView(it, root.indexOfChild(webView) + 1) }
        // Each control was inserted at the same index, so later ones sit beneath earlier ones.
        // With nothing saved, the D-pad shows, the joystick hides, edit mode is off and opacity is
        // full.
        toggleDPad(prefs.getBoolean("dpad_enabled", true))
        toggleJoystick(prefs.getBoolean("joystick_enabled", false))
        setJoystickEditMode(prefs.getBoolean("joystick_edit_mode", false))
        setAlpha(prefs.getFloat("gamepad_alpha", 1f))
    }

    fun toggleDPad(show: Boolean) {
        dPad.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun toggleJoystick(show: Boolean) {
        joystick.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** In edit mode a drag moves the whole joystick and sends no key. */
    fun setJoystickEditMode(enabled: Boolean) {
        editMode = enabled
    }

    fun showGamepadDialog() {
        val levels = arrayOf(0.25f, 0.5f, 0.75f, 1f)
        AlertDialog.Builder(context)
            .setTitle("Độ rõ của gamepad")
            .setItems(levels.map { "${(it * 100).toInt()}%" }.toTypedArray()) { _, which ->
                setAlpha(levels[which])
                prefs.edit().putFloat("gamepad_alpha", levels[which]).apply()
            }
            .show()
    }

    /**
     * Alpha on a container also fades its children, so the arrows and knob fade with their bases.
     */
    private fun setAlpha(alpha: Float) = controls.forEach { it.alpha = alpha }

    /** A square of the given side, x in from the side and y up from the bottom that gravity puts it at. */
    private fun params(side: Int, gravity: Int, x: Int = 0, y: Int = 0) =
        FrameLayout.LayoutParams(side, side, gravity).apply { setMargins(x, 0, x, y) }

    private fun oval(color: Int) = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

    private fun button(label: String, keyCode: Int, gravity: Int, x: Int = 0, y: Int = 0) =
        Button(context).apply {
            text = label
            layoutParams = params(size, gravity, x, y)
            // Cancel lifts the key as up does, so a touch taken away by the system does not leave
            // it held.
            setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> press(keyCode, true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> press(keyCode, false)
                }
                // Returning false lets the Button go on handling the touch itself, for its pressed
                // look and clicks, besides sending the key.
                false
            }
        }

    private fun press(keyCode: Int, down: Boolean) {
        webView.dispatchKeyEvent(KeyEvent(if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, keyCode))
    }

    /** Holds or lifts a key, sending it only when its state changes. */
    private fun hold(keyCode: Int, down: Boolean) {
        // in binds tighter than !=, so this asks whether the wanted state differs from the
        // recorded one. A move that keeps a direction held sends nothing more.
        if (down != keyCode in held) {
            if (down) held += keyCode else held -= keyCode
            press(keyCode, down)
        }
    }

    private fun setupJoystick() {
        var dX = 0f
        var dY = 0f
        joystick.setOnTouchListener { view, event ->
            val released = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL
            if (editMode) {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates stay steady while the view moves under the finger.
                    // With translationX 0 and rawX 10, dX is -10, and the finger at rawX 40 then
                    // puts the joystick at 30.
                    dX = view.translationX - event.rawX
                    dY = view.translationY - event.rawY
                } else {
                    view.translationX = event.rawX + dX
                    view.translationY = event.rawY + dY
                }
                if (released) {
                    prefs.edit().putFloat("joystick_x", view.translationX).putFloat("joystick_y", view.translationY).apply()
                }
                return@setOnTouchListener true
            }
            // The knob follows the finger, kept inside the base; past a third of the radius on an
            // axis it holds that direction's key.
            val radius = view.width / 2f
            // event.x is measured from the base's top-left, so subtracting the radius gives the
            // offset from the centre. On release both offsets become 0, which recentres the knob
            // and lifts every held key.
            var x = if (released) 0f else event.x - radius
            var y = if (released) 0f else event.y - radius
            val distance = Math.hypot(x.toDouble(), y.toDouble()).toFloat()
            // Scales the offset onto the rim: with radius 100 and offset (20, 500), distance is
            // about 500.4 and the knob goes to about (4, 99.9).
            if (distance > radius) {
                x *= radius / distance
                y *= radius / distance
            }
            knob.translationX = x
            knob.translationY = y
            // Both axes are checked, so a diagonal holds two keys. With radius 90, x of -40 holds
            // LEFT and x of -20 holds none.
            hold(KeyEvent.KEYCODE_DPAD_LEFT, x < -radius / 3)
            hold(KeyEvent.KEYCODE_DPAD_RIGHT, x > radius / 3)
            hold(KeyEvent.KEYCODE_DPAD_UP, y < -radius / 3)
            hold(KeyEvent.KEYCODE_DPAD_DOWN, y > radius / 3)
            // Consuming the touch keeps the gesture's moves and release coming here.
            true
        }
    }
}
