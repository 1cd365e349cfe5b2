/*
 * Feeds CrashReportingTree one line at each of four priorities and reads back what ShadowLog
 * captured under the Crashlytics tag.
 */
package cz.dalmenex.zmenteto.common

import cz.dalmenex.zmenteto.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Release builds hand ERROR and DEBUG lines and their throwables to Crashlytics only. */
@RunWith(RobolectricTestRunner::class)
class CrashReportingTreeTest : AppTest() {

    @Test
    fun sendsErrorAndDebugLinesAndDropsOthers() {
        val failure = IllegalStateException("boom")
        CrashReportingTree().run {
            e(failure, "send failed")
            d("token refreshed")
            i(IllegalArgumentException("ignored"), "ignored")
            w("ignored too")
        }
        val logged = ShadowLog.getLogsForTag("Crashlytics")
        // Only each message's first line is compared. The error yields its line plus a Recorded
        // exception entry, and the info and warn calls leave nothing.
        assertEquals(listOf("ERROR: send failed", "Recorded exception", "DEBUG: token refreshed"), logged.map { it.msg.lines().first() })
        assertEquals(failure, logged[1].throwable)
    }
}
