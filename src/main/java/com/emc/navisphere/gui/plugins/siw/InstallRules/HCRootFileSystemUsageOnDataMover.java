/*
 * Checks that each active data mover's root file system keeps at least 10 percent free space.
 * runRule sets up the logger, helper, resources, scope and connection service. It returns 6 with a
 * degrade-mode message when the file side is degraded; otherwise it loads data mover names and
 * types from DataMoverInfo. isRootFileSystemFull runs server_df for each data mover through
 * getFileSystemPercentUsage, converts the capacity percentage into free space, and collects a
 * table row for each one below the threshold. A fault gives 3 with the table, a pass gives 2, and
 * any exception gives 3 with an internal error message.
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class HCRootFileSystemUsageOnDataMover implements IRule
{

    private IFxCoreLogger _logger;
    private RuleHelper _ruleHelper;
    private RulesRscMgr _rscMgr = null;
    private IMergedScope _mergedScope;
    /**
     * Returned by getRuleMsg and holds the final text, while _rootFileSystemFullMessage collects
     * only the table rows.
     */
    private StringBuilder _msg = new StringBuilder("");
    private StringBuilder _rootFileSystemFullMessage = new StringBuilder("");
    private ICUTConnectionService _connectionService;
    /**
     * Both maps are keyed by data mover ID, and the ID also forms the root file system name, e.g.
     * ID 2 gives "root_fs_2".
     */
    private Map<Integer, String> _serverNames;
    private Map<Integer, String> _serverTypes;

    private static final int FREE_SPACE_THRESHOLD = 10;
    private static final String EV_SET_CMD = "export NAS_DB=/nas;";
    private static final String SERVER_DF_CMD = "/nas/bin/server_df";
    private static final String ROOT_FILE_SYSTEM_NAME_PREFIX = "root_fs_";
    private static final String RULE_ID = "HCRootFileSystemUsageOnDataMover";

    public int runRule(RuleMgr ruleMgr, Node node)
    {
        try
        {
            _logger = initializeLogger();
            _ruleHelper = ruleMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            // The casts assume a merged scope; any other scope type throws, and the catch below
            // turns that into an internal error result.
            _mergedScope = (IMergedScope) _ruleHelper.getScope();
            _connectionService = getConnectionService();
            if (null == _connectionService)
            {
                throw new Exception("CUTConnectionService is unavailable!");
            }

            if (RuleUtilities.checkIsFileScopeDegrade((MergedScope) _mergedScope))
            { // File component is in degrade mode
                _msg.setLength(0);
                _logger.warning("The array is in degrade mode, the file component cannot be checked.");
                String msg = _rscMgr.getString("CS_HC_IN_DEGRADE_MODE");
                _msg.append(MessageFormat.format(msg, _rscMgr.getString("DM_ROOT_FILE_SYSTEM_USAGE_HC_TITLE")));
                RuleUtilities.setInstructions(ruleMgr, RULE_ID, "CS_HC_IN_DEGRADE_MODE_INSTRUCTION");

                return 6;
            }

            // Loaded only after the degrade check passes, so the server maps are read only when
            // the file side can be queried.
            DataMoverInfo dmInfo = DataMoverInfo.getInst(ruleMgr);
            _serverNames = dmInfo.getServerNames();
            _serverTypes = dmInfo.getServerTypes();

            if (isRootFileSystemFull())
            {
                _msg.append(_rscMgr.getString("DM_ROOT_FILE_SYSTEM_USAGE_HC_FULL"));
                _msg.append(_rscMgr.getString("DM_ROOT_FILE_SYSTEM_USAGE_HC_TABLE_HEADER"));
                _msg.append(_rootFileSystemFullMessage);
                _msg.append(_rscMgr.getString("DM_ROOT_FILE_SYSTEM_USAGE_HC_TABLE_END"));
                RuleUtilities.setInstructions(ruleMgr, RULE_ID, "DM_ROOT_FILE_SYSTEM_USAGE_HC_FULL_INSTRUCTION");

                return 3;
            }

            _msg.append(_rscMgr.getString("DM_ROOT_FILE_SYSTEM_USAGE_HC_PASSED"));
            return 2;
        }
        catch (Exception ex)
        {
            _logger.error("Exception occurred: " + ex.getMessage());
            // Earlier text is cleared so the result holds only the internal error message,
            // formatted with the rule title as {0} and the service provider name as {1}.
            _msg.setLength(0);
            String msg = _rscMgr.getString("CS_HC_INTERNAL_ERROR2");
            String title = _rscMgr.getString("DM_ROOT_FILE_SYSTEM_USAGE_HC_TITLE");
            String svcProvider = RegCustomdata.getInstance().getServiceProviderName();
            _msg.append(MessageFormat.format(msg, title, svcProvider));
            RuleUtilities.setInstructions(ruleMgr, RULE_ID, "CS_HC_INTERNAL_ERROR_INSTRUCTION");

            return 3;
        }
    }


    protected boolean isRootFileSystemFull() throws Exception
    {
        for (Map.Entry<Integer, String> entry : _serverNames.entrySet())
        {
            int dataMoverId = entry.getKey();
            String dataMoverName = entry.getValue();
            String serverType = _serverTypes.get(dataMoverId);

            // Data movers named "not_owner" or typed "standby" are skipped and get no row.
            if (dataMoverName.equals("not_owner") ||
                serverType.equals("standby"))
            {
                continue;
            }

            String rootFsName = ROOT_FILE_SYSTEM_NAME_PREFIX + dataMoverId;
            String fsUsage = getFileSystemPercentUsage(dataMoverName, rootFsName);

            if (fsUsage == null)
            {
                throw new Exception("The usage is null");
            }

            // A null usage, or text with no "N%" number, aborts the whole check with an exception
            // instead of skipping that data mover.
            Pattern pattern = Pattern.compile("(\\d+)%");
            Matcher matcher = pattern.matcher(fsUsage);
            if (! matcher.find())
            {
                throw new Exception("Wrong Format");
            }

            int usage = Integer.parseInt(matcher.group(1));
            // Example: "93%" gives free space 7, which is below 10, so a row is added with the
            // name, file system, 7 and 10; "90%" gives 10 and passes because the test is strictly
            // less than.
            int freeSpace = 100 - usage;
            if (freeSpace < FREE_SPACE_THRESHOLD)
            {
                String msg = _rscMgr.getString("DM_ROOT_FILE_SYSTEM_USAGE_HC_TABLE_ROW");
                msg = MessageFormat.format(msg, dataMoverName, rootFsName, freeSpace, FREE_SPACE_THRESHOLD);
                _rootFileSystemFullMessage.append(msg);
            }
        }

        // The result depends only on whether any row was appended.
        if (_rootFileSystemFullMessage.length() == 0)
        {
            return false;
        }
        else 
        {
            return true;
        }
    }
    
    /**
     * Returns the capacity column text, such as "5%", or null when no line for the file system is
     * found; a non-zero exit code throws with the command's stderr joined by newlines.
     */
    protected String getFileSystemPercentUsage(String dataMoverName, String rootFileSystemName) throws HealthCheckException
    {
        String percentUsage = null;
        String cmd = EV_SET_CMD + SERVER_DF_CMD + " " + dataMoverName;
        CmdResult result = RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd);

        if (0 != result.returnCode)
        {
            String errMsg = StringUtility.join(result.stdError, "\n");
            throw new HealthCheckException("Failed to execute command: " + cmd + "\nStdErr: " + errMsg);
        }

        int index = 0;
        while (index < result.stdOut.size())
        {
            String curLine = result.stdOut.get(index);
            // Lines containing the data mover name or "Filesystem" are treated as header lines and
            // passed over.
            if (curLine.indexOf(dataMoverName) >= 0 || curLine.indexOf("Filesystem") >= 0)
            {
                index++;
                continue;
            }
            else if (Pattern.compile("^" + rootFileSystemName + "\\b").matcher(curLine).find())
            {
                // Matches the name, three word columns, the captured fifth column and one last
                // column, e.g. "root_fs_2 258128 13344 244784 5% /root_fs_2" yields "5%".
                Pattern p = Pattern.compile("^" + rootFileSystemName + "\\s+\\w+\\s+\\w+\\s+\\w+\\s+(\\S+)\\s+\\S+\\s*$");
                Matcher m = p.matcher(curLine);
                if (m.find())
                {
                    return m.group(1);
                }
                else
                {
                    // The values may be wrapped onto the next line
                    index++;
                    curLine = result.stdOut.get(index);
                    // The wrapped line starts with whitespace and carries the same five columns
                    // without the name.
                    p = Pattern.compile("^\\s+\\w+\\s+\\w+\\s+\\w+\\s+(\\S+)\\s+\\S+\\s*$");
                    m = p.matcher(curLine);
                    if (m.find())
                    {
                        return m.group(1);
                    }
                }
            }
            index++;
        }

        return percentUsage;
    }


    public boolean isRuleValid(RuleMgr ruleMgr, Node node)
    {
        // The rule applies only to scopes that RuleUtilities judges to be file or unified.
        return RuleUtilities.isFileOrUnifiedScope(ruleMgr.getRuleHelper().getScope());
    }


    public String getRuleMsg()
    {
        return _msg.toString();
    }


    /**
     * Protected so the service lookup can be overridden; the setters below likewise let the maps,
     * resources and connection service be supplied directly.
     */
    protected ICUTConnectionService getConnectionService()
    {
        return FxServiceFactory.getService(ICUTConnectionService.class);
    }


    protected IFxCoreLogger initializeLogger()
    {
        return FxCoreLogManager.getCoreLogger(this);
    }


    protected void setServerNames(Map<Integer, String> serverNames)
    {
        _serverNames = serverNames;
    }

    protected void setServerTypes(Map<Integer, String> serverTypes)
    {
        _serverTypes = serverTypes;
    }

    protected void setRscMgr(RulesRscMgr rscMgr)
    {
        _rscMgr = rscMgr;
    }

    protected void setConnectionService(ICUTConnectionService connService)
    {
        _connectionService = connService;
    }

}
