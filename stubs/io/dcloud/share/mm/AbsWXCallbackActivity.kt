/*
 * Stand-in for the uni-app runtime's WeChat callback activity. WeChat is not here, so there is
 * nothing to hand on: it finishes.
 */
package io.dcloud.share.mm

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
