/*
 * Checks the system's hot spare policies and fails when, for any drive type, the unused amount is
 * below the reserved amount. runRule clears the shared message buffer and calls
 * _checkForHotSparePolicy, which gets the SP subsystem from the rule helper and loads policies
 * through getNaviHotSparePolicies and getHotSparePolicyObjects. getHotSparePolicyObjects finds the
 * policy feature instance, runs its Poll method, then follows an association to the effective
 * policies. Violations are formatted into _sbMsg, copied to _ruleMsg and read back through
 * getRuleMsg; the method returns 2 with the passed message or 3 on a violation or error.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.commapi.interfaces.INaviActualParameter;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviValue;
import com.emc.navisphere.commapi.services.cimomManager.ICimomCluster;
import com.emc.navisphere.commapi.util.Param;
import com.emc.navisphere.commapi.util.ParamArrayList;
import com.emc.navisphere.gui.common.utilities.ErrorWrapper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.gui.wrappers.JNavi_HotSparePolicy;
import com.emc.navisphere.gui.wrappers.JNavi_HotSparePolicyFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * This rule will determine if any hot spare policy is violated, and if so, it will fail the rule.
 */
public class HCHotSpareStatusRockies implements IRule {

    /**
     * Result text returned by getRuleMsg; it stays empty until runRule has set it.
     */
    private String _ruleMsg = "";
    private RulesRscMgr _rscMgr = null;
    private RuleHelper _ruleHelper = null;
    /**
     * Collects error and failure text during one run; runRule empties it first so a rule object
     * run twice does not repeat old text.
     */
    private StringBuffer _sbMsg = new StringBuffer("");

     private IFxCoreLogger _logger = FxCoreLogManager.getCoreLogger(this);


    // COMMENTS for FUNCTIONALITY
    // This rule will check each system's hot spare policy info.
    // For each type of disks, it fails if the unused amount is less than the reserved amount.


