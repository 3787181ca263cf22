/*
 * Checks the fix that reboots the storage processors one after the other. The rule asks for the
 * reboot action, and the fix reports, for each SP, whether it was rebooted, stopping at the first
 * one that fails. One test has no SP come back; the other polls SP A back and then interrupts the
 * fix thread while it waits before SP B.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;

import org.junit.Test;

public class RebootSPFixTest extends RulesTestSupport
{
    private static final String SP_B = "<object class=\"EV_SPDevice\" Name=\"SP B\" IsManaged=\"true\"/>";

    @Test
    public void warnsAndItsFixStopsWhenSPARebootFails() throws Exception
    {
        // No SP objects are loaded here; SP A's reboot then fails, the fix returns 3, and an event
        // with code 17920 is logged.
        load(subsystem("05.32.000.5.201"));
        assertRule("RebootSPFix", 4, "run the action \"Reboot Storage Processors\"");
        assertTrue(mgr.needsFix("RebootSPFix"));
        assertEquals(3, mgr.runFix("RebootSPFix"));
        assertTrue(mgr.getFixMsg("RebootSPFix").contains("SP A could not be rebooted: SP B was not rebooted."));
        ModelObject event = StorageSystem.get().getObjects("EM_Event").get(0);
        assertEquals("17920", event.getString("EventCode"));
        assertTrue(event.getString("EventText").contains("restart array"));
    }

    @Test(timeout = 30000)
    public void fixWaitsUntilSPAIsBackThenStopsWhenTheWaitBeforeSPBIsInterrupted() throws Exception
    {
        // SP A's two polls report it as unmanaged and then as managed again, which models a reboot
        // followed by its return.
        load(subsystem("05.32.000.5.201") + "<object class=\"EV_SPDevice\" Name=\"SP A\" IsManaged=\"true\">"
             + "<poll IsManaged=\"false\"/><poll IsManaged=\"true\"/></object>" + SP_B);
        RebootSPFix fix = new RebootSPFix();
        int[] status = new int[1];
        // The fix runs on its own thread so the test can interrupt it. status is a one-element
        // array because a lambda cannot assign a local variable.
        Thread fixThread = new Thread(() -> status[0] = fix.runFix(mgr.getSubsystemObj(), null));
        fixThread.start();
        // Waits until both polls are used up, that is, until SP A is back, before it interrupts.
        while (StorageSystem.get().getPolls() < 2) {
            Thread.sleep(100);
        }
        // The interrupt lands in the wait before SP B, so the fix returns 3 and reports SP B as
        // not rebooted. The 30-second test timeout bounds the polling loop.
        fixThread.interrupt();
        fixThread.join();
        assertEquals(3, status[0]);
        assertTrue(fix.getFixMsg().contains("SP A was rebooted.\n    SP B could not be rebooted."));
    }
}
