/*
 * Health-check rule that runs server_df and server_mount on every data mover not named not_owner
 * and not typed standby, and flags file systems with less than 128 MB free that are mounted
 * read-write. runRule gathers the logger, connection service, scope and the data-mover name and
 * type maps. It then drives checkAllFileSystemUsageUnderLimit, which passes each mover's df and
 * mount output to checkSingleDataMover and on to checkSingleFileSystem. Command failures collect
 * in two name lists and low-space rows in a second buffer, and runRule reads them afterwards in a
 * fixed order: df failures, then mount failures, then low space. getRuleMsg returns the text built
 * by the last run, and the protected setters let this shared state be injected without a live
 * array.
 */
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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * This rule run df and mount command on all data mover to check file system usage status.
 */
public class HCFileSystemUsageOnDataMover implements IRule {

    private RuleHelper _ruleHelper = null;
    private RulesRscMgr _rscMgr = null;
    /**
     * Result text returned by getRuleMsg; runRule appends resource strings to it and resets it
     * only before writing the degrade or internal-error message.
     */
    private StringBuilder _sbMsg = new StringBuilder("");
    /**
     * Accumulates one formatted table row per low-space read-write file system across all data
     * movers; runRule treats a non-empty buffer as a failure and wraps it in the table header and
     * end strings.
     */
    private StringBuilder _fileSystemFullMessage = new StringBuilder("");
    private IFxCoreLogger _logger = null;
    private IMergedScope _mergedScope;
    private ICUTConnectionService _connectionService;
    /**
     * Prefixed to each data-mover command so NAS_DB is set in the same shell before the /nas/bin
     * tool runs, e.g. "export NAS_DB=/nas;/nas/bin/server_df server_2".
     */
    private static final String EV_SET_CMD = "export NAS_DB=/nas;";
    private static final String SERVER_DF_CMD = "/nas/bin/server_df";
    private static final String SERVER_MOUNT_CMD = "/nas/bin/server_mount";
    /**
     * Compared with the Avail(MB) column using >=, so a file system with 127 MB free is flagged
     * and one with 128 MB is not.
     */
    private static final int THRESHOLD = 128;  // Minimum available space in MB.
    /**
     * Matched with contains, not as a prefix, so any df name holding root_fs_, such as root_fs_2
     * or root_fs_ufs1, is ignored by checkSingleFileSystem.
     */
    private static final String RootFs = "root_fs_";
    private static final String RULE_ID = "HCFileSystemUsageOnDataMover";
    /**
     * Keyed by data mover id; each id is also looked up in _serverTypes, so both maps are expected
     * to share their keys.
     */
    private Map<Integer, String> _serverNames;
    private Map<Integer, String> _serverTypes;
    /**
     * Names of movers whose server_df returned a non-zero code; when non-empty, it is reported
     * ahead of every other finding.
     */
    private List<String> _dfFailList = new ArrayList<String>();
    /**
     * Names of movers whose server_mount returned a non-zero code. Both commands run for a mover
     * before either result is checked, so one mover can appear in this list and in _dfFailList.
     */
    private List<String> _mountFailList = new ArrayList<String>();

