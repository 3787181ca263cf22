/*
 * Tests four NBS checks on the control-station setup shared with ControlStationRulesTest by
 * pairing shell command texts with exit codes and output. The checks cover the three clients, the
 * entries of the NBS configuration file, device access and the service. Device access depends on a
 * chain of commands: the model string from t2cab, then parted on two devices, then an LVM map test
 * that chooses how the third device is probed.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import org.junit.Test;

public class NbsRulesTest extends RulesTestSupport
{
    /**
     * The listing command comes first; when it succeeds, the file's contents are supplied
     * separately as a file element.
     */
    private static final String LS = "cd /etc/;ls nbs.conf";
    private static final String LVM_MAP = "if [ -s '/etc/nas_lvm_device.map' ];then echo _0;else echo _1;fi";
    /**
     * Prints "_0" only when all three device entries exist, and "_1" for any missing one.
     */
    private static final String DEVICES = "if [ -f \"/proc/driver/nd/devices/1\" ]; then if [ -f \"/proc/driver/nd/devices/5\" ]; "
        + "then if [ -f \"/proc/driver/nd/devices/6\" ]; then echo _0;else echo _1;fi;else echo _1;fi;else echo _1;fi;";

    private void loadFile(String commands) throws Exception
    {
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + commands);
    }

    private static String client(String name, int rc)
    {
        // Exit code 0 of the grep pipeline counts as a running client and 1 as a stopped one.
        return command("ps -ef | grep \"" + name + "\" | grep -v grep", rc);
    }

    private static String parted(String device, int rc)
    {
        return command("sudo /sbin/parted " + device + " print -s &> /dev/null", rc);
    }

    @Test
    public void nbsClientsMustAllRun() throws Exception
    {
        // Only the client with exit code 1, "nd-clnt 4 5", is named in the message.
        loadFile(client("nd-clnt 0 1", 0) + client("nd-clnt 4 5", 1) + client("nd-clnt 5 6", 0));
        assertRule("HCNBSClientsStarted", 3, "not running on the control station: nd-clnt 4 5. Contact ACME Service.");
        loadFile(client("nd-clnt 0 1", 0) + client("nd-clnt 4 5", 0) + client("nd-clnt 5 6", 0));
        assertRule("HCNBSClientsStarted", 2, "Every NBS client");
    }

    @Test
    public void nbsConfigurationNeedsTheNdaNdeAndNdfEntries() throws Exception
    {
        // Holds the first two of the three entries; the cases below add or leave out the third.
        String conf = "<file path='/etc/nbs.conf'># NBS\n0:1:server_2,server_3:/nbsnas\n4:5:server_2,server_3:/nbsnas/dos\n";
        loadFile(command(LS, 0, "nbs.conf") + conf + "5:6:server_2,server_3:/nbsnas/var</file>");
        assertRule("HCNBSConfigurationExistence", 2, "holds the nda, nde and ndf entries");
        loadFile(command(LS, 0, "nbs.conf") + conf + "</file>");
        // The missing entry appears cut after its first 20 characters, with "..." added.
        assertRule("HCNBSConfigurationExistence", 3, "/etc/nbs.conf lacks these entries:<br/>    5:6:server_2,server_...<br/>Contact ACME");
        // The listing succeeds but no file element is supplied, so the copy is reported as failed.
        loadFile(command(LS, 0, "nbs.conf"));
        assertRule("HCNBSConfigurationExistence", 3, "/etc/nbs.conf could not be copied");
        // Exit code 2 from the listing means the file does not exist.
        loadFile(command(LS, 2));
        assertRule("HCNBSConfigurationExistence", 3, "/etc/nbs.conf does not exist. Contact ACME Service.");
    }

    @Test
    public void nbsDevicesMustAnswerPartedOrPvdisplay() throws Exception
    {
        // The longer model string makes the rule probe nda and nde with parted.
        String t2cab = command("/nasmcd/sbin/t2cab", 0, "CELERRA IP NS SERIES") + parted("/dev/nda", 0) + parted("/dev/nde", 0);
        // Map output "_0" makes the rule probe ndf with pvdisplay; "_1" in the next case makes it
        // use parted, whose exit code 1 gives status 3.
        loadFile(t2cab + command(LVM_MAP, 0, "_0") + command("sudo /usr/sbin/pvdisplay -s /dev/ndf &> /dev/null", 0));
        assertRule("HCNBSDevicesAreAccessible", 2, "are accessible");
        loadFile(t2cab + command(LVM_MAP, 0, "_1") + parted("/dev/ndf", 1));
        assertRule("HCNBSDevicesAreAccessible", 3, "is not accessible. Contact ACME Service.");
        // With the shorter model string no device is probed, and the rule gives status 2.
        loadFile(command("/nasmcd/sbin/t2cab", 0, "NS SERIES"));
        assertRule("HCNBSDevicesAreAccessible", 2, "are accessible");
    }

    @Test
    public void nbsServiceNeedsItsDevices() throws Exception
    {
        loadFile(command(DEVICES, 0, "_0"));
        assertRule("HCNBSServiceStarted", 2, "is started");
        loadFile(command(DEVICES, 0, "_1"));
        assertRule("HCNBSServiceStarted", 3, "is not started");
    }
}
