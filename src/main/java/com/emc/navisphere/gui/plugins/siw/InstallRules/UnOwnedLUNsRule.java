package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_LUN;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Fails when any LUN has no current owner, leaving out hot spares and WIL or Clone LUNs whose
 * cache is not dirty.
 */
public class UnOwnedLUNsRule implements IRule
{
    
    /**
     * ConsumingDriverName values that mark a LUN as a Clone or WIL LUN.
     */
    private static final String CPL_DRIVER_NAME = "K10CloneAdmin";
    private static final String WIL_DRIVER_NAME = "K10RemoteMirrorAdmin";
    
    private RulesRscMgr _rscMgr     = null;
    private RuleHelper _ruleHelper  = null;
    private String _ruleMsg         = null;
    
    /**
     * Run the unowned LUNs rule.
     *
     * @param ruleMgr       Rule Manager instance.
     * @param ruleParams    XML rule element.
     *
     * @return integer rule status.
    **/
    public int runRule(RuleMgr ruleMgr, Node ruleParams)
    {
        
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr     = _ruleHelper.getSIWRulesRscMgr();
        
		int iRC = 0;
        
        try
		{
            
            boolean bHasOneUnownedLUN = false;
            
            JEV_SPSubsystem spSubsystem = _ruleHelper.getSPSubsystem();
            
            if (spSubsystem == null)
            {
                JNfxLog.ERROR("spSubsystem null", "UnOwnedLUNsRule.runRule()");
                _ruleMsg = _rscMgr.getString("UNOWNEDLUNS_CHECK_INTERNAL_ERROR");
                return 3;
            }
            
            // Every property read by _isUnOwned and its helpers is listed here. The same list is
            // passed to both the query and refreshProperties.
            String[] lunKeys = new String[]{"Name", "LUNNumber", "CurrentOwner",
			                                "RAIDType", "IsPublic", "IsConsumed",
			                                "ConsumingDriverName",
                                            "IsInCacheDirtyState"};
            
            JEV_LUN[] luns = spSubsystem.EV_HasLUN(lunKeys);
            
            // Check for a LUN in an Unowned state.
            
            if (luns == null)
            {
                // Only a null array gets the no-LUNs message; an empty array skips the loop and
                // passes.
                JNfxLog.DEBUG("No LUNs on the system","UnOwnedLUNsRule.runRule()");
                iRC = 2;
                _ruleMsg = _rscMgr.getString("UNOWNEDLUNS_CHECK_NO_LUNS");
            }
            else
            {
                
                ArrayList alUnOwnedLUNs = new ArrayList();
                
                // Create the list of Unowned LUNs
                
                for(int iCount = 0; iCount < luns.length; iCount++)
                {
                    
                    // Each LUN's properties are read again right before it is evaluated.
                    luns[iCount].refreshProperties(lunKeys);
                    
                    if(_isUnOwned(luns[iCount]))
                    {
                        
                        bHasOneUnownedLUN = true;
                        // The list holds flat pairs, LUN number (as a Long) then name, which
                        // _buildRuleFailureMessage reads two at a time.
                        alUnOwnedLUNs.add(new Long(luns[iCount].LUNNumber()));
                        alUnOwnedLUNs.add(luns[iCount].Name());
                        
                    }
                    
                }
                
                if(bHasOneUnownedLUN)
                {
                    _buildRuleFailureMessage(alUnOwnedLUNs);
                    JNfxLog.DEBUG(_ruleMsg,"UnOwnedLUNsRule.runRule()");
                    iRC = 3;
                }
                else
                {
                    _ruleMsg = _rscMgr.getString("UNOWNEDLUNS_CHECK_PASSED");
                    iRC = 2;
                }
                
            }
            
        }
        catch(Exception e)
        {
            
            // An exception from any single LUN stops the whole loop, and the rule reports an
            // internal error with 3.
            JNfxLog.ERROR("Exception occurred: " + e.toString(),
                          "UnOwnedLUNsRule.runRule()");
            _ruleMsg = _rscMgr.getString("UNOWNEDLUNS_CHECK_INTERNAL_ERROR");
            iRC = 3;
            
        }
        
        return iRC;
        
    }
    
