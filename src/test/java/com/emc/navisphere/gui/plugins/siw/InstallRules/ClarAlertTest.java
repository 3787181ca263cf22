/*
 * Tests CLARAlertRule and CLARAlertTask, which handle the CLARalert event template on the event
 * monitors during a patch update. The local load builds a system at 05.32.000.5.201 with its
 * active package and a selected target package. That package names a template file whose XML the
 * test supplies. The profile in use and the caller's monitors are added last. Each test runs the
 * rule, and where it is valid the task, then inspects the rewritten configuration and profile
 * objects.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.host.StorageSystem;

import org.junit.Test;

public class ClarAlertTest extends RulesTestSupport
{
    /**
     * The template that the monitors map APM1 to before the update; its events and email response
     * are what the new profile is checked against.
     */
    private static final String IN_USE = "CLARalert_201";

    /** A patch update from 05.32.000.5.201 to the target, whose package names the template file; monitors follow. */
    private RuleMgr load(String target, String template, String monitors) throws Exception
    {
        // The template is embedded as CDATA at /t.xml, the same path the target package's
        // EmTemplate attribute names.
        return load("svc=\"true\"", subsystem("05.32.000.5.201")
                    + object("EV_NDUSoftwarePackage", "Name=\"FLARE-OE\" Revision=\"05.32.000.5.201\" IsActive=\"true\"")
                    + "<selected>" + object("EV_NDUSoftwarePackage", "Name=\"FLARE-OE\" Revision=\"" + target
                                            + "\" EmTemplate=\"/t.xml\"") + "</selected>"
                    + "<file path=\"/t.xml\"><![CDATA[" + template + "]]></file>"
                    + object("EM_Profile", "Name=\"" + IN_USE + "\" Events=\"0x801\" Responses=\"email:ops\"") + monitors);
    }

    private static String monitor(String host, String revision, String template, String more)
    {
        // The last octet of the monitor's IP address is the host name's length (6 for portal). Its
        // configuration maps APM1 to the given template and also names that template as the group
        // template.
        return object("EM_SA", "HostName=\"" + host + "\" IPAddress=\"10.0.0." + host.length() + "\" AgentRevision=\"" + revision + "\" " + more)
               + object("EM_Configuration", "HostName=\"" + host + "\" Profiles=\"" + template + "\" Mappings=\"APM1=" + template
                        + "\" DoesGroupTemplateExist=\"true\" GroupTemplateName=\"" + template + "\"");
    }

    /**
     * A replacement named CLARalert_209 whose events are those of the profile in use plus 0x820.
     */
    private static final String NEW_TEMPLATE = "<EmTemplate Name=\"CLARalert_209\" Events=\"0x801,0x820\"/>";

    @Test
    public void ruleAsksForTheNewTemplateAndTaskSwapsItOnEachMonitor() throws Exception
    {
        // Both monitors use the template in use, one with an older agent revision; the rule passes
        // and the task replaces the template on both.
        load("05.32.000.5.209", NEW_TEMPLATE, monitor("portal", "7.32.0", IN_USE, "") + monitor("old", "6.2.0", IN_USE, ""));
        assertRule("CLARAlertRule", 2, "will be replaced by the new one");
        assertRule("CLARAlertTask", 2, "replaced on these monitors:\nportal\nold\n");
        // The second configuration now maps APM1 to CLARalert_209 and names it as group template;
        // the second profile keeps the email response of the old one.
        assertEquals("APM1=CLARalert_209", StorageSystem.get().getObjects("EM_Configuration").get(1).getString("Mappings"));
        assertEquals("CLARalert_209", StorageSystem.get().getObjects("EM_Configuration").get(1).getString("GroupTemplateName"));
        assertEquals("email:ops", StorageSystem.get().getObjects("EM_Profile").get(1).getString("Responses"));
    }

    @Test
    public void taskListsTheMonitorsWhoseConfigurationIsNotSaved() throws Exception
    {
        // A SaveError on monitor busy makes the task answer 3, listing portal as done and busy
        // apart as not replaced.
        load("05.32.000.5.209", NEW_TEMPLATE, monitor("portal", "7.32.0", IN_USE, "") + monitor("busy", "7.32.0", IN_USE, "SaveError=\"busy\""));
        assertRule("CLARAlertRule", 2, null);
        assertRule("CLARAlertTask", 3, "portal\n\nThe CLARalert template could not be replaced on these monitors:\nbusy\n");
    }

    @Test
    public void taskSwapsTheTemplateOnAMonitorWhoseProfileMapsNoStorageSystem() throws Exception
    {
        // The replace empties the spare monitor's Mappings, so its profile maps no storage system,
        // yet the task still swaps the template there.
        load("05.32.000.5.209", NEW_TEMPLATE, monitor("portal", "7.32.0", IN_USE, "")
             + monitor("spare", "7.32.0", IN_USE, "").replace("Mappings=\"APM1=" + IN_USE + "\"", "Mappings=\"\""));
        assertRule("CLARAlertRule", 2, null);
        assertRule("CLARAlertTask", 2, "replaced on these monitors:\nportal\nspare\n");
    }

    @Test
    public void ruleKeepsTheTemplateOnAnInvalidSetUpTemplateOrSameName() throws Exception
    {
        // Monitors on two different templates make an invalid set-up (3); an EmTemplate without
        // name or events is not valid (3); a new template with the in-use name needs no
        // replacement (2), and the task is then not valid.
        load("05.32.000.5.209", NEW_TEMPLATE, monitor("portal", "7.32.0", IN_USE, "") + monitor("other", "7.32.0", "CLARalert_1", ""));
        assertRule("CLARAlertRule", 3, "Contact ACME Service.");
        load("05.32.000.5.209", "<EmTemplate/>", monitor("portal", "7.32.0", IN_USE, ""));
        assertRule("CLARAlertRule", 3, "The new CLARalert template is not valid");
        load("05.32.000.5.209", NEW_TEMPLATE.replace("209", "201"), monitor("portal", "7.32.0", IN_USE, ""));
        assertRule("CLARAlertRule", 2, "need not be replaced");
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("CLARAlertTask"));
    }

    @Test
    public void ruleIsNotValidOutsideAPatchUpdateOrWithoutMonitors() throws Exception
    {
        // 05.33.000 differs from 05.32.000 in the release fields, not only the patch, so the rule
        // is not valid; with no monitors it is not valid either.
        load("05.33.000.5.001", NEW_TEMPLATE, monitor("portal", "7.32.0", IN_USE, ""));
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("CLARAlertRule"));
        load("05.32.000.5.209", NEW_TEMPLATE, "");
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("CLARAlertRule"));
    }
}
