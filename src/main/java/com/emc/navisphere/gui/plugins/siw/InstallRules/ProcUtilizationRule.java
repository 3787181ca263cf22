package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.logging.JNfxLog;

import java.text.DecimalFormat;
import java.text.MessageFormat;

import org.w3c.dom.Node;

/**
 * Rule to check that the processor utilization before an upgrade is under an
 * acceptable level.
 * 
 */
public class ProcUtilizationRule implements IRule {

	// One second in milliseconds.
	private static final int ONE_SECOND = 1000;
	/**
	 * These fields hold state between runRule and its helpers, so one instance should not run the
	 * rule on two threads at once.
	 */
	private RuleHelper _ruleHelper = null;
	private RulesRscMgr _rscMgr = null;
	private Node _node = null;
	private String _ruleMsg = null;
	private ProcStats[] _startingStats = null;
	private ProcStats[] _endingStats = null;

	private String _specialRevMin = null;
	private String _specialRevMax = null;
	private int _specialTries = 1;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#runRule() Runs
	 * the rule. This is a long running method.
	 */
	public int runRule(RuleMgr ruleMgr, Node node) {

		boolean succeeded = false;
		// One pass unless the management server revision falls in the special range. A missing or
		// unparsable try count leaves it at one.
		int retryTimes = 1;

		_ruleHelper = ruleMgr.getRuleHelper();
		_node = node;

		_rscMgr = _ruleHelper.getSIWRulesRscMgr();
		// The default message stays when a step breaks out early. Only _enableStats and
		// _isUtilizationOK replace it.
		_ruleMsg = _rscMgr.getString("PROC_UTILIZATION_INTERNAL_ERROR");
		String specialRevMinFromXML = RuleHelper.getValue(_node, "specialR17minrev");
		String specialRevMaxFromXML = RuleHelper.getValue(_node, "specialR17maxrev");
        String mgmtServerRev = _ruleHelper.getMgmtServerRev();

        try {
        	if (_isRevBetween(mgmtServerRev, specialRevMinFromXML, specialRevMaxFromXML)) {
        		String retryTimesStr = RuleHelper.getValue(_node, "specialR17tries");
        		retryTimes = Integer.parseInt(retryTimesStr);
        	}
        } catch (Exception ex) {
        	JNfxLog.ERROR("caught corruption in xml for R17special proc utilization", "ProcUtilizationRule.runRule()");
        }
        
           // Only a completed pass that exceeds the limit is retried. Failing to enable, read or
           // wait ends the loop at once. Every exit after enabling disables stats again.
           while (retryTimes-- > 0 && !succeeded) {
        	if (!_enableStats()) {
        		break;
        	}
        	_startingStats = _getProcStats();
        	if (_startingStats == null) {
        		_ruleHelper.disableStats();
        		break;
        	}
        	if (!_waitForStatCollection()) {
        		_ruleHelper.disableStats();
        		break;
        	}
        	_endingStats = _getProcStats();
        	if (_endingStats == null) {
        		_ruleHelper.disableStats();
        		break;
        	}
        	_ruleHelper.disableStats();
        	succeeded = _isUtilizationOK(_startingStats, _endingStats);
        }
        // 2 only when the last completed pass was within the limit. Otherwise 3.
        return succeeded? 2 : 3;
    }

