package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_RAIDGroup;
import com.emc.navisphere.gui.wrappers.JEV_RAIDGroupFeature;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 *  This class implements the Hot Spare checks.  The purpose of the check is to see if there 
 *  are any active hot spare disks.  If there are any active hot spare disks, then the rule
 *  fails.
 *  
 *  There are four objects that this rule uses to determine if it should pass or fail.  
 *  
 *    _rscMgr.  This object is used to get the txt to display for the msg returned from the rule.
 *    _rgFeature.  This is the Arraywide feature object for RAID Groups.  This object is used
 *    to determine how many RAID Groups there are and the RAID type for each RAID Group.
 *    _hotSpareRAIDGroups.  This array is used to store any RAID Group that is configured as a hot
 *    spare RAID group.
 *    _ruleMsg.  This field contains the txt to be display in InstallOverview.
 *    
 */    

public class HotSpareRule implements IRule
{
    private RulesRscMgr _rscMgr = null;
    private RuleHelper _ruleHelper = null;
    private String _ruleMsg = "";
    private JEV_RAIDGroupFeature  _rgFeature = null;
    /**
     * Holds JEV_RAIDGroup objects whose RAID type marks them as hot spares.
     * _initHotSpareRAIDGroups fills it and _checkForActiveHotSpares reads it.
     */
    private ArrayList      _hotSpareRAIDGroups = null;
    
    public int runRule(RuleMgr ruleMgr, Node ruleNode)
    {   
        int returnStatus = 2;
        
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();

        try
        {            
            // The order matters: _initHotSpareRAIDGroups dereferences _rgFeature, and the || short
            // circuit skips it when the feature object could not be obtained.
            if ( !_initRAIDGroupFeatureObject() || !_initHotSpareRAIDGroups() )
            {
                _ruleMsg = _rscMgr.getString("HOTSPARE_CHECK_INTERNAL_ERROR");
                returnStatus = 3;
            }
            else
            {
                // Both status and message come from the check: 2 when no active hot spare is
                // found, 3 when one is found or its disks cannot be read.
                return _checkForActiveHotSpares();
            }    
        }
        catch (Exception e)
        {
            // This catches exceptions that the helpers do not handle themselves, such as one from
            // EV_HasRAIDGroup. They are reported as an internal error with status 3.
            JNfxLog.ERROR("Exception occurred: " + e, "HotSpareRule.runRule()");
            _ruleMsg = _rscMgr.getString("HOTSPARE_CHECK_INTERNAL_ERROR");
            returnStatus = 3;
        }

        return returnStatus;
    }

