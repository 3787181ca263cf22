/*
 * Tests the write cache install rule against small array descriptions: each test loads a subsystem
 * and its SP objects, then checks the rule's status and message, its fix and its restore. The
 * shared fix() helper needs a loaded array whose write cache is enabled. It leaves the rule among
 * the restore ids, which the restore calls after it rely on.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.navisphere.host.ModelObject;

import java.util.List;

import org.junit.Test;

public class WriteCacheTest extends RulesTestSupport
{
    private static String array(String writeCacheEnable, String sps)
    {
        // The SP objects follow the subsystem in one string, so an empty sps gives an array with
        // no SP.
        return "<object class=\"EV_Subsystem\" Name=\"APM1\" WriteCacheEnable=\"" + writeCacheEnable + "\"/>" + sps;
    }

    private static String sp(String name, int writeCacheSize)
    {
        return "<object class=\"EV_SPDevice\" Name=\"" + name + "\" WriteCacheSize=\"" + writeCacheSize + "\"/>";
    }

    /** Runs the rule, which fails, and its fix, which disables the write cache. */
    private void fix() throws Exception
    {
        // An enabled cache fails the rule with status 3, and its message names the fix action.
        assertRule("WriteCacheRule", 3, "run the action \"Disable Write Cache\"");
        assertTrue(mgr.needsFix("WriteCacheRule"));
        assertEquals(2, mgr.runFix("WriteCacheRule"));
        assertTrue(mgr.getFixMsg("WriteCacheRule").contains("The write cache was disabled."));
        assertEquals(2, mgr.getRuleStatus("WriteCacheRule"));
        // The fix records the rule for restore, which is what lets the tests call restore()
        // afterwards.
        assertEquals(List.of("WriteCacheRule"), mgr.getRestoreIds());
    }

    @Test
    public void fixDisablesTheWriteCacheAndRestoreEnablesIt() throws Exception
    {
        // SP B's size of 1024 is enough for restore to enable the cache again, although SP A's is
        // 0.
        load(array("true", sp("SP A", 0) + sp("SP B", 1024)));
        fix();
        assertEquals(2, mgr.restore("WriteCacheRule"));
        assertTrue(mgr.getRestoreMsg("WriteCacheRule").contains("enabled again"));
        assertRule("WriteCacheRule", 3, "The write cache is enabled.");
    }

    @Test
    public void passingRuleNeedsNoFixAndUnreadableStateWarns() throws Exception
    {
        load(array("false", ""));
        assertRule("WriteCacheRule", 2, "The write cache is disabled.");
        assertFalse(mgr.getRuleMsg("WriteCacheRule").contains("Recommendation"));
        assertFalse(mgr.needsFix("WriteCacheRule"));
        // Without a WriteCacheEnable property the state cannot be read, which gives status 4.
        load("<object class=\"EV_Subsystem\" Name=\"APM1\"/>");
        assertRule("WriteCacheRule", 4, "Unable to read the write cache state.");
    }

    @Test
    public void restoreLeavesTheCacheOffWithoutASizeOrAnSP() throws Exception
    {
        load(array("true", sp("SP A", 0) + sp("SP B", 0)));
        fix();
        // With every SP's size at 0, restore returns 3 and leaves the cache off, so the rule now
        // passes with status 2.
        assertEquals(3, mgr.restore("WriteCacheRule"));
        assertTrue(mgr.getRestoreMsg("WriteCacheRule").contains("no SP has a write cache size"));
        assertRule("WriteCacheRule", 2, null);
        // With no SP at all, restore returns 4 and cannot enable the cache.
        load(array("true", ""));
        fix();
        assertEquals(4, mgr.restore("WriteCacheRule"));
        assertTrue(mgr.getRestoreMsg("WriteCacheRule").contains("Unable to enable the write cache again."));
    }

    @Test
    public void restoreTakesNoActionWhenTheCacheWasEnabledMeanwhile() throws Exception
    {
        load(array("true", sp("SP A", 1024)));
        fix();
        ((ModelObject)mgr.getSubsystemObj()).set("WriteCacheEnable", "true");
        assertEquals(2, mgr.restore("WriteCacheRule"));
        assertTrue(mgr.getRestoreMsg("WriteCacheRule").contains("already enabled: no action"));
    }
}
