/*
 * Tests the disk rules (ATA presence, faults, transition states, firmware) by loading a subsystem
 * with disk objects whose attributes are written inline, then asserting each rule's code and
 * message. Most cases include d0 with the healthy attribute set so that only the deliberately
 * altered disks should be reported.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DiskRulesTest extends RulesTestSupport
{
    /**
     * Healthy disk: not faulted, removed or empty, DiskState 2, and a part number and revision
     * that the firmware rule accepts.
     */
    private static final String OK = "DriveType=\"2\" IsFaulted=\"false\" IsRemoved=\"false\" IsEmpty=\"false\" "
                                     + "DiskState=\"2\" DGPartNumber=\"005049071\" ProductRevision=\"PQ30\"";

    @Test
    public void ataRuleFailsOnAnAtaDiskAndNamesTheServiceProvider() throws Exception
    {
        // d1's DriveType 1 fails the rule, while d0's DriveType 2 alone passes it (next test).
        load(subsystem("05.32.000.5.201") + disk("d0", OK) + disk("d1", "DriveType=\"1\""));
        assertRule("ATARule", 3, "Contact ACME Service");
    }

    @Test
    public void ataRulePassesWithoutAtaDisksAndFailsWithoutDisks() throws Exception
    {
        load(subsystem("05.32.000.5.201") + disk("d0", OK));
        assertRule("ATARule", 2, "No ATA disks");
        // A subsystem without disks fails rather than passing; the message is not checked.
        load(subsystem("05.32.000.5.201"));
        assertRule("ATARule", 3, null);
    }

    @Test
    public void diskFaultsListFaultedAndRemovedDisks() throws Exception
    {
        // d1 is faulted and d2 removed, and each must appear under its own heading.
        load(subsystem("05.32.000.5.201") + disk("d0", OK)
             + disk("d1", "IsFaulted=\"true\" IsRemoved=\"false\"") + disk("d2", "IsFaulted=\"false\" IsRemoved=\"true\""));
        assertRule("HCDiskFaults", 3, "faulted:\n    d1\n");
        assertRule("HCDiskFaults", 3, "removed:\n    d2\n");
        assertFalse(mgr.getRuleMsg("HCDiskFaults").contains("d0"));
        load(subsystem("05.32.000.5.201") + disk("d0", OK));
        assertRule("HCDiskFaults", 2, "No disk is faulted");
    }

    @Test
    public void diskFaultsFailWhenADiskCannotBeRead() throws Exception
    {
        // d0 with no attributes cannot be read, which fails the check instead of passing it.
        load(subsystem("05.32.000.5.201") + disk("d0", ""));
        assertRule("HCDiskFaults", 3, "Unable to check");
    }

    @Test
    public void diskStatusListsEachTransitionState() throws Exception
    {
        // The asserts fix the mapping: DiskState 11 equalizing, 6 rebuilding, 9 formatting, 3
        // powering up, 8 binding; d2 and d6 both at 6 share one heading in load order.
        load(subsystem("05.32.000.5.201") + disk("d0", OK) + disk("d1", "DiskState=\"11\"")
             + disk("d2", "DiskState=\"6\"") + disk("d3", "DiskState=\"9\"") + disk("d4", "DiskState=\"3\"")
             + disk("d5", "DiskState=\"8\"") + disk("d6", "DiskState=\"6\""));
        assertRule("HCDiskStatus", 3, "equalizing:\n    d1\n");
        assertRule("HCDiskStatus", 3, "rebuilding:\n    d2\n    d6\n");
        assertRule("HCDiskStatus", 3, "formatting:\n    d3\n");
        assertRule("HCDiskStatus", 3, "powering up:\n    d4\n");
        assertRule("HCDiskStatus", 3, "binding:\n    d5\n");
        load(subsystem("05.32.000.5.201") + disk("d0", OK));
        assertRule("HCDiskStatus", 2, "No disk is in a transition");
    }

    @Test
    public void diskFirmwareFailsOnListedPartsAtTheBadRevision() throws Exception
    {
        // Only d1 is flagged: d2 has the same part at revision C404, and d3 is empty even though
        // it carries revision C320.
        load(subsystem("05.32.000.5.201") + disk("d0", OK)
             + disk("d1", "IsEmpty=\"false\" DGPartNumber=\"005048829\" ProductRevision=\"C320\"")
             + disk("d2", "IsEmpty=\"false\" DGPartNumber=\"005048829\" ProductRevision=\"C404\"")
             + disk("d3", "IsEmpty=\"true\" DGPartNumber=\"005048830\" ProductRevision=\"C320\""));
        assertRule("DiskFirmwareRule", 3, "upgraded before the install:\nd1\n");
        assertFalse(mgr.getRuleMsg("DiskFirmwareRule").contains("d2"));
        assertFalse(mgr.getRuleMsg("DiskFirmwareRule").contains("d3"));
        load(subsystem("05.32.000.5.201") + disk("d0", OK));
        assertRule("DiskFirmwareRule", 2, "supported");
    }
}
