package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.InstallRules.CmdResult;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackage;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection;
import com.emc.navisphere.mergedScope.connection.IMergedScopeSystemConnection;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.services.scopeservice.IFxScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Checks that the rules share: validity and revisions.
 */
public class RuleUtilities
{
    /**
     * One instance a helper, found by the helper's equals and hashCode; the constructor and
     * getInstance both lock this map.
     */
    private static final Map<RuleHelper, RuleUtilities> _instances = new HashMap<RuleHelper, RuleUtilities>();

    private final RuleHelper _ruleHelper;

    /**
     * Creates the utilities of the helper; getInstance answers them from then on.
     */
    public RuleUtilities(RuleHelper ruleHelper)
    {
        _ruleHelper = ruleHelper;
        // Registering here means that a second constructor call for the same helper replaces the
        // instance that getInstance answers.
        synchronized (_instances) {
            _instances.put(ruleHelper, this);
        }
    }

    public static RuleUtilities getInstance(RuleHelper ruleHelper)
    {
        synchronized (_instances) {
            // Lookup and creation happen under one lock, so two threads asking for the same helper
            // get one instance. The constructor's own lock on the map is reentrant.
            RuleUtilities ru = _instances.get(ruleHelper);
            return (ru != null) ? ru : new RuleUtilities(ruleHelper);
        }
    }

    /**
     * @return whether the rule's element enables it; a rule is enabled unless it says otherwise
     */
    public boolean isRuleValid(Node node)
    {
        return isRuleValid(node, true);
    }

    /**
     * @param bDefault whether the rule is enabled when its element does not say
     * @return whether the rule's element enables it
     */
    public boolean isRuleValid(Node node, boolean bDefault)
    {
        return RuleHelper.getValueAsBoolean(node, "enabled", bDefault);
    }

    /**
     * @return the FLARE revision of a storage system: its Revision property, null when unknown
     */
    public static String getFLARErev(INaviObject subsystemObj)
    {
        INaviProperty prop = subsystemObj.getPropertyByName("Revision");
        // A storage system without a Revision property answers null, which compareRevisions treats
        // as not comparable.
        return (prop == null) ? null : prop.getValue().getAsString();
    }

    /**
     * Compares two dotted revisions field by field, as numbers; a missing field counts as 0.
     * @return 1 same, 2 first lower, 3 first higher, -1 not comparable
     */
    public static int compareRevisions(String rev1, String rev2)
    {
        return compareRevisions(rev1, rev2, false, false);
    }

