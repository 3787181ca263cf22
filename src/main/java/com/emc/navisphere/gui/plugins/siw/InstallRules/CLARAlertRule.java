package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.services.topLevelObjectManager.TopLevelObjectManager;
import com.emc.navisphere.gui.plugins.eventmonitor.misc.EmTemplateImporter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleData;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.common.CLARAlert;
import com.emc.navisphere.gui.plugins.siw.common.SIWUtility;
import com.emc.navisphere.gui.wrappers.JEM_SA;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackage;
import com.emc.navisphere.logging.JNfxLog;
import com.emc.navisphere.logging.JNfxRunEnvironment;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Rule to check if update to the CLARALERT template is required. So, this rule :
 *
 * 1. Update is done only during a patch update of the FLARE
 * 2. User template in use is fetched from the centralized monitor
 * 3. If the target FLARE revision is not the latest in the domain, then
 *    update is not required.
 * 4. In case table assoc. is invalid, the user is notified.
 * 5. Update is required only if the name of the template in use differs from the
 *    name of the new template.
 *
 * This rule uses just the template in use at the first centralized monitor.
 */
public class CLARAlertRule implements IRule
{
    /**
     * These fields hold per-run state. _targetFlareRev is written both by _isPatchUpdate and again
     * in runRule.
     */
    private RulesRscMgr _rscMgr = null;
    private RuleHelper _ruleHelper = null;
    private String _ruleMsg = null;
    private RuleData _ruleData = null;
    private String _targetFlareRev = null;
    /** name of template in use on the domain */
    private String _inUseTplName = "";
    /** name template being uploaded */
    private String _newTplName = "";
    /** String representing flare */
    private static String FLARE = "FLARE";

    /** Constructor */
    public CLARAlertRule()
    {

    }

