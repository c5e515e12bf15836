/*
 * Stand-in for the uni-app runtime's UTSAndroid (the runtime is not here). It answers the
 * application context and the page activity on top, both learned by DCloudApplication.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    internal var appContext: Context? = null
    /** Live activities, the most recently resumed last. */
    internal val activities = LinkedHashSet<Activity>()

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = activities.lastOrNull()
}
