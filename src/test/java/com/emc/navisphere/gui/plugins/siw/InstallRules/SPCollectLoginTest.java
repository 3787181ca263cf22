/*
 * Checks two rules that read SP flags. The SPCollect rule reads IsSPCollectRunning and needs the
 * spAddresses root attribute. The login rule is valid only when the root has both engMode and
 * allowRebootlessNDU, and it also reads the NDU flag and the logged-in users. A missing attribute
 * on either SP turns the answer into the warning status 4 instead of a pass or a fail.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SPCollectLoginTest extends RulesTestSupport
{
    private static final String TWO_SPS = "spAddresses=\"127.0.0.1,127.0.0.2\"";
    private static final String ENG = TWO_SPS + " engMode=\"true\" allowRebootlessNDU=\"true\"";

    /**
     * Leaves out each attribute that is passed as null, so a test can model an SP whose flag
     * cannot be read.
     */
    private static String sp(String name, String spCollect, String ndu, String users)
    {
        return object("EV_SPDevice", "Name=\"" + name + "\"" + (spCollect == null ? "" : " IsSPCollectRunning=\"" + spCollect + "\"")
                      + (ndu == null ? "" : " IsNDUInProgress=\"" + ndu + "\"") + (users == null ? "" : " LoggedUsers=\"" + users + "\""));
    }

    /**
     * Puts both SPs after a subsystem at one fixed revision; passing "" for b leaves only SP A.
     */
    private static String sps(String a, String b)
    {
        return subsystem("05.32.000.5.201") + a + b;
    }

    @Test
    public void spCollectRuleFailsOnARunningSPCollectAndWarnsWhenItCannotTell() throws Exception
    {
        // SP B is running an SPCollect, so the rule fails with 3 and names SP B.
        load(TWO_SPS, sps(sp("SP A", "false", null, null), sp("SP B", "true", null, null)));
        assertRule("SPCollectProcessRule", 3, "An SPCollect is running on SP B.");
        load(TWO_SPS, sps(sp("SP A", "false", null, null), sp("SP B", "false", null, null)));
        assertRule("SPCollectProcessRule", 2, "No SPCollect is running: the install can go on.");
        // SP B has no flag, so the rule warns; the message includes the serviceProviderName that
        // RulesTestSupport writes on the root.
        load(TWO_SPS, sps(sp("SP A", "false", null, null), sp("SP B", null, null, null)));
        assertRule("SPCollectProcessRule", 4, "Unable to tell whether an SPCollect is running on SP B.");
        assertRule("SPCollectProcessRule", 4, "contact ACME Service");
        // With one address and only SP A loaded, the rule still warns about SP B.
        load("spAddresses=\"127.0.0.1\"", sps(sp("SP A", "false", null, null), ""));
        assertRule("SPCollectProcessRule", 4, "running on SP B");
        // Without spAddresses the rule gives the general "unable" warning.
        load(sps(sp("SP A", "false", null, null), ""));
        assertRule("SPCollectProcessRule", 4, "Unable to check for a running SPCollect.");
    }

    @Test
    public void activeLoginRuleRunsOnlyInEngineeringModeWithRebootlessNDU() throws Exception
    {
        // An empty LoggedUsers string means no user is logged in.
        String array = sps(sp("SP A", "false", "false", ""), sp("SP B", "false", "false", ""));
        // Either root flag alone leaves the rule not valid.
        load(TWO_SPS + " allowRebootlessNDU=\"true\"", array);
        assertRule("ActiveLoginRule", RuleMgr.RULE_NOT_VALID, null);
        load(TWO_SPS + " engMode=\"true\"", array);
        assertRule("ActiveLoginRule", RuleMgr.RULE_NOT_VALID, null);
        load(ENG, array);
        assertRule("ActiveLoginRule", 2, "No service user is logged in");
        // A new RuleMgr is built from an inline rules document that sets skipCheck on this rule,
        // and engMode is set before the run. The rule then returns 4, "not checked", instead of
        // the 2 it gave on the same SPs.
        mgr = new RuleMgr(mgr.getSubsystemObj(), new ByteArrayInputStream(("<InstallRules><rule id=\"ActiveLoginRule\" "
                + "class=\"" + ActiveLoginRule.class.getName() + "\" skipCheck=\"true\"/></InstallRules>").getBytes(StandardCharsets.UTF_8)));
        mgr.setEngMode(true);
        assertRule("ActiveLoginRule", 4, "not checked");
    }

    @Test
    public void activeLoginRuleFailsOnSPCollectNDUOrTheServiceUser() throws Exception
    {
        // When both SPs are running an SPCollect, the message says "both SPs"; when only one is,
        // it names that SP.
        load(ENG, sps(sp("SP A", "true", "false", ""), sp("SP B", "true", "false", "")));
        assertRule("ActiveLoginRule", 3, "running on both SPs");
        load(ENG, sps(sp("SP A", "false", "false", ""), sp("SP B", "true", "false", "")));
        assertRule("ActiveLoginRule", 3, "An SPCollect is running on SP B");
        load(ENG, sps(sp("SP A", "false", "false", ""), sp("SP B", "false", "true", "")));
        assertRule("ActiveLoginRule", 3, "An NDU is in progress");
        // admin is logged in on both SPs, yet only SP A's other user is asked to log out and SP B
        // is not mentioned, so admin is accepted.
        load(ENG, sps(sp("SP A", "false", "false", "admin, clariion1992"), sp("SP B", "false", "false", "admin")));
        assertRule("ActiveLoginRule", 3, "On SP A: log out the user clariion1992.");
        assertEquals(false, mgr.getRuleMsg("ActiveLoginRule").contains("SP B"));
    }

    @Test
    public void activeLoginRuleWarnsWhenAnSPCannotTell() throws Exception
    {
        // A missing LoggedUsers, IsNDUInProgress or IsSPCollectRunning on either SP each gives 4.
        load(ENG, sps(sp("SP A", "false", "false", ""), sp("SP B", "false", "false", null)));
        assertRule("ActiveLoginRule", 4, "Unable to check the logins");
        load(ENG, sps(sp("SP A", "false", null, ""), sp("SP B", "false", "false", "")));
        assertRule("ActiveLoginRule", 4, "Unable to check the logins");
        load(ENG, sps(sp("SP A", "false", "false", ""), sp("SP B", null, "false", "")));
        assertRule("ActiveLoginRule", 4, "Unable to check the logins");
    }
}
