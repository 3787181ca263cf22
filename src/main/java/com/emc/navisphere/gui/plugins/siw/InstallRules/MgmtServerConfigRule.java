package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.util.NaviSecurityInformation;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.IRuleMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.PumpTaskMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.RuleMessageSection;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.AutoManageAction;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.HttpLoginSession;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.UpdateIntervalAction;
import com.emc.navisphere.gui.plugins.siw.common.SIWUtility;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Management server configuration rule. Checks the auto manage status and the
 * update interval on both SPs and recommends configuration changes when they
 * are not set as required for the software downloads.
 */
public class MgmtServerConfigRule implements IRule {
    
    /**
     * Internal enumeration denoting the result of 
     * auto manage status check.
     */
    private enum AutoManageCheckResult {
        /**
         * UNKNOWN means the auto manage query threw an exception, so the SP's state could not be
         * read.
         */
        ENABLED, DISABLED, UNKNOWN
    };
    
    /**
     * PASS means an interval of at least 300, FAIL means below 300, and UNKNOWN means reading the
     * interval threw an exception.
     */
    private enum UpdateIntervalCheckType {
        PASS, FAIL , UNKNOWN
    }
    
    // represent the update interval validation result.
    private static class UpdateIntervalCheckResult {
        // the invalid update interval value.
        private static final int INVALID_UPDATE_INTERVAL = -1;
        
        // update interval check type
        private UpdateIntervalCheckType _type;
        
        // update interval value
        private int _updateIntervalVal = INVALID_UPDATE_INTERVAL;
        
        /**
         * The value is stored as given, even for FAIL, so it can be shown to the user.
         */
        public UpdateIntervalCheckResult(
            UpdateIntervalCheckType type, int updateInterval){
            _type = type;
            _updateIntervalVal = updateInterval;
        }
        
        public int getUpdateIntervalVal() {
            return _updateIntervalVal;
        }
        
        public UpdateIntervalCheckType getType() {
            return _type;
        }
        
        /**
         * The -1 value is never displayed, because _assembleMsgForSp shows the unknown text for an
         * UNKNOWN result instead of a value.
         */
        public static final UpdateIntervalCheckResult createUnknownResult() {
            return new UpdateIntervalCheckResult(
                UpdateIntervalCheckType.UNKNOWN, INVALID_UPDATE_INTERVAL);
        }
       
    }

    
    // The RulesRscMgr object
    private RulesRscMgr _rscMgr = null;

    // The rule message assembled by runRule
    private String _ruleMsg = null;

    // The RuleHelper object
    private RuleHelper _ruleHelper = null;
    
    private IFxCoreLogger _logger;

    /**
     * Constructor
     */
    public MgmtServerConfigRule() {
        super();
        // get the core logger
        FxCoreLogManager lm = FxCoreLogManager.getInstance();
        _logger = lm.getCoreLogger(this.getClass().getName());
    }

    /**
     * @return the rule message
     */
    public String getRuleMsg() {
        return _ruleMsg;
    }
    
