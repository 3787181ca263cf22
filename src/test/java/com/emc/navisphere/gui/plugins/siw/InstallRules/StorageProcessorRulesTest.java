/*
 * Checks rules about storage processors, reported faults, processor load, zoning, a revision-gated
 * check and file cleanup. Arrays are built from helpers that set the model, the SPs with
 * DeviceSuffix 1 and 2, and their network names. The rules match objects to SPs by DeviceSuffix or
 * ServerName, so the helpers keep those keys aligned. Two tests build a RuleMgr from an inline
 * rules document to pass rule parameters.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.host.StorageSystem;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StorageProcessorRulesTest extends RulesTestSupport
{
    /**
     * The healthy baseline for an SP. Tests flip one flag with String.replace, which depends on
     * this exact attribute text.
     */
    private static final String OK = "IsDegradedMode=\"false\" IsEmpty=\"false\" IsRemoved=\"false\" IsManaged=\"true\" ";

    private static String sub(String model, String attributes)
    {
        return object("EV_Subsystem", "Name=\"APM1\" ModelNumber=\"" + model + "\" " + attributes);
    }

    private static String sp(int suffix, String attributes)
    {
        // Maps suffix 1 to "SP A" and suffix 2 to "SP B" ('A' + 1 - 1 is 'A').
        return object("EV_SPDevice", "Name=\"SP " + (char)('A' + suffix - 1) + "\" DeviceSuffix=\"" + suffix + "\" " + attributes);
    }

    /** The network names of SP A and SP B. */
    private static String names(String a, String b)
    {
        // One feature object plus one net admin object per SP, each tied to its SP by
        // DeviceSuffix.
        return object("EV_NetworkAdminFeature", "FeatureID=\"5\"")
               + object("EV_SPNetAdmin", "DeviceSuffix=\"1\" NetAdminNetworkName=\"" + a + "\" NetAdminIP=\"127.0.0.1\"")
               + object("EV_SPNetAdmin", "DeviceSuffix=\"2\" NetAdminNetworkName=\"" + b + "\" NetAdminIP=\"127.0.0.2\"");
    }

    @Test
    public void spRuleFailsOnABadSpOrDuplicateNamesAndWarnsOnX1LiteAndAx() throws Exception
    {
        // A degraded SP B makes the rule fail with 3.
        load(sub("CX4-480", "IsX1LiteNonHA=\"false\"") + sp(1, OK) + sp(2, OK.replace("IsDegradedMode=\"false", "IsDegradedMode=\"true"))
             + names("spa", "spb"));
        assertRule("SPRule", 3, "SP B: the storage processor is in degraded mode");
        // A removed SP B on a model flagged x1-Lite non-HA gives the warning 4 rather than a
        // failure.
        load(sub("CX3-10", "IsX1LiteNonHA=\"true\"") + sp(1, OK) + sp(2, OK.replace("IsRemoved=\"false", "IsRemoved=\"true"))
             + names("spa", "spb"));
        assertRule("SPRule", 4, "x1-Lite");
        // This model gives a warning even though both SPs are healthy.
        load(sub("AX4-5", "IsX1LiteNonHA=\"false\"") + sp(1, OK) + sp(2, OK) + names("spa", "spb"));
        assertRule("SPRule", 4, "AX series");
        // "spa" and "SPA" count as the same network name, so the name comparison ignores case.
        load(sub("CX4-480", "IsX1LiteNonHA=\"false\"") + sp(1, OK) + sp(2, OK) + names("spa", "SPA"));
        assertRule("SPRule", 3, "same network name");
        load(sub("CX4-480", "IsX1LiteNonHA=\"false\"") + sp(1, OK) + sp(2, OK) + names("spa", "spb"));
        assertRule("SPRule", 2, "Both storage processors are present");
    }

    @Test
    public void healthCheckNeedsTwoHealthySpsWithDifferentNames() throws Exception
    {
        load(sub("VNX5300", "") + sp(1, OK) + sp(2, OK) + names("spa", "spb"));
        assertRule("HCStorageProcessorsStatus", 2, "healthy and have different network names");
        // Both problems are reported in SP order, each on its own line.
        load(sub("VNX5300", "") + sp(1, OK.replace("IsManaged=\"true", "IsManaged=\"false"))
             + sp(2, OK.replace("IsEmpty=\"false", "IsEmpty=\"true")) + names("spa", "spb"));
        assertRule("HCStorageProcessorsStatus", 3, "SP A: not managed.\nSP B: its slot is empty.\n");
        load(sub("VNX5300", "") + sp(1, OK) + sp(2, OK) + names("spa", "spa"));
        assertRule("HCStorageProcessorsStatus", 3, "same network name");
        // A single SP with no net admin objects fails with 3.
        load(sub("VNX5300", "") + sp(1, OK));
        assertRule("HCStorageProcessorsStatus", 3, "does not have two storage processors");
    }

    /** A storage system whose management server has that revision, with two SPs reporting these faults. */
    private void loadFaults(String mgmtRev, String spaStatus, String spbStatus, String disks) throws Exception
    {
        // The subsystem is marked faulted, and each SP's Status holds fault entries separated by
        // '|'.
        load(sub("CX4-480", "IsFaulted=\"true\" MgmtServerRevision=\"" + mgmtRev + "\" IsNonHA=\"false\" WriteCacheEnable=\"false\"")
             + sp(1, "Status=\"" + spaStatus + "\"") + sp(2, "Status=\"" + spbStatus + "\"") + disks);
    }

    private static String sysDisk(int n, boolean faulted)
    {
        // Names a system drive "Bus 0 Enclosure 0 Disk n", in the same form as the fault entries.
        return disk("Bus 0 Enclosure 0 Disk " + n, "IsSystemDrive=\"true\" IsFaulted=\"" + faulted
                    + "\" IsEmpty=\"false\" IsRemoved=\"false\"");
    }

    @Test
    public void faultsRuleKeepsSystemDiskFaultsAndWarnsOnSpsFaultsOnly() throws Exception
    {
        // Disk 0 is a healthy system disk; disk 9 on bus 1 is neither a system nor a vault drive.
        String disks = sysDisk(0, false) + disk("Bus 1 Enclosure 0 Disk 9", "IsSystemDrive=\"false\" IsVaultDrive=\"false\"");
        // SP A's entries concern enclosure 0 and system disk 0 and are kept. SP B's entries
        // concern bus 1 and non-system disk 9 and are dropped, so SP B is not named.
        loadFaults("6.32.0", "Bus 0 Enclosure 0 : Faulted|Bus 0 Enclosure 0 Disk 0 : Faulted",
                   "Bus 1 Enclosure 0 : Faulted|Bus 1 Enclosure 0 Disk 9 : Faulted", disks);
        assertRule("FaultsRule", 3, "SP A reports these faults:\nBus 0 Enclosure 0 : Faulted\nBus 0 Enclosure 0 Disk 0 : Faulted\n");
        assertFalse(mgr.getRuleMsg("FaultsRule").contains("SP B"));
        // When both SPs report only standby power supply entries, the rule warns with 4 instead of
        // failing.
        loadFaults("6.32.0", "SPS A : Faulted|SPS B : Testing", "SPS A : Faulted|SPS B : Testing", disks);
        assertRule("FaultsRule", 4, "Only faults of the standby power supplies");
        // A fan fault next to the power supply entries keeps all three, and the rule fails with 3.
        loadFaults("6.32.0", "SPS A : Faulted|SPS B : Testing|Fan A : Faulted", "", disks);
        assertRule("FaultsRule", 3, "SP A reports these faults:\nSPS A : Faulted\nSPS B : Testing\nFan A : Faulted\n");
        // Enclosure SPE and power supply entries alone are dropped, which gives 2.
        loadFaults("6.32.0", "Enclosure SPE : Faulted|SPS A : Faulted|SPS A : Not Ready", "", disks);
        assertRule("FaultsRule", 2, "reports no faults");
        // Disk 10 is not a system drive and must not be matched to system disk 1 by its name
        // prefix. Its fault, and the enclosure entry beside it, are dropped.
        loadFaults("6.32.0", "Bus 0 Enclosure 0 : Faulted|Bus 0 Enclosure 0 Disk 10 : Faulted", "",
                   sysDisk(1, false) + disk("Bus 0 Enclosure 0 Disk 10", "IsSystemDrive=\"false\""));
        assertRule("FaultsRule", 2, "reports no faults");
        loadFaults("6.32.0", "Bus 1 Enclosure 0 Disk 9 : Faulted", "", disks);
        assertRule("FaultsRule", 2, "reports no faults");
        // An unfaulted subsystem gives 2 even with no SPs loaded.
        load(sub("CX4-480", "IsFaulted=\"false\""));
        assertRule("FaultsRule", 2, "reports no faults");
    }

    @Test
    public void faultsRuleChecksTheListedSystemDisksOnAnOldManagementServer() throws Exception
    {
        // With management server 6.22.0 and empty Status strings, the faults come from the system
        // disk objects. Faulted disk 2 is listed with the enclosure line, in the form "Disk 2:
        // Faulted", while faulted disk 7 is not listed.
        loadFaults("6.22.0", "", "", sysDisk(0, false) + sysDisk(2, true) + sysDisk(7, true));
        assertRule("FaultsRule", 3, "SP A reports these faults:\nBus 0 Enclosure 0 : Faulted\nBus 0 Enclosure 0 Disk 2: Faulted\n");
        assertFalse(mgr.getRuleMsg("FaultsRule").contains("Disk 7"));
    }

    /**
     * statsDuration is 1, and String.format fills %s with the maximum utilization.
     */
    private static final String PROC_RULES = "<InstallRules><rule id=\"ProcUtilizationRule\" "
        + "class=\"com.emc.navisphere.gui.plugins.siw.InstallRules.ProcUtilizationRule\" statsDuration=\"1\" maxUtilization=\"%s\"/>"
        + "</InstallRules>";

    /** An SP whose busy and idle ticks grow by busy and idle between two polls. */
    private static String polledSp(int suffix, int busy, int idle)
    {
        // Utilization is the busy delta over the total delta: SP A is 1/(1+2) = 33.33% and SP B is
        // 60/(60+40) = 60.00%.
        return "<object class=\"EV_SPDevice\" Name=\"SP " + (char)('A' + suffix - 1) + "\" IsStatisticsLoggingEnabled=\"false\">"
               + "<poll SPBusyTicks=\"100\" SPIdleTicks=\"100\"/><poll SPBusyTicks=\"" + (100 + busy) + "\" SPIdleTicks=\""
               + (100 + idle) + "\"/></object>";
    }

    @Test
    public void procUtilizationFailsAboveTheMaximumAndLogsEachSp() throws Exception
    {
        // Each maximum reloads the system so the events and flags start fresh. At 50, SP B's 60%
        // fails the rule and both SPs are listed; at 70 both pass.
        for (String max : new String[] {"50", "70"}) {
            load(sub("CX4-480", "") + polledSp(1, 1, 2) + polledSp(2, 60, 40));
            mgr = new RuleMgr(StorageSystem.get().getObjects("EV_Subsystem").get(0),
                              new ByteArrayInputStream(String.format(PROC_RULES, max).getBytes("UTF-8")));
            assertRule("ProcUtilizationRule", max.equals("50") ? 3 : 2, max.equals("50")
                       ? "above 50%: lower the load on the storage system before the install.\n    SP A: 33.33%\n    SP B: 60.00%\n"
                       : "is at most 70%");
            // The second logged event carries SP B's value with one decimal, and it is logged
            // whether the rule passes or fails.
            assertEquals("Processor Utilization rule result - SP B:60.0%.",
                         StorageSystem.get().getObjects("EM_Event").get(1).getString("EventText"));
            // SP A's logging flag ends false, as it was loaded.
            assertEquals("false", StorageSystem.get().getObjects("EV_SPDevice").get(0).getString("IsStatisticsLoggingEnabled"));
        }
    }

    @Test
    public void zoningWarnsWhenSanCopyIsOnAndAnSpServerHasADmfRecord() throws Exception
    {
        // Both cases share a server with suffix 1 that has no DMF record; each case adds, or
        // leaves out, the server with suffix 2.
        String sps = sp(1, "") + sp(2, "") + object("EV_Server", "DeviceSuffix=\"1\" IsDMFArrayInitiatorRecord=\"false\"");
        // The data-migration feature is enabled and SP B's server has a DMF record, so the rule
        // warns.
        load(sub("CX4-480", "") + sps + object("EV_Server", "DeviceSuffix=\"2\" IsDMFArrayInitiatorRecord=\"true\"")
             + object("EV_DataMigrationFeature", "IsEnabled=\"true\""));
        assertRule("ZoningRule", 4, "SAN Copy is enabled");
        // With the feature disabled, the same record gives 2.
        load(sub("CX4-480", "") + sps + object("EV_Server", "DeviceSuffix=\"2\" IsDMFArrayInitiatorRecord=\"true\"")
             + object("EV_DataMigrationFeature", "IsEnabled=\"false\""));
        assertRule("ZoningRule", 2, "No unsupported zone");
        // With no server object for suffix 2, the rule cannot check and warns.
        load(sub("CX4-480", "") + sps + object("EV_DataMigrationFeature", "IsEnabled=\"true\""));
        assertRule("ZoningRule", 4, "Unable to check the zone");
    }

    @Test
    public void bgzCheckWarnsOnTheModelsAndRevisionsThatNeedIt() throws Exception
    {
        // Revision 28 on this model warns; 30 is not valid, and the same revision 28 on another
        // model is not valid.
        load(sub("CX4-480", "Revision=\"04.28.000.5.704\""));
        assertRule("BgzCheckRule", 4, "background zeroing (BZR) check");
        load(sub("CX4-480", "Revision=\"04.30.000.5.511\""));
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("BgzCheckRule"));
        load(sub("VNX5300", "Revision=\"04.28.000.5.704\""));
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("BgzCheckRule"));
    }

    /** SP A at day 100 with its net admin address, its server, and files in its dumps (0) and archives (3), aged in days. */
    private void loadFiles(String mgmtRev, String serverAttributes, String files) throws Exception
    {
        // A SystemTime of 8640000 seconds is day 100, at 86400 seconds a day.
        load(sub("CX4-480", "MgmtServerRevision=\"" + mgmtRev + "\"") + sp(1, "SystemTime=\"8640000\"")
             + object("EV_SPNetAdmin", "DeviceSuffix=\"1\" NetAdminIP=\"10.0.0.1\"")
             + object("EV_AttachedServer", "ServerName=\"spa\" " + serverAttributes)
             + object("EV_FileTransferSA", "ServerName=\"spa\"") + object("EV_FileDirectory", "ServerName=\"spa\" WhichDirectory=\"0\"")
             + object("EV_FileDirectory", "ServerName=\"spa\" WhichDirectory=\"3\"") + files);
    }

    private static String file(int dir, String name, int ageDays, String attributes)
    {
        // LastModifiedTime is the SP time minus the age, for example 8640000 - 8 * 86400 = 7948800
        // for a file 8 days old.
        return object("EV_FileData", "ServerName=\"spa\" WhichDirectory=\"" + dir + "\" Filename=\"" + name
                      + "\" LastModifiedTime=\"" + (8640000 - ageDays * 86400) + "\" " + attributes);
    }

    @Test
    public void freeDiskSpaceDeletesOldFilesAndListsTheOthers() throws Exception
    {
        // a.dmp (8 days) and d.nar (31 days) are deleted. b.zip (2 days) is listed as too recent,
        // e.nar is listed as not deleted because of its DeleteError, and c.txt is left untouched.
        loadFiles("6.32.0", "ServerIPAddress=\"10.0.0.1\"", file(0, "a.dmp", 8, "") + file(0, "b.zip", 2, "")
                  + file(0, "c.txt", 90, "") + file(3, "d.nar", 31, "") + file(3, "e.nar", 40, "DeleteError=\"open\""));
        assertRule("FreeDiskSpaceRule", 3, "could not be deleted:\n    spa: e.nar\n"
                   + "These files are too recent to be deleted: save them, then delete them before the install:\n    spa: b.zip\n");
        // The three that remain are b.zip, c.txt and e.nar.
        assertEquals(3, StorageSystem.get().getObjects("EV_FileData").size());
        assertTrue(StorageSystem.get().getObjects("EV_FileData").stream().anyMatch(f -> f.getString("Filename").equals("c.txt")));
        // On the older management server the attached server is found by DeviceSuffix instead of
        // ServerIPAddress. A second run still returns 2 once nothing is left.
        loadFiles("6.22.0", "DeviceSuffix=\"1\"", file(0, "a.dmp", 8, ""));
        assertRule("FreeDiskSpaceRule", 2, "were deleted");
        assertRule("FreeDiskSpaceRule", 2, "were deleted");
        assertTrue(StorageSystem.get().getObjects("EV_FileData").isEmpty());
        loadFiles("6.32.0", "ServerIPAddress=\"10.0.0.9\"", "");
        assertRule("FreeDiskSpaceRule", 3, "no attached server answers");
    }
}
