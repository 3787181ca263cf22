/*
 * Install rule that compares the operating-environment revision of the domain's master array with
 * the revision of the first selected FLARE package. runRule works through a fixed order of checks.
 * A domain with no master configured, or a root system that is itself the master, passes with 2; a
 * login whose scope is not 0 fails with 3; an empty selection or no readable FLARE package gives
 * 4. Only then does it find the master among the top-level subsystems and read its revision, and
 * any exception along the way ends in the internal-error message and 3. isRuleValid makes the rule
 * apply only where a master is configured.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.clariionservices.domainMgmt.NaviDomain;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.services.cimomManager.ICimomCluster;
import com.emc.navisphere.commapi.services.domainManager.DomainUtilities;
import com.emc.navisphere.commapi.services.topLevelObjectManager.TopLevelObjectManager;
import com.emc.navisphere.commapi.util.NaviSecurityInformation;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.common.SIWUtility;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackage;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackageFactory;
import com.emc.navisphere.logging.JNfxLog;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class DomainMasterRule implements IRule {

    /**
     * Prefix matched against package names to pick the target package.
     */
    private static final String FLARE = "FLARE-Operating-Environment";
    private RuleHelper _ruleHelper = null;
    private RulesRscMgr _rscMgr = null;
    private String _ruleMsg = null;

    public DomainMasterRule() {
    }

    public int runRule(RuleMgr ruleMgr, Node ruleNode) {
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();

        try {
            ICimomCluster rootSystem =
                NaviDomain.getRootDomain().getRootSystem();
            // The URL of the root system's active cluster member identifies the array being
            // checked and is used for both master checks below.
            URL targetURL = rootSystem.getActiveClusterMember().getURL();

            if (!DomainUtilities.isMasterConfigured(targetURL)) {
                _ruleMsg = _rscMgr.getString("DOMAIN_MASTER_CHECK_NO_DOMAIN");
                return 2;
            }

            if (DomainUtilities.isMaster(targetURL)) {
                _ruleMsg = _rscMgr.getString("DOMAIN_MASTER_CHECK_ISMASTER");
                return 2;
            }

            // Scope 0 is the global account scope
            if (NaviSecurityInformation.getInstance().getScope() != 0) {
                JNfxLog.ERROR("User is not logged in using a global account",
                                 "DomainMasterRule.runRule()");
                _ruleMsg = _rscMgr.getString("DOMAIN_MASTER_CHECK_INVALID_SCOPE");
                return 3;
            }

            // Checked before the FLARE lookup, so an empty selection gives the warning without the
            // error log from _getTargetFLARErev.
            if (_ruleHelper.getUserSelectedPackageList().isEmpty()) {
                _ruleMsg = _rscMgr.getString("DOMAIN_MASTER_CHECK_WARNING");
                return 4;
            }

            RuleUtilities.getInstance(_ruleHelper);
            TopLevelObjectManager.getInstance();

            // Each top-level subsystem instance is a candidate; the loop below stops at the first
            // one whose active member URL is the master.
            INaviObject[] naviObjs =
                TopLevelObjectManager.getTopLevelObjectInstances("EV_Subsystem", null);

            String targetRevString = _getTargetFLARErev();
            if (targetRevString == null){
                _ruleMsg = _rscMgr.getString("DOMAIN_MASTER_CHECK_WARNING");
                return 4;
            }

            int masterIndex = 0;
            // Get the object corresponding to the master
            for(masterIndex = 0; masterIndex < naviObjs.length; masterIndex++) {
                URL url = naviObjs[masterIndex].getInstanceName().getCimomCluster().getActiveClusterMember().getURL();
                if(DomainUtilities.isMaster(url))
                    break;
            }

            // The loop leaves masterIndex equal to the array length when no subsystem is the
            // master, including when the array is empty.
            if(masterIndex >= naviObjs.length) {
                JNfxLog.ERROR("Unable to fetch the naviobject of the master", "DomainMasterRule.runRule()");
                _ruleMsg = _rscMgr.getString("DOMAIN_MASTER_UNREACHABLE");
                return 3;
            }

            String masterRev = RuleUtilities.getFLARErev(naviObjs[masterIndex]);
            if(masterRev == null){
                JNfxLog.ERROR("Failed to get FLARE revision from master array", "DomainMasterRule.runRule()");
                _ruleMsg =_rscMgr.getString("DOMAIN_MASTER_CHECK_INTERNAL_ERROR");
                return 3;
            }

            // Results 1 and 3 pass, 2 fails, and any other value is logged and falls through to
            // the internal-error message; the master and target revisions are passed into the
            // message as arguments 0 and 1.
            int ret = SIWUtility.compareReleases(masterRev, targetRevString);
            Object argObjs[] = { masterRev, targetRevString };
            if ((ret == 3) || (ret == 1)){
                _ruleMsg = MessageFormat.format(_rscMgr.getString("DOMAIN_MASTER_CHECK_PASSED"), argObjs);
                return 2;
            }

            else if (ret == 2) {
                _ruleMsg = MessageFormat.format(_rscMgr.getString("DOMAIN_MASTER_CHECK_FAILED"), argObjs);
                return 3;
            }
            else {
                JNfxLog.ERROR("Unable to check the master version ", "DomainMasterRule.runRule()");
            }
        } catch (Exception e) {
            JNfxLog.ERROR("Exception: " + e.toString(), "DomainMasterRule.runRule()");
        }

        _ruleMsg = _rscMgr.getString("DOMAIN_MASTER_CHECK_INTERNAL_ERROR");
        return 3;
    }

    /**
     * Returns false when RuleUtilities rejects the node, and otherwise whether a domain master is
     * configured for the root system; an exception while checking is logged and the method returns
     * true.
     */
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode) {
        _ruleHelper = ruleMgr.getRuleHelper();
        RuleUtilities ruleUtil = RuleUtilities.getInstance(_ruleHelper);

        try {
            if (ruleUtil.isRuleValid(ruleNode) == false)
                return false;

            ICimomCluster rootSystem =
                NaviDomain.getRootDomain().getRootSystem();
            URL targetURL = rootSystem.getActiveClusterMember().getURL();
            return DomainUtilities.isMasterConfigured(targetURL);
        } catch (Exception e) {
            JNfxLog.ERROR("Exception: " + e.toString(), "DomainMasterRule.isRuleValid()");
        }

        return true;
    }

    public String getRuleMsg() {
        return _ruleMsg;
    }

    /**
     * Walks the selected packages in order and returns the Revision of the first package whose
     * name starts with the FLARE prefix. A package that throws while being read is logged and
     * skipped. Null means that nothing was selected or that no FLARE package could be read.
     */
    private String _getTargetFLARErev() {

        Vector packages= _ruleHelper.getUserSelectedPackageList();
        if(packages.isEmpty()){
            JNfxLog.ERROR("There are no selected packages", "DomainMasterRule._getTargetFLARErev()");
            return null;
        }

        // Return the revision of the first selected FLARE package
        for (Iterator it = packages.iterator(); it.hasNext();) {

            INaviObject naviObj = (INaviObject)it.next();

            try {
                JEV_NDUSoftwarePackage swPackage = JEV_NDUSoftwarePackageFactory.Create(naviObj);
                String name = swPackage.Name();
                if(!name.startsWith(FLARE)){
                        // Not FLARE. Check the next selected package
                        continue;
                }
                return swPackage.Revision();
            }
            catch(Exception e){
                JNfxLog.ERROR("Exception getting target FLARE revison: "+ e.toString(), "DomainMasterRule._getTargetFLARErev()");
            }
        }

        JNfxLog.ERROR("Unable to get target FLARE revison: ", "DomainMasterRule._getTargetFLARErev()");
        return null;
    }

}
