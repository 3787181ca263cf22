/*
 * Decides whether the array's storage processors are fit to proceed by running two checks in
 * order, and reports result 2 only when both pass, otherwise 3. runRule first calls _IsSPsOK,
 * which needs at least two SP devices and rejects any that is null, degraded, empty, removed or
 * unmanaged. Only if that succeeds does it call _hasDuplicatedSPName, which compares the network
 * names of the first SPA and SPB network admin entries. Both helpers append their failure text to
 * the shared _sbMsg buffer, which runRule copies into _ruleMsg on failure.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.SWInstallHelper;
import com.emc.navisphere.gui.wrappers.JEV_NetworkAdminFeature;
import com.emc.navisphere.gui.wrappers.JEV_NetworkAdminFeatureFactory;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPNetAdmin;
import com.emc.navisphere.logging.JNfxLog;

import org.w3c.dom.Node;

/**
 * Checks the status of storage processors and degraded mode. if the storage
 * processor status is good, then check if duplicated SPs available. This Rule
 * requires: - Array is managed by this System.
 * 
 */
public class HCStorageProcessorsStatus implements IRule {


	private RulesRscMgr _rscMgr = null;
	private RuleHelper _ruleHelper = null;
	private String _ruleMsg = "" ;
	/**
	 * Collects failure text from both helper checks within one run; the helpers only ever append
	 * to it.
	 */
	private StringBuffer _sbMsg = new StringBuffer("");


	/**
	 * Runs the Rule.
	 * 
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#runRule(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr,
	 *      org.w3c.dom.Node)
	 */
	public int runRule(RuleMgr ruleMgr, Node node) {
		try {
			_ruleHelper = ruleMgr.getRuleHelper();
			_rscMgr = _ruleHelper.getSIWRulesRscMgr();
			// Must come before both checks: without clearing, each run would repeat the previous
			// run's failure text ahead of its own.
			_sbMsg.setLength(0);
			boolean isSPsOK = _IsSPsOK();
			if (true == isSPsOK) {
				// Reached only when every SP passed, so the buffer is still empty here and any
				// text in it afterwards comes from the duplicate-name check.
				boolean duplicatedSPNames = _hasDuplicatedSPName();
				if (duplicatedSPNames) {
					_ruleMsg = _sbMsg.toString();
					return 3;
				} else {
					_ruleMsg = _rscMgr.getString("STORAGE_PROCESSOR_HC_CHECK_PASSED");
					return 2;
				}
			} else {
				_ruleMsg = _sbMsg.toString();
				return 3;
			}
		} catch (Exception ex) {
			JNfxLog.ERROR("Exception occurred: " + ex.getMessage(), "HCStorageProcessorsStatus.runRule()");
			// Appends to whatever the helpers already wrote, so the message can hold a partial
			// failure followed by the internal-error text.
			_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_INTERNAL_ERROR"));
			_ruleMsg = _sbMsg.toString();
			return 3;
		}
	}

