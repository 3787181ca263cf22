package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.common.AttachedHost;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Checks that every attached host has paths through both SPs. Text builds up in _ruleMsg by
 * appending; the early exits replace it instead.
 */
public class ConnectivityRule implements IRule
{
    /**
     * These are the spID values compared in _getVulnerableHosts. When listing hosts, any spID
     * other than SP_A prints as SP B.
     */
    private static final int SP_A = 1;
    private static final int SP_B = 2;

    // IRule methods

    /**
     * Check that each attached host is connected to both Storage Processors.
     */
    public int runRule( RuleMgr ruleMgr, Node ruleNode )
    {
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        _debug = ruleMgr.isDebugEnabled( ruleNode );

        ArrayList attachedHostPathList =
            AttachedHost.getAttachedHostPathList( _ruleHelper, true );

        // A null list means the host paths could not be read, which returns 4. An empty list is a
        // separate case: it returns 2 with the no-hosts message.
        if( attachedHostPathList == null )
        {
            _ruleMsg = _rscMgr.getString( 
                "CONNECTIVITY_RULE_CANNOT_COMPLETE_CHECK" );

            return 4;
        }

        if( attachedHostPathList.size() == 0 )
        {
            _ruleMsg = _rscMgr.getString( "NO_ATTACHED_HOSTS" );

            return 2;
        }

        // In debug mode the full host list comes before the verdict, so the message reads as the
        // list followed by the result.
        if( _debug )
        {
            _ruleMsg += _rscMgr.getString( "CONNECTIVITY_RULE_ATTACHED_HOSTS_LIST" );
            _ruleMsg += _hostListToString( attachedHostPathList, true ) + "\n";
        }

        ArrayList vulnerableHostList =
            _getVulnerableHosts( attachedHostPathList );

        if( (vulnerableHostList != null) &&
            (vulnerableHostList.size() != 0) )
        {
            _ruleMsg += _rscMgr.getString( 
                "CONNECTIVITY_RULE_CONNECTED_TO_ONLY_ONE_SP" );

            String failedHostList = _hostListToString( vulnerableHostList, false );
            _ruleMsg += failedHostList;

            // now write a message to the event log
            String eventMsg =
                ( "Connectivity rule failed.  The following hosts have " +
                  "connection to only one SP:  " + failedHostList );

            // Entries from the resource patterns may contain newlines, and the event log entry is
            // kept on one line.
            eventMsg = eventMsg.replace( '\n', ' ' );

            _ruleHelper.addToEventLog( eventMsg,
                1L,
                2L,
                17920L );

            return 3;
        }

        _ruleMsg += _rscMgr.getString( "CONNECTIVITY_RULE_CONNECTED_TO_EACH_SP" );

        return 2;
    }

    /**
     * Get and return the rule's text message. 
     */
    public String getRuleMsg()
    {
        return( _ruleMsg );
    }

    /**
     * Determine if this rule should guarantee the result set as valid. 
     */
    public boolean isRuleValid( RuleMgr ruleMgr, Node ruleNode )
    {
        _ruleHelper = ruleMgr.getRuleHelper();

        return( RuleUtilities.getInstance( _ruleHelper ).isRuleValid( ruleNode ) );
    }

    // "PRIVATE" METHODS

    /**
     * Given an ArrayList of AttachedHost objects, analyze each one and add
     * vulnerable hosts to a new ArrayList which is then returned.
     *
     * @param attachedHostList  the list of AttachedHost's
     *
     * @return ArrayList of vulnerable hosts
     */
    private ArrayList _getVulnerableHosts( ArrayList attachedHostList )
    {
        // Works by setting isOK on the passed AttachedHost objects. Entries already marked OK
        // before the call are skipped and are never reported.
        ArrayList vulnerableHostList = new ArrayList();

        // mark every host that has a matching entry on the other SP as OK.
        for( int i=0; i < attachedHostList.size(); i++ )
        {
            // get the AttachedHost object a position i
            AttachedHost loopAttachedHost = (AttachedHost) attachedHostList.get( i );

            // no need to process attached hosts we already know are ok
            if( loopAttachedHost.isOK )
                continue;

            // a host that is neither logged in nor HPUX is treated as OK.
            if( loopAttachedHost.isLoggedIn ||
                loopAttachedHost.isHPUX ) 
            {
                // look through the list for a matching entry on the other SP.
                for( int j=0; j < attachedHostList.size(); j++ )
                {
                    // make sure we don't compare the entry with itself.
                    if( i == j )
                        continue;

                    // get the object at position j for comparison
                    AttachedHost compAttachedHost = (AttachedHost) attachedHostList.get( j );

                    // a host j that is neither logged in nor HPUX is treated as OK.
                    if( compAttachedHost.isLoggedIn ||
                        compAttachedHost.isHPUX )  
                    {
                        /*
                            Host 1                      Host 2
                               WWN: AA:BB:CC              WWN: AA:BB:CC
                            Host Name: foo             Host Name: foo

                           These hosts will match via name, w/w number or
                           known IP address if the two match AND they are in
                           different groups(SPA, SPB).

                         */
                        if( ( compAttachedHost.hostName.equalsIgnoreCase( loopAttachedHost.hostName ) ||
                              compAttachedHost.wwn.equalsIgnoreCase( loopAttachedHost.wwn ) ||
                              ( compAttachedHost.ipAddr.equalsIgnoreCase( loopAttachedHost.ipAddr ) &&
                                !compAttachedHost.ipAddr.equalsIgnoreCase( "UNKNOWN" ) ) ) &&
                              compAttachedHost.spID != loopAttachedHost.spID ) 
                        {
                            // The two entries match when hostName, wwn or ipAddr are equal
                            // ignoring case, an ipAddr of "UNKNOWN" never counts, and spID
                            // differs. Example: "foo" on SP_A and "FOO" on SP_B both become OK.
                            // Two "foo" entries that are both on SP_A stay vulnerable. hostName,
                            // wwn and ipAddr must be non-null, or equalsIgnoreCase throws.
                            loopAttachedHost.isOK = true;
                            // The partner is marked too, so the outer loop skips it later.
                            compAttachedHost.isOK = true;
                        }
                    }
                    else
                        compAttachedHost.isOK = true;
                }
            }
            else
                loopAttachedHost.isOK = true;
        }

        // Second pass: whatever is still not OK is returned, in input order. The list is empty
        // when every host has a match.
        for( int i=0; i < attachedHostList.size(); i++ )
        {
            // get the AttachedHost object to be compared (i)
            AttachedHost attachedHost = (AttachedHost) attachedHostList.get( i );
            
            // any AttachedHost's left that are NOT OK are vulnerabable.
            if( !attachedHost.isOK )
                vulnerableHostList.add( attachedHost );
        }

        return( vulnerableHostList );
    }

