package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.OperatingEnvUtility;
import com.emc.navisphere.logging.JNfxLog;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Runs the version checks for one rule node and keeps the outcome in fields, so getRuleMsg() must
 * be called after runRule() on the same instance. Each check returns 2 for pass and 3 for fail.
 */
public class VersionRule implements IRule
{
    private RuleMgr _ruleMgr = null;
    private RuleHelper _ruleHelper = null;
    private RulesRscMgr _rscMgr = null;
    private String _ruleMsg = null; // rule check msg. to be returned to the SIW backbone
    private Node _node = null; // xml node to be checked

    private boolean _engMode = false; // indicates the Engrg mode
    private boolean _useSpecificErrorMsg = false; // indicates the version specific error messages are used

    // Constructor
    public VersionRule()
    {
    }

    /**
     ========================= runRule ============================================
     * <B>Description: </B>Runs the hardware, software, NDU and rules version checks.
     *
     * @return - 2 if all checks pass, 3 otherwise.
     */
    public int runRule(RuleMgr ruleMgr, Node node)
    {
        int hwChk, swChk, rulesChk; // The return vales form hw, sw and rules check.

        // All state is reassigned on every call, so one instance can be reused for several nodes
        // without carrying over settings.
        _ruleMgr  = ruleMgr;
        _ruleHelper = _ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        _node = node; // xml node to be checked
        _engMode = _ruleMgr.getEngMode();
        _useSpecificErrorMsg = _ruleHelper.getValueAsBoolean(_node,
            "useSpecificErrorMessage", false);

        // The order is hardware, then software, then NDU, then rules generation. The first check
        // that fails returns at once, so _ruleMsg holds the message from that first failure only.
        try
        {
            // call _checkHWCompatibility()
            hwChk = _checkHWCompatibility();
            // call _checkSWCompatibility()
            if (hwChk == 3)
                return hwChk;
            swChk = _checkSWCompatibility();
            if(swChk == 3)
                return swChk;

            // _isNDUSupported() returns a boolean rather than 2/3, and sets _ruleMsg itself when
            // it returns false.
            if (!_isNDUSupported())
                return 3;

            // call rules version check
            if (!_engMode)
            {
                // The rules generation check is skipped in engineering mode.
                rulesChk = _checkRulesCompatibility();
                if (rulesChk == 3)
                    return rulesChk;
            }
        }
        catch (Exception e)
        {
            // Any unchecked failure from a helper ends here as an internal error. This includes a
            // non-numeric field parsed in _isRevSupported().
            JNfxLog.ERROR("Exception: " + e.toString(), "VersionRule.runRule()");
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
            return 3;
        }

        // Reached only when no check returned 3.
        _ruleMsg = _rscMgr.getString("VERSION_CHECK_PASSED");
        return  2;
    }

    /*
        This sets the rule message when the version checks fail.
    */
    private void _setConfigNotSupportedRuleMsg()
    {
        // The GUI message takes the service provider name as its {0} argument. The CLI message is
        // used as is, without formatting.
        if (_ruleMgr.isCalledFromGUI())
        { 
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_CONFIG_NOT_SUPPORTED");
            String serviceProviderName =
                RegCustomdata.getInstance().getServiceProviderName();
            _ruleMsg = MessageFormat.format(_ruleMsg,
                                    new Object[] { serviceProviderName });
        }
        else
        {
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_CLI_CONFIG_NOT_SUPPORTED");
        }
    }

