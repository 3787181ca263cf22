/*
 * Decides whether a package applies by comparing the FLARE revision named in the rule node with
 * the revision read from the storage system. isRuleValid must run first, because it fills the
 * helper, resource manager and utility fields that _checkFlareRev reads. The rule counts as valid
 * only when the node passes RuleUtilities and the two revisions do not match. Each revision check
 * also stores the message that getRuleMsg returns, while runRule returns a fixed 3 without reading
 * either argument.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;

import org.w3c.dom.Node;

public class MultiplePackageCompatibilityRule implements IRule

{

    /**
     * These fields stay null until isRuleValid assigns them from the RuleMgr, and _checkFlareRev
     * dereferences each of them.
     */
    private RuleHelper _ruleHelper = null; // The rule helper object

    private RulesRscMgr _rscMgr = null; // The rules resource manager

    private String _ruleMsg = null; // rule message

    private RuleUtilities _ruleUtility = null;//The rule utility object
    
    private IFxCoreLogger _logger;
    /**
     * Constructor
     */
    public MultiplePackageCompatibilityRule()
    {
        super();
        // get the core logger
        FxCoreLogManager lm = FxCoreLogManager.getInstance();
        _logger = lm.getCoreLogger(this.getClass().getName());
    }

    /**
     * Overwrite IRule.runRule()
     */

    public int runRule(RuleMgr ruleMgr, Node ruleNode)

    {

        return 3;

    }

    /**
     * Returns true only when compareRevisions yields 3 for the array and rule-node revisions. A
     * missing or empty revision on either side, or any exception, returns false with the
     * internal-error message, so isRuleValid treats an unreadable revision the same as a mismatch.
     */
    private boolean _checkFlareRev(Node ruleNode)
    {
        try {
            JEV_SPSubsystem spSub = _ruleHelper.getSPSubsystem();
            // Fetch FLARE revision from the rule node
            String flareRevRpi = _ruleHelper.getValue(ruleNode, "FlareRev");
            if (flareRevRpi == null ||flareRevRpi.length() == 0) {
                _logger.error("Cannot get the FLARE revision from the XML file");
                _ruleMsg = _rscMgr.getString("MULTIPLE_PACKAGE_COMPATIBILITY_CHECK_INTERNAL_ERROR");
                return false;
            }
            
            // Fetch FLARE revision of the array
            String flareRevArray = _ruleUtility.getFLARErev(spSub.getNaviObject());
            if (flareRevArray == null || flareRevArray.length() == 0) {
                _logger.error("Cannot get the FLARE revision from the storage system ");
                _ruleMsg = _rscMgr.getString("MULTIPLE_PACKAGE_COMPATIBILITY_CHECK_INTERNAL_ERROR");
                return false;
            }
           
            // Compare the FLARE rev of the array with that from the rule node.
            int result = _ruleUtility.compareRevisions(flareRevArray, flareRevRpi, true, true);
            
            if(result == 3)     // matches
            {
                _ruleMsg = _rscMgr.getString("MULTIPLE_PACKAGE_COMPATIBILITY_CHECK_PASSED");
                return true;
            }else{
                _ruleMsg = _rscMgr.getString("MULTIPLE_PACKAGE_COMPATIBILITY_CHECK_FAILED");
                return false;
            }
        }
        catch (Exception e)
        {
            _logger.exception(e);
            _ruleMsg = _rscMgr.getString("MULTIPLE_PACKAGE_COMPATIBILITY_CHECK_INTERNAL_ERROR");
            return false;
        }
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#getRuleMsg()
     */
    public String getRuleMsg() {
        return _ruleMsg;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#isRuleValid()
     */
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode)
    {
        _ruleHelper     = ruleMgr.getRuleHelper();
        _rscMgr         = _ruleHelper.getSIWRulesRscMgr();
        _ruleUtility    = RuleUtilities.getInstance(_ruleHelper);
        // The && short-circuits: when the node itself is invalid, the revision check is skipped
        // and _ruleMsg keeps its previous value, which is null on a fresh instance.
        return _ruleUtility.isRuleValid(ruleNode)&&(!_checkFlareRev(ruleNode));
    }
}
