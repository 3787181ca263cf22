/*
 * Commits uncommitted software packages on a subsystem as an install rule. isRuleValid builds a
 * package report into a shared message buffer, and runRule commits the packages and returns the
 * status reported by UncommittedPkgsUtil. Each method creates its own UncommittedPkgsUtil and
 * reinitializes it from the subsystem.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.SWInstallHelper;
import com.emc.navisphere.logging.JNfxLog;

import java.util.Vector;

import org.w3c.dom.Node;

public class CommitPkgsTask implements IRule {
    private RulesRscMgr _rscMgr = null;
    private RuleHelper _ruleHelper = null;
    private UncommittedPkgsUtil _pkgUtil   = null;
    private Vector _vMyUncommittedPackages  = null;
    private int    _iNumOfHiddenUncommits   = 0;    
    /**
     * isRuleValid and runRule both append to this buffer and never clear it, so text from the
     * validity check stays in front of later messages.
     */
    private StringBuffer _sbMsg = new StringBuffer("");
    private String _ruleMsg = null;

    /**
     * To retrieve information about the task completed by the rule
     * 
     * @return String
     */ 
    public String getRuleMsg() {
        return _ruleMsg;
    }
    
    
    /**
     * Commits the uncommitted packages on the subsystem.
     *
     * @param ruleMgr
     *
     * @return int - status returned by the commit
     * 
     */
    public int runRule(RuleMgr ruleMgr, Node nodeRef) {
        try {
            // Initializing items
            _ruleHelper = ruleMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            // Retrieving subsystem object
            INaviObject subsystemAddress = ruleMgr.getSubsystemObj();
            _pkgUtil = new UncommittedPkgsUtil();
            if (!_pkgUtil.initInfo(subsystemAddress)) {
                _ruleMsg = _rscMgr.getString("COMMITPKGS_EXCEPTION");
                JNfxLog.ERROR("_pkgUtil.initInfo failed", "CommitPkgsTask.runRule()");
                return 3;
            }
            
            int numOfUncommits = _pkgUtil.getNumOfUncommits();
            int numOfHiddenUncommits = _pkgUtil.getNumOfHiddenUncommits();
            // With nothing to commit, runRule returns 2 without calling commitPkgs.
            if (numOfUncommits == 0 && numOfHiddenUncommits == 0) {
                _sbMsg.append(_rscMgr.getString("COMMITPKGS_NO_UNCOMMITS_FOUND"));
                _ruleMsg = _sbMsg.toString();
                return 2;
            }
            
            int retStatus = _pkgUtil.commitPkgs(subsystemAddress);
            // On the commit path, the util's message replaces anything collected in _sbMsg.
            _ruleMsg = _pkgUtil.getMessageBufferContents();
            return retStatus;
            
        } catch (Exception ex) {
            JNfxLog.DEBUG("Exception occurred: " + ex.getMessage(), "CommitPkgsTask.runRule()");
            _sbMsg.append(_rscMgr.getString("COMMITPKGS_EXCEPTION"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }
    }
    
    
    /**
     * The rule is valid if post install tasks are supported and there
     * are uncommitted or hidden uncommitted packages, or if the check fails.
     * 
     * 
     * @param ruleMgr
     * 
     * @return boolean
     */
    public boolean isRuleValid(RuleMgr ruleMgr, Node nodeRef) {
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        
        try { 
             // A NoSuchMethodError from this call, for example when the method is absent at run
             // time, is treated the same as the feature being unsupported.
             if (RuleMgr.isSupported("PostInstallTasks") == false)	
                  return false;             
        }
        catch (java.lang.NoSuchMethodError err) {                          
            return false;                         
        }
        
        INaviObject subsystemAddress = ruleMgr.getSubsystemObj();
        
        try {
            // Sets _ruleMsg before initialization, so it is defined even if an exception follows.
            _ruleMsg = _sbMsg.toString();
            _pkgUtil = new UncommittedPkgsUtil();
            if (!_pkgUtil.initInfo(subsystemAddress)) {
                _sbMsg.append(_pkgUtil.getMessageBufferContents());
                _sbMsg.append(_rscMgr.getString("COMMITPKGS_EXCEPTION"));
                _ruleMsg = _sbMsg.toString();
                JNfxLog.ERROR("_pkgUtil.initInfo error", "CommitPkgsTask.isRuleValid()");
                // A failed check makes the rule valid, so that runRule runs and reports the error.
                return true;
            }
            
            _vMyUncommittedPackages  = _pkgUtil.getUncommittedPackages();
            int iNumOfUncommitPkgs   = _pkgUtil.getNumOfUncommits();
            _iNumOfHiddenUncommits   = _pkgUtil.getNumOfHiddenUncommits();
                        
            _formatRuleMsg();
            _ruleMsg = _sbMsg.toString();
            // The rule is valid when there is at least one visible or hidden uncommitted package.
            if ((iNumOfUncommitPkgs == 0) &&  _iNumOfHiddenUncommits == 0)
                return false;
            else
                return true;
        }
        catch (Exception ex)    {
            JNfxLog.ERROR("Exception occurred: " + ex.getMessage(), "CommitPkgsTask.isRuleValid()");
            _sbMsg.append(_rscMgr.getString("COMMITPKGS_EXCEPTION"));
            _ruleMsg = _sbMsg.toString();
            // An exception also makes the rule valid, with COMMITPKGS_EXCEPTION appended to the
            // message.
            return true;
        }
    }
    
    /** 
     * This function formats the rule message.
     *
     **/  
    private void _formatRuleMsg () 
    {
                    // Only visible packages get listed. When only hidden ones exist, a single
                    // summary message is shown instead of a list.
                    if (_vMyUncommittedPackages.size()==0) {
                         if ( _iNumOfHiddenUncommits == 0)
                           _sbMsg.append(_rscMgr.getString("COMMITPKGS_NO_UNCOMMITS_FOUND"));
                         else
                           _sbMsg.append(_rscMgr.getString("COMMITPKGS_HIDDEN_UNCOMMITS_FOUND"));                             
                    }
                    else {
                          _sbMsg.append (_rscMgr.getString("COMMITPKGS_UNCOMMITTED_PKGS"));                                        
                         _listPackageVector(_vMyUncommittedPackages);
                    }
    }


    /**
     * Builds the list of packages in a vector and add it to the message buffer.
     *
     * @param packages Contains list of packages to be displayed.
     */
    private void _listPackageVector(Vector packages) {
       
        int numPkgs = packages.size();
        if (numPkgs == 0)
            return;
        
        try {
            for (int i = 0; i < numPkgs; i++) 
            {
                // Each entry is a String array, printed as fields 1, 2, optionally 3, and then 0,
                // joined by a comma and a space.
                String pkginfo[] = (String[]) packages.get(i);
                _sbMsg.append(pkginfo[1]);
                _sbMsg.append (SWInstallHelper.strComma);
                _sbMsg.append (SWInstallHelper.strSpace);
                _sbMsg.append(pkginfo[2]);
                _sbMsg.append (SWInstallHelper.strComma);
                _sbMsg.append (SWInstallHelper.strSpace);
                String compnVersion = pkginfo[3]; 
                // An empty version field is omitted together with its separator, for example "a,
                // b, c" instead of "a, b, , c".
                if (compnVersion.length() > 0)
                {
                    _sbMsg.append (compnVersion);  // display the version of the uncommit, if present.
                    _sbMsg.append (SWInstallHelper.strComma);
                    _sbMsg.append (SWInstallHelper.strSpace);
                }                  
                _sbMsg.append(pkginfo[0]);

                _sbMsg.append(SWInstallHelper.strNewLine);
            }
        } catch (Exception ex) {
               // Lines already appended stay in the buffer, and the exception message follows
               // them.
               JNfxLog.DEBUG("Exception occurred: " + ex.getMessage(), "CommitPkgsTask:_listPackageVector()");
                    _sbMsg.append(_rscMgr.getString("COMMITPKGS_EXCEPTION"));                          
        }

    }
}
