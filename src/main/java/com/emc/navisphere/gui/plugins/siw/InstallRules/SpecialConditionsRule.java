/*
 * Reports whether AIX hosts are supported by comparing the subsystem's FLARE revision with the
 * minimum read from the rule node's minFlareRevForAIX value. A supported or unsupported result and
 * a missing revision all return 4, each with its own message. An exception anywhere in the check
 * returns 3.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.logging.JNfxLog;

import org.w3c.dom.Node;

public class SpecialConditionsRule implements IRule
{
    private RuleHelper _ruleHelper = null;
    private String _ruleMsg = null;

    public SpecialConditionsRule()
    {
        super();
    }

    public int runRule(RuleMgr rulesMgr, Node rule)
    {
        _ruleHelper = rulesMgr.getRuleHelper();
        new RuleUtilities(_ruleHelper);
        
        JEV_SPSubsystem spSubsys = _ruleHelper.getSPSubsystem();
        RulesRscMgr rscMgr = _ruleHelper.getSIWRulesRscMgr();
        
        try
        {
            // A null SP subsystem fails here inside the try and ends in code 3 with the
            // internal-error message.
            String flareRev = RuleUtilities.getFLARErev(spSubsys.getNaviObject());
            if(flareRev == null || flareRev.trim().length() == 0){
                JNfxLog.ERROR("Cannot get the FLARE revision from the storage system", "SpecialConditionsRule.runRule()");
                _ruleMsg = rscMgr.getString("INSTALL_RULES_SPECIAL_CONDITION_INTERNAL_ERROR");
                return 4;
            }
            boolean isRetrieveFromOE = true;            
            
            /**-----------------------------------------------------
             * AIX check - not supported if the FLARE revision is
             * below the configured minimum
             *----------------------------------------------------*/
            boolean isAIXSupported = true;
            String minimumFlareRevForAIX = RuleHelper.getValue(rule, "minFlareRevForAIX");
            // Only a result of 2 from compareRevisions marks AIX as unsupported; every other
            // result leaves it supported.
            if (RuleUtilities.compareRevisions(flareRev, minimumFlareRevForAIX, true, isRetrieveFromOE) == 2){
                isAIXSupported = false;
            }
            if(isAIXSupported){
                _ruleMsg = rscMgr.getString("INSTALL_RULES_SPECIAL_CONDITION_AIX_SUPPORTED");
            } else {
                _ruleMsg = rscMgr.getString("INSTALL_RULES_SPECIAL_CONDITION_AIX_NOT_SUPPORTED");
            }
            
            // Both outcomes return 4; only the message tells them apart.
            return 4;
        } catch (Exception e){
            JNfxLog.ERROR("Exception while running Special Condition Rule: " + e.toString(), "SpecialConditionsRule.runRule()");
            _ruleMsg = rscMgr.getString("INSTALL_RULES_SPECIAL_CONDITION_INTERNAL_ERROR");
            return 3;
        }
    }

    public String getRuleMsg()
    {
        return _ruleMsg;
    }
    
    public boolean isRuleValid(RuleMgr rulesMgr, Node rule)
    {
        _ruleHelper = rulesMgr.getRuleHelper();
        return (RuleUtilities.getInstance(_ruleHelper).isRuleValid( rule )); 
    }
}
