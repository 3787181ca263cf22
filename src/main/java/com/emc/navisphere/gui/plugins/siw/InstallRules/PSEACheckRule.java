package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.common.utilities.JNfxVersionManager;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_LU;
import com.emc.navisphere.gui.wrappers.JEV_LUN;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.gui.wrappers.JNaviALU_ALU;
import com.emc.navisphere.gui.wrappers.JNaviALU_ALUComponent;
import com.emc.navisphere.logging.JNfxLog;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Class PSEACheckRule
 * 
 * This class is a rule class for the customer data PSEA check task during import. 
 * The purpose is to check whether any customer data is in the Private Space Element Area (PSEA).
 * The PSEA offset of a RAID Group is calculated from its disk number and RAID type,
 * using the source and target PSEA offsets from the configuration. A LUN whose
 * partition offset is below that value lies in the PSEA.
 *
 * How the checking algorithm works:
 * 1. get the LUN information from each RAID Group on the array;
 * 2. calculate the PSEA offset of the source machine and target machine;
 * 3. check if any LUNs are in the PSEA of the source machine;
 * 4. if any LUNs are in PSEA, find out if any regular LUNs or metaluns contain the LUNs in PSEA;
 * 5. if the LUNs are in the metaluns, find them out and report to the user.
 */

public class PSEACheckRule implements IRule
{
    /**
     * The XML node containing the configuration settings.
     */
    private Node _node = null ;
    
    /**
     * The message string to be returned to the user.
     */
    private String _ruleMsg = "";
    
    /**
     * A helper class, stashed from the SIW rule manager.
     */
    private RuleHelper _ruleHelper = null;
    
    /**
     * A Navi Object. 
     */
    private INaviObject _naviObject = null;
    
    /**
     * _spSubsystem gets "live" SP data
     */
    private JEV_SPSubsystem _spSubsystem = null;

    /**
     * RuleResources
     */
    private RulesRscMgr _rscMgr = null;

    /**
     * The source PSEA offset in blocks.
     */
    private long _PSEABase = 0;
    
    /**
     * The number of blocks between the source PSEA offset
     * and the target PSEA offset.
     */ 
    private long _PSEADelta = 0;
    
    // rule private Constants
    private static final int PSEA_CHECK_PASSED = 0 ;    // Check passed

    private static final int PSEA_CHECK_ERROR = -1 ;    // Error
    
    private static final int PSEA_CHECK_CONTINUE = 1 ;     // no conclusion

    //  This is the standard method required by the rule subsystem.
    public int runRule(RuleMgr ruleMgr, Node node)
    {
        // Stays 3 when LUNs are found in the PSEA. Errors also return 3, so _ruleMsg is what tells
        // the two apart.
        int ruleStatusReturned = 3 ;
  
        _node = node;
  
        try
        {
            // These fields must be set before any helper runs, because the helpers read them
            // instead of taking parameters.
            _ruleHelper = ruleMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            _spSubsystem = _ruleHelper.getSPSubsystem();
            _naviObject = ruleMgr.getSubsystemObj();

            int ret = _checkPlatform();
            // PSEA_CHECK_CONTINUE has no case here, so it falls through to the remaining checks.
            switch (ret) {
                case PSEA_CHECK_ERROR:
                    return 3;
                case PSEA_CHECK_PASSED:  // Check can be bypassed.
                    return 2;
            }

            //  check whether the management revision is recent enough
            if (!_isRevAtLeastR19())
            {
                return 3;
            }

            //  Get the source and target PSEA offset from the configuration.  
            boolean bRet = _getSourceAndTargetPSEAOffset();
            // This must succeed before _isLunInPSEA runs, because _getPSEAOffset derives every
            // RAID Group offset from the _PSEABase and _PSEADelta set here.
            if (!bRet)
            {
                return 3;
            }

            //  Check whether the offsets having the same value.  If yes, 
            //  no need to do PSEA check.
            if (_PSEADelta == 0)
            {
                // Equal source and target offsets leave nothing to check, so the rule passes
                // without scanning any LUN.
                return 2;
            }

            //  Check whether any LUN is in the PSEA area
            bRet = _isLunInPSEA();

            if (bRet == false)
            {
                // Only false passes. True also comes back on internal errors inside _isLunInPSEA.
                ruleStatusReturned = 2; 
            }
        }
        
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception occurred:" + e.toString(), "PSEACheckRule.runRule()");
            // This replaces any message a helper had already set.
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
            return 3; 
        }  
        
