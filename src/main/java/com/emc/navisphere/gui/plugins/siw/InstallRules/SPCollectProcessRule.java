/*
 * Checks whether an SP collect process is running on either storage processor and reports the
 * combined outcome as a rule code and message. runRule looks up the secure CIMON URLs per SP and
 * probes the first URL of each through _checkSpCollect, which folds every outcome into a
 * three-state enum. _assembleFailureMessageForSp then renders one line per SP. The resource
 * manager field is set in runRule and read by the message helper, so that helper only works once
 * runRule has started.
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
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class SPCollectProcessRule implements IRule
{
    /**
     * Stays null until runRule finishes, so getRuleMsg before that returns null.
     */
    private String _ruleMsg = null;
    private RulesRscMgr _rscMgr = null;
    private IFxCoreLogger _logger = FxCoreLogManager.getInstance().getCoreLogger(getClass().getName());
    
    public String getRuleMsg()
    {
        return _ruleMsg;
    }

    public boolean isRuleValid(RuleMgr rulesMgr, Node rule)
    {
        RuleHelper helper = rulesMgr.getRuleHelper();
        return RuleUtilities.getInstance(helper).isRuleValid(rule);
    }

    /**
     * Both SPs without a collect give 2; a collect on either SP gives 3, even if the other is
     * UNKNOWN; otherwise at least one SP is UNKNOWN and the result is 4. Any exception also gives
     * 4 with the internal-error message.
     */
    public int runRule(RuleMgr rulesMgr, Node rule)
    {
        int rc = 2;
        INaviObject ctx = rulesMgr.getSubsystemObj();
        RuleHelper ruleHelper = rulesMgr.getRuleHelper();
        _rscMgr = ruleHelper.getSIWRulesRscMgr();
        
        try {
            Map spCimonSecureUrlMap = SIWUtility.getCimonSecureURLsMap(ctx);
            
            // SPA must have at least one URL: a missing map, missing SPA entry or empty list
            // throws and ends in code 4, while a missing SPB only leaves that SP UNKNOWN.
            if(spCimonSecureUrlMap == null
                    || spCimonSecureUrlMap.isEmpty()
                    || spCimonSecureUrlMap.get(SIWUtility.SP.SPA) == null
                    || ((List)spCimonSecureUrlMap.get(SIWUtility.SP.SPA)).isEmpty()){
                throw new Exception("Failed to get CIMON secure URL");
            }

            // Only the first URL in each SP's list is probed.
            SpCollectResult spAResult = _checkSpCollect((String) ((List)spCimonSecureUrlMap.get(SIWUtility.SP.SPA)).get(0));
            String spBUrl = null;
            if(spCimonSecureUrlMap.get(SIWUtility.SP.SPB) != null
                    && !((List)spCimonSecureUrlMap.get(SIWUtility.SP.SPB)).isEmpty()){
                spBUrl = (String)((List)spCimonSecureUrlMap.get(SIWUtility.SP.SPB)).get(0);
            }
            // A null SPB URL yields UNKNOWN, so a system with no SPB URL ends with 4 unless SPA
            // has a collect running.
            SpCollectResult spBResult = _checkSpCollect(spBUrl);
            
            String spATag = _rscMgr.getString("SPA_TAG");
            String spBTag = _rscMgr.getString("SPB_TAG");
            // The message starts with a newline, then the SPA line, then the SPB line, and then
            // any closing text chosen below.
            StringBuffer failureMessage = new StringBuffer("\n");
            failureMessage.append(_assembleFailureMessageForSp(spAResult, spATag));
            failureMessage.append(_assembleFailureMessageForSp(spBResult, spBTag));
            
            // Example: SPA NO_SPCOLLECT and SPB UNKNOWN match neither test, so control reaches the
            // else branch and returns 4.
            if(spAResult == SpCollectResult.NO_SPCOLLECT
                    && spBResult == SpCollectResult.NO_SPCOLLECT){
                rc = 2;
                failureMessage.append(_rscMgr.getString("SP_COLLECT_PROCESS_CHECK_PASS"));
            } else if(spAResult == SpCollectResult.HAS_SPCOLLECT
                    || spBResult == SpCollectResult.HAS_SPCOLLECT){
                rc = 3;
            } else {
                rc = 4;
                // The service provider name is passed as the first format argument of the
                // unknown-result text.
                String serviceProviderName = RegCustomdata.getInstance().getServiceProviderName();
                failureMessage.append(MessageFormat.format(_rscMgr.getString("SP_COLLECT_PROCESS_UNKNOWN_MESSAGE"), serviceProviderName));
            }
            
            _ruleMsg = failureMessage.toString();
        } catch (Exception e) {
            _logger.exception(e);
            rc = 4;
            _ruleMsg = _rscMgr.getString("SP_COLLECT_PROCESS_INTERNAL_ERROR");
        }
        
        return rc;
    }

    private String _assembleFailureMessageForSp(SpCollectResult result,
            String spTag) {
        StringBuffer failureMessage = new StringBuffer();
        if(result == SpCollectResult.HAS_SPCOLLECT){
            failureMessage.append(MessageFormat.format(_rscMgr.getString("SP_COLLECT_PROCESS_RUNNING"), spTag));
        } else if(result == SpCollectResult.NO_SPCOLLECT){
            failureMessage.append(MessageFormat.format(_rscMgr.getString("SP_COLLECT_PROCESS_NOT_RUNNING"), spTag));
        } else {
            failureMessage.append(MessageFormat.format(_rscMgr.getString("SP_COLLECT_PROCESS_UNKNOWN"), spTag));
        }
        return failureMessage.toString();
    }

    /**
     * Never throws: a blank or null URL and any exception from the probe both become UNKNOWN, so a
     * failure on one SP does not stop the other SP's check.
     */
    private SpCollectResult _checkSpCollect(String url)
    {
        try {
            if(url == null || url.trim().length() == 0){
                return SpCollectResult.UNKNOWN;
            }
            if(SpCollectUtility.isSPCollectRunning(url)){
                return SpCollectResult.HAS_SPCOLLECT;
            }
            return SpCollectResult.NO_SPCOLLECT;
        } catch (Exception e) {
            _logger.exception(e);
            return SpCollectResult.UNKNOWN;
        }
    }
    
    /**
     * Three outcomes of probing one SP; UNKNOWN covers both a missing URL and a failed probe.
     */
    private static enum SpCollectResult
    {
        NO_SPCOLLECT,
        HAS_SPCOLLECT,
        UNKNOWN;
    }
}
