/*
 * Health check that confirms three NBS client processes are running on the file side of a merged
 * scope. runRule checks the helper and returns early on a degraded file scope. Otherwise it fills
 * _clientList with the process patterns and calls checkClientsOnServer, which greps the remote
 * process list for each pattern and collects misses in _badClientList. generateResult turns that
 * list into the pass or not-started message in _ruleMessage, which getRuleMsg returns. The
 * package-private setters let the lists, message builder, resource manager and connection service
 * be supplied directly before calling checkClientsOnServer or generateResult.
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
import com.emc.services.scopeservice.IFxScope;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class HCNBSClientsStarted implements IRule {

	private StringBuilder _ruleMessage = new StringBuilder("");
	private IFxCoreLogger _logger;
	private RulesRscMgr _resourceManager;
	private IMergedScope _mergedScope;
	private ICUTConnectionService _connectionService;
	private List<String> _clientList;
	private List<String> _badClientList;
	/**
	 * Wrapped around a client pattern, this gives for example ps -ef | grep "nd-clnt 4 5" | grep
	 * -v grep; the second grep removes the grep process itself from the matches.
	 */
	private static final String COMMAND_PREFIX = "ps -ef | grep \"";
	private static final String COMMAND_SUFFIX = "\" | grep -v grep";
	/**
	 * Rule is used to check whether all NBS Clients are started on the active NAS Server.
	 */
	public int runRule(RuleMgr ruleMgr, Node rule) {
		int retCode;
		try {
			_logger = initializeLogger();
			RuleHelper ruleHelper = ruleMgr.getRuleHelper();
			// Thrown as a HealthCheckException so it reaches the fault path below.
			if (null == ruleHelper) {
				throw new HealthCheckException("ruleHelper should not be null!");
			}
			_resourceManager = ruleHelper.getSIWRulesRscMgr();
			IFxScope scope = ruleHelper.getScope();
			// Only HealthCheckException is caught below; a ClassCastException from this cast, or
			// any other runtime exception, goes to the caller.
			_mergedScope = (IMergedScope)scope;
			if (RuleUtilities.checkIsFileScopeDegrade((MergedScope)_mergedScope)) {
				_logger.warning("The array is in degrade mode, the file component cannot be checked.");
				String fmtStr = _resourceManager.getString("CS_HC_IN_DEGRADE_MODE");
				String title = _resourceManager.getString("CS_NBS_CLIENTS_STATUS_HC_TITLE");
				_ruleMessage.append(MessageFormat.format(fmtStr, title));
				// Unlike the other paths, the degrade text is formatted with the rule title alone
				// and no instructions are set.
				retCode = 6;
			} else {
				// Initialize the fields
				_connectionService = FxServiceFactory.getService(ICUTConnectionService.class);
				// New lists are created on each run, so misses from an earlier run are not listed
				// again.
				_clientList = new ArrayList<String>();
				_badClientList = new ArrayList<String>();
				// Following clients should be started
				_clientList.add("nd-clnt 0 1");
				_clientList.add("nd-clnt 4 5");
				_clientList.add("nd-clnt 5 6");
				
				// Depends on _connectionService, _mergedScope and both lists, all set just above.
				retCode = checkClientsOnServer();
			}
		} catch (HealthCheckException healthCheckException) {
			_logger.exception("Internal error happened!", healthCheckException);
			retCode = generateFaultResult();
		}

		return retCode;
	}

	int generateFaultResult() {

		String fmtStr = _resourceManager.getString("CS_HC_INTERNAL_ERROR");
		String title = _resourceManager.getString("CS_NBS_CLIENTS_STATUS_HC_TITLE");
		String spName = RegCustomdata.getInstance().getServiceProviderName();
		// Appended rather than replaced, so it follows any text already in the builder.
		_ruleMessage.append(MessageFormat.format(fmtStr, title, spName));
		return 3;
	}

	int checkClientsOnServer() throws HealthCheckException {

		for (String clientName : _clientList) {
			String cmd = COMMAND_PREFIX + clientName + COMMAND_SUFFIX;
			CmdResult res = RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd);
			// grep exits non-zero when no line matches, so a non-zero code means the pattern was
			// not found in the process list.
			if (0 != res.returnCode) {
				_badClientList.add(clientName);
			}
		}

		return generateResult();
	}

	int generateResult() {
		int returnValue;
		// If all three clients are missing, the message lists them in _clientList order, joined by
		// the COMMA resource plus a space, followed by the service provider name.
		if (_badClientList.size() == 0) {
			_ruleMessage.append(_resourceManager.getString("CS_NBS_CLIENTS_STATUS_HC_PASSED"));
			returnValue = 2;
		} else {
			String strFmt = _resourceManager.getString("CS_NBS_CLIENTS_STATUS_HC_NOT_STARTED");
			String separator = _resourceManager.getString("COMMA") + " ";
			String strNotStarted = StringUtility.join(_badClientList, separator);
			String spName = RegCustomdata.getInstance().getServiceProviderName();
			_ruleMessage.append(MessageFormat.format(strFmt, strNotStarted, spName));
			returnValue = 3;
		}

		return returnValue;
	}

	protected IFxCoreLogger initializeLogger() {
		return FxCoreLogManager.getCoreLogger(this);
	}

	/**
	 * Rule would be executed if current array is including NAS.
	 */
	public boolean isRuleValid(RuleMgr ruleMgr, Node rule) {
		return RuleUtilities.isFileOrUnifiedScope(ruleMgr.getRuleHelper().getScope());
	}

	/**
	 * Get the rule message.
	 */
	public String getRuleMsg() {
		return _ruleMessage.toString();
	}

	void setRuleMessage(StringBuilder sb) {
		_ruleMessage = sb;
	}
	
	void setResourceManager(RulesRscMgr rscMgr) {
		_resourceManager = rscMgr;
	}
	
	void setClientList(List<String> list) {
		_clientList = list;
	}

	void setConnectionService(ICUTConnectionService connectionService) {
		_connectionService = connectionService;
	}
	
	void setBadClientList(List<String> list) {
		_badClientList = list;
	}
}
