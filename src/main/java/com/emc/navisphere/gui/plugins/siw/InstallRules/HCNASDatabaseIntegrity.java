/*
 * Health check that runs the NAS database checker on the file side of a merged scope and reports
 * the checker's output when it fails. runRule gathers the logger, helper, scope and CUT connection
 * service, and returns early when the file scope is degraded; otherwise it calls isNASDBIntegrity.
 * That method asks getProductVersion for the OE version, uses it to choose between the two dbchk
 * command forms, and runs the chosen one remotely. Failure text goes into the shared _sbMsg, which
 * getRuleMsg returns. The protected factory and setter methods let a subclass or caller replace
 * the logger, connection service and resource manager.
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
import com.emc.navisphere.gui.plugins.siw.culham.catalog.RevUtility;
import com.emc.navisphere.gui.plugins.siw.culham.catalog.RevisionRelationType;
import com.emc.navisphere.gui.plugins.utilities.StringUtility;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;

import org.w3c.dom.Node;

/**
 *
 * The rule use to check the integrity of the nas db
 *
 */
public class HCNASDatabaseIntegrity implements IRule {
	private RuleHelper _ruleHelper = null;
	private RulesRscMgr _rscMgr = null;
	private StringBuilder _sbMsg = new StringBuilder("");
	private IFxCoreLogger _logger = null;
	private IMergedScope _mergedScope;
	private ICUTConnectionService _connectionService;

	/**
	 * getProductVersion takes the first output line of this command as the OE version.
	 */
	private final String CHECK_NAS_VER_CMD = "/nas/bin/nas_version";
	/**
	 * The -noevent form is used only when the version compares equal to or above 5.6.24; older
	 * versions get the bare command below.
	 */
	private final String CHECK_NASDB_CMD = "/nas/tools/dbchk -noevent";
	private final String CHECK_NASDB_OLDER_CMD = "/nas/tools/dbchk";
	/**
	 * Key passed to RuleUtilities.setInstructions so the instructions are attached to this rule.
	 */
	private static final String RULE_ID = "HCNASDatabaseIntegrity";

	/**
	 * Execute the HCNASDatabaseIntegrity rule.
	 *
	 * @param ruleMgr
	 *            A RuleMgr object containing the rules engine.
	 *
	 * @param rule
	 *            A node object, not currently used by this function
	 */
	public int runRule(RuleMgr ruleMgr, Node rule) {
		int retCode = 0;
		try {
			_logger = initializeLogger();
			_ruleHelper = ruleMgr.getRuleHelper();
			_rscMgr = _ruleHelper.getSIWRulesRscMgr();
			// A scope that is not an IMergedScope fails this cast and is reported through the
			// internal-error path.
			_mergedScope = (IMergedScope) _ruleHelper.getScope();
			_connectionService = getConnectionService();
			// Checked before any command runs, because every remote call in isNASDBIntegrity and
			// getProductVersion goes through this service.
			if (null == _connectionService) {
				throw new Exception("CUTConnectionService is unavailable!");
			}

			// Degrade
			if (RuleUtilities.checkIsFileScopeDegrade((MergedScope) _mergedScope)) {
				// Cleared so that only the degrade text is returned for this run.
				_sbMsg.setLength(0);
				_logger.warning("The array is in degrade mode, the file component cannot be checked.");
				String tsMsg = _rscMgr.getString("CS_HC_IN_DEGRADE_MODE");
				_sbMsg.append(MessageFormat.format(tsMsg,
						_rscMgr.getString("CS_NAS_Database_INTEGRITY_HC_TITLE")));
				RuleUtilities.setInstructions(ruleMgr, RULE_ID,
						"CS_HC_IN_DEGRADE_MODE_INSTRUCTION");
				return 6;
			}

			// On failure, isNASDBIntegrity has already appended the failure text and command
			// output, so only the instructions are set here.
			if (isNASDBIntegrity()) {
				retCode = 2;
				_sbMsg.append(_rscMgr.getString("CS_NAS_Database_INTEGRITY_HC_PASSED"));
			} else {
				retCode = 3;
				RuleUtilities.setInstructions(ruleMgr, RULE_ID,
						"CS_NAS_Database_INTEGRITY_HC_FAILED_INSTRUCTION");
			}
		} catch (Exception e) {
			_logger.error("Exception occurred: " + e.getMessage());
			retCode = 3;
			// Any partial text from the failed check is dropped and replaced by the internal-error
			// text, formatted with the rule title and the service provider name.
			_sbMsg.setLength(0);
			String tsMsg = _rscMgr.getString("CS_HC_INTERNAL_ERROR2");
			String ruleTitle = _rscMgr.getString("CS_NAS_Database_INTEGRITY_HC_TITLE");
			String spName = RegCustomdata.getInstance().getServiceProviderName();
			_sbMsg.append(MessageFormat.format(tsMsg, ruleTitle, spName));
			RuleUtilities.setInstructions(ruleMgr, RULE_ID, "CS_HC_INTERNAL_ERROR_INSTRUCTION");
		}

		return retCode;
	}

