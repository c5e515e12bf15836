/*
 * Test helpers that play the uni-app runtime's part: its page activity with the page WebView
 * stand-in, and the page's callback.
 */
package com.dravivio

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.feature.internal.sdk.PageWebView
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The page's callback, keeping what the module reports. */
class Recorder : UTSCallback() {
    val events = mutableListOf<List<Any?>>()
    override fun invoke(vararg args: Any?) { events += args.toList() }
}

/** A page activity laid out as the runtime does: a FrameLayout holding a container holding the page WebView. */
class Page(webviewId: String = "page") {
    val controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).create()
    val activity: Activity = controller.get()
    val web = PageWebView(activity, webviewId)

    init {
        activity.setContentView(FrameLayout(activity).apply { addView(FrameLayout(activity).apply { addView(web, -1, -1) }, -1, -1) })
        controller.start().resume().visible()
        idle()
    }
}

fun <T : View> View.all(type: Class<T>): List<T> = buildList {
    if (type.isInstance(this@all)) add(type.cast(this@all))
    if (this@all is ViewGroup) for (i in 0 until childCount) addAll(getChildAt(i).all(type))
}

fun View.described(description: String): View = all(View::class.java).first { it.contentDescription == description }