    /**
     * Validity depends only on the rule node; the SPs are not contacted until runRule.
     */
    @Override
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode) {
        RuleUtilities ruleUtilities = RuleUtilities.getInstance(ruleMgr.getRuleHelper());
        return ruleUtilities.isRuleValid(ruleNode);
    }

    
    /**
     * @return 2 if both SPs pass, 3 if recommendations are given, 4 if the result is unknown
     */
    @Override
    public int runRule(RuleMgr ruleMgr, Node ruleNode) {
        // Every branch below overwrites this, so -1 is never returned.
        int retVal = -1;

        // The formatter receives these in this order: check result, recommendation, note.
        RuleMessageSection checkResultSec = RuleMessageSection.createCheckResultSection();
        RuleMessageSection recommendationSec = RuleMessageSection.createRecommendationSection();
        RuleMessageSection noteSec = RuleMessageSection.createNoteSection();
        
        try {
            // These fields must be set before any helper runs, because _assembleMsgForSp reads
            // _rscMgr.
            _ruleHelper = ruleMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();

            // The map is keyed by SP, and each value is a list of URLs. Only the first URL of each
            // list is used below.
            Map spCimonSecureUrlMaps = SIWUtility.getCimonSecureURLsMap(ruleMgr.getSubsystemObj());

            // both SP urls are required
            if ((spCimonSecureUrlMaps.get(SIWUtility.SP.SPA) == null) ||
                    ((List) spCimonSecureUrlMaps.get(SIWUtility.SP.SPA)).isEmpty() ||
                    (spCimonSecureUrlMaps.get(SIWUtility.SP.SPB) == null) ||
                    ((List) spCimonSecureUrlMaps.get(SIWUtility.SP.SPB)).isEmpty()) {
            	// If either SP has no URL, the rule reports only the internal error and queries
            	// neither SP.
            	retVal = 4;
                checkResultSec.clearMessage();
                recommendationSec.clearMessage();
                checkResultSec.addMessage(_rscMgr.getString("MGMT_SERVER_CONFIG_INTERNAL_ERROR"));
                this._logger.error("Failed to get SP URL");
            } else {
                // create the http session login information.
                HttpLoginSession httpSpsession = _createHttpSetupLogin((String) ((List) spCimonSecureUrlMaps.get(SIWUtility.SP.SPA)).get(0));
                // get the SPA auto manage info and update interval info.
                AutoManageCheckResult autoCheckResultSPA = _checkAutoManage(httpSpsession);
                // Each SP is queried through its own session. The SPA session is replaced before
                // SPB is queried.
                UpdateIntervalCheckResult updateIntCheckResultSPA = _getUpdateInterval(httpSpsession);
                
                // create the http session login information.
                httpSpsession = _createHttpSetupLogin((String) ((List) spCimonSecureUrlMaps.get(SIWUtility.SP.SPB)).get(0));
                // get the SPB auto manage info and update interval info.
                AutoManageCheckResult autoCheckResultSPB = _checkAutoManage(httpSpsession);
                UpdateIntervalCheckResult updateIntCheckResultSPB = _getUpdateInterval(httpSpsession);
                
                
                // Each SP always gets a title line followed by exactly two status lines, even when
                // its state is unknown.
                checkResultSec.addMessage(_rscMgr.getString("MGMT_SERVER_CONFIG_CEHCK_HEAD"));
                // assemble the messages for SPA
                String spaTag = _rscMgr.getString("SPA_TAG");
                checkResultSec.addMessage(_rscMgr.getString("SPA_TITLE"));
                _assembleMsgForSp(autoCheckResultSPA, updateIntCheckResultSPA, spaTag, checkResultSec);
                // assemble the messages for SPB
                String spbTag = _rscMgr.getString("SPB_TAG");
                checkResultSec.addMessage(_rscMgr.getString("SPB_TITLE"));
                _assembleMsgForSp(autoCheckResultSPB, updateIntCheckResultSPB, spbTag, checkResultSec);
                
                // compose the check result.
                int spaCheckResult = _composeCheckResultForSp(autoCheckResultSPA, updateIntCheckResultSPA);
                // Both SPs at 2 gives 2. Any SP at 4 gives 4, even if the other SP needs a change.
                // Otherwise the result is 3; for example, SPA 2 and SPB 3 give 3.
                int spbCheckResult = _composeCheckResultForSp(autoCheckResultSPB, updateIntCheckResultSPB);
                // only tolerate the case both SPs have correct configuration.
                if (spaCheckResult == 2 && spbCheckResult == 2) {
                    // if everything passes, inform user the result is satisfied.
                    retVal = 2;
                    checkResultSec.addMessage(_rscMgr.getString("MGMT_SERVER_CONFIG_CEHCK_PASS"));
                }
                else if (spaCheckResult == 4 || spbCheckResult == 4) { 
                    // if anyone of them is unknown, then we will assume there is internal error. And unknown status for the rule.
                    retVal = 4;
                    recommendationSec.addMessage(_rscMgr.getString("MGMT_SERVER_CONFIG_UNKNOWN_MESSAGE"));
                }
                else {
                    // No UNKNOWN result reaches this branch, because any unknown part already made
                    // that SP's result 4. Recommendations are therefore given only for ENABLED or
                    // FAIL.
                    retVal = 3;
                    
                    // compose the failure message.
                    String actionName = _ruleHelper.getIValue(ruleNode, "actionName");
                    // The actionName value from the rule node fills placeholder {0} of the
                    // heading.
                    recommendationSec.addMessage(MessageFormat.format(_rscMgr.getString("MGMT_SERVER_CONFIG_RECOMMENDATION_HEAD"), actionName));
                    
                    // SPA dedicated recommendations
                    if (autoCheckResultSPA == AutoManageCheckResult.ENABLED) {
                        recommendationSec.addMessage(MessageFormat.format(_rscMgr.getString("AUTO_MANAGE_TASK_DISABLE_MESSAGE"), spaTag));
                    }
                    
                    if (updateIntCheckResultSPA._type == UpdateIntervalCheckType.FAIL ) {
                        recommendationSec.addMessage(MessageFormat.format(_rscMgr.getString("UPDATE_INTERVAL_TASK_INCREASE_MESSAGE"), spaTag));
                    }
                    
                    // SPB dedicated recommendations
                    if (autoCheckResultSPB == AutoManageCheckResult.ENABLED) {
                        recommendationSec.addMessage(MessageFormat.format(_rscMgr.getString("AUTO_MANAGE_TASK_DISABLE_MESSAGE"), spbTag));
                    }
                    
                    if (updateIntCheckResultSPB._type == UpdateIntervalCheckType.FAIL ) {
                        recommendationSec.addMessage(MessageFormat.format(_rscMgr.getString("UPDATE_INTERVAL_TASK_INCREASE_MESSAGE"), spbTag));
                    }
                    
                    // The restart note appears only when changes are recommended.
                    noteSec.addMessage(_rscMgr.getString("RESTART_CIMOM_REQUIRED"));
                }
            }
        } catch (Exception e) {
        	// Any exception during the run gives 4 and drops partial check and recommendation
        	// text, so only the internal error line is shown.
        	retVal = 4;
            checkResultSec.clearMessage();
            recommendationSec.clearMessage();
            checkResultSec.addMessage(_rscMgr.getString("MGMT_SERVER_CONFIG_INTERNAL_ERROR"));
            _logger.exception(e);
        }
        
        // assemble the result message.
        IRuleMessageFormatter messageFormatter = new PumpTaskMessageFormatter(new RuleMessageSection[]{checkResultSec, recommendationSec, noteSec});
        // The message is rebuilt on every path, including errors, so getRuleMsg always reflects
        // the last run.
        _ruleMsg = messageFormatter.format();
        
        return retVal;
    }
    
    /**
     * Based upon the information of the two sections, get the check result. 
     * @param autoManageResult, auto manage check result.
     * @param updateIntervalResult, update interval check result. 
     * @return int, 2 if passed, 3 if a change is recommended, 4 if unknown. 
     */
    private int _composeCheckResultForSp(AutoManageCheckResult autoManageResult,
            UpdateIntervalCheckResult updateIntervalResult) {
        // This is a 2/3/4 verdict for one SP. Passing requires auto manage DISABLED together with
        // a passing interval. ENABLED with PASS gives 3, and ENABLED with an unknown interval
        // gives 4, so unknown takes precedence over a change.
        int checkResult = 4;
        
        if ((autoManageResult == AutoManageCheckResult.DISABLED) &&
                (updateIntervalResult._type == UpdateIntervalCheckType.PASS)) {
            checkResult = 2;
        }
        else if (autoManageResult == AutoManageCheckResult.UNKNOWN ||
                updateIntervalResult._type == UpdateIntervalCheckType.UNKNOWN) {
            checkResult = 4;
        }
        else {
            checkResult = 3;
        }
        
        return checkResult;
    }
    
    /**
     * Create the required http session login info according the passed parameter.
     * @param tgUri, String the http target URI.
     * @return HttpLoginSession
     */
    private HttpLoginSession _createHttpSetupLogin(final String tgUri) {
        // The same current credentials are used for both SPs.
        String userName = NaviSecurityInformation.getInstance().getUsername(); 
        String password = NaviSecurityInformation.getInstance().getPassword();
        
        // Get the login session information 
        // for issuing the remote http requests.
        HttpLoginSession httpSession = 
            new HttpLoginSession(
                tgUri, 
                userName, 
                password, 
                HttpLoginSession.HttpApp.SETUP);
        
        return httpSession;
    }
    
    /**
     * Assemble the message for the passed SP. 
     * @param autoManageResult, AutoManageCheckResult
     * @param updateIntervalResult, UpdateIntervalCheckResult
     * @param spTag, String SP tag.
     * @param checkResultSec, RuleMessageSection
     */
    private void _assembleMsgForSp(final AutoManageCheckResult autoManageResult, 
            final UpdateIntervalCheckResult updateIntervalResult,
            final String spTag,
            final RuleMessageSection checkResultSec){
        // Exactly one auto manage line is added per SP; any state other than ENABLED or DISABLED
        // falls through to the unknown text.
        if (autoManageResult == AutoManageCheckResult.ENABLED) {
            checkResultSec.addMessage(MessageFormat.format(_rscMgr.getString("AUTO_MANAGE_TASK_ENTRY_ENABLED"), spTag));
        }
        else if (autoManageResult == AutoManageCheckResult.DISABLED) {
            checkResultSec.addMessage(MessageFormat.format(_rscMgr.getString("AUTO_MANAGE_TASK_ENTRY_DISABLED"), spTag));
        }
        else {
            checkResultSec.addMessage(MessageFormat.format(_rscMgr.getString("AUTO_MANAGE_TASK_ENTRY_UNKNOWN"), spTag));
        }
        
        // update interval message creation
        if (updateIntervalResult._type == UpdateIntervalCheckType.UNKNOWN) {
            checkResultSec.addMessage(MessageFormat.format(_rscMgr.getString("UPDATE_INTERVAL_VALUE_UNKNOWN"), spTag));
        }
        else {
            // Placeholder {0} is the SP tag and {1} is the interval. MessageFormat formats the int
            // with locale grouping, so 1200 may appear as "1,200".
            checkResultSec.addMessage(MessageFormat.format(_rscMgr.getString("UPDATE_INTERVAL_VALUE_DISPLAY"), spTag, updateIntervalResult.getUpdateIntervalVal()));
        }
    }
    
    /**
     * Get update interval check value
     * @param httpSession, HttpLoginSession
     * @return UpdateIntervalCheckResult
     */
    private UpdateIntervalCheckResult _getUpdateInterval(final HttpLoginSession httpSession) {
        // The result starts as unknown, so a failure before either assignment below still returns
        // UNKNOWN.
        UpdateIntervalCheckResult updateIntervalCheckResult = UpdateIntervalCheckResult.createUnknownResult();
        try{
            UpdateIntervalAction updateIntervalAction = new UpdateIntervalAction(httpSession);
            int updateVal = updateIntervalAction.getUpdateInterval();
            // an update interval below 300 fails the check
            if (updateVal >= 300) {
                updateIntervalCheckResult = 
                    new UpdateIntervalCheckResult(
                        UpdateIntervalCheckType.PASS, updateVal);
            }else {
                updateIntervalCheckResult = 
                    new UpdateIntervalCheckResult(
                        UpdateIntervalCheckType.FAIL, updateVal);
            }
        }
        catch (Exception e) {
            _logger.exception(e);
            // Exceptions are absorbed here, so one unreadable SP does not abort runRule and
            // instead yields a result of 4.
            updateIntervalCheckResult = UpdateIntervalCheckResult.createUnknownResult();
        }
        
        return updateIntervalCheckResult;
    }
    
    /**
     * Check the auto manage status.
     * @param httpSession, HttpLoginSession
     * @return AutoManageCheckResult.
     */
    private AutoManageCheckResult _checkAutoManage(final HttpLoginSession httpSession) {
        AutoManageCheckResult autoManageCheckResult = AutoManageCheckResult.UNKNOWN;
        try{
            AutoManageAction autoManageAction = new AutoManageAction(httpSession);
            // If retrieveAutoManageInfo returns null, the resulting NullPointerException is caught
            // below and gives UNKNOWN.
            if (autoManageAction.retrieveAutoManageInfo().isEnabled()) {
                autoManageCheckResult = AutoManageCheckResult.ENABLED;
            }
            else {
                autoManageCheckResult = AutoManageCheckResult.DISABLED;
            }
        }
        catch (Exception e) {
            _logger.exception(e);
            autoManageCheckResult = AutoManageCheckResult.UNKNOWN;
        }
        
        return autoManageCheckResult;
    }
}
