/*
 * Tests the app's own Android classes against providers and activities played by Robolectric. The
 * image picker test follows a full round trip: open from a page, launch the picker activity,
 * answer its document request, and read the JSON that arrives on the main thread. It then checks
 * the cache copies and the error codes. The invite referrer tests vary the installer package and
 * the AppGalleryProvider rows, and further tests cover the privacy button's text colors and the
 * WeChat callback activities.
 */
package com.dravivio

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import com.dravivio.android.PrivacyButton
import com.dravivio.app.wxapi.WXEntryActivity
import com.dravivio.app.wxapi.WXPayEntryActivity
import com.dravivio.invite.InviteInstallReferrer
import com.dravivio.media.ImageDocumentPicker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppClassesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Waits for a result that a worker thread posts to the main thread. */
    private fun <T> await(result: () -> T?): T? {
        // Polls up to 200 times, idling the main looper and then sleeping 10 ms, so it gives up
        // after about 2 seconds and returns null.
        repeat(200) { idle(); result()?.let { return it }; Thread.sleep(10) }
        return null
    }

    private fun pick(count: Int, maxBytes: Long, vararg documents: Uri, resultCode: Int = Activity.RESULT_OK): Pair<String, JSONObject?> {
        val page = Page().activity
        var json: String? = null
        val id = ImageDocumentPicker.open(page, count, maxBytes) { json = it }
        idle()
        // The picker is built from the intent the page started, so open() must have run and the
        // looper must have idled before this line.
        val picker = Robolectric.buildActivity(ImageDocumentPicker::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // The request allows multiple documents only when count is above 1.
        assertEquals(count > 1, request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val data = Intent().apply {
            // Every document goes into the result's ClipData, even a single one, with the first as
            // the clip's root item.
            clipData = ClipData.newRawUri("", documents[0]).also { clip -> documents.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
        }
        shadowOf(picker).receiveResult(request.intent, resultCode, data)
        assertTrue(picker.isFinishing)
        // Returns the picker id together with the parsed result, or null if no JSON arrived within
        // await's limit.
        return id to await { json }?.let(::JSONObject)
    }

    private fun documents() = Robolectric.setupContentProvider(DocumentsProvider::class.java, DocumentsProvider.AUTHORITY)

    @Test fun pickedImagesAreCopiedToTheCacheAndReportedOnce() {
        val docs = documents()
        val (id, result) = pick(2, 1_000, docs.add("a.png", ByteArray(10) { 1 }), docs.add("b.jpg", ByteArray(20) { 2 }))
        val files = result!!.getJSONArray("files")
        val copies = List(2) { File(Uri.parse(files.getJSONObject(it).getString("tempFilePath")).path!!) }
        assertEquals(listOf(10L, 20L), List(2) { files.getJSONObject(it).getLong("size") })
        // The copies go into cacheDir/qmgs-selected-images, keep each document's extension and
        // hold the same bytes.
        assertEquals(File(app.cacheDir, "qmgs-selected-images"), copies[0].parentFile)
        assertTrue(copies[0].name.endsWith(".png") && copies[1].name.endsWith(".jpg"))
        assertEquals(ByteArray(20) { 2 }.toList(), copies[1].readBytes().toList())
        ImageDocumentPicker.discard(id, files.getJSONObject(0).getString("tempFilePath"))
        assertFalse(copies[0].exists())
        // After discard has removed one copy, cancel removes the copy that remains under the same
        // id.
        ImageDocumentPicker.cancel(id)
        assertFalse(copies[1].exists())
    }

    @Test fun pickerErrorsAndLimits() {
        val docs = documents()
        val image = docs.add("c.png", ByteArray(50))
        assertEquals("cancel", pick(1, 100, image, resultCode = Activity.RESULT_CANCELED).second!!.getString("error"))
        // Two documents against a count of 1 gives "count". A .txt file is typed text/plain,
        // giving "type", and a 50-byte image against a 49-byte limit gives "size".
        assertEquals("count", pick(1, 100, image, image).second!!.getString("error"))
        assertEquals("type", pick(1, 100, docs.add("d.txt", ByteArray(5))).second!!.getString("error"))
        assertEquals("size", pick(1, 49, image).second!!.getString("error"))
        // None of the failed picks leaves a copy in the cache folder.
        assertTrue(File(app.cacheDir, "qmgs-selected-images").listFiles()!!.isEmpty())
        val page = Page().activity
        // Count 0 or 5, maxBytes 0, or maxBytes one above 104,857,600 (100 × 1024 × 1024) each
        // make open() throw invalid_limits.
        for ((count, maxBytes) in listOf(0 to 1L, 5 to 1L, 1 to 0L, 1 to 104_857_601L)) {
            assertEquals("invalid_limits", runCatching { ImageDocumentPicker.open(page, count, maxBytes) { } }.exceptionOrNull()?.message)
        }
    }

    private fun referrer(installer: String?): String? {
        app.packageManager.setInstallerPackageName(app.packageName, installer)
        // The "none" sentinel separates no answer yet from an answer of null. await then receives
        // "null" for a null answer, so its polling can stop.
        var answer: String? = "none"
        InviteInstallReferrer.read(app) { answer = it }
        return await { answer.takeIf { it != "none" } ?: if (answer == null) "null" else null }
    }

    @Test fun inviteReferrerComesFromAppGalleryRow() {
        AppGalleryProvider.referrers[app.packageName] = "invite-42"
        Robolectric.setupContentProvider(AppGalleryProvider::class.java, "com.huawei.appmarket.commondata")
        assertEquals("invite-42", referrer("com.huawei.appmarket"))
        // A Play Store installer gives a null referrer even though AppGalleryProvider holds a row
        // for the package.
        assertEquals("null", referrer("com.android.vending"))
        // With five columns instead of six, the reader reports "unavailable" rather than reading
        // the last column.
        AppGalleryProvider.columns = 5
        assertEquals("unavailable", referrer("com.huawei.appmarket"))
        AppGalleryProvider.columns = 6
        AppGalleryProvider.referrers.clear()
        assertEquals("null", referrer("com.huawei.appmarket"))
    }

    @Test fun inviteReferrerIsUnavailableWithoutAppGalleryProvider() {
        // With no provider registered under the AppGallery authority, the answer is "unavailable".
        assertEquals("unavailable", referrer("com.huawei.appmarket"))
    }

    @Test fun privacyButtonKeepsItsInflatedColors() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.textColor, "@android:color/primary_text_dark").build()
        val button = PrivacyButton(Page().activity, attrs)
        val colors = button.textColors
        assertTrue(colors.isStateful)
        button.setTextColor(Color.RED)
        // Setting a plain color leaves the stateful ColorStateList from inflation in place.
        assertSame(colors, button.textColors)
    }

    @Test fun weChatCallbacksStartFromTheManifestAndFinishUnpaid() {
        for (type in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
            assertTrue(app.packageManager.getActivityInfo(ComponentName(app, type), 0).exported)
            val activity = Robolectric.buildActivity(type, Intent().setComponent(ComponentName(app, type))).setup().get()
            // Both activities are exported, and each finishes as soon as it is set up from an
            // explicit intent.
            assertTrue(activity.isFinishing)
        }
        val pay = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).resultCode)
    }
}
