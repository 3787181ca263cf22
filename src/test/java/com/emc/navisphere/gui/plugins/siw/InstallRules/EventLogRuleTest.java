/*
 * Tests the event log rule, which reads per-SP event objects and reports the important recent ones
 * grouped by SP. Events are built with timestamps relative to now so the age cut-off can be
 * exercised, and severity, sense and extended codes vary which events count. The last test swaps
 * in a rule manager built from inline rule XML to cap the unique events.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.host.StorageSystem;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class EventLogRuleTest extends RulesTestSupport
{
    /**
     * Two SP agents named 'SP A' and 'SP B'; events are matched to them by HostName.
     */
    private static final String SYSTEM = subsystem("05.32") + object("EM_SA", "HostName='SP A'") + object("EM_SA", "HostName='SP B'");

    /** An event of the SP's log, days old, with its SenseKey and ExtendedCode2; a disk error or else a panic. */
    private static String event(String sp, String code, int severity, int days, String device, String sense, String ext2)
    {
        // TimeStamp is in seconds: days back and one extra minute, so days 1 gives now minus 86460
        // and days 0 stays just in the past. Codes starting 0x8 get the disk-error text, all
        // others the panic text.
        return object("EM_Event", "HostName='" + sp + "' EventCode='" + code + "' EventSeverity='" + severity
                      + "' TimeStamp='" + (System.currentTimeMillis() / 1000 - days * 86400L - 60) + "' Device='" + device
                      + "' EventText='" + (code.startsWith("0x8") ? "Disk error" : "Panic") + "' SenseKey='" + sense + "' ExtendedCode1='0' ExtendedCode2='" + ext2 + "'");
    }

    @Test
    public void warnsOfTheMatchingEventsOfTheLastDaysPerSP() throws Exception
    {
        // The two severity-3 0x801 events on Disk 5 are expected as "(2 times)"; SP A's 0x7400 is
        // 30 days old and must not be listed, while SP B's one-day-old 0x7400 is.
        load(SYSTEM + event("SP A", "0x801", 3, 0, "Bus 1 Enclosure 0 Disk 5", "0", "0x83")
             + event("SP A", "0x801", 3, 1, "Bus 1 Enclosure 0 Disk 5", "0", "0x83")
             + event("SP A", "0x801", 2, 1, "Bus 0 Enclosure 0 Disk 2", "0", "0x83")
             + event("SP A", "0x820", 3, 1, "Bus 0 Enclosure 0 Disk 1", "0", "0x41")
             + event("SP A", "0x801", 3, 1, "Bus 1 Enclosure 0 Disk 6", "0x01", "0")
             + event("SP A", "0x7400", 4, 30, "SP A", "0", "0") + event("SP B", "0x7400", 4, 1, "SP B", "0", "0"));
        assertRule("EventLogRule", 4, "0x801 (2 times)");
        String msg = mgr.getRuleMsg("EventLogRule");
        assertTrue(msg, msg.contains("Error           Disk error [Hard error: Medium error]\n")
                        && msg.contains("[Drive timed out]") && msg.contains("Events of SP B:\n0x7400 "));
        assertFalse(msg, msg.contains("recovered") || msg.contains("SP A:\n0x7400"));
    }

    @Test
    public void passesWithoutMatchingEventsAndFailsWithoutAReadableLog() throws Exception
    {
        // A severity-1 event alone counts as nothing important.
        load(SYSTEM + event("SP B", "0x801", 1, 1, "SP B", "0", "0x83"));
        assertRule("EventLogRule", 2, "No important events");
        // portal1 has an IP address and its event must be ignored like no event at all.
        load(SYSTEM + object("EM_SA", "HostName='portal1' IPAddress='192.0.2.41'") + event("portal1", "0x7400", 4, 1, "portal1", "0", "0"));
        assertRule("EventLogRule", 2, "No important events");
        // No agents at all fails the rule.
        load(subsystem("05.32"));
        assertRule("EventLogRule", 3, "event monitor agents");
        // An SP B event without timestamp or severity makes its log unreadable.
        load(SYSTEM + object("EM_Event", "HostName='SP B' EventCode='0x801'"));
        assertRule("EventLogRule", 3, "Unable to read the event log of SP B.");
    }

    @Test
    public void listsNoMoreThanMaxUniqueEvents() throws Exception
    {
        load(SYSTEM + event("SP A", "0x7400", 4, 1, "SP A", "0", "0") + event("SP A", "0x7401", 4, 1, "SP A", "0", "0"));
        // Replaces mgr with a manager reading one rule from inline XML: seven days back and at
        // most one unique event. The asserts show 0x7401 kept and 0x7400 dropped.
        mgr = new RuleMgr(StorageSystem.get().getObjects("EV_Subsystem").get(0), new ByteArrayInputStream((
                "<r><rule id='EventLogRule' class='" + EventLogRule.class.getName() + "' SPRule_maxDaysOld='7' maxUniqueEvents='1'"
                + " filterFileName='config/InstallRules/EventLogFilters.xml'/></r>").getBytes("UTF-8")));
        assertRule("EventLogRule", 4, "0x7401");
        assertFalse(mgr.getRuleMsg("EventLogRule").contains("0x7400"));
    }
}
