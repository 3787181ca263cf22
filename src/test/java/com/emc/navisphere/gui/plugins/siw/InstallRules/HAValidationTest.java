/*
 * Tests the HA validation rule and HAValidationFix against attached-host objects and per-host
 * report files under /Dumps. report writes a readiness report whose GMT timestamp lies daysOld
 * days back and whose analysis section carries an HA flag or warnings. java.io.tmpdir is pointed
 * at the test's temporary folder before each test and restored after it. The cases cover warning
 * hosts, stale or negative reports, unsupported or unknown operating systems, iSCSI hosts and
 * unreadable input.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HAValidationTest extends RulesTestSupport
{
    /**
     * Without this gateway address the rule cannot reach the reports (see
     * reportsWhatItCannotRead).
     */
    private static final String URL = "gatewayURL=\"http://localhost\"";
    /**
     * Holds the original java.io.tmpdir so restoreTmpDir can put it back.
     */
    private String _tmpDir;

    @Before
    public void pointTmpDirAtTmp()
    {
        _tmpDir = System.getProperty("java.io.tmpdir");
        // Sets the property for the whole JVM, which is why the @After method must restore it.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
    }

    @After
    public void restoreTmpDir()
    {
        System.setProperty("java.io.tmpdir", _tmpDir);
    }

    /** A host, logged in and without iSCSI initiators unless flags say otherwise. */
    private static String host(String name, String os, String flags)
    {
        // Non-empty flags replace both the login and the iSCSI defaults, so callers must give both
        // attributes.
        return "<object class=\"EV_AttachedServer\" ServerName=\"" + name + "\" ServerIPAddress=\"192.0.2.1\" HostID=\"id-"
               + name + "\" OSName=\"" + os + "\" " + (flags.isEmpty() ? "IsLoggedIn=\"true\" HasISCSIInitiator=\"false\"" : flags) + "/>";
    }

    /** A report of the host, daysOld days old, with the analysis given. */
    private static String report(String name, int daysOld, String analysis)
    {
        SimpleDateFormat gmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // daysOld 8 moves the stamp back 691200000 ms, past the 7-day limit the rule reports.
        String stamp = gmt.format(new Date(System.currentTimeMillis() - daysOld * 86400000L));
        return "<file path=\"/Dumps/HAValidationReport_" + name + ".xml\"><![CDATA[<m><data:data><REPORTS>"
               + "<REPORT Name=\"NDU Readiness Report\"><DETAILS><OBJ Name=\"TimeStamp\" Id=\"Report Time Stamp\">"
               + "<PROP Name=\"GMTTimeStamp\" Value=\"" + stamp + "\"/></OBJ></DETAILS>"
               + "<ANALYSIS Name=\"NDU Readiness Analysis\"><OBJ Name=\"HA Status\" Id=\"Server\">" + analysis
               + "</OBJ></ANALYSIS></REPORT></REPORTS></data:data></m>]]></file>";
    }

    @Test
    public void failsOnAHostThatIsNotHAAndTheFixShowsAndClearsTheMessage() throws Exception
    {
        // h1 reports isHA true, h2 a single-path warning, and h3 is not logged in and has no
        // report; only h2 must be listed.
        load(URL, subsystem("05.32.000.5.201") + host("h1", "linux", "") + report("h1", 1, "<PROP Name=\"isHA\" Value=\"true\"/>")
             + host("h2", "linux", "") + report("h2", 1, "<WARNING Code=\"0x4001\" IP=\"192.0.2.2\" Text=\"Single path to SP B\"/>")
             + host("h3", "linux", "IsLoggedIn=\"false\" HasISCSIInitiator=\"false\""));
        assertRule("HAValidationRule", 3, "192.0.2.2\th2\tSingle path to SP B");
        assertFalse(mgr.getRuleMsg("HAValidationRule").contains("h1") || mgr.getRuleMsg("HAValidationRule").contains("h3"));
        assertTrue(mgr.needsFix("HAValidationRule"));
        // runFix is expected to return 2 and to leave nothing to restore.
        assertEquals(2, mgr.runFix("HAValidationRule"));
        assertTrue(mgr.getFixMsg("HAValidationRule").contains("Single path to SP B"));
        assertTrue(mgr.getRestoreIds().isEmpty());
        // A new HAValidationFix first returns the warning, then an empty message on its second
        // runFix.
        HAValidationFix fix = new HAValidationFix();
        fix.runFix(mgr.getSubsystemObj(), null);
        assertTrue(fix.getFixMsg().contains("Single path to SP B"));
        fix.runFix(mgr.getSubsystemObj(), null);
        assertEquals("", fix.getFixMsg());
    }

    @Test
    public void passesWhenAllHostsAreHAOrNoneIsAttached() throws Exception
    {
        // A duplicate h1 host and a six-day-old report still pass.
        load(URL, subsystem("05.32.000.5.201") + host("h1", "linux", "") + host("h1", "linux", "")
             + report("h1", 6, "<PROP Name=\"isHA\" Value=\"true\"/>"));
        assertRule("HAValidationRule", 2, "are highly available");
        load(URL, subsystem("05.32.000.5.201"));
        assertRule("HAValidationRule", 2, "No hosts are attached");
    }

    @Test
    public void listsOldReportsUnknownFailuresAndHostsWithoutReports() throws Exception
    {
        // Each host triggers a different entry: stale report, isHA false, no report, unsupported
        // OS, empty OS needing manual validation, and iSCSI initiators.
        load(URL, subsystem("05.32.000.5.201") + host("old", "linux", "") + report("old", 8, "")
             + host("unk", "linux", "") + report("unk", 0, "<PROP Name=\"isHA\" Value=\"false\"/>")
             + host("none", "aix", "") + host("os2", "OS/2", "") + host("man", "", "")
             + host("isc", "linux", "IsLoggedIn=\"true\" HasISCSIInitiator=\"true\""));
        assertRule("HAValidationRule", 3, "old\tThe HA validation report of the host is older than 7 days");
        assertRule("HAValidationRule", 3, "unk\tThe host report says that the host is not highly available");
        assertRule("HAValidationRule", 3, "No HA validation report of host none");
        assertRule("HAValidationRule", 3, "operating system OS/2 of the host is not supported");
        assertRule("HAValidationRule", 3, "manual validation of their high availability:\nIP address\tHost\n192.0.2.1\tman");
        assertRule("HAValidationRule", 3, "Host isc has iSCSI initiators");
        String msg = mgr.getRuleMsg("HAValidationRule");
        // 16 is the length of "IP address\tHost\n", so the rest must hold only the line for man,
        // which must close the message.
        assertEquals("192.0.2.1\tman", msg.substring(msg.indexOf("IP address\tHost\n") + 16).trim());
    }

    @Test
    public void reportsWhatItCannotRead() throws Exception
    {
        load(subsystem("05.32.000.5.201") + host("h1", "linux", ""));
        assertRule("HAValidationRule", 3, "address of the storage system is not known");
        load(URL, subsystem("05.32.000.5.201") + host("h1", "linux", ""));
        assertRule("HAValidationRule", 3, "No host HA validation reports were found");
        // A host object without address, ID or OS cannot be read.
        load(URL, subsystem("05.32.000.5.201") + "<object class=\"EV_AttachedServer\" ServerName=\"h1\"/>");
        assertRule("HAValidationRule", 3, "the attached hosts could not be read");
        // A report file whose content is not XML fails the parse.
        load(URL, subsystem("05.32.000.5.201") + host("h1", "linux", "")
             + "<file path=\"/Dumps/HAValidationReport_h1.xml\">not xml</file>");
        assertRule("HAValidationRule", 3, "a host report could not be parsed");
    }
}
