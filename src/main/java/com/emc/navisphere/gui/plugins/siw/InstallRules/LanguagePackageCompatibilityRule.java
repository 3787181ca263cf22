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
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Check the version compatibility between Language package and Unisphere. If the package's engineering
 * revision is compatible with current Unisphere, then it's valid to be chosen for installing. 
 * 1. Only the first five numbers of the engineering revisions are compared.
 * 2. If the revision of Unisphere is higher than the Language Package, it's still compatible,
 *    but a warning message is shown.
 * 3. If the Unisphere is not CLARiiON, but the Language package is CLARiiON, then it's not compatible.
 * 
 */
public class LanguagePackageCompatibilityRule implements IRule {
    private RuleHelper _ruleHelper = null;
    private RulesRscMgr _rscMgr = null;
    private String _ruleMsg = null;
    /**
     * This buffer is never cleared, so repeated runRule calls on one instance append to the
     * earlier messages.
     */
    private StringBuilder _msgBuffer = new StringBuilder();
    
    private static final String UI_SOFTWARE_NAME = "ManagementUI";
    private static final String LANGUAGE_PACKAGE_NAME = "Language";
    
    // Revision prefixes of CLARiiON Unisphere and Navisphere
    private static final String UNISPHERE_CLARIION_VERSION = "7.30";
    private static final String NAVISPHERE_CLARIION_VERSION = "6.";
    
    // The file revision to match the pattern of 1.29.3.0.0.321
    private static final String REGEX_REVISION = "\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+";
    
