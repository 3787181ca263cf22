/*
 * Swaps the in-use event-monitor alert template for a new one during an install rule run. runRule
 * calls three steps in order: it imports the new template file, copies the in-use template's
 * responses into it, then walks every EM_SA host to remap that host from the old template to the
 * new one. Template names pass between the steps through fields, so the steps cannot run in
 * another order. Each failing step writes a resource message to _ruleMsg. runRule returns 2 when
 * all three steps succeed and 3 otherwise.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.eventmonitor.misc.EmTemplateImporter;
import com.emc.navisphere.gui.plugins.eventmonitor.misc.EmUtil;
import com.emc.navisphere.gui.plugins.eventmonitor.template.EmTemplateData;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleData;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEM_Configuration;
import com.emc.navisphere.gui.wrappers.JEM_ConfigurationFactory;
import com.emc.navisphere.gui.wrappers.JEM_SA;
import com.emc.navisphere.gui.wrappers.JEV_ERROR;
import com.emc.navisphere.logging.JNfxLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class CLARAlertTask implements IRule {

    private RulesRscMgr _rscMgr = null;
    private RuleHelper _ruleHelper = null;
    private RuleData _ruleData = null;
    /**
     * Each failing step overwrites this with its resource message. After a completed swap it holds
     * the per-host success and failure summary.
     */
    private String _ruleMsg = null;
    private EmUtil _util = null;
    /**
     * Set by _importTemplate from the parsed template. _copyoverResponses and _swapTemplate read
     * it to find the new profile by name.
     */
    private String _newTplName = null;
    /**
     * Set by _copyoverResponses. _swapTemplate and _checkForGroupTemplate read it later, so it is
     * still null if they run before that step.
     */
    private String _inUseTplName = null;

    /**
     * To retrieve information about the task completed
     * 
     * @return String - message
     */
    public String getRuleMsg() {
        return _ruleMsg;
    }

    /**
     * To verify if we need to perform the task
     * 
     * @param ruleMgr -
     *            instance of RuleMgr
     * @param nodeRef -
     *            instance of Node.
     * 
     * @return boolean
     */
    public boolean isRuleValid(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr ruleMgr,
                               Node nodeRef) {
        // Only caches the helper; the rule applies exactly when the rule data flags a template
        // update as required.
        _ruleHelper = ruleMgr.getRuleHelper();
        return _ruleHelper.getRuleData().isTemplateUpdateRequired();        
    }

    /**
     * To perform the task
     * 
     * @param ruleMgr -
     *            instance of RuleMgr
     * @param nodeRef -
     *            instance of Node.
     * 
     * @return int - return status
     */
    public int runRule(RuleMgr ruleMgr, Node nodeRef) {
        final String methodName = "CLARAlertTask.runRule()";
        // Each step has already set _ruleMsg before it returns false, so the early returns below
        // only pass the status up.
        try {
            // Initializing items
            _ruleHelper = ruleMgr.getRuleHelper();
            _ruleData = _ruleHelper.getRuleData();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            _util = new EmUtil();
            
            // Step 1: Import the new Alert template.
            if(!_importTemplate()) {
                // import failed
                return 3;
            }
            
            // Step 2: Copy over responses from in use template to new
            // template
            if(!_copyoverResponses()) {
                // copying over of responses failed
                return 3;
            }
            
            // Step 3: Swap the in use template with the template 
            // already imported
            if(_swapTemplate()) {
                return 2;                
            } else {
                // The per-host summary that _swapTemplate left in _ruleMsg is kept; the failure is
                // only logged here.
                JNfxLog.ERROR("Swap template failed", methodName);
                return 3;
            }
        } catch(Exception ex) {
            JNfxLog.ERROR("Exception occurred: " + ex.toString(),
                          methodName);
            // Reached only by exceptions that escape the step methods, since each step catches its
            // own.
            _ruleMsg = _rscMgr.getString("CLARALERT_TASK_INTERNAL_ERROR");
            return 3;
        }
    }
    
    /**
     * To import the new Alert template
     * 
     * @return boolean
     */
    private boolean _importTemplate(){
        final String methodName = "CLARAlertTask._importTemplate()";
        
        try {
            File newTemplate = _ruleData.getNewTemplate();
            if(newTemplate == null) {
                JNfxLog.ERROR("New template is null", methodName);
                _ruleMsg = _rscMgr.getString("CLARALERT_TASK_INTERNAL_ERROR");
                return false;
            }
            EmTemplateImporter emImporter = 
                    new EmTemplateImporter(newTemplate, true);
            if (!emImporter.parseTemplateFile()) {
                JNfxLog.ERROR("Parsing of new template failed", methodName);
                _ruleMsg = _rscMgr.getString("CLARALERT_TASK_IMPORT_FAILED");
                return false;
            }
            
            EmTemplateData emTemplateData =
                    emImporter.getEmTemplateData();
            // Captured before saving because later steps look the imported profile up by this
            // name.
            _newTplName = emTemplateData.getTemplateName();
            
            emTemplateData.setConfirmState(false);
            // The parsed template is persisted first, so that the profile lookup in
            // _copyoverResponses can find it.
            boolean status = emTemplateData.saveData();
            
            if(!status) {
                JNfxLog.ERROR("Import failed for " + _newTplName, methodName);
                _ruleMsg = _rscMgr.getString("CLARALERT_TASK_IMPORT_FAILED");
                return false;
            }
            JNfxLog.DEBUG("Import was successful ", methodName);
            return true;
        } catch(Exception ex) {
            JNfxLog.ERROR("Exception occurred: " + ex, methodName);
            _ruleMsg = _rscMgr.getString("CLARALERT_TASK_IMPORT_FAILED");
        }
        return false;
    }
    
    /**
     * To copy over responses 
     * 
     * @return boolean
     */
    private boolean _copyoverResponses(){
        final String methodName = "CLARAlertTask._copyoverResponses()";
    
        try {
            _inUseTplName = _ruleData.getInUseTemplateName();
            // Both profiles are resolved by name. A null for either one, such as a name that has
            // not been saved, ends the step with COPY_RESP_FAILED.
            INaviObject inUseProfObj = _util.getProfileByName(_inUseTplName);
            INaviObject newProfObj = _util.getProfileByName(_newTplName);
            
            if(inUseProfObj == null || newProfObj == null) {
                JNfxLog.ERROR("One of the profile obj is null ", methodName);
                _ruleMsg = _rscMgr.getString("CLARALERT_TASK_COPY_RESP_FAILED");
                return false;
            }
            
            // Builds the data around the new profile, loads that profile's own events and takes
            // the responses from the in-use profile, then saves the merged result.
            EmTemplateData emTplData = new EmTemplateData(newProfObj);
            emTplData.retrieveEventsData(newProfObj);
            emTplData.retrieveResponseData(inUseProfObj);
            emTplData.setConfirmState(false);
            boolean saveStatus = emTplData.saveData();
            if(!saveStatus) {
                JNfxLog.ERROR("EmTemplateData::saveData failed ", methodName);
                _ruleMsg = _rscMgr.getString("CLARALERT_TASK_COPY_RESP_FAILED");
                return false;
            }
            JNfxLog.DEBUG("copy response was successful ", methodName);
            return true;
        } catch(Exception ex) {
            JNfxLog.ERROR("Exception occurred: " + ex, methodName);
            _ruleMsg = _rscMgr.getString("CLARALERT_TASK_COPY_RESP_FAILED");
            return false;
        }
    }
    
    /** 
     * To swap template
     * 
     * @return boolean
     */
    private boolean _swapTemplate() {
        final String methodName = "CLARAlertTask._swapTemplate()";
        // Only host names go into these lists. A host that is skipped because it has no emconfig
        // or nothing to swap goes into neither list.
        List listFailedHosts = new ArrayList();
        List listSuccHosts = new ArrayList();
        ArrayList arrySaObjs = RuleHelper.getEM_SAObjects();
        if(arrySaObjs == null || arrySaObjs.isEmpty()) {
            _ruleMsg = _rscMgr.getString("CLARALERT_TASK_NO_EM_SA");
            JNfxLog.ERROR("Unable to get EM_SA list ", methodName);
            return false;
        }
        
        // Each host is processed on its own. Any failure adds the host to listFailedHosts and
        // moves on to the next host without undoing the other hosts.
        for(int i = 0; i < arrySaObjs.size(); i++) {
            // Initializing items
            boolean succeeded = false;
            JEV_ERROR error = null;
            INaviObject inAgentNaviObj = null;
            String strHostName = null;
            String uError = null;
            String ipAddr = null;
            JEM_Configuration outConfig = null;
            List subsystemList = null;
            try {
                JEM_SA emSA = (JEM_SA)arrySaObjs.get(i);
                INaviObject agentNaviObj = emSA.getNaviObject();
                // retrieve host name.
                strHostName = emSA.HostName();
                // The address is used only by the agent version check in _checkForGroupTemplate.
                ipAddr = _util.getIPAddressFromEvserverByHostName(strHostName);

                // retrieve the emconfig object
                INaviObject agentConfig = _util.getEmconfig(agentNaviObj);
                if(null == agentConfig) {
                    // agent is not likely to be EM compliant
                    // its safe to skip this host
                    continue;
                }
                
                JEM_Configuration emconfig =
                    JEM_ConfigurationFactory.Create(agentConfig);

                boolean groupExists = 
                    _checkForGroupTemplate(ipAddr, emconfig);
                
                // First step is to remove in use template(if exists)
                if(groupExists) {
                    // The edits go to outConfig, which is built over a copy of the emconfig
                    // object. The profile branch below reuses this same copy, so both kinds of
                    // change land in one object.
                    inAgentNaviObj = _util.getCopyOfEmconfig(agentNaviObj);
                    outConfig = JEM_ConfigurationFactory.Create(inAgentNaviObj);
                    outConfig.SetDoesGroupTemplateExist(false);
                }
        
                boolean profileExists = 
                    _util.profileExistsInConfig(agentConfig, _inUseTplName);

                if(profileExists) {
                    if(null == inAgentNaviObj) {
                        inAgentNaviObj = _util.getCopyOfEmconfig(agentNaviObj);
                        outConfig =
                            JEM_ConfigurationFactory.Create(inAgentNaviObj);
                    }
                    // The subsystems found here are reused after the new profile is copied, so the
                    // same subsystems get mapped to the new template.
                    subsystemList = 
                        _util.getSubsystemsForProfile(inAgentNaviObj, _inUseTplName);
            
                    succeeded = true;
                    // Removal stops at the first failed subsystem, and the host is marked failed
                    // without restoring mappings that were already removed.
                    for(int j = 0; j < subsystemList.size(); j++) {
                        succeeded = outConfig.RemoveMapping
                                 ((String)subsystemList.get(j), _inUseTplName);
        
                        if(!succeeded) {
                            break;
                        } 
                    }
                    
                    if(!succeeded) {
                        JNfxLog.ERROR("Remove mapping failed for " +
                                      strHostName, methodName);
                        listFailedHosts.add(strHostName);
                        continue;
                    }

                    succeeded = outConfig.RemoveEventProfile(_inUseTplName);
                    if(!succeeded) {
                        JNfxLog.ERROR("RemoveEventProfile failed for " +
                                      strHostName, methodName);
                        listFailedHosts.add(strHostName);
                        continue;
                    }
                }

                // Neither a group template nor the in use profile is
                // loaded, so there is nothing to swap on this host
                if(!(groupExists || profileExists)) {
                    continue;
                }

                // Step 2: Save Configuration data
                error = emSA.SaveConfiguration();

                if(error == null || !error.Success()) {
                    uError = (error == null)?"pError is null":error.Why();
                    JNfxLog.ERROR("SaveConfiguration failed for " +
                                  strHostName + " Reason: "+ uError, methodName);
                    listFailedHosts.add(strHostName);
                    continue;
                }
                
                // Step 3: Copy the new template to the monitor
                succeeded = _util.copyProfileToMonitor(_newTplName, agentNaviObj);
                if(!succeeded) {
                    listFailedHosts.add(strHostName);
                    JNfxLog.ERROR("copyProfileToMonitor failed for " +
                                   strHostName, methodName);
                    continue;
                }
        
                // Restores the group template flag that was cleared above, now pointing at the new
                // template name.
                if(groupExists) {
                    // update the groupTemplateName in the emconfig data block
                    // and update the doesGroupTemplatExist attribute to true
                    outConfig.SetGroupTemplateName(_newTplName);
                    outConfig.SetDoesGroupTemplateExist(true);
                }

                if(profileExists) {
                    succeeded = true;
                    // This mirrors the removal loop. For example, subsystems A and B that were
                    // mapped to the in-use template end up mapped to the new template.
                    for(int j = 0; j < subsystemList.size(); j++) {
                        succeeded = outConfig.AddMapping((String)subsystemList.get(j), _newTplName);
                        if(!succeeded) {
                            break;
                        } 
                    }
                    if(!succeeded) {
                        JNfxLog.ERROR("Add mapping failed for " +
                                      strHostName, methodName);
                        listFailedHosts.add(strHostName);
                        continue;
                    }
                }

                // Step 4: Save Configuration data
                error = emSA.SaveConfiguration();

                if(error == null || !error.Success()) {
                    uError = (error == null)?"pError is null":error.Why();
                    JNfxLog.ERROR("Save Configuration failed for " +
                                  strHostName + " Reason: "+ uError, methodName);
                    listFailedHosts.add(strHostName);
                    continue;
                } else {
                    listSuccHosts.add(strHostName);
                }
            } catch(Exception ex) {
                JNfxLog.ERROR("Exception: " + ex, methodName);
                // The host name is still null if the exception came before HostName(), so a
                // resource placeholder is listed instead.
                if(strHostName == null) strHostName =
                    _rscMgr.getString("CLARALERT_TASK_UNKNOWN_MONITOR"); 
                listFailedHosts.add(strHostName);
            }
        }
        
        // The message lists the successful hosts first, then the failed hosts under their own
        // heading, one name per line.
        StringBuffer sbMsg = new StringBuffer("");
        
        if(!listSuccHosts.isEmpty()) {
            sbMsg.append(_rscMgr.getString("CLARALERT_TASK_SWAP_SUCCESSFUL"));
            for(int i = 0; i < listSuccHosts.size(); i++) {
                sbMsg.append(listSuccHosts.get(i));
                sbMsg.append("\n");
            }
        }
        
        // Any failed host makes the whole swap fail. For example, with two hosts done and one
        // failed, both sections are listed, false is returned and runRule returns 3. If every host
        // was skipped, the message is empty and true is returned.
        if(!listFailedHosts.isEmpty()) {
            sbMsg.append("\n");
            sbMsg.append(_rscMgr.getString("CLARALERT_TASK_SWAP_FAILED"));
            for(int i = 0; i < listFailedHosts.size(); i++) {
                sbMsg.append(listFailedHosts.get(i));
                sbMsg.append("\n");
            }
            _ruleMsg = sbMsg.toString();
            return false;
        }
        _ruleMsg = sbMsg.toString();
        return true;
    }

    /**
     * To check whether the in use template is the group template
     * of the given configuration
     *
     * @return boolean 
     */
    private boolean _checkForGroupTemplate(String ipAddr,
                                           JEM_Configuration emconfig)
        throws Exception {
        final String methodName =
            "CLARAlertTask._checkForGroupTemplate()";
        // Returns true only when the agent is older than 6.6.0, a group template exists and its
        // name equals the in-use template name exactly. An exception is logged and rethrown to the
        // per-host catch in _swapTemplate, which marks that host failed.
        try{
            // agents at 6.6.0 or later are treated as having no group template
            if (_util.IsRemoteAgentAtLeast(ipAddr, "6.6.0")) {
                return false;
            }

            if (!(emconfig.DoesGroupTemplateExist())) {
                return false;
            }

            String strGroupTemplateName = emconfig.GroupTemplateName();
            if(_inUseTplName.compareTo(strGroupTemplateName) != 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            JNfxLog.ERROR("Exception occured: " + ex, methodName);
            throw ex;
        }
    }
}
