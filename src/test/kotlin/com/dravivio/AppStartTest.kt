/*
 * Checks that the app starts as QmgsApplication from the manifest and that UTSAndroid hands
 * plug-ins that context. It also checks that the current uni activity is whichever activity was
 * last set up.
 */
package com.dravivio

import android.app.Activity
import com.dravivio.android.QmgsApplication
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun bootsFromManifestAndHandsContextAndPageToPlugins() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is QmgsApplication)
        val page = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(app, UTSAndroid.getAppContext())
        assertSame(page.get(), UTSAndroid.getUniActivity())
        // Destroying the activity must clear getUniActivity to null.
        page.destroy()
        assertSame(null, UTSAndroid.getUniActivity())
    }
}
