// Stand-in for the host, Unisphere Service Manager: a console start that runs the install rules on a described storage system.
package com.emc.navisphere.host;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunRules
{
    public static void main(String[] args) throws Exception
    {
        List<String> argList = new ArrayList<String>(Arrays.asList(args));
        boolean fix = argList.remove("--fix");
        boolean afterInstall = argList.remove("--after-install");
        if (argList.isEmpty()) {
            System.err.println("usage: RunRules <array.xml> [--fix] [--after-install] [rule ids]");
            System.exit(2);
        }
        StorageSystem system = StorageSystem.load(new File(argList.get(0)));
        RuleMgr mgr = createRuleMgr(system);
        List<String> ids = (argList.size() > 1) ? argList.subList(1, argList.size()) : mgr.getRuleIds();
        for (String id : ids) {
            try {
                _printRule(mgr, id, mgr.runRule(id));
                if (fix && mgr.needsFix(id)) {
                    _print(id + " fix", mgr.runFix(id), mgr.getFixMsg(id));
                    _printRule(mgr, id, mgr.getRuleStatus(id));
                }
            } catch (Exception e) {
                System.out.println(id + "\terror\t" + e);
            }
        }
        if (afterInstall) {
            for (String id : mgr.getRestoreIds()) {
                try {
                    _print(id + " restore", mgr.restore(id), mgr.getRestoreMsg(id));
                } catch (Exception e) {
                    System.out.println(id + " restore\terror\t" + e);
                }
            }
            for (String id : mgr.getPostInstallTaskIds()) {
                try {
                    _printRule(mgr, id, mgr.runRule(id));
                } catch (Exception e) {
                    System.out.println(id + "\terror\t" + e);
                }
            }
        }
    }

    /**
     * Creates the rules engine on the storage system, with the host's settings.
     */
    public static RuleMgr createRuleMgr(StorageSystem system) throws Exception
    {
        RuleMgr mgr = new RuleMgr(system.getObjects("EV_Subsystem").get(0));
        mgr.setEngMode(Boolean.parseBoolean(system.getSetting("engMode")));
        mgr.setCalledFromGUI(!"false".equals(system.getSetting("calledFromGUI")));
        return mgr;
    }

    private static void _print(String id, int status, String msg)
    {
        System.out.println((status == RuleMgr.RULE_NOT_VALID && msg == null) ? id + "\tnot valid"
                           : id + "\t" + status + "\t" + (msg == null ? "" : msg.stripTrailing()));
    }

    /** Prints the rule's line and the instructions it set, between the answers of the instrument that ran around it, if one did. */
    private static void _printRule(RuleMgr mgr, String id, int status)
    {
        String instrument = (status == RuleMgr.RULE_NOT_VALID) ? null : mgr.getInstrumentName(id);
        if (instrument != null) {
            System.out.println(id + " " + instrument + " preRunRule\t" + mgr.getPreRunResult(id));
        }
        _print(id, status, mgr.getRuleMsg(id));
        if (mgr.getRuleInstructions(id) != null) {
            System.out.println(id + " instructions\t" + mgr.getRuleInstructions(id));
        }
        if (instrument != null) {
            System.out.println(id + " " + instrument + " postRunRule\t" + mgr.getPostRunResult(id));
        }
    }
}
