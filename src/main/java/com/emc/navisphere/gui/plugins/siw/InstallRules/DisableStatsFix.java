package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;

import org.w3c.dom.Node;

/**
 * This class disables statistics logging of the array(s). 
 * Statistics logging must be re-enabled manually afterwards.
 * 
 * If this fix is called but statistics is already disabled, this fix will 
 * return a successful result.
 */
public class DisableStatsFix implements IFix 
{
    public DisableStatsFix()
    {
    }

    public int runFix( INaviObject scope, Node fixNode )
    {
        _ruleHelper = RuleHelper.getInstance( scope );

        _rscMgr = _ruleHelper.getSIWRulesRscMgr();

        // message for the event log
        String eventMsg =
            ( "NaviGUI - Software Installation Wizard has disabled " +
              "Statistics Logging. It will need to be manually enabled." );

        long eventClass    = 1L;
        long eventCategory = 2L;
        long eventCode = 8208L;

        // get the current state of intelligent-statistics logging for the
        // array.
        boolean statsInitialState[] =
            _ruleHelper.getStatsInitialState();

        // Unknown initial state returns 3 here, while DisableStatsRule returns 4 for the same
        // condition.
        if( statsInitialState == null )
        {
            _fixMsg = _rscMgr.getString( "DISABLE_STATS_INTERNAL_ERROR" );

            return 3;
        }

        boolean already_disabled = true;

        // A single true entry means disabling is needed. An empty array counts as already
        // disabled.
        for( int i=0; i < statsInitialState.length; i++ )
        {
            if( statsInitialState[i] )
            {
                already_disabled = false;
                break;
            }
        }

        if( already_disabled )
        {
            _fixMsg = _rscMgr.getString( "DISABLE_STATS_NO_ACTION_REQUIRED" );

            return 2;
        }

        // only record the fix as run if disabling statistics succeeded.
        if( _ruleHelper.disableStats( statsInitialState ) )
        {
            // do a check for Post Install Tasks
            try
            {
                // NoSuchMethodError covers a RuleMgr without isSupported() at runtime. The flag is
                // then skipped, but the fix still reports success.
                if( RuleMgr.isSupported( "PostInstallTasks" ) )
                    _ruleHelper.setDisableStatsFixRun( true );
            }
            catch( java.lang.NoSuchMethodError ex )
            {
                // nothing to set
            }

            _fixMsg = _rscMgr.getString( "DISABLE_STATS_SUCCESSFUL" );
            
            // Logged only after disableStats() returns true. The event text says logging must be
            // enabled again by hand.
            _ruleHelper.addToEventLog( eventMsg,
                eventClass,
                eventCategory,
                eventCode );

            return 2;
        }

        // disableStats() returned false, so the fix-run flag and the event log entry are both
        // skipped.
        _fixMsg = _rscMgr.getString( "DISABLE_STATS_INTERNAL_ERROR" );
        return 3;
    }

    /**
     * Get and return the fix's text message. 
     */
    public String getFixMsg()
    {
        return( _fixMsg );
    }

    // "PRIVATE" MEMBERS

    private RuleHelper      _ruleHelper = null;
    private RulesRscMgr     _rscMgr = null;
    private String          _fixMsg = "";
}