    public String getRuleMsg() {
        return _ruleMsg;
    }
    
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleDOMElt) {
        _ruleHelper = ruleMgr.getRuleHelper();
        RuleUtilities ruleUtilities = RuleUtilities.getInstance(_ruleHelper);
        return ruleUtilities.isRuleValid(ruleDOMElt);
    }
    
    public int runRule(RuleMgr ruleMgr, Node ruleDOMElt) {
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        int result = 2;
        
        Vector l_PackageListVector = _ruleHelper.getUserSelectedPackageList();
        // A null or empty selection returns 3 at once, without checking any package.
        if (l_PackageListVector == null || l_PackageListVector.isEmpty())
        {
            JNfxLog.ERROR("Package list is empty",
                    "LanguagePackageCompatibilityRule.runRule()");
            _msgBuffer.append(_rscMgr.getString("LANGUAGE_PACKAGE_COMPATIBILITY_ERROR_UNKNOWN"));
            _ruleMsg = _msgBuffer.toString();
            return 3;
        }
        
        // Get revision of Unisphere software
        String uiEngRevision = _getUIEngRevision();
        // Get product display revision of Unisphere software
        String displayRevision = _getUIDisplayRevision();
        boolean languageFound = false;
        for (Object temp : l_PackageListVector)
        {
            INaviObject l_PackageObject = (INaviObject)temp;
            try {
                JEV_NDUSoftwarePackage l_JpkgObj = JEV_NDUSoftwarePackageFactory.Create(l_PackageObject);
                String l_sValue = l_JpkgObj.Name();
                // Check if this package is a Language package
                if (l_sValue == null || !l_sValue.startsWith(LANGUAGE_PACKAGE_NAME))
                {
                    continue;
                }
                languageFound = true;
                /* Check the engineering revision compatibility of the selected Language package
                 * against the UI; the possible results are listed in Compatibility.
                 */
                String l_PackageEngRevision = l_JpkgObj.EngRevision();
                String l_PackageRevision = l_JpkgObj.Revision();
                // Both revisions are validated inside _revisionCompatible, so null values from the
                // package are handled there.
                Compatibility compatibility = _revisionCompatible(uiEngRevision, l_PackageEngRevision);
                
                // Append corresponding message for each package
                _appendResultMessage(compatibility, l_sValue, l_PackageRevision, displayRevision);
                
                // Set the validity of the package
                switch (compatibility)
                {
                    case COMPATIBLE:
                        break;
                    case COMPATIBLE_UI_NEW:
                        // The result only moves away from 2. A warning replaces 2 with 4 but never
                        // replaces 3, and any failure sets 3. So one failing package decides the
                        // result, whatever the package order.
                        if (result == 2)
                        {
                            result = 4;
                        }
                        break;
                    case UI_INVALID:
                    case LANG_INVALID:
                    case NOT_COMPATIBLE_UI_OLD:
                    case NOT_COMPATIBLE_VNX_CLARIION:
                    case UNKNOWN_ERROR:
                        result = 3;
                        break;
                }
            }
            catch (Exception e) {
                // A package that throws is logged and skipped without changing result. If it threw
                // before its name was checked, it also does not count toward languageFound.
                JNfxLog.ERROR(
                        "Exception in trying to get property of the package: "
                                + e.toString(),
                        "LanguagePackageCompatibilityRule.runRule()");
            }
        }

        // Package Language is not found, a strange error
        if (!languageFound)
        {
            JNfxLog.ERROR("Package Language not found",
                    "LanguagePackageCompatibilityRule.runRule()");
            _msgBuffer.append(_rscMgr.getString("LANGUAGE_PACKAGE_COMPATIBILITY_ERROR_UNKNOWN"));
            result = 3;
        }
        
        // Message for Passed result
        if (result == 2)
        {
            _msgBuffer.append(_rscMgr.getString("LANGUAGE_PACKAGE_COMPATIBILITY_PASSED"));
        }
        
        _ruleMsg = _msgBuffer.toString();
        return result;
    }
    
    // Get the product display revision of Unisphere from upgrade bundle.
    // If it doesn't exist in the bundle, then get it from local servers.
    private String _getUIDisplayRevision()
    {
        String displayRevision = RuleUtilities.getPkgRevision(_ruleHelper.getUserSelectedPackageList(),
                UI_SOFTWARE_NAME);
            
        if (displayRevision == null)
        {
            displayRevision = _ruleHelper.getServerPkgRev(UI_SOFTWARE_NAME);
        }
        return displayRevision;    
    }
    
    // Get the engineer's revision of Unisphere from upgrade bundle.
    // If it doesn't exist in the bundle, then get it from local servers.
    private String _getUIEngRevision()
    {
        String UIRevision = RuleUtilities.getPkgEngRevision(_ruleHelper.getUserSelectedPackageList(),
                UI_SOFTWARE_NAME);
            
        if (UIRevision == null)
        {
            UIRevision = _ruleHelper.getServerPkgEngRev(UI_SOFTWARE_NAME);
        }
        return UIRevision;    
    }

    /* revisionCompatible - Check the compatibility of two versions of ui and language package
     * If the revision of UI software is equal to or newer to the revision of Language package, then it's compatible
     */	
    private Compatibility _revisionCompatible(String uiRevision, String packageRevision) 
    {   
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        // If the revision of ui is invalid
        if (uiRevision == null || !uiRevision.matches(REGEX_REVISION))
        {
            JNfxLog.ERROR("The revision of Unisphere or Management UI package is null",
                    "LanguagePackageCompatibilityRule._revisionCompatible()");
            
            return Compatibility.UI_INVALID; 
        }
        
        // If the revision of language package is invalid
        if (packageRevision == null || !packageRevision.matches(REGEX_REVISION))
        {
            JNfxLog.ERROR("The revision of package is invalid: " + packageRevision,
                    "LanguagePackageCompatibilityRule._revisionCompatible()");
            
            return Compatibility.LANG_INVALID; 
        }
        
        /* Use rev instead of full revision there to check the compatibility, which is 
         * the first 5 digits numbers.
         */
        int result = RuleUtilities.compareRevisions(uiRevision.substring(0, uiRevision.lastIndexOf('.')),
                                packageRevision.substring(0, packageRevision.lastIndexOf('.')));
	    // Results are handled as follows: -1 is an error, 2 means the UI is older, and 1 means
	    // equal. Any other value is treated as the UI being newer.
	    switch (result)
        {
	    case -1:
	        // Error happened when compare revision
            JNfxLog.ERROR("Error happened when compare revision " + uiRevision + " and " + packageRevision,
            "LanguagePackageCompatibilityRule._revisionCompatible()");
        
            return Compatibility.UNKNOWN_ERROR; 
	    case 2:
		    // ui revision is lower than package revision, it's not compatible
		    return Compatibility.NOT_COMPATIBLE_UI_OLD;
	    case 1:
		    // revision of ui is same with revision of package, it's compatible
		    return Compatibility.COMPATIBLE;   
        default:
            
            /* If the revision of Unisphere software is not a CLARiiON revision, but the
             * language package is, then it's not compatible.
             */
            if (!_isCLARiiONRevision(uiRevision) && _isCLARiiONRevision(packageRevision))
            {
                return Compatibility.NOT_COMPATIBLE_VNX_CLARIION;
            }
            
            // UI version is higher than lang package version, it is compatible
            return Compatibility.COMPATIBLE_UI_NEW;
	    }
    }
    
    /**
     * Check if the revision is for CLARiiON Unisphere or Navisphere.
     * 
     * @param revision - The revision to be checked
     * @return true - It's CLARiiON revision
     *         false - It's not CLARiiON revision
     */
    private boolean _isCLARiiONRevision(String revision)
    {
        if (revision == null)
        {
            return false;
        }
        
        if (revision.startsWith(UNISPHERE_CLARIION_VERSION) || 
            revision.startsWith(NAVISPHERE_CLARIION_VERSION))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Append different kind of messages according to different compatibility
     * 
     * @param compatibility
     * @param packageName
     * @param packageRevision
     * @param uiDisplayRevision
     */
    private void _appendResultMessage(Compatibility compatibility, String packageName, String packageRevision,
            String uiDisplayRevision)
    {
        // Read on every call, including the COMPATIBLE case, which appends nothing.
        String provider = RegCustomdata.getInstance().getServiceProviderName();
        
        switch (compatibility)
        {
            case COMPATIBLE:
                break;
            case UI_INVALID: 
                _msgBuffer.append(MessageFormat.format(
                        _rscMgr.getString("LANGUAGE_PACKAGE_COMPATIBILITY_ERROR_UI_REVISION_INVALID"), provider));
                break;
            case LANG_INVALID:    
                _msgBuffer.append(MessageFormat.format(
                        _rscMgr.getString("LANGUAGE_PACKAGE_COMPATIBILITY_ERROR_LANG_REVISION_INVALID"),
                        packageName));
                break;
            case NOT_COMPATIBLE_UI_OLD:
                _msgBuffer.append(MessageFormat.format(
                        _rscMgr.getString("LANGUAGE_PACKAGE_COMPATIBILITY_ERROR_UI_REVISION_OLD"),
                        packageName, packageRevision, uiDisplayRevision, provider));
                break;
            case NOT_COMPATIBLE_VNX_CLARIION:
                _msgBuffer.append(_rscMgr
                        .getString("LANGUAGE_PACKAGE_COMPATIBILITY_ERROR_CLARIION_LANG_ON_VNX"));
                break;
            case COMPATIBLE_UI_NEW:
                _msgBuffer.append(MessageFormat.format(
                        _rscMgr.getString("LANGUAGE_PACKAGE_COMPATIBILITY_WARNING_UI_REVISION_NEW"),
                        uiDisplayRevision, packageRevision));
                break;
            case UNKNOWN_ERROR:
                _msgBuffer.append(_rscMgr.getString("LANGUAGE_PACKAGE_COMPATIBILITY_ERROR_UNKNOWN"));
                break;                
        }
    }
    
    /**
     * Check the revision compatibility between Unisphere and Language Package.
     * 
     */
    private enum Compatibility
    {
        COMPATIBLE, /* Compatible for all */
        COMPATIBLE_UI_NEW, /* UI version is higher than this Language package, but it's still compatible */
        NOT_COMPATIBLE_UI_OLD, /* UI version is lower than this Language package, so not compatible */
        NOT_COMPATIBLE_VNX_CLARIION, /* Not compatible with VNX Unisphere and CLARiiON language package */
        UI_INVALID, /* Invalid revision for ui software */
        LANG_INVALID, /* Invalid revision for language package */
        UNKNOWN_ERROR; /* Unexpected error happened when compare revisions */
    }
}
