/*
 * Checks the rule helper's initial statistics-logging flags: it returns 4 when they are
 * unavailable, 3 when any flag is set and 2 otherwise, and stores the matching message for
 * getRuleMsg.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;

import org.w3c.dom.Node;

/**
 * Checks whether statistics logging is disabled before new installation.
 */
public class DisableStatsRule implements IRule
{
    public DisableStatsRule()
    {
    }

    // IRule methods

    /**
     * Check that statistics logging is disabled before new installation
     */
    public int runRule( RuleMgr ruleMgr, Node ruleNode )
    {
        _ruleHelper = ruleMgr.getRuleHelper();

        _rscMgr = _ruleHelper.getSIWRulesRscMgr();

        // get the Statistics Logging initial state
        boolean statsInitialState[] = _ruleHelper.getStatsInitialState();

        // A null array means the initial state could not be determined, so it is reported as
        // unknown rather than as a pass.
        if( statsInitialState == null )
        {
            _ruleMsg = _rscMgr.getString( "DISABLE_STATS_UNKNOWN" );
            
            return 4;
        }

        boolean enabled = false;
        
        // One set flag is enough: {false, true} stops at index 1 and returns 3, while an empty
        // array leaves enabled false and returns 2.
        for( int i=0; i < statsInitialState.length; i++ )
        {
            if( statsInitialState[i] )
            {
                enabled = true;
                break;
            }
        }
        
        if( enabled )
        {
            _ruleMsg = _rscMgr.getString( "DISABLE_STATS_LOGGING_ENABLED" );
           
            return 3;
        }
        
        _ruleMsg = _rscMgr.getString( "DISABLE_STATS_NO_ACTION_REQUIRED" );

        return 2;
    }

    /**
     * Get and return the rule's text message. 
     */
    public String getRuleMsg()
    {
        return( _ruleMsg );
    }
    
    public boolean isRuleValid( RuleMgr ruleMgr, Node ruleNode )
    {
        // Sets the helper from the rule manager, then lets RuleUtilities decide validity from the
        // rule node.
        _ruleHelper = ruleMgr.getRuleHelper();

        return( RuleUtilities.getInstance( _ruleHelper ).isRuleValid( ruleNode ) );
    }
    
    // "PRIVATE" MEMBERS

    private RulesRscMgr _rscMgr    = null;
    private RuleHelper _ruleHelper = null;
    private String _ruleMsg = "";
}
