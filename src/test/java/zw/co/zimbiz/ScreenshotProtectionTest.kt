/*
 * Drives MainActivity through a Compose test rule under Robolectric. It opens the demo business
 * and checks that the window carries FLAG_SECURE once the dashboard shows. It then taps "Block
 * screenshots" under More and waits for the flag to clear. The flag is read straight from the
 * window attributes, so the test holds whichever code sets or clears it.
 */
package zw.co.zimbiz

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity blocks screenshots while the business's "Block screenshots" setting is on. */
@RunWith(RobolectricTestRunner::class)
class ScreenshotProtectionTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Infix `and` binds tighter than `!=`, so this masks the window flags with FLAG_SECURE and
     * reports whether that bit is set.
     */
    private fun secure() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun turningBlockScreenshotsOffClearsTheSecureFlag() {
        rule.onNodeWithText("Explore a fictional demo business").performScrollTo().performClick()
        // Polls for up to 10 000 ms until the dashboard heading is in the semantics tree, because
        // the demo business opens after the click returns.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Today at a glance").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(secure())
        // onFirst picks the first match where the "More" label can appear on more than one node.
        rule.onAllNodesWithText("More").onFirst().performClick()
        rule.onNodeWithText("Block screenshots").performScrollTo().performClick()
        // Polls instead of asserting at once, because the flag is only checked after the setting
        // change has had time to reach the window.
        rule.waitUntil(10_000) { !secure() }
    }
}