    /*======================== _checkHWCompatibility ===================================
     * <B>Description:</B> Checks to see if the hardware on the array is supported by this version of the SIW
     *
     * @return - 2 if supported, 3 otherwise.
    */
    private int _checkHWCompatibility()
    {
        // The array delas with a string of hardware types that are compatible.
        // This is controlled for the engineering mode.
        String compatibleHwList = null;

        // In engineering mode engModeHwSupported is used first. A missing or empty value falls
        // back to hwSupported, which must then be present.
        if (_engMode)
            compatibleHwList = _ruleHelper.getValue(_node, "engModeHwSupported");

        if (compatibleHwList == null || compatibleHwList.length() == 0)
        {
            compatibleHwList = _ruleHelper.getValue(_node, "hwSupported");
            if (compatibleHwList == null || compatibleHwList.length() == 0)
            {
                JNfxLog.ERROR("Cannot get the hwSupported value", "VersionRule._checkHWCompatibility()");
                _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
                return 3;
            }
        }

        String hwModel = _ruleHelper.getModelNumber();
        if (hwModel == null || hwModel.length() == 0)
        {
            JNfxLog.ERROR("Cannot get the hardware model from the array", "VersionRule._checkHWCompatibility()");
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
            return  3;
        }

        // How the model is matched against the list is left to isHwInList().
        if (!_ruleHelper.isHwInList(hwModel, compatibleHwList))
        {
            _setHwIncompatibleMessage();
            return 3;
        }
        return 2;
    }

    /**
     * The value of hwIncompatibleMessage is a resource key, not message text. It is used only when
     * useSpecificErrorMessage is true and the key is not blank. Otherwise the generic
     * not-supported message is set.
     */
    private void _setHwIncompatibleMessage()
    {
        String hwIncompatMsg = _ruleHelper.getValue(_node,
                                                    "hwIncompatibleMessage");

        boolean msgSpecified;

        msgSpecified = ((hwIncompatMsg != null)
                        && (hwIncompatMsg.trim().length() > 0));

        if (_useSpecificErrorMsg && msgSpecified)
        {
            String serviceProviderName =
                RegCustomdata.getInstance().getServiceProviderName();
            _ruleMsg = _rscMgr.getString(hwIncompatMsg);
            _ruleMsg = MessageFormat.format(_ruleMsg,
                                    new Object[] { serviceProviderName });
        }
        else
            _setConfigNotSupportedRuleMsg();
    }


    /*======================== _checkMgmtServRev ===================================
     * <B>Description:</B> This method checks the management server revision on the array.
     *
     * @return - 2 if the version check passes or 3 if it fails.
     */
    private int _checkMgmtServRev()
    {
        String minMgmtServerRev = null;

        // Same fallback as for hardware, but only the minimum has an engineering-mode variant;
        // maxMgmtServerRev is always read directly.
        if (_engMode)
            minMgmtServerRev = _ruleHelper.getValue(_node, "engModeMinMgmtServerRev");

        if (minMgmtServerRev == null || minMgmtServerRev.length() == 0)
        {
            minMgmtServerRev = _ruleHelper.getValue(_node, "minMgmtServerRev");

            if (minMgmtServerRev == null || minMgmtServerRev.length() == 0)
            {
                JNfxLog.ERROR("Cannot get the minMgmtServerRev value", "VersionRule._checkMgmtServRev()");
                _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
                return 3;
            }
        }

        String maxMgmtServerRev = _ruleHelper.getValue(_node, "maxMgmtServerRev");
        if (maxMgmtServerRev == null || maxMgmtServerRev.length() == 0)
        {
            JNfxLog.ERROR("Cannot get the maxMgmtServerRev value from the XML file", "VersionRule._checkMgmtServRev()");
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
            return 3;
        }

        String mgmtServerRev = _ruleHelper.getMgmtServerRev();
        if (mgmtServerRev == null || mgmtServerRev.length() == 0)
        {
            JNfxLog.ERROR("Cannot get the Management Server revision from the array", "VersionRule._checkMgmtServRev()");
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
            return 3;
        }

        // _isRevSupported() sets _ruleMsg itself when it returns false.
        if (!_isRevSupported(mgmtServerRev, minMgmtServerRev, maxMgmtServerRev))
            return 3;

        return 2;
    }

