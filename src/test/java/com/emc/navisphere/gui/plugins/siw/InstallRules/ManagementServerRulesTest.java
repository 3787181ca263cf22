/*
 * Tests the rules that read the two SPs' management-server settings: the alert provider, the
 * auto-manage and update-interval configuration, and whether each management service answers. The
 * local load overload builds a subsystem and two SP objects under a root whose spAddresses lists
 * the SP addresses in order. Several cases run a rule, apply its fix through RuleMgr, and then
 * restore. The last check of such a case shows that the restore returns the state the rule first
 * objected to.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRuleInstrument.InstrumentResult;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import org.junit.Test;

public class ManagementServerRulesTest extends RulesTestSupport
{
    /**
     * Two addresses, one per SP in the order SP A then SP B; the service check reports a silent SP
     * by its address from this list.
     */
    private static final String TWO_SPS = "spAddresses=\"127.0.0.1,127.0.0.2\"";

    /** The storage system and its two SPs, whose management servers have the given settings. */
    private RuleMgr load(String root, String spA, String spB) throws Exception
    {
        // Returns the result of the base load for callers that want it, while the tests use the
        // shared mgr field.
        return load(root, object("EV_Subsystem", "Name=\"APM1\"")
                    + object("EV_SPDevice", "Name=\"SP A\" " + spA) + object("EV_SPDevice", "Name=\"SP B\" " + spB));
    }

    private static String server(boolean up, boolean autoManage, int interval)
    {
        // Builds the attributes the configuration rule reads; server(true, true, 60) is the
        // setting the rule objects to and server(true, false, 300) is the one it accepts.
        return "IsMgmtServerUp=\"" + up + "\" AutoManageEnabled=\"" + autoManage + "\" UpdateInterval=\"" + interval + "\"";
    }

    @Test
    public void alertProviderFixDisablesItAndRestoreEnablesIt() throws Exception
    {
        // Only SP A has the alert provider enabled, which is enough for status 3.
        load(TWO_SPS, "IsMgmtServerUp=\"true\" AlertProviderEnabled=\"true\"", "IsMgmtServerUp=\"true\" AlertProviderEnabled=\"false\"");
        assertRule("AlertProviderStatusRule", 3, "Run \"Disable the alert provider\"");
        // The fix returns 2 and leaves the rule at status 2; the restore also returns 2 and brings
        // back the enabled provider, so the rule again gives status 3.
        assertEquals(2, mgr.runFix("AlertProviderStatusRule"));
        assertEquals(2, mgr.getRuleStatus("AlertProviderStatusRule"));
        assertEquals(2, mgr.restore("AlertProviderStatusRule"));
        assertRule("AlertProviderStatusRule", 3, "enabled on the management server");
    }

    @Test
    public void alertProviderRuleIsNotValidWithoutAProviderAndWarnsWhenAServerIsDown() throws Exception
    {
        // No SP has an enabled provider, so the rule is not valid. An unreadable value "x" instead
        // gives status 4.
        load(TWO_SPS, "IsMgmtServerUp=\"true\" AlertProviderEnabled=\"false\"", "IsMgmtServerUp=\"true\"");
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("AlertProviderStatusRule"));
        load(TWO_SPS, "IsMgmtServerUp=\"true\" AlertProviderEnabled=\"false\"", "IsMgmtServerUp=\"true\" AlertProviderEnabled=\"x\"");
        assertRule("AlertProviderStatusRule", 4, "Unable to read the state of the alert provider.");
    }

    @Test
    public void mgmtServerFixChangesTheSettingsAndRestorePutsThemBack() throws Exception
    {
        // SP A has auto-manage on with a 60-second interval and SP B already has the accepted
        // settings, so only SP A is named.
        load(TWO_SPS, server(true, true, 60), server(true, false, 300));
        assertRule("MgmtServerConfigRule", 3, "Turn auto-manage off on SP A.\n    Raise the update interval of SP A");
        assertEquals(InstrumentResult.SUCCEED, mgr.getPreRunResult("MgmtServerConfigRule"));
        assertEquals(2, mgr.runFix("MgmtServerConfigRule"));
        // The fix sets SP A to 300 seconds and restarts its management server, while SP B is
        // reported as needing no change.
        assertTrue(mgr.getFixMsg("MgmtServerConfigRule").contains("SP A was set to 300 seconds.\n    The management server of SP A restarted."));
        assertTrue(mgr.getFixMsg("MgmtServerConfigRule").contains("settings of SP B need no change"));
        assertEquals(2, mgr.getRuleStatus("MgmtServerConfigRule"));
        assertEquals(2, mgr.restore("MgmtServerConfigRule"));
        // After the restore the message again quotes SP A's original 60 seconds.
        assertRule("MgmtServerConfigRule", 3, "The update interval of SP A is 60 seconds.");
    }

    @Test
    public void mgmtServerRuleWarnsWhenItCannotTellAndFixFailsOnADownServer() throws Exception
    {
        // SP B's server is down, so its auto-manage state is unknown. The rule gives status 4, the
        // pre-run result is FAILED, and the fix returns 4.
        load(TWO_SPS, server(true, false, 300), server(false, false, 300));
        assertRule("MgmtServerConfigRule", 4, "Unable to tell whether auto-manage is on on SP B.");
        assertEquals(InstrumentResult.FAILED, mgr.getPreRunResult("MgmtServerConfigRule"));
        assertEquals(4, mgr.runFix("MgmtServerConfigRule"));
        assertTrue(mgr.getFixMsg("MgmtServerConfigRule").contains("Unable to change the management server settings."));
        // With only one address in spAddresses the rule cannot read the settings of both SPs and
        // gives status 4, although both SP objects are present.
        load("spAddresses=\"127.0.0.1\"", server(true, true, 60), server(true, true, 60));
        assertRule("MgmtServerConfigRule", 4, "Unable to read the management server settings of the SPs.");
    }

    @Test
    public void managementServiceCheckListsTheServersThatDoNotAnswer() throws Exception
    {
        load(TWO_SPS, server(true, false, 300), server(true, false, 300));
        assertRule("HCManagementServiceStatus", 2, "of both SPs answer");
        // The down server on SP B is reported by the second address in spAddresses.
        load(TWO_SPS, server(true, false, 300), server(false, false, 300));
        assertRule("HCManagementServiceStatus", 3, "The management service at 127.0.0.2 does not answer.");
        // One SP address plus a control-station address does not name both SPs' services, so the
        // rule gives status 3.
        load("spAddresses=\"127.0.0.1\" csAddresses=\"127.0.0.3\"", server(true, false, 300), "");
        assertRule("HCManagementServiceStatus", 3, "Unable to find the management services of both SPs.");
    }
}
