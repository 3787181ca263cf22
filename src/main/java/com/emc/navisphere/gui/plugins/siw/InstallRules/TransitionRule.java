/*
 * Checks a storage subsystem for work still in progress and reports what it finds: expanding RAID
 * Groups, binding or expanding LUNs and ConcreteLUs, and disks in two particular states. runRule
 * stores the helper, resource manager and SP subsystem in fields, then runs the three
 * _has...InTransition queries in turn. Each query fills the shared name lists and returns whether
 * it found anything or hit trouble. runRule then builds _ruleMsg from localized section headers
 * and the collected names, and getRuleMsg returns it afterward. The status is 2 when nothing is in
 * transition and 3 on every other return path.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviValue;
import com.emc.navisphere.commapi.util.NaviAPIException;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_ConcreteLU;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_LUN;
import com.emc.navisphere.gui.wrappers.JEV_RAIDGroup;
import com.emc.navisphere.gui.wrappers.JEV_RAIDGroupFactory;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class TransitionRule implements IRule
{

    private RulesRscMgr _rscMgr             = null;
    private JEV_SPSubsystem _spSubsystem    = null;
    private RuleHelper _ruleHelper          = null;
    /**
     * Reset to the internal-error text at the start of each run, so any return that does not
     * replace it reports an internal error.
     */
    private String _ruleMsg = null;
    /**
     * Names gathered by the query methods and read back by runRule when it builds the message.
     * RAID Groups are stored as "RAID Group <id>" and all the other entries by object Name.
     */
    private ArrayList _rgExpanding          = new ArrayList();
    private ArrayList _lunBinding           = new ArrayList();
    private ArrayList _lunExpanding         = new ArrayList();
    private ArrayList _diskEqualizing       = new ArrayList();
    private ArrayList _diskRebuilding       = new ArrayList();
    
    /**
      * Run the transition rule.
      *
      * @param ruleMgr - The rule manager to assist in the running of the rule.
      * @param ruleParams - Parameters associated with the rule.
      *
      * @return int - status of the rule
      */
    public int runRule(RuleMgr ruleMgr, Node ruleParams)
    {
        
        // These are kept in fields because the private query methods read _ruleHelper and
        // _spSubsystem instead of taking parameters, so this must run before they are called.
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr     = _ruleHelper.getSIWRulesRscMgr();
        _ruleMsg    = _rscMgr.getString("TRANSITION_INTERNAL_ERROR");
        _spSubsystem = _ruleHelper.getSPSubsystem();
        
        if ( _spSubsystem == null)
            return 3;
        
        boolean bErrorFound = false;
        
        // Starting at true means that a NaviAPIException from the RAID Group query still counts
        // RAID Groups as in transition.
        boolean bRGTrans    = true;
        
        try {
            // The IllegalArgumentException this method can throw is unchecked and is not caught
            // here, so it propagates out of runRule.
            bRGTrans = _hasRGInTransition();
        } catch (NaviAPIException e) {
            JNfxLog.ERROR("Cannot get RAID Group objects from values",
                    "TransitionRule._hasRGInTransition()");
        }
        // These two methods declare no checked exception and catch their per-object failures
        // themselves, so no try block is needed.
        boolean bLUNTrans   = _hasLUNInTransition();
        boolean bDiskTrans  = _hasDiskInTransition();
        
        bErrorFound = bRGTrans || bLUNTrans || bDiskTrans ? true : false;
        
        if(bErrorFound == false)
        {
            _ruleMsg  = _rscMgr.getString("TRANSITION_NO_ERRORS");
            return 2;
        }
        
        // Reached when a query reported trouble (an exception, an empty conversion or no disks)
        // but recorded no names. The internal-error text set at the start stays as the message.
        if (  _rgExpanding.size() == 0 &&
             _lunBinding.size()  == 0 &&
             _lunExpanding.size() == 0 &&
             _diskEqualizing.size() == 0 &&
             _diskRebuilding.size() == 0 )
            return 3;
        
        // At least one list has entries here, so the message is rebuilt with one section per
        // non-empty list. Example: RAID Groups 0 and 3 expanding give the RAID Group header
        // followed by "\tRAID Group 0\n\tRAID Group 3\n".
        _ruleMsg = "";
        
        if (bRGTrans && _rgExpanding.size() > 0)
        {
            _ruleMsg += _rscMgr.getString("TRANSITION_RAID_GROUPS_EXPANDING");
            for(int iCount = 0; iCount < _rgExpanding.size(); iCount++)
                _ruleMsg += "\t" + _rgExpanding.get(iCount) + "\n";
        
        }
        
        if (bLUNTrans && _lunBinding.size() > 0)
        {
            
            _ruleMsg += _rscMgr.getString("TRANSITION_LUNS_BINDING");
            for(int iCount = 0; iCount < _lunBinding.size(); iCount++)
                _ruleMsg += "\t" + _lunBinding.get(iCount) + "\n";
            
        }
        
        if (bLUNTrans && _lunExpanding.size() > 0)
        {
            
            _ruleMsg += _rscMgr.getString("TRANSITION_LUNS_EXPANDING");
            for(int iCount = 0; iCount < _lunExpanding.size(); iCount++)
                _ruleMsg += "\t" + _lunExpanding.get(iCount) + "\n";
            
        }
        
        if(bDiskTrans && _diskEqualizing.size() > 0)
        {
            
            _ruleMsg += _rscMgr.getString("TRANSITION_DISKS_EQUALIZING");
            
            for(int iCount = 0; iCount < _diskEqualizing.size(); iCount++)
                _ruleMsg += "\t" + _diskEqualizing.get(iCount) + "\n";
            
        }
        
        if(bDiskTrans && _diskRebuilding.size() > 0)
        {
            
            _ruleMsg += _rscMgr.getString("TRANSITION_DISKS_REBUILDING");
            
            for(int iCount = 0; iCount < _diskRebuilding.size(); iCount++)
                _ruleMsg += "\t" + _diskRebuilding.get(iCount) + "\n";
            
        }
        // Listing names also returns 3, the same code as the error paths, so the message text is
        // what separates the two.
        return 3;
        
    }
    
    /**
     * Enumerates every EV_RAIDGroup instance in the subsystem's CIMOM cluster, requesting only the
     * ID and expanding flag, and records the expanding ones. Returns true if any group is
     * expanding or any step failed, and false when there are no groups or none expand.
     */
    private boolean _hasRGInTransition() throws NaviAPIException
    {
        
        if (_ruleHelper == null || _ruleHelper.getSubsystem() == null)
        {
            // runRule catches only NaviAPIException, so this exception escapes to runRule's
            // caller.
            throw (  new IllegalArgumentException("The rule helper or " +
                     "the subsystem is null"));
        }
        
        INaviObject subsystemObj =_ruleHelper.getSubsystem().getNaviObject();
        
        // Obtain all RAID Groups on the subsystem
        
        String[]   propList    = new String[] {"RAIDGroupID", "IsExpanding"};
        
        INaviValue[] groupSet = CIMAPI.getInstance().enumerateInstances(
                                        "EV_RAIDGroup",
                                        propList,
                                        subsystemObj.getInstanceName().getCimomCluster());
        // Having no RAID Groups at all is not treated as a transition.
        if (  groupSet == null || groupSet.length == 0)
            return false;
        
        INaviObject[] rgObjs = CIMAPI.NaviValuesToNaviObjects(groupSet);
        
        // Values came back but none could be converted, so the method reports trouble rather than
        // a clean result.
        if (  rgObjs == null || rgObjs.length == 0)
        {
            JNfxLog.ERROR("Cannot get RAID Group objects from values",
                          "TransitionRule._hasRGInTransition()");
            return true;
        }
        
        boolean retVal = false;
        
        for ( int iCount = 0; iCount < rgObjs.length; iCount++)
        {
            
            JEV_RAIDGroup rg = JEV_RAIDGroupFactory.Create(rgObjs[iCount],true);
            
            try {
                
                // A failure on one group marks trouble, but the loop goes on to check the
                // remaining groups.
                if (rg.IsExpanding())
                {
                    String name = "RAID Group " + rg.RAIDGroupID();
                    _rgExpanding.add(name);
                    retVal = true;
                }
            }
            catch(Exception e)
            {
                JNfxLog.ERROR("Exception getting RAID Group properties: " +
                                e.toString(),
                                "TransitionRule._hasRGInTransition()");
                retVal = true;
            }
            
        }
        
        return retVal;
        
    }
    
    /**
     * First scans LUNs for binding or expanding, then scans ConcreteLUs for expanding or
     * transitioning. Names go into _lunBinding and _lunExpanding without duplicates. Returns true
     * if anything was recorded or any property read failed.
     */
    private boolean _hasLUNInTransition()
    {
        
        boolean bTrans      = false;
        
        // Find all LUNs in transition, e.g., IsBinding and IsExpanding
        // as well as all ConcreteLUs in transition, e.g., IsExpanding and IsTransitioning
        
        // Get LUs first and then the ConcreteLUs
        
        String[] lunKeys = new String[]{"Name","IsBinding","IsExpanding"};
        JEV_LUN[] luns = _spSubsystem.EV_HasLUN(lunKeys);
        if (  luns == null || luns.length == 0)
            return false;
        
        for (int iCount = 0; iCount < luns.length; iCount++)
        {
            
            JEV_LUN lun = luns[iCount];
            
            try {
                
                if (lun.IsBinding())
                {
                    String szLUName = lun.Name();
                    // Binding names are deduplicated, and bTrans is set even when the name was
                    // already listed.
                    if(!_lunBinding.contains(szLUName))
                        _lunBinding.add(szLUName);
                    bTrans = true;
                }
                
                if(lun.IsExpanding())
                {
                    String szLUName = lun.Name();
                    // Here bTrans is set only when the name is new, so an expanding LUN whose name
                    // is already listed does not by itself make this call return true.
                    if(!_lunExpanding.contains(szLUName))
                    {
                        _lunExpanding.add(szLUName);
                        bTrans = true;
                    }
                    
                }
                
            }
            catch(Exception e)
            {
                JNfxLog.ERROR( "Exception getting LUN properties: " +
                                e.toString(),
                                "TransitionRule._hasLUNInTransition()");
                bTrans = true;
            }
            
        }
        
        // The second pass, over ConcreteLUs, writes into the same _lunExpanding list. The contains
        // check keeps a name already listed from the LUN pass from appearing twice.
        lunKeys = new String[]{"Name","IsExpanding","IsTransitioning"};
        
        JEV_ConcreteLU[] concreteLUNs = _spSubsystem.EV_HasConcreteLU(lunKeys);
        // When there are no ConcreteLUs, the result of the LUN pass is returned unchanged.
        if (  concreteLUNs == null || concreteLUNs.length == 0)
            return bTrans;
        
        for (int iCount = 0; iCount < concreteLUNs.length; iCount++)
        {
            try
            {
                JEV_ConcreteLU concreteLUN = concreteLUNs[iCount];
                // Either flag files the ConcreteLU under expanding, because the message has no
                // separate transitioning section.
                if(concreteLUN.IsExpanding() || concreteLUN.IsTransitioning())
                {
                    String szLUName = concreteLUN.Name();
                    
                    if(!_lunExpanding.contains(szLUName))
                    {
                        _lunExpanding.add(szLUName);
                        bTrans = true;
                    }
                }
            } catch (Exception e)
            {
                JNfxLog.ERROR("Exception getting ConcreteLU properties: " +
                               e.toString(),
                               "TransitionRule._hasLUNInTransition()");
                bTrans = true;
            }
        }
        
        return bTrans;
        
    }
    
    /**
     * Reads the name and state of every disk, and files each disk in _diskEqualizing or
     * _diskRebuilding according to its state. Returns true if either list gained an entry, a
     * property read failed, or no disks were returned.
     */
    private boolean _hasDiskInTransition()
    {
        
        boolean bTrans = false;
        
        // Get set of disks
        
        String[] diskKeys = new String[] {"Name","DiskState"};
        
        JEV_DiskDevice[] disks = _spSubsystem.EV_HasAllDisks(diskKeys);
        
        // An empty or null disk list is treated as trouble, not as an idle system. With no names
        // recorded, runRule ends on the internal-error path unless another list has entries.
        if ( disks==null || disks.length == 0)
        {
            JNfxLog.ERROR("No disk found",
                          "TransitionRule._hasDiskInTransition()");
            return true;
        }
        
        // Determine which disks are equalizing (state 11) or rebuilding (state 6)
        for ( int iCount = 0; iCount < disks.length; iCount++ )
        {
            
            JEV_DiskDevice disk = disks[iCount];
            
            try {
                
                // DiskState is read separately for each test. Because the two values differ, a
                // disk lands in at most one list. These lists are not deduplicated, unlike the LUN
                // lists.
                if(disk.DiskState() == 11L)
                {
                    _diskEqualizing.add(disk.Name());
                    bTrans = true;
                }
                
                if(disk.DiskState() == 6L)
                {
                    _diskRebuilding.add(disk.Name());
                    bTrans = true;
                }
                
            }
            catch(Exception e)
            {
                JNfxLog.ERROR( "Exception get disk properties: " +
                                e.toString(),
                                "TransitionRule._hasDiskInTransition()");
                bTrans = true;
            }
            
        }
        
        return bTrans;
        
    }
    
    /**
      * Get the rule message.
      *
      * @return String containing the rule message if any.
      */
    public String getRuleMsg()
    {
        // Returns the message from the last runRule call, or null if runRule has not run yet.
        return _ruleMsg;
    }
    
    /**
      * Check whether the rule is valid.
      *
      * @param ruleMgr - The rule manager to assist in the check.
      * @param ruleElement - Parameters associated with the rule.
      *
      * @return true if the rule is valid; false otherwise.
      */
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleElement)
    {
        
        // RuleUtilities decides validity from the XML element. The helper stored here is replaced
        // by the next runRule call.
        _ruleHelper = ruleMgr.getRuleHelper();
        RuleUtilities ruleUtils = RuleUtilities.getInstance(_ruleHelper);
        
        return ruleUtils.isRuleValid(ruleElement);
        
    }
}
