/*
 * Implements an install rule that lists every EV_RAIDGroup instance on the subsystem's CIMOM
 * cluster, collects those reporting defragmentation, and turns the result into a rule code and a
 * message. runRule stores the rule helper before calling _getDefragmentingRG, which needs that
 * field to reach the subsystem. getRuleMsg returns whatever the last runRule left. isRuleValid
 * hands the rule node to RuleUtilities.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviValue;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_RAIDGroup;
import com.emc.navisphere.gui.wrappers.JEV_RAIDGroupFactory;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class RgDefragmentRule implements IRule {
    /**
     * Starts empty rather than null, so getRuleMsg before any runRule returns an empty string.
     */
    private String _ruleMsg = "";
    private RuleHelper _ruleHelper = null;
    private static IFxCoreLogger _logger = FxCoreLogManager.getInstance()
            .getCoreLogger(RgDefragmentRule.class.getName());

    public RgDefragmentRule() {
        super();
    }

    /**
     * Returns 2 when no group is defragmenting, 3 when at least one is, and 4 on any exception
     * from the lookup, including a missing helper or subsystem.
     */
    public int runRule(RuleMgr rulesMgr, Node rule) {
        _ruleHelper = rulesMgr.getRuleHelper();
        RulesRscMgr siwRulesRscMgr = _ruleHelper.getSIWRulesRscMgr();
        try {
            List defraggingRGList = _getDefragmentingRG();
            if (defraggingRGList.isEmpty()) {
                _ruleMsg = siwRulesRscMgr.getString("INSTALL_RULES_RGDEFRAGMENT_NO_ERROR");
                return 2;
            }
            // The message is the header text followed by one line per group, e.g. two groups give
            // header + "\tRAID Group 3\n\tRAID Group 7\n".
            StringBuilder sb = new StringBuilder();
            sb.append(siwRulesRscMgr.getString("INSTALL_RULES_RGDEFRAGMENTING"));
            for (int i = 0; i < defraggingRGList.size(); i++) {
                sb.append("\t");
                sb.append((String) defraggingRGList.get(i));
                sb.append("\n");
            }
            _ruleMsg = sb.toString();
            return 3;
        } catch (Exception ex) {
            _ruleMsg = siwRulesRscMgr.getString("INSTALL_RULES_RGDEFRAGMENT_INTERNAL_ERROR");
            _logger.error(ex.getMessage());
            return 4;
        }
    }

    public String getRuleMsg() {
        return _ruleMsg;
    }

    public boolean isRuleValid(RuleMgr rulesMgr, Node rule) {
        _ruleHelper = rulesMgr.getRuleHelper();
        return RuleUtilities.getInstance(_ruleHelper).isRuleValid(rule);
    }

    private List<String> _getDefragmentingRG() throws Exception {
        // Thrown here and caught in runRule, which maps it to code 4 with the internal-error
        // message.
        if (_ruleHelper == null || _ruleHelper.getSubsystem() == null) {
            throw new IllegalArgumentException("The rule helper or the subsystem is null");
        }
        INaviObject ctx = _ruleHelper.getSubsystem().getNaviObject();
        // Only the two properties the loop reads are requested for each instance.
        INaviValue[] rgIdValue = CIMAPI.getInstance().enumerateInstances("EV_RAIDGroup",
                new String[] { "RAIDGroupID", "IsDefragmenting" },
                ctx.getInstanceName().getCimomCluster());
        List<String> defragmentingRgNameList = new ArrayList<String>();
        // No instances at all counts as nothing defragmenting, so runRule returns 2.
        if (rgIdValue == null || rgIdValue.length == 0) {
            return defragmentingRgNameList;
        }
        INaviObject[] rgObj = CIMAPI.NaviValuesToNaviObjects(rgIdValue);
        // Values that exist but convert to no objects are treated as an error, unlike the empty
        // case above.
        if (rgObj == null || rgObj.length == 0) {
            throw new Exception("Cannot get RAID Group objects from values");
        }
        JEV_RAIDGroup raidGroup = null;
        for (int i = 0; i < rgObj.length; i++) {
            raidGroup = JEV_RAIDGroupFactory.Create(rgObj[i], true);
            try {
                if (raidGroup.IsDefragmenting()) {
                    defragmentingRgNameList.add("RAID Group " + raidGroup.RAIDGroupID());
                }
            } catch (Exception ex) {
                throw new Exception("Exception getting RAID Group properties");
            }
        }
        return defragmentingRgNameList;
    }
}
