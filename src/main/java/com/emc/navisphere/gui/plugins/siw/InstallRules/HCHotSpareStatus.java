package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_RAIDGroup;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * This rule will determine if any hot spare is in use, and if so, it will fail the rule.
 */
public class HCHotSpareStatus implements IRule {

    /**
     * Hot spare RAID groups found by the current run; the list is rebuilt at the start of each
     * scan.
     */
    private ArrayList _hotSpareRAIDGroups = null;
    private String _ruleMsg = "";
    private RulesRscMgr _rscMgr = null;
    private RuleHelper _ruleHelper = null;
    /**
     * Collects failure text; on failure paths _ruleMsg is copied from it, while pass paths set
     * _ruleMsg from a resource string directly.
     */
    private StringBuffer _sbMsg = new StringBuffer("");

     private IFxCoreLogger _logger = FxCoreLogManager.getCoreLogger(this);


    // COMMENTS for FUNCTIONALITY
    // This rule will scan all of the RAID groups for hot spares and check the following for all disks in a hot spare RAID group:
    // 1) if IsFaulted == TRUE then FAIL
    // 2) if IsHotSpareActive == TRUE then FAIL
    // 3) if IsEmpty == true then FAIL
    // 4) if IsRemoved == TRUE then FAIL


    public int runRule(RuleMgr theMgr, Node ruleNode) {

    try {
        _ruleHelper = theMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        // The same instance may run more than once, so text left by an earlier run is cleared
        // first.
        _sbMsg.setLength(0);

        // False means one group's type could not be read; its error text is already in _sbMsg.
        if(!_initHotSpareRAIDGroups()){
           _ruleMsg = _sbMsg.toString();
           return 3;
        }

        return _checkForActiveHotSparesAndFault();
        }
        catch(Exception e){
            _logger.error("Exception occurred: " + e);
            _sbMsg.append(_rscMgr.getString("HOTSPARE_HC_CHECK_INTERNAL_ERROR"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }
    }


    public boolean isRuleValid(RuleMgr theMgr, Node ruleNode) {

        //Get min and max management server rev from the rule file
        String sMinRev = RuleHelper.getValue(ruleNode,"minMgmtServerRev");
        String sMaxRev = RuleHelper.getValue(ruleNode,"maxMgmtServerRev");

        String sMgmtSvrRev = theMgr.getRuleHelper().getMgmtServerRev();

        if(sMgmtSvrRev == null || sMgmtSvrRev.length() == 0){
            _logger.error("Cannot retrieve management server reversion");
            return false;
        }

        //return false if the current management server rev is not within the range of min and max revs
        return (theMgr.getRuleHelper().isRevSupported(sMgmtSvrRev, sMinRev, sMaxRev));
    }

   
    private boolean _initHotSpareRAIDGroups(){
        _hotSpareRAIDGroups = new ArrayList();

        //We only need the RAIDType attribute on each RAID group,
        //to distinguish whether the RAID group is a hot spare RAID group or not.
        String[] properties = new String[]{ "RAIDType" };

        INaviObject[] raid_groups = CIMAPI.NaviValuesToNaviObjects
            (CIMAPI.getInstance().enumerateInstances("EV_RAIDGroup", properties));

         if( raid_groups == null ){
            //no RAID groups configured, just return
            return true;
        }

        //loop through each RAID group and check if it is a hotspare RAID gp.
        //If so store it in our ArrayList.
        for(int i = 0; i < raid_groups.length; i++){
            JEV_RAIDGroup jEV_RAIDGroup = new JEV_RAIDGroup(raid_groups[i]);
            try {
                // Only bit 0x20 of RAIDType is tested and other bits are ignored. For example,
                // 0x21 qualifies and 0x01 does not.
                if ((jEV_RAIDGroup.RAIDType() & 0x20 ) == 0x20){
                    _hotSpareRAIDGroups.add(jEV_RAIDGroup);
                }
                
            }catch(Exception e){
                // One unreadable group ends the scan with false, so the rule fails without
                // checking any disk.
                _logger.error("Unable to get RAID Type for the RAID group: " + e);
                _sbMsg.append(_rscMgr.getString("HOTSPARE_HC_CHECK_INTERNAL_ERROR"));
                return false;
            }
        }

        return true;
    }


    private int _checkForActiveHotSparesAndFault(){
        //Check if there no hotspares configured
        if(_hotSpareRAIDGroups.size() == 0){
            //No hotsparing configured. Pass...
            _ruleMsg = _rscMgr.getString("HOTSPARE_HC_CHECK_NO_HOTSPARES");
            // Also reached when no RAID groups exist, since a null enumeration leaves the list
            // empty.
            return 2;
        }

        //go through each RAID group and its disks. Then fail the rule if one is FAULTED

        JEV_DiskDevice hotSpareDiskDevices[]  ;
        
        int activeDiskExist = 0;
        int faultedDiskExist = 0;

        ArrayList activeDiskNames = new ArrayList();
        ArrayList faultedDiskNames = new ArrayList();

        String[] properties = new String[]{"IsHotSpareActive","Name", "IsFaulted","IsEmpty","IsRemoved"};

        for(int i = 0; i < _hotSpareRAIDGroups.size(); i++){

            //Enumerate associated property values or associated disks
            hotSpareDiskDevices = ((JEV_RAIDGroup)_hotSpareRAIDGroups.get(i)).EV_HasDisk(properties);

            // A hot spare group that reports no disks counts as an internal error, not a pass.
            if(hotSpareDiskDevices==null || hotSpareDiskDevices.length ==0){
                _logger.error("Unable to get disks in Hot spare RAID group");
                _sbMsg.append(_rscMgr.getString("HOTSPARE_CHECK_INTERNAL_ERROR"));
                _ruleMsg = _sbMsg.toString();
                return 3;
            }

            for(int j = 0; j < hotSpareDiskDevices.length; j++){

                try{
                    //Check if any of the disks are HOTSPARE_ACTIVE or FAULTED
                    if(hotSpareDiskDevices[j].IsFaulted()||hotSpareDiskDevices[j].IsEmpty()||hotSpareDiskDevices[j].IsRemoved())
					{
                        // Empty and removed disks are reported together with faulted ones.
                        faultedDiskNames.add(hotSpareDiskDevices[j].Name());
                        faultedDiskExist = 1;
                    }

                    // This is tested separately from the fault test, so one disk can appear in
                    // both the faulted and the active list.
                    if(hotSpareDiskDevices[j].IsHotSpareActive()){
                        activeDiskNames.add(hotSpareDiskDevices[j].Name());
                        activeDiskExist = 1;
                    }

                }catch(Exception e){

                    _logger.error("Unable fetch disk properties: " + e);
                    _sbMsg.append(_rscMgr.getString("HOTSPARE_HC_CHECK_INTERNAL_ERROR"));
                    _ruleMsg = _sbMsg.toString();
                    // One unreadable disk ends the check, and names gathered so far are not
                    // reported.
                    return 3;
                }
            }
        }

        //Fail rule if one or more disks are faulted or hot spare active
        if(activeDiskExist == 0 && faultedDiskExist == 0){
            _ruleMsg = _rscMgr.getString("HOTSPARE_HC_CHECK_PASSED");
            return 2;
        }

        _buildRuleFailureMessage(activeDiskNames, faultedDiskNames);
        _logger.debug(_sbMsg.toString());

        _ruleMsg = _sbMsg.toString();
        return 3;
    }


    /**
     * Each list is chained through the ELEMENT template. Every pass formats the text built so far
     * with {0} as the next name and {1} as the template that follows it: ELEMENT, or END for the
     * last name. With names A and B, pass one gives A's entry followed by a fresh ELEMENT pattern,
     * and pass two fills that pattern with B and END. This works only if the templates put {1}
     * after {0}. Because the whole accumulated text is parsed again on each pass, a brace or
     * single quote in a name would be read as pattern syntax.
     */
    private void _buildRuleFailureMessage(ArrayList activeDiskNames, ArrayList faultedDiskNames){

        //This is for building the html format disk list for disk(s) in HOTSPARED_ACTIVE status
        String diskListTemp_comma = _rscMgr.getString("HOTSPARE_HC_DISK_LIST_ELEMENT");
        String diskListTemp_noComma = _rscMgr.getString("HOTSPARE_HC_DISK_LIST_END");

        String[] diskList = new String[2];

        //Now append all disk info from active disk array list to this string buffer for html format
        if (!activeDiskNames.isEmpty()){

            String tmpMsg = diskListTemp_comma;

           for (int i = 0; i < activeDiskNames.size(); i++) {
                diskList[0] = (String) activeDiskNames.get(i);
                diskList[1] = (i == activeDiskNames.size() - 1) ? diskListTemp_noComma : diskListTemp_comma;
                tmpMsg = MessageFormat.format(tmpMsg, diskList);
           }


            // The outer template takes the finished list as its only argument, {0}.
            diskList = new String[1];
            diskList[0] = tmpMsg;
            String active_failed = MessageFormat.format(_rscMgr.getString("HOTSPARE_HC_CHECK_ACTIVE_FAILED"), diskList);
            _sbMsg.append(active_failed);
        }

        //This is for building the html format disk list for disk(s) that are FAULTED
        //Now append all disk info from faulted disk array list to this string buffer for html format
        if (!faultedDiskNames.isEmpty()){

            // The divider is added before the faulted list even when no active list comes before
            // it.
            _sbMsg.append(_rscMgr.getString("HOTSPARE_HC_DIVISION"));
            String tmpMsg = diskListTemp_comma;
            // Recreated because the active block may have left diskList with a single slot.
            diskList = new String[2];
            for (int i = 0; i < faultedDiskNames.size(); i++) {
                diskList[0] = (String)faultedDiskNames.get(i);
                diskList[1] = (i == faultedDiskNames.size() - 1) ? diskListTemp_noComma : diskListTemp_comma;
                tmpMsg = MessageFormat.format(tmpMsg, diskList);
            }

            diskList = new String[1];
            diskList[0] = tmpMsg;
            String faulted_failed = MessageFormat.format(_rscMgr.getString("HOTSPARE_HC_CHECK_FAULTED_FAILED"), diskList);
            _sbMsg.append(faulted_failed);
        }
    }


    public String getRuleMsg() {
        return _ruleMsg;
    }

}
