/*
 * Checks whether any power supply on the array reports a POST firmware revision older than a
 * minimum configured as "x.y" on the rule's XML node. runRule first loads the configured major and
 * minor numbers into two fields. It then scans the resume entries from the expandable subsystem
 * factory, comparing each program named POST (case-insensitively) and stopping at the first older
 * one, whose revision string it keeps for the failure message. Status 2 means passed, 3 means an
 * old revision was found and 4 means an exception occurred, and each selects its own resource
 * message.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_ExpandableSubsystemFactory;
import com.emc.navisphere.gui.wrappers.JEV_Resume;

import java.text.MessageFormat;

import org.w3c.dom.Node;

public class PowerSupplyPostRule implements IRule
{
    /* POST revision update*/
    private static final String POST = "POST" ;

    /**
     * String.split takes a regular expression, so the dot is escaped; an unescaped "." would match
     * every character and leave no parts.
     */
    private static final String REVISION_TOKENIZER = "\\." ;

    /**
     * Both stay 0 when no POSTRev is configured. They also keep values from an earlier run of the
     * same instance, because _loadPOSTRev only assigns them when the setting is present.
     */
    private int _majorRevision = 0;    
    private int _minorRevision = 0;

   /**
    * Logger
    */
    private IFxCoreLogger _logger = FxCoreLogManager.getCoreLogger(this.getClass().getName()) ;

    /** The message string to be returned to the user. */
    private String _ruleMsg = "";
    
    /** The revision string retrived from the powersupply */
    private String _postRev = "";

    public PowerSupplyPostRule() 
    {        
    }

    public String getRuleMsg()
    {
        return _ruleMsg ;
    }  
    
    public boolean isRuleValid(RuleMgr ruleMgr, Node node)
    {
      RuleHelper ruleHelper = ruleMgr.getRuleHelper();
      RuleUtilities ruleUtils = RuleUtilities.getInstance(ruleHelper);
      if(ruleUtils.isRuleValid(node, true))
      {
         return true;
      }
      return false;
    }
    
    /**
     * parseInt's NumberFormatException is also an IllegalArgumentException, so a non-numeric part
     * fails the same way as a wrong part count; runRule turns either into status 4.
     */
    private void _loadPOSTRev(Node node) throws IllegalArgumentException {
        String postRev = RuleHelper.getValue(node, "POSTRev");        
        if (postRev != null) {
            String[] parts = postRev.split(REVISION_TOKENIZER);
            if (parts.length != 2)
                throw new IllegalArgumentException("The POST revision string configured in the installRules.xml is not correct") ;
            _majorRevision = Integer.parseInt(parts[0]);
            _minorRevision = Integer.parseInt(parts[1]);
        }
    }

    private boolean _checkPOSTRevision(RuleHelper ruleHelper) throws Exception {               
        boolean bRevWithIssue = false;
        JEV_Resume resumeList[] = JEV_ExpandableSubsystemFactory.Create(ruleHelper.getSubsystem().getNaviObject())
                .GetResumeList(1L);
       
        for (int i = 0; resumeList != null && i < resumeList.length; i++) {
            String pgName[] = resumeList[i].NameProgram();
            String pgRev[] = resumeList[i].RevProgram();        
            // pgRev is indexed with the same j as pgName, so the two arrays are read as parallel.
            for (int j = 0; j < pgName.length; j++) {
                if (pgName[j].equalsIgnoreCase(POST)) {
                    bRevWithIssue = _isPostRevisionWithIssue(pgRev[j]);
                    if (bRevWithIssue) {
                        _postRev = pgRev[j];
                        return bRevWithIssue;
                    }
                }
            }
        } 
        return bRevWithIssue;
    }
       
    //The POST Rev string is in the format of x.y. A major revision below the configured x 
    //has the issue, one above it does not; with the same major revision, a minor revision
    //below the configured y has the issue.          
    private boolean _isPostRevisionWithIssue(String rev) throws IllegalArgumentException {
        boolean bReturn = false;
        
        String[] parts = rev.split(REVISION_TOKENIZER);
        if (parts.length != 2)
            throw new IllegalArgumentException("The input revision string is not correct");
        int major = Integer.parseInt(parts[0]);
        int minor = Integer.parseInt(parts[1]);
        
        // Parts are compared as integers, not text. With 3.10 configured, 3.9 has the issue (9 <
        // 10), 3.10 does not, 2.99 does and 4.0 does not.
        if (major < _majorRevision)
            bReturn = true;
        else if (major == _majorRevision)
            bReturn = minor<_minorRevision;
        else
            bReturn = false;
        
        return bReturn ;
    }

    //  This is the standard method required by the rule subsystem.
    public int runRule(RuleMgr ruleMgr, Node node)
    {
        // Starts as a failure, so only a completed check with no old revision yields 2.
        int ruleStatusToReturn = 3;

        // Get the supporting rule helper
        RuleHelper ruleHelper = ruleMgr.getRuleHelper() ;

        try
        {
            _loadPOSTRev(node);
            
            //Check whether any power supply has a POST revision lower than the configured one.  
            boolean bLowPOSTRevision = _checkPOSTRevision(ruleHelper);
            if (!bLowPOSTRevision)
            {
                ruleStatusToReturn = 2;
            }
            else
            {
                ruleStatusToReturn = 3;
            }
        }
        catch (Exception e)
        {
            //An exception gives status 4 instead of a failure.
            ruleStatusToReturn = 4;
            _logger.exception("Exception happens when checking the POST revision: " + e.getMessage(), e);
        }

        // The message is chosen after the try block so that the exception path also gets text.
        RulesRscMgr siwRulesRscMgr = ruleMgr.getRuleHelper().getSIWRulesRscMgr() ;
        
        if (ruleStatusToReturn == 3)
        {
            // _postRev holds the first offending revision and fills the message's {0} placeholder.
            _ruleMsg = new MessageFormat(siwRulesRscMgr.getString("POWERSUPPLY_CHECK_FAILURE")).format(new Object[] {_postRev});
        }
        else if (ruleStatusToReturn == 4)
        { 
            _ruleMsg = siwRulesRscMgr.getString("POWERSUPPLY_CHECK_EXCEPTION");        
        } 
        else if (ruleStatusToReturn == 2)
        { 
            _ruleMsg = siwRulesRscMgr.getString("POWERSUPPLY_CHECK_PASSED");
        }      
        return ruleStatusToReturn;
    }
}
