/*
 * Checks install rules that are chosen by the array's revision string or by its count of SPs, then
 * calls RuleUtilities.compareRevisions directly. Each rule test shows either a status with its
 * message, or RULE_NOT_VALID when the array falls outside the rule's range.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;

import org.junit.Test;

public class RevisionRulesTest extends RulesTestSupport
{
    private static final String SP = "<object class=\"EV_SPDevice\" Name=\"SP A\"/>";

    @Test
    public void specialConditionsWarnWhetherAixIsSupported() throws Exception
    {
        // The second revision field, 26 or 24, picks one of the two warning texts. A subsystem
        // with no Revision at all still gets status 4, with the "Unable to check" text.
        load(subsystem("03.26.000.5.011"));
        assertRule("SpecialConditionsRule", 4, "AIX hosts are supported");
        load(subsystem("03.24.000.5.011"));
        assertRule("SpecialConditionsRule", 4, "AIX hosts are not supported");
        load("<object class=\"EV_Subsystem\" Name=\"APM1\"/>");
        assertRule("SpecialConditionsRule", 4, "Unable to check");
    }

    @Test
    public void multiplePackagesRunOnlyWhenTheFlareRevisionIsTooLow() throws Exception
    {
        // A second field of 28 makes the rule run and fail; 29 makes it not valid.
        load(subsystem("04.28.000.5.704"));
        assertRule("MultiplePackageCompatibilityRule", 3, "one package at a time");
        load(subsystem("04.29.000.5.001"));
        assertRule("MultiplePackageCompatibilityRule", RuleMgr.RULE_NOT_VALID, null);
    }

    @Test
    public void managementServerR26RuleFailsOnlyOnRelease26() throws Exception
    {
        // Both revisions have 26 in the second field, yet only the one starting with 03 runs, so
        // the rule depends on the first field too.
        load(subsystem("03.26.000.5.011"));
        assertRule("ManagementServerR26Rule", 3, "management server");
        load(subsystem("04.26.000.5.011"));
        assertRule("ManagementServerR26Rule", RuleMgr.RULE_NOT_VALID, null);
    }

    @Test
    public void notificationRuleWarnsWithoutMessage() throws Exception
    {
        // assertRule skips the message check when msgPart is null, so the assertNull on the
        // following line is what proves the message is empty.
        load(subsystem("05.32.000.5.201"));
        assertRule("NotificationRule", 4, null);
        assertNull(mgr.getRuleMsg("NotificationRule"));
    }

    @Test
    public void disruptiveUpgradeWarnsOnASingleSp() throws Exception
    {
        // One SP object makes the rule warn; two make it not valid.
        load(subsystem("05.32.000.5.201") + SP);
        assertRule("DisruptiveUpgradeRule", 4, null);
        load(subsystem("05.32.000.5.201") + SP + SP);
        assertRule("DisruptiveUpgradeRule", RuleMgr.RULE_NOT_VALID, null);
    }

    @Test
    public void revisionsCompareByNumericFields() throws Exception
    {
        // As these cases show, 1 means equal, 2 means the first is lower, 3 means the first is
        // higher, and -1 covers a non-numeric field or a null side. "1.2" against "1.2.0" counts
        // as equal, and "1.2.9" against "1.10" gives 2 because 2 < 10 as numbers.
        assertEquals(1, RuleUtilities.compareRevisions("1.2", "1.2.0"));
        assertEquals(2, RuleUtilities.compareRevisions("1.2.9", "1.10"));
        assertEquals(3, RuleUtilities.compareRevisions("1.2.1", "1.2"));
        assertEquals(-1, RuleUtilities.compareRevisions("1.x", "1.2"));
        assertEquals(-1, RuleUtilities.compareRevisions(null, "1.2"));
        // FLARE revisions: the platform digit is skipped, and a shorter second revision is a prefix
        assertEquals(1, RuleUtilities.compareRevisions("04.30.000.5.525", "04.30.000.7.525", true, true));
        assertEquals(1, RuleUtilities.compareRevisions("04.30.000.5.525", "04.30", true, true));
        // With all other fields equal, 525 against 526 in the last field gives 2, first is lower.
        assertEquals(2, RuleUtilities.compareRevisions("04.30.000.5.525", "04.30.000.5.526", true, true));
    }
}
