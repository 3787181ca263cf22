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
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * Health Check rule that checks whether the standby control station is powered on.
 */
public class HCStandbyIsUpOrDown implements IRule {

	private String msg;
	private IFxCoreLogger _logger;
	private RulesRscMgr _rscMgr;
	private IMergedScope _mergedScope;
	private ICUTConnectionService _connectionService;
	/**
	 * Slot passed to getreason. The box-mask pattern in getStandbyStatus matches the literal 1, so
	 * changing this alone leaves that check on slot 1.
	 */
	private static final int SLOT = 1;

	/**
	 * Runs the Rule.
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#runRule(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr,org.w3c.dom.Node)
	 */
	public int runRule(RuleMgr ruleMgr, Node node) {
		try {
			_logger = FxCoreLogManager.getCoreLogger(this);
			_rscMgr = ruleMgr.getRuleHelper().getSIWRulesRscMgr();
			_mergedScope = (IMergedScope) ruleMgr.getRuleHelper().getScope();
			// Degrade mode is checked before any command runs. It returns 6 without touching the
			// connection service.
			if (RuleUtilities.checkIsFileScopeDegrade((MergedScope) _mergedScope)) {
				_logger.warning("The array is in degrade mode, the file component cannot be checked.");
				msg = MessageFormat.format(_rscMgr.getString("CS_HC_IN_DEGRADE_MODE"), _rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_TITLE"));
				return 6;
			}
			// The connection service is looked up again on every run. Without it the catch block
			// reports the internal error, 3.
			_connectionService = FxServiceFactory.getService(ICUTConnectionService.class);
			if (_connectionService == null) {
				throw new Exception("CUTConnectionService is unavailable!");
			}
			return isUpOrDown();
		} catch (Exception e) {
			_logger.error("Exception occurred: " + e.getMessage());
			String msgFormat = _rscMgr.getString("CS_HC_INTERNAL_ERROR");
			String hcTitle = _rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_TITLE");
			String supportProvider = RegCustomdata.getInstance().getServiceProviderName();
			msg = MessageFormat.format(msgFormat, hcTitle, supportProvider);
			return 3;
		}
	}
  
	/**
	 * Maps the standby status to a rule result and sets the rule message.
	 * @return the rule result code for the standby status
	 */
	private int isUpOrDown() throws Exception {
		final int standbyStatus = getStandbyStatus();
		int return_value;
		// Only status 11 passes (2). Status 3 warns (5), and a status not listed here gives 6.
		// Every other listed status fails with 3.
		switch (standbyStatus) {
			case 0:
				// System reset
				msg = _rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_RESET");
				return_value = 3;
				break;
	    	case 3:
		    	// Status Not Available
	    		msg = _rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_NA");
		    	return_value = 5;
		    	break;
			case 6:
				// System Ready
				msg = MessageFormat.format(_rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_READY"),
										   new Object[] { new Integer(standbyStatus) });
				return_value = 3;
				break;
			case 10:
				// Failed over
				msg = MessageFormat.format(_rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_FAILED_OVER"),
										   new Object[] {new Integer(standbyStatus)});
				return_value = 3;
				break;
			case 11: 
				// System Ok
				msg = _rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_PASSED");
				return_value = 2;
				break;
			case 33:
				// System Off
				msg = _rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_OFF");
				return_value = 3;
				break;
			case 255: 
				// System Error
				msg = MessageFormat.format(_rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_ERR"),
						   new Object[] {new Integer(standbyStatus)});
				return_value = 3;
				break;
			default: 
				// Unknown status
				msg = MessageFormat.format(_rscMgr.getString("CS_STANDBY_CS_POWERED_ON_HC_UNKNOWN"),
										   new Object[] { new Integer(standbyStatus)});
				return_value = 6;
				break;
		}
		return return_value;
	}

	/**
	 * Retrieves the standby status from getreason, consulting the box mask when it reports 255
	 * @return An integer representing the standby status
	 * @throws Exception
	 */
	private int getStandbyStatus() throws Exception  {
		// The status is getreason's return code, not its output.
		final int rc = _getReasonCode(SLOT);
		// A 255 from getreason is ambiguous, so the box mask decides. A failed getboxmask or a
		// slot not listed maps to 3, "not available" (rule result 5). Otherwise 255 stays an error
		// (rule result 3).
		if (rc == 255) {
			// Use the box mask to tell whether the slot is present
			CmdResult result = _getBoxmask();
			if (result.returnCode != 0) {
				return 3;
			}
			// Matches a 1 standing alone, e.g. "0 1", but not "10" or "11". matches() must cover
			// the whole line, so the leading and trailing .* are required.
			Pattern p = Pattern.compile(".*\\b1\\b.*");
			// Only the first output line is inspected.
			Matcher m = p.matcher(result.stdOut.get(0));
			if (!m.matches()) {
				return 3;
			}
			else {
				return 255;
			}
		}
		return rc;
	}

	/**
	 * The rule is valid if it is a File or Unified Scope
	 * @return true if a File or Unified Scope, false otherwise
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#isRuleValid(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr,org.w3c.dom.Node)
	 */
	public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
		return RuleUtilities.isFileOrUnifiedScope(ruleMgr.getRuleHelper().getScope());
	}

	public String getRuleMsg() {
		return msg;
	}

	/**
	 * Runs "getreason" command on the control station
	 * @param slot Blade number
	 * @return An integer representing the return code from the getreason command
	 * @throws Exception
	 */
	private int _getReasonCode(final int slot) throws Exception {
		// getreason's exit code is returned as is and read as the standby status.
		String cmd = "/nasmcd/sbin/getreason -s " + slot;
        CmdResult result = _executeCommand(cmd);
        return result.returnCode;
	}

	/**
	 * Runs "getboxmask" command on the control station
	 * @return A CmdResult holding the output from getboxmask
	 * @throws Exception
	 */
	private CmdResult _getBoxmask() throws Exception {
		String cmd = "/nasmcd/sbin/getboxmask -r";
		return _executeCommand(cmd);
	}

	/**
	 * Execute the specified command, and return the CmdResult object.
	 * 
	 * @param cmd
	 *            The command to execute.
	 * @return A CmdResult object.
	 * @throws Exception
	 *             If there is any problem in running the command.
	 */
	private CmdResult _executeCommand(final String cmd) throws Exception {
		return RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd);
	}
}
