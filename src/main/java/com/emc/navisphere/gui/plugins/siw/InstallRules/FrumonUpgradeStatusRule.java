package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.logging.JNfxLog;
import com.emc.navisphere.service.svccommon.frumon.common.FrumonUpdateStatusException;
import com.emc.navisphere.service.svccommon.frumon.service.FrumonUpdateStatusManager;
import com.emc.navisphere.service.svccommon.frumon.service.IFrumonStatusManager;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;

import org.w3c.dom.Node;

/**
 * Fails with 3 while a FRUMON upgrade is in progress and passes with 2 otherwise. It returns 4
 * when the status cannot be determined.
 */
public class FrumonUpgradeStatusRule implements IRule {

	private final String CLASS_NAME = getClass().getName();
	
	//instance variables
	private IFrumonStatusManager _frumonMgr = null;
	private RulesRscMgr _rscMgr = null;
	private RuleHelper _ruleHelper = null;	
	private String _ruleMsg = "";

	/**
	 * Default constructor
	 */
	public FrumonUpgradeStatusRule() {
	}	
	
	/**
	 * This method runs the rule.
	 *
	 * @param ruleMgr
	 * @param node
	 * @return int the status
	 */
	public int runRule(RuleMgr ruleMgr, Node node){
		int status;
		_ruleHelper = ruleMgr.getRuleHelper();
		_rscMgr = _ruleHelper.getSIWRulesRscMgr();

		status = _runRule();
        
		return(status);		
	}	
	
	/**
	 * This method runs the rule
	 *
	 * @return int the rule status: 2 pass, 3 fail, 4 incomplete
	 */
	private int _runRule() {
		int status = 2;
		String logSource = CLASS_NAME + ".runRule() ";
		try {        
			// Only FrumonUpdateStatusException is mapped to status 4. Any other exception leaves
			// runRule uncaught.
			_frumonMgr = FrumonUpdateStatusManager.createFrumonUpdateStatusManager(_ruleHelper.getSubsystem());
			
			//see if there is a FRUMON upgrade in progress
			if( _frumonMgr.isFrumonUpgradeInProgress(false, false) ) {
				status = 3;
				_ruleMsg = _rscMgr.getString("FRUMON_UPDATE_STATUS_FAILED");
			} else {
				status = 2;
				_ruleMsg = _rscMgr.getString("FRUMON_UPDATE_STATUS_PASS");				
			}
		} catch(FrumonUpdateStatusException ex) {
			JNfxLog.ERROR("Unable to determine if there is FRUMON Upgrade in progress", logSource);
			status = 4;
			String errStr = _rscMgr.getString("FRUMON_UPDATE_STATUS_UNABLE_DETERMINED");
			// The provider name fills {0} in the UNABLE_DETERMINED message.
			String arg = RegCustomdata.getInstance().getServiceProviderName();
			_ruleMsg = MessageFormat.format(errStr, arg);			
		} //end catch FrumonUpdateStatusException

		return(status);
	} //end _runRule

	/**
	 * This method checks the validity of the rule.
	 *
	 * @param ruleMgr  the rule manager
	 * @param node     the rule node
	 */
	public boolean isRuleValid( RuleMgr ruleMgr, Node node ){
		// This does not set _rscMgr or _ruleMsg, so getRuleMsg returns "" until runRule has run.
		_ruleHelper = ruleMgr.getRuleHelper();
		return( RuleUtilities.getInstance(_ruleHelper).isRuleValid(node) );
	}

	/**
	 * @return _ruleMsg the rule message.
	 */
	public String getRuleMsg(){
		return(_ruleMsg);
	}
	
} //end class
