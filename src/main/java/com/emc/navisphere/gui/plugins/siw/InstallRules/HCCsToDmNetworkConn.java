/*
 * Health check that confirms the control station can reach each Data Mover over the network.
 * runRule loads the resource manager, merged scope, model number, CUT connection service and
 * DataMoverInfo's server names and statuses into fields. _checkCsToDmNetworkConn then walks the
 * server IDs in ascending order. For each owned, OK server it polls t2net_test until the expected
 * system code appears or a shared deadline passes, then pings both the primary and the "b" host
 * names through the connection service. The first host that cannot be pinged fails the rule with
 * 3, and a non-OK status gives 6. A t2net_test error or any other exception becomes an internal
 * error with 3.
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
import com.emc.navisphere.mergedScope.scope.IMergedScope;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Node;

/**
 * HealthCheck Data Mover - Control Station network connectivity
 * 
 *
 */
public class HCCsToDmNetworkConn implements IRule {
    
    public int runRule(RuleMgr ruleMgr, Node node) {
        
        try {
            _logger = FxCoreLogManager.getCoreLogger(this);
            _rscMgr = ruleMgr.getRuleHelper().getSIWRulesRscMgr();
            _mergedScope = (IMergedScope) ruleMgr.getRuleHelper().getScope();
            _model = ruleMgr.getRuleHelper().getModelNumber();
            // With no service no command can run, so its absence gets the same internal-error
            // result as any other exception.
            _connectionService = FxServiceFactory.getService(ICUTConnectionService.class);
            
            if (_connectionService == null) {
                throw new Exception("CUTConnectionService is unavailable!");
            }
            
            DataMoverInfo dmSettings = DataMoverInfo.getInst(ruleMgr);
            _serverNames = dmSettings.getServerNames();
            _serverStatuses = dmSettings.getServerStatus();
            
            return _checkCsToDmNetworkConn(ruleMgr);
            
        } catch (Exception ex) {
            _logger.error("Exception occurred: " + ex.getMessage());
            msg = _rscMgr.getString(DATA_MOVER_HC_BLADES_CONNECTIVITY_ERROR);
            RuleUtilities.setInstructions(ruleMgr, RULE_ID, CS_HC_INTERNAL_ERROR_INSTRUCTION);
            return 3;
        }
    }
    
