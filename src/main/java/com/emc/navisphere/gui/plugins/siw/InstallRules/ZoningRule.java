/*
 * Decides whether a subsystem has a zoning setup that is not supported while SANCopy is enabled,
 * and reports the result as a numeric code plus a resource-bundle message. runRule takes the rule
 * helper, resource manager and subsystem from the RuleMgr and stores them in fields. The private
 * check methods read those fields, so they only work after runRule has set them. The check first
 * requires a non-empty SP list, then looks up the data-migration feature, then queries each SP's
 * EV server.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.services.SubsystemFeatureManager.SubsystemFeatureCacheManager;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_DataMigrationFeature;
import com.emc.navisphere.gui.wrappers.JEV_DataMigrationFeatureFactory;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import org.w3c.dom.Node;

/**
 * @class ZoningRule
 *
 * This class is responsible to check the un-supported zone configuration of a subsystem.
 * It will first check whether SANCopy is enabled on the subsystem and then checks
 * each SP for an un-supported zone configuration. If the sub-system has an
 * un-supported configuration then a warning message is indicated.
 */
public class ZoningRule implements IRule {
    /**
     * These fields are reassigned on every runRule call and shared with the private helpers.
     */
    private RulesRscMgr _rscMgr = null;
    private RuleHelper _ruleHelper = null;
    /**
     * getRuleMsg returns whatever the last runRule left here, so it is only meaningful after
     * runRule.
     */
    private String _ruleMsg = "";
    private JEV_Subsystem _subsystem = null;
    private SubsystemFeatureCacheManager _subSystemMgr = null;

    public ZoningRule() {
        super();
        // The feature cache manager is fetched once per instance, unlike the per-run fields.
        _subSystemMgr = SubsystemFeatureCacheManager.getInstance();
    }

    /**
     * Returns the check's code, 2 or 4. If an exception still escapes the check, it is logged and
     * the result falls back to the internal-error message with code 4.
     */
    public int runRule(RuleMgr ruleMgr, Node ruleNode) {
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        _subsystem = _ruleHelper.getSubsystem();
        // This message stays whenever the check returns 2, including when SANCopy is disabled.
        _ruleMsg = _rscMgr.getString("ZONING_RULE_PASSED");    // default status message
        try {
            return _checkForUnSupportedZoneConfig();
        } catch (Exception e) {
            JNfxLog.ERROR("Exception occurred: " + e, "ZoningRule.runRule()");
        }
        _ruleMsg = _rscMgr.getString("ZONING_RULE_INTERNAL_ERROR");
        return 4;
    }

    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode) {
        _ruleHelper = ruleMgr.getRuleHelper();
        return RuleUtilities.getInstance(_ruleHelper).isRuleValid(ruleNode);
    }

    public String getRuleMsg() {
        return _ruleMsg;
    }

    /**
     * Returns true only if the feature object exists and IsEnabled reports true. A missing feature
     * counts as disabled. A failure reading the property is rethrown, so the caller reports an
     * internal error.
     */
    private boolean _isSANCopyEnabled() throws Exception {
        INaviObject subSystem = _subsystem.getNaviObject();
        INaviObject obj = _subSystemMgr.getSubsystemFeatureByName(subSystem, "EV_DataMigrationFeature");
        JEV_DataMigrationFeature dataMigration = null;
        if (obj != null) {
            dataMigration = JEV_DataMigrationFeatureFactory.Create(obj, new String[]{"IsEnabled"});
            try {
                boolean isEnabled = dataMigration.IsEnabled();
                if (isEnabled) {
                    JNfxLog.DEBUG("SANCopy is enabled.", "ZoningRule._isSANCopyEnabled()");
                    return true;
                }
            } catch (Exception e) {
                JNfxLog.ERROR("Unable to get the SANCopy property: " + e, "ZoningRule._isSANCopyEnabled()");
                throw e;
            }
        }
        JNfxLog.DEBUG("SANCopy is not enabled.", "ZoningRule._isSANCopyEnabled()");
        return false;
    }

    private int _checkForUnSupportedZoneConfig() {
        JEV_SPDevice sps[] = null;
        try {
            sps = _ruleHelper.getSPs();
            // A null or empty SP list is an internal error, checked before the SANCopy lookup.
            if (sps == null || sps.length == 0) {
                JNfxLog.ERROR("Cannot get JEV_SPDevice list", "ZoningRule._checkForUnSupportedZoneConfig()");
                _ruleMsg = _rscMgr.getString("ZONING_RULE_INTERNAL_ERROR");
                return 4;
            }
            // With SANCopy disabled, the SPs are never inspected and the default message is kept.
            if (_isSANCopyEnabled() == false) {
                return 2;
            }
            // The first SP whose EV server has a DMF array initiator record ends the loop with the
            // warning. For example, with two SPs where the first is flagged, the second is not
            // queried.
            for (int i = 0; i < sps.length; i++) {
                long deviceSuffix = sps[i].DeviceSuffix();
                if (_subsystem.GetEVServer(deviceSuffix).IsDMFArrayInitiatorRecord()) {
                    _ruleMsg = _rscMgr.getString("ZONING_RULE_WARNING");
                    return 4;
                }
            }
        } catch (Exception e) {
            // Any failure in the SP, feature or server queries becomes an internal error with code
            // 4.
            JNfxLog.ERROR("Unable to check for the unsupported zone configuration: " + e, "ZoningRule._checkForUnSupportedZoneConfig()");
            _ruleMsg = _rscMgr.getString("ZONING_RULE_INTERNAL_ERROR");
            return 4;
        }
        return 2;
    }

}
