/*
 * Checks plan rules on Business values built against one fixed time. A trial counts from started,
 * and paid plans count from licenceUntil. A trial is still active 32 days after starting but not
 * after 34. A paid licence is still active 2 days past its end but not 4. Feature access follows
 * the plan, and a lapsed licence loses backup but keeps export. Plans.apply is checked for
 * upgrades, same-plan renewals and downgrades.
 */
package zw.co.zimbiz.core.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import zw.co.zimbiz.core.model.Business

class PlanGatesTest {
    /**
     * Read once per test instance, so every date in a test is measured from the same instant.
     */
    private val now = System.currentTimeMillis()
    private fun business(plan: String, until: Long = 0, started: Long = now) =
        Business(name = "Shop", owner = "Rudo", plan = plan, licenceUntil = until, started = started)

    @Test
    fun trialAndLicenceRunOutAfterTheirGrace() {
        assertTrue(Rules.active(business("Trial", started = now - 32 * DAY), now))
        assertFalse(Rules.active(business("Trial", started = now - 34 * DAY), now))
        assertTrue(Rules.active(business("Starter", until = now - 2 * DAY), now))
        assertFalse(Rules.active(business("Starter", until = now - 4 * DAY), now))
    }

    @Test
    fun featuresFollowThePlanAndExportNeverLocks() {
        assertFalse(Entitlements.allows(business("Trial"), Feature.STAFF))
        assertTrue(Entitlements.allows(business("Trial"), Feature.DOCUMENTS))
        assertFalse(Entitlements.allows(business("Starter", until = now + DAY), Feature.DOCUMENTS))
        assertTrue(Entitlements.allows(business("Business", until = now + DAY), Feature.STAFF))
        val lapsed = business("Business", until = now - 10 * DAY)
        assertFalse(Entitlements.allows(lapsed, Feature.BACKUP))
        assertTrue(Entitlements.allows(lapsed, Feature.EXPORT))
    }

    @Test
    fun applyingAPlanNeverWeakensOrShortensTheLicence() {
        val starter = business("Starter", until = now + 10 * DAY)
        // Upgrading to Business takes both the new plan and its end date, here 5 days ahead rather
        // than the existing 10.
        assertEquals("Business" to now + 5 * DAY, Plans.apply(starter, "Business", now + 5 * DAY, now).let { it.plan to it.licenceUntil })
        // Renewing the same plan keeps the later end date, 10 days rather than 3.
        assertEquals(now + 10 * DAY, Plans.apply(starter, "Starter", now + 3 * DAY, now).licenceUntil)
        val strong = business("Business", until = now + 10 * DAY)
        // An active Business licence is returned unchanged when Starter is applied, even with a
        // longer term.
        assertEquals(strong, Plans.apply(strong, "Starter", now + 30 * DAY, now))
        // Once the Business licence has lapsed, Starter replaces it.
        assertEquals("Starter", Plans.apply(business("Business", until = now - DAY), "Starter", now + 30 * DAY, now).plan)
    }
}