    /** implementation of IRule.getRuleMsg() method */
    public String getRuleMsg()
    {
        return _ruleMsg;
    }

    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleRouterNode)
    {
        String method = "CLARAlertRule.isRuleValid()";

        // Skip rule if user is in engineering mode
        if (ruleMgr.getEngMode())
        {
            // This returns before _ruleData is fetched, so unlike the paths below it leaves the
            // update-template flag untouched.
            JNfxLog.WARNING("User in engineering mode - so, skipping this rule", method);
            return false;
        }

        _ruleHelper = ruleMgr.getRuleHelper();
        _ruleData = _ruleHelper.getRuleData();

        // Skip rule if COLU Manager is not used
        if (!JNfxRunEnvironment.isSVC())
        {
            JNfxLog.DEBUG("Skipping this rule because COLU Manager is not used", method);

            // rule not valid - clear update CLARalert template flag
            _ruleData.setUpdateTemplate(false);
            return false;
        }

        if (!RuleUtilities.getInstance(_ruleHelper).isRuleValid(ruleRouterNode))
        {
            JNfxLog.DEBUG("Package dependency not met", method);

            // rule not valid - clear update CLARalert template flag
            _ruleData.setUpdateTemplate(false);
            return false;
        }
        // update CLARalert template ONLY if current and target flare revs are same
        // ie. patch update; but not required for a major like 06_24_xx to 07_30_xx
        if (!_isPatchUpdate())
        {
            // rule not valid - clear update CLARalert template flag
            _ruleData.setUpdateTemplate(false);

            JNfxLog.DEBUG("Skip the rule because it is not a patch update", method);
            return false;
        }
        // (ESRS IP Client) should be setup on the array

        // validate if (ESRS IP Client) is setup on this system
        CLARAlert.CLARalertSetup clar =
                CLARAlert.getCLARalertSetup(_ruleHelper.getSubsystem());

        JNfxLog.DEBUG("CLARalert(ESRS IP Client) setting: " + clar, method);
        // Only null makes the rule inapplicable. ERROR and INVALID setups still return true so
        // that runRule can report them to the user.
        if (clar == null)
        {
            // no CLARalert devices and SP found
            JNfxLog.DEBUG("CLARalert(ESRS IP Client) is not set up on this system", method);

            // rule not valid - clear update CLARalert template flag
            _ruleData.setUpdateTemplate(false);

            return false;
        }
        return true;
    }

    /** implementation of IRule.runRule() method */
    public int runRule(RuleMgr ruleMgr, Node ruleRouterNode)
    {
        try
        {
            _ruleHelper = ruleMgr.getRuleHelper();
            _ruleData = _ruleHelper.getRuleData();
            // reset rule state before processing begins
            _resetRuleState();

            _rscMgr = _ruleHelper.getSIWRulesRscMgr();

            // validate if (ESRS IP Client) is setup on this system
            CLARAlert.CLARalertSetup clar =
                    CLARAlert.getCLARalertSetup(_ruleHelper.getSubsystem());

            // The missing-setup case returns 2 with a warning message, while the broken setups
            // below return 3.
            if (clar == null)
            {
                // no CLARalert devices and SP found
                JNfxLog.DEBUG("CLARalert(ESRS IP Client) is not set up on this system",
                             "CLARAlertRule.runRule()");

                // the msg shown to user here is a warning msg
                _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_CLARALERT_NOT_SETUP");

                // rule not valid - clear update CLARalert template flag
                _ruleData.setUpdateTemplate(false);
                return 2;
            }
            else if (!clar.isValid())
            {
                if (clar == CLARAlert.CLARalertSetup.ERROR)
                {
                    _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_SETUP_ERR");
                    JNfxLog.ERROR("Error in detecting CLARalert(ESRS IP Client)",
                                  "CLARAlertRule.runRule()");
                }
                else if (clar == CLARAlert.CLARalertSetup.INVALID)
                {
                    _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_INVALID_CONFIG");
                    // fill the rule msg with the right client name
                    String serviceProvider =
                            RegCustomdata.getInstance().getServiceProviderName();

                    // MessageFormat fills the {0} placeholder of the resource string with the
                    // service provider name. Single quotes in that string are treated as quoting
                    // by MessageFormat.
                    _ruleMsg = MessageFormat.format(_ruleMsg, serviceProvider);

                    JNfxLog.ERROR("Invalid CLARalert(ESRS IP Client) configuration detected",
                                  "CLARAlertRule.runRule()");
                }
                // rule not valid - clear update CLARalert template flag
                _ruleData.setUpdateTemplate(false);
                return 3;
            }

            // get the template used by the first centralized monitor
            JEM_SA centralizedMon = clar.centralizedMonitors[0];
            // This reads only the first template of the first centralized monitor. An empty
            // monitor array or template list, or a non-ArrayList value, throws and is reported by
            // the catch as an internal error with 3.
            _inUseTplName = (String) ((ArrayList) clar.templatesInUseByMonitor.get(centralizedMon)).get(0);

            // This applies only with valid associations. With invalid associations and no
            // template, execution continues so the association error below can be reported.
            if (_ruleData.isAssocValid() &&
                _ruleData.getNewTemplate() == null)
            {
                JNfxLog.DEBUG("There is no template for the bundle being installed",
                              "CLARAlertRule.runRule()");

                _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_NO_NEW_TEMPLATE");

                // no new tpl - nothing to update
                // rule not valid - clear update CLARalert template flag
                _ruleData.setUpdateTemplate(false);

                return 2;
            }
            // get target FLARE rev to determine if update is required
            _targetFlareRev =
                    RuleUtilities.getPkgRevision(_ruleHelper.getUserSelectedPackageList(),
                                                 FLARE);
            // The target revision is re-read here rather than trusting the value left by
            // _isPatchUpdate.
            if (_targetFlareRev == null)
            {
                JNfxLog.ERROR("Unable to fetch target FLARE rev",
                              "CLARAlertRule.runRule()");

                // the msg shown to the user here is a warning msg
                _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_TPL_UPDATE_NOT_REQUIRED");

                // rule not valid - clear update CLARalert template flag
                _ruleData.setUpdateTemplate(false);

                return 2;
            }

            // This compares against every subsystem in the domain, including the one being
            // updated.
            INaviObject subsys[] = TopLevelObjectManager.getInstance().getTopLevelObjectInstances("EV_Subsystem", null);
            boolean targetIsLatest = true;

            RuleUtilities ru = RuleUtilities.getInstance(_ruleHelper);
            for (int i=0; i<subsys.length; i++)
            {
                String sFlare = ru.getFLARErev(subsys[i]);
                if (sFlare == null)
                {
                    JNfxLog.ERROR("Failed to get FLARE revision.",
                                  "CLARAlertRule.runRule()");
                    // One subsystem without a readable revision aborts the whole rule; the catch
                    // reports an internal error and returns 3.
                    throw new NullPointerException();
                }
                // The target counts as latest only if compareRevisions returns 3 against every
                // subsystem; any other result stops the scan. An empty subsystem list leaves
                // targetIsLatest true.
                if (ru.compareRevisions( _targetFlareRev, sFlare, true, true) != 3)
                {
                    targetIsLatest = false;
                    break;
                }
            }

            // update is not required unless the target flare rev is the latest in the domain
            if (!targetIsLatest)
            {
                JNfxLog.DEBUG("The target flare version is not the latest in the domain",
                              "CLARAlertRule.runRule()");

                // the msg shown to user here is a warning msg
                _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_TPL_UPDATE_NOT_REQUIRED");

                // rule not valid - clear update CLARalert template flag
                _ruleData.setUpdateTemplate(false);

                return 2;
            }
            // This check comes after the latest-revision check, so a non-latest target returns 2
            // even when the associations are invalid.
            if (!_ruleData.isAssocValid())
            {
                // table associations are invalid - notify the user
                _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_CLARALERT_INVALID_ASSOC");

                // rule not valid - clear update CLARalert template flag
                _ruleData.setUpdateTemplate(false);

                return 3;
            }

            // parse the new template to determine its name. Prompt the user in case there is
            // an error in parsing.
            if (!_parseNewTemplate())
            {
                // rule not valid - clear update CLARalert template flag
                _ruleData.setUpdateTemplate(false);
                return 3;
            }

            // This is a case-sensitive comparison of template names; equal names need no update.
            if (_inUseTplName.equals(_newTplName))
            {
                // no update required since the names are same.
                _ruleData.setUpdateTemplate(false);

                _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_TPL_UPDATE_NOT_REQUIRED");
                return 2;
            }
            // persist the parsed data in rule data instance
            _ruleData.setInUseTemplateName(_inUseTplName);
            _ruleData.setNewTemplateName(_newTplName);

            // template update required since the names are different
            _ruleData.setUpdateTemplate(true);

            _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_TPL_UPDATE_REQUIRED");
            return 2;
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception occurred:" + e.toString(),
                          "CLARAlertRule.runRule()");

            _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_INTERNAL_ERROR");

            // rule not valid - clear update CLARalert template flag
            _ruleData.setUpdateTemplate(false);
            return 3;
        }
    }

    /** returns true if the current and target FLARE revs are the same - ie. patch update */
    private boolean _isPatchUpdate()
    {
        // get current FLARE revision
        JEV_NDUSoftwarePackage[] serverPkgs = _ruleHelper.getServerPkgs();
        // Both the current and the target revision must be readable; a failure to read either
        // counts as "not a patch update", which makes isRuleValid return false.
        if (serverPkgs == null)
        {
            JNfxLog.ERROR("Unable to get NDU software packages",
                          "CLARAlertRule._isPatchUpdate()");

            return false;
        }
        // get current FLARE revision
        String currentFlareRev = RuleUtilities.getFLARErev(serverPkgs);

        if (currentFlareRev == null)
        {
            JNfxLog.ERROR("Unable to fetch current FLARE rev",
                          "CLARAlertRule._isPatchUpdate()");

            return false;
        }

        // get target FLARE rev to determine if update is required
        _targetFlareRev =
                RuleUtilities.getPkgRevision(_ruleHelper.getUserSelectedPackageList(),
                                             FLARE);
        // This assigns _targetFlareRev as a side effect of the check.
        if (_targetFlareRev == null)
        {
            JNfxLog.ERROR("Unable to fetch target FLARE rev",
                          "CLARAlertRule._isPatchUpdate()");
            return false;
        }
        // if current and target FLARE revs are different ...then update NOT required
        if (SIWUtility.compareReleases(_targetFlareRev, currentFlareRev) != 1)
        {
                JNfxLog.ERROR("FLARE revs are not equal",
                              "CLARAlertRule._isPatchUpdate()");
            return false;
        }
        JNfxLog.DEBUG("Current and target FLARE revs are equal",
                      "CLARAlertRule._isPatchUpdate()");
        return true;
    }

    /** reset rule state before processing begins */
    private void _resetRuleState()
    {
        _inUseTplName = "";
        _newTplName = "";

        // clear update CLARalert template flag
        _ruleData.setUpdateTemplate(false);
        // reset in-use and new template names
        _ruleData.setInUseTemplateName("");
        _ruleData.setNewTemplateName("");
    }

    /** parses new tempalte to extract its name */
    private boolean _parseNewTemplate()
    {
        String method = "CLARAlertRule._parseNewTemplate()";

        File newTemplate = _ruleData.getNewTemplate();
        // Existence and readability are checked first, so an unusable file gets the read-error
        // message instead of a parse-error message.
        if (newTemplate == null || !newTemplate.exists() || !newTemplate.canRead())
        {
            // new template logic invalid then we may have nothing to update
            JNfxLog.ERROR("New tempalte is invalid", method);

            _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_NEW_TPL_READ_ERROR");
            return false;
        }
        EmTemplateImporter importer = new EmTemplateImporter(newTemplate, true);
        boolean okToImport = importer.parseTemplateFile();
        if (!okToImport)
        {
            // display an error msg to the user in case parsing the new template failed
            _ruleMsg = _rscMgr.getString("CLARALERT_CHECK_NEW_TPL_PARSE_ERROR");

            // fill the rule msg with the right client name
            String serviceProvider =
                    RegCustomdata.getInstance().getServiceProviderName();

            _ruleMsg = MessageFormat.format(_ruleMsg, serviceProvider);

            JNfxLog.ERROR("Parsing failed for new template " + _ruleMsg, method);
        }

        // extract template name
        _newTplName = importer.getEmTemplateData().getTemplateName();

        // _newTplName is assigned even when parsing failed; runRule returns 3 on false without
        // using it.
        return okToImport;
    }
}
