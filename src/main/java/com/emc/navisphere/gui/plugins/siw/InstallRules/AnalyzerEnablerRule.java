package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackage;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackageFactory;
import com.emc.navisphere.logging.JNfxLog;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * This rule checks if the gen. of Analyzer enabler installed on the array is >= minimum gen
 * required for performance check. If not, and the user has not selected an Analyzer
 * enabler with version >= min. gen required, a warning is shown.
 */
public class AnalyzerEnablerRule implements IRule
{
    /** rule helper to fetch different objects required for rule checking logic */
    private RuleHelper _ruleHelper = null;
    /** rule execution message to be displayed on the UI */
    private String _ruleMsg = "";
    /** text name of Analyzer enabler package */
    private static final String AE_PKG_NAME = "-NavisphereAnalyzer";

    /** Constructor */
    public AnalyzerEnablerRule()
    {
    }

    /** implementation of IRule.runRule() method */
    public int runRule(RuleMgr ruleMgr, Node ruleRouterNode)
    {
        // Every private helper below reads _ruleHelper, so it must be set here before any of them
        // is called.
        _ruleHelper = ruleMgr.getRuleHelper();
        RulesRscMgr rscMgr = _ruleHelper.getSIWRulesRscMgr();

        try
        {
            // _getAEgeneration returns 0 when no active Analyzer package is found or every lookup
            // threw, so 0 is handled here as a failure to read the array.
            long aeGeneration = _getAEgeneration();
            if (aeGeneration == 0)
            {
                // if failed to fetch AE gen. installed on array
                _ruleMsg = rscMgr.getString("AE_RULE_INTERNAL_ERROR");
                return 3;
            }

            // fetch the min gen. required for Analyzer enabler from the rule config file
            String aeGenRequired =
                    RuleHelper.getValue(ruleRouterNode, "AEGeneration");

            if (aeGenRequired == null)
            {
                JNfxLog.ERROR("AEGeneration attribute missing.",
                              "AnalyzerEnablerRule.runRule()");

                _ruleMsg = rscMgr.getString("AE_RULE_INTERNAL_ERROR");
                return 3;
            }

            // A non-numeric AEGeneration value throws NumberFormatException, which the catch below
            // turns into the internal-error message and 3. For example, "7" parses to 7.
            long minGenRequired = Long.parseLong(aeGenRequired);

            // The installed generation is checked first. For example, array 5 and required 7 falls
            // through to the user's selection, while array 7 and required 7 passes without looking
            // at it.
            if(aeGeneration >= minGenRequired)
            {
                JNfxLog.DEBUG("AEGeneration on array: " + aeGeneration +
                             "min required: " + minGenRequired,
                             "AnalyzerEnablerRule.runRule()");

                _ruleMsg = rscMgr.getString("AE_RULE_PASSED");
                return 2;
            }
            else
            {
                // This is 0 when nothing is selected or no Analyzer package is among the
                // selection, so any positive requirement then ends in the warning.
                long chosenGen = _getUserSelectedAEgen();
                if(chosenGen >= minGenRequired)
                {
                    JNfxLog.DEBUG("Chosen AE generation: " + chosenGen +
                                  "min required: " + minGenRequired,
                                  "AnalyzerEnablerRule.runRule()");

                    _ruleMsg = rscMgr.getString("AE_RULE_PASSED");
                    return 2;
                }
                else
                {
                    // warn the user if AEgeneration on array is not sufficient AND
                    // user did not install sufficient generation either
                    _ruleMsg = rscMgr.getString("AE_RULE_WARNING");
                    return 4;
                }
            }
        }
        catch(Exception e)
        {
            // This is a catch-all for helper failures and the number parse; it always yields the
            // internal-error message and 3.
            JNfxLog.ERROR("Exception occurred: " + e,
                          "AnalyzerEnablerRule.runRule()");

            _ruleMsg = rscMgr.getString("AE_RULE_INTERNAL_ERROR");
            return 3;
        }
    }

