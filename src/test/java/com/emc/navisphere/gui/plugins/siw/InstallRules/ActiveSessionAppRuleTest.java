/*
 * Tests ActiveSessionAppRule, which looks for layered application operations before an install.
 * Each case loads a storage system built from the helpers below, then asserts the rule's result
 * code and a fragment of its message. The management server revision selects what is covered. At
 * 6.19.0 the cases cover SAN Copy sessions, reverse-synchronizing clones and snap rollbacks. At
 * 6.6.0 and 6.7.0 they cover synchronizing synchronous mirrors and the minute cutoffs for
 * asynchronous mirror updates.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import org.junit.Test;

public class ActiveSessionAppRuleTest extends RulesTestSupport
{
    private static final String ID = "ActiveSessionAppRule";

    /**
     * Puts one subsystem object named APM1, carrying the given server revision, in front of the
     * caller's objects, so every load has exactly one subsystem.
     */
    private static String subsystem(String mgmtServerRevision, String objects)
    {
        return object("EV_Subsystem", "Name=\"APM1\" MgmtServerRevision=\"" + mgmtServerRevision + "\"") + objects;
    }

    /** A mirror of the feature of that class with one secondary image. */
    private static String mirror(String feature, String name, String image)
    {
        // The source and its secondary image share mirror WWN W1, which ties the image to the
        // named mirror; the caller's image attributes decide its state.
        return object(feature, "IsEnabled=\"true\"")
               + object("Navi_MirrorSource", "Name=\"" + name + "\" MirrorWWN=\"W1\" MirrorFeature=\"" + feature + "\"")
               + object("Navi_SecondaryMirrorImage", "MirrorWWN=\"W1\" ImageWWN=\"I1\" " + image);
    }

    private static String asyncImage(int minutes, int updateType)
    {
        // Only the minutes until the next update and the update type vary between cases; the
        // state, condition, recovery policy and fracture flag stay fixed.
        return "ImageState=\"1\" ImageCondition=\"0\" RecoveryPolicy=\"1\" IsSystemFractured=\"false\" TimeUntilNextUpdate=\""
               + minutes + "\" UpdateType=\"" + updateType + "\"";
    }

    private static String sanCopy(String descriptor)
    {
        // The status object and the copy descriptor share the name CD1; the descriptor's name and
        // session status come from the caller.
        return object("EV_DataMigrationFeature", "FeatureID=\"9\"") + object("EV_DMFStatus", "Name=\"CD1\"")
               + object("EV_CopyDescriptor", "Name=\"CD1\" " + descriptor);
    }

    @Test
    public void newerServerWarnsOnSanCopyClonesAndRollbacks() throws Exception
    {
        // One system with a running copy session, a clone in condition 4, a rolling-back snap
        // session and a synchronous mirror; the expected fragment names the session, the clone
        // group db and snap1 under their headings, with code 4.
        load(subsystem("6.19.0", sanCopy("DescriptorName=\"Bob's nightly\" CopySessionStatus=\"1898577940\"")
             + object("EV_CloneFeature", "") + object("EV_CloneView", "CloneViewName=\"db\"")
             + object("EV_Clone", "CloneViewName=\"db\" CloneState=\"1\" ImageCondition=\"4\"")
             + object("EV_SnapCopyFeature", "IsEnabled=\"true\"")
             + object("EV_SnapSession", "SessionName=\"snap1\" IsRollBackInProgress=\"true\"")
             + mirror("Navi_SyncFeature", "m", "ImageState=\"3\"")));
        assertRule(ID, 4, "active:\n    Bob's nightly\nThese clone groups have a clone that is reverse synchronizing:\n    db\n"
                   + "These snap sessions are rolling back:\n    snap1");
        // With a session status of 0 the same descriptor is not an operation, so the rule answers
        // code 2.
        load(subsystem("6.19.0", sanCopy("DescriptorName=\"nightly\" CopySessionStatus=\"0\"")));
        assertRule(ID, 2, "No layered application operation");
        // A descriptor without DescriptorName makes the rule report code 3, unable to check the
        // sessions.
        load(subsystem("6.19.0", sanCopy("CopySessionStatus=\"1898577940\"")));
        assertRule(ID, 3, "Unable to check the layered application sessions.");
    }

    @Test
    public void olderServerFailsOnSyncingSyncMirrors() throws Exception
    {
        // At 6.6.0 an image in state 0, condition 7, with recovery policy 1 fails with code 3; the
        // 6.7.0 case changes the feature class and sets recovery policy 0, and passes.
        load(subsystem("6.6.0", mirror("EV_RemoteMirrorFeature", "sync_db",
                                       "ImageState=\"0\" ImageCondition=\"7\" RecoveryPolicy=\"1\"")));
        assertRule(ID, 3, "These mirrors are synchronizing or about to update:\n    sync_db");
        load(subsystem("6.7.0", mirror("Navi_SyncFeature", "sync_db",
                                       "ImageState=\"0\" ImageCondition=\"7\" RecoveryPolicy=\"0\"")));
        assertRule(ID, 2, "No layered application operation");
    }

    @Test
    public void olderServerChecksAsyncMirrorUpdatesAgainstTheCutoffs() throws Exception
    {
        // Trace of the cutoffs with update type 1: 10 minutes fails (3), 45 warns (4), 90 passes
        // (2); with update type 4, even 10 minutes passes.
        load(subsystem("6.7.0", mirror("Navi_PMFeature", "logs", asyncImage(10, 1))));
        assertRule(ID, 3, "about to update:\n    logs");
        load(subsystem("6.7.0", mirror("Navi_PMFeature", "logs", asyncImage(45, 1))));
        assertRule(ID, 4, "will update soon: let the updates finish before the install, or fracture the mirrors:\n    logs");
        load(subsystem("6.7.0", mirror("Navi_PMFeature", "logs", asyncImage(90, 1))));
        assertRule(ID, 2, null);
        load(subsystem("6.7.0", mirror("Navi_PMFeature", "logs", asyncImage(10, 4))));
        assertRule(ID, 2, null);
    }
}
