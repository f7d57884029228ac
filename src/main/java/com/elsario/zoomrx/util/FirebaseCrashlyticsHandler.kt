/*
 * Forwards the user id, custom keys, log messages and exceptions unchanged to a
 * FirebaseCrashlytics instance, through open methods that callers can override.
 */
package com.elsario.zoomrx.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

open class FirebaseCrashlyticsHandler (private val mFirebaseCrashlytics: FirebaseCrashlytics) {
    open fun setUserId(userId: String) {
        mFirebaseCrashlytics.setUserId(userId)
    }
    open fun setCustomKey(key: String, value: Long) {
        mFirebaseCrashlytics.setCustomKey(key, value)
    }

    open fun setCustomKey(key: String, value: String) {
        mFirebaseCrashlytics.setCustomKey(key, value)
    }

    open fun log(message:String) {
        mFirebaseCrashlytics.log(message)
    }

    open fun recordException(throwable:Throwable) {
        mFirebaseCrashlytics.recordException(throwable)
    }

    /**
     * Kotlin picks this overload for any Exception argument; both overloads record the same way.
     */
    open fun recordException(exception:Exception) {
        mFirebaseCrashlytics.recordException(exception)
    }
}
