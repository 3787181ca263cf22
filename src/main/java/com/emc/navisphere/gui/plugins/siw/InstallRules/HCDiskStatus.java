package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class HCDiskStatus implements IRule
{

    private RulesRscMgr	_rscMgr = null;
    private RuleHelper	_ruleHelper = null;
    private String		_ruleMsg = "";
    private StringBuffer _sbMsg = new StringBuffer("");
    
    public  HCDiskStatus()   { }

    /**
     * Check is there any disk in state: 'equalizing', 'rebuilding', 'formatting', 'powering up'
     * 'binding'
     * 
     * @param mgr
     * @param rndoc
     * @return int
     */
    public int runRule(RuleMgr mgr, org.w3c.dom.Node rndoc)
    {
        try {
            _ruleHelper = mgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            // The buffer is an instance field, so it is cleared before each run to keep earlier
            // text out of this run's message.
            _sbMsg.setLength(0);
            if (_hasDiskInTransition()) {
                _ruleMsg = _sbMsg.toString();
                return 3;
            }
            _ruleMsg = _rscMgr.getString("DISK_STATUS_HC_CHECK_PASSED");
            return 2;

        } catch (Exception e) {
            JNfxLog.ERROR("Exception: " + e.toString(), "HCDiskStatus.runRule()");
			// Lists already appended for earlier states stay in front of the internal-error text.
			_sbMsg.append(_rscMgr.getString("DISK_STATUS_HC_INTERNAL_ERROR"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }
    }

    /***
     * The purpose of this rule is to verify that all disks
     * are not in transition states; it is always valid
     * 
     * @param mgr
     * @param rndoc
     * @return boolean
     */
    public  boolean	    isRuleValid(RuleMgr mgr, Node rndoc)    {  return true;  }

    /**
     * Get message associated with result of this Rule Sate
     * @return String
     */
    public  String      getRuleMsg()    {   return _ruleMsg;    }
    
    /**
     * @return true if there disk is in transition
     * @throws Exception
     */
	private boolean	    _hasDiskInTransition() throws Exception
	{
		// These are the only two disk properties this rule reads.
		String []			arrDiskPrp = {"Name", "DiskState"};
		JEV_SPSubsystem		spSubsystem;
		JEV_DiskDevice[]	arrDisks = null;
		boolean				bEqualizing = false, bRebuilding = false, bFormatting = false,
		                    bPoweringUp = false, bBinding = false;

        spSubsystem = _ruleHelper.getSPSubsystem();
        if (spSubsystem == null) {
            _sbMsg.append(_rscMgr.getString("DISK_STATUS_HC_INTERNAL_ERROR"));
            return true;
        }
		arrDisks = spSubsystem.EV_HasAllDisks(arrDiskPrp);
		// No disks at all is reported as a failure, not a pass.
		if ((arrDisks == null) || (arrDisks.length == 0)) {
			JNfxLog.ERROR("No disk found", "HCDiskStatus._hasDiskInTransition()");
			_sbMsg.append(_rscMgr.getString("DISK_STATUS_HC_INTERNAL_ERROR"));
			return true;
		}

		// disk state codes: 11 equalizing, 6 rebuilding, 9 formatting, 3 powering up, 8 binding
		bEqualizing = _checkDiskState(arrDisks,
				11L, _rscMgr.getString("DISK_STATUS_HC_EQUALIZING"));
		bRebuilding = _checkDiskState(arrDisks,
				6L, _rscMgr.getString("DISK_STATUS_HC_REBUILDING"));
		bFormatting = _checkDiskState(arrDisks,
				9L, _rscMgr.getString("DISK_STATUS_HC_FORMATTING"));
		bPoweringUp = _checkDiskState(arrDisks,
				3L, _rscMgr.getString("DISK_STATUS_HC_POWERING_UP"));
		bBinding = _checkDiskState(arrDisks,
				8L, _rscMgr.getString("DISK_STATUS_HC_BINDING"));

		// The results are combined only after all five checks have run. This lets every matching
		// state append its own list of disks, instead of stopping at the first match.
		return (bEqualizing || bRebuilding || bFormatting || bPoweringUp || bBinding);

	}

	/**
	 * Check each disk and get its state
	 * 
	 * @param spDisks (JEV_DiskDevice[])
	 * @param state (long)
	 * @param msg the rule failure message format
	 * @return true if disk is state
	 * @throws Exception
	 */
	private boolean	    _checkDiskState(JEV_DiskDevice[] spDisks, long state, String msg) throws Exception
	{

		JEV_DiskDevice		disk;
		ArrayList           arrDisks = new ArrayList();
		boolean				result = false;

		for (int i = 0; i < spDisks.length; i++) {
			disk = spDisks[i];
			try {
                if (disk.DiskState() == state) {
                    arrDisks.add(disk.Name());
                    result = true;
                }
			}
			catch (Exception e) {
				JNfxLog.ERROR("Exception get disk properties: " + e.toString(), "HCDiskStatus._checkDiskState()");
				// One disk whose state cannot be read aborts the whole rule. runRule then adds the
				// internal-error text after any lists built for earlier states.
				throw e;
			}
		}
		
		// Only non-empty lists are formatted, because the builder needs at least one name.
		if(false == arrDisks.isEmpty()){
			_buildRuleFailureMessage(arrDisks, msg);
		}
		return result;
	}


	/**
	 * @param aList disk names
	 * @param ruleFailMsg the rule failure message format
	 * appends the message to the sb member
	 * returns void
	 */
	private void	    _buildRuleFailureMessage(ArrayList aList, String ruleFailMsg)
	{

		// This uses the same list-format keys and nesting as HCDiskFaults. Each pass fills {0}
		// with a name and {1} with the next pattern, and the last pass places the end text
		// unformatted.
		String listElement = _rscMgr.getString("DISK_FAULTS_HC_DISK_LIST_ELEMENT");
		String listEnd = _rscMgr.getString("DISK_FAULTS_HC_DISK_LIST_END");
	    String tmpList = listElement;
	    Object [] objs = new Object[2];	    
		for (int i = 0; i < aList.size(); i++) {
			objs[0] = aList.get(i);
			objs[1] = (i == (aList.size() - 1))?listEnd:listElement;
			tmpList = MessageFormat.format(tmpList, objs);			
		}
		
		ruleFailMsg = MessageFormat.format(ruleFailMsg, tmpList);
		_sbMsg.append(ruleFailMsg);
	}
	
}