    /**
     * Runs the rule.
     *
     * @param rulemgr the rule manager.
     * @param element a DOM node to be passed to the rule executor.
     * @return the rule status code.
     */
    public int runRule(RuleMgr rulemgr, Node element) {

        try {
            // The logger and connection service come from overridable factory methods; the logger
            // is set first because the catch block writes to it.
            _logger = initializeLogger();
            _ruleHelper = rulemgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            _mergedScope = (IMergedScope) _ruleHelper.getScope();
            _connectionService = getConnectionService();
            // A missing connection service is turned into an exception so it ends in the
            // internal-error branch, which returns 3.
            if (null == _connectionService) {
                throw new Exception("CUTConnectionService is unavailable!");
            }

            // If the array is in degrade mode, file scope cannot be reached, and the health check cannot be done.
            if (RuleUtilities.checkIsFileScopeDegrade((MergedScope) _mergedScope)) {
                // Degrade mode.
                _sbMsg.setLength(0);
                _logger.warning("The array is in degrade mode, the file component cannot be checked.");

                String errorMessageTemplate = _rscMgr.getString("CS_HC_IN_DEGRADE_MODE");
                _sbMsg.append(MessageFormat.format(errorMessageTemplate,
                        _rscMgr.getString("DM_FILE_SYSTEM_USAGE_HC_TITLE")));
                RuleUtilities.setInstructions(rulemgr, RULE_ID, "CS_HC_IN_DEGRADE_MODE_INSTRUCTION");
                // The degrade message takes the rule title as its only argument, and 6 keeps this
                // outcome apart from the 2 and 3 codes returned below.
                return 6;
            }

            // Supplies the id-to-name and id-to-type maps that drive the per-mover loop.
            DataMoverInfo dmInfo = DataMoverInfo.getInst(rulemgr);
            _serverNames = dmInfo.getServerNames();
            _serverTypes = dmInfo.getServerTypes();

            // Get df and mount information from DataMover, then check used size and mount status.
            checkAllFileSystemUsageUnderLimit();

            // Run df command on DM failure.
            if (!_dfFailList.isEmpty()) {
                // Some Data Movers/Datamovers has failed to run df.
                _sbMsg.append(_rscMgr.getString("DM_FILE_SYSTEM_USAGE_HC_DF_FAILED"));
                // Failed mover names are joined with commas, e.g. "server_2, server_3", then
                // followed by the line-break resource string.
                _sbMsg.append(StringUtility.join(_dfFailList, ", "));
                _sbMsg.append(_rscMgr.getString("DM_LINE_BREAK"));
                RuleUtilities.setInstructions(rulemgr, RULE_ID, "DM_FILE_SYSTEM_USAGE_HC_DF_FAILED_INSTRUCTION");
                // Returning here means mount failures and low-space rows are not reported while
                // any df failure exists.
                return 3;
            }

            // Run mount command on DM failure.
            if (!_mountFailList.isEmpty()) {
                // Some Data Movers/Datamovers has failed to run mount.
                _sbMsg.append(_rscMgr.getString("DM_FILE_SYSTEM_USAGE_HC_MOUNT_FAILED"));
                _sbMsg.append(StringUtility.join(_mountFailList, ", "));
                _sbMsg.append(_rscMgr.getString("DM_LINE_BREAK"));
                RuleUtilities.setInstructions(rulemgr, RULE_ID, "DM_FILE_SYSTEM_USAGE_HC_MOUNT_FAILED_INSTRUCTION");
                // Reached only when no df failure was recorded; low-space findings stay hidden
                // while any mount failure exists.
                return 3;
            }

            // check FS Usage status.
            if (_fileSystemFullMessage.length() != 0) {
                // There are the file systems are nearly full.
                _sbMsg.append(_rscMgr.getString("DM_FILE_SYSTEM_USAGE_HC_FULL"));
                // Each row already holds the server, file system, free MB and threshold, so the
                // header and end strings only bracket them into one table.
                _sbMsg.append(_rscMgr.getString("DM_FILE_SYSTEM_USAGE_HC_TABLE_HEADER"));
                _sbMsg.append(_fileSystemFullMessage);
                _sbMsg.append(_rscMgr.getString("DM_FILE_SYSTEM_USAGE_HC_TABLE_END"));
                RuleUtilities.setInstructions(rulemgr, RULE_ID, "DM_FILE_SYSTEM_USAGE_HC_FULL_INSTRUCTION");
                return 3;
            }

            // No rule failed, pass this check. 
            _sbMsg.append(_rscMgr.getString("DM_FILE_SYSTEM_USAGE_HC_PASSED"));

        } catch (Exception ex) {
            // Any exception from setup, command execution or parsing (for example
            // NumberFormatException when an Avail token is not numeric) lands here; the partial
            // message is discarded and replaced by the internal-error text, filled with the title
            // and the service provider name.
            _logger.error("Exception occurred: " + ex.getMessage());
            _sbMsg.setLength(0);
            String errorMessageTemplate = _rscMgr.getString("CS_HC_INTERNAL_ERROR2");
            String title = _rscMgr.getString("DM_FILE_SYSTEM_USAGE_HC_TITLE");
            String svcProvider = RegCustomdata.getInstance().getServiceProviderName();
            _sbMsg.append(MessageFormat.format(errorMessageTemplate, title, svcProvider));
            RuleUtilities.setInstructions(rulemgr, RULE_ID, "CS_HC_INTERNAL_ERROR_INSTRUCTION");
            return 3;
        }

        // Pass code, reached only after the passed message was appended.
        return 2;
    }

