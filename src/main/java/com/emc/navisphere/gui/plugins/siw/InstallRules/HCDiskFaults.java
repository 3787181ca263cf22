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

/**
 * Install check that fails when any disk reports removed or faulted. isRuleValid always admits it.
 */
public  class   HCDiskFaults implements IRule
{

    private RuleHelper  _ruleHelper = null;
    private RulesRscMgr _rscMgr = null;
    private String      _ruleMsg = null;
    private StringBuffer _sbMsg = new StringBuffer("");
    
    public HCDiskFaults()   {}


	/**
	 * THis method execute and determine for Install case condition if any disk is faulted or removed.
	 * It will return a state code  based on result of this test
	 * @param   mgr rule manager
	 * @param   node rule node
	 * @return  state (int)
	 */
    public int	    runRule(RuleMgr mgr, Node node)
    {
        try {
            _ruleHelper = mgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            // The buffer is an instance field, so it is cleared first. Otherwise text from an
            // earlier run on the same object would lead this run's message.
            _sbMsg.setLength(0);
            if (_isDiskFaults()) {
                _ruleMsg = _sbMsg.toString();
                return 3;
            }
            _ruleMsg = _rscMgr.getString("DISK_FAULTS_HC_CHECK_PASSED");
            return 2;

        } catch (Exception e) {
            JNfxLog.ERROR("Exception occurred: "+e.getMessage(), "HCDiskFaults.runRule()");
            // This appends to whatever the check had already collected, so partial failure text
            // may come before the internal-error text.
            _sbMsg.append(_rscMgr.getString("DISK_FAULTS_HC_INTERNAL_ERROR"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }
    }


	/**
	 * THis method return always true in this Rule case.
	 * @param   mgr rule manager
	 * @param   rndoc rule node
	 * @return  boolean
	 */
    public boolean	isRuleValid(RuleMgr mgr, Node rndoc)
    {
        return (true);
    }

	/**
	 * This method expects to Verify faulty disks
	 * @return  true if any disk is faulted or removed, or the disks cannot be read
	 */
	private boolean	    _isDiskFaults()
	{

		String          methodName = "HCDiskFaults._isDiskFaults()";
		JEV_DiskDevice[]	arrDisks = null;
		JEV_SPSubsystem		spSubsystem = null;
		ArrayList           arrFaultedDisks = new ArrayList();
		ArrayList           arrRemovedDisks = new ArrayList();
		boolean             gotFaultedDisks = false;
		boolean             gotRemovedDisks = false;
		
		try {
                spSubsystem = _ruleHelper.getSPSubsystem();
                if (spSubsystem == null) {
                    _sbMsg.append(_rscMgr.getString("DISK_FAULTS_HC_INTERNAL_ERROR"));
                    return true;
                }
				arrDisks = spSubsystem.GetAllDisks();
				// A missing or empty disk list counts as a failure, not a pass.
				if ((arrDisks == null) || (arrDisks.length == 0)) {
				    JNfxLog.ERROR("Cannot get disks object", methodName);
					_sbMsg.append(_rscMgr.getString("DISK_FAULTS_HC_INTERNAL_ERROR"));
					return true;
				}

				for (JEV_DiskDevice diskObj : arrDisks) {
					// Removed is tested first, so a disk that is both removed and faulted is
					// listed only as removed.
					if (diskObj.IsRemoved()){
						arrRemovedDisks.add(diskObj.Name());
						gotRemovedDisks = true;
					}else if (diskObj.IsFaulted()) {
						arrFaultedDisks.add(diskObj.Name());
						gotFaultedDisks = true;
					}
				}

				// Faulted text is appended before removed text, and both can appear in one
				// message.
				if (gotFaultedDisks){
		    		_buildRuleFailureMessage(arrFaultedDisks, _rscMgr.getString("DISK_FAULTS_HC_CHECK_FAULTED_FAILED"));
				}				
				if (gotRemovedDisks){
		    		_buildRuleFailureMessage(arrRemovedDisks, _rscMgr.getString("DISK_FAULTS_HC_CHECK_REMOVED_FAILED"));
				}				
							     
	    } catch (Exception e) {
			JNfxLog.ERROR("Exception Occured " + e.toString(), methodName);
			_sbMsg.append(_rscMgr.getString("DISK_FAULTS_HC_INTERNAL_ERROR"));
			return true;
	    }		
	    return gotFaultedDisks || gotRemovedDisks;
	}


	/**
	 * @param aList disk names
	 * @param ruleFailMsg the rule failure message format
	 * appends the message to the sb member
	 * returns void
	 */
	private void	    _buildRuleFailureMessage(ArrayList aList, String ruleFailMsg)
	{

		// The list is built by nesting. Each pass fills {0} with a name and {1} with the next
		// pattern, and the last pass inserts the end text, which is left as is. With an element
		// pattern "{0}, {1}" and end text ".", the names A and B give "A, {0}, {1}" and then "A,
		// B, .". Names already placed are parsed again on each later pass. The list must not be
		// empty, or the element pattern comes back unfilled.
		String listElement = _rscMgr.getString("DISK_FAULTS_HC_DISK_LIST_ELEMENT");
		String listEnd = _rscMgr.getString("DISK_FAULTS_HC_DISK_LIST_END");
	    String tmpList = listElement;
	    Object [] objs = new Object[2];	    
		for (int i = 0; i < aList.size(); i++) {
			objs[0] = aList.get(i);
			objs[1] = (i == (aList.size() - 1))?listEnd:listElement;
			tmpList = MessageFormat.format(tmpList, objs);			
		}
		
		// The finished list fills {0} of the failure pattern as plain text.
		ruleFailMsg = MessageFormat.format(ruleFailMsg, tmpList);
		_sbMsg.append(ruleFailMsg);
	}

    public  String      getRuleMsg()    {   return _ruleMsg;    }


}
