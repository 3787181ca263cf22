package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackage;

import org.w3c.dom.Node;

/**
 * To check that the VNX OE for Block is committed.
 *
 */
public class HCVNXOEForBlockCommitted implements IRule {

	private RulesRscMgr _rscMgr = null;
	private RuleHelper _ruleHelper = null;
	private String _ruleMsg = "";
	private IFxCoreLogger _logger = null;
	/**
	 * Matched as a substring of each package name, not as an exact name.
	 */
	private static String VNX_BLOCK_OPERATING_ENVIRONMENT = "VNX-Block-Operating-Environment";

	/**
	 * Runs the Rule.
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#runRule(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr,org.w3c.dom.Node)
	 */
	public int runRule(RuleMgr ruleMgr, Node node) {		
		try {
			// The logger is set first so the catch block can log.
			_logger = FxCoreLogManager.getCoreLogger(this);
			_ruleHelper = ruleMgr.getRuleHelper();
			_rscMgr = _ruleHelper.getSIWRulesRscMgr();
			return _isVNXOEForBlockCommitted();
		} catch (Exception e) {
			_logger.error("Exception occurred: " + e.getMessage());
			_ruleMsg = _rscMgr.getString("VNX_OE_COMMITTED_HC_INTERNAL_ERROR");
			return 3;
		}
	}

	/**
	 * Process not dependent on Scope
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#isRuleValid(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr,org.w3c.dom.Node)
	 */
	public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
		return true;
	}

	public String getRuleMsg() {
		return _ruleMsg;
	}
	
	
	/**
	 * Determines the correct status of VNX OE for block.
	 * @return 2 if VNX OE for block is installed and committed;
	 * 		   3 if no NDU package is found, there is no VNX OE on the system,
	 * 		   or VNX OE for block is installed but uncommitted
	 * @throws Exception
	 */
	private int _isVNXOEForBlockCommitted() throws Exception {
		JEV_NDUSoftwarePackage[] ndusoftwarePackages = _ruleHelper.getServerPkgs(true);
		// A missing or empty package list is reported as an internal error rather than as an
		// uncommitted package.
		if (ndusoftwarePackages == null || ndusoftwarePackages.length == 0) {
			_logger.error("No NDU package is found");
			_ruleMsg = _rscMgr.getString("VNX_OE_COMMITTED_HC_INTERNAL_ERROR");
			return 3;
		}
		boolean found = false;
		// The first matching package that still needs a commit fails the rule. It passes only if
		// at least one package matched and none of them needs a commit.
		for (JEV_NDUSoftwarePackage jevndusp : ndusoftwarePackages) {
			boolean iscommitRequired = false;
			if (jevndusp.Name().contains(VNX_BLOCK_OPERATING_ENVIRONMENT)) {
				iscommitRequired = jevndusp.IsCommitRequired();
				found = true;
				if (iscommitRequired) {
					_ruleMsg = _rscMgr.getString("VNX_OE_COMMITTED_HC_CHECK_FAILED");
					return 3;
				}
			}
		}
		if (found) {
			_ruleMsg = _rscMgr.getString("VNX_OE_COMMITTED_HC_CHECK_PASSED");
			return 2;
		} else {
			_logger.error("There is no VNX OE on the system");
			_ruleMsg = _rscMgr.getString("VNX_OE_COMMITTED_HC_INTERNAL_ERROR");
			return 3;
		}
	}

}
