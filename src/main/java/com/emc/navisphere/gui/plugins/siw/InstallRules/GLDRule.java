/*
 * Install rule that fails when the storage system has private LUs of type 2 consumed by any driver
 * named in the rule node's driversList, but only when the base package is upgraded past the node's
 * maxBaseGeneration. runRule first asks _isRuleRequired and passes at once if the check is not
 * needed. Otherwise it fetches the LUs, writes each matching one into _sbMsg as a "number, name"
 * line, and appends those lines to the failure text. The result is left in _ruleMsg for
 * getRuleMsg: 2 goes with the passed message, and 3 goes with a failure or internal error.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_LU;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class GLDRule implements IRule {

	private RulesRscMgr _rscMgr = null;
	private RuleHelper _ruleHelper = null;
	private String _ruleMsg = null;
	private Node _node = null;

	public GLDRule() {
	}

	public int runRule(RuleMgr ruleMgr, Node node) {
		_node = node;
		try {
			_ruleHelper = ruleMgr.getRuleHelper();
			_rscMgr = _ruleHelper.getSIWRulesRscMgr();
			// Preset to the internal-error text so that an early return of 3 with no message of
			// its own, such as the null-subsystem path, still reports an error.
			_ruleMsg = _rscMgr.getString("GLD_CHECK_INTERNAL_ERROR");

			if (!_isRuleRequired()) {
				_ruleMsg = _rscMgr.getString("GLD_CHECK_PASSED");
				return 2;
			}
			JEV_SPSubsystem spSubsystem = _ruleHelper.getSPSubsystem();
			if (spSubsystem == null) {
				JNfxLog.ERROR("spSubsystem null", "GLDRule.runRule()");
				return 3;
			}
			ArrayList driversList = _getDriversList();
			if (driversList == null) {
				JNfxLog.ERROR("driversList is null", "GLDRule.runRule()");
				_ruleMsg = _rscMgr.getString("GLD_CHECK_INTERNAL_ERROR");
				return 3;
			}

			// The loop below reads every one of these six properties.
			String flags[] = {"Name","LUNumber", "LUType", "IsPublic", "IsConsumed", "ConsumingDriverName"};
			JEV_LU[] LUList = spSubsystem.EV_HasLU(flags);
			if (LUList == null || LUList.length == 0) {
				_ruleMsg = _rscMgr.getString("GLD_CHECK_PASSED");
				return 2;
			}

			boolean haveGLD = false;
			// private GLD LUs consumed by one of the listed drivers
			for (int ix = 0; ix < LUList.length; ix++) {
				if (LUList[ix].LUType() == 2L
						&& !LUList[ix].IsPublic() && LUList[ix].IsConsumed()
						&& driversList.contains(LUList[ix].ConsumingDriverName())) {
					haveGLD = true;
					// Each match adds one line, e.g. LU 17 named GLD_A adds "17, GLD_A" followed
					// by a newline.
					_sbMsg.append(LUList[ix].LUNumber() + ", "
							+ LUList[ix].Name() + "\n");
				}
			}
			if (haveGLD) {
				_ruleMsg = _rscMgr.getString("GLD_CHECK_FAILED");
				_ruleMsg += _sbMsg.toString();
				return 3;
			}
		} catch (Exception ex) {
			JNfxLog.ERROR("Exception occurred:" + ex.toString(), "GLDRule.runRule()");
			_ruleMsg = _rscMgr.getString("GLD_CHECK_INTERNAL_ERROR");
			return 3;
		}
		_ruleMsg = _rscMgr.getString("GLD_CHECK_PASSED");
		return 2;
	}

	private ArrayList _getDriversList() {
		return RuleHelper.getTokenList(_node, "driversList");
	}

	private boolean _isRuleRequired() {
		if (!_ruleHelper.isBasePkgUpgraded()) {
			return false;
		}
		String baseGenStr = _ruleHelper.getBasePkgVersion();
		if (baseGenStr == null || baseGenStr.length() == 0) {
			JNfxLog.ERROR("Base package generation is null",
					"GLDRule._isRuleRequired()");
			// We are unable to determine generation, so the check is required.
			return true;
		}

		// If maxBaseGeneration is absent or not an integer, trim or parseInt throws, and the catch
		// falls through to return true, so the check runs.
		String maxBaseGen = RuleHelper.getValue(_node, "maxBaseGeneration");
		try {
			int baseGenInt = Integer.parseInt(baseGenStr.trim());
			int maxBaseGeneration = Integer.parseInt(maxBaseGen.trim());
			// Example: base version "5" with maxBaseGeneration "6" gives 5 <= 6, so the rule is
			// skipped; base "7" makes it required.
			if (baseGenInt <= maxBaseGeneration) {
				return false;
			}			
		} catch (Exception ex) {
			JNfxLog.ERROR("Exception occurred: " + ex.toString(),
					"GLDRule._isRuleRequired()");
			// We are unable to determine generation, so the check is required.
		}
		return true;

	}

	public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
		_ruleHelper = ruleMgr.getRuleHelper();
		return RuleUtilities.getInstance(_ruleHelper).isRuleValid(node);
	}

	public String getRuleMsg() {
		return _ruleMsg;
	}

	private StringBuffer _sbMsg = new StringBuffer("");
}
