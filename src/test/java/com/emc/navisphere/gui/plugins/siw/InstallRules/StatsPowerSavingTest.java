/*
 * Checks two fixes that change array state. The statistics fix turns logging off and registers a
 * post-install task that turns it back on; the power-saving fix turns off the subsystem's power
 * saving. The tests read the changed state back through StorageSystem.get(), which holds the
 * system from the latest load.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;

import java.util.List;

import org.junit.Test;

public class StatsPowerSavingTest extends RulesTestSupport
{
    /**
     * A null stats value leaves the attribute out, which models an unknown logging state.
     */
    private static String sp(String name, String stats)
    {
        return object("EV_SPDevice", "Name=\"" + name + "\"" + (stats == null ? "" : " IsStatisticsLoggingEnabled=\"" + stats + "\""));
    }

    /**
     * Returns each SP's logging flag in object order, read from the live system so the changes
     * made by the fix show up.
     */
    private static List<String> stats()
    {
        return StorageSystem.get().getObjects("EV_SPDevice").stream().map(sp -> sp.getString("IsStatisticsLoggingEnabled")).toList();
    }

    @Test
    public void statsFixDisablesLoggingAndTheTaskEnablesItAfterTheInstall() throws Exception
    {
        load(subsystem("05.32.000.5.201") + sp("SP A", "true") + sp("SP B", "false"));
        // Before the fix has run, the re-enable task is not valid.
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("ReEnableStatsTask"));
        assertRule("DisableStatsRule", 3, "Statistics logging is enabled");
        // The fix returns 2, and the rule's stored status becomes 2 without the rule running
        // again.
        assertEquals(2, mgr.runFix("DisableStatsRule"));
        assertTrue(mgr.getFixMsg("DisableStatsRule").contains("was disabled"));
        assertEquals(2, mgr.getRuleStatus("DisableStatsRule"));
        assertEquals(List.of("false", "false"), stats());
        ModelObject event = StorageSystem.get().getObjects("EM_Event").get(0);
        assertEquals("8208", event.getString("EventCode"));
        assertTrue(mgr.getPostInstallTaskIds().contains("ReEnableStatsTask"));
        // The task turns logging on for both SPs, including SP B, which had it off at load. After
        // the task has run it is not valid again.
        assertRule("ReEnableStatsTask", 2, "enabled again");
        assertEquals(List.of("true", "true"), stats());
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("ReEnableStatsTask"));
    }

    @Test
    public void statsRuleWarnsAndItsFixFailsWhenTheStateIsUnknown() throws Exception
    {
        // SP B's logging state is unknown, so the rule warns, the fix fails with 3, and the task
        // stays not valid.
        load(subsystem("05.32.000.5.201") + sp("SP A", "false") + sp("SP B", null));
        assertRule("DisableStatsRule", 4, "Unable to tell");
        assertEquals(3, mgr.runFix("DisableStatsRule"));
        assertTrue(mgr.getFixMsg("DisableStatsRule").contains("Unable to disable statistics logging."));
        assertRule("ReEnableStatsTask", RuleMgr.RULE_NOT_VALID, null);
    }

    @Test
    public void powerSavingFixTurnsItOffAndAnUnknownStateWarns() throws Exception
    {
        // This subsystem has no Revision, only the power-saving flag.
        load("<object class=\"EV_Subsystem\" Name=\"APM1\" IsPowerSavingEnabled=\"true\"/>");
        assertRule("DisablePowerSavingRule", 3, "Power saving is enabled");
        assertEquals(2, mgr.runFix("DisablePowerSavingRule"));
        assertTrue(mgr.getFixMsg("DisablePowerSavingRule").contains("Power saving was disabled."));
        assertEquals(2, mgr.getRuleStatus("DisablePowerSavingRule"));
        // Without the flag, both the rule and the fix return 4, whereas the statistics fix returns
        // 3 on an unknown state.
        load(subsystem("05.32.000.5.201"));
        assertRule("DisablePowerSavingRule", 4, "Unable to read the power saving state");
        assertEquals(4, mgr.runFix("DisablePowerSavingRule"));
        assertTrue(mgr.getFixMsg("DisablePowerSavingRule").contains("Unable to disable power saving"));
    }
}