    /**
     * Skipped in engineering mode. A minFlareRev that is absent (null) also passes.
     */
    private int _checkFlareRev()
    {
        if (_engMode)
            return 2;

        String minFlareRev = _ruleHelper.getValue(_node, "minFlareRev");
        if (minFlareRev == null)
        {
            JNfxLog.DEBUG("Minimum FLARE revision not specified in XML ", "VersionRule._checkFlareRev()");
            return 2;
        }

        String flareRev = OperatingEnvUtility.getActiveOperatingEnvRevision(_ruleHelper.getSubsystem()
                .getNaviObject());
        if (flareRev == null || flareRev.length() == 0)
        {
            JNfxLog.ERROR("Cannot get the FLARE revision from the storage system ", "VersionRule._checkFlareRev()");
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
            return 3;
        }

        // split() takes a regular expression, so the dot is escaped to split on literal dots.
        String[] flareRevisions = flareRev.split("\\.");
        String[] minFlareRevisions = minFlareRev.split("\\.");

        // Fields are compared by position, so both revisions must have the same number of fields.
        if (flareRevisions.length != minFlareRevisions.length)
        {
            JNfxLog.ERROR("FLARE rev format mismatch XML :" + minFlareRev + " Array :" + flareRev, "VersionRule._checkFlareRev()");
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
            return 3;
        }

        // Compare the fields numerically, most significant first.
        for (int i = 0; i < flareRevisions.length; i++)
        {
            // Only index 1 and indexes 3 and up are compared. Example: array 05.32.000.5.006
            // against minimum 05.31.000.5.010 passes on field 1 (32 > 31). Against 05.32.000.5.010
            // it fails on field 4 (6 < 10).
            if (i == 0 || i == 2) // 1st and 3rd fields are not compared
                continue;

            int flareRevNum;
            int minFlareRevNum;

            try
            {
                flareRevNum = Integer.parseInt(flareRevisions[i]);
                minFlareRevNum = Integer.parseInt(minFlareRevisions[i]);
            }
            catch (NumberFormatException e)
            {
                JNfxLog.ERROR("Exception :" + e, "VersionRule._checkFlareRev()");
                _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
                return 3;
            }

            // The first compared field that differs decides the result. If all compared fields are
            // equal, the revision passes.
            if (flareRevNum > minFlareRevNum)
                return 2;

            if (flareRevNum < minFlareRevNum)
            {
                _setConfigNotSupportedRuleMsg();
                return 3;
            }
        }

        return 2;
    }

    /**===================== _checkSWCompatibility =====================================
     * <B>Description:</B> This method checks the compatibility of the software on the array
     * with the system software.
     *
     * @return - 2 if compatible, 3 otherwise.
     */
    private int _checkSWCompatibility()
    {
        int mgmtServChk, flareChk;

        // Order: management server revision, then required packages, then FLARE revision. The
        // first failure stops the rest.
        mgmtServChk = _checkMgmtServRev();
        if(mgmtServChk == 3)
            return mgmtServChk;

        // Check if the reqPackages are active
        if (!_areRequiredPackgesActive())
            return 3;

        flareChk = _checkFlareRev();
        if (flareChk == 3)
            return flareChk;        
        return  2;
    }


    /**===================== _checkRulesCompatibility =====================================
     * <B>Description:</B> This method performs the generation check.
     *
     * @return - 2 if the check passes, 3 otherwise.
     */
    private int _checkRulesCompatibility()
    {
        String maxGeneration = _ruleHelper.getValue(_node, "maxGeneration");
        if (maxGeneration == null  || maxGeneration.length() == 0)
        {
            JNfxLog.ERROR("Cannot get the max generation value", "VersionRule._checkRulesCompatibility()");
            // This path returns 3 without setting _ruleMsg.
            return 3;
        }

        // maxGeneration is stored on the helper before the helper is asked whether the generation
        // check passed.
        _ruleHelper.setRuleVersion(maxGeneration);
        if (!_ruleHelper.generationNumberCheckPassed())
        {
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_INSTALL_RULES_VIOLATION");
            String serviceProviderName =
                RegCustomdata.getInstance().getServiceProviderName();
            _ruleMsg = MessageFormat.format(_ruleMsg,
                                    new Object[] { serviceProviderName });
            return 3;
        }
        
        return 2;
    }

