/*
 * Health check that sends a heartbeat to each block-type management connection of a merged scope.
 * It passes only when every one answers and at least two were found. runRule clears the shared
 * message buffer and calls _isBothCimomReachable, which walks the system connection's URLs. Each
 * URL goes to _isCimomReachable, which counts block connections in cimomURLCount and pings them
 * through _checkCimomService. Failure texts build up in _sbMsg across these calls and become the
 * rule message on failure; getRuleMsg returns whatever the last runRule stored.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.guitoolkit.login.IFxConnection;
import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.services.domainservice.IFxSystemConnection;
import com.emc.services.scopeservice.IFxScope;

import java.text.MessageFormat;

import org.w3c.dom.Node;

/**
 * Health Check code to check the Management Service Status
 */
public class HCManagementServiceStatus implements IRule {
    /**
     * Message returned by getRuleMsg: either the passed text or the contents of _sbMsg at the end
     * of runRule.
     */
    private String _ruleMsg = "";
    private RulesRscMgr _rscMgr = null;
    private RuleHelper _ruleHelper = null;
    /**
     * Collects failure texts from the helper methods during one run; it is cleared at the start of
     * runRule so text from earlier runs does not carry over.
     */
    private StringBuffer _sbMsg = new StringBuffer("");
    private IFxCoreLogger _logger = null;
    /**
     * Number of BLOCK connections seen in the current run; it is reset before the connection loop
     * and compared with 2 afterwards.
     */
    private int cimomURLCount = 0;

    /**
     * Run the SIW health check for the Management Service status Health Check
     *
     * @param ruleMgr
     * @param rule
     */
    public int runRule(RuleMgr ruleMgr, Node rule) {
        // Starts as 2, the value returned with the passed message; any failure or exception
        // switches it to 3.
        int ret = 2;
        try {
            _logger = FxCoreLogManager.getCoreLogger(this);
            _ruleHelper = ruleMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            _sbMsg.setLength(0);

            // Throws if the scope is not a MergedScope, has no system connection, or holds a
            // connection that is not an IMergedScopeConnection; each of these lands in the catch
            // below.
            boolean allNodesAccessible = _isBothCimomReachable();

            if (!allNodesAccessible) {
                ret = 3;
            }

            if (ret == 3) {
                ret = 3;
                _ruleMsg = _sbMsg.toString();
            } else {
                _ruleMsg = _rscMgr.getString("MANAGEMENT_SERVICE_STATUS_HC_CHECK_PASSED");
            }

        } catch (Exception e) {
            _logger.error("Exception occurred: " + e.getMessage());
            ret = 3;
            // Appended rather than replaced, so any unavailable-host texts gathered before the
            // exception stay in the message.
            _sbMsg.append(_rscMgr.getString("MANAGEMENT_SERVICE_STATUS_HC_INTERNAL_ERROR"));
            _ruleMsg = _sbMsg.toString();
        }

        return ret;
    }

    public boolean isRuleValid(RuleMgr ruleMgr, Node rule) {
        return true;
    }

    public String getRuleMsg() {
        return _ruleMsg;
    }

    private boolean _isBothCimomReachable() throws Exception {
        boolean retval = true;

        IFxScope scope = _ruleHelper.getScope();

        if (!(scope instanceof MergedScope)) {
            String s = "Management Service Status Rule cannot be used in current scope ";
            _logger.error(s + scope.getClass());
            throw new Exception(s + scope.getClass());
        } else {
            IFxSystemConnection systemConnection = ((MergedScope) scope).getSystemConnection();
            if (systemConnection == null) {
                String s = "Cannot get IFxSystemConnection from MergedScope";
                _logger.error(s + scope.getClass());
                throw new Exception(s + scope.getClass());
            }

            IFxConnection[] connectionURLs = systemConnection.getConnectionURLs();
            String cimomUnavailableMsg = _rscMgr.getString("MANAGEMENT_SERVICE_STATUS_HC_CIMOM_UNAVAILABLE");
            cimomURLCount = 0;

            // The loop does not stop at the first failure, so every unreachable host gets its own
            // text in _sbMsg.
            for (IFxConnection connection : connectionURLs) {
                if (!_isCimomReachable(connection, cimomUnavailableMsg)) {
                    retval = false;
                } 
            }

            // With two BLOCK connections where one heartbeat fails, retval is already false and
            // the count is 2, so only that host's text is reported. With a single BLOCK connection
            // that answers, the count of 1 fails this check and adds the internal-error text.
            if(cimomURLCount < 2){
                _logger.error("Less than 2 cimomURL are found");

                retval = false;
                _sbMsg.append(_rscMgr.getString("MANAGEMENT_SERVICE_STATUS_HC_INTERNAL_ERROR"));
            }
        }

        return retval;
    }

    private boolean _isCimomReachable(IFxConnection connection, String cimomUnavailableMsg) throws Exception {
        // Connections of other node types are accepted without a heartbeat and do not add to
        // cimomURLCount.
        if (connection instanceof IMergedScopeConnection) {
            IMergedScopeConnection mergedScopeConnection = (IMergedScopeConnection) connection;

            // Only checking connections of BLOCK type
            if (mergedScopeConnection.getNodeType() == IMergedScopeConnection.NodeType.BLOCK) {
            	cimomURLCount++;
            	String s = mergedScopeConnection.getConnectionURL().toString();
            	if (!_checkCimomService(s)) {
            		// The unavailable text gets the connection URL's host as its only argument.
            		_sbMsg.append(MessageFormat.format(cimomUnavailableMsg, mergedScopeConnection.getConnectionURL().getHost()));
            		return false;
            	}
            }

            return true;
        } else {
            String s = "connection is not instance of IMergedScopeConnection ";
            _logger.error(s + connection.getClass());
            throw new Exception(s + connection.getClass());
        }
    }

    private boolean _checkCimomService(String s) {
        // An exception from the heartbeat, not a return value, is what marks the service
        // unavailable. It is logged and turned into false so the caller can go on to the next
        // connection.
        try {
            // Make sure we can access the connection URL
            CIMAPI.getInstance().heartBeat(s, false, 15, null);
            _logger.debug("The CIMOM is available.  CIMOM URL = " + s);
            return true;
        } catch (Exception e) {
            _logger.error("The CIMOM is not available.  CIMOM URL = " + s + " Exception: " + e.getMessage());
            _logger.debug(" Exception: " + e.getMessage());
            return false;
        }

    }

}