	/**
	 * Process not dependent on Scope
	 * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#isRuleValid(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr,
	 *      org.w3c.dom.Node)
	 */
	public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
		return true;
	}


	/**
	 * Check the status of system SPs
	 * @return if all SPs are OK, return true, else return false
	 */
	private boolean _IsSPsOK() {
		String methodName = "HCStorageProcessorsStatus._IsSPsOK()";
		try {
			JEV_SPDevice[] spDevices = _ruleHelper.getSPs();
			// Fewer than two devices fails at once with the SP count message, and no per-device
			// text is added.
			if (null == spDevices || spDevices.length < 2) {
				_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_CHECK_SP_COUNT"));
				JNfxLog.ERROR("spDevices was null or the count of sp is less than 2", methodName);
				return false;
			}
			boolean isSPsOK = true;
			// Every device is checked even after a failure, so the message lists all bad SPs; a
			// null entry adds the unmanaged text without a name.
			for (JEV_SPDevice jevSPDevice : spDevices) {
				boolean isDegradedMode = false, isEmpty = false, isRemoved = false, isUnmanaged = false ;
				String spName = null;
				if (null == jevSPDevice) {
					isSPsOK = false;
					_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_CHECK_ERROR_UNMANAGED"));
				} else {
					isDegradedMode = jevSPDevice.IsDegradedMode();
					isEmpty = jevSPDevice.IsEmpty();
					isRemoved = jevSPDevice.IsRemoved();
					isUnmanaged = !jevSPDevice.IsManaged();
					spName = jevSPDevice.Name();
					if (isDegradedMode || isEmpty || isRemoved || isUnmanaged) {
						isSPsOK = false;
						_sbMsg.append(spName);
						_sbMsg.append(SWInstallHelper.strColon + SWInstallHelper.strSpace);
						// Only the first matching reason is reported: an SP that is both removed
						// and unmanaged yields its name, a colon, a space and the removed message.
						if (isDegradedMode) {
							_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_CHECK_ERROR_DEGRADED"));
						} else if (isEmpty) {
							_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_CHECK_ERROR_EMPTY"));
						} else if (isRemoved) {
							_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_CHECK_ERROR_REMOVED"));
						} else if (isUnmanaged) {
							_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_CHECK_ERROR_UNMANAGED"));
						}
					}
				}
			}
			return isSPsOK;
		} catch (Exception e) {
			// Any exception, including one from getSPs, becomes a failure with the internal-error
			// text.
			JNfxLog.ERROR("Exception occurred: " + e.getMessage(), methodName);
			_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_INTERNAL_ERROR"));
			return false;
		}
	}

	/**
	 * Detect duplicated SP names
	 * @return false if no duplicated SP names, otherwise return true.
	 */
	private boolean _hasDuplicatedSPName() {
		String methodName = "HCStorageProcessorsStatus._hasDuplicatedSPName()";
		try {
			JEV_SPDevice[] spDevices = _ruleHelper.getSPs();
			// The SP list is fetched again rather than reused from _IsSPsOK. Problems here are
			// reported by returning true, the same value as a real duplicate.
			if (null != spDevices && spDevices.length < 2) {
				_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_INTERNAL_ERROR"));
				return true;
			}
			JEV_NetworkAdminFeature networkAdminFeature = JEV_NetworkAdminFeatureFactory
					.Create(_ruleHelper.getSubsystem().GetFeatureByID(5L).getNaviObject(), true);
			if (null == networkAdminFeature) {
				JNfxLog.ERROR("Cannot create EV_NetworkAdminFeature instance.", methodName);
				_sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
				return true;
			}
			JEV_SPNetAdmin[] spaNetAdminInfo = networkAdminFeature.EV_HasSPANetworkAdmin(null);
			// Each lookup failure returns true, so runRule treats it like a duplicate and returns
			// 3 with the exception text.
			if (null == spaNetAdminInfo || spaNetAdminInfo.length <= 0) {
				JNfxLog.ERROR("Cannot get SPA JEV_SPNetAdmin instance.", methodName);
				_sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
				return true;
			}
			JEV_SPNetAdmin[] spbNetAdminInfo = networkAdminFeature.EV_HasSPBNetworkAdmin(null);
			if (null == spbNetAdminInfo || spbNetAdminInfo.length <= 0) {
				JNfxLog.ERROR("Cannot get SPB JEV_SPNetAdmin instance.", methodName);
				_sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
				return true;
			}
			// Only the first entry of each array is compared.
			String spaNetworkName = spaNetAdminInfo[0].NetAdminNetworkName();
			String spbNetworkName = spbNetAdminInfo[0].NetAdminNetworkName();
			if (null == spaNetworkName || null == spbNetworkName) {
				JNfxLog.ERROR("spANetworkName or spBNetworkName is null", methodName);
				_sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
				return true;
			}
			// The comparison ignores case, so "SP-01" and "sp-01" count as duplicates.
			if (!spaNetworkName.equalsIgnoreCase(spbNetworkName)) {
				return false;
			} else {
				_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_CHECK_DUPLICATE_SP_NAME"));
				return true;
			}
		} catch (Exception e) {
			JNfxLog.ERROR("Exception occurred: " + e.getMessage(), methodName);
			_sbMsg.append(_rscMgr.getString("STORAGE_PROCESSOR_HC_INTERNAL_ERROR"));
			return true;
		}
	}

	/**
	 * Empty string until a run stores its text; afterwards it holds the last run's message.
	 */
	public String getRuleMsg() {
		return _ruleMsg;
	}

}