    /** implementation of IRule.getRuleMsg() method */
    public String getRuleMsg()
    {
        return _ruleMsg;
    }

    /**
     * The rule applies only when the generic dependency check passes and the Analyzer package is
     * active on the array. It also sets _ruleHelper, which _isAnalyzerEnabled needs.
     */
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleRouterNode)
    {
        _ruleHelper = ruleMgr.getRuleHelper();
        boolean isValid =
                RuleUtilities.getInstance(_ruleHelper).isRuleValid(ruleRouterNode);

        if(isValid)
        {
            // check if analyzer is enabled (or not) on the array
            isValid = _isAnalyzerEnabled();
        }
        return isValid;
    }
    /**
     * returns generation of Analyzer enabler package selected by the user on the UI
     */
    private long _getUserSelectedAEgen()
    {
        // These are the attributes each wrapper is created with; Name() and Generation() are the
        // only ones read below.
        String names[] = new String[]
        {
                "Name",
                "Generation",
        };

        // get user selected packages
        Vector userSelPkgs = _ruleHelper.getUserSelectedPackageList();

        if(userSelPkgs == null || userSelPkgs.isEmpty())
        {
            JNfxLog.DEBUG("User selected package list is null or empty", "AnalyzerEnablerRule._getUserSelectedAEgen()");
            return 0;
        }

        // The first selected package whose name matches wins. A package that fails to wrap or
        // throws is logged and skipped, not treated as fatal.
        for(Iterator pkgIter = userSelPkgs.iterator(); pkgIter.hasNext();)
        {
            INaviObject naviObj = (INaviObject)pkgIter.next();

            JEV_NDUSoftwarePackage jevndusp
                    = JEV_NDUSoftwarePackageFactory.Create(naviObj, names);
            if (jevndusp == null)
            {
                JNfxLog.ERROR(
                          "Failed to create JEV_NDUSoftwarePackage instance from INaviObject",
                          "AnalyzerEnablerRule._getUserSelectedAEgen()");

                continue;
            }

            try
            {
                // This is an exact, case-sensitive match on the full name, including the leading
                // hyphen.
                if (jevndusp.Name().equals(AE_PKG_NAME))
                {
                    return jevndusp.Generation();
                }
            }
            catch(Exception e)
            {
                JNfxLog.ERROR("Exception occured: " + e, "AnalyzerEnablerRule._getUserSelectedAEgen()");
            }
        }

        JNfxLog.DEBUG("Analyzer enabler is not selected.",
                      "AnalyzerEnablerRule._getUserSelectedAEgen()");

        return 0;
    }

    private boolean _isAnalyzerEnabled()
    {
        try
        {
            // Analyzer enabler package on the array
            String pkgNames[] = new String[]{AE_PKG_NAME};
            return _ruleHelper.arePackagesActive(pkgNames);
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception occured: " + e , "AnalyzerEnablerRule._isAnalyzerEnabled()");
            // on error, treat the analyzer as enabled so the rule still runs
            return true;
        }
    }

    /** Returns gen. of Analyzer enabler package installed on the array */
    private long _getAEgeneration()
    {
        JEV_NDUSoftwarePackage[] serverPkgs = _ruleHelper.getServerPkgs();

        if (serverPkgs != null)
        {
            for (int i = 0; i < serverPkgs.length; i++)
            {
                try
                {
                    // Both conditions are required, so an installed but inactive Analyzer package
                    // is ignored and can lead to the 0 return.
                    if (serverPkgs[i].Name().equals(AE_PKG_NAME) &&
                            serverPkgs[i].IsActive())
                    {
                        return serverPkgs[i].Generation();
                    }
                }
                catch (Exception e)
                {
                    JNfxLog.ERROR("Exception occured: " + e,
                                  "AnalyzerEnablerRule._getAEgeneration()");
                }
            }
        }
        JNfxLog.ERROR("Failed to get analyzer enabler generation",
                     "AnalyzerEnablerRule._getAEgeneration()");

        return 0;
    }
}
