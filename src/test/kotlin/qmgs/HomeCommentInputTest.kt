/*
 * Exercises the home comment input bar, a native editor that the page mounts for an element id,
 * through its JS-facing functions in a Robolectric activity. Mount adds the bar and reports ready,
 * or unavailable if the element never appears; update sets reply target, busy state, server draft
 * and revision; focus, draft and release act on the bar afterwards. Each callback event is four
 * strings: a name, a value, and the target and revision from the last update. Calls naming an id
 * other than the mounted one change nothing.
 */
package qmgs

import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dravivio.Page
import com.dravivio.Recorder
import com.dravivio.all
import com.dravivio.idle
import com.dravivio.idleFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.qmgsHomeCommentInput.focusHomeCommentInputByJs
import uts.sdk.modules.qmgsHomeCommentInput.mountHomeCommentInputByJs
import uts.sdk.modules.qmgsHomeCommentInput.releaseHomeCommentInputByJs
import uts.sdk.modules.qmgsHomeCommentInput.setHomeCommentDraftByJs
import uts.sdk.modules.qmgsHomeCommentInput.updateHomeCommentInputByJs

@RunWith(RobolectricTestRunner::class)
class HomeCommentInputTest {
    private val page = Page()
    private val callback = Recorder()
    /**
     * edit and send are looked up again on every read; send is the one TextView whose label starts
     * with 发送.
     */
    private val window get() = page.activity.window
    private val edit get() = window.decorView.all(EditText::class.java).single()
    private val send get() = window.decorView.all(TextView::class.java).single { it.text.startsWith("发送") }
    /**
     * Keeps only the adjust bits of the soft input mode, dropping the state bits.
     */
    private val adjust get() = window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST

    /**
     * The element's 56 is its height in CSS pixels; the bar's row is sized from it.
     */
    private fun mount(id: String = "dock", draft: String = "") {
        page.web.elements[id] = 56
        mountHomeCommentInputByJs(id, "page", draft, callback)
        idle()
    }

    @Test fun mountUpdateFocusTypeSendBlurRelease() {
        // While mounted the window is switched from ADJUST_RESIZE to ADJUST_NOTHING, and release
        // puts ADJUST_RESIZE back.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        mount(draft = "hi")
        assertEquals(listOf(listOf("ready", "", "", "")), callback.events)
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, adjust)
        val row = edit.parent.parent.parent as View
        // 56 CSS pixels scaled by the web view's width over its innerWidth, within half a pixel.
        assertEquals(56 * page.web.width / page.web.innerWidth, row.layoutParams.height.toDouble(), 0.5)
        // Target t1 named Ann, not busy, no server draft, revision r1; the named target shows as a
        // visible reply label.
        updateHomeCommentInputByJs("dock", "t1", "Ann", false, "", "r1", 1)
        idle()
        assertTrue(window.decorView.all(TextView::class.java).any { it.text == "回复 Ann" && it.isShown })
        // A draft set from JS reports nothing: the only draft event is xy, after typing y. Focus
        // and blur echo their third argument.
        setHomeCommentDraftByJs("dock", "x")
        focusHomeCommentInputByJs("dock", true, "7")
        idle()
        edit.append("y")
        send.performClick()
        // Sending disables the editor.
        assertFalse(edit.isEnabled)
        focusHomeCommentInputByJs("dock", false, "8")
        idle()
        assertEquals(
            listOf(listOf("focus", "7", "t1", "r1"), listOf("draft", "xy", "t1", "r1"), listOf("send", "xy", "t1", "r1"), listOf("blur", "8", "t1", "r1")),
            callback.events.drop(1),
        )
        releaseHomeCommentInputByJs("dock")
        idle()
        assertTrue(window.decorView.all(EditText::class.java).isEmpty())
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust)
    }

    @Test fun newRevisionReplacesDraftAndRepeatedUpdateKeepsTypedText() {
        // Revision r1 sent twice replaces the draft only the first time, keeping what was typed
        // since; r2 replaces it again, here with empty text. Neither replacement reports a draft
        // event, so the last event is still the typed text tagged r1.
        mount(draft = "old")
        updateHomeCommentInputByJs("dock", "t1", "", false, "server", "r1", 1)
        idle()
        assertEquals("server", edit.text.toString())
        edit.setText("typed")
        updateHomeCommentInputByJs("dock", "t1", "", false, "server", "r1", 1)
        idle()
        assertEquals("typed", edit.text.toString())
        updateHomeCommentInputByJs("dock", "t1", "", false, "", "r2", 1)
        idle()
        assertEquals("", edit.text.toString())
        assertEquals(listOf("draft", "typed", "t1", "r1"), callback.events.last())
    }

    @Test fun busyDisablesSendAndBlankSendOnlyRefocuses() {
        mount()
        // Send with empty text sends nothing and only reports focus with value 0.
        send.performClick()
        idle()
        assertEquals(listOf("focus", "0", "", ""), callback.events.last())
        edit.setText("text")
        // Busy true disables send, so the next click reports no send; busy false enables it again.
        updateHomeCommentInputByJs("dock", "", "", true, "", "", 1)
        idle()
        assertFalse(send.isEnabled)
        send.performClick()
        assertTrue(callback.events.none { it[0] == "send" })
        updateHomeCommentInputByJs("dock", "", "", false, "", "", 1)
        idle()
        send.performClick()
        assertEquals(listOf("send", "text", "", ""), callback.events.last())
    }

    @Test fun keyboardSendKeySends() {
        mount()
        edit.setText("hi")
        val info = EditorInfo()
        val connection = edit.onCreateInputConnection(info)!!
        // The editor keeps an enter action, and performing that action sends like the button does.
        assertEquals(0, info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION)
        connection.performEditorAction(info.imeOptions and EditorInfo.IME_MASK_ACTION)
        assertEquals(listOf("send", "hi", "", ""), callback.events.last())
    }

    @Test fun callsForAnotherIdAreIgnored() {
        mount()
        // All three calls name other, so the mounted dock keeps empty text and stays enabled.
        updateHomeCommentInputByJs("other", "t9", "", true, "gone", "r9", 1)
        setHomeCommentDraftByJs("other", "gone")
        releaseHomeCommentInputByJs("other")
        idle()
        assertEquals("", edit.text.toString())
        assertTrue(edit.isEnabled)
    }

    @Test fun pageWithoutFooterIsUnavailableAfterEightTries() {
        // No element named missing exists. Through 7 × 120 ms nothing is reported; 1000 ms later
        // exactly one unavailable has arrived and the page has run 8 scripts, one per lookup try.
        mountHomeCommentInputByJs("missing", "page", "", callback)
        idleFor(120L * 7)
        assertTrue(callback.events.isEmpty())
        idleFor(1000)
        assertEquals(listOf(listOf("unavailable", "", "", "")), callback.events)
        assertEquals(8, page.web.scripts.size)
    }

    @Test fun mountWithoutPageActivityThrows() {
        // With the activity destroyed, mount throws at once.
        page.controller.destroy()
        assertTrue(runCatching { mountHomeCommentInputByJs("dock", "page", "", callback) }.isFailure)
    }
}
