/*
 * Drives the danmaku input sheet through its JS entry points on a live Page and records every
 * event as [session, kind, text]. Each test prepares its own owner and ends with release and
 * idle(). The tests cover the send gate, the text cap, emoji insertion, the toggle, tap-outside
 * close, stale or unknown calls, a second owner taking over, and prepare failing without a page
 * activity.
 */
package qmgs

import android.app.Dialog
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.dravivio.Recorder
import com.dravivio.all
import com.dravivio.described
import com.dravivio.idle
import com.dravivio.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import uts.sdk.modules.qmgsDanmakuInput.hideDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.prepareDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.releaseDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.showDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.supportsDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.updateDanmakuInputByJs

@RunWith(RobolectricTestRunner::class)
class DanmakuInputTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh page activity, which
     * prepare needs.
     */
    private val page = Page()
    private val callback = Recorder()

    private fun show(owner: String, session: String, draft: String = "", enabled: Boolean = true): Dialog {
        showDanmakuInputByJs(owner, session, draft, enabled, false, 1)
        idle()
        // idle() must run first so the latest dialog is the sheet this call showed.
        return ShadowDialog.getLatestDialog()
    }

    /**
     * single() fails if the sheet holds zero or several EditTexts.
     */
    private val Dialog.edit get() = window!!.decorView.all(EditText::class.java).single()

    @Test fun showTypeSendUpdateHideRelease() {
        assertTrue(supportsDanmakuInputByJs())
        prepareDanmakuInputByJs("player", callback)
        val sheet = show("player", "s1", "hi")
        assertTrue(sheet.isShowing)
        assertEquals("hi", sheet.edit.text.toString())
        sheet.edit.setText("a\n\n b ")
        sheet.window!!.decorView.described("发送弹幕").performClick()
        // Sending first reports the raw text as a draft, then sends it with whitespace collapsed
        // and trimmed: "a\n\n b " becomes "a b".
        assertEquals(listOf(listOf("s1", "draft", "a\n\n b "), listOf("s1", "send", "a b")), callback.events)
        // The field is disabled after a send until an update re-enables it.
        assertFalse(sheet.edit.isEnabled)
        updateDanmakuInputByJs("player", "s1", true, false, 1)
        idle()
        assertTrue(sheet.edit.isEnabled)
        hideDanmakuInputByJs("player", "s1", true)
        idle()
        assertFalse(sheet.isShowing)
        assertEquals(2, callback.events.size)
        releaseDanmakuInputByJs("player")
        idle()
    }

    @Test fun sendGateHoldsUntilUpdateAndSkipsBlankText() {
        prepareDanmakuInputByJs("gate", callback)
        // A draft of only whitespace sends nothing.
        val edit = show("gate", "s1", "  \n ").edit
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertTrue(callback.events.isEmpty())
        edit.setText("one")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND)
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND)
        updateDanmakuInputByJs("gate", "s1", true, true, 1)
        idle()
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // Of the three sends of "one", only the first goes through. The repeat is blocked, and so
        // is the send after an update whose fourth argument is true.
        assertEquals(1, callback.events.count { it[1] == "send" })
        updateDanmakuInputByJs("gate", "s1", true, false, 1)
        idle()
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // An update whose fourth argument is false lets the next send through.
        assertEquals(2, callback.events.count { it[1] == "send" })
        releaseDanmakuInputByJs("gate")
        idle()
    }

    @Test fun fieldCapsAtFortyCodePointsAndEmojiInsertAtCursor() {
        prepareDanmakuInputByJs("cap", callback)
        val sheet = show("cap", "s1")
        sheet.edit.setText("😀".repeat(45))
        // Forty-five emoji are cut to 40 code points, which is 80 UTF-16 chars.
        assertEquals(40, sheet.edit.text.toString().let { it.codePointCount(0, it.length) })
        sheet.edit.setText("ab")
        sheet.edit.setSelection(1)
        sheet.window!!.decorView.described("表情 🔥").performClick()
        // The 🔥 button inserts at the cursor, between "a" and "b".
        assertEquals("a🔥b", sheet.edit.text.toString())
        releaseDanmakuInputByJs("cap")
        idle()
    }

    @Test fun toggleOnlyReportsUntilUpdateChangesIt() {
        prepareDanmakuInputByJs("toggle", callback)
        val sheet = show("toggle", "s1", enabled = true)
        val toggle = sheet.window!!.decorView.described("关闭弹幕")
        toggle.performClick()
        toggle.performClick()
        // While enabled, each toggle click reports "disable" with empty text but does not flip the
        // toggle. Only an update changes what the next click reports.
        assertEquals(listOf(listOf("s1", "disable", ""), listOf("s1", "disable", "")), callback.events)
        updateDanmakuInputByJs("toggle", "s1", false, false, 1)
        idle()
        toggle.performClick()
        assertEquals(listOf("s1", "enable", ""), callback.events.last())
        releaseDanmakuInputByJs("toggle")
        idle()
    }

    @Test fun tapOutsideClosesWithDraftAndStaleCallsAreIgnored() {
        prepareDanmakuInputByJs("a", callback)
        val sheet = show("a", "s1", "draft")
        showDanmakuInputByJs("never-prepared", "x", "", true, false, 1)
        updateDanmakuInputByJs("a", "stale", true, true, 1)
        hideDanmakuInputByJs("a", "stale", true)
        idle()
        assertTrue(sheet.isShowing)
        assertTrue(sheet.edit.isEnabled)
        // Showing for an unprepared owner and calling with a stale session leave the sheet as it
        // was and open no new dialog.
        assertEquals(sheet, ShadowDialog.getLatestDialog())
        // A click on the content's first child acts as a tap outside. It closes the sheet and
        // reports "close" with the current draft.
        sheet.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        assertFalse(sheet.isShowing)
        assertEquals(listOf(listOf("s1", "close", "draft")), callback.events)
        releaseDanmakuInputByJs("a")
        idle()
    }

    @Test fun secondOwnerShowClosesTheFirst() {
        prepareDanmakuInputByJs("first", callback)
        prepareDanmakuInputByJs("second", callback)
        val first = show("first", "s1", "one")
        val second = show("second", "s2")
        assertFalse(first.isShowing)
        assertTrue(second.isShowing)
        // Showing the second owner's sheet closes the first and reports its draft "one".
        assertEquals(listOf(listOf("s1", "close", "one")), callback.events)
        releaseDanmakuInputByJs("first")
        releaseDanmakuInputByJs("second")
        idle()
    }

    @Test fun prepareWithoutPageActivityThrows() {
        // Destroying the page activity before prepare leaves no page activity for it.
        page.controller.destroy()
        val error = runCatching { prepareDanmakuInputByJs("none", callback) }.exceptionOrNull()
        assertEquals("danmaku_input_unavailable", error?.message)
    }
}
