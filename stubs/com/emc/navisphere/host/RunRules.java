// Stand-in for the host, Unisphere Service Manager: a console start that runs the install rules on a described storage system.
package com.emc.navisphere.host;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class RunRules
{
    public static void main(String[] args) throws Exception
    {
        if (args.length == 0) {
            System.err.println("usage: RunRules <array.xml> [rule ids]");
            System.exit(2);
        }
        StorageSystem system = StorageSystem.load(new File(args[0]));
        RuleMgr mgr = new RuleMgr(system.getObjects("EV_Subsystem").get(0));
        List<String> ids = (args.length > 1) ? Arrays.asList(args).subList(1, args.length) : mgr.getRuleIds();
        for (String id : ids) {
            try {
                int status = mgr.runRule(id);
                System.out.println((status == RuleMgr.RULE_NOT_VALID) ? id + "\tnot valid"
                                   : id + "\t" + status + "\t" + String.valueOf(mgr.getRuleMsg(id)).stripTrailing());
            } catch (Exception e) {
                System.out.println(id + "\terror\t" + e);
            }
        }
    }
}
