/*
 * Checks the rule that compares LDAP server connections. Each server is built with the full set of
 * settings, and only server type and user search path are varied. The cases show that the message
 * lists only the settings that differ, with the values of the server with sequence number 1. They
 * also show that a server lacking its settings gives status 4 and that a single server makes the
 * rule not valid.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import org.junit.Test;

public class LdapSettingConsistencyTest extends RulesTestSupport
{
    /**
     * Protocol, port, bind DN, group path and every attribute name are the same for every call, so
     * only type and user search path can differ.
     */
    private static String ldapServer(int sequence, String type, String searchPath)
    {
        return object("NaviCA_LDAPServer", "SequenceNumber=\"" + sequence + "\" ServerType=\"" + type + "\" Protocol=\"0\""
                      + " PortNumber=\"389\" BindDn=\"cn=navi\" UserSearchPath=\"" + searchPath + "\" GroupSearchPath=\"ou=g\""
                      + " UserIdAttribute=\"uid\" UserNameAttribute=\"cn\" GroupNameAttribute=\"cn\" GroupMemberAttribute=\"member\""
                      + " UserObjectClass=\"user\" GroupObjectClass=\"group\"");
    }

    @Test
    public void warnsListingTheSettingsOfTheFirstConnectionThatDiffer() throws Exception
    {
        // Sequence 2 is loaded first, yet the listed values "Active Directory" and "ou=users" are
        // those of sequence 1 with type "1".
        load(subsystem("05.32.000.5.201") + ldapServer(2, "0", "ou=people") + ldapServer(1, "1", "ou=users"));
        assertRule("LDAPSettingConsistencyRule", 4, "differ in these settings");
        String msg = mgr.getRuleMsg("LDAPSettingConsistencyRule");
        // Taking the text between the first and last newline drops the heading line and the
        // closing line, leaving just the setting lines.
        assertEquals("    Server type: Active Directory\n    User search path: ou=users\n",
                     msg.substring(msg.indexOf("\n") + 1, msg.lastIndexOf("\n")));
        // Port 389 is the same on both servers, so it must not be listed.
        assertFalse(msg.contains("Port"));
    }

    @Test
    public void passesOnTheSameSettingsAndWarnsOnAnUnreadableOne() throws Exception
    {
        load(subsystem("05.32.000.5.201") + ldapServer(1, "1", "ou=users") + ldapServer(2, "1", "ou=users"));
        assertRule("LDAPSettingConsistencyRule", 2, "have the same settings");
        // The second server carries only a sequence number, so its settings cannot be read and the
        // rule gives status 4.
        load(subsystem("05.32.000.5.201") + ldapServer(1, "1", "ou=users") + object("NaviCA_LDAPServer", "SequenceNumber=\"2\""));
        assertRule("LDAPSettingConsistencyRule", 4, "Unable to compare the settings");
        load(subsystem("05.32.000.5.201") + ldapServer(1, "1", "ou=users"));
        // With a single server there is nothing to compare, and the rule is not valid.
        assertEquals(RuleMgr.RULE_NOT_VALID, mgr.runRule("LDAPSettingConsistencyRule"));
    }
}
