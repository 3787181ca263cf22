/*
 * Tests the control station health-check rules for the hard drive, trespassed file LUNs, standby
 * state, hardware faults and network connectivity. The data mover and blade rules appear only in
 * the degraded-file case. Each case loads a system description (system type, file-side state,
 * addresses) and a subsystem. Shell commands are added with their exit code and output lines,
 * which fixes what the rules see from the control station. Then a rule's code and message fragment
 * are asserted.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import org.junit.Test;

public class ControlStationRulesTest extends RulesTestSupport
{
    /**
     * A unified system with a healthy file side and one control station address; package-private,
     * so other tests in the package can reuse it.
     */
    static final String FILE = "systemType='UNIFIED' fileDegraded='false' csAddresses='127.0.0.3' ";
    /**
     * The same without addresses, so the network test can give its own SP and control station
     * lists.
     */
    private static final String NET = "systemType='UNIFIED' fileDegraded='false' ";
    /**
     * An unfaulted subsystem named APM1 that most cases load.
     */
    static final String SUBSYSTEM = "<object class='EV_Subsystem' Name='APM1' ModelNumber='VNX5300' IsFaulted='false'/>";
    /**
     * Prints y when /dev/hda exists and n otherwise; the rule's canned answer for whether the
     * drive is present.
     */
    private static final String HDA = "test -e /dev/hda && echo y || echo n";
    /**
     * SMART health query of that drive; the canned output carries the PASSED or FAILED result
     * line.
     */
    private static final String SMART = "sudo /usr/sbin/smartctl -H /dev/hda";

    @Test
    public void hardDriveFailsWhenMissingOrUnhealthy() throws Exception
    {
        // Drive present and PASSED gives code 2; FAILED gives code 3 plus a fixed instruction;
        // absent (n) gives code 3, missing, with no SMART query loaded.
        load(FILE, SUBSYSTEM + command(HDA, 0, "y")
             + command(SMART, 0, "SMART overall-health self-assessment test result: PASSED"));
        assertRule("HCHardDriveInControlStation", 2, "healthy");
        load(FILE, SUBSYSTEM + command(HDA, 0, "y") + command(SMART, 0, "SMART overall-health self-assessment test result: FAILED!"));
        assertRule("HCHardDriveInControlStation", 3, "did not pass");
        assertEquals("Replace the hard drive of the control station before the install.",
                     mgr.getRuleInstructions("HCHardDriveInControlStation"));
        load(FILE, SUBSYSTEM + command(HDA, 0, "n"));
        assertRule("HCHardDriveInControlStation", 3, "is missing");
    }

    @Test
    public void hardDrivePassesOnEmbeddedSymmetrix() throws Exception
    {
        // When this command reports the embedded type, the rule passes with no drive commands
        // loaded.
        load(FILE, SUBSYSTEM + command("${NAS_DB}/sbin/t2cab", 0, "EMBEDDED SYMMETRIX"));
        assertRule("HCHardDriveInControlStation", 2, "embedded Symmetrix");
    }

    @Test
    public void fileRulesAnswer6OnADegradedFileSideAndDoNotApplyToBlock() throws Exception
    {
        // On a degraded file-only system each file rule answers code 6 and names itself in the
        // message; on a block system the trespassed file LUN rule is not valid.
        load("systemType='FILEONLY' fileDegraded='true'", SUBSYSTEM);
        assertRule("HCHardDriveInControlStation", 6, "\"Hard drive in the control station\" cannot be run");
        assertRule("HCDataMoverStatus", 6, "\"Data Mover status\" cannot be run");
        assertRule("HCEachPrimaryBladeHasStandby", 6, "is degraded");
        assertRule("HCStandbyIsUpOrDown", 6, "cannot be run");
        load("systemType='BLOCK'", SUBSYSTEM);
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("HCNoTrespassedFileLuns"));
    }

    @Test
    public void trespassedLunsFailOnlyForLunsThatTheFileSideUses() throws Exception
    {
        // Both LUNs are off their default SP: current owner 2, default owner 1.
        String luns = "<object class='EV_LUN' Name='LUN 16' LUNNumber='16' CurrentOwner='2' DefaultOwner='1'/>"
                      + "<object class='EV_LUN' Name='LUN 17' LUNNumber='17' CurrentOwner='2' DefaultOwner='1'/>";
        // Lists the file side's disks as device,system lines. With device 0010 in the output, LUN
        // 16 is reported and LUN 17 is not; with only 0000, no LUN is reported.
        String nasDisk = "export NAS_DB=/nas; /nas/bin/nas_disk -query:* -fields:SymmDev,SymmID -format:\"%s,%s\\n\"";
        load(FILE, SUBSYSTEM + luns + command(nasDisk, 0, "0000,APM1", "0010,APM1"));
        assertRule("HCNoTrespassedFileLuns", 3, "<tr><td>LUN 16</td><td>APM1</td></tr>");
        assertFalse(mgr.getRuleMsg("HCNoTrespassedFileLuns").contains("LUN 17"));
        load(FILE, SUBSYSTEM + luns + command(nasDisk, 0, "0000,APM1"));
        assertRule("HCNoTrespassedFileLuns", 2, "No LUN");
        // Exit code 2 with no output leaves the check incomplete: code 3.
        load(FILE, SUBSYSTEM + luns + command(nasDisk, 2));
        assertRule("HCNoTrespassedFileLuns", 3, "could not be completed");
    }

    @Test
    public void standbyControlStationStates() throws Exception
    {
        // Exit code 11 of getreason gives up as secondary (2) and 33 powered off (3). At 255 the
        // rule consults getboxmask: output without 1 gives not available (5), output with 1 gives
        // in error (3), and no boxmask answer gives not available (5).
        String reason = "/nasmcd/sbin/getreason -s 1";
        String boxmask = "/nasmcd/sbin/getboxmask -r";
        load(FILE, SUBSYSTEM + command(reason, 11));
        assertRule("HCStandbyIsUpOrDown", 2, "up as the secondary");
        load(FILE, SUBSYSTEM + command(reason, 33));
        assertRule("HCStandbyIsUpOrDown", 3, "powered off");
        load(FILE, SUBSYSTEM + command(reason, 255) + command(boxmask, 0, "0 2 3"));
        assertRule("HCStandbyIsUpOrDown", 5, "not available");
        load(FILE, SUBSYSTEM + command(reason, 255) + command(boxmask, 0, "0 1 2 3"));
        assertRule("HCStandbyIsUpOrDown", 3, "in error (status 255)");
        load(FILE, SUBSYSTEM + command(reason, 255));
        assertRule("HCStandbyIsUpOrDown", 5, "not available");
    }

    @Test
    public void hardwareFaultsLeaveOutDisksAndTheirEnclosure() throws Exception
    {
        // Faults in Status are separated by |. The disk fault and its enclosure's fault are left
        // out and the SPS fault kept. A component with status 4 is shown as Major, while status 0
        // and the data mover component are not listed.
        load(FILE, "<object class='EV_Subsystem' Name='APM1' IsFaulted='true' Status='Bus 0 Enclosure 0 Disk 5 : Faulted"
             + "|Bus 0 Enclosure 0 : Faulted|Bus 1 Enclosure 0 SPS A : Faulted'/>"
             + "<object class='component' location='controlStation_0' status='0:OK'/>"
             + "<object class='component' location='controlStation_1' status='4:Fan failed'/>"
             + "<object class='component' location='dataMover_2' status='5:Down'/>");
        assertRule("HCNoHardwareComponentFaults", 3, "faulted:<br/>Bus 1 Enclosure 0 SPS A : Faulted<br/>controlStation_1 (Major)<br/>");
        assertFalse(mgr.getRuleMsg("HCNoHardwareComponentFaults").contains("Enclosure 0 :"));
        assertFalse(mgr.getRuleMsg("HCNoHardwareComponentFaults").contains("dataMover"));
        // On a block system only the disk fault exists, and it is left out, so code 2.
        load("systemType='BLOCK'", "<object class='EV_Subsystem' Name='APM1' IsFaulted='true' Status='Bus 0 Enclosure 0 Disk 5 : Faulted'/>");
        assertRule("HCNoHardwareComponentFaults", 2, "No hardware component");
    }

    @Test
    public void controlStationFaultsNeedTheFileSide() throws Exception
    {
        // A healthy unified system with no component objects cannot have its control station
        // faults checked (3); with the file side degraded the rule answers 2.
        load(FILE, SUBSYSTEM);
        assertRule("HCNoHardwareComponentFaults", 3, "could not be checked");
        load("systemType='UNIFIED' fileDegraded='true'", SUBSYSTEM);
        assertRule("HCNoHardwareComponentFaults", 2, "No hardware component");
    }

    @Test
    public void networkConnectivityListsTheAddressesThatDoNotAnswer() throws Exception
    {
        // Loopback addresses answer, so every SP and control station passes.
        load(NET + "spAddresses='127.0.0.1,127.0.0.2' csAddresses='127.0.0.3,127.0.0.4'", SUBSYSTEM);
        assertRule("HCNetworkConnectivity", 2, "Every storage processor and control station");
        // One SP address and one control station address have an octet above 255, so they cannot
        // answer; each gets its own line.
        load(NET + "spAddresses='127.0.0.1,192.0.2.256' csAddresses='192.0.2.257,127.0.0.4'", SUBSYSTEM);
        assertRule("HCNetworkConnectivity", 3, "storage processor at 192.0.2.256 does not answer on the network.\n"
                   + "The control station at 192.0.2.257 does not");
        // Only the addresses that do not answer appear in the message.
        assertFalse(mgr.getRuleMsg("HCNetworkConnectivity").contains("127.0.0"));
    }
}
