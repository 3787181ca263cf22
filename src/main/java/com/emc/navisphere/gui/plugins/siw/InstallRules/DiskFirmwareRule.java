/*
 * Checks, for an install rule, whether any installed disk whose part number appears in the rule
 * node's partNumbers list has a firmware revision beginning with the node's firmwareRev value.
 * runRule stores the helper, resource manager and node in fields, builds the list of matching
 * disks, then scans that list. Both private steps read those shared fields, so runRule must set
 * them first. Each outcome leaves its resource message in _ruleMsg for getRuleMsg: 2 with the
 * passed text, or 3 with the failed-drive list or the internal-error text.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * The Rule checks disk firmware revisions. Disks whose part number is listed in
 * the rule node fail the check if their firmware revision starts with the
 * revision given in the rule node.
 */

public class DiskFirmwareRule implements IRule {

    // RulesRscMgr to get resource strings (i18n)
    private RulesRscMgr _rscMgr = null;
    private RuleHelper _ruleHelper = null;
    private String _ruleMsg = "";
    /**
     * Holds the subsystem disks whose trimmed part number matches an XML token; it is rebuilt on
     * each run and read only by _checkFirmareRev.
     */
    private final ArrayList _cheetah6drives = new ArrayList();
    private Node _node = null;

    public DiskFirmwareRule() {

    }

    public int runRule(RuleMgr ruleMgr, Node ruleNode) {

        // Get references to objects needed to run rule
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        _node = ruleNode;

        // Building the list can return false because the subsystem is null, no disks are found or
        // an exception occurs; that result, and any exception here, fall through to the
        // internal-error message and 3.
        try {
            if (_initCheetah6DriveList()) {
                return _checkFirmareRev();
            }
        } catch (Exception e) {
            JNfxLog.ERROR("Exception occurred: " + e, "DiskFirmwareRule.runRule()");
        }

        _ruleMsg = _rscMgr.getString("DISK_FW_CHECK_INTERNAL_ERROR");
        return 3;

    }

    private boolean _initCheetah6DriveList() {
        // Cleared first so disks matched in an earlier run of this instance are not checked again.
        _cheetah6drives.clear();
        JEV_Subsystem subSystem = _ruleHelper.getSubsystem();

        if (subSystem == null) {
            JNfxLog.ERROR("Subsystem is null.", "DiskFirmwareRule._initCheetah6DriveList()");
            return false;
        }

        ArrayList partNumberstoLook = RuleHelper.getTokenList(_node, "partNumbers");

        // With no part numbers configured the list stays empty and true is returned, so the check
        // passes rather than reporting an error.
        if (partNumberstoLook == null || partNumberstoLook.isEmpty()) {
            JNfxLog.WARNING("Disk drive part number list from XML is empty",
                    "DiskFirmwareRule._initCheetah6DriveList()");
            return true;
        }

        // Only these attributes are requested; the loop below and _checkFirmareRev read just these
        // four values from each disk.
        String[] reqAttributes = new String[] { "Name", "IsEmpty",
                "ProductRevision", "DGPartNumber" };
        
        
        try {
            JEV_DiskDevice[] disks = subSystem.EV_HasAllDisks(reqAttributes);
            if (disks == null || disks.length == 0) {
                JNfxLog.ERROR("Unable to get disks from the system",
                        "DiskFirmwareRule._initCheetah6DriveList()");
                return false;
            }
            
            for (int i=0; i < disks.length; i++) {
                // Empty slots are skipped, and a disk without a part number is logged and skipped,
                // so neither can make the rule fail.
                if (disks[i].IsEmpty() == false) {
                    String partNumberofDrive = disks[i].DGPartNumber();
                    if (partNumberofDrive == null) {
                        JNfxLog.ERROR("Unable to get disk part number",
                                "DiskFirmwareRule._initCheetah6DriveList()");
                        continue;
                    }

                    // Matching trims only the drive's part number and ignores case; for example, a
                    // drive reporting " ab12 " matches the token "AB12".
                    if (_doesListContainString(partNumberstoLook, partNumberofDrive.trim()) == true) {
                        _cheetah6drives.add(disks[i]);
                    }
                }
            }
            
        } catch (Exception e) {
            JNfxLog.ERROR("Exception occured: " + e,
                    "DiskFirmwareRule._initCheetah6DriveList()");
            return false;
        }          

        return true;
    }

