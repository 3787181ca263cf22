/*
 * Tests three hardware install rules by loading storage-system objects as XML and then checking
 * each rule's status and message. The rules are POST revision, system-disk I/O rate and encryption
 * key backup. Most cases go through the shared load and assertRule. The I/O-rate cases instead
 * build their RuleMgr from an inline rule definition, so its system disks, duration and maximum
 * are fixed by this file. Those cases then read the SP objects back to check that statistics
 * logging is left as it was found.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.host.StorageSystem;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class HardwareRulesTest extends RulesTestSupport
{
    /**
     * Rule definition read by RuleMgr in loadIORate: only d0 and d1 count as system disks, and 100
     * I/Os per second is the limit the messages quote.
     */
    private static final String IO_RATE_RULES = "<InstallRules><rule id=\"IORateRule\" "
        + "class=\"com.emc.navisphere.gui.plugins.siw.InstallRules.IORateRule\" systemDisks=\"d0, d1\" "
        + "statsDuration=\"1\" maxIORate=\"100\"/></InstallRules>";

    /**
     * Names and revisions are comma-separated lists, so "BIOS, POST" with "1.10, 1.29" gives POST
     * the revision 1.29 by position.
     */
    private static String resume(String type, String names, String revs)
    {
        return object("EV_Resume", "ResumeType=\"" + type + "\" NameProgram=\"" + names + "\" RevProgram=\"" + revs + "\"");
    }

    /** A disk whose counters give one reading at each of two polls, ten seconds apart: ios reads and ios writes. */
    private static String polledDisk(String name, long ios)
    {
        // With PerformanceTime rising from 50 to 60, a value of 500 gives (500 reads + 500 writes)
        // / 10 seconds = 100 I/Os per second.
        return "<object class=\"EV_DiskDevice\" Name=\"" + name + "\" IsRemoved=\"false\">"
               + "<poll Reads=\"0\" Writes=\"0\" PerformanceTime=\"50\"/>"
               + "<poll Reads=\"" + ios + "\" Writes=\"" + ios + "\" PerformanceTime=\"60\"/></object>";
    }

    private void loadIORate(String objects) throws Exception
    {
        load(objects);
        // This runs after load because it reads the loaded subsystem, and it replaces the manager
        // that load created with one driven by IO_RATE_RULES.
        mgr = new RuleMgr(StorageSystem.get().getObjects("EV_Subsystem").get(0),
                          new ByteArrayInputStream(IO_RATE_RULES.getBytes("UTF-8")));
    }

    private static String statsOf(int sp)
    {
        // The sp index follows the order in which the EV_SPDevice objects were loaded.
        return StorageSystem.get().getObjects("EV_SPDevice").get(sp).getString("IsStatisticsLoggingEnabled");
    }

    @Test
    public void powerSupplyPostFailsOnALowPostRevisionOfAPowerSupply() throws Exception
    {
        // The type 2 resume with POST 0.10 also appears in the next case, which gets status 2, so
        // only the type 1 POST revision 1.29 decides status 3 here.
        load(subsystem("04.30.000.5.001") + resume("1", "BIOS, POST", "1.10, 1.29") + resume("2", "POST", "0.10"));
        assertRule("PowerSupplyPostRule", 3, "POST revision 1.29,");
        load(subsystem("04.30.000.5.001") + resume("1", "POST", "1.30") + resume("1", "POST", "2.00") + resume("2", "POST", "0.10"));
        assertRule("PowerSupplyPostRule", 2, "supported");
        // A revision without dots, "130", gives status 4 instead of being compared.
        load(subsystem("04.30.000.5.001") + resume("1", "POST", "130"));
        assertRule("PowerSupplyPostRule", 4, "Unable to check");
    }

    @Test
    public void ioRateComputesTheRateOfEachSystemDiskAndRestoresTheStatistics() throws Exception
    {
        // The rates are d0 (500+500)/10 = 100, d1 (600+600)/10 = 120 and d2 1800; d2 is left out
        // because it is not listed in systemDisks. SP A starts with logging on and SP B with it
        // off.
        loadIORate(subsystem("04.30.000.5.001") + object("EV_SPDevice", "Name=\"SP A\" IsStatisticsLoggingEnabled=\"true\"")
                   + object("EV_SPDevice", "Name=\"SP B\" IsStatisticsLoggingEnabled=\"false\"")
                   + polledDisk("d0", 500) + polledDisk("d1", 600) + polledDisk("d2", 9000));
        // d0 at exactly 100 is listed alongside d1, and the case ends in status 3.
        assertRule("IORateRule", 3, "above 100 I/Os per second; install the software when the load is lower:\n"
                   + "   d0:  100\n   d1:  120\n");
        assertFalse(mgr.getRuleMsg("IORateRule").contains("d2"));
        // After the rule has run, both SPs keep the logging flags they were loaded with.
        assertEquals("true", statsOf(0));
        assertEquals("false", statsOf(1));
    }

    @Test
    public void ioRatePassesBelowTheMaximumAndFailsOnMissingOrRemovedSystemDisks() throws Exception
    {
        String sp = object("EV_SPDevice", "Name=\"SP A\" IsStatisticsLoggingEnabled=\"false\"");
        // d0 gives (100+100)/10 = 20 and d1 gives 0, and both are listed below the limit.
        loadIORate(subsystem("04.30.000.5.001") + sp + polledDisk("d0", 100) + polledDisk("d1", 0));
        assertRule("IORateRule", 2, "below 100 I/Os per second:\n   d0:  20\n   d1:  0\n");
        assertEquals("false", statsOf(0));
        // Without a d1 object the rule names d1 as not found, with status 3.
        loadIORate(subsystem("04.30.000.5.001") + sp + polledDisk("d0", 100));
        assertRule("IORateRule", 3, "System disk not found: d1\n");
        loadIORate(subsystem("04.30.000.5.001") + sp + disk("d0", "IsRemoved=\"true\""));
        assertRule("IORateRule", 3, "A system disk is removed: d0\n");
        assertEquals("false", statsOf(0));
    }

    @Test
    public void cbeKeyBackupFailsWhenTheBackupMustBeRetrieved() throws Exception
    {
        // The status attribute is left open, so each load below closes it with its own value.
        String sub = "<object class=\"EV_Subsystem\" Name=\"APM1\" IsEncryptionActivated=\"true\" KeystoreBackupStatus=\"";
        load(sub + "2\"/>");
        assertRule("HCCEBKeyBackup", 3, "must be retrieved");
        load(sub + "1\"/>");
        assertRule("HCCEBKeyBackup", 2, "backed up");
        // Both an IsEncryptionActivated of false and a subsystem lacking the encryption attributes
        // make the rule not valid, rather than giving it a status.
        load("<object class=\"EV_Subsystem\" Name=\"APM1\" IsEncryptionActivated=\"false\"/>");
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("HCCEBKeyBackup"));
        load(subsystem("04.30.000.5.001"));
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("HCCEBKeyBackup"));
    }
}
