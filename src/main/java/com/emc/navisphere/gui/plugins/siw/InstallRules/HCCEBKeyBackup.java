/*
 * Health-check rule that applies only when encryption is activated on the subsystem, and then
 * fails if the keystore backup status says retrieval is required. isRuleValid gates the rule.
 * runRule reads the backup status and sets _ruleMsg to the passed, failed or internal-error
 * resource string, returning 2, 3 or 5 respectively.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.security.cbe.CBEUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_ExpandableSubsystemFactory;
import com.emc.navisphere.logging.JNfxLog;

import org.w3c.dom.Node;

/**
 * verifies that CBE keys are backed up.
 */

public class HCCEBKeyBackup implements IRule {

	private RulesRscMgr _rscMgr = null;
	private RuleHelper _ruleHelper = null;
	private String _ruleMsg = "";

	public int runRule(RuleMgr ruleMgr, Node node) {
		try {
			_ruleHelper = ruleMgr.getRuleHelper();
			_rscMgr = _ruleHelper.getSIWRulesRscMgr();
			
			boolean retStatus = true;
			// Any exception from the subsystem lookup or the status query lands in the catch,
			// which sets the internal-error text and returns 5 rather than 3.
			int backupStatus = CBEUtilities.getBackupStatusInt(JEV_ExpandableSubsystemFactory.Create(ruleMgr.getRuleHelper().getSPSubsystem().getNaviObject()));

			if(backupStatus == CBEUtilities.KEYSTORE_BACKUP_STATUS_RETRIEVAL_REQUIRED)
				retStatus = false; 

			
			if (retStatus) {
				_ruleMsg = _rscMgr.getString("CBE_KEY_BACKUP_HC_CHECK_PASSED");
				return 2;
			} else {
				_ruleMsg = _rscMgr.getString("CBE_KEY_BACKUP_HC_CHEKC_FAIL");

                return 3;
			}
		} catch (Exception e) {
			JNfxLog.ERROR("Exception: "+e.toString(), "HCCEBKeyBackup.runRule()");
			_ruleMsg = _rscMgr.getString("CBE_KEY_BACKUP_HC_INTERNAL_ERROR");
		}

		return 5;
	}

	public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
		boolean validStatus = false;
		try {
			// If the activation check throws, validStatus stays false so the rule is skipped,
			// though the internal-error message is still recorded.
			validStatus = CBEUtilities.isEncryptionActivated(ruleMgr.getRuleHelper().getSPSubsystem().getNaviObject());
		} catch (Exception ex) {
			JNfxLog.ERROR("Exception: "+ex.toString(), "HCCEBKeyBackup.isRuleValid()");
			_ruleMsg = ruleMgr.getRuleHelper().getSIWRulesRscMgr().getString("CBE_KEY_BACKUP_HC_INTERNAL_ERROR");
		}
		return validStatus;
	}

	public String getRuleMsg() {
		return _ruleMsg;
	}
}