    private boolean _doesListContainString(ArrayList list, String s) {

        // Any null or empty input counts as no match.
        if (list == null || list.isEmpty() || s == null) {
            return false;
        }

        for (Iterator it = list.iterator(); it.hasNext();) {
            if (s.equalsIgnoreCase((String) it.next())) {
                return true;
            }
        }

        return false;
    }

    /*
     * Assume success, check for failure
     */
    private int _checkFirmareRev() {
        if (_cheetah6drives.isEmpty()) {
            _ruleMsg = _rscMgr.getString("DISK_FW_CHECK_PASSED");
            return 2;
        }

        ArrayList failedDrives = new ArrayList();
        boolean isFailed = false;

        // A missing or blank firmwareRev is logged and treated as a pass, since there is nothing
        // to compare against.
        String version = RuleHelper.getValue(_node, "firmwareRev");

        if (version == null || version.equals("")) {
            JNfxLog.WARNING("Firmware rev is not specified in the XML file.",
                    "DiskFirmwareRule._checkFirmareRev()");
            _ruleMsg = _rscMgr.getString("DISK_FW_CHECK_PASSED");
            return 2;
        }

        version = version.trim();
        for (Iterator i = _cheetah6drives.iterator(); i.hasNext();) {
            try {
                JEV_DiskDevice drive = (JEV_DiskDevice) i.next();
                String name = drive.Name();
                String rev = drive.ProductRevision();
                // A drive whose revision can't be read, or whose properties throw, is logged and
                // left out of failedDrives, so it never causes a failure by itself.
                if (rev == null) {
                    JNfxLog.ERROR("Unable to get disk firmware revision for "
                            + name, "DiskFirmwareRule._checkFirmareRev()");
                    continue;
                }
                // Both sides are trimmed and compared as a case-sensitive prefix: with firmwareRev
                // "0A", the revisions "0A12" and " 0A " fail while "0B12" passes.
                if (rev.trim().startsWith(version)) {
                    failedDrives.add(name);
                    isFailed = true;
                }
            } catch (Exception ex) {
                JNfxLog.ERROR("Exception in accessing disk properties: " + ex,
                        "DiskFirmwareRule._checkFirmareRev()");
            }
        }

        if (isFailed) {
            _buildRuleFailureMessage(failedDrives);
            JNfxLog.DEBUG(_ruleMsg, "DiskFirmwareRule._checkFirmareRev()");
            return 3;
        }

        // Just for clarity, set it to success
        _ruleMsg = _rscMgr.getString("DISK_FW_CHECK_PASSED");
        return 2;
    }

    /**
     * Builds the message as the localized failure text followed by each failed drive name on its
     * own line, in list order; the first name follows the resource text directly, with nothing
     * added between them.
     */
    private void _buildRuleFailureMessage(ArrayList failedDrives) {

        StringBuilder sb = new StringBuilder(_rscMgr.getString("DISK_FW_CHECK_FAILED"));
        for (Iterator i = failedDrives.iterator(); i.hasNext();) {
            sb.append((String) i.next());
            sb.append("\n");
        }
        _ruleMsg = sb.toString();
    }

    /**
     * Validity is decided entirely by RuleUtilities; this also sets _ruleHelper, but runRule sets
     * that field again itself.
     */
    public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
        _ruleHelper = ruleMgr.getRuleHelper();
        RuleUtilities rulesUtils = RuleUtilities.getInstance(_ruleHelper);
        return rulesUtils.isRuleValid(node);
    }

    public String getRuleMsg() {
        return _ruleMsg;
    }

}
