/*
 * Checks a storage subsystem for active software packages that still need a commit and reports the
 * outcome as a numeric result plus a message. runRule collects the rule manager, helper, resource
 * manager and subsystem, then has UncommittedPkgsUtil read the package state. It builds the
 * message from the visible and hidden counts that the utility returns. getRuleMsg returns the text
 * left by the last runRule, and isRuleValid delegates the validity check to RuleUtilities.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.SWInstallHelper;
import com.emc.navisphere.logging.JNfxLog;

import java.util.Vector;

import org.w3c.dom.Node;

public class UncommittedPkgsRule implements IRule
{
	private RulesRscMgr		_rscMgr = null;		
	private Node			_node = null; 						
	private RuleMgr			_ruleMgr = null;
	private RuleHelper		_ruleHelper = null;
	private UncommittedPkgsUtil _pkgUtil = null;
	
	/**
	 * Rows use the UncommittedPkgsUtil IDX layout: status, name, revision, generation.
	 */
	private Vector<String[]> 		_vMyUncommittedPackages = null;	
	/**
	 * Hidden packages are not listed in the message, but they still affect the result and the
	 * engineering-fix flag.
	 */
	private int				_iNumOfHiddenUncommits = 0;
	private StringBuffer	_sbMsg = new StringBuffer("");
	private String			_ruleMsg = null;
		


	
	/**
	 * Returns 3 whenever anything is uncommitted or any step fails, and returns 2 only when no
	 * visible or hidden package needs a commit.
	 */
	public int runRule(RuleMgr ruleMgr, Node node)
	{
		int 			result = 				0;
    	INaviObject 	subSysObj;
    	
    	_ruleMgr = ruleMgr;
		_ruleHelper = _ruleMgr.getRuleHelper();
		_rscMgr = _ruleHelper.getSIWRulesRscMgr();
		_node = node;
        subSysObj = ruleMgr.getSubsystemObj();    	
        
		try
		{
			boolean bBreakOut =		false;
			
			// Sets _ruleMsg before any work, so getRuleMsg returns the buffer's current text even
			// if a later step throws.
			_ruleMsg = _sbMsg.toString();			
			_pkgUtil = new UncommittedPkgsUtil();
			// initInfo has to come before the getters below, because it is the call that fills the
			// utility's lists and counts.
			if(!_pkgUtil.initInfo(subSysObj))
			{
		        _sbMsg.append(_pkgUtil.getMessageBufferContents());
	        	_sbMsg.append(_rscMgr.getString("PKG_CHECK_INIT_FAIL"));
	        	_ruleMsg = _sbMsg.toString();			
	        	JNfxLog.ERROR("_pkgUtil.initInfo error", "UncommittedPkgsRule.runRule");
	        	result = 3;
	        	bBreakOut = true;				
			}
			
			if(!bBreakOut)
			{
				_vMyUncommittedPackages = 	_pkgUtil.getUncommittedPackages();
				int iNumOfUncommits =		_pkgUtil.getNumOfUncommits();
				_iNumOfHiddenUncommits = 	_pkgUtil.getNumOfHiddenUncommits();
				

				_formatRuleMsg();
				_ruleMsg = _sbMsg.toString();
				
				// Example: 0 visible and 2 hidden gives result 3 and registers this rule's node id
				// as an engineering fix, while 0 visible and 0 hidden gives 2.
				if(iNumOfUncommits != 0)
				{
					result = 3;
				}
				else if(_iNumOfHiddenUncommits == 0)
				{
					result = 2;
				}
				else
				{
					result = 3;
					// The fix is keyed by the rule node's id attribute, so the rule manager can
					// associate it with this rule.
					String strId = RuleHelper.getValue(_node, "id");			
					_ruleMgr.setEngFix(strId);
				}
			}
		}
    	catch(Exception ex)
    	{
 			JNfxLog.ERROR("Exception occurred: " + ex.getMessage(), "UncommittedPkgsRule.runRule()");
        	_sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
			_ruleMsg = _sbMsg.toString();
			result = 3;
			
    	}        
		
		return result;
		
	} // runRule


	/**
	 * The vector size equals the visible count from the utility, so an empty vector here matches
	 * iNumOfUncommits being 0 in runRule.
	 */
	private void _formatRuleMsg()
	{
		if(_vMyUncommittedPackages.size() == 0)
		{
			if(_iNumOfHiddenUncommits == 0)
				_sbMsg.append(_rscMgr.getString("PKG_CHECK_NO_UNCOMMITTED_PKGS"));
			else
				_sbMsg.append(_rscMgr.getString("PKG_CHECK_HIDDEN_UNCOMMITS_FOUND"));
		}
		else
		{
			_sbMsg.append(_rscMgr.getString("PKG_CHECK_UNCOMMITTED_PKGS"));
			_listPackageVector(_vMyUncommittedPackages);
		}
		
	} // _formatRuleMsg
	
	
	/**
	 * Appends one line per package: name, revision, generation (only when non-empty), then status,
	 * each joined by strComma and strSpace and ended by strNewLine.
	 */
	private void _listPackageVector(Vector<String[]> vPkg)
	{	
		int					count;
		
		count = vPkg.size();
		if(count == 0 ) return;
		
		try
		{						
	        for (int i = 0; i < count; i ++)
	        {
	        	String[]		strPkg;
	        	String			strGen;
	        	// A row shorter than four entries throws, and the catch appends the exception text
	        	// after whatever lines were already written.
	        	strPkg = 	vPkg.get(i);
	        	_sbMsg.append(strPkg[1]);
	        	_sbMsg.append(SWInstallHelper.strComma);
	        	_sbMsg.append(SWInstallHelper.strSpace);
	        	_sbMsg.append(strPkg[2]);
	        	_sbMsg.append(SWInstallHelper.strComma);
	        	_sbMsg.append(SWInstallHelper.strSpace);
	        	strGen =				strPkg[3];
	        	if(strGen.length() > 0)
	        	{
		        	_sbMsg.append(strGen);
		        	_sbMsg.append(SWInstallHelper.strComma);
		        	_sbMsg.append(SWInstallHelper.strSpace);		        		
	        	}
	        	
	        	_sbMsg.append(strPkg[0]);
	        	_sbMsg.append(SWInstallHelper.strNewLine);
	        }        
		}
        catch ( Exception e )
        {
 			JNfxLog.DEBUG("Exception occurred: " + e.getMessage(), "UncommittedPkgsRule:_listPackageVector()");
        	_sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));        	
        }
        
	} // _listPackageVector	
	

	public String getRuleMsg()
	{
		return _ruleMsg;
		
	} // getRuleMsg

	
	/**
	 * Also stores the rule helper in this instance as a side effect.
	 */
	public boolean isRuleValid(RuleMgr ruleMgr, Node node)		
	{	
		_ruleHelper = ruleMgr.getRuleHelper();
		return	RuleUtilities.getInstance(_ruleHelper).isRuleValid(node); 	

	} // isRuleValid

	
} // UncommittedPkgsRule
