/*
 * Tests the file system and logical volume checks for Data Movers and the control station by
 * loading canned command output into the rule manager. Mover checks reuse MOVERS, a primary
 * server_2 with standby server_3, and add server_df and server_mount answers; the df table can
 * wrap a long name onto its own line. Control-station checks add slot, reason, mount, df and
 * lvm_checkup answers. The last test shows that a degraded file side turns ten checks into result
 * 6.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FileSystemRulesTest extends RulesTestSupport
{
    /** The data mover server_2 and its standby server_3, which the checks leave out. */
    private static final String MOVERS = ControlStationRulesTest.SUBSYSTEM + command("id -u", 0, "0")
        + command("export NAS_DB=/nas;/nas/bin/nas_acl -list", 0)
        + command(DataMoverRulesTest.NAS_SERVER, 0, "2:server_2:nas:root:0:::::0", "3:server_3:standby:root:0:server_2::::0");
    /**
     * Only server_2 is queried; the standby server_3 gets no df or mount command.
     */
    private static final String DF = "export NAS_DB=/nas;/nas/bin/server_df server_2";
    private static final String MOUNT = "export NAS_DB=/nas;/nas/bin/server_mount server_2";
    private static final String HEAD = "Filesystem  Size(MB)  Used(MB)  Avail(MB)  %Used  Mounted on";

    @Test
    public void dataMoverFileSystemsMountedReadWriteNeed128MBAvailable() throws Exception
    {
        // fs1 (64 MB free, rw) and fsw (100 MB free, numbers wrapped onto the next line, rw) fall
        // below 128 MB; fs2 has the same 64 MB but is mounted ro, so it is left out.
        load(ControlStationRulesTest.FILE, MOVERS + command(DF, 0, "server_2 :", HEAD, "root_fs_2  256  250  6  98%  /",
                 "fs1  1024  960  64  94%  /fs1", "fs2  1024  960  64  94%  /fs2", "fsw", "   1024  924  100  90%  /fsw",
                 "fs3  1024  24  1000  2%  /fs3")
             + command(MOUNT, 0, "fs1 on /fs1 uxfs,perm,rw", "fs2 on /fs2 uxfs,perm,ro", "fsw on /fsw uxfs,perm,rw"));
        assertRule("HCFileSystemUsageOnDataMover", 3, "<tr><td>server_2</td><td>fs1</td><td>64</td><td>128</td></tr>"
                   + "<tr><td>server_2</td><td>fsw</td><td>100</td><td>128</td></tr></table>");
        assertFalse(mgr.getRuleMsg("HCFileSystemUsageOnDataMover").contains("fs2"));
        // A full file system shows 0 available against the 128 minimum.
        load(ControlStationRulesTest.FILE, MOVERS + command(DF, 0, HEAD, "full  1024  1024  0  100%  /full")
             + command(MOUNT, 0, "full on /full uxfs,perm,rw"));
        assertRule("HCFileSystemUsageOnDataMover", 3, "<tr><td>server_2</td><td>full</td><td>0</td><td>128</td></tr>");
        // Only fs3 with 1000 MB free is listed and server_mount prints nothing, which passes.
        load(ControlStationRulesTest.FILE, MOVERS + command(DF, 0, HEAD, "fs3  1024  24  1000  2%  /fs3") + command(MOUNT, 0));
        assertRule("HCFileSystemUsageOnDataMover", 2, "enough free space");
        // A failing server_mount names the mover in the message instead of reporting usage.
        load(ControlStationRulesTest.FILE, MOVERS + command(DF, 0) + command(MOUNT, 1));
        assertRule("HCFileSystemUsageOnDataMover", 3, "(server_mount failed) on these Data Movers: server_2<br/>");
        // With no server_df answer, the message names server_df as the failed command.
        load(ControlStationRulesTest.FILE, MOVERS);
        assertRule("HCFileSystemUsageOnDataMover", 3, "(server_df failed)");
    }

    @Test
    public void dataMoverRootFileSystemNeeds10PercentFree() throws Exception
    {
        // Free space comes from the %Used column: 95% used gives 5 free, below the 10 minimum.
        load(ControlStationRulesTest.FILE, MOVERS + command(DF, 0, HEAD, "root_fs_2  256  250  6  95%  /"));
        assertRule("HCRootFileSystemUsageOnDataMover", 3, "<tr><td>server_2</td><td>root_fs_2</td><td>5</td><td>10</td></tr>");
        // Wrapped root line, 16% used, so 84 free passes.
        load(ControlStationRulesTest.FILE, MOVERS + command(DF, 0, HEAD, "root_fs_2", "   256  40  215  16%  /"));
        assertRule("HCRootFileSystemUsageOnDataMover", 2, "enough free space");
        // A df without a root_fs line cannot complete the check.
        load(ControlStationRulesTest.FILE, MOVERS + command(DF, 0, HEAD, "fs1  1024  24  1000  2%  /fs1"));
        assertRule("HCRootFileSystemUsageOnDataMover", 3, "\"Root file system usage on the Data Movers\" could not be completed.");
    }

    /**
     * Slot query succeeds and getreason for slot 0 answers 10; lvm_checkup adds the /home and
     * /nas/var volumes to the partitions checked.
     */
    private static final String PRIMARY = command("/nasmcd/sbin/t2slot", 0) + command("/nasmcd/sbin/getreason -s 0", 10)
        + command("sudo /nasmcd/sbin/lvm_checkup -check lv", 0, "emc_lv_home /home 600M YES OK", "emc_lv_var /nas/var 1G NO OK");
    /**
     * Pipe-separated mount lines; each test splits them into one output line each.
     */
    private static final String MOUNTS = "/dev/hda1 on /boot type ext3 (rw)|/dev/hda3 on / type ext3 (rw)|"
        + "/dev/nda1 on /nas type ext3 (rw)|/dev/nde1 on /nbsnas/dos type vfat (rw)";

    @Test
    public void controlStationPartitionsMustBeMountedWith5PercentFree() throws Exception
    {
        // The df list holds the fixed partitions plus the two volume mount points from
        // lvm_checkup.
        String df = "df -mP /boot /nas /home /nas/dos / /nas/var | awk '{print $5,$6}' | grep -iv Capacity";
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + PRIMARY
             + command("mount", 0, (MOUNTS + "|/dev/vg/emc_lv_home on /home type ext3 (rw)|/dev/ndf1 on /nbsnas/var type ext3 (rw)").split("\\|"))
             + command(df, 0, "12% /boot", "37% /nas", "97% /home", "3% /nbsnas/dos", "41% /", "22% /nbsnas/var"));
        // /home at 97% used leaves 3% free, under the 5% minimum.
        assertRule("HCFileSystemUsageUnderLimit", 3, "nearly full:<table><tr><th>Partition</th><th>Free (%)</th>"
                   + "<th>Minimum (%)</th></tr><tr><td>/home</td><td>3</td><td>5</td></tr></table>");
        // Without the /home and /nas/var mounts, those two are reported as not mounted and dropped
        // from df; df returns only /boot and /nas, so /nas/dos and / are reported as unreadable.
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + PRIMARY + command("mount", 0, MOUNTS.split("\\|"))
             + command("df -mP /boot /nas /nas/dos / | awk '{print $5,$6}' | grep -iv Capacity", 0, "12% /boot", "37% /nas"));
        assertRule("HCFileSystemUsageUnderLimit", 3, "not mounted: /home<br/>/nas/var<br/>The usage of these partitions of the "
                   + "control station could not be read: /nas/dos<br/>/");
        // A failing mount leaves every partition unchecked.
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + PRIMARY + command("mount", 1));
        assertRule("HCFileSystemUsageUnderLimit", 3, "could not be listed, so these partitions could not be checked: ");
        // Failing t2slot with reason 6 for slot 1 ends the check without a usage result.
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + command("/nasmcd/sbin/t2slot", 1)
             + command("/nasmcd/sbin/getreason -s 1", 6));
        assertRule("HCFileSystemUsageUnderLimit", 3, "could not be completed. Contact ACME Service.");
    }

    private static final String LV_ERROR = "sudo /nasmcd/sbin/lvm_checkup -check error";
    private static final String LV = "sudo /nasmcd/sbin/lvm_checkup -check lv";

    @Test
    public void logicalVolumesMustBeMountedAndCorrect() throws Exception
    {
        // The error check exits 1 naming emc_lv_var, and fstab supplies its mount point; emc_lv_a
        // in state MISSING must be listed, and the sqlitedb volume in state ILLEGAL must not.
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM
             + command(LV_ERROR, 1, "<err>Error: logical volume \"emc_lv_var\" is not mounted</err>")
             + command("cat /etc/fstab", 0, "/dev/nas_gv/emc_lv_var /nas/var ext3 defaults 1 2")
             + command(LV, 0, "emc_lv_a /a 1G YES MISSING", "emc_lv_nbsnas_sqlitedb /s 1G YES ILLEGAL"));
        assertRule("HCLogicalVolumeStatus", 3, "not mounted:<br/>Mount point for /dev/nas_gv/emc_lv_var is /nas/var<br/>");
        assertRule("HCLogicalVolumeStatus", 3, "<tr><td>emc_lv_a</td><td>MISSING</td></tr></table>Contact ACME Service");
        assertFalse(mgr.getRuleMsg("HCLogicalVolumeStatus").contains("sqlitedb"));
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + command(LV_ERROR, 0) + command(LV, 0, "emc_lv_a /a 1G YES OK"));
        assertRule("HCLogicalVolumeStatus", 2, "correct state");
        // Exit code 241 from the error check leaves the volumes unchecked.
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + command(LV_ERROR, 241));
        assertRule("HCLogicalVolumeStatus", 3, "could not be checked. Contact ACME Service.");
    }

    @Test
    public void fileSystemAndNasChecksAnswer6OnADegradedFileSide() throws Exception
    {
        // A file-only system with fileDegraded set, and no command answers.
        load("systemType='FILEONLY' fileDegraded='true'", ControlStationRulesTest.SUBSYSTEM);
        for (String id : new String[] {"HCFileSystemUsageOnDataMover", "HCFileSystemUsageUnderLimit", "HCRootFileSystemUsageOnDataMover",
                                       "HCLogicalVolumeStatus", "HCNASDatabaseIntegrity", "HCValidNasdbBackupFiles", "HCNBSClientsStarted",
                                       "HCNBSConfigurationExistence", "HCNBSDevicesAreAccessible", "HCNBSServiceStarted"}) {
            assertRule(id, 6, "is degraded, so the check");
        }
        // The instructions for the NAS database backup check ask to restore the control station
        // link and rerun.
        assertEquals("Restore the connection to the control station, log in to the storage system again and run the checks again.",
                     mgr.getRuleInstructions("HCValidNasdbBackupFiles"));
    }
}
