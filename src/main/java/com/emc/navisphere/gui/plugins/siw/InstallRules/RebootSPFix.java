package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.IRuleMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.PumpTaskMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.RuleMessageSection;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.CIMServiceUtility;

import java.text.MessageFormat;

import org.w3c.dom.Node;

/*
 * RebootSPFix
 * Fix that reboots SPA and, if that succeeds, reboots SPB after a delay.
 * 
 */
public class RebootSPFix implements IFix, IRule {
	private RulesRscMgr _rscMgr = null;
	private String _ruleMsg = null;
	private String _fixMsg = null;
	private static IFxCoreLogger _logger = FxCoreLogManager
			.getCoreLogger(RebootSPFix.class.getName());
	// Delay between the SPA and SPB reboots
	private static final long MAX_DMP_DELAY_IN_MINITES = 19;
	/**
	 * 19 minutes is 1,140,000 ms.
	 */
	private static final long MAX_DMP_DELAY_IN_MILISECONDS = MAX_DMP_DELAY_IN_MINITES * 60 * 1000;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#getRuleMsg()
	 * Retrieve the message asking the user to reboot the SP manually
	 * @return String
	 */
	public String getRuleMsg() {
		return this._ruleMsg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#isRuleValid(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr,
	 *      org.w3c.dom.Node)
	 */
	public boolean isRuleValid(RuleMgr rm, Node node) {
		return RuleUtilities.getInstance(rm.getRuleHelper()).isRuleValid(node);
	}

	/**
	 * Rule engine calls when this rule set is enabled and isRuleValid .
	 * 
	 * @param RuleMgr
	 *            rule manager
	 * @param Node
	 *            DOM node in the XML which is parsed by rule engine
	 * @return RESULT_WARNING - always warning.
	 */
	public int runRule(RuleMgr rm, Node node) {
		// Always 4. The message asks the user to act, using the action name taken from the XML.
		int retValue = 4;
		RuleHelper helper = rm.getRuleHelper();
		_rscMgr = helper.getSIWRulesRscMgr();
		String ruleMsgToFormat = _rscMgr.getString("REBOOT_SP_MANUALLY");
		String actionName = helper.getIValue(node, "actionName");
		_ruleMsg = MessageFormat.format(ruleMsgToFormat, actionName);
		
		
		return retValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix#getFixMsg()
	 */
	public String getFixMsg() {
		return this._fixMsg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix#runFix(com.emc.navisphere.commapi.interfaces.INaviObject,
	 *      org.w3c.dom.Node)
	 */
	public int runFix(INaviObject naviObj, Node node) {

		int retValue = 2;
		boolean spAFailed = false;

		// runFix may run on an instance whose runRule never set the resource manager.
		if (_rscMgr == null) {
			_rscMgr = RuleHelper.getInstance(naviObj).getSIWRulesRscMgr();
		}
		// log to the event log
		try {
			// A failed event log write is only logged. The reboots still go ahead.
			RuleHelper.getInstance(naviObj).addToEventLog("User was using PUMA task to restart array", 2L, 2L, 17920L);
		} catch (Exception e1) {
			_logger.error("Exception when audit log to EventLog - " + e1.getMessage());
		}
		
		// Create a section to hold messages about the SP reboots
		RuleMessageSection rms = RuleMessageSection.createActionResultSection();
		//reboot SP A
		try {
			_logger.debug("Start rebooting SPA...");
			CIMServiceUtility.rebootSP(naviObj, CIMServiceUtility.SPA_INDEX,
					true);

			rms.addMessage(_rscMgr.getString("REBOOT_SPA_SUCCEED"));
			_logger.debug("SPA is back...");
		} catch (Exception e) {
			_logger.exception(e);
			spAFailed = true;
			retValue = 3;
			rms.addMessage(_rscMgr.getString("REBOOT_SPA_FAIL"));
		}

		// SPB is never rebooted when SPA failed, so at most one SP is down from this fix.
		if (spAFailed) {
			_logger.warning("Failed while rebooting SPA.  Stop rebooting SPB.");
			IRuleMessageFormatter mf = new PumpTaskMessageFormatter(
					new RuleMessageSection[] { rms });
			_fixMsg = mf.format();
			return retValue;
		}
		
		
		// Wait 19 minutes before rebooting SPB
		try {
			// Blocks the calling thread for the whole delay.
			Thread.sleep(MAX_DMP_DELAY_IN_MILISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller. SPB is reported as failed even though
			// its reboot was not attempted.
			Thread.currentThread().interrupt();
			_logger.warning("Interrupted while waiting.  Stop rebooting SPB.");
			rms.addMessage(_rscMgr.getString("REBOOT_SPB_FAIL"));
			IRuleMessageFormatter mf = new PumpTaskMessageFormatter(
					new RuleMessageSection[] { rms });
			_fixMsg = mf.format();
			return 3;
		}
		//reboot SP B
		try {
			_logger.debug("Start rebooting SPB...");
			CIMServiceUtility.rebootSP(naviObj, CIMServiceUtility.SPB_INDEX,
					true);

			rms.addMessage(_rscMgr.getString("REBOOT_SPB_SUCCEED"));
			_logger.debug("SPB is back...");
		} catch (Exception e) {
			_logger.exception(e);
			// Returns 3 even though SPA rebooted. The message section carries both results.
			retValue = 3;
			rms.addMessage(_rscMgr.getString("REBOOT_SPB_FAIL"));
		}

		IRuleMessageFormatter mf = new PumpTaskMessageFormatter(
				new RuleMessageSection[] { rms });
		_fixMsg = mf.format();
		// 2 only when both SPs rebooted without an exception.
		return retValue;
	}

}
