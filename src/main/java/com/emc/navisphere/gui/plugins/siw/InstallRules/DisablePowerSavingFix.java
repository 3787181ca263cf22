/*
 * Turns off power saving on the rule helper's subsystem and checks that the change took effect;
 * runFix sets the message that getFixMsg returns, so that message reflects only the latest run.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.common.PowerSavingHelper;

import org.w3c.dom.Node;

public class DisablePowerSavingFix implements IFix {

    public int runFix(INaviObject element, Node ruleNode) {
        _ruleHelper = RuleHelper.getInstance(element);
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        PowerSavingHelper psHelper;
        
        try {
            psHelper = new PowerSavingHelper(_ruleHelper.getSubsystem(), true);
            // If power saving is already off, this returns 2 without changing anything and without
            // recording that the fix ran.
            if (!psHelper.isPowerSavingEnabled()) {
                _fixMsg = _rscMgr.getString("DISABLE_POWERSAVING_NO_ACTION_REQUIRED");
                return 2;
            } else {
                psHelper.disablePowerSaving();
                // Reads the state again after disabling; only a confirmed disable records the fix
                // run. If power saving is still on, control falls through to return 3.
                if (!psHelper.isPowerSavingEnabled()) {
                    _ruleHelper.setDisablePowerSavingFixRun(true);
                    _fixMsg = _rscMgr.getString("DISABLE_POWERSAVING_FIXED");
                    return 2;
                }    
            }        
        } catch (Exception e) {
            // Any exception while building the helper, checking the state or disabling returns 4
            // and logs its message.
            _fixMsg = _rscMgr.getString("DISABLE_POWERSAVING_INTERNAL_ERROR");
            FxCoreLogManager.getCoreLogger(this).error("Cannot disable power saving because " + e.getMessage());
            return 4;
        }
        // power saving is still enabled after the disable attempt
        _fixMsg = _rscMgr.getString("DISABLE_POWERSAVING_INTERNAL_ERROR");
        return 3;
    }

    public String getFixMsg() {
        return _fixMsg;
    }
    
    private RuleHelper _ruleHelper = null;
    private RulesRscMgr _rscMgr = null;
    private String _fixMsg = "";

}
