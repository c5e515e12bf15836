/*
 * Stand-in for the uni-app runtime's SDK entry: it answers the page WebViews that are shown, by
 * their webview id.
 */
package io.dcloud.feature.internal.sdk

import android.webkit.WebView

/** The runtime's wrapper of a page WebView. */
interface IWebview {
    fun obtainWebview(): WebView
}

object SDK {
    private const val APP_ID = "com.dravivio.app"
    internal val pages = LinkedHashMap<String, IWebview>()

    fun obtainCurrentRunnbingAppId(): String = APP_ID

    fun obtainWebview(appId: String, webviewId: String): IWebview? = if (appId == APP_ID) pages[webviewId] else null

    fun obtainAllIWebview(): List<IWebview> = pages.values.toList()
}
