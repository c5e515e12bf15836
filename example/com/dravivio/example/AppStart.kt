/*
 * The start example: plays the uni-app runtime's part under Robolectric. It boots the app from its
 * manifest, opens a page activity holding a page WebView, and prints what the app's plug-ins see.
 * Run it with the README's start command.
 */
package com.dravivio.example

import android.app.Activity
import android.widget.FrameLayout
import io.dcloud.feature.internal.sdk.PageWebView
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        println("application: " + RuntimeEnvironment.getApplication().javaClass.name)
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val web = PageWebView(page, "page")
        page.setContentView(FrameLayout(page).apply { addView(FrameLayout(page).apply { addView(web, -1, -1) }, -1, -1) })
        println("UTSAndroid.getAppContext(): " + UTSAndroid.getAppContext()?.javaClass?.name)
        println("UTSAndroid.getUniActivity() is the page: " + (UTSAndroid.getUniActivity() === page))
    }
}
