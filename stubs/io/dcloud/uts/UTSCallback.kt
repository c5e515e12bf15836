/*
 * Stand-in for the uni-app runtime's UTSCallback: the page hands one in, and the modules cache
 * their bridge function in fnJS.
 */
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}
