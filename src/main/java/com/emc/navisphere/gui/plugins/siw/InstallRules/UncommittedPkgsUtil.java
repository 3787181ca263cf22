/*
 * Reads the subsystem's server software packages, keeps those that are active and commit-required,
 * and splits them into visible and hidden lists. initInfo must be called first, because it sets
 * _ruleHelper and _rscMgr, which commitPkgs and the private helpers use. initInfo fills the lists
 * through _getNduInfo and returns false when that read reports -1. commitPkgs commits the visible
 * names if there are any and the hidden names otherwise. It then polls the subsystem and re-reads
 * the package state until both counts are zero or the check limit is reached. Progress and error
 * text build up in _sbUtilMsg, which callers read through getMessageBufferContents.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.NDUHelper;
import com.emc.navisphere.gui.plugins.utilities.SWInstallHelper;
import com.emc.navisphere.gui.wrappers.JEV_ERROR;
import com.emc.navisphere.gui.wrappers.JEV_NDUFeature;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackage;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.util.Vector;


public class UncommittedPkgsUtil 
{	
	private static final int	CONFIRM_TIME = 		180;	// seconds
	private static final int	HOW_OFTEN_TO_CHECK = 	10;		// seconds
	/**
	 * 180 / 10 gives 18 re-reads in _isCommitDone.
	 */
	private static final int	HOW_MANY_CHECKS = 		CONFIRM_TIME/HOW_OFTEN_TO_CHECK;
	/**
	 * The IDX constants give the positions in each String[] row built in _getNduInfo.
	 */
	public static final int 	IDX_STATUS	= 		0;		// package state text
	public static final int 	IDX_NAME	= 		1;
	public static final int 	IDX_REV		= 		2;
	public static final int 	IDX_GEN		= 		3;
				
	private RuleHelper				_ruleHelper 				= 	null;
	private JEV_NDUSoftwarePackage[]	_nduPkgs 					= 	null;	
	private RulesRscMgr 			_rscMgr						= 	null;
	private int						_iNumOfUncommits 			= 	0;
	private int						_iNumOfHiddenUncommits 		= 	0;
	/**
	 * The names-only vectors hold just the package names, in the same order as the matching row
	 * vectors, and serve as the argument list for the commit.
	 */
	private Vector<String>				_vUncommittedNamesOnly 		= 	null;	
	private Vector<String[]>			_vUncommittedPackages		= 	null;	
	private Vector<String[]>			_vUncommittedHiddenPackages	= 	null;	
	private Vector<String>				_vUncommittedHiddenNamesOnly = null;	
	private StringBuffer			_sbUtilMsg					= 	new StringBuffer("");

	
	
	public UncommittedPkgsUtil()
	{		
		_vUncommittedPackages = 			new Vector<>();
		_vUncommittedNamesOnly = 			new Vector<>();
		_vUncommittedHiddenPackages = 		new Vector<>();
		_vUncommittedHiddenNamesOnly = 		new Vector<>();

	} // constructor
	

	public String getMessageBufferContents()
	{
		return _sbUtilMsg.toString();
		
	} // getMessageBufferContents

	
	public Vector<String[]> getUncommittedPackages()
	{
		return _vUncommittedPackages;
		
	} // getUncommittedPackages
	
	
	public Vector<String> getUncommittedNamesOnly()
	{
		return _vUncommittedNamesOnly;
		
	} // getUncommittedNamesOnly
	

	public int getNumOfUncommits()
	{
		return _iNumOfUncommits;
		
	} // getNumOfUncommits	
	
	
	public int getNumOfHiddenUncommits()
	{
		return _iNumOfHiddenUncommits;
		
	} // getNumOfHiddenUncommits
		

	
	public boolean initInfo(INaviObject subSysObj)
	{
		try
		{
			_ruleHelper =	RuleHelper.getInstance(subSysObj);
			_rscMgr = 		_ruleHelper.getSIWRulesRscMgr();
			_iNumOfUncommits = 	_getNduInfo();
			// _getNduInfo returns -1 only from its catch block, so any other value, including 0,
			// counts as success.
			boolean bRV = 	_iNumOfUncommits != -1 		? 		true : 		false;
			
			return bRV;	
		}
		catch(Exception ex)
    	{
 			JNfxLog.ERROR("Exception occurred: " + ex.getMessage(), "UncommittedPkgsUtil.initInfo()");
        	_sbUtilMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
			return false;
    	}		
		 
	} // initInfo
	
	
	/**
	 * Returns 2 when the commit call succeeds and 3 when the subsystem is missing, the commit
	 * fails or an exception occurs.
	 */
	public int commitPkgs(INaviObject subSysObj)
	{
		JEV_Subsystem			subSys =	_ruleHelper.getSubsystem();		
		int						result = 	2;
		
		if(subSys == null)
		{
			_sbUtilMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
			result = 3;
			
			return result;
		}
		
		try
		{
			JEV_ERROR							JError;
			JEV_NDUFeature						nduFeature = (JEV_NDUFeature)subSys.GetFeatureByID(8L);
			int 								spSuffix;
			String[] 							arrPkgs;
			Vector<String> 							vTmp;
			
			spSuffix = 			new NDUHelper().getSPDeviceSuffix(subSysObj);	
			// Example: 1 visible and 3 hidden commits only the visible name, and 0 visible and 3
			// hidden commits the 3 hidden names.
			if(_iNumOfUncommits != 0)
			{
				arrPkgs = 		new String[_vUncommittedNamesOnly.size()];
				vTmp = 			_vUncommittedNamesOnly;
			}
			else
			{
				arrPkgs = 		new String[_vUncommittedHiddenNamesOnly.size()];
				vTmp = 			_vUncommittedHiddenNamesOnly;
			}	
			
			_sbUtilMsg.append(_rscMgr.getString("PKG_CHECK_COMMITTING"));
	        // Fills arrPkgs and writes the names as a comma-separated list, adding the separator
	        // only before the second and later names.
	        for (int i = 0; i < vTmp.size(); i++)
	        {
				if(i > 0)
				{
					_sbUtilMsg.append(SWInstallHelper.strComma);
					_sbUtilMsg.append(SWInstallHelper.strSpace);
				}
				
				String strPkg = vTmp.get(i);
				arrPkgs[i] = strPkg;
				_sbUtilMsg.append(strPkg);
	        }
			_sbUtilMsg.append(SWInstallHelper.strNewLine);			
			
			JError = 			nduFeature.CommitSoftwarePackages(arrPkgs, spSuffix);
			// A null error object is treated the same way as an unsuccessful one.
			if(JError == null || !JError.Success())
			{
				_sbUtilMsg.append(_rscMgr.getString("PKG_CHECK_COMMIT_FAILED"));						
				result = 3;
			}
			else
			{
				_sbUtilMsg.append(_rscMgr.getString("PKG_CHECK_COMMIT_SUCCESSFUL"));
				
				// We have to wait 'til commit is done. Going to check every	 
				// 	HOW_OFTEN_TO_CHECK seconds, up to CONFIRM_TIME seconds!!!										
				boolean					bCommitIsDone = 	false;
				
				// This call blocks the caller while it polls, which can take roughly three
				// minutes.
				bCommitIsDone = 	_isCommitDone();
				
				// Reported as fixed even when the commit could not be confirmed in time
				result = 2;
				if(!bCommitIsDone)
				{
					_sbUtilMsg.append(_rscMgr.getString("PKG_CHECK_COULD_NOT_CONFIRM"));						
				}
				
			} // commit successful					
		} // try	
		catch(Exception ex)
    	{
			JNfxLog.ERROR("Exception occurred: " + ex.getMessage(), "UncommittedPkgsUtil:commitPkgs()");
        	_sbUtilMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));					
			result = 3;
    	}

		return result;		
		
	}  // commitPkgs
	
	


	/**
	 * Returns the visible count and sets _iNumOfHiddenUncommits as a side effect; _isCommitDone
	 * relies on both values.
	 */
	private int _getNduInfo()
	{
		_iNumOfHiddenUncommits = 			0;
		int						iNumOfUncommits  = 	0;
		
        boolean                 bIsActive;
        boolean                 bIsHidden;
		boolean                 bIsCommitRequired;
		int                     i;
		String                  strPkgName;
		String                  strRevision;
		String                  strGeneration;
		String					strActiveState = 		"";
		String[]				strTemp;
		
		// Refresh properties in the SW vector we already have
		String stProps[] = 	{"Name", "Revision", 
								"GenerationString", "IsActive",
								"IsHidden", "IsCommitRequired",};
		try
		{
			// Clearing the visible lists makes each call rebuild them from the current package
			// state instead of adding duplicates.
			_vUncommittedNamesOnly.clear();
			_vUncommittedPackages.clear();
			_nduPkgs = 					_ruleHelper.getServerPkgs();
	        for (i = 0; i < _nduPkgs.length; i++)
	        {                  
		        // Refreshes only these properties so the reads below reflect the subsystem's
		        // current state, which matters when this runs again after a commit.
		        _nduPkgs[i].refreshProperties(stProps); 			

		        bIsActive = 			false;
		        bIsHidden = 			false;
		        bIsCommitRequired = 	false;
		        strPkgName = 			"";
		        strRevision = 			"";
		        strGeneration = 		"";
		        strActiveState = 		"";	        				        	
	        					
				bIsActive = 			_nduPkgs[i].IsActive();
				bIsHidden = 			_nduPkgs[i].IsHidden();
				bIsCommitRequired = 	_nduPkgs[i].IsCommitRequired();
				// A package that is commit-required but inactive is neither listed nor counted.
				if(bIsCommitRequired && bIsActive)
				{
					strPkgName = 		_nduPkgs[i].Name();
	        		strRevision = 		_nduPkgs[i].Revision();
	        		strGeneration = 	_nduPkgs[i].GenerationString();
	        		strActiveState = 	_rscMgr.getString("PKG_CHECK_ACTIVE");        		
	        		strTemp = 			new String[] {strActiveState, strPkgName, strRevision, strGeneration };
					if(!bIsHidden)
					{
						_vUncommittedPackages.add(strTemp);
						_vUncommittedNamesOnly.add(strPkgName);
						++iNumOfUncommits;
					}
					else
					{
						_vUncommittedHiddenPackages.add(strTemp);
						_vUncommittedHiddenNamesOnly.add(strPkgName);
						++_iNumOfHiddenUncommits;
					}
				}

	        } // for
	        
		}
		catch(Exception ex)
    	{
 			JNfxLog.ERROR("Exception occurred: " + ex.getMessage(), "UncommittedPkgsUtil._getNduInfo()");
        	_sbUtilMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
			// -1 is the error sentinel; in _isCommitDone it never equals 0, so polling continues.
			iNumOfUncommits = -1;		// means an error occurred	       
			
    	}

		return iNumOfUncommits;
		
	} // _GetNduInfo	


	/**
	 * Polls the subsystem once, then re-reads the package state up to 18 times, with a 10-second
	 * sleep after each read that is not yet clean, and stops at the first read where both counts
	 * are 0.
	 */
	private boolean _isCommitDone()
	{
		boolean 		bREV = 		false;
		int				count =		-1;
		
		try
		{			
			// Check up to HOW_MANY_CHECKS times
			_doPoll();			
			// The sleep sits in the loop update, so it runs only after a failed check; the break
			// skips it.
			for (int i = 0; i < HOW_MANY_CHECKS; i++, Thread.sleep(HOW_OFTEN_TO_CHECK * 1000))
			{	
				count = 			_getNduInfo(); 
				if((count == 0) && (_iNumOfHiddenUncommits == 0))
				{
					bREV = true;
					break;
				}
	
			} // for	
		}
		catch(Exception ex)
    	{
			JNfxLog.ERROR("Exception occurred: " + ex.getMessage(), "UncommittedPkgsUtil:_isCommitDone()");
        	_sbUtilMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
    	}	

		return bREV;
		
	} // _isCommitDone


	/**
	 * Asks the subsystem to poll before package states are re-read; failures are only logged, so
	 * the re-reads continue regardless.
	 */
	private void _doPoll()
	{
		try
		{
			JEV_Subsystem	subSys = 		_ruleHelper.getSubsystem();
			
			if(subSys == null)
			{
				JNfxLog.ERROR("subSys null", "UncommittedPkgsUtil:_doPoll()");
				return;
			}
			
			JEV_ERROR		error;
			// One-element array for any error text that Poll returns.
			String[] 		stErrMsg =	new String[1];
			
			stErrMsg[0] = ""; 
			error = 		subSys.Poll(true, true, new String [] {""}, stErrMsg );
			if(error.Success() == false)
			{
				JNfxLog.ERROR("Poll error", "UncommittedPkgsUtil:_doPoll()");
			}
		}
		catch(Exception ex)
    	{
 			JNfxLog.ERROR("Exception occurred: " + ex.getMessage(), "UncommittedPkgsUtil:_doPoll()");
    	}		

	} // _doPoll
	
	
} // class UncommittedPkgsUtil