    /**
     * Check whether this is a hot spare, i.e. the LUN's RAID type is 6.
     *
     * @param lun - The logical unit.
     *
     * @return boolean - true if a hot spare; false otherwise.
    **/
    private boolean _isHotSpareLUN(JEV_LUN lun) throws Exception
    {
        try
        {
            return lun.RAIDType() == 6L;
        }
        catch(Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.toString(),
                          "UnOwnedLUNsRule._isHotSpareLUN()");
            throw e;
        }
    }
    
    /**
     * Check whether this is a WIL or Clone LUN. We know we are if the
       ConsumingDriverName is K10CloneAdmin or K10RemoteMirrorAdmin
     *
     * @param lun - The logical unit.
     *
     * @return boolean - true if a WIL or Clone; false otherwise.
    **/
    private boolean _isWILorCPL(JEV_LUN lun) throws Exception
    {
        try
        {
            
            if(lun.IsPublic())
                return false;
            
            // Look for LUNs that are consumed by others.
            
            if(!lun.IsConsumed())
                return false;
            
            String szDriverName = lun.ConsumingDriverName();
            
            // Exact, case-sensitive match on the driver name.
            if( !szDriverName.equals(CPL_DRIVER_NAME) &&
                !szDriverName.equals(WIL_DRIVER_NAME))
            {
                return false;
            }
            
            return true;
        }
        catch(Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.toString(),
                          "UnOwnedLUNsRule._isWILorCPL()");
            throw e;
        }
    }
    
    /**
     * Check whether a Lun is unowned or not.
     *
     * @param lun - The logical unit.
     *
     * @return boolean - true if a unowned LUN; false otherwise.
    **/
    private boolean _isUnOwned(JEV_LUN lun) throws Exception
    {
        try
        {
            
            // Get the LUNs that are unowned
            
            if(lun.CurrentOwner() != 0)
                return false;
            
            // Take out the hot spares
            
            if(_isHotSpareLUN(lun))
                return false;
            
            // A WIL or Clone LUN is still reported as unowned when its cache is dirty.
            if(_isWILorCPL(lun) && !lun.IsInCacheDirtyState())
                return false;
            
            return true;
            
        }
        catch(Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.toString(),
                          "UnOwnedLUNsRule._isUnOwned()");
            throw e;
        }
    }
    
    /**
     * Build the rule failure message
     *
     * @param alUnOwnedLUNs - ArrayList of Unowned LUNs.
    **/
    private void _buildRuleFailureMessage(ArrayList alUnOwnedLUNs)
    {
        
        // Build list of LUNs
        
        String strElement = _rscMgr.getString("UNOWNEDLUNS_LIST_ELEMENT");
        String strEnd = _rscMgr.getString("UNOWNEDLUNS_LIST_END");
        
        String strTemp = "";
        
        // The array is reused, and each pass overwrites all three slots.
        Object[] params = new Object[3];
        
        _ruleMsg = "";
        
        // Steps through the pairs, and only the last pair gets the end text. For example, 3 LUNs
        // give size 6, so iCount is 0, 2 and 4, and only 4 (= 6 - 2) gets strEnd.
        for (int iCount = 0; iCount < alUnOwnedLUNs.size(); iCount+=2)
        {
            
            params[0] = alUnOwnedLUNs.get(iCount);
            params[1] = alUnOwnedLUNs.get(iCount+1);
            params[2] = iCount != (alUnOwnedLUNs.size() - 2) ? "" : strEnd;
            
            strTemp += MessageFormat.format(strElement,params);
            
        }
        
        // The joined list becomes argument {0} of the failure template.
        params = new Object[1];
        params[0] = strTemp;
        
        // Reformat the message
        
        _ruleMsg = MessageFormat.format(_rscMgr.getString("UNOWNEDLUNS_CHECK_FAILED"),params);
        
    }
    
    /**
      * Check whether the rule is valid.
      *
      * @param ruleMgr     The rule manager to assist in the check.
      * @param ruleElement Parameters associated with the rule.
      *
      * @return true if the rule is valid; false otherwise.
      */
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleElement)
    {
        // Always enforce this rule.
        return true;
    }   
    
    /**
      * Get the rule message.
      *
      * @return String containing the rule message if any.
      */
    public String getRuleMsg()
    {
        return _ruleMsg;
    }
}
