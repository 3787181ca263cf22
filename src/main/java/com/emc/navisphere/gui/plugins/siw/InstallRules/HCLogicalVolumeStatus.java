package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.InstallRules.exceptions.HealthCheckException;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.StringUtility;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * Runs lvm_checkup through the connection service to check that logical volumes are mounted and
 * carry no error status. It applies only to file or unified scopes.
 */
public class HCLogicalVolumeStatus implements IRule {
    private RuleHelper _ruleHelper = null;
    private RulesRscMgr _rscMgr = null;
    private StringBuilder _sbMsg = new StringBuilder("");
    private IFxCoreLogger _logger = null;
    private IMergedScope _mergedScope = null;
    private ICUTConnectionService _connectionService = null;
    private List<String> _unmountedLv = null;
    //Map incorrectLv has 6 statuses as keys. The list value of each key is all the lv names whose status is incorrect.
    private Map<String, List<String>> _incorrectLv = null;
    /**
     * Set by isLvmMounted; the failure path in runRule depends on that method having run first.
     */
    private String _separator = null;

    //We use command 'sudo /nasmcd/sbin/lvm_checkup -check error' to find out whether all luns in the array are correctly mounted.
    //Return codes up to LVM_CHECKUP_MAX_RV are accepted; a higher one means the command failed.
    private final String LVM_CHECKUP_ERROR_CMD = "sudo /nasmcd/sbin/lvm_checkup -check error";
    //We use command 'sudo /nasmcd/sbin/lvm_checkup -check lv' to find out whether the status of all logical volumes are correct.
    private final String LVM_CHECKUP_LV_CMD = "sudo /nasmcd/sbin/lvm_checkup -check lv";
    private final String FSTAB_CMD = "cat /etc/fstab";
    public static final int LVM_CHECKUP_MAX_RV = 240;

