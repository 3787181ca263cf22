package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;

import org.junit.Test;

public class RebootSPFixTest extends RulesTestSupport
{
    private static final String SP_A = "<object class=\"EV_SPDevice\" Name=\"SP A\"/>";
    private static final String SP_B = "<object class=\"EV_SPDevice\" Name=\"SP B\"/>";

    @Test
    public void warnsAndItsFixStopsWhenSPARebootFails() throws Exception
    {
        load(subsystem("05.32.000.5.201"));
        assertRule("RebootSPFix", 4, "run the action \"Reboot Storage Processors\"");
        assertTrue(mgr.needsFix("RebootSPFix"));
        assertEquals(3, mgr.runFix("RebootSPFix"));
        assertTrue(mgr.getFixMsg("RebootSPFix").contains("SP A could not be rebooted: SP B was not rebooted."));
        ModelObject event = StorageSystem.get().getObjects("EM_Event").get(0);
        assertEquals("17920", event.getString("EventCode"));
        assertTrue(event.getString("EventText").contains("restart array"));
    }

    @Test
    public void fixRebootsSPAThenStopsWhenTheWaitBeforeSPBIsInterrupted() throws Exception
    {
        load(subsystem("05.32.000.5.201") + SP_A + SP_B);
        Thread.currentThread().interrupt();
        RebootSPFix fix = new RebootSPFix();
        assertEquals(3, fix.runFix(mgr.getSubsystemObj(), null));
        assertTrue(Thread.interrupted());
        assertTrue(fix.getFixMsg().contains("SP A was rebooted.\n    SP B could not be rebooted."));
    }
}
