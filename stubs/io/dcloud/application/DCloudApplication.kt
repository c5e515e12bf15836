/*
 * Stand-in for the uni-app runtime's Application base class. The stand-in runtime learns here what
 * UTSAndroid answers: the application context and the live page activities.
 */
package io.dcloud.application

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.dcloud.feature.internal.sdk.SDK
import io.dcloud.uts.UTSAndroid

open class DCloudApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        UTSAndroid.appContext = applicationContext
        UTSAndroid.activities.clear()
        SDK.pages.clear()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, saved: Bundle?) { UTSAndroid.activities += activity }
            override fun onActivityResumed(activity: Activity) {
                UTSAndroid.activities -= activity
                UTSAndroid.activities += activity
            }
            override fun onActivityDestroyed(activity: Activity) { UTSAndroid.activities -= activity }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
        })
    }
}