    /**
     * @return true if the base package is not upgraded, if no NDU revision applies to the
     * current major generation, or if the current array base version supports upgrade to the
     * new version; false otherwise or on a malformed rules entry.
     */
    private boolean _isNDUSupported()
    {
        // The NDU restriction applies only when the base package is being upgraded.
        if (!_ruleHelper.isBasePkgUpgraded())
            return true;

        String cnduErrorMsg = null;
        ArrayList<String> cnduVersions = null;
        // Engineering mode reads sndu_revs and uses a message formatted with the service provider
        // name. Otherwise cndu_revs is read and its message is used unformatted.
        if (_engMode)
        {
            cnduErrorMsg = MessageFormat.format(_rscMgr.getString("VERSION_CHECK_SNDU_NOT_SUPPORTED"),
                    new Object[] {RegCustomdata.getInstance().getServiceProviderName()});
            cnduVersions = _ruleHelper.getTokenList(_node, "sndu_revs");
        }
        else
        {
            cnduErrorMsg = _rscMgr.getString("VERSION_CHECK_CNDU_NOT_SUPPORTED");
            cnduVersions = _ruleHelper.getTokenList(_node, "cndu_revs");
        }

        // If no NDU entries are listed, there is no restriction.
        if (cnduVersions == null || cnduVersions.isEmpty())
            return true;

        try
        {
            long baseGeneration = _ruleHelper.getBaseGeneration();            
            // A base generation of 0 is treated as an internal error.
            if (baseGeneration == 0)
            {
                _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR"); 
                return false;
            }
            // Rounds down to a multiple of 10. Example: base generation 37 gives major generation
            // 30.
            long majorGeneration = 10 * (baseGeneration / 10);

            String currentBaseVersion = _ruleHelper.getBasePkgVersion();
            long currentVersion = Long.parseLong(currentBaseVersion);
            
            for (int index = 0; index < cnduVersions.size(); index++)
            {
                // cnduItem format is <generation>-<version>
                // generation ends in 0
                String cnduItem = cnduVersions.get(index);
                // An entry without a "-" has no second token. Reading it throws, which the catch
                // below turns into an internal error.
                String[] cnduTokens = cnduItem.split("-");

                long ruleGeneration = Long.parseLong(cnduTokens[0]);
                // Generations in the rules must be multiples of 10, so that they can equal a
                // rounded majorGeneration.
                if ((ruleGeneration % 10) != 0) // not 0, 10, 20, 30 etc
                {
                    JNfxLog.ERROR("InstallRules.xml file has incorrect generation number",
                        "VersionRule._isNDUSupported()");
                    _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
                    return false; // BAD xml
                }

                // The first entry whose generation equals the major generation decides the result.
                // Example: with entry "30-12", a current version of 12 passes and 13 fails.
                // Entries for other generations are skipped.
                if (majorGeneration == ruleGeneration)
                {
                    long supportedVersion = Long.parseLong(cnduTokens[1]);
                    if (currentVersion > supportedVersion)
                    {
                        _ruleMsg = cnduErrorMsg;
                        return false;
                    }
                    return true;
                }
                //else, major generation has not yet been reached.
            }  // end for

            // no matches for the current major generation in installRules.xml, bypass
            return  true;
        }
        catch(Exception e)
        {
            // Non-numeric generations or versions end here as an internal error.
            JNfxLog.ERROR("Exception occured " + e, "VersionRule._isNDUSupported()");
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
            return false;
        }
    }

