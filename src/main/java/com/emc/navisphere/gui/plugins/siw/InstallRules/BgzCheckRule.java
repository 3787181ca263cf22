/*
 * A rule that raises a fixed warning when the array's model and current FLARE revision call for a
 * BZR check. isRuleValid reads the subsystem, gets its FLARE revision and model number, and asks
 * BzrCheckStep.needBZRCheck whether that pair needs the check. Only then does it apply the shared
 * RuleUtilities validity test for the rule config node. runRule does no checking of its own: it
 * always returns 4 with the warning text, the code the other rules pair with a warning message.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.BzrCheckStep;
import com.emc.navisphere.gui.plugins.siw.common.SIWUtility;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;

import org.w3c.dom.Node;

public class BgzCheckRule implements IRule
{
    private String _ruleMsg = "";

    private IFxCoreLogger _logger;
    private RuleHelper _ruleHelper;
    private RuleUtilities _ruleUtility;

    public BgzCheckRule()
    {
        FxCoreLogManager.getInstance();
        _logger = FxCoreLogManager.getCoreLogger(this.getClass().getName());
    }

    public String getRuleMsg()
    {
        return _ruleMsg;
    }

    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleRouterNode)
    {
        // These are set here, not in the constructor, so they hold the helper of the latest
        // isRuleValid call.
        _ruleHelper = ruleMgr.getRuleHelper();
        _ruleUtility = RuleUtilities.getInstance(_ruleHelper);

        try
        {
            // get subsystem
            JEV_SPSubsystem spSubsystem = _ruleHelper.getSPSubsystem();

            // get current FLARE revision
            String flareRevision =
                    RuleUtilities.getFLARErev(spSubsystem.getNaviObject());

            // Without a revision the check cannot be decided, so the rule is skipped rather than
            // warned.
            if(flareRevision == null)
            {
                _logger.warning("Unable to retrieve the Flare Operating Environment revision.");
                return false;
            }

            String modelNumber = SIWUtility.getModelNumber(spSubsystem);

            if(! BzrCheckStep.needBZRCheck( modelNumber, flareRevision))
            {
                // Target version is not designated for BZR check
                return false;
            }

            // The config-node dependency check runs last, only for targets that need the check.
            return _ruleUtility.isRuleValid(ruleRouterNode);
        }
        catch(Exception e)
        {
            // Any failure while reading subsystem data makes the rule invalid instead of producing
            // the warning.
            _logger.exception(e);
            return false;
        }
    }

    public int runRule(RuleMgr ruleMgr, Node ruleRouterNode)
    {
        _ruleMsg = ruleMgr.getRuleHelper().
                getSIWRulesRscMgr().getString("BGZ_CHECK_WARNING");

        return 4;
    }
}