    public int runRule(RuleMgr theMgr, Node ruleNode) {
        try {
            _logger = initializeLogger();
            _ruleHelper = theMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            _mergedScope = (IMergedScope) _ruleHelper.getScope();
            _connectionService = getConnectionService();
            if (_connectionService == null) {
                throw new Exception("CUTConnectionService is unavailable!");
            }

            //Check if File Scope is in degrade mode
            if (RuleUtilities.checkIsFileScopeDegrade((MergedScope) _mergedScope)) {
                _logger.warning("The array is in degrade mode, the file component cannot be checked.");
                _sbMsg.setLength(0);
                _sbMsg.append(MessageFormat.format(_rscMgr.getString("CS_HC_IN_DEGRADE_MODE"),
                        _rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_HC_TITLE")));
                // Degrade mode returns 6 without running either command.
                return 6;
            }

            // Both checks run before the result is tested, so when one fails the other still adds
            // its details. isLvmMounted must run first because it sets _separator.
            boolean mounted = isLvmMounted();
            boolean statusCorrect = isLvmCorrect();

            if (mounted && statusCorrect) {
                //Return pass if both functions return true.
                _sbMsg.setLength(0);
                _sbMsg.append(_rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_HC_PASSED"));
                return 2;
            } else {
                //Else return fail. The detailed info from isLvmMounted and isLvmCorrect is already in _sbMsg.
                _sbMsg.append(MessageFormat.format(_rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_HC_FAILED_INSTRUCTION"),
                        RegCustomdata.getInstance().getServiceProviderName()));
                _sbMsg.append(_separator);
                return 3;
            }
        }
        catch (Exception e) {
            // Any earlier detail in _sbMsg is dropped by _generateFaultResult.
            _logger.error("Exception occurred: " + e.getMessage());
            _generateFaultResult(_rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_HC_INTERNAL_ERROR"));
            return 3;
        }
    }

    /*
    Check whether all the logical volumes are mounted correctly.
    */
    protected boolean isLvmMounted() throws Exception {
        // Matches stderr lines such as Error: "emc_lv_1" is not mounted and captures emc_lv_1. At
        // least one character must come before the opening quote, and at least one between the
        // closing quote and "not mounted".
        final Pattern fsPattern = Pattern.compile("^.+?\\\"(\\S+)\\\".+not mounted\\s*$");
        CmdResult cmdResult = RuleUtilities.executeCommand(_connectionService, _mergedScope, LVM_CHECKUP_ERROR_CMD);

        // Codes from 0 through 240 are accepted; only larger ones are errors.
        if (cmdResult.returnCode > LVM_CHECKUP_MAX_RV) {
            String errorMsg = StringUtility.join(cmdResult.stdError, "\n");
            throw new HealthCheckException("Failed to execute command: " + LVM_CHECKUP_ERROR_CMD + "\nStdErr: " + errorMsg);
        }

        _unmountedLv = new ArrayList<String>();
        Matcher fsMatcher;

        // Unmounted names are read from stderr, not stdout.
        for (String s : cmdResult.stdError) {
            fsMatcher = fsPattern.matcher(s);
            if (fsMatcher.find()) {
                _unmountedLv.add(fsMatcher.group(1));
            }
        }

        _separator = _rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_SEPARATOR");
        StringBuilder lvInfo = new StringBuilder("");

        if (!_unmountedLv.isEmpty()) {
            //Check command 'cat /etc/fstab' to get each file system's mount point.
            CmdResult fstabResult = RuleUtilities.executeCommand(_connectionService, _mergedScope, FSTAB_CMD);

            // Unlike lvm_checkup, the fstab read accepts only exit code 0.
            if (0 != fstabResult.returnCode) {
                String errorMsg = StringUtility.join(fstabResult.stdError, "\n");
                throw new HealthCheckException("Failed to execute command: " + FSTAB_CMD + "\nStdErr: " + errorMsg);
            }

            //For each unmounted file system, search its related mount point, and write it to lvInfo.
            //For example, "Mount point for /dev/vg1/emc_lv_1 is /nas/train1".
            Matcher fstabMatcher;

            for (String unmountedLv : _unmountedLv) {
                for (String fstabLine : fstabResult.stdOut) {
                    // The name is inserted as regex text and must be the last path segment,
                    // followed by whitespace and the mount point. For example, "/dev/vg1/emc_lv_1
                    // /nas/train1 ext3 defaults" gives /dev/vg1/emc_lv_1 and /nas/train1. A volume
                    // matching several fstab lines is listed once per line.
                    fstabMatcher = Pattern.compile("\\s*(\\S+\\/" + unmountedLv + ")\\s+(\\S+)\\s+").matcher(fstabLine);
                    if (fstabMatcher.find()) {
                        String fileSystem = fstabMatcher.group(1);
                        String mountPoint = fstabMatcher.group(2);
                        lvInfo.append("Mount point for " + fileSystem + " is " + mountPoint + _separator);
                    }
                }
            }
        }

        //If there is/are unmounted file system(s), write essential info to _sbMsg, and return false.
        if (lvInfo.length() > 0) {
            _sbMsg.append(_rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_HC_UNMOUNTED"));
            _sbMsg.append(lvInfo);
            _sbMsg.append(_separator);
            return false;
        } else {
            return true;
        }
    }

    /*
    Check whether all the logical volumes have correct status.
    */
    protected boolean isLvmCorrect() throws HealthCheckException {
        StringBuilder lvInfo = new StringBuilder("");
        CmdResult cmdResult = RuleUtilities.executeCommand(_connectionService, _mergedScope, LVM_CHECKUP_LV_CMD);

        if (cmdResult.returnCode > LVM_CHECKUP_MAX_RV) {
            String errorMsg = StringUtility.join(cmdResult.stdError, "\n");
            throw new HealthCheckException("Failed to execute command: " + LVM_CHECKUP_LV_CMD + "\nStdErr: " + errorMsg);
        }

        // All six keys are fixed here and filled in below. HashMap order is unspecified, so the
        // order of status groups in the table is not fixed.
        _incorrectLv = new HashMap<String, List<String>>();
        _incorrectLv.put("MISSING", null);
        _incorrectLv.put("DUPLICATE", null);
        _incorrectLv.put("INACTIVE", null);
        _incorrectLv.put("INVALID_SIZE", null);
        _incorrectLv.put("SIZE_MISMATCH", null);
        _incorrectLv.put("ILLEGAL", null);

        String lvName;

        /*
        Loop over all the lvm_checkup results to find out the names of the logical volumes whose status is incorrect.
        Each entry of _incorrectLv maps a status name to the list of all the logical volumes with that status.
        */
        for (Map.Entry<String, List<String>> entryMap : _incorrectLv.entrySet()) {
            //statusName can be MISSING, DUPLICATE, INACTIVE, INVALID_SIZE, SIZE_MISMATCH and ILLEGAL.
            String statusName = entryMap.getKey();
            List<String> invalidLvList = new ArrayList<String>();

            // Every stdout line is tested once for each of the six statuses.
            for (String s : cmdResult.stdOut) {
                //Skip the ILLEGAL status check for emc_lv_nbsnas_udoctor and emc_lv_nbsnas_sqlitedb.
                if ((s.contains("emc_lv_nbsnas_sqlitedb") && "ILLEGAL".equals(entryMap.getKey()))
                        || (s.contains("emc_lv_nbsnas_udoctor") && "ILLEGAL".equals(entryMap.getKey()))) {
                    continue;
                }
                // The status must be the last token and the volume name the first, with at least
                // one token between them. For example, "emc_lv_1 10240 MISSING" puts emc_lv_1
                // under MISSING. The \s+ before the status means a token that merely ends in a
                // status name does not match.
                Matcher lvm = Pattern.compile("^(\\S+)\\s+.+\\s+" + statusName + "$").matcher(s);
                if (lvm.find()) {
                    lvName = lvm.group(1);
                    invalidLvList.add(lvName);
                }
            }
            // setValue replaces the value without structurally changing the map, so the entrySet
            // iteration is not disturbed.
            entryMap.setValue(invalidLvList);
        }

        //Write the lvm_checkup error info to _sbMsg
        String row = _rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_HC_TABLE_ROW");

        //keyName is one of the statuses, and valueList is the list of the logical volumes whose status is this statusName.
        for (Map.Entry<String, List<String>> entryMap : _incorrectLv.entrySet()) {
            String keyName = entryMap.getKey();
            List<String> valueList = entryMap.getValue();

            for (String lv : valueList) {
                // The row template gets the volume name as {0} and the status as {1}.
                lvInfo.append(MessageFormat.format(row, lv, keyName));
            }
        }

        if (lvInfo.length() > 0) {
            _sbMsg.append(_rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_HC_INCORRECT_STATUS"));
            _sbMsg.append(_rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_HC_TABLE_HEADER"));
            _sbMsg.append(lvInfo);
            _sbMsg.append(_rscMgr.getString("CS_LOGICAL_VOLUME_STATUS_HC_TABLE_END"));
            return false;
        } else {
            return true;
        }
    }

    public boolean isRuleValid(RuleMgr theMgr, Node ruleNode) {
        //Rule will be applicable if management scope is a file or unified scope.
        return RuleUtilities.isFileOrUnifiedScope(theMgr.getRuleHelper().getScope());
    }

    public String getRuleMsg() {
        // Returns the builder's contents, so the result is whatever the last run left there.
        return _sbMsg.toString();
    }

    /**
     * A null return makes runRule fail with the internal-error message.
     */
    protected ICUTConnectionService getConnectionService() {
        return FxServiceFactory.getService(ICUTConnectionService.class);
    }

    /**
     * Clears earlier detail so only the fault text, with the provider name as {0}, is returned.
     */
    private void _generateFaultResult(String format) {
        _sbMsg.setLength(0);
        String providerName = RegCustomdata.getInstance().getServiceProviderName();
        _sbMsg.append(MessageFormat.format(format, providerName));
    }

    protected IFxCoreLogger initializeLogger() {
        return FxCoreLogManager.getCoreLogger(this);
    }

    protected void setRscMgr(RulesRscMgr rm) {
        // runRule reassigns _rscMgr, so a value set here is replaced when runRule runs.
        _rscMgr = rm;
    }

    protected void setConnectionService(ICUTConnectionService connectionService) {
        // runRule reassigns this from getConnectionService(), so a value set here is replaced when
        // runRule runs.
        _connectionService = connectionService;
    }
}