    /***
     *
     * This checks to see if the management server revision is supported by  this version of the installer.
     *
     * @param mgmtSoftwareRev - management server revision on the array
     * @param minMgmtServerRev - minimum supported revision
     * @param maxMgmtServerRev - maximum supported revision
     *
     * @return - true if supported, false otherwise.
     */
    private boolean _isRevSupported(String mgmtSoftwareRev, String minMgmtServerRev, String maxMgmtServerRev)
    {
        // The bounds are trimmed as a whole. The array's revision is not, but each of its fields
        // is trimmed before parsing.
        minMgmtServerRev = minMgmtServerRev.trim();
        maxMgmtServerRev = maxMgmtServerRev.trim();

        String[] mgmtRevNumbers = mgmtSoftwareRev.split("\\.");
        String[] minMgmtRevNumbers = minMgmtServerRev.split("\\.");
        String[] maxMgmtRevNumbers = maxMgmtServerRev.split("\\.");

        // All three revisions must have the same number of dot-separated fields.
        if (minMgmtRevNumbers.length != mgmtRevNumbers.length || maxMgmtRevNumbers.length != mgmtRevNumbers.length)
        {
            _ruleMsg = _rscMgr.getString("VERSION_CHECK_INTERNAL_ERROR");
            return false;
        }
    
        // Numeric comparison field by field against the lower bound, most significant first. A
        // field greater than the minimum ends the loop. Example: 6.28.0 against minimum 6.26.5
        // passes at field 1.
        for (int i = 0; i < mgmtRevNumbers.length; i++)
        {
            int mgmtRev = Integer.parseInt(mgmtRevNumbers[i].trim());
            int minRev = Integer.parseInt(minMgmtRevNumbers[i].trim());
            if (mgmtRev < minRev)
            {
                _setMgmtRevIncompatible();
                return false;
            }
            else if (mgmtRev > minRev)
                break;
        }

        // The same comparison against the upper bound. Both bounds are inclusive, so a revision
        // equal to min or max passes.
        for (int i = 0; i < mgmtRevNumbers.length; i++)
        {
            int mgmtRev = Integer.parseInt(mgmtRevNumbers[i].trim());
            int maxRev = Integer.parseInt(maxMgmtRevNumbers[i].trim());
            if (mgmtRev > maxRev)
            {
                _setMgmtRevIncompatible();
                return false;
            }
            else if (mgmtRev < maxRev)
                break;
        }

        return true;
    }

    /**
     * Same rules as _setHwIncompatibleMessage(): the value of mgmtIncompatibleMessage is a
     * resource key. It is used only when specific messages are enabled and the key is not blank.
     */
    private void _setMgmtRevIncompatible()
    {
        String mgmtIncompatMsg = _ruleHelper.getValue(_node,
                                "mgmtIncompatibleMessage");
        boolean msgSpecified;

        msgSpecified = ((mgmtIncompatMsg != null) &&
                        mgmtIncompatMsg.trim().length() > 0);

        if (_useSpecificErrorMsg && msgSpecified)
        {
            String serviceProviderName =
                RegCustomdata.getInstance().getServiceProviderName();
            _ruleMsg = _rscMgr.getString(mgmtIncompatMsg);
            _ruleMsg = MessageFormat.format(_ruleMsg,
                                    new Object[] { serviceProviderName });
        }
        else
            _setConfigNotSupportedRuleMsg();
    }

