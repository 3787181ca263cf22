package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_ERROR;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.logging.JNfxLog;

import org.w3c.dom.Node;

/**
 * Sets statistics logging to enabled.
 * 
 * Runs as a post install task when the statistics were disabled by a fix
 * and have not been enabled again.
 * 
 */
public class ReEnableStatsTask implements IRule {

	private RulesRscMgr _rscMgr = null;
	private String _ruleMsg = "";
	private RuleHelper _ruleHelper = null;

	public int runRule(RuleMgr rm, Node node) {

		boolean successful = false;
		int spIndex = 0;
		JEV_SPSubsystem spSubsystem = null;

		try {
			_ruleHelper = rm.getRuleHelper();
			_rscMgr = _ruleHelper.getSIWRulesRscMgr();
			spSubsystem = _ruleHelper.getSPSubsystem();
			JEV_SPDevice[] _SPs = _ruleHelper.getSPs();
			if (_SPs == null || _SPs.length == 0) {
				_ruleMsg = _rscMgr.getString("REENABLE_STATS_INTERNAL_ERROR");
				JNfxLog.ERROR("_SPs is null or zero length",
						"ReEnableStatsTask.runRule()");
				return 3;
			}

			// True if any SP has logging on. A partly enabled array is therefore left as it is.
			successful = _areStatsEnabled(_SPs);
			if (successful) { // stats are enabled, no action required
				_ruleMsg = _rscMgr.getString("REENABLE_STATS_NO_ACTION_REQUIRED");
				return 2;
			}

			for (int a = 0; a < _SPs.length; a++) {

				// SetStatisticsLoggingState takes a 1-based SP index.
				spIndex = a + 1;
				JEV_ERROR error = spSubsystem.SetStatisticsLoggingState(
						true, spIndex);
				successful = error.Success();
				// Stops at the first failing SP. SPs enabled before it stay enabled.
				if (!successful) {
					_ruleMsg = _rscMgr.getString("REENABLE_STATS_ERROR");
					JNfxLog.ERROR(
							"ReEnable stats call failed for SP index "
									+ spIndex + ": " + error.Why(),
							"ReEnableStatsTask.runRule()");

					break;
				}
			}
		} catch (Exception e) {
			successful = false;
			_ruleMsg = _rscMgr.getString("REENABLE_STATS_INTERNAL_ERROR");
			// spIndex is the last SP attempted, or 0 if the exception came before the loop.
			JNfxLog.ERROR(
					"Exception disabling statistics logging for SP index "
							+ spIndex + ": " + e.toString(),
					"ReEnableStatsTask.runRule()");

		}

		if (successful) {
			_ruleMsg = _rscMgr.getString("REENABLE_STATS_SUCCESSFUL");
			return 2;
		} else {
			return 3;
		}
	}

	public String getRuleMsg() {
		return _ruleMsg;
	}

	public boolean isRuleValid(RuleMgr rm, Node node) {
		boolean valid = false;


		_ruleHelper = rm.getRuleHelper();
		_rscMgr = _ruleHelper.getSIWRulesRscMgr();
		boolean sRet = true;
		try {
			 sRet = RuleMgr.isSupported("PostInstallTasks");
			 if(!sRet) {
					// the rule engine does not support post install tasks
					return false;    
			 }
		} catch (java.lang.NoSuchMethodError err) {
			// the rule engine has no isSupported method
			 return false;    
		}

		// Valid only when SPs are available, the disable-stats fix has run, and no SP reports
		// logging enabled.
		JEV_SPDevice[] _SPs = _ruleHelper.getSPs();
		if (_SPs != null) {
			boolean ranFix = _ruleHelper.getDisableStatsFixRun();
			if (ranFix) {  // Fix has run
				// Now make sure the stats have not been reenabled
				// Note that this function may set the _ruleMsg
				boolean enabled = _areStatsEnabled(_SPs);
				if (!enabled) {
					// Don't set the rule message for the good case
					valid = true;
				}
			} 
		}
		return valid;
	}

	/**
	 * Helper routine to check whether or not statistics are enabled on a given
	 * array. The rule message is set during this method when an error occurs.
	 * 
	 * @param _SPs
	 *            the SPs to check
	 * @return boolean <code>true</code> if stats are enabled on any SP,
	 *         <code>false</code> otherwise
	 */
	private boolean _areStatsEnabled(JEV_SPDevice[] _SPs) {
		boolean enabled = false;
		// Polled first so the logging properties reflect the array's current state.
		_ruleHelper.subsystemPoll();
		try {
			for (int a = 0; a < _SPs.length; a++) {

				enabled = _SPs[a].IsStatisticsLoggingEnabled();
				if (enabled) {
					break;
				}
			}
		} catch (Exception e) {
			// An exception leaves enabled false, because the loop breaks on true. A failed read
			// therefore counts as not enabled.
			_ruleMsg = _rscMgr.getString("REENABLE_STATS_INTERNAL_ERROR");
			JNfxLog.ERROR(
					"Exception getting IsStatisticsLoggingEnabled property: "
							+ e.toString(),
					"ReEnableStatsTask._areStatsEnabled()");

		}

		return enabled;
	}
}
