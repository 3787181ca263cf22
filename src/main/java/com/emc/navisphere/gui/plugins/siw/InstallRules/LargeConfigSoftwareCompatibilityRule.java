/*
 * Decides whether a storage system's configuration is supported by checking it against size limits
 * and minimum software revisions. runRule passes and returns 2 when both the LUN count and the
 * disk count are within 240. Failing that, it passes when both the FLARE revision and the
 * Management Server revision meet the minimums read from the rule's XML node. The helper checks
 * share _ruleMsg: a helper that hits an error stores the internal-error message there, and runRule
 * reports it instead of the not-supported message. getRuleMsg returns whatever runRule last left
 * in that field.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_LUN;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;

import org.w3c.dom.Node;

public class LargeConfigSoftwareCompatibilityRule implements IRule {
	private RuleHelper _ruleHelper = null;
	private RulesRscMgr _rscMgr = null;
	private Node _node = null;
	/**
	 * Message for the last runRule call; it is reset to the passed text at the start of each run
	 * and overwritten by helpers on internal errors.
	 */
	private String _ruleMsg = null;
	private JEV_SPSubsystem _spSubsystem = null;
    private RuleUtilities _ruleUtility = null;
    private IFxCoreLogger _logger;

    public LargeConfigSoftwareCompatibilityRule() {
        // make sure the log manager is initialized before getting a logger
        FxCoreLogManager.getInstance();
        _logger = FxCoreLogManager.getCoreLogger(this.getClass().getName());
    }

    public int runRule(RuleMgr rulemgr, Node node) {
    	_ruleHelper = rulemgr.getRuleHelper();
    	_rscMgr = _ruleHelper.getSIWRulesRscMgr();
    	_spSubsystem = _ruleHelper.getSPSubsystem();
    	_node = node;
    	_ruleMsg = _rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_PASSED");
    	_ruleUtility = RuleUtilities.getInstance(_ruleHelper);
    	try {
    		// Short-circuit order matters here. When both limits hold, the revision checks never
    		// run, and the disk count is only fetched when the LUN count is within limit. A
    		// helper's internal-error message can be left behind even when the other branch later
    		// passes, which is why the passing branch sets the message again.
    		if ((_withinMaxLunNumber() && _withinMaxDiskNumber()) || (_checkFlareRev() && _checkMgmtServRev()))
    		{
    			_ruleMsg = _rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_PASSED");
    			return 2;
    		}
    		else 
    		{
    			// A helper already stored the internal-error text, so that message is kept and the
    			// not-supported text is skipped. For example, if fetching the disks throws and the
    			// FLARE revision is too old, the result is 3 with the internal-error message.
    			if (_ruleMsg.equals(_rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_INTERNAL_ERROR")))
    				return 3;
    			_ruleMsg = _rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_CONFIG_NOT_SUPPORTED");
	    		// The service provider name from the registry custom data is filled into the
	    		// not-supported message pattern.
	    		String svcProviderName = RegCustomdata.getInstance().getServiceProviderName();
	    		_ruleMsg = MessageFormat.format(_ruleMsg, new String[] {
	    				svcProviderName }
	    		);
	    		return 3;    			
    		}
    	}
    	catch (Exception ex) {
    		// Any unexpected exception, including one from resource or registry lookups, ends in
    		// result 3 with the internal-error message.
    		_logger.error("Exception: " + ex.toString());
    		_ruleMsg = _rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_INTERNAL_ERROR");
    		return 3;
    	}
    }

   
    /**
     * Fails with the internal-error message when the node has no minMgmtSrvrRev value or the array
     * reports no Management Server revision; otherwise only a compareRevisions result of 2 counts
     * as too old.
     */
    private boolean _checkMgmtServRev() {	
    	String requiredMgmtSrvRev = RuleHelper.getValue(_node, "minMgmtSrvrRev");
    	if (requiredMgmtSrvRev == null || requiredMgmtSrvRev.length() == 0) {
    		_ruleMsg = _rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_INTERNAL_ERROR");
    		return false;
    	}
    	 
    	String mgmtServRev = _ruleHelper.getMgmtServerRev();
        if (mgmtServRev == null || mgmtServRev.length() == 0) { 
        	_logger.error("Cannot get the Management Server revision from the array");
            _ruleMsg = _rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_INTERNAL_ERROR");
            return false;
        }
        
        if (_ruleUtility.compareRevisions(mgmtServRev, requiredMgmtSrvRev) == 2)
        	return false;	
        else
        	return true;
    }
    
    /**
     * Follows the same pattern as the Management Server check, but the minimum comes from
     * minFlareRev and the actual revision from the subsystem's FLARE revision; only a comparison
     * result of 2 fails.
     */
    private boolean _checkFlareRev() {
    	String minFlareRev= RuleHelper.getValue(_node, "minFlareRev");
    	
    	String flareRev = RuleUtilities.getFLARErev(_spSubsystem.getNaviObject());
        if (flareRev == null || flareRev.length() == 0) { 
        	_logger.error("Cannot get the FLARE revision from the storage system ");
            _ruleMsg = _rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_INTERNAL_ERROR");
            return false;
         }   
        if (_ruleUtility.compareRevisions(flareRev, minFlareRev, true, true) == 2)
        	return false;	
        else
        	return true;
    }
    
    /**
     * Passes only when the disk list is non-null and holds at most 240 entries, so 240 disks pass
     * and 241 fail; a null list fails without setting an error message.
     */
    private boolean _withinMaxDiskNumber() {
    	JEV_DiskDevice[] diskDeviceList = null;
    	String[] attributeListForTest = { "Name"};
    	
    	try {
    		diskDeviceList = _spSubsystem.EV_HasAllDisks(attributeListForTest);
    	}catch (Exception ex)
    	{
    		_logger.error("Exception occurred: " + ex.toString());
    		_ruleMsg = _rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_INTERNAL_ERROR");
    		return false;
    	}
    	if (diskDeviceList == null || diskDeviceList.length > 240)
    	{
    		return false;
    	}
    	else
    		return true;
    }
    
    /**
     * Unlike the disk check, a null LUN list counts as within the limit; otherwise at most 240
     * LUNs pass. Only the LUNNumber attribute is requested, since just the count is used.
     */
    private boolean _withinMaxLunNumber() {
    	String[] attributeListForTest = { "LUNNumber"};
    	JEV_LUN[] lunDevices = null;
    	
    	try {
    		lunDevices = _spSubsystem.EV_HasLUN(attributeListForTest);
    	}
    	catch (Exception ex) 
    	{
    		_logger.error("Exception occurred: " + ex.toString());
    		_ruleMsg = _rscMgr.getString("LARGE_CONFIG_SOFTWARE_CHECK_INTERNAL_ERROR");
    		return false;
    	}
    	
    	if (lunDevices != null) {
    		if (lunDevices.length <= 240)
    			return true;
    		else
    			return false;
    	}
    	else
    		return true;
    }

    public String getRuleMsg() {
    	return _ruleMsg;
    }

    
    /**
     * Only refreshes the helper and utility references and defers the decision to RuleUtilities
     * for the node; the message is not touched.
     */
    public boolean isRuleValid(RuleMgr rulemgr, Node node) {
        _ruleHelper = rulemgr.getRuleHelper();
        _ruleUtility = RuleUtilities.getInstance(_ruleHelper);
        return _ruleUtility.isRuleValid(node);
    }
}
