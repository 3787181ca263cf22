/*
 * Checks that a given login name has no active session on either storage processor, after first
 * ruling out a running SP Collect and an unfinished NDU. isRuleValid admits the rule only when
 * rebootless NDU is allowed, the manager is in engineering mode and the generic node checks pass.
 * runRule works in a fixed order: optional skip, secure-URL lookup, SP Collect status per SP, NDU
 * status, then the active-session query through NDUShell. It returns at the first stage that
 * decides the outcome, with 2 for pass, 3 for a blocking condition and 4 when the check is skipped
 * or cannot finish. getRuleMsg returns the message from the last run.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.common.SIWUtility;
import com.emc.navisphere.gui.plugins.siw.common.SpCollectUtility;
import com.emc.navisphere.gui.plugins.siw.ndushell.ActiveSessionCheckResult;
import com.emc.navisphere.gui.plugins.siw.ndushell.NDUShell;
import com.emc.navisphere.gui.plugins.siw.ndushell.NDUShellException;
import com.emc.navisphere.gui.plugins.siw.ndushell.NDUShellUtility;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class ActiveLoginRule implements IRule {
    //	instance data
    private RulesRscMgr _rscMgr = null;
    private String _ruleMsg = null;
    /**
     * Login name searched for in each SP's active-session user list; it also fills the second
     * placeholder of the action text.
     */
    private static final String CHECKED_USER = "clariion1992";
    
    private IFxCoreLogger _logger;
    public ActiveLoginRule()
    {
        FxCoreLogManager.getInstance();
        _logger = FxCoreLogManager.getCoreLogger(getClass().getName());
    }
    
    /**
     * Return TRUE if rule is valid for this environment.
     * Return FALSE if rule is inappropriate for current environment.
     */
    public boolean isRuleValid(RuleMgr mgr, Node node) {
        RuleHelper ruleHelper = mgr.getRuleHelper();
        // Returning false here skips the rule before the engineering-mode and node checks are
        // consulted.
        if(!ruleHelper.getAllowRebootlessNDU())
        {
            _logger.warning("User doesn't allow rebootless NDU. Skip running");
            return false;
        }
        
	boolean bRuleIsValid = false;
	// validate the rule generally first
	RuleUtilities rc = RuleUtilities.getInstance(ruleHelper);
	bRuleIsValid = mgr.getEngMode() && rc.isRuleValid(node);
	return bRuleIsValid;
    }

    public int runRule(RuleMgr mgr, Node node)  {
        RuleHelper ruleHelper = mgr.getRuleHelper();
	JEV_Subsystem ss = ruleHelper.getSubsystem();
	_rscMgr = ruleHelper.getSIWRulesRscMgr();
	// Default result for the skip path and every internal-error return; only the SP Collect, NDU
	// and login-failure paths return 3, and only the pass path returns 2.
	int ret = 4;

	// When the node's skipCheck value is true, no status is queried; the message lists the manual
	// action for SPA and then SPB, each formatted with the SP tag and the checked user.
	if (RuleHelper.getValueAsBoolean(node, "skipCheck", false)) {
	    StringBuilder sb = new StringBuilder(_rscMgr.getString("ACTIVE_LOGIN_CHECK_WARN_MANUAL_INSTRUCTION"));
	    MessageFormat mf = new MessageFormat(_rscMgr.getString("ACTIVE_LOGIN_CHECK_ACTION"));
	    sb.append(mf.format(new Object[]{_rscMgr.getString("SPA_TAG"), CHECKED_USER}));
	    sb.append(mf.format(new Object[]{_rscMgr.getString("SPB_TAG"), CHECKED_USER}));
	    _ruleMsg = sb.toString();
	    return ret;
	}

	// Internal error designated for Level 4
	INaviObject obj = null;
	if ((obj = ss.getNaviObject()) == null) {
	    _logger.error("Cannot get NaviObject for subSystem");
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_INTERNAL_ERROR");
	    return ret;
	}
		
	// The map is keyed by SP, and each value is a List whose first element is used as that SP's
	// secure URL.
	Map secureURLsMap = SIWUtility.getCimonSecureURLsMap(obj);
	if ((secureURLsMap == null) || (secureURLsMap.isEmpty())) {
	    _logger.error("Cannot get secure URL for SPA");
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_INTERNAL_ERROR");
	    return ret;
	}
	// SPA's URL is required and its absence is an internal error, while a missing or empty SPB
	// list just leaves spbSecureURL null, so SPB is not queried.
	if ((secureURLsMap.get(SIWUtility.SP.SPA) == null) || (((List)secureURLsMap.get(SIWUtility.SP.SPA)).isEmpty())) {
	    _logger.error("Cannot get secure URL for SPA");
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_INTERNAL_ERROR");
	    return ret;
	}
	String spaSecureURL = (String)((List)secureURLsMap.get(SIWUtility.SP.SPA)).get(0);
	// SPB URL may not be available
	String spbSecureURL = null;
	if ((secureURLsMap.get(SIWUtility.SP.SPB) != null) && 
	    (!((List)secureURLsMap.get(SIWUtility.SP.SPB)).isEmpty())) {
	    spbSecureURL = (String)((List)secureURLsMap.get(SIWUtility.SP.SPB)).get(0);
	}
	// --------------------------------------
	// SPCollect check
	// --------------------------------------
	boolean spaCollectRunning = false;
	boolean spbCollectRunning = false;
	// An exception from either SP Collect query aborts with the internal-error result, so a
	// failure on SPB discards a result already read for SPA.
	try {
	    // Check SP Collect running status for SPA
	    spaCollectRunning = SpCollectUtility.isSPCollectRunning(spaSecureURL);
	    // Check SP Collect running status for SPB
	    if(spbSecureURL != null)
	    {
		spbCollectRunning = SpCollectUtility.isSPCollectRunning(spbSecureURL); 
	    }
	} catch(Exception ex) {
	    _logger.exception("Exception when checking SP Collect status because ", ex);
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_INTERNAL_ERROR");
	    return ret;	    
	}
	// ----------------------------------
	// Perform the SP Collect check first
	// ----------------------------------
	if(spaCollectRunning && spbCollectRunning)
	{
	    // Both SP collect are running
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_FAILED_SPCOLLECT_TWO");
	    return 3;	    						
	}
	else if(spaCollectRunning || spbCollectRunning)
	{
	    // spA or spB SP Collect running
	    MessageFormat mf = new MessageFormat(_rscMgr.getString("ACTIVE_LOGIN_CHECK_FAILED_SPCOLLECT_SINGLE"));
	    // With exactly one SP running a collect, the single-SP text names it: SPA_TAG when SPA is
	    // running, otherwise SPB_TAG.
	    _ruleMsg = mf.format(new Object[] { spaCollectRunning ? 
			                                    _rscMgr.getString("SPA_TAG") : _rscMgr.getString("SPB_TAG") });
	    return 3;	    						
	}

	// --------------------------------------------------------------
	//  Next, check the NDU status
	// --------------------------------------------------------------
	boolean inProgressNDU = true;
	try { 
	    // NDU counts as in progress whenever isNDUDone returns false; a query exception returns
	    // the internal-error result before this value is read.
	    inProgressNDU = !NDUShellUtility.isNDUDone(ruleHelper.getSubsystem());
	} catch (NDUShellException n) {
	    _logger.error("Exception when getting NDU status because " + n.getMessage());
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_INTERNAL_ERROR");
	    return ret;
	}
	
	if (inProgressNDU) {
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_FAILED_IN_PROGRESS_NDU");
	    return 3;
	}

	// ----------------------------------
	// The user does not have SPCollect 
	// running and NDU is not in 
	// progress, so continue with
	// active login checks.
	// ----------------------------------
	NDUShell shell = null;
	ActiveSessionCheckResult[] results = null;
	try {
	    shell = new NDUShell(ruleHelper.getSubsystem());
	    results = shell.getActiveLoginStatus();
	} catch (NDUShellException ne) {
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_INTERNAL_ERROR");
	    _logger.exception(ne);
	    return ret;
	}

	// The session results are read by position, index 0 for SPA and 1 for SPB, so fewer than two
	// results cannot be evaluated and give the internal-error result.
	if ((results == null) || (results.length < 2)) {
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_INTERNAL_ERROR");
	    return ret;
	}

	// Both per-SP checks must have succeeded, otherwise the else branch sets the internal-error
	// message and the default 4 is returned. An SP with an active session fails only if its user
	// list contains the checked login, so sessions of other users still pass.
	if (results[0].isCheckSuccess() && results[1].isCheckSuccess()) {
	    boolean canContinueA = true;
	    if (results[0].hasActiveSession()) {
		List users = results[0].getLoggedUser();
		if ((users != null) && (users.contains(CHECKED_USER))) {
		    // found the 'clariion' user
		    canContinueA = false;
		}
	    }
					
	    boolean canContinueB = true;
	    if (results[1].hasActiveSession()) {
		List users = results[1].getLoggedUser();
		if ((users != null) && (users.contains(CHECKED_USER))) {
		    // found the 'clariion' user
		    canContinueB = false;
		}
	    }
					
	    if (canContinueA && canContinueB) {
		ret = 2;
		_ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_PASSED");
	    } else {
		ret = 3;
		// In engineering mode the failure text is followed by one action line per failing SP;
		// otherwise the non-engineering message is filled with the service provider name.
		if(mgr.getEngMode())
		{				    
		    StringBuilder sb = new StringBuilder(_rscMgr.getString("ACTIVE_LOGIN_CHECK_FAILED"));
		    MessageFormat mf = new MessageFormat(_rscMgr.getString("ACTIVE_LOGIN_CHECK_ACTION"));
		    if (!canContinueA) { 
			// failed on SPA
			sb.append(mf.format(new Object[]{_rscMgr.getString("SPA_TAG"), CHECKED_USER}));
		    }
		    if (!canContinueB) { // failed on SPB
			sb.append(mf.format(new Object[]{_rscMgr.getString("SPB_TAG"), CHECKED_USER}));
		    }
		    _ruleMsg = sb.toString();
		}
		else
		{
		    String message = _rscMgr.getString("ACTIVE_LOGIN_CHECK_FAILED_NOENG");
		    String serviceProviderName = RegCustomdata.getInstance().getServiceProviderName();
		    _ruleMsg = MessageFormat.format(message, new Object[]
							{serviceProviderName});
		}
	    }
	} else {
	    _ruleMsg = _rscMgr.getString("ACTIVE_LOGIN_CHECK_INTERNAL_ERROR");
	}
		
	return ret;
    }

    public String getRuleMsg() {
	return _ruleMsg;
    }
}