    /**
     * Compares two dotted revisions field by field, as numbers.
     * @param bFlareRev the revisions are FLARE revisions (AA.BB.CCC.D.EEE): the fourth field,
     *        the platform digit, is not compared
     * @param bRetrieveFromOE the first revision is the full one of the operating environment:
     *        only the fields that the second gives are compared, so "02.26" matches every 02.26 revision
     * @return 1 same, 2 first lower, 3 first higher, -1 not comparable
     */
    public static int compareRevisions(String rev1, String rev2, boolean bFlareRev, boolean bRetrieveFromOE)
    {
        // A null revision is never comparable, even against another null.
        if (rev1 == null || rev2 == null) {
            return -1;
        }
        String[] fields1 = rev1.trim().split("\\.");
        String[] fields2 = rev2.trim().split("\\.");
        // With bRetrieveFromOE the shorter length counts: "02.26.000.5.001" against "02.26"
        // compares two fields and answers 1. Otherwise the longer length counts and a missing
        // field is 0, so "1.2" equals "1.2.0".
        int count = bRetrieveFromOE ? Math.min(fields1.length, fields2.length)
                                    : Math.max(fields1.length, fields2.length);
        try {
            for (int i = 0; i < count; i++) {
                // Index 3 is the platform digit, so with bFlareRev "02.26.000.5.001" and
                // "02.26.000.9.001" are the same.
                if (bFlareRev && i == 3) {
                    continue;
                }
                // Fields are numbers, not text: "1.10" is higher than "1.9". An empty field, as in
                // "" or "1..2", or one too big for a long throws and answers -1.
                long f1 = (i < fields1.length) ? Long.parseLong(fields1[i].trim()) : 0;
                long f2 = (i < fields2.length) ? Long.parseLong(fields2[i].trim()) : 0;
                if (f1 != f2) {
                    // The first differing field decides before any later field is parsed, so "1.x"
                    // against "2.x" answers 2, not -1.
                    return (f1 < f2) ? 2 : 3;
                }
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return 1;
    }

    /**
     * Runs a command line on the control station.
     * @return its exit code, output and error lines
     */
    public static CmdResult executeCommand(ICUTConnectionService service, IMergedScope mergedScope, String command)
    {
        return executeCommand(service, mergedScope, command, null);
    }

    /**
     * Runs a command line on the control station.
     * @param prefix when not null, the exit code is read from the last output line, after the prefix,
     *        and that line is taken off the output
     * @return its exit code, output and error lines
     */
    public static CmdResult executeCommand(ICUTConnectionService service, IMergedScope mergedScope,
                                           String command, String prefix)
    {
        List<String> outLines = new ArrayList<String>();
        List<String> errLines = new ArrayList<String>();
        int rc = service.executeCommand(mergedScope, command, outLines, errLines);
        return new CmdResult(rc, outLines, errLines, prefix);
    }

    /**
     * @return true if a line of the command's output holds the text
     */
    public static boolean checkCommandOutput(ICUTConnectionService service, IMergedScope mergedScope,
                                             String command, String text)
    {
        // This is a plain, case-sensitive substring match on each output line, and the first match
        // stops the search. The exit code and error lines are not looked at.
        for (String line : executeCommand(service, mergedScope, command).stdOut) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the scope is that of a file-only or unified storage system
     */
    public static boolean isFileOrUnifiedScope(IFxScope scope)
    {
        // A null scope, or one that is not merged, answers false.
        if (!(scope instanceof IMergedScope)) {
            return false;
        }
        IMergedScopeSystemConnection.SystemType type = ((IMergedScope)scope).getSystemType();
        return type == IMergedScopeSystemConnection.SystemType.FILEONLY
               || type == IMergedScopeSystemConnection.SystemType.UNIFIED;
    }

    /**
     * @return true if the scope is degraded and its file side is not logged in to
     */
    public static boolean checkIsFileScopeDegrade(MergedScope mergedScope)
    {
        // Both must hold, so a degraded scope whose file side is logged in answers false.
        return mergedScope.isDegraded()
               && !mergedScope.getNodeTypeLoggedInState(IMergedScopeConnection.NodeType.FILE);
    }

    /**
     * Sets the instructions that the wizard shows for a rule: the message of that key.
     */
    public static void setInstructions(RuleMgr ruleMgr, String ruleId, String key)
    {
        ruleMgr.setRuleInstructions(ruleId, ruleMgr.getRuleHelper().getSIWRulesRscMgr().getString(key));
    }

    /**
     * The buffer is kept by the instance, so the HA messages of one helper build up across calls
     * until clearHAMessageBuffer empties it.
     */
    private final StringBuffer _haMessageBuffer = new StringBuffer();

    /** Adds to the message of the HA validation, which its fix shows. */
    public void addMessageToHABuffer(StringBuffer msg)
    {
        _haMessageBuffer.append(msg);
    }

    public StringBuffer getHAMessageBuffer()
    {
        // This is the live buffer: what the caller appends or clears changes the instance's
        // message.
        return _haMessageBuffer;
    }

    public void clearHAMessageBuffer()
    {
        _haMessageBuffer.setLength(0);
    }

    /**
     * @param packages package objects, as the user's selection
     * @return the revision of the first package whose name starts with the name, null when none does
     */
    public static String getPkgRevision(Vector packages, String name)
    {
        // Unlike getFLARErev, an inactive package counts here.
        JEV_NDUSoftwarePackage pkg = findPkg(_wrap(packages), name, false);
        return (pkg == null) ? null : pkg.Revision();
    }

    /**
     * @param packages package objects, as the user's selection
     * @return the engineering revision of the first package whose name starts with the name, null when none does
     */
    public static String getPkgEngRevision(Vector packages, String name)
    {
        JEV_NDUSoftwarePackage pkg = findPkg(_wrap(packages), name, false);
        return (pkg == null) ? null : pkg.EngRevision();
    }

    /**
     * @return the FLARE revision of the packages: the revision of the active FLARE package, null when none is
     */
    public static String getFLARErev(JEV_NDUSoftwarePackage[] packages)
    {
        // Only an active package counts, so a FLARE package that is not active is passed over.
        JEV_NDUSoftwarePackage pkg = findPkg(packages, "FLARE", true);
        return (pkg == null) ? null : pkg.Revision();
    }

    /**
     * @param active whether only an active package counts
     * @return the first package whose name starts with the name, null when none does
     */
    public static JEV_NDUSoftwarePackage findPkg(JEV_NDUSoftwarePackage[] packages, String name, boolean active)
    {
        // A null array finds nothing. Names match by case-sensitive prefix, and the first match in
        // array order wins.
        for (int i = 0; packages != null && i < packages.length; i++) {
            if (packages[i].Name().startsWith(name) && (!active || packages[i].IsActive())) {
                return packages[i];
            }
        }
        return null;
    }

    private static JEV_NDUSoftwarePackage[] _wrap(Vector packages)
    {
        if (packages == null) {
            return null;
        }
        // Each element must be an INaviObject, or the cast throws ClassCastException. Order is
        // kept, so findPkg's first match follows the selection's order.
        JEV_NDUSoftwarePackage[] pkgs = new JEV_NDUSoftwarePackage[packages.size()];
        for (int i = 0; i < pkgs.length; i++) {
            pkgs[i] = new JEV_NDUSoftwarePackage((INaviObject)packages.get(i));
        }
        return pkgs;
    }
}
