package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.host.RunRules;
import com.emc.navisphere.host.StorageSystem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a small array description and runs rules on it through RuleMgr, as RunRules does.
 */
public abstract class RulesTestSupport
{
    /**
     * Each load writes a new file, and JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected RuleMgr mgr;

    /** Loads a storage system whose root element has the given attributes and objects. */
    protected RuleMgr load(String rootAttributes, String objects) throws Exception
    {
        File file = tmp.newFile();
        // The root element carries the service provider name that warnings cite. It also holds any
        // array attributes a rule reads, such as spAddresses or engMode.
        Files.writeString(file.toPath(), "<array serviceProviderName=\"ACME Service\" " + rootAttributes + ">"
                          + objects + "</array>");
        StorageSystem system = StorageSystem.load(file);
        // Each load replaces mgr, so later calls act on the latest array.
        mgr = RunRules.createRuleMgr(system);
        return mgr;
    }

    protected RuleMgr load(String objects) throws Exception
    {
        return load("", objects);
    }

    /** Runs the rule and checks its status and a telling part of its message. */
    protected void assertRule(String id, int status, String msgPart) throws Exception
    {
        assertEquals(id + ": " + mgr.getRuleMsg(id), status, mgr.runRule(id));
        // A null part checks only the status.
        if (msgPart != null) {
            assertTrue(id + ": " + mgr.getRuleMsg(id), mgr.getRuleMsg(id).contains(msgPart));
        }
    }

    protected static String subsystem(String revision)
    {
        return "<object class=\"EV_Subsystem\" Name=\"APM1\" Revision=\"" + revision + "\"/>";
    }

    protected static String disk(String name, String attributes)
    {
        return "<object class=\"EV_DiskDevice\" Name=\"" + name + "\" " + attributes + "/>";
    }

    /** The control station's answer to a command line: its exit code and output lines. */
    protected static String command(String line, int rc, String... out)
    {
        // & is escaped first so the entities added after it are not escaped again. The output
        // lines are not escaped and must already be valid XML text.
        return "<command line='" + line.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;")
               + "' rc='" + rc + "'>" + String.join("\n", out) + "</command>";
    }

    protected static String object(String className, String attributes)
    {
        // The attributes are inserted as given and must be well-formed XML attribute text.
        return "<object class=\"" + className + "\" " + attributes + "/>";
    }
}
