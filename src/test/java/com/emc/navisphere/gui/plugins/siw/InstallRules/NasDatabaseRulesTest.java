/*
 * Tests the NAS database integrity and backup rules on the control-station setup shared with
 * ControlStationRulesTest. Each case pairs the command texts below, through command(), with an
 * exit code and output lines. The outcome depends on the version reported, the checker's exit
 * code, and which of the backup, install-log and recovery-log searches return a file.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NasDatabaseRulesTest extends RulesTestSupport
{
    /**
     * The version output decides whether the checker runs with " -noevent": 5.6.24 and 7.1.76-4
     * use it, and 5.6.23-1 does not.
     */
    private static final String VERSION = "/nas/bin/nas_version";
    private static final String DBCHK = "export NAS_DB=/nas;/nas/tools/dbchk";
    /**
     * Only the first search runs when it finds a backup; the log searches follow, in this order,
     * only when it finds none.
     */
    private static final String BACKUP = "find /celerra/backup -maxdepth 1 -name \"_nasbkup*\"  -mtime -1 -size +100k";
    private static final String INSTALL_LOG = "find /nas/log -maxdepth 1 -name \"install*.log\" -mmin -60";
    private static final String RECOVER_LOG = "find /var/log -maxdepth 1 -name \"nas_recover.log\" -mmin -60";

    private void loadFile(String commands) throws Exception
    {
        // Every case uses the root and subsystem of ControlStationRulesTest, so only the command
        // entries differ.
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + commands);
    }

    @Test
    public void nasDatabaseCheckerFailsWithItsOutput() throws Exception
    {
        loadFile(command(VERSION, 0, "7.1.76-4") + command(DBCHK + " -noevent", 0, "Database is consistent"));
        assertRule("HCNASDatabaseIntegrity", 2, "passed its integrity check");
        // Exit code 3 gives status 3, and the checker's output lines appear joined by "<br/>" in
        // the message.
        loadFile(command(VERSION, 0, "5.6.24") + command(DBCHK + " -noevent", 3, "Error: table disks", "Error: table volumes"));
        assertRule("HCNASDatabaseIntegrity", 3, "failed its integrity check:<br/>Error: table disks<br/>Error: table volumes");
        assertEquals("Repair the NAS database with your service provider before the install.",
                     mgr.getRuleInstructions("HCNASDatabaseIntegrity"));
    }

    @Test
    public void nasDatabaseCheckerOfOlderReleasesHasNoEventOption() throws Exception
    {
        loadFile(command(VERSION, 0, "5.6.23-1") + command(DBCHK, 0));
        assertRule("HCNASDatabaseIntegrity", 2, "passed");
        // With no command entries at all, the check ends as not completed with status 3.
        loadFile("");
        assertRule("HCNASDatabaseIntegrity", 3, "\"NAS database integrity\" could not be completed.");
    }

    @Test
    public void nasDatabaseBackupOfTheLastDay() throws Exception
    {
        loadFile(command(BACKUP, 0, "/celerra/backup/_nasbkup.N1.tar.gz"));
        assertRule("HCValidNasdbBackupFiles", 2, "backup of the last day was found");
        // No backup and no recent install log, but a recent recovery log, gives status 5 instead
        // of a failure.
        loadFile(command(BACKUP, 0) + command(INSTALL_LOG, 0) + command(RECOVER_LOG, 0, "/var/log/nas_recover.log"));
        assertRule("HCValidNasdbBackupFiles", 5, "recovery of the control station is under way");
        loadFile(command(BACKUP, 0) + command(INSTALL_LOG, 0) + command(RECOVER_LOG, 0));
        assertRule("HCValidNasdbBackupFiles", 3, "No NAS database backup of the last day was found in /celerra/backup.");
        // An exit code of 1 from the backup search means the check could not be completed, rather
        // than that no backup was found.
        loadFile(command(BACKUP, 1, "<err>find: /celerra/backup: No such file or directory</err>"));
        assertRule("HCValidNasdbBackupFiles", 3, "\"NAS database backup\" could not be completed.");
    }
}