    /**
     * Visits each data mover id, skips the ones named not_owner or typed standby, and runs
     * server_df then server_mount for the rest; a null from either command skips only that mover,
     * and the loop moves on to the next id.
     */
    protected void checkAllFileSystemUsageUnderLimit() throws HealthCheckException {

        for (Map.Entry<Integer,String> entry : _serverNames.entrySet()) {
            int id = entry.getKey();
            String name = entry.getValue();
            String type = _serverTypes.get(id);
            // Pass standby or not-owner data mover.
            if (name.equals("not_owner") || type.equals("standby")) {
                continue;
            }

            List<String> dfInfo = runServerDfCmd(name);
            // Mount output is fetched even when df already failed, which is why a mover can be
            // recorded in both failure lists.
            List<String> mountInfo = runServerMountCmd(name);
            if (dfInfo == null || mountInfo == null) {
                continue;
            }

            // Check file system usage size on current datamover.
            checkSingleDataMover(name, dfInfo, mountInfo);
        }
    }

    /**
     * Scans server_df output with a manually advanced index because a record spans one or two
     * lines. Header lines (any line containing the mover name or "Filesystem") are skipped. A
     * six-column line yields the name and Avail(MB) at once, while a lone name line takes its
     * numbers from the following line. Lines matching neither shape are skipped, and each parsed
     * record is passed with the mover's mount output to checkSingleFileSystem.
     */
    protected void checkSingleDataMover(String name, List<String> dfLines, List<String> mountLines) {

        for (int i = 0; i < dfLines.size();) {
            // `server_df` output example:
            //
            // server_2:
            // Filesystem                      Size(MB)  Used(MB)  Avail(MB) %Used  Mounted on
            // root_fs_2                            256        40       215    16%         /
            // root_fs_common                        16         0        16     0%         /.etc_common
            // nbs_fs_sav                         17540         0   4394070     0%         /nbs_fs_sav
            // 8a9de1d2-clusterfs1                 1024        24       892     2%         /clusterfs1
            // 14c25bb0-clusterfs2                 1024        24       892     2%         /clusterfs2
            // root_fs_ufs1                          16         0        12     2%         /nas.ufs1
            // fs1                             1025024     33128    878720     4%         /nas.fs1
            // 6f3627d6-1024000p                1048576   1048576         0   100%       /nas.fs2
            //
            String line = dfLines.get(i);
            // The mover-name test catches the "server_2:" title line, and the "Filesystem" test
            // catches the column header.
            if (line.indexOf(name) >= 0 || line.indexOf("Filesystem") >= 0) {
                i++;
                continue;
            } else {
                String fsName = null;
                int availableSize = 0;
                Matcher m;
                // Pattern 1; info could be got from one line in whole file system report.
                // {Filesystem} {Size(MB)} {Used(MB)} {Avail(MB)} {%Used} {Mounted on}
                // root_fs_2                            256        40       215    16%         /

                String patternStr1 = "^(\\S+)\\s+\\w+\\s+\\w+\\s+(\\w+)\\s+\\S+\\s+\\S+\\s*$";
                // Group 1 is the first token and group 2 the fourth column (Avail); the trailing
                // \S+ tokens are %Used and the mount point. E.g. "fs1 1025024 33128 878720 4%
                // /nas.fs1" gives fs1 and 878720.
                Pattern p1 = Pattern.compile(patternStr1);
                m = p1.matcher(line);
                if (m.find()) {
                    fsName = m.group(1);
                    availableSize = Integer.parseInt(m.group(2));
                    i++;
                } else {
                    // Pattern2; info could be got from two lines.
                    // {Filesystem}
                    //        {Size(MB)} {Used(MB)} {Avail(MB)} {%Used} {Mounted on}
                    // 6f3627d6-1024000p
                    //    17540         0   4394070     0%         /nbs_fs_sav
                    String patternStr2 = "^(\\S+)\\s*$";
                    // A line holding a single token, such as a long name that server_df wrapped,
                    // is taken as the name line of a two-line record.
                    Pattern p2 = Pattern.compile(patternStr2);
                    m = p2.matcher(line);
                    if (m.find()) {
                        fsName = m.group(1);
                        line = dfLines.get(i + 1);
                        String patternStr3 = "^\\s+\\w+\\s+\\w+\\s+(\\w+)\\s+\\S+\\s+\\S+\\s*$";
                        Pattern p3 = Pattern.compile(patternStr3);
                        // The continuation line must begin with whitespace, and its third number
                        // is Avail(MB).
                        m = p3.matcher(line);
                        if (m.find()) {
                            availableSize = Integer.parseInt(m.group(1));
                            // Advancing by two consumes both the name line and its numbers line.
                            i += 2;
                        } else {
                            // If the next line is not a numbers line, only the name line is
                            // consumed, and the next line is examined on its own in the following
                            // pass.
                            i++;
                            continue;
                        }
                    } else {
                        i++;
                        continue;
                    }
                }

                checkSingleFileSystem(name, fsName, availableSize, mountLines);
            }
        }
    }