    public int runRule(RuleMgr theMgr, Node ruleNode) {

    try {
        _ruleHelper = theMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        _sbMsg.setLength(0);

        // Exceptions thrown while loading or reading policies propagate to here and are reported
        // as an internal error with result 3.
        return _checkForHotSparePolicy();
        }
        catch(Exception e){
            _logger.error("Exception occurred: " + e);
            _sbMsg.append(_rscMgr.getString("HOTSPARE_HC_CHECK_INTERNAL_ERROR"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }
    }


    /**
     * Returns false when the management server revision is null or empty; otherwise the helper
     * decides whether it falls between the rule node's min and max revisions.
     */
    public boolean isRuleValid(RuleMgr theMgr, Node ruleNode) {

        //Get min and max management server rev from the rule file
        String sMinRev = RuleHelper.getValue(ruleNode,"minMgmtServerRev");
        String sMaxRev = RuleHelper.getValue(ruleNode,"maxMgmtServerRev");

        String sMgmtSvrRev = theMgr.getRuleHelper().getMgmtServerRev();

        if(sMgmtSvrRev == null || sMgmtSvrRev.length() == 0){
            _logger.error("Cannot retrieve management server reversion");
            return false;
        }

        //return false if the current management server rev is not within the range of min and max revs
        return (theMgr.getRuleHelper().isRevSupported(sMgmtSvrRev, sMinRev, sMaxRev));
    }

   
    private int _checkForHotSparePolicy() throws Exception{

        // Get SPSubsystem object
        JEV_SPSubsystem spSubsystem = _ruleHelper.getSPSubsystem();

        if( spSubsystem == null) {
            _sbMsg.append(_rscMgr.getString("HOTSPARE_HC_CHECK_INTERNAL_ERROR"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }

        // The policies are looked up from the subsystem's underlying object, so they come from
        // that system's CIMOM cluster.
        List hotSparePolicies = getNaviHotSparePolicies(spSubsystem.getNaviObject());

        if( hotSparePolicies == null) {
            _logger.error("hotSparePolicies is null");
            _sbMsg.append(_rscMgr.getString("HOTSPARE_HC_CHECK_INTERNAL_ERROR"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }

        List violations = new ArrayList();
        // Uses a strict comparison: unused 1 with reserved 2 is a violation, while unused 2 with
        // reserved 2 passes.
        for(Iterator it=hotSparePolicies.iterator(); it.hasNext(); ) {
            JNavi_HotSparePolicy p = (JNavi_HotSparePolicy) it.next();
            try {
                String type = p.DriveTypeAsString();
                long capacity = p.RawCapacity();
                long unused = p.UnusedAmount();
                long reserved = p.ReservedAmount();
                if(unused < reserved) {
                    // log disk type, capacity, unused and reserved
                    Object[] params =  { type,capacity,unused,reserved };
                    violations.add( MessageFormat.format(_rscMgr.getString("HOTSPARE_HC_POLICY_VIOLATED_ITEM"), params));
                }
            }catch(Exception e) {
                    _logger.error("Cannot retrieve hot spare policy info from JNavi_HotSparePolicy object");
                    // Rethrown after logging, so one unreadable policy fails the whole rule
                    // instead of being skipped.
                    throw e;
            }
        }

        //Fail rule if any policy is violated
        if( !violations.isEmpty() ) {
            _buildHotSparePolicyViolatedMessage(violations);
             _ruleMsg = _sbMsg.toString();
             return 3;
        }

         _ruleMsg = _rscMgr.getString("HOTSPARE_HC_ROCKIES_PASSED");
        return 2;
    }


    /**
     * Returns null when the system is null, no CIMAPI instance exists or no policy feature is
     * found; only the first feature instance is used.
     */
    private INaviObject[] getHotSparePolicyObjects(INaviObject system) throws Exception {
            INaviObject[] results = null;
            if(system == null) {
                _logger.error("system is null");
                return results;
            }
            // Passing the system's cluster makes the enumeration target that system's CIMOM rather
            // than a default one.
            ICimomCluster cl = system.getInstanceName().getCimomCluster();
            CIMAPI api = CIMAPI.getInstance();
            if (api != null) {
                try {
                        INaviValue[] rets = api.enumerateInstances("Navi_HotSparePolicyFeature",
                            new String[] {"FeatureKey"}, cl);

                        if (rets != null && rets.length > 0) {
                            INaviActualParameter[] inputParameters = new INaviActualParameter[]{
                                    new Param("waitTillComplete", true),
                                    new Param("diskAssignmentOnly", true)
                            };

                            ParamArrayList outputParameters = new ParamArrayList();
                            // A failed Poll is only logged; the associated policies are still read
                            // afterwards.
                            INaviValue pollReturn = rets[0].getAsObject().executeMethod("Poll", inputParameters, outputParameters);
                            ErrorWrapper pollResult = new ErrorWrapper(pollReturn);
                            boolean pollSuccess = pollResult.getSuccess();
                            if(!pollSuccess) {
                                _logger.error("HotSparePolicyFeature:Poll failed in HCHotSpareStatusRockies class");
                            }
                            // Follows the effective-policies association from the feature to
                            // Navi_HotSparePolicy instances; the null last argument passes no
                            // property list to the query.
                            results = CIMAPI.NaviValuesToNaviObjects(api.associators(rets[0].getAsObject().getInstanceName(),
                                            "Navi_HotSparePolicyFeatureHasEffectivePolicies",
                                             "Navi_HotSparePolicy", null));
                        }
                } catch (Exception e) {
                    _logger.error("Exception while getting hot spare policies in HCHotSpareStatusRockies class" + e);
                    throw e;
                }

            }

            return results;
        }


    /**
     * Always returns a list, empty when no policy objects are found, and wraps each object with
     * the factory in the order returned.
     */
    public  List<JNavi_HotSparePolicy> getNaviHotSparePolicies(INaviObject system) throws Exception {
        INaviObject naviHotSparePolicies[] = getHotSparePolicyObjects(system);
        List hotSparePolicies = new ArrayList();
        if(naviHotSparePolicies != null && naviHotSparePolicies.length > 0) {
            for(int i = 0; i < naviHotSparePolicies.length; i++) {
                hotSparePolicies.add(JNavi_HotSparePolicyFactory.Create(naviHotSparePolicies[i]));
            }
        }

        return hotSparePolicies;

     }


    /**
     * Builds the list by repeated formatting: each pass formats the text produced so far, and the
     * template inserted as argument 1 supplies the slots the next pass fills. For items A and B,
     * pass one fills argument 0 with A and argument 1 with the element template, and pass two
     * fills those new slots with B and the end template.
     */
    private void _buildHotSparePolicyViolatedMessage(List violations){
        //This is for building the html format sub-message for certain violation regarding policy
        if (violations.isEmpty()) {
            return;
        }

        String diskListTemp_comma = _rscMgr.getString("HOTSPARE_HC_DISK_LIST_ELEMENT");
        String diskListTemp_noComma = _rscMgr.getString("HOTSPARE_HC_DISK_LIST_END");

        String[] diskList = new String[2];

        //Append all violation info regarding policy for html format
        String tmpMsg = diskListTemp_comma;

        for (int i = 0; i < violations.size(); i++) {
            diskList[0] = (String)violations.get(i);
            diskList[1] = (i == violations.size() - 1) ? diskListTemp_noComma : diskListTemp_comma;
            tmpMsg = MessageFormat.format(tmpMsg, diskList);
        }


        // The finished list becomes argument 0 of the violation message, which is appended to
        // _sbMsg after any earlier text.
        diskList = new String[1];
        diskList[0] = tmpMsg;
        String policy_violated = MessageFormat.format(_rscMgr.getString("HOTSPARE_HC_POLICY_VIOLATED"), diskList);
        _sbMsg.append(policy_violated);

    }

    /**
     * Reflects only the last completed runRule; before any run it returns an empty string.
     */
    public String getRuleMsg() {
        return _ruleMsg;
    }

}