	protected boolean isNASDBIntegrity() throws HealthCheckException {

		String cur_ver = getProductVersion();
		String dbchk_cmd = CHECK_NASDB_OLDER_CMD;
		// Execute the CHECK_NASDB_CMD command only if
		// current OE is equal or greater than 5.6.24
		if (RevUtility.compareFileOERevision(cur_ver, "5.6.24").equals(
				RevisionRelationType.EQUAL_TO)
				|| RevUtility.compareFileOERevision(cur_ver, "5.6.24").equals(
						RevisionRelationType.GREATER_THAN)) {

			// For example, a version that compares GREATER_THAN 5.6.24 selects the -noevent form,
			// while one that compares lower keeps the older command.
			dbchk_cmd = CHECK_NASDB_CMD;
		}

		// NAS_DB is exported in the same shell invocation so the checker sees it.
		String cmd = "export NAS_DB=/nas;" + dbchk_cmd;
		CmdResult res = RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd);
		// Only a zero exit code counts as passing; stdout is ignored on success.
		if (0 == res.returnCode) {
			return true;
		}

		_sbMsg.append(_rscMgr.getString("CS_NAS_Database_INTEGRITY_HC_FAILED"));
		String strSeparator = _rscMgr.getString("CS_NAS_Database_INTEGRITY_HC_SEPARATOR");
		// On failure the checker's stdout lines are joined with the separator resource and
		// appended after the failed text, so the message shows what dbchk reported.
		String strTmp = StringUtility.join(res.stdOut, strSeparator);
		_sbMsg.append(strTmp);
		return false;

	}

	protected String getProductVersion() throws HealthCheckException {

		CmdResult res = RuleUtilities.executeCommand(_connectionService, _mergedScope,
				CHECK_NAS_VER_CMD);
		// checking result returnCode
		if (0 != res.returnCode) {
			// The stderr lines are carried in the exception so the log line in runRule shows why
			// the version query failed.
			String strTmp = StringUtility.join(res.stdError, "\n");
			throw new HealthCheckException("Failed to execute command: " + CHECK_NAS_VER_CMD
					+ "\nStdErr: " + strTmp);
		}
		// Only the first stdout line is used; empty output throws from get, and runRule's catch
		// turns that into the internal-error result.
		return res.stdOut.get(0);

	}

	public boolean isRuleValid(RuleMgr ruleMgr, Node rule) {
		// Rule is applicable only for File and Unified
		return RuleUtilities.isFileOrUnifiedScope(ruleMgr.getRuleHelper().getScope());
	}

	/**
	 *
	 * Return the rule message
	 *
	 * @return String
	 */
	public String getRuleMsg() {
		return _sbMsg.toString();
	}

	protected IFxCoreLogger initializeLogger() {
		return FxCoreLogManager.getCoreLogger(this);
	}

	protected ICUTConnectionService getConnectionService() {
		// Looked up from the service factory on each run; runRule treats a null result as an
		// internal error.
		return FxServiceFactory.getService(ICUTConnectionService.class);
	}

	protected void setConnectionService(ICUTConnectionService connectionService) {
		_connectionService = connectionService;
	}

	protected void setRscMgr(RulesRscMgr rscMgr) {
		_rscMgr = rscMgr;
	}

}
