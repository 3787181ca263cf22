/*
 * The outcome of this rule is settled in isRuleValid. The rule applies only when the array's FLARE
 * revision compares as 1 against at least one revision in the node's flareRev token list and
 * RuleUtilities also accepts the node. runRule then always reports the Management Server
 * check-failed message with result 3.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.logging.JNfxLog;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class ManagementServerR26Rule implements IRule {
    private String _ruleMsg = "";

    public ManagementServerR26Rule() { }

    public String getRuleMsg() {
        return this._ruleMsg;
    }

    public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
        RuleHelper ruleHelper = ruleMgr.getRuleHelper();
        RuleUtilities ruleUtility = RuleUtilities.getInstance(ruleHelper);
        try {
            List flareRevList = RuleHelper.getTokenList(node, "flareRev");

            // An empty or missing revision list, an unknown FLARE revision, or any exception makes
            // the rule not valid, so it is never run.
            if (flareRevList == null || flareRevList.isEmpty()) {
                JNfxLog.WARNING("flare revision list from InstallRules.xml is empty", "ManagementServerR26Rule.isRuleValid()");
                return false;
            }

            String flareRev = RuleUtilities.getFLARErev(ruleHelper.getSPSubsystem().getNaviObject());

            if (flareRev == null) {
                JNfxLog.WARNING("Unable to retrieve the Flare Operating Environment revision", "ManagementServerR26Rule.isRuleValid()");
                return false;
            }

            Iterator iterator = flareRevList.iterator();
            while (iterator.hasNext()) {
                String ruleRev = (String) iterator.next();
                // The first listed revision that compares as 1 decides; the remaining tokens are
                // not checked, and the answer then comes from RuleUtilities alone.
                if (RuleUtilities.compareRevisions(flareRev, ruleRev, true, true) == 1) {
                    return ruleUtility.isRuleValid(node);
                }
            }
        } catch (Exception e) {
            JNfxLog.ERROR("Exception while running Management Server Check Rule: " + e.toString(), "ManagementServerR26Rule.isRuleValid()");
        }
        return false;
    }

    /**
     * No check happens here: being run means isRuleValid already matched, so the result is always
     * 3.
     */
    public int runRule(RuleMgr rulemgr, Node node) {
        RulesRscMgr ruleRscMgr = rulemgr.getRuleHelper().getSIWRulesRscMgr();
        this._ruleMsg = ruleRscMgr.getString("MANAGEMENTSERVER_CHECK_FAILED");
        return 3;
    }
}