        return ruleStatusReturned;
    }
    
    /**
     * Check whether there is any LUN in the PSEA area
     * @return true - yes, false - no.
     */  
    private boolean _isLunInPSEA()
    {   
    	try
    	{
	        //  failedLunArrayList is an output variable that keeps the LUN values
	        //  that are in the PSEA area and not part of any Meta-LUN. 
	        //
	        //  pseaInvolvedMetaLunArrayList keeps the Meta-LUNs (JNaviALU_ALU) that 
	        //  contain any LUNs in the PSEA area. It is used to compose the string 
	        //  for the GUI message for the user to investigate.

	        ArrayList failedLunArrayList = new ArrayList();
	        ArrayList failedMetaLunArrayList = new ArrayList();

	        //  Get LUNs that are in the PSEA area.
	        ArrayList pseaInvolvedLunArrayList = _getPSEALunArrayList();

	        //  Unexpected error occured in procedure _getPSEALunArrayList
	        if (pseaInvolvedLunArrayList == null)
	        {
	            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
	            // Errors also return true, so runRule keeps status 3. The internal error message
	            // marks the difference.
	            return true;
	        }     

	        //  No lun was found in PSEA area
	        if (pseaInvolvedLunArrayList.size() == 0)
	        {
	            _ruleMsg = _rscMgr.getString("PSEA_CHECK_PASSED");

	            JNfxLog.DEBUG("PASSED - No lun was found in PSEA", "PSEACheckRule._isLunInPSEA()");

	            return false;
	        }
 
	        //  Get the Meta-LUNs that contain the LUNs which are in the PSEA area
	        ArrayList pseaInvolvedMetaLunArrayList = _getPSEAMetaLunArrayList(pseaInvolvedLunArrayList, 
	                failedLunArrayList);
	        // The call above also fills failedLunArrayList with in-PSEA LUNs that belong to no
	        // Meta-LUN.
	        if (pseaInvolvedMetaLunArrayList == null)
	        {
	            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");              
	            return true;
	        }

	        //  Get the corresponding information based upon for GUI message
	        //  It will get all of the information on the Meta-LUN configuration.
	        //  This could be in question in certain customer case. For example,
	        //  a Meta-LUN contains 64 LUNs, but only one of that lun is in the PSEA
	        int result = _composeMessageforGUIMsg(failedLunArrayList, pseaInvolvedMetaLunArrayList);
	        // Success returns PSEA_CHECK_CONTINUE (1) and failure PSEA_CHECK_ERROR (-1), so only
	        // negative values count as errors.
	        if (result < 0)
	        {
	            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
	            return true;
	        }
   	    }
    	catch (Exception e)
        {
            JNfxLog.ERROR("Exception occurred:" + e.toString(), "PSEACheckRule._isLunInPSEA()");
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
            return true;
        }    

        JNfxLog.DEBUG("FAILED - Some LUNs were found in PSEA", "PSEACheckRule._isLunInPSEA()");

        // Reaching here means the composed failure message is already in _ruleMsg.
        return true;
    }     

    /**
     * Get the LUNs that are in the PSEA area from all of the existing RAID Groups 
     * @return null - an error occured.   
     */
    private ArrayList _getPSEALunArrayList()
    {   
    	try
    	{
	        JEV_DiskDevice diskDevice[] = _spSubsystem.GetAllDisks();
	        // An array with no disks is treated as an error, not as a pass.
	        if (diskDevice == null || diskDevice.length == 0)
	        { 
	            JNfxLog.ERROR("Internal error: no disks on the array", "PSEACheckRule._getPSEALunArrayList()");
	            return null;
	        }

	        //  an interface for JEV_RAIDGroup.EV_HasLun to specify an Array of Property objects.
	        String propertyList[] = {   "Name", "Capacity",
	                "RawCapacity", "NumberOfPartitions", "NumberofDisks", 
	                "PartitionOffset", "PartitionSize", "RaidType", 
	                "RAIDGroupID", "LUType", "LUNNumber"};
	        
	        //  a list of RAID Group identifiers
	        ArrayList raidGroupArrayList = new ArrayList();
	        
	        //  a list of LUNs that are in the PSEA area
	        ArrayList failedLunArrayList = new ArrayList(); 

	        for (int i = 0; i < diskDevice.length; i++)
	        {
	            // RAID Groups are found only through system drives with a RAID Group ID of 0 or
	            // more and a RAID type other than 0. A RAID Group with no such drive is never
	            // scanned.
	            if (diskDevice[i].IsSystemDrive() && (diskDevice[i].RAIDGroupID() >= 0) && 
	                    (diskDevice[i].GetRAIDGroup().RAIDType() != 0))
	            {
	                //  Make sure we enter each RAID Group only one time
	                Long rgId = new Long(diskDevice[i].RAIDGroupID());
	                // Several disks share one RAID Group. Boxing the ID as Long lets contains()
	                // compare by value, so each group is scanned once.
	                if (raidGroupArrayList.contains(rgId) == false)
	                {
	                    raidGroupArrayList.add(rgId);
	                }
	                else
	                {
	                    continue;
	                }
	                
	                //  Get the disk number and RAID TYPE
	                //  of the RAID Group that contain that disk
	                long nSpindleNumber = diskDevice[i].GetRAIDGroup().NumberOfDisks();
	                long nRaidType = diskDevice[i].GetRAIDGroup().RAIDType();

	                //  Calculate the PSEA offset value based upon the
	                //  Spindle Number and RAID TYPE
	                long nCalculatedLunOffset = _getPSEAOffset(nSpindleNumber, nRaidType);
	                
	                //  Error occured in _getPSEAOffset
	                if (nCalculatedLunOffset < 0) 
	                {
	                    // One RAID Group with zero disks or an unsupported RAID type aborts the
	                    // whole scan.
	                    return null;                
	                }
	                
	                //  Get the LUNs of this RAID Group and see if each 
	                //  LUN is in the PSEA area.
	                JEV_LUN lun[] = diskDevice[i].GetRAIDGroup().EV_HasLun(propertyList);
	                if (lun == null)
	                {
	                    JNfxLog.ERROR("Internal error: LUN information unavailable", 
                              "PSEACheckRule._getPSEALunArrayList()");
	                    return null;
	                }
	                 
	                //  Each LUN on each RAID Group is compared with the calculated
	                //  PSEA offset value nCalculatedLunOffset. A LUN fails the 
	                //  PSEA check if its offset is less than that value.
	                int j = 0;
	                for (j = 0; j < lun.length; j++)
	                {
	                    long offset = lun[j].PartitionOffset();            
	                    // Only LUNs of LU type 0 are compared against the calculated offset.
	                    if (offset < nCalculatedLunOffset && lun[j].LUType() == 0)
	                    {
	                        failedLunArrayList.add(lun[j]);
	                    }
	                 }
	            }
	         }

	        // An empty list means no LUN is in the PSEA. Null is reserved for errors.
	        return failedLunArrayList;
    	}
    	catch (Exception e)
	    {
	    	JNfxLog.ERROR("Exception occurred:" + e.toString(), "PSEACheckRule._getPSEALunArrayList()");
            return null;
	    }
    }      
    
    /**
     * Result: fill _PSEABase and _PSEADelta.
     * @return boolean set to true if successful, false otherwise
     */  
    private boolean _getSourceAndTargetPSEAOffset()
    {
        //  get the source or base frame's PSEA offset
        long sourcePSEAOffset = RuleHelper.getValueAsLong(_node, "sourceOffsetInBlocks", 0) ;
        // 0 is the default when the setting is absent, so a missing value and a configured 0 are
        // both rejected.
        if (sourcePSEAOffset == 0)
        {
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
            JNfxLog.ERROR("Internal error: The source PSEA offset from the configuration file is invalid",
                    "PSEACheckRule._getSourceAndTargetPSEAOffset()");
            return false;
        }

        //  get the target or delta frame's PSEA offset
        long targetPSEAOffset = RuleHelper.getValueAsLong(_node, "targetOffsetInBlocks", 0) ;
        if (targetPSEAOffset == 0)
        {
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
            JNfxLog.ERROR("Internal error: The target PSEA offset from the configuration file is invalid",
                    "PSEACheckRule._getSourceAndTargetPSEAOffset()");
            return false;
        }

        //  check whether the values are reasonable.  
        if (sourcePSEAOffset > 0 && targetPSEAOffset > 0 && sourcePSEAOffset <= targetPSEAOffset)
        {
            //  Get the PSEA Base and PSEA Delta values
            _PSEABase  = sourcePSEAOffset;
            // Example: source 2048 and target 3072 give _PSEABase 2048 and _PSEADelta 1024. A
            // source above the target is rejected, so the delta is never negative.
            _PSEADelta = targetPSEAOffset - sourcePSEAOffset;    
            return true;
        }

        // Reached when an offset is negative or the source exceeds the target.
        _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
        JNfxLog.ERROR("Internal error: The value of target or source PSEA offset is not correct.",
                "PSEACheckRule._getSourceAndTargetPSEAOffset()");
        return false;
    }
    
    /**
     * Get PSEA offset
     * @return -1 error, if successful, RAID Group offset
     */  
    private long _getPSEAOffset(long spindleNumber, long raidType)
    {
        // Check valid values
        if (spindleNumber == 0)
        {
            JNfxLog.ERROR("Internal error: disk number is 0", "PSEACheckRule._getPSEAOffset()"); 
            return -1;
        }
        
        //  The offset depends on the RAID type code and the number of
        //  disks in the RAID Group.
        switch ((int)raidType)
        {
            // Example with _PSEABase 2048, _PSEADelta 1024 and 5 disks: types 1 and 16 give
            // 1024*4+2048 = 6144, types 2 and 8 give 7168, types 4 and 64 give 4608, and type 256
            // gives 5120.
            case 1:
                return _PSEADelta * (spindleNumber - 1) + _PSEABase;
            case 2:
                return _PSEADelta * spindleNumber + _PSEABase;
            case 4:
                // Integer division truncates. With delta 1001 on 3 disks this adds 1501, not
                // 1501.5.
                return (_PSEADelta * spindleNumber) / 2 + _PSEABase;
            case 8:
                return _PSEADelta * spindleNumber + _PSEABase;
            case 16:
                return _PSEADelta * (spindleNumber - 1) + _PSEABase;
            case 32:
                // Type 32 is rejected like an unknown type, and the caller then abandons the whole
                // scan.
                JNfxLog.ERROR("Internal error: invalid RAID type - Hot Spare in PSEA check",
                        "PSEACheckRule._getPSEAOffset()");
                return -1;
            case 64:
                return (_PSEADelta * spindleNumber) / 2 + _PSEABase;
            case 256:
                return _PSEADelta * (spindleNumber - 2) + _PSEABase;
            default:
                JNfxLog.ERROR("Internal error: Unknown RAID type " + raidType, "PSEACheckRule._getPSEAOffset()");
                return -1;
        }
    }
    
    /**
     * Get the Meta-LUNs that contain the LUNs which are in the PSEA area
     * @return Return "null" value if proceduce is failure
     */  
    private ArrayList _getPSEAMetaLunArrayList(ArrayList pseaLunArrayList, ArrayList failedLunArrayList)
    {   
      	try
      	{
	        ArrayList nameOfUniqueMetaLunArrayList = new ArrayList();
	        ArrayList pseaMetaLunArrayList = new ArrayList();
	        for (int i = 0; i < pseaLunArrayList.size(); i++)
	        {
	            JEV_LUN lun = (JEV_LUN) pseaLunArrayList.get(i);

	            // only LUNs of LU type 0 are checked
	            if (lun.LUType() != 0)
	            {
	                // This repeats the LU type 0 filter from _getPSEALunArrayList.
	                continue;
	            }
	            JNaviALU_ALUComponent[] alu = lun.NaviALU_ComponentHasLUs(null);

	            // A LUN with no ALU component goes to failedLunArrayList as a plain LUN. Otherwise
	            // its Meta-LUN is reported in place of the LUN.
	            if (alu != null && alu.length > 0)
	            {
	                // Use the first ALU component.
	                JNaviALU_ALU aluMeta[] = alu[0].NaviALU_ALUHasComponents(null);
	                if (aluMeta == null || aluMeta.length == 0)
	                {
	                    JNfxLog.ERROR("Cannot get JNaviALU_ALU from JNaviALU_ALUComponent", "PSEACheckRule._getPSEAMetaLunArrayList");
	                    // Such a LUN ends up in neither list and is only logged.
	                    continue;
	                }

	                //  Unique key / identifier for the this Meta-LUN in the PSEA area
	                String metaLunID = new String(aluMeta[0].ALUID());

	                // Several PSEA LUNs can belong to one Meta-LUN. The ALUID string keeps each
	                // Meta-LUN once, because contains() compares Strings by value.
	                if (nameOfUniqueMetaLunArrayList.contains(metaLunID) == false)
	                {
	                    nameOfUniqueMetaLunArrayList.add(metaLunID);
	                    pseaMetaLunArrayList.add(aluMeta[0]);
	                }
	            }
	            else
	            {
	                failedLunArrayList.add(lun);
	                continue;
	            }
	        }

	        // failedLunArrayList is appended to and never cleared, so the caller must pass a fresh
	        // list.
	        return pseaMetaLunArrayList;
    	}
    	catch (Exception e)
	    {
	    	JNfxLog.ERROR("Exception occurred:" + e.toString(), "PSEACheckRule._getPSEAMetaLunArrayList");
            return null;
	    }
    }
 
    /**
     * Compose the international GUI message 
     * @param failedLunArrayList - LUNs in the PSEA area that are not part of a Meta-LUN
     * @param pseaInvolvedMetaLunArrayList - Navi Meta-Luns that contain LUNs in the PSEA area
     * @return -1 error, 1 successful
     */  
    private int _composeMessageforGUIMsg(ArrayList failedLunArrayList, 
            ArrayList pseaInvolvedMetaLunArrayList)
    {   
    	try
    	{
	        //  Get the validation string for PSEA check failure
	        StringBuffer composedMsg = new StringBuffer();
	        // The two counts fill the first two arguments of PSEA_CHECK_FAILED, plain LUNs first.
	        Object[] variableInputString = { new Integer(failedLunArrayList.size()), new Integer(pseaInvolvedMetaLunArrayList.size()) };    
	        String ValidateLunMsgForPSEA = _getInternationalizedMsg("PSEA_CHECK_FAILED", variableInputString);

	        composedMsg.append(ValidateLunMsgForPSEA);

	        //  Append the LUNs in the PSEA area into the message return by the GUI
	        if (failedLunArrayList.size() > 0)
	        {
	            composedMsg.append(_rscMgr.getString("PSEA_CHECK_LUN_FAILED"));
	            int lunLoopIndex = 0;
	            for (lunLoopIndex = 0; lunLoopIndex < failedLunArrayList.size(); lunLoopIndex++)
	            {
	                JEV_LUN ev_lun = (JEV_LUN)failedLunArrayList.get(lunLoopIndex);
	                Object[] luone = { new Integer((int) ev_lun.LUNNumber()), new String(ev_lun.Name()), new Integer((int) ev_lun.RAIDGroupID()) };           
	                String sLUNMsg = _getInternationalizedMsg("PSEA_CHECK_LUN_VALUE", luone);

	                composedMsg.append(sLUNMsg);
	                          
	            }
	        }

	        // Each Meta-LUN is listed with all of its component LUs, not only the ones in the
	        // PSEA.
	        if (pseaInvolvedMetaLunArrayList.size() > 0)
	        {
	            String sMetaLUNMsg = _rscMgr.getString("PSEA_CHECK_METALUN_FAILED");
	            composedMsg.append(sMetaLUNMsg);
	            int lunLoopIndex = 0;
	            for (lunLoopIndex = 0; lunLoopIndex < pseaInvolvedMetaLunArrayList.size(); lunLoopIndex++)
	            {    
	                JNaviALU_ALU aluMeta = (JNaviALU_ALU)pseaInvolvedMetaLunArrayList.get(lunLoopIndex);

	                Object[] aludata = { new Integer((int) aluMeta.LUNNumber()), new String(aluMeta.NiceName()) };     
	                String sALUMsg = _getInternationalizedMsg("PSEA_CHECK_METALUN_VALUE", aludata);
	                composedMsg.append(sALUMsg);

	                JNaviALU_ALUComponent naviComponent[] = aluMeta.NaviALU_ALUHasComponents(null);
	                // A missing component list aborts the whole message. The caller then sets the
	                // internal error text.
	                if (naviComponent == null)
	                {
	                    JNfxLog.ERROR("Cannot get JNaviALU_ALUComponent from JNaviALU_ALU", 
	                                                    "PSEACheckRule._composeMessageforGUIMsg()");
	                    return PSEA_CHECK_ERROR;
	                }
	                int k = 0;
	                for (k = 0; k < naviComponent.length; k++)
	                {
	                    JEV_LU ev_lun[] = naviComponent[k].NaviALU_ComponentHasLUs(null);
	                    if (ev_lun == null)
	                    {
	                        JNfxLog.ERROR("Cannot get JEV_LU from JNaviALU_ALUComponent", 
                                                "PSEACheckRule._composeMessageforGUIMsg()");
	                        return PSEA_CHECK_ERROR;
	                    }
	    
	                    int j = 0;
	                    for (j = 0; j < ev_lun.length; j++)
	                    {
	                        Object[] metalunuldata = { new Integer((int) ev_lun[j].LUNumber()), new String(ev_lun[j].Name()) };
	                        String sMlUNMsg = _getInternationalizedMsg("PSEA_CHECK_METALUN_LUN_VALUE", metalunuldata);
	                        composedMsg.append(sMlUNMsg);
	                    }
	                }
	          }
	        }

	        // _ruleMsg is set only after the whole message is built.
	        _ruleMsg = composedMsg.toString();
	        return PSEA_CHECK_CONTINUE;
    	}
    	catch (Exception e)
	    {
	    	JNfxLog.ERROR("Exception occurred:" + e.toString(), "PSEACheckRule._composeMessageforGUIMsg()");
            return PSEA_CHECK_ERROR;
	    }
    }

    /**
     * Get international GUI message 
     * @param inMsgID - message ID
     * @param inputArgs - an array of object
     * @return formatted message that is internationalized.   
     */  
    private String _getInternationalizedMsg(String inMsgID, Object inputArgs[])
    {   
        String messageString = _rscMgr.getString(inMsgID);
        // The resource string is a MessageFormat pattern: {0}, {1} and so on take inputArgs in
        // order, and a single quote starts quoted text, so a literal apostrophe must be doubled.
        MessageFormat msgFormat = new MessageFormat(messageString);
        return msgFormat.format(inputArgs);
    }

    /**
     * @return boolean set to true if successful, false otherwise
     */  
    private boolean _isRevAtLeastR19()
    {
        if (_naviObject == null)
        {
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
            JNfxLog.ERROR("Internal error: naviObject is null", "PSEACheckRule._isRevAtLeastR19()");
            return false;
        }

        //  Check the value of the least revision from the configuration
        String leastMgmtRev = RuleHelper.getValue(_node, "leastMgmtRevSupport");
        // The revision compared against is the configured leastMgmtRevSupport value.
        if (leastMgmtRev == null || leastMgmtRev.length() == 0)
        {
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
            JNfxLog.ERROR("Internal error: cannot get least revision from the configuration file",
                    "PSEACheckRule._isRevAtLeastR19()");
            return false;        
        }

        //  Checks if cimom is at least the configured revision
        if (!JNfxVersionManager.getInstance().IsCimomAtLeastVersion(_naviObject,leastMgmtRev)  )
        {
            // A revision that is too old gets its own message, although runRule returns 3 for it
            // just as for internal errors.
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_VERSION_FAILED");
            JNfxLog.DEBUG("Version Check error: storage system has the software revision earlier than r19",
                    "PSEACheckRule._isRevAtLeastR19()");
            return false;        
        }
        return true;
    }
    
    /**
     * Check if the hw platform of the source storage system needs PSEA check
     * @return 1 yes, 0 no, -1 error. If the method returns 1, it means that the platform 
     * needs PSEA check. 
     */  
    private int _checkPlatform()
    {   
        //  The source storage system types
        String strHwPlatformRequirePSEACheck = RuleHelper.getValue(_node, "sourcePlatformRequirePSEACheck") ;
        if (strHwPlatformRequirePSEACheck == null || strHwPlatformRequirePSEACheck.length() == 0)
        {
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
            JNfxLog.ERROR("Internal error: cannot get source platform list for PSEA check from the configuration file",
                    "PSEACheckRule._checkPlatform()");
            return PSEA_CHECK_ERROR;        
        }

        String strHwPlatformForPSEACheck = RuleHelper.getValue(_node, "targetPlatformForPSEACheck");
        if (strHwPlatformForPSEACheck == null || strHwPlatformForPSEACheck.length() == 0)
        {
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
            JNfxLog.ERROR("Internal error: cannot get target platform list for PSEA check from the configuration file",
                    "PSEACheckRule._checkPlatform()");
            return PSEA_CHECK_ERROR;        
        }

        String hwModel = _ruleHelper.getModelNumber();
        if (hwModel == null || hwModel.length() == 0)
        {
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
            JNfxLog.ERROR("Internal error: cannot get the hardware model from the array",
                    "PSEACheckRule._checkPlatform()");
            return PSEA_CHECK_ERROR;        
        }
        
        // The source list is checked first, so a model in both lists is checked rather than
        // bypassed.
        if (RuleHelper.isHwInList(hwModel, strHwPlatformRequirePSEACheck))
        {
            JNfxLog.DEBUG("PSEA check is against " + hwModel, "PSEACheckRule._checkPlatform()");
            return PSEA_CHECK_CONTINUE;
        }
        
        // Check for the target platforms, which bypass the check
        if (RuleHelper.isHwInList(hwModel, strHwPlatformForPSEACheck))
        {
            _ruleMsg = _rscMgr.getString("PSEA_CHECK_PASSED");
                
            JNfxLog.DEBUG("PSEA check is against " + hwModel,"PSEACheckRule._checkPlatform()");
            
            return PSEA_CHECK_PASSED;   
        }
        
        // A model in neither list is treated as an error, not as a pass.
        _ruleMsg = _rscMgr.getString("PSEA_CHECK_INTERNAL_ERROR");
        JNfxLog.ERROR("Internal error: inapplicable platform for PSEA check",
                "PSEACheckRule._checkPlatform()");
        return PSEA_CHECK_ERROR;        
    }

    public String getRuleMsg()
    {
        return _ruleMsg ;
    }  
    
    public boolean isRuleValid(RuleMgr ruleMgr, Node node)
    {
        // This also stores _ruleHelper, so the field is set even before runRule is called.
        _ruleHelper = ruleMgr.getRuleHelper();
        RuleUtilities ruleUtils = RuleUtilities.getInstance(_ruleHelper);
        return ruleUtils.isRuleValid(node);
    }
}