	/**
	 * Enables the statistics on the SPs, if it is not already enabled.
	 * 
	 * @return boolean - <b>true</b> if the stats are enabled, <b>false</b> if
	 *         they cannot be enabled.
	 */
	private boolean _enableStats() {
		boolean[] statsArray = _ruleHelper.enableStats();
		if (statsArray == null) {
			return false;
		}
		// Index 0 is reported as SPA and every other index as SPB. The first SP that fails stops
		// the check.
		for (int a = 0; a < statsArray.length; a++) {
			if (!statsArray[a]) {
				if (a == 0) {
					_ruleMsg = _rscMgr
							.getString("PROC_UTILIZATION_CANNOT_ENABLE_STATS_SPA");
					_ruleHelper.disableStats();
				} else {
					_ruleMsg = _rscMgr
							.getString("PROC_UTILIZATION_CANNOT_ENABLE_STATS_SPB");
					_ruleHelper.disableStats();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Helper method to get the processor stats. The array contains one
	 * element per SP.
	 * 
	 * @return ProcUtilizationRule.ProcStats[] - array of stats, one per SP, or
	 *         null if the stats cannot be read
	 */
	private ProcUtilizationRule.ProcStats[] _getProcStats() {
		_ruleHelper.subsystemPoll();
		JEV_SPDevice[] _SPs = _ruleHelper.getSPs();
		if (_SPs == null || _SPs.length == 0) {
			return null;
		}
		ProcUtilizationRule.ProcStats[] procStats = new ProcUtilizationRule.ProcStats[_SPs.length];
		for (int a = 0; a < _SPs.length; a++) {
			try {
				procStats[a] = new ProcStats();
				procStats[a].name = _SPs[a].Name();
				procStats[a].busyTicks = _SPs[a].SPBusyTicks();
				procStats[a].idleTicks = _SPs[a].SPIdleTicks();
			} catch (Exception e) {
				JNfxLog
						.ERROR(
								"Cannot not get processor stats: " + e.toString(),
								"ProcUtilizationRule._getProcStats()");
				// One unreadable SP discards the whole array, so the caller treats the sample as
				// unreadable.
				procStats = null;
				break;
			}
		}
		return procStats;
	}

	/**
	 * Helper method to wait for statistics to be gathered. The duration is set
	 * from the xml file.
	 * 
	 * @return boolean - <b>true</b> if the thread sleep was successful,
	 *         <b>false</b> otherwise.
	 */
	private boolean _waitForStatCollection() {
		String s = RuleHelper.getValue(_node, "statsDuration");
		if (s == null || s.length() == 0) {
			JNfxLog.ERROR(
					"Cannot get the statistics duration for proc utilization rule",
					"ProcUtilizationRule._waitForStatCollection()");
			return false;
		}

		try {
			int duration = Integer.parseInt(s);
			if (duration <= 0) {
				JNfxLog
						.ERROR(
								"The statistics duration ("
										+ duration
										+ ") for the proc utilization rule is invalid",
								"ProcUtilizationRule._waitForStatCollection()");
				return false;
			}
			// The duration is in seconds. The int product overflows above 2147483 seconds. A
			// negative result makes sleep throw, which the generic catch logs.
			Thread.sleep(duration * ONE_SECOND);
			return true;
		} catch (NumberFormatException e) {
			JNfxLog.ERROR("Exception while converting the statistics duration ("
					+ s + ") to an integer\n",
					"ProcUtilizationRule._waitForStatCollection()");
		} catch (Exception e) {
			JNfxLog.ERROR(
					"Exception occurred while waiting for statistics to be gathered: "
							+ e.toString(),
					"ProcUtilizationRule._waitForStatCollection()");
		}
		return false;
	}

	/**
	 * Helper method to check whether the processor utilization on the SPA and
	 * SPB are within limits to pass this rule. The _ruleMsg buffer is used in
	 * this method to build up the message as it may include the result of the
	 * rule if successful or how it failed.
	 * 
	 * @param startingStats
	 * @param endingStats
	 * @return boolean - <b>true</b> if within limits, <b>false</b> if not
	 */
	private boolean _isUtilizationOK(ProcStats[] startingStats,
			ProcStats[] endingStats) {

		// first, get the maxUtilization from the xml file...

		long busyTicks = 0;
		long idleTicks = 0;
		long totalTicks = 0;
		long maxUtilization = 100;
		double utilization = 0;
		boolean successful = true;

		String s = RuleHelper.getValue(_node,"maxUtilization");
		if (s == null || s.length() == 0) {
			JNfxLog.ERROR(
					"Cannot get the maxUtilization value from the xml file",
					"ProcUtilizationRule._isUtilizationOK()");
			return false;
		}

		try {
			maxUtilization = Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			JNfxLog.ERROR(
					"Exception converting maxUtilization to an integer (" + s
							+ ") " + e.toString(),
					"ProcUtilizationRule._isUtilizationOK()");
			return false;
		}

		// ok, we can now continue with building the message, format it and
		// recalculate proc utilization and check it.

		DecimalFormat df2 = new DecimalFormat("#0.00");
		// Reset so the per-SP lines can be appended. The status line is prefixed at the end. If
		// maxUtilization is missing or invalid, the earlier message is kept.
		_ruleMsg = null;

		// This relies on endingStats having at least as many entries as startingStats, in the same
		// SP order.
		for (int a = 0; a < startingStats.length; a++) {
			String name = startingStats[a].name;
			utilization = 0;
			busyTicks = endingStats[a].busyTicks - startingStats[a].busyTicks;
			idleTicks = endingStats[a].idleTicks - startingStats[a].idleTicks;
			totalTicks = busyTicks + idleTicks;
			if (totalTicks != 0) {
				// Deltas of 300 busy and 700 idle ticks give 30.00%. The result is clamped to
				// 0..100. Zero total ticks reports 0%.
				utilization = (100.0 * busyTicks) / totalTicks;
				utilization = (utilization > 100) ? 100 : utilization;
				utilization = (utilization < 0) ? 0 : utilization;
			}

			String s2 = _rscMgr.getString("PROC_UTILIZATION_VALUE");
			s2 = (new MessageFormat(s2)).format(new Object[] { name,
					df2.format(utilization) });
			_ruleMsg = (_ruleMsg == null) ? (s2) : (_ruleMsg + s2);

			try {
				_ruleHelper.addToEventLog("Processor Utilization rule result - "
						+ name + ":" + utilization + "%.",
						1L,
						2L,
						17920L);
			} catch (Exception e2) {
				JNfxLog.ERROR(
						"Exception when writting Proc utlizaion log: "
								+ e2.getMessage(),
						"ProcUtilizationRule._isUtilizationOK()");
			}

			// Equal to the limit passes. The loop goes on after a failure so that every SP is
			// still reported and logged.
			if (utilization > maxUtilization) {
				successful = false;
			}
		}

		String s3 = (successful) ? _rscMgr.getString("PROC_UTILIZATION_OK")
				: _rscMgr.getString("PROC_UTILIZATION_MAX_EXCEEDED");
		s3 = (new MessageFormat(s3)).format(new Object[] { s });
		// The limit is shown as the untrimmed XML text.
		_ruleMsg = s3 + _ruleMsg;
		return successful;
	}

    /**
     * Inclusive dotted-number range check. All three strings must have the same number of parts,
     * or the result is false. A non-numeric part throws NumberFormatException. Example: 5.32.10
     * lies between 5.32.0 and 5.33.0.
     */
    private boolean _isRevBetween(String revToCheck, String revMin, String revMax) {

        if (revToCheck == null) return false;
        if (revMin == null) return false;
        if (revMax == null) return false;

        revMin = revMin.trim();
        revMax = revMax.trim();

        String[] revToCheckRevs = revToCheck.split("\\.");
        String[] minRevs= revMin .split("\\.");
        String[] maxRevs = revMax .split("\\.");

        if (minRevs.length != revToCheckRevs.length) return false;
        if (maxRevs.length != revToCheckRevs.length) return false;
        
        for(int i = 0; i < revToCheckRevs.length; i++) {

            int r =  Integer.parseInt(revToCheckRevs[i].trim());
            int min = Integer.parseInt(minRevs[i].trim());
            if ( r < min) return false;
            // The first part greater than the minimum settles the lower bound, so later parts are
            // not compared.
            if ( r > min) break;
        }
        
        for(int i = 0; i < revToCheckRevs.length; i++) {

            int r =  Integer.parseInt(revToCheckRevs[i].trim());
            int max = Integer.parseInt(maxRevs[i].trim());
            if ( r > max) return false;
            // The first part smaller than the maximum settles the upper bound.
            if ( r < max) break;
        }
        
        return true;
    }

	/**
	 * Method to get the message a rule creates from the rule engine.
	 * 
	 * @return String - the rule message
	 */
	public String getRuleMsg() {
		return this._ruleMsg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#isRuleValid()
	 */
	public boolean isRuleValid(RuleMgr rm, Node node) {
		_ruleHelper = rm.getRuleHelper();
		return RuleUtilities.getInstance(_ruleHelper).isRuleValid(node);
	}

	/**
	 * Inner class used to hold SP proc statistics.
	 */
	private class ProcStats {
		String name = null;
		long busyTicks = 0;
		long idleTicks = 0;

		ProcStats() {

		}
	}
}
