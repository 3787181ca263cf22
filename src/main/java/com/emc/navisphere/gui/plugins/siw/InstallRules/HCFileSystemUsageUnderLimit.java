/*
 * Health check run on a Control Station that verifies local partitions are mounted and have at
 * least 5% free space. After the degrade and connection checks, _isUnderLimit uses t2slot and
 * getreason to require slot 0 or 1 with a primary reason code, or a ready code in slot 0. It
 * collects logical-volume mount points from lvm_checkup plus five fixed paths, drops the unmounted
 * ones in _getMountedPartitions, and checks the rest with df. Each finding goes through
 * _getResult, which keeps the shared msg buffer and makes 3 sticky, so later failures are
 * appended. A command return code of -1 raises an exception that runRule turns into an
 * internal-error message.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.StringUtility;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

public class HCFileSystemUsageUnderLimit implements IRule
{
    /**
     * Result text for getRuleMsg; apart from the degrade path, it is written only through
     * _getResult.
     */
    private final StringBuilder msg = new StringBuilder();
    private IFxCoreLogger _logger;
    private RulesRscMgr _rscMgr;
    private IMergedScope _mergedScope;
    private ICUTConnectionService _connectionService;
    /**
     * Joins partition names within one message and also separates successive failure messages in
     * msg; loaded only after the degrade check.
     */
    private String _separator;

    /**
     * lvm_checkup return codes up to 240 are treated as usable output; a higher code leaves the
     * lvm set empty, so only the fixed paths are checked.
     */
    private static final int LVM_CHECKUP_MAX_RV = 240;

    /**
     * Compared with getreason's exit status: 11 (secondary) is always rejected, and 6 (ready) is
     * rejected only in slot 1.
     */
    public static final int CS_PRIMARY = 10;
    public static final int CS_SECONDARY = CS_PRIMARY + 1;
    public static final int CS_READY = 6;

    /**
     * Minimum free space in percent, where free = 100 minus df's used capacity; 96% used (4% free)
     * fails and 95% used passes.
     */
    public static final int THRESHOLD = 5;

    public int runRule(RuleMgr rulemgr, Node element)
    {
        try
        {
            _logger = FxCoreLogManager.getCoreLogger(this);
            _rscMgr = rulemgr.getRuleHelper().getSIWRulesRscMgr();
            _mergedScope = (IMergedScope) rulemgr.getRuleHelper().getScope();

            // If the array is in degrade mode, file scope cannot be reached, and the health check cannot be done.
            if (RuleUtilities.checkIsFileScopeDegrade((MergedScope) _mergedScope)) {
                // Degrade mode.
                _logger.warning("The array is in degrade mode, the file component cannot be checked.");

                String errorMessageTemplate = _rscMgr.getString("CS_HC_IN_DEGRADE_MODE");
                String title = _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_TITLE");
                msg.append(MessageFormat.format(errorMessageTemplate, title));
                // Returns 6 directly, bypassing _getResult, so the message carries only the
                // degrade text.
                return 6;
            }

            _separator = _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_SEPARATOR");
            // Clears any text left in msg by an earlier run on this instance.
            msg.setLength(0);
            _connectionService = FxServiceFactory.getService(ICUTConnectionService.class);
            if (_connectionService == null)
                throw new Exception("CUTConnectionService is unavailable!");

            return _isUnderLimit();
        }
        catch (Exception ex)
        {
            _logger.error("Exception occurred: " + ex.getMessage());
            String errorMessageTemplate = _rscMgr.getString("CS_HC_INTERNAL_ERROR");
            String title = _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_TITLE");
            String svcProvider = RegCustomdata.getInstance().getServiceProviderName();
            // An oldRv of -1 makes _getResult clear msg, so the internal-error text replaces
            // anything already collected.
            return _getResult(-1, 3,
                    MessageFormat.format(errorMessageTemplate, title, svcProvider));
        }
    }
    
    private int _isUnderLimit() throws Exception
    {
        // flag to continue or halt the upgrade if partitions are under limit
        int ret = _getResult(-1, 2, _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_CHECK_PASSED"));
        // The slot is read from t2slot's exit status, not from its output.
        int slot = _getSlot();
        if (slot == 0 || slot == 1) {
            final int rc = _getReasonCode(slot);
            if (rc == CS_SECONDARY || (rc == CS_READY && slot == 1)) {
                throw new Exception("Attempting to run the health check on Secondary Control Station which currently has the reason code " + rc + " -- must be on the primary or acting primary CS to run the health check.");
            } else if (rc == CS_PRIMARY || rc == CS_READY) {
                Set<String> partitions = _getPartitions();
                // These paths are not in lvm_checkup output, but we would like to monitor them also.
                partitions.add("/boot");
                partitions.add("/");
                partitions.add("/nas/dos");
                partitions.add("/nas");
                partitions.add("/nas/var");
                // The mount check runs first and removes unmounted paths from the set, so df is
                // asked only about mounted ones.
                ret = _getMountedPartitions(partitions, ret);
                ret = _isUnderLimit(partitions, ret);
            } else {
                throw new Exception("Attempting to run the health check on a Control Station with reason code " + rc + " -- the reason code should be Primary, Secondary or Ready");
            }
        } else {
            throw new Exception("Attempting to run the health check on a Control Station with invalid slot " + slot + " -- slot should be either slot 0 or slot 1");
        }
        return ret;
    }

    public boolean isRuleValid(RuleMgr rulemgr, Node element)
    {
    	return RuleUtilities.isFileOrUnifiedScope(rulemgr.getRuleHelper().getScope());
    }

    private int _getSlot() throws Exception
    {
        final String cmd = "/nasmcd/sbin/t2slot";
        CmdResult result = _executeCommand(cmd);
        // The exit status is the slot number; only -1 makes _executeCommand throw instead of
        // returning it.
        return result.returnCode;
    }

    private int _getReasonCode(int slot) throws Exception
    {
        final String cmd = "/nasmcd/sbin/getreason -s " + slot;
        CmdResult result = _executeCommand(cmd);
        // The exit status is the reason code for the given slot.
        return result.returnCode;
    }

    private Set<String> _getPartitions() throws Exception
    {
        Set<String> partitions = new HashSet<String>();
        final String cmd = "sudo /nasmcd/sbin/lvm_checkup -check lv";
        CmdResult result = _executeCommand(cmd);
        final int rv = result.returnCode;
        if (rv <= LVM_CHECKUP_MAX_RV) {
            for (String out : result.stdOut) {
                // A row counts only if it has at least five whitespace-separated columns and YES
                // in the fourth; the second column is the mount path.
                String[] arr = out.trim().split("\\s+");
                if (arr.length >= 5 && "YES".equals(arr[3])) {
                    final String path = arr[1];
                    if (path.endsWith("..")) {  // abbreviated name, look up the full path
                        int pos = path.lastIndexOf('/');
                        String dir = path.substring(0, pos + 1);
                        // E.g. /nas/some_lo.. becomes dir /nas/ and pattern some_lo*, and the
                        // first line that find prints is used as the full path.
                        String fullname = path.substring(pos + 1).replace("..", "*");
                        String find_cmd = "find " + dir + " -maxdepth 1 -name \"" + fullname + "\"";
                        CmdResult find_res = _executeCommand(find_cmd);
                        // If find fails or prints nothing, the abbreviated volume is left out of
                        // the set.
                        if (find_res.returnCode == 0 && ! find_res.stdOut.isEmpty()) {
                            String ap = find_res.stdOut.get(0).trim();
                            if (ap.length() > 0) {
                                partitions.add(ap);
                            }
                        }
                    } else {
                        partitions.add(path);
                    }
                }
            }
        }
        return partitions;
    }

    private int _getMountedPartitions(Set<String> partitions, int ret) throws Exception
    {
        String cmd = "mount";
        CmdResult result = _executeCommand(cmd);

        List<String> problemPartitions = new LinkedList<String>();
        if (result.returnCode == 0) {
            // check all the partitions are mounted
            for (Iterator<String> it = partitions.iterator(); it.hasNext();) {
                boolean mounted = false;
                String path = it.next();
                for (String line : result.stdOut) {
                    line = line.trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    // The path must appear as a whitespace-delimited token, as in "dev on /nas
                    // type ext3"; the trailing \s+ keeps /nas from matching a /nas/var line.
                    if (line.matches(".*\\s+" + path + "\\s+.*")) {
                        mounted = true;
                        break;
                    } else if (path.startsWith("/nas/")) {
                        // a /nas partition may also appear as /nbsnas
                        String alt = path.replace("/nas/", "/nbsnas/");
                        if (line.matches(".*\\s+" + alt + "\\s+.*")) {
                            mounted = true;
                            break;
                        }
                    }
                }
                if ( ! mounted ) {
                    problemPartitions.add(path);
                    // Iterator.remove drops the path without breaking the iteration, so df never
                    // sees unmounted partitions.
                    it.remove();
                }
            }
            if (problemPartitions.size() > 0)
            {
                ret = _getResult(ret, 3,
                        _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_NOT_MOUNTED") + StringUtility.join(problemPartitions, _separator));
            }
        } else {
            String usage_prefix = _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_MOUNT_STATUS_UNKNOWN");
            ret = _getResult(ret, 3, usage_prefix + StringUtility.join(partitions, _separator));
            // When mount itself fails, every partition is reported as unknown and the set is
            // emptied, which makes the df step return at once.
            partitions.clear();
        }
        return ret;
    }

    private int _isUnderLimit(Set<String> partitions, int ret) throws Exception
    {
        if (partitions.size() == 0) {
            return ret;
        }

        // check all the partitions are not too full
        String cmd = "df -mP " + StringUtility.join(partitions, " ") + " | awk '{print $5,$6}' | grep -iv Capacity";
        _logger.debug(cmd);
        CmdResult result = _executeCommand(cmd);
        StringBuilder tooFull = new StringBuilder();
        String tableRowString = _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_TABLE_ROW");
        for (String line : result.stdOut) {
            line = line.trim();
            if (!line.matches("\\d+%? \\S+.*")) {
                continue;  // lines which do not match - probably decorated data on NBS partitions: first line "-------", second line "Recording data..."
            }
            int pos = line.indexOf(" ");
            String percentage = line.substring(0, pos);
            if ( percentage.endsWith("%") ) {
                // pos equals the token length, so pos - 1 cuts the percent sign: "97%" gives 97,
                // free is 3, which is below THRESHOLD, and a row is added.
                percentage = percentage.substring(0, pos - 1);
            }
            int free = 100 - Integer.parseInt(percentage);
            String path = line.substring(pos + 1).trim();
            if (free < THRESHOLD) {
                tooFull.append(MessageFormat.format(tableRowString, path, free, THRESHOLD));
            }
            // Each path that df reported is removed from the set; any path left afterwards had no
            // usable df line and is reported as status unknown.
            if (!partitions.remove(path)) {
                // Sometimes df return difference for /nbsnas mount point so /nas folder not remove from list
                if (path.startsWith("/nbsnas/")) {
                    partitions.remove(path.replace("/nbsnas/", "/nas/"));
                }
            }
        }
        if (partitions.size() > 0)
        {
            ret = _getResult(ret, 3,
                    _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_USAGE_STATUS_UNKNOWN") + StringUtility.join(partitions, _separator));
        }
        // When both the unknown list and the too-full table are present, both are kept, because
        // ret is already 3 and the second is appended after the separator.
        if (tooFull.length() > 0)
        {
            String header = _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_TOO_FULL")
                + _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_TABLE_HEADER");
            ret = _getResult(ret, 3,
                header + tooFull.toString() + _rscMgr.getString("CS_FILE_SYSTEM_USAGE_HC_TABLE_END"));
        }
        return ret;
    }

    public String getRuleMsg()
    {
        return msg.toString();
    }

    /**
     * Folds a new result into the running one. A 3 clears msg unless the previous code was also 3,
     * then appends with the separator; any other code replaces msg and returns 2. E.g. (-1,2,pass)
     * gives 2 with the pass text; (2,3,A) then gives 3 with "A"; (3,3,B) then gives 3 with "A"
     * separator "B".
     */
    private int _getResult(int oldRv, int newRv, String newMsg)
    {
        if (newRv == 3) {
            if (oldRv != 3) {
                msg.setLength(0);
            }
            if (msg.length() > 0) {
                msg.append(_separator);
            }
            msg.append(newMsg);
            return 3;
        } else {
            msg.setLength(0);
            msg.append(newMsg);
            return 2;
        }
    }

    private CmdResult _executeCommand(String cmd) throws Exception
    {
        final CmdResult result = RuleUtilities.executeCommand( _connectionService, _mergedScope, cmd);
        // Only -1 counts as an execution failure and throws with the joined stderr; other codes,
        // such as t2slot's slot number, are returned for the caller to read.
        if (result.returnCode == -1)
        {
            String errors = StringUtility.join(result.stdError, "\n");
            throw new Exception("Failed to execute command: " + cmd + "\nStdErr: " + errors);
        }
        return result;
    }
}