    public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
        // check if the file array is alive
        return RuleUtilities.isFileOrUnifiedScope(ruleMgr.getRuleHelper().getScope());
    }
    
    public String getRuleMsg() {
        return msg;
    }
    
    private int _checkCsToDmNetworkConn(RuleMgr ruleMgr) throws Exception {
        
        final String t2net_test_cmd = "/nas/sbin/t2net_test -Getsyscode";
        Map<String, CmdResult> t2net_test_cmd_failed_servers = new HashMap<String, CmdResult>();
        String serverName;
        CmdResult cmdResult;
        List<Integer> serverIDList = new ArrayList<Integer>();
        
        final String sysCodesGot = "0x05";
        
        
        
        // Server IDs are copied out and sorted so that servers are checked, and failures reported,
        // in numeric order whatever the map's own ordering.
        Iterator<Entry<Integer, String>> iterator = _serverNames.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, String> entry = iterator.next();
            serverIDList.add(entry.getKey());
        }
        Collections.sort(serverIDList);
        
        Iterator<Integer> iter = serverIDList.iterator();
        while (iter.hasNext()) {
            Integer serverID = iter.next();
            String t2net_test_cmd_current = t2net_test_cmd + " " + serverID + " 4";
            
            // Servers marked not_owner are skipped entirely: no status check, probe or ping.
            if (_serverNames.get(serverID).equals("not_owner"))
                continue;
            
            // A null status map skips this check. Otherwise any server whose status is not exactly
            // OK, including one with no entry, ends the whole rule with 6 before later servers are
            // looked at.
            if(_serverStatuses != null && !"OK".equals(_serverStatuses.get(serverID))) {
                RuleUtilities.setInstructions(ruleMgr, RULE_ID, DATA_MOVER_HC_BLADES_CONNECTIVITY_UNKNOWN_INSTRUCTIONS);
                return 6;
            }
            
            // Each ID is checked under two host names, e.g. ID 2 as server_2 and server_2b; both
            // get the same t2net_test command, which is keyed only by ID.
            String[] serverNames = new String[] {"server_" + serverID, "server_" + serverID + "b"};
            // The deadline is set once, by the first server to reach this point, to now plus 24 ×
            // 10 = 240 seconds. Later servers, and later runs of this object, share the time that
            // remains rather than getting their own.
            if (period == 0) {
                period = System.currentTimeMillis() / 1000 + MULTIPLIER * SLEEP_INTERVAL;
            }
            
            for (String serverName2 : serverNames) {
                if (!_model.contains("NS700") && !isSimulator()) {
                    // Polls every 10 seconds until the first output line contains 0x05 or the
                    // deadline passes. If the deadline has already passed, the loop is skipped and
                    // the ping runs with no probe.
                    while (System.currentTimeMillis() / 1000 < period) {
                        cmdResult = _executeCommand(t2net_test_cmd_current);
                        // A non-zero return records the result under this host name and stops
                        // polling; the ping is then skipped and the exception below is thrown.
                        if (cmdResult.returnCode != 0) {
                            t2net_test_cmd_failed_servers.put(serverName2, cmdResult);
                            break;
                        } else if (cmdResult.returnCode == 0) {
                            // A successful probe must produce at least one output line, otherwise
                            // get(0) throws and the rule reports an internal error.
                            if (cmdResult.stdOut.get(0).contains(sysCodesGot)) {
                                break;
                            } else {
                                TimeUnit.SECONDS.sleep(SLEEP_INTERVAL);
                            }
                        }
                    }
                }// if (!_model.contains("NS700"))
                
                if (!t2net_test_cmd_failed_servers.containsKey(serverName2)) {
                    serverName = serverName2;
                    // ping waits at most 6 seconds for 3 replies, and its output is discarded, so
                    // only the return code counts.
                    String ping_cmd = "/bin/ping -w 6 -c 3 " + serverName + " &> /dev/null";
                    cmdResult = _executeCommand(ping_cmd);
                    if (cmdResult.returnCode != 0) {
                        
                        msg = MessageFormat.format(_rscMgr.getString(DATA_MOVER_HC_BLADES_CONNECTIVITY_CANNOT_PING_MESSAGE), serverName);
                        RuleUtilities.setInstructions(ruleMgr, RULE_ID, DATA_MOVER_HC_BLADES_CONNECTIVITY_CANNOT_PING_INSTRUCTIONS);
                        return 3;
                    }
                }
                // The failure map only grows, so this throws on the same pass that recorded the
                // failure, and runRule's catch reports it as an internal error.
                if (!t2net_test_cmd_failed_servers.isEmpty()) {
                    throw new Exception("t2net_test command failed in " + serverName2 + ". Return code is "
                        + t2net_test_cmd_failed_servers.get(serverName2).returnCode + ", error message is "
                        + t2net_test_cmd_failed_servers.get(serverName2).stdError);
                }
            } // for (String serverName2 : serverNames)
        }// while (iter.hasNext())
        
        msg = _rscMgr.getString(DATA_MOVER_HC_BLADES_CONNECTIVITY_PASS);
        return 2;
    }
    
    private CmdResult _executeCommand(String command) throws Exception {
        return RuleUtilities.executeCommand(_connectionService, _mergedScope, command);
    }
    
    /**
     * Reports a simulator only when t2cab's first output line is non-empty and holds the expected
     * hardware marker, and listing the directory succeeds. Both commands always run, and a t2cab
     * result with no output lines throws.
     */
    private boolean isSimulator() throws Exception {
        boolean isBlackbird = false;
        final String hardwareCommand = "/nas/sbin/t2cab";
        final String checkBlackbird = "ls /opt/blackbird";
        
        CmdResult cmdResultHardware  = _executeCommand(hardwareCommand);
        if(_executeCommand(checkBlackbird).returnCode == 0) {
            isBlackbird = true;
        }
        String infoHardware = cmdResultHardware.stdOut.get(0);
        if (infoHardware == null || infoHardware.equals("") || !infoHardware.contains("CELERRA IP") || !isBlackbird) {
            return false;
        } else {
            return true;
        }
       
    }
    
    private RulesRscMgr _rscMgr;
    private IFxCoreLogger _logger;
    private String msg;
    private IMergedScope _mergedScope;
    private ICUTConnectionService _connectionService;
    
    private static final String RULE_ID = "HCCsToDmNetworkConn";

    private static final String CS_HC_INTERNAL_ERROR_INSTRUCTION = "CS_HC_INTERNAL_ERROR_INSTRUCTION";
    
    /**
     * Failure messages & instructions
     */
    private static final String DATA_MOVER_HC_BLADES_CONNECTIVITY_UNKNOWN_INSTRUCTIONS="DATA_MOVER_HC_BLADES_CONNECTIVITY_UNKNOWN_INSTRUCTIONS";
    private static final String DATA_MOVER_HC_BLADES_CONNECTIVITY_CANNOT_PING_INSTRUCTIONS="DATA_MOVER_HC_BLADES_CONNECTIVITY_CANNOT_PING_INSTRUCTIONS";
    private static final String DATA_MOVER_HC_BLADES_CONNECTIVITY_CANNOT_PING_MESSAGE="DATA_MOVER_HC_BLADES_CONNECTIVITY_CANNOT_PING_MESSAGE";
    private static final String DATA_MOVER_HC_BLADES_CONNECTIVITY_ERROR="DATA_MOVER_HC_BLADES_CONNECTIVITY_ERROR";
    private static final String DATA_MOVER_HC_BLADES_CONNECTIVITY_PASS="DATA_MOVER_HC_BLADES_CONNECTIVITY_PASS";
    
    private String _model;
    private Map<Integer, String> _serverNames;
    private Map<Integer, String> _serverStatuses;
    /**
     * Deadline in epoch seconds; 0 means it has not been set yet.
     */
    private long period = 0L;
    private int MULTIPLIER = 24;
    private int SLEEP_INTERVAL = 10;//seconds
}