    /**
     * Given an ArrayList of AttachedHost objects, convert it to a String
     * representation for displaying in a rule or fix message dialog. Most of
     * this is just localization code.
     *
     * @param hostList  an ArrayList of AttachedHost objects 
     * @param debug whether to use the debug format, which includes the login state
     *
     * @return a String representation of all the given AttachedHosts
     */
    private String _hostListToString( ArrayList hostList, boolean debug )
    {
        // A null list gives an empty string, not an exception.
        String stringRep = "";

        if( hostList == null )
            return( stringRep );

        String spa = _rscMgr.getString( "CONNECTIVITY_RULE_SPA" );
        String spb = _rscMgr.getString( "CONNECTIVITY_RULE_SPB" );
        String loggedInStr = _rscMgr.getString( "CONNECTIVITY_RULE_LOGGED_IN" );
        String notLoggedInStr = _rscMgr.getString( "CONNECTIVITY_RULE_NOT_LOGGED_IN" );

        StringBuffer strBuf = new StringBuffer();

        for( int i=0; i < hostList.size(); i++ )
        {
            AttachedHost loopAttachedHost = (AttachedHost) hostList.get( i );

            String sp = ( (loopAttachedHost.spID == SP_A)
                          ? spa
                          : spb );

            // Integer division halves the shown port number, so portID 2 and 3 both print as 1.
            Long portID = new Long( loopAttachedHost.portID / 2 );

            String loggedInState = null;
            String hostFormatMsg = null;
            MessageFormat hostFieldMF = null;
            Object hostFields[] = null;

            if( debug )
            {
                loggedInState = ( (loopAttachedHost.isLoggedIn)
                            ? loggedInStr
                            : notLoggedInStr );

                hostFormatMsg = _rscMgr.getString(
                    "CONNECTIVITY_RULE_HOST_DEBUG" );

                hostFieldMF = new MessageFormat( hostFormatMsg );

                hostFields = new Object [] { loopAttachedHost.wwn, sp,
                    portID, loopAttachedHost.hostName, loggedInState };
            }
            else if( loopAttachedHost.hostName.equalsIgnoreCase(
                loopAttachedHost.wwn ) )
            {
                // Reached when hostName equals wwn ignoring case, so the pattern without the name
                // avoids printing the same value twice.
                hostFormatMsg = _rscMgr.getString(
                    "CONNECTIVITY_RULE_HOST" );

                hostFieldMF = new MessageFormat( hostFormatMsg );

                hostFields = new Object [] { loopAttachedHost.wwn, sp, portID };
            }
            else
            {
                hostFormatMsg = _rscMgr.getString(
                    "CONNECTIVITY_RULE_HOST_PLUS_NAME" );

                hostFieldMF = new MessageFormat( hostFormatMsg );

                hostFields = new Object [] { loopAttachedHost.wwn, sp,
                    portID, loopAttachedHost.hostName };
            }

            // The argument order must match the resource patterns: {0} wwn, {1} SP, {2} port, {3}
            // name, {4} login state. The last two are used only by the longer patterns.
            strBuf.append( hostFieldMF.format( hostFields ) );
        }

        return( strBuf.toString() );
    }

    private RulesRscMgr _rscMgr = null;
    private RuleHelper  _ruleHelper = null;
    private String _ruleMsg = "";

    private boolean _debug = false;
}