    /**
     * Adds a table row only when the file system has less than THRESHOLD MB free, its name does
     * not contain root_fs_, and a mount line starts with its name and has rw as a whole word. E.g.
     * 6f3627d6-1024000p with 0 MB free and mounted rw yields a row of the server, that name, 0 and
     * 128; mounted ro, it yields nothing.
     */
    protected void checkSingleFileSystem(String serverName, String fsName, int availableSize, List<String> mountLines) {

        if (fsName == null) {
            return;
        }

        if(availableSize >= THRESHOLD) {
            return;
        }

        if (fsName.contains(RootFs)) {
            return;
        }

        for (String info : mountLines) {
            // The name must start the mount line, and .+ allows any text between it and the rw
            // option.
            String pattern = "^" + fsName + "\\s+.+\\brw\\b";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(info);
            if (m.find()) {
                String msgFormatter = _rscMgr.getString("DM_FILE_SYSTEM_USAGE_HC_TABLE_ROW");
                String msg = MessageFormat.format(msgFormatter, new Object[] {serverName, fsName, availableSize, THRESHOLD});
                _fileSystemFullMessage.append(msg);
                // Stopping at the first matching line gives each file system at most one row per
                // call.
                return;
            }
        }
    }

    /**
     * Returns the server_df output lines for one mover; on a non-zero return code it records the
     * mover in _dfFailList and returns null instead.
     */
    protected List<String> runServerDfCmd(String name) throws HealthCheckException {

        String serverxDfCmd = SERVER_DF_CMD + " " + name;
        String cmd = EV_SET_CMD + serverxDfCmd;
        CmdResult cmdResult = RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd);
        if (0 != cmdResult.returnCode) {
            _dfFailList.add(name);
            return null;
        }

        return cmdResult.stdOut;
    }

    /**
     * Same contract as runServerDfCmd, but it runs server_mount and records failures in
     * _mountFailList.
     */
    protected List<String> runServerMountCmd(String name) throws HealthCheckException {

        String serverxMountCmd = SERVER_MOUNT_CMD + " " + name;
        String cmd = EV_SET_CMD + serverxMountCmd;
        CmdResult cmdResult = RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd);
        if (0 != cmdResult.returnCode) {
            _mountFailList.add(name);
            return null;
        }

        return cmdResult.stdOut;
    }

    /**
     * Overridable hook; runRule treats a null result as an internal error.
     */
    protected ICUTConnectionService getConnectionService() {
        return FxServiceFactory.getService(ICUTConnectionService.class);
    }

    protected IFxCoreLogger initializeLogger () {
        return FxCoreLogManager.getCoreLogger(this);
    }

	public boolean isRuleValid(RuleMgr rulemgr, Node element) {
        return RuleUtilities.isFileOrUnifiedScope(rulemgr.getRuleHelper().getScope());
    }

    /**
     * Returns whatever the last runRule left in _sbMsg, or an empty string before any run.
     */
    public String getRuleMsg() {
        return _sbMsg.toString();
    }

    // setter methods

    protected void setDfFailList(List<String> dfFail) {
        // These setters replace the collections and dependencies that runRule and the check
        // methods read, so the checks can run on prepared data without a live array.
        _dfFailList = dfFail;
    }

    protected void setMountFailList(List<String> mountFail) {
        _mountFailList = mountFail;
    }

    protected void setFileSystemFullMessage(StringBuilder fsFullMsg) {
        _fileSystemFullMessage = fsFullMsg;
    }

    protected void setServerNames(Map<Integer, String> names) {
        _serverNames = names;
    }

    protected void setServerTypes(Map<Integer, String> types) {
        _serverTypes = types;
    }

    protected void setRscMgr(RulesRscMgr rscMgr) {
        _rscMgr = rscMgr;
    }

    protected void setConnectionService(ICUTConnectionService connectionService) {
        _connectionService = connectionService;
    }
}
