/*
 * Forwards Timber ERROR and DEBUG messages to Crashlytics as log lines prefixed with the level
 * name, and drops every other priority.
 */
package cz.dalmenex.zmenteto.common

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * A tree which logs important information for crash reporting.
 */
class CrashReportingTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.ERROR || priority == Log.DEBUG) {
            FirebaseCrashlytics.getInstance().log(
                    "${
                        when (priority) {
                            Log.DEBUG -> "DEBUG"
                            Log.ERROR -> "ERROR"
                            else ->{
                                "OTHER"
                            }
                        }
                    }: $message")

            // A throwable logged at one of those two levels is also reported to Crashlytics as a
            // non-fatal exception.
            t?.let { FirebaseCrashlytics.getInstance().recordException(t) }
        }
    }
}
