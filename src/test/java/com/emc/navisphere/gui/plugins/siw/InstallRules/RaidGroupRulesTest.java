/*
 * Runs the RAID group install rules against small array descriptions loaded through
 * RulesTestSupport, and checks each rule's numeric status and part of its message. Each test
 * reloads the storage system several times, and each load replaces mgr, so every assertRule call
 * sees only the objects of the latest load. The cases cover a rule's normal answer, its answer
 * when nothing matches, and its answer when the objects or attributes it needs are absent.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import org.junit.Test;

public class RaidGroupRulesTest extends RulesTestSupport
{
    /**
     * SUB has a management server revision but no Revision attribute, unlike subsystem(). With it,
     * HCHotSpareStatus runs while HCHotSpareStatusRockies is not valid.
     */
    private static final String SUB = "<object class=\"EV_Subsystem\" Name=\"APM1\" MgmtServerRevision=\"6.32.0\"/>";
    /**
     * Disks join this group through RAIDGroupID 200, the same ID that SPARE and the hot-spare
     * disks below carry.
     */
    private static final String HOT_SPARE_RG = object("EV_RAIDGroup", "RAIDGroupID=\"200\" RAIDType=\"32\"");
    /**
     * Healthy flags shared by spare disks in group 200; each caller appends its own
     * IsHotSpareActive value.
     */
    private static final String SPARE = "RAIDGroupID=\"200\" IsFaulted=\"false\" IsEmpty=\"false\" IsRemoved=\"false\" ";

    @Test
    public void hotSpareRuleListsTheHotSparesInUse() throws Exception
    {
        // Only hs1 is both in group 200 and active, so it is the only disk listed. hs2 is in the
        // group but inactive, and d1 is active but sits in group 1, so neither is listed.
        load(SUB + object("EV_RAIDGroupFeature", "FeatureID=\"1\"") + HOT_SPARE_RG
             + object("EV_RAIDGroup", "RAIDGroupID=\"1\" RAIDType=\"1\"")
             + disk("hs1", "RAIDGroupID=\"200\" IsHotSpareActive=\"true\"")
             + disk("hs2", "RAIDGroupID=\"200\" IsHotSpareActive=\"false\"")
             + disk("d1", "RAIDGroupID=\"1\" IsHotSpareActive=\"true\""));
        assertRule("HotSpareRule", 3, "in use:\n    hs1\n");
        assertFalse(mgr.getRuleMsg("HotSpareRule").contains("d1"));
        // This load has the feature object and an ordinary group but no hot-spare group, and gives
        // status 2. The next load drops the feature object and the groups as well, and gets 3 with
        // an "unable" message, so absent input is not read as having no spares.
        load(SUB + object("EV_RAIDGroupFeature", "FeatureID=\"1\"") + object("EV_RAIDGroup", "RAIDGroupID=\"1\" RAIDType=\"1\""));
        assertRule("HotSpareRule", 2, "No hot spares");
        load(SUB);
        assertRule("HotSpareRule", 3, "Unable to check the hot spares");
    }

    @Test
    public void hotSpareStatusListsActiveAndFaultedSpares() throws Exception
    {
        // Disk b is faulted and disk c is removed, so both go to the second list. Only a, which is
        // healthy and active, is in use; the two assertions run the rule twice over this same
        // load.
        load(SUB + HOT_SPARE_RG + disk("a", SPARE + "IsHotSpareActive=\"true\"")
             + disk("b", "RAIDGroupID=\"200\" IsFaulted=\"true\" IsHotSpareActive=\"false\"")
             + disk("c", "RAIDGroupID=\"200\" IsFaulted=\"false\" IsEmpty=\"false\" IsRemoved=\"true\" IsHotSpareActive=\"false\""));
        assertRule("HCHotSpareStatus", 3, "in use:\n    a\n");
        assertRule("HCHotSpareStatus", 3, "faulted, empty or removed:\n    b\n    c\n");
        // A single healthy, inactive spare gives status 2 with the "ready" text.
        load(SUB + HOT_SPARE_RG + disk("a", SPARE + "IsHotSpareActive=\"false\""));
        assertRule("HCHotSpareStatus", 2, "ready");
    }

    @Test
    public void hotSpareStatusRulesAreValidInTheirManagementServerRange() throws Exception
    {
        load(SUB);
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("HCHotSpareStatusRockies"));
        // A subsystem that has only a Revision and no management server revision makes both
        // hot-spare status rules not valid.
        load(subsystem("05.33.000.5.001"));
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("HCHotSpareStatus"));
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("HCHotSpareStatusRockies"));
    }

    @Test
    public void rockiesReadsThePoliciesAfterThePoll() throws Exception
    {
        // The nested poll sets UnusedAmount to 0, and the expected message shows 0 unused, so the
        // rule reads the policy after the poll. With 1 to keep, the SAS policy is not met, while
        // the NL-SAS policy (1 unused, 1 reserved) is not listed.
        String policy = "<object class=\"Navi_HotSparePolicy\" DriveType=\"SAS\" RawCapacity=\"600\" ReservedAmount=\"1\" "
                        + "UnusedAmount=\"2\"><poll UnusedAmount=\"0\"/></object>";
        load("<object class=\"EV_Subsystem\" Name=\"APM1\" MgmtServerRevision=\"7.33.0\"/>"
             + object("Navi_HotSparePolicyFeature", "FeatureKey=\"k\"") + policy
             + object("Navi_HotSparePolicy", "DriveType=\"NL-SAS\" RawCapacity=\"2000\" ReservedAmount=\"1\" UnusedAmount=\"1\""));
        assertRule("HCHotSpareStatusRockies", 3, "not met:\n    drive type SAS, capacity 600: 0 unused, 1 to keep\n");
        assertFalse(mgr.getRuleMsg("HCHotSpareStatusRockies").contains("NL-SAS"));
    }

    @Test
    public void rgDefragmentListsDefragmentingGroupsAndWarnsWhenUnreadable() throws Exception
    {
        // Only group 3 is flagged as defragmenting, so group 4 stays out of the list.
        load(SUB + object("EV_RAIDGroup", "RAIDGroupID=\"3\" IsDefragmenting=\"true\"")
             + object("EV_RAIDGroup", "RAIDGroupID=\"4\" IsDefragmenting=\"false\""));
        assertRule("RgDefragmentRule", 3, "defragmenting; wait until they finish before installing the software:\n\tRAID Group 3\n");
        assertFalse(mgr.getRuleMsg("RgDefragmentRule").contains("Group 4"));
        // Without an IsDefragmenting attribute the rule cannot decide, and it returns 4 instead of
        // 2.
        load(SUB + object("EV_RAIDGroup", "RAIDGroupID=\"4\""));
        assertRule("RgDefragmentRule", 4, "Unable to tell");
    }

    @Test
    public void transitionListsEachKindOfTransition() throws Exception
    {
        // Both flags are false, so a LUN built with these attributes is idle.
        String lun = "IsBinding=\"false\" IsExpanding=\"false\" ";
        // Each object feeds one section of the message. Group 5 is expanding, L1 is binding, and
        // L2 is expanding as both an EV_LUN and an EV_ConcreteLU yet appears once in its section.
        // C3 is expanding and C4 is transitioning. Disks in states 11 and 6 fall under equalizing
        // and rebuilding, and the disk in state 2 falls under no section.
        load(SUB + object("EV_RAIDGroup", "RAIDGroupID=\"5\" IsExpanding=\"true\"")
             + object("EV_LUN", "Name=\"L1\" IsBinding=\"true\" IsExpanding=\"false\"")
             + object("EV_LUN", "Name=\"L2\" IsBinding=\"false\" IsExpanding=\"true\"")
             + object("EV_ConcreteLU", "Name=\"L2\" IsExpanding=\"true\"")
             + object("EV_ConcreteLU", "Name=\"C3\" IsExpanding=\"true\"")
             + object("EV_ConcreteLU", "Name=\"C4\" IsExpanding=\"false\" IsTransitioning=\"true\"")
             + disk("d1", "DiskState=\"11\"") + disk("d2", "DiskState=\"6\"") + disk("d3", "DiskState=\"2\""));
        assertRule("TransitionRule", 3, "expanding:\n\tRAID Group 5\nThese LUNs are binding:\n\tL1\n"
                   + "These LUNs are expanding or in transition:\n\tL2\n\tC3\n\tC4\nThese disks are equalizing:\n\td1\n"
                   + "These disks are rebuilding:\n\td2\n");
        // With every flag false and only the disk in state 2, nothing is in transition and the
        // rule returns 2.
        load(SUB + object("EV_RAIDGroup", "RAIDGroupID=\"5\" IsExpanding=\"false\"")
             + object("EV_LUN", "Name=\"L1\" " + lun) + disk("d3", "DiskState=\"2\""));
        assertRule("TransitionRule", 2, "No RAID group, LUN or disk");
        // With no groups, LUNs or disks at all, the rule returns 3 rather than 2.
        load(SUB);
        assertRule("TransitionRule", 3, "Unable to check");
    }
}