    /**
     * This rule has no validity conditions, so it runs whatever the rule node contains.
     */
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode)
    {
        return true;
    }
    
    public String getRuleMsg()
    {
      return _ruleMsg;
    }

    /**
     *   This method initializes the JEV_RAIDGroupFeature object.  This is
     *   used to get the RAID groups configured on the array.
     *   
     *   @return boolean
     *        Returns true if successful in getting the 
     *        JEV_RAIDGroupFeature object.  False is returned
     *        otherwise.
     */
    private boolean _initRAIDGroupFeatureObject()
    {
        JEV_Subsystem subsystem = _ruleHelper.getSubsystem();
        if( subsystem == null ) 
        {
            JNfxLog.ERROR("subsystem null", "HotSpareRule._initRAIDGroupFeatureObject()");
            return false;
        }

        try
        {
            _rgFeature = (JEV_RAIDGroupFeature) subsystem.GetFeatureByID(1L);
        }
        catch(Exception e)
        {
            JNfxLog.ERROR( "Exception in getting RAID group Feature: " + e, "HotSpareRule._initRAIDGroupFeatureObject()");
            return false;
        }
        if ( _rgFeature == null )
        {
            JNfxLog.ERROR("Unable to get RAID group Feature", "HotSpareRule._initRAIDGroupFeatureObject()");
            return false;
        }
            
        return true;
    }
    
    /**
     *   This method builds a list of the hot spare RAID Groups.  The list is 
     *   used to determine if there are any active hot spares.
     *   
     *   @return boolean
     *         True is returned if the method is successful.  False is 
     *         returned if an exception occurs.  False is returned so
     *         that the rule can inform the user that something unexpected
     *         happened.  The user can then perform the active hot spare
     *         check manually (i.e. before proceeding with the install).
     */
    private boolean _initHotSpareRAIDGroups()
    {
        boolean callSuccessful = true;
        
        // The list is rebuilt on every run so groups found in an earlier run do not carry over.
        _hotSpareRAIDGroups = new ArrayList();
        
        String[] attributes = { "RAIDType" };
        
        JEV_RAIDGroup[] raidGroups = _rgFeature.EV_HasRAIDGroup(attributes);
        
        // A null group array is treated as "no RAID groups". The rule then passes with the
        // no-hot-spares message rather than reporting an error.
        if ( raidGroups != null )
        {
            for (int i=0; i < raidGroups.length; i++)
            {
                try
                {
                    // Hot spare RAID groups have the 0x20 bit set in their RAID type
                    if ( (raidGroups[i].RAIDType() & 0x20L) == 32L)
                    {
                        _hotSpareRAIDGroups.add(raidGroups[i]);
                    }
                }
                catch (Exception e)
                {
                    JNfxLog.ERROR( "Unable to get RAID Type for the RAID group: " + e, "HotSpareRule._initHotSpareRAIDGroups()");
                    // One unreadable RAID type aborts the whole scan. The rule then reports an
                    // internal error instead of judging on a partial list.
                    return false;                    
                }
            }
        }
        return callSuccessful;
    }
    
    /**
     *  This method determines if any of the hot spares are active.
     *  
     *  @return int
     *         Returns the failure status if an active hot spare is found.  
     *         Otherwise, the passed status is returned. 
     *         
     */
     private int _checkForActiveHotSpares()
     {
         //
         // If no hot spare RAID groups the rule passes.
         
         if ( _hotSpareRAIDGroups.size() == 0 )  
         {
             // With no hot spare groups, the rule passes without querying any disks.
             _ruleMsg = _rscMgr.getString("HOTSPARE_CHECK_NO_HOTSPARES");
             return 2;
         }

         //
         // Get the hot spare disks for each hot spare RAID group
         //
         boolean activeHotspareFound = false;
         ArrayList activeHotSpareDiskNames = new ArrayList();
         JEV_DiskDevice[] hotSpareDisks;
         String[] attributes = { "IsHotSpareActive", "Name" };
                 
         // All groups are scanned before deciding, so the failure message lists every active spare
         // disk in every group.
         for (int i=0; i<_hotSpareRAIDGroups.size(); i++)
         {
             hotSpareDisks = ((JEV_RAIDGroup) _hotSpareRAIDGroups.get(i)).EV_HasDisk(attributes);
             // A null disk array is an internal error (status 3), unlike a null RAID group array,
             // which lets the rule pass.
             if ( hotSpareDisks == null )
             {
                 JNfxLog.ERROR("Unable to get disks in Hot spare RAID group", "HotSpareRule._checkForActiveHotSpares()");
                 _ruleMsg = _rscMgr.getString("HOTSPARE_CHECK_INTERNAL_ERROR"); 
                 return 3;
             }
             
             //
             // Check to see if the hot spare disk is active.  If any disk
             // in the collection is active then the rule fails.
             //
             
             for (int j=0; j<hotSpareDisks.length; j++)
             {
                 try
                 {
                     if ( hotSpareDisks[j].IsHotSpareActive() )
                     {
                         activeHotSpareDiskNames.add(hotSpareDisks[j].Name());
                         activeHotspareFound = true;
                     }
                 }
                 catch (Exception e)
                 {
                     JNfxLog.ERROR( "Unable fetch disk properties: " + e, "HotSpareRule._checkForActiveHotSpares()");
                     _ruleMsg = _rscMgr.getString("HOTSPARE_CHECK_INTERNAL_ERROR"); 
                     return 3;
                 }
             }
         }
         
         if ( activeHotspareFound )
         {
             _buildRuleFailureMessage(activeHotSpareDiskNames);
             JNfxLog.DEBUG(_ruleMsg, "HotSpareRule._checkForActiveHotSpares()");
             return 3; 
         }

         _ruleMsg = _rscMgr.getString("HOTSPARE_CHECK_PASSED");
         return 2;
     }
     
    /**
     * Builds the disk list by nesting patterns. HOTSPARE_DISK_LIST_ELEMENT takes the name in {0}
     * and the rest of the list in {1}. Each pass fills one name and puts a fresh element pattern
     * into {1}. The last pass puts the HOTSPARE_DISK_LIST_END text there instead. That text is
     * passed as an argument, so placeholders inside it are not expanded. Example with element
     * "{0}, {1}", end "(end)" and names d1, d2: "d1, {0}, {1}", then "d1, d2, (end)".
     */
    private void _buildRuleFailureMessage(ArrayList activeHotSpareDiskNames)
    {
        _ruleMsg = "";
        
        String elementMsg = _rscMgr.getString("HOTSPARE_DISK_LIST_ELEMENT");
        String lastElementMsg = _rscMgr.getString("HOTSPARE_DISK_LIST_END");
        String diskElementsMsg;
        // Both slots are overwritten on every pass, so the array is reused.
        Object args[] = new Object[2];
     
        diskElementsMsg = elementMsg;
        for (int i=0; i<activeHotSpareDiskNames.size(); i++)
        {
            args[0] = (String) activeHotSpareDiskNames.get(i);
            args[1] = ( i == activeHotSpareDiskNames.size() - 1) ? lastElementMsg : elementMsg;
            diskElementsMsg = MessageFormat.format(diskElementsMsg, args);
        }
        
        Object obj[] = new Object[1];
        obj[0] = diskElementsMsg;    
        // The whole list goes into {0} of HOTSPARE_CHECK_FAILED.
        _ruleMsg = MessageFormat.format(_rscMgr.getString("HOTSPARE_CHECK_FAILED"), obj);

    }
}
