/*
 * Tests the domain master rule and the enclosure firmware upgrade rule. The domain cases combine
 * the local SP settings, an optional domain whose system runs a given release and the selected
 * target package, and vary the master's release, the login scope and the master address. The
 * enclosure cases toggle one subsystem attribute.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import org.junit.Test;

public class DomainAndEnclosureRulesTest extends RulesTestSupport
{
    /**
     * The selected package sets the target release to 05.32.000.5.201.
     */
    private static final String TARGET = "<selected>" + object("EV_NDUSoftwarePackage",
            "Name=\"FLARE-Operating-Environment\" Revision=\"05.32.000.5.201\"") + "</selected>";

    private static String domain(String masterRev)
    {
        return "<domain><system spAddresses=\"127.0.0.5\">" + subsystem(masterRev) + "</system></domain>";
    }

    @Test
    public void domainMasterMustNotBeOlderThanTheTarget() throws Exception
    {
        String settings = "spAddresses=\"127.0.0.1\" domainMaster=\"127.0.0.5\" loginScope=\"0\"";
        // A master at 05.32.000.5.008 passes although the target is 05.32.000.5.201; a master at
        // 05.31.000.5.020 fails in the next case.
        load(settings, subsystem("05.31.000.5.010") + domain("05.32.000.5.008") + TARGET);
        assertRule("DomainMasterRule", 2, "runs release 05.32.000.5.008, not older");
        load(settings, subsystem("05.31.000.5.010") + domain("05.31.000.5.020") + TARGET);
        assertRule("DomainMasterRule", 3, "upgrade the domain master first");
        // Login scope 1 fails on the global account, whatever the master's release.
        load(settings.replace("\"0\"", "\"1\""), subsystem("05.31.000.5.010") + domain("05.32.000.5.008") + TARGET);
        assertRule("DomainMasterRule", 3, "global account");
        // When the master address is the local SP's own, the rule passes at once.
        load(settings.replace("127.0.0.5", "127.0.0.1"), subsystem("05.31.000.5.010") + domain("05.32.000.5.008") + TARGET);
        assertRule("DomainMasterRule", 2, "is the domain master");
        // Without a domain master or domain, the rule is RULE_NOT_VALID.
        load("spAddresses=\"127.0.0.1\"", subsystem("05.31.000.5.010") + TARGET);
        assertRule("DomainMasterRule", RuleMgr.RULE_NOT_VALID, null);
    }

    @Test
    public void frumonUpgradeInProgressFails() throws Exception
    {
        load(object("EV_Subsystem", "Name=\"APM1\" IsFrumonUpgradeInProgress=\"false\""));
        assertRule("FrumonUpgradeStatusRule", 2, "No enclosure firmware upgrade");
        load(object("EV_Subsystem", "Name=\"APM1\" IsFrumonUpgradeInProgress=\"true\""));
        assertRule("FrumonUpgradeStatusRule", 3, "in progress");
        // Without the attribute the result is 4, not a failure.
        load(object("EV_Subsystem", "Name=\"APM1\""));
        assertRule("FrumonUpgradeStatusRule", 4, "Contact ACME Service");
    }
}
