/*
 * Goes through the first-run screens of the real activity: onboarding with a PIN, locking and
 * unlocking, opening the demo business, and refusing an empty business name. The helpers find
 * nodes by their visible text. waitFor polls for up to ten seconds for text that may appear inside
 * a longer string.
 */
package zw.co.zimbiz.feature

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.zimbiz.MainActivity

/** The app as a new user meets it, through the real activity: onboarding, Home, Lock and unlock. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * hasSetTextAction limits the match to text fields, so a label repeated elsewhere on the page
     * is not picked.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun onboardedOwnerReachesHomeAndUnlocksOnlyWithTheRightPin() {
        waitFor("Start my 30-day trial")
        field("Business name").performTextInput("Rudo's shop")
        field("Owner name").performTextInput("Rudo")
        field("Optional PIN (6+ characters)").performTextInput("123456")
        click("Start my 30-day trial")
        waitFor("Today at a glance")
        rule.onNodeWithContentDescription("Lock").performClick()
        waitFor("Welcome back")
        field("PIN (leave empty if none set)").performTextInput("999999")
        click("Unlock")
        // A wrong PIN keeps the lock screen and shows the error. The field is cleared before the
        // right PIN, so the two entries are not joined.
        waitFor("Incorrect PIN")
        field("PIN (leave empty if none set)").performTextClearance()
        field("PIN (leave empty if none set)").performTextInput("123456")
        click("Unlock")
        waitFor("Today at a glance")
    }

    @Test
    fun demoBusinessReachesHome() {
        waitFor("Explore a fictional demo business")
        click("Explore a fictional demo business")
        waitFor("Today at a glance")
    }

    @Test
    fun emptyBusinessNameIsRefusedWithItsMessage() {
        waitFor("Start my 30-day trial")
        field("Owner name").performTextInput("Rudo")
        click("Start my 30-day trial")
        // With only the owner name given, onboarding stops with this message.
        waitFor("Enter business and owner names")
    }
}
