/*
 * The start example: plays the uni-app runtime's part under Robolectric. It boots the app from its
 * manifest, opens a page activity holding a page WebView, and prints what the app's plug-ins see.
 * Run it with the README's start command.
 */
package com.dravivio.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import io.dcloud.feature.internal.sdk.PageWebView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uts.sdk.modules.qmgsDanmakuInput.hideDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.prepareDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.releaseDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.showDanmakuInputByJs

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        println("application: " + RuntimeEnvironment.getApplication().javaClass.name)
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val web = PageWebView(page, "page")
        page.setContentView(FrameLayout(page).apply { addView(FrameLayout(page).apply { addView(web, -1, -1) }, -1, -1) })
        println("UTSAndroid.getAppContext(): " + UTSAndroid.getAppContext()?.javaClass?.name)
        println("UTSAndroid.getUniActivity() is the page: " + (UTSAndroid.getUniActivity() === page))
        danmaku()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) = println("$name event: " + args.toList())
    }

    private fun View.described(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first()

    private fun danmaku() {
        prepareDanmakuInputByJs("player", callback("danmaku"))
        showDanmakuInputByJs("player", "session-1", "great  \n scene ", true, false, 1)
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        println("danmaku sheet showing: " + sheet.isShowing)
        sheet.window!!.decorView.described("发送弹幕").performClick()
        hideDanmakuInputByJs("player", "session-1", true)
        releaseDanmakuInputByJs("player")
        idle()
        println("danmaku sheet showing: " + sheet.isShowing)
    }
}
