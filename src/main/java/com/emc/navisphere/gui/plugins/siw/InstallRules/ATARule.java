/*
 * Checks whether any disk in the storage subsystem is an ATA drive and reports the result through
 * the rule-engine interface. runRule reads the DriveType property of every disk fetched from the
 * SP subsystem, converts it, and stops at the first disk whose converted type is 1. getRuleMsg
 * returns the localized message that runRule left in a field, so it is meaningful only after
 * runRule has run.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.logging.JNfxLog;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;

import org.w3c.dom.Node;

public class ATARule implements IRule {
    //	instance data
    private RuleHelper _ruleHelper = null;
    private JEV_SPSubsystem _spSubsystem = null;
    private RulesRscMgr _rscMgr = null;
    private String _ruleMsg = null;
    /**
     * Set only when a disk converts to type 1; read after the loop to choose between the pass and
     * fail branches.
     */
    private boolean _bATADrivesPresent = false;


    /**
     * Return TRUE if rule is valid for this environment.
     * Return FALSE if rule is inappropriate for current environment.
     */
    public boolean isRuleValid(RuleMgr mgr, Node node) {
	_ruleHelper = mgr.getRuleHelper();
	RuleUtilities rc = RuleUtilities.getInstance(_ruleHelper);

	return rc.isRuleValid(node);
    }

    public int runRule(RuleMgr mgr, Node node)  {		   					
	_ruleHelper = mgr.getRuleHelper();
	_spSubsystem = _ruleHelper.getSPSubsystem();
	_rscMgr = _ruleHelper.getSIWRulesRscMgr();
	int ret;

	// Preset to the internal-error text so that each early return of 3 below leaves that message
	// for getRuleMsg.
	_ruleMsg = _rscMgr.getString("ATA_CHECK_INTERNAL_ERROR");

	String[] properties = { "DriveType" };
	JEV_DiskDevice[] disks = null;
	// Only the DriveType property is requested for each disk; a null or empty array is logged and
	// returns 3.
	disks = _spSubsystem.EV_HasAllDisks(properties);
	if ((disks == null) || (disks.length == 0)) {
	    JNfxLog.ERROR("No disk found","ATARule.runRule()");
	    return 3;
	}

	for (int i=0; i<disks.length; i++) {
	    int diskDriveType=0;
	    try  {
		// Any exception along this call chain, including a missing property, aborts the whole
		// check with 3 instead of skipping the disk.
		diskDriveType = disks[i].getNaviObject().getPropertyByName("DriveType").getValue().getAsInt();
	    }
	    catch(Exception e) {
		JNfxLog.ERROR(
			      "Exception detected obtaining property DriveType in class EV_DiskDevice", 
			      "ATARule.runRule()");
		return 3;
	    }
	    // 1 is defined for ATA drives.
	    long retVal = 0L;
	    try  {
		retVal = disks[i].DiskDriveTypeConvert(diskDriveType);
	    }
	    catch(Exception e) {
		JNfxLog.ERROR("Exception while getting disk properties: "+e.toString(),"ATARule.runRule()");
		return 3;
	    }
	    if (retVal == 1L) { // found at least one ATA drive, stop here
		_bATADrivesPresent = true;
		break;
	    }
	}


	// A found ATA drive returns 3 with the failure text, whose {0} placeholder is filled with the
	// service provider name; if no disk is ATA, the rule returns 2 with the pass text.
	if (_bATADrivesPresent) {
	    ret = 3;
	    _ruleMsg = _rscMgr.getString("ATA_CHECK_FAILED");
	    String customName = RegCustomdata.getInstance().getServiceProviderName();
	    _ruleMsg = MessageFormat.format(_ruleMsg,new Object[] {customName});
	} else {
	    ret = 2;
	    _ruleMsg = _rscMgr.getString("ATA_CHECK_PASSED");
	}
			
	return ret;
    }

    public String getRuleMsg() {
	return _ruleMsg;
    }
}