    /**
     * Checks the <reqPackages> entries of the rule. Each entry has the form
     * hwModels = pkg1:pkg2:... and the first entry that matches the array's
     * hardware model decides the result.
     * 
     * @return true if tags do not exist in the xml file or if tags are formatted
     * correctly AND packages exist. Else returns false.
     */
    private boolean _areRequiredPackgesActive()
    {
        // Obtain the hwModel from the array
        String hwModel = _ruleHelper.getModelNumber();
        // Only null is rejected here; an empty model is passed on to isHwInList().
        if(hwModel == null)
        {
            JNfxLog.ERROR("Unable to fetch the hw model",
                "VersionRule._areRequiredPackgesActive()");
            return false;
        }
        
        // Obtain all the token string from the xml elements by the the following tag
        ArrayList<String> entries = _ruleHelper.getTokenList(
            _node, "reqPackages");
        
        // With no reqPackages entries, there is nothing to require.
        if(entries == null || entries.isEmpty())
        {
            return true; // if the xml does not have this element
        }
                
        // For each of the token entries assign them to a hw mode.
        for(int index = 0; index < entries.size(); index++)
        {
            String reqPkgs = entries.get(index);
            // Each entry must contain exactly one "=", as in "modelList = PkgA:PkgB". Any other
            // count makes the rule fail without setting _ruleMsg.
            String[] tokens = reqPkgs.split("=");
            // tokens can only be 2 values.
            if(tokens.length != 2)
            {
                JNfxLog.ERROR("Invalid \"reqPackages\" tag " +
                    "in XML file: " + reqPkgs, "VersionRule._areRequiredPackgesActive()");                
                return false;
            }
            
            String hwModelTo = tokens[0].trim();
            if(hwModelTo.equals(""))
            {
                JNfxLog.ERROR("Invalid hwModel in XML file",
                    "VersionRule._areRequiredPackgesActive()");                
                return false;
            }
            // Entries for other hardware are skipped. The first matching entry returns either way,
            // so later matching entries are never read.
            if(_ruleHelper.isHwInList(hwModel, hwModelTo) == false)
            {
                // If not applicable to the current hardware, go to the next set
                continue;
            }
                        
            // Check to see if the packages exist and active
            String[] requiredPkgs = tokens[1].trim().split(":");
            for(int index2 = 0; index2 < requiredPkgs.length; index2++)
            {
                requiredPkgs[index2] = requiredPkgs[index2].trim();
                // An empty package name, as in "PkgA::PkgB", is a format error.
                if(requiredPkgs[index2].equals(""))
                {
                    JNfxLog.ERROR("Invalid package in XML file",
                        "VersionRule._areRequiredPackgesActive()");                
                    return false;                    
                }
            }
                        
            if(_ruleHelper.arePackagesActive(requiredPkgs) == true)
            {
                // All the required packages are active, return ok
                return true;
            }
            else
            {
                // Make error message
                String pattern = _rscMgr.getString(
                    "VERSION_CHECK_REQUIRED_PACKAGES_NOT_ACTIVE");
                MessageFormat msg = new MessageFormat(pattern);
                // The message lists the required packages one per line.
                _ruleMsg = msg.format(new Object[] { _arrayToString(requiredPkgs) });
                return false;
            }
        }

        // No entry applied to this array's model.
        return true; // the current hardware does not have the required packages specified
    }
    
    /**
     * Returns an empty string for null. Every element, including the last, is followed by a
     * newline.
     */
    private String _arrayToString(String[] arrayOfStrings)
    {
        StringBuffer sBuffer = new StringBuffer("");
        if(arrayOfStrings == null)
        {
            return sBuffer.toString();
        }

        for(int i=0; i< arrayOfStrings.length; i++)
        {
            sBuffer.append(arrayOfStrings[i]);
            sBuffer.append("\n");
        }

        return sBuffer.toString();
    }
    
    /**
     ========================= getRuleMsg ============================================
     * <B>Description: </B>Gets the rule check message.
     *
     * @return - Rule check message.
     */
    public String getRuleMsg()
    {
        return _ruleMsg;
    }

    /**
     * As a side effect this sets _ruleHelper; runRule() assigns it again anyway.
     */
    public boolean  isRuleValid(RuleMgr ruleMgr, Node node)
    {
    	_ruleHelper = ruleMgr.getRuleHelper();
    	return RuleUtilities.getInstance(_ruleHelper).isRuleValid(node);
    }
}
