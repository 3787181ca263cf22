/*
 * Tests four LUN-related install rules: the private-space check, unowned LUNs, private LUs of
 * listed drivers, and large configurations. Subsystem model, management-server revision and base
 * revision are set per case through sub or subsystem. LUN, meta-LUN, RAID-group and package
 * objects are then added to decide which objects each rule lists and which status it ends with.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LunRulesTest extends RulesTestSupport
{
    /**
     * Unlike subsystem, this lets a case choose the model and management-server revision that the
     * platform and revision checks read.
     */
    private static String sub(String model, String mgmtRev, String revision)
    {
        return "<object class=\"EV_Subsystem\" Name=\"APM1\" ModelNumber=\"" + model + "\" MgmtServerRevision=\""
               + mgmtRev + "\" Revision=\"" + revision + "\"/>";
    }

    /**
     * Every LUN built here sits in RAID group 0, so its PartitionOffset is measured against RG0's
     * 196608-block end.
     */
    private static String lun(String name, String number, String offset, String attributes)
    {
        return object("EV_LUN", "Name=\"" + name + "\" LUNNumber=\"" + number + "\" RAIDGroupID=\"0\" PartitionOffset=\""
                      + offset + "\" " + attributes);
    }

    /** RAID group 0: three system disks of RAID type 1, so its PSEA ends at 2 x 65536 + 65536 = 196608 blocks. */
    private static final String RG0 = object("EV_RAIDGroup", "RAIDGroupID=\"0\" RAIDType=\"1\" NumberOfDisks=\"3\"")
        + disk("d0", "IsSystemDrive=\"true\" RAIDGroupID=\"0\"") + disk("d1", "IsSystemDrive=\"true\" RAIDGroupID=\"0\"")
        + disk("d9", "IsSystemDrive=\"false\" RAIDGroupID=\"-1\"");

    @Test
    public void pseaListsLunsAndMetaLunsInThePrivateSpace() throws Exception
    {
        // L1 at offset 196607 is the last block inside the private space and L2 at 196608 is the
        // first outside it. L3 has LUType 1 and is skipped. L1 belongs to meta-LUN A1, so it is
        // counted under the meta-LUN and not as a plain LUN.
        load(sub("CX4-480", "6.32.0", "04.30.000.5.001") + RG0
             + lun("L0", "0", "0", "LUType=\"0\"") + lun("L1", "1", "196607", "LUType=\"0\" ALUID=\"A1\" ComponentID=\"0\"")
             + lun("L2", "2", "196608", "LUType=\"0\"") + lun("L3", "3", "0", "LUType=\"1\"")
             + object("NaviALU_ALU", "ALUID=\"A1\" LUNNumber=\"10\" NiceName=\"Meta 1\"")
             + object("NaviALU_ALUComponent", "ALUID=\"A1\" ComponentID=\"0\"")
             + object("EV_LU", "ALUID=\"A1\" ComponentID=\"0\" LUNumber=\"1\" Name=\"L1\"")
             + object("EV_LU", "ALUID=\"A1\" ComponentID=\"0\" LUNumber=\"5\" Name=\"L5\""));
        assertRule("PSEACheckRule", 3, "1 LUNs and 1 metaLUNs");
        // The meta-LUN shows its LUN number 10 and NiceName. Its LUNs come from the EV_LU objects,
        // which is why L5 appears although no EV_LUN named L5 exists.
        assertRule("PSEACheckRule", 3, "    0, L0, RAID group 0\nMetaLUNs (number, name) and their LUNs:\n    10, Meta 1\n"
                   + "        LUN 1, L1\n        LUN 5, L5\n");
        assertFalse(mgr.getRuleMsg("PSEACheckRule").contains("L2"));
        assertFalse(mgr.getRuleMsg("PSEACheckRule").contains("L3"));
    }

    @Test
    public void pseaPassesOnTargetsAndFailsOnOtherPlatformsOrOldServers() throws Exception
    {
        // The same L0 at offset 0 that is listed on the CX4-480 gives status 2 on the VNX5300 with
        // revision 05.31.
        load(sub("VNX5300", "6.32.0", "05.31.000.5.001") + RG0 + lun("L0", "0", "0", "LUType=\"0\""));
        assertRule("PSEACheckRule", 2, "No LUN lies");
        load(sub("CX4-480", "6.32.0", "04.30.000.5.001") + RG0 + lun("L3", "3", "0", "LUType=\"1\""));
        assertRule("PSEACheckRule", 2, "No LUN lies");
        // Model AX4-5 gives "Unable to check", and management-server revision 6.18.9 gives "too
        // old"; both end in status 3.
        load(sub("AX4-5", "6.32.0", "04.30.000.5.001"));
        assertRule("PSEACheckRule", 3, "Unable to check");
        load(sub("CX4-480", "6.18.9", "04.30.000.5.001"));
        assertRule("PSEACheckRule", 3, "too old");
    }

    @Test
    public void unOwnedLunsSkipHotSparesAndCleanClonePrivateLuns() throws Exception
    {
        // Shared attributes of a private, consumed clone LUN. Of the two LUNs that use them, only
        // the one in the dirty cache state is listed.
        String clone = "RAIDType=\"1\" IsPublic=\"false\" IsConsumed=\"true\" ConsumingDriverName=\"K10CloneAdmin\" ";
        // Four LUNs have CurrentOwner 0. The RAID type 6 LUN and the clean clone LUN are skipped,
        // and the LUN owned by 1 is never listed.
        load(subsystem("04.30.000.5.001")
             + object("EV_LUN", "Name=\"Bob's {u1}\" LUNNumber=\"1\" CurrentOwner=\"0\" RAIDType=\"1\" IsPublic=\"true\"")
             + object("EV_LUN", "Name=\"hs\" LUNNumber=\"2\" CurrentOwner=\"0\" RAIDType=\"6\"")
             + object("EV_LUN", "Name=\"clean\" LUNNumber=\"3\" CurrentOwner=\"0\" IsInCacheDirtyState=\"false\" " + clone)
             + object("EV_LUN", "Name=\"dirty\" LUNNumber=\"4\" CurrentOwner=\"0\" IsInCacheDirtyState=\"true\" " + clone)
             + object("EV_LUN", "Name=\"owned\" LUNNumber=\"5\" CurrentOwner=\"1\""));
        // The listed name keeps its apostrophe and braces unchanged.
        assertRule("UnOwnedLUNsRule", 3, "no owner:\n    1, Bob's {u1}\n    4, dirty\n");
        load(subsystem("04.30.000.5.001") + object("EV_LUN", "Name=\"owned\" LUNNumber=\"5\" CurrentOwner=\"2\""));
        assertRule("UnOwnedLUNsRule", 2, "Every LUN has an owner");
        // A LUN without CurrentOwner cannot be judged, and the rule gives status 3 with "Unable to
        // check".
        load(subsystem("04.30.000.5.001") + object("EV_LUN", "Name=\"x\" LUNNumber=\"5\""));
        assertRule("UnOwnedLUNsRule", 3, "Unable to check");
    }

    @Test
    public void gldListsPrivateLusOfListedDriversOnceTheBaseIsNew() throws Exception
    {
        // Both LUs are private and consumed; they differ only in ConsumingDriverName, and only the
        // K10GLDAdmin one is expected in the list.
        String lus = object("EV_LU", "Name=\"g1\" LUNumber=\"8190\" LUType=\"2\" IsPublic=\"false\" IsConsumed=\"true\" "
                            + "ConsumingDriverName=\"K10GLDAdmin\"")
                     + object("EV_LU", "Name=\"g2\" LUNumber=\"8191\" LUType=\"2\" IsPublic=\"false\" IsConsumed=\"true\" "
                              + "ConsumingDriverName=\"K10CloneAdmin\"");
        String selected = "<selected>" + object("EV_NDUSoftwarePackage", "Name=\"FLARE-Operating-Environment\"") + "</selected>";
        // The selected package and the active base together put the rule in play; only the base
        // generation changes between the first two cases.
        load(subsystem("04.30.000.5.001") + lus + selected
             + object("EV_NDUSoftwarePackage", "Name=\"FLARE-Operating-Environment\" Generation=\"30\" IsActive=\"true\""));
        assertRule("GLDRule", 3, "released before the install:\n8190, g1\n");
        assertFalse(mgr.getRuleMsg("GLDRule").contains("g2"));
        // Base generation 29, against 30 before, lists nothing and gives status 2.
        load(subsystem("04.30.000.5.001") + lus + selected
             + object("EV_NDUSoftwarePackage", "Name=\"FLARE-Operating-Environment\" Generation=\"29\" IsActive=\"true\""));
        assertRule("GLDRule", 2, "No private LU");
        // Without a selected package or base, the same LUs are not listed.
        load(subsystem("04.30.000.5.001") + lus);
        assertRule("GLDRule", 2, "No private LU");
    }

    @Test
    public void largeConfigNeedsBothRevisionsOnManyLunsOrDisks() throws Exception
    {
        StringBuilder config = new StringBuilder();
        // The bound is inclusive, so the config holds 241 LUNs and 241 disks.
        for (int i = 0; i <= 240; i++) {
            config.append(object("EV_LUN", "LUNNumber=\"" + i + "\"")).append(disk("d" + i, ""));
        }
        // Only management server 6.28.0 together with revision 04.28 gives status 2; each of the
        // other three pairings gives status 3.
        load(sub("CX3-80", "6.26.0", "03.26.080.5.001") + config);
        assertRule("LargeConfigSoftwareCompatibilityRule", 3, "Contact ACME Service");
        load(sub("CX3-80", "6.26.0", "04.28.080.5.001") + config);
        assertRule("LargeConfigSoftwareCompatibilityRule", 3, "Contact ACME Service");
        load(sub("CX3-80", "6.28.0", "03.26.080.5.001") + config);
        assertRule("LargeConfigSoftwareCompatibilityRule", 3, "Contact ACME Service");
        load(sub("CX3-80", "6.28.0", "04.28.080.5.001") + config);
        assertRule("LargeConfigSoftwareCompatibilityRule", 2, "supports its configuration");
        // The pattern removes each LUN element with a number of two or more digits, keeping LUNs 0
        // to 9. The 241 disks alone still give status 3. The pattern matches only elements written
        // in exactly this form.
        load(sub("CX3-80", "6.26.0", "03.26.080.5.001") + config.toString().replaceAll("<object class=\"EV_LUN\" LUNNumber=\"\\d\\d+\"/>", ""));
        assertRule("LargeConfigSoftwareCompatibilityRule", 3, "Contact ACME Service");
    }
}
