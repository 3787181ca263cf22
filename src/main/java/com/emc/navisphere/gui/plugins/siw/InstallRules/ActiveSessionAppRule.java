/*
 * Checks the storage subsystem held by the rule helper for operations still in progress and
 * reports pass (2), warn (4) or fail (3) through runRule, with the matching text kept for
 * getRuleMsg. When the CIMOM is at least 6.19.0 it checks copy-descriptor sessions,
 * reverse-syncing clones and snap rollbacks, and any finding gives a warning. On older CIMOMs it
 * checks sessions and clones, then synchronous and asynchronous mirror images, and any finding
 * there gives a failure. Each private check fills a caller-supplied name list and returns a code,
 * and runRule folds those lists into one formatted message. runRule must run first, because it
 * sets the helper, resource manager, subsystem, node and version manager fields that the checks
 * read.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviActualParameter;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.commapi.interfaces.INaviValue;
import com.emc.navisphere.commapi.services.SubsystemFeatureManager.SubsystemFeatureCacheManager;
import com.emc.navisphere.commapi.util.NaviAPIException;
import com.emc.navisphere.commapi.util.ParamArrayList;
import com.emc.navisphere.gui.common.utilities.JNfxVersionManager;
import com.emc.navisphere.gui.plugins.mirrorview.FAR.PeriodicViewUtility;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.snapview.cloneview.CloneFeatureWrapper;
import com.emc.navisphere.gui.plugins.snapview.cloneview.CloneViewUtility;
import com.emc.navisphere.gui.plugins.snapview.cloneview.CloneViewWrapper;
import com.emc.navisphere.gui.plugins.snapview.cloneview.CloneWrapper;
import com.emc.navisphere.gui.plugins.utilities.FeatureUtility;
import com.emc.navisphere.gui.wrappers.JEV_CopyDescriptor;
import com.emc.navisphere.gui.wrappers.JEV_DMFStatus;
import com.emc.navisphere.gui.wrappers.JEV_DataMigrationFeature;
import com.emc.navisphere.gui.wrappers.JEV_DataMigrationFeatureFactory;
import com.emc.navisphere.gui.wrappers.JEV_SnapCopyFeature;
import com.emc.navisphere.gui.wrappers.JEV_SnapCopyFeatureFactory;
import com.emc.navisphere.gui.wrappers.JEV_SnapSession;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.gui.wrappers.JNavi_MirrorFeature;
import com.emc.navisphere.gui.wrappers.JNavi_MirrorSource;
import com.emc.navisphere.gui.wrappers.JNavi_PMFeature;
import com.emc.navisphere.gui.wrappers.JNavi_PMFeatureFactory;
import com.emc.navisphere.gui.wrappers.JNavi_PMSecondaryImage;
import com.emc.navisphere.gui.wrappers.JNavi_PMSecondaryImageFactory;
import com.emc.navisphere.gui.wrappers.JNavi_SecondaryMirrorImage;
import com.emc.navisphere.gui.wrappers.JNavi_SyncFeature;
import com.emc.navisphere.gui.wrappers.JNavi_SyncFeatureFactory;
import com.emc.navisphere.logging.JNfxLog;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/*
 * This rule checks for following possible conflicting operations: SANCopy, Clones,
 * Snap rollbacks (newer versions) and mirrors (older versions).
 * Recovery policy used for check conflict in case of Sync Mirrors
 * The ASync mirrors are checked for conflict w.r.t. Recovery policy and AutoUpdating flag.
 * While checking for autoupdating, 2 types of system parameters are used as follows:
 * 	1. Warning time (upper cutoff)
 * 	2. Minimum update time (lower cutoff)
 * If autoupdate is on and the time until the next autoupdate is less than the Warning time, 
 * a warning message is flashed.
 * If the time until the next autoupdate is less then the Minimum update time a failure 
 * message is flashed.
 * Based on this the return values are flash as follows:
 * PASS: No operations conflict
 * FAIL: One of Sync Mirror is syncing or the RecoveryPolicy=Auto or Async Mirror is Syncing, 
 *		 or time to next update is less than the Min. Update Time
 * WARN: One Async Mirror has auto update enabled and time to next update is less than Warning time
 */
public class ActiveSessionAppRule implements IRule
{
	/**
	 * Set by runRule and by isRuleValid, and used to reach the resource manager and the subsystem
	 * under test.
	 */
	private RuleHelper _ruleHelper = null;
	private RulesRscMgr _rscMgr = null;
	
	/**
	 * Text of the last outcome. It stays null until runRule has run and is overwritten on every
	 * run.
	 */
	private String _ruleMsg = null;
	// Node used for getting parameters 
	private Node _node = null;
	
	/**
	 * Assigned in runRule. _isSANCopySessionActive and _getSyncFeature call through it, so they
	 * depend on runRule having set it first.
	 */
	private JNfxVersionManager _versionManager = null;
	private JEV_Subsystem				_subsystemObject = null;
	/**
	 * Scratch fields that hold the copy descriptor currently examined by _isSANCopySessionActive.
	 * They are left pointing at the last descriptor visited.
	 */
	private INaviObject					_copyDescriptorObj = null;
	private JEV_CopyDescriptor			       _jevCopyDescriptor = null;
	private INaviObject					_dmfFeatureObj = null;
	/**
	 * Two result slots for descriptor-list calls. The loop in _isSANCopySessionActive skips any
	 * slot that is null, and only slot 0 is assigned in this class.
	 */
	private INaviValue[]				_valCopyDescriptorList = {null , null}; 
	/**
	 * Set true by _isSANCopySessionActive whenever it hits an exception. runRule tests this flag
	 * before the boolean result, because that method returns true both for an active session and
	 * for an error.
	 */
	private boolean						_isInternalError = false;
	/**
	 * Shared cache used to look up feature objects on a subsystem by feature name.
	 */
	private SubsystemFeatureCacheManager _subSystemMgr = SubsystemFeatureCacheManager.getInstance();

	// Default properties list for async and Sync mirror
	private static final String[] _AsyncPropList = { "ImageState", "ImageCondition", "RecoveryPolicy",
			"TimeUntilNextUpdate", "UpdateType" };
	/**
	 * Properties refreshed on the master image before _isSyncRMSyncing reads state, condition and
	 * recovery policy.
	 */
	private static final String[] _SyncPropList = { "ImageState", "ImageCondition", "RecoveryPolicy" };
	/**
	 * Properties requested for each secondary image so that the matching image on the master
	 * subsystem can be resolved.
	 */
	private static final String[] _secImgPropList = { "ImageWWN", "MirrorWWN" };
	
	// Various parameter values
	private static final int SYNC_IMAGE_STATE_SYNCING = 3;
	/**
	 * Synchronous image codes compared against values read from the master image in
	 * _isSyncRMSyncing.
	 */
	private static final int SYNC_IMAGE_CONDITION_QUEUED_TO_BE_SYNCED = 4;
	private static final int SYNC_IMAGE_CONDITION_SYSTEM_FRACTURE = 7;
	private static final int SYNC_IMAGE_RECOVERY_POLICY_AUTOMATIC = 1;
	
	/**
	 * Asynchronous image codes. Their numbering differs from the synchronous set: for example,
	 * automatic recovery policy is 0 here but 1 for synchronous images.
	 */
	private static final int FAR_IMAGE_STATE_SYNCING = 2;
	private static final int FAR_IMAGE_STATE_IN_SYNC = 0;
	private static final int FAR_IMAGE_CONDITION_UPDATING = 4;
	private static final int FAR_IMAGE_RECOVERY_POLICY_AUTOMATIC = 0;
	private static final int FAR_UPDATE_TYPE_MANUAL = 4;
	
	// Return codes used below: 2 = pass, 3 = fail, 4 = warn, -1 = internal error

  /**
   * Executes the rule and returns the completion status.
   *
   * This method checks for active SANCopy sessions, reverse syncing clones,
   * Snap rollbacks and syncing mirrors.
   *
   * @param page rule manager providing the rule helper
   * @param node XML node associated with the rule
   *
   * @return 2 if no conflict was found, 4 for a warning, otherwise 3
   */
	public int runRule(RuleMgr page, Node node)
	{
		// These assignments must come before any check, since every private check reads the
		// subsystem, resource manager or version manager fields set here.
		_ruleHelper = page.getRuleHelper();
		_rscMgr = _ruleHelper.getSIWRulesRscMgr();
		_subsystemObject = _ruleHelper.getSubsystem();
		ArrayList msglist = new ArrayList();
		
		// Without a subsystem none of the checks can run, so the rule fails with the
		// internal-error text straight away.
		if (_subsystemObject == null)
                {
                        _ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_INTERNAL_ERROR");
                        JNfxLog.ERROR("Subsystem is null ", "ActiveSessionAppRule.runRule()");
                        return 3;
                }
		try
		{
			_node = node;
			_versionManager = JNfxVersionManager.getInstance();
			// Version split: on this branch a finding from any of the three checks yields WARN
			// (4). The branch always returns, so the mirror checks below run only on older CIMOMs.
			if(_versionManager.IsCimomAtLeastVersion(_subsystemObject.getNaviObject(), "6.19.0"))
			{
				ArrayList sclist = new ArrayList();
				// The flag is tested before the result because a true result may mean either an
				// active session or an error.
				boolean bresult = _isSANCopySessionActive(sclist);
			if ( _isInternalError)
			{
				_ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_INTERNAL_ERROR");
				return 3;
			}
			
			if (bresult == true)
			{
				// Each check with findings contributes one sub-message: every name is formatted
				// with the name-list template, and the joined names are set into that check's
				// header template.
				msglist.add(_buildMessageFromList(sclist,
								  _rscMgr.getString("ACTIVE_SESSION_SC_CHECK_FAILED"),
								  _rscMgr.getString("ACTIVE_SESSION_NAME_LIST")));
			}

			ArrayList clist = new ArrayList();
			// Returns -1 on an internal error, 3 when some clone group is reverse syncing, and 2
			// otherwise.
			int cresult = _areClonesRevSyncing(_subsystemObject,clist);
			
			if (cresult == -1)
			{
				_ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_INTERNAL_ERROR");
				return 3;
			}
			if (cresult == 3)
			{
				msglist.add(_buildMessageFromList(clist,
								  _rscMgr.getString("ACTIVE_SESSION_CLONE_CHECK_FAILED"),
								  _rscMgr.getString("ACTIVE_SESSION_NAME_LIST")));
			}
                        ArrayList rlist = new ArrayList();
                        // Returns -1 on error and 4 when at least one rollback name was collected.
                        // It clears rlist itself before filling it.
                        int rresult = _SnapRollbacksInProgress(rlist);
                        if (rresult == -1)
                        {
                                _ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_INTERNAL_ERROR");
                                return 3;
                        }
                        if (rresult == 4)
                        {
                                msglist.add(_buildMessageFromList(rlist,
                                                                  _rscMgr.getString("ACTIVE_SESSION_ROLLBACK_CHECK_FAILED"),
                                                                  _rscMgr.getString("ACTIVE_SESSION_NAME_LIST")));
                        }

			// Example: one clone group is reverse syncing and nothing else is found, so msglist
			// holds one entry and that entry is wrapped in the warning template with result 4.
			if (msglist.size() > 0)
			{
				_ruleMsg = _buildMessageFromList(msglist,
								 _rscMgr.getString("ACTIVE_SESSION_WARNING"),
								 _rscMgr.getString("ACTIVE_SESSION_MSG_LIST"));
				return 4;
			}
			else
			{
				_ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_PASSED");
				return 2;
			}
		}
                        // Older CIMOM path. Session and clone findings are collected the same way,
                        // but here they end in FAIL rather than WARN.
                        ArrayList sclist = new ArrayList();
                        boolean bresult = _isSANCopySessionActive(sclist);
                        if ( _isInternalError)
                        {
                                _ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_INTERNAL_ERROR");
                                return 3;
                        }

                        if (bresult == true)
                        {
                                msglist.add(_buildMessageFromList(sclist,
                                                                  _rscMgr.getString("ACTIVE_SESSION_SC_CHECK_FAILED"),
                                                                  _rscMgr.getString("ACTIVE_SESSION_NAME_LIST")));
                        }

                        ArrayList clist = new ArrayList();
                        int cresult = _areClonesRevSyncing(_subsystemObject,clist);

                        if (cresult == -1)
                        {
                                _ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_INTERNAL_ERROR");
                                return 3;
                        }
                        if (cresult == 3)
                        {
                                msglist.add(_buildMessageFromList(clist,
                                                                  _rscMgr.getString("ACTIVE_SESSION_CLONE_CHECK_FAILED"),
                                                                  _rscMgr.getString("ACTIVE_SESSION_NAME_LIST")));
                        }

			// clist is reused for synchronous mirror names. Its clone names are already formatted
			// into msglist, so clearing it keeps them out of the mirror message.
			clist.clear();
      			// Returns -1, 3 (some synchronous image syncing) or 2. Failing mirror source names
      			// are appended to clist.
      			int result = _runSyncRMchecks(_subsystemObject,clist);
			
			if (result == -1)
			{
                                _ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_INTERNAL_ERROR");
                                return 3;
			}
			
			ArrayList alist = new ArrayList(); 
			// Returns -1, 3, 4 or 2. alist receives failing names on 3 and warning names on 4.
			int aresult = _runASyncRMchecks(_subsystemObject, alist);
			if (aresult == -1)
			{
                                 _ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_INTERNAL_ERROR");
                                return 3;
			}

			// The mirror failures become one message: synchronous names first, then asynchronous
			// names if that check failed. Example: sync returns 3 and async returns 4, so only the
			// sync names are listed, the async warnings are dropped, and the rule fails.
			if (result == 3 || aresult == 3)
			{
				if (aresult == 3)
				{
					clist.addAll(alist);
				}
				msglist.add(_buildMessageFromList(clist,
								  _rscMgr.getString("ACTIVE_SESSION_RM_CHECK_FAILED"),
								  _rscMgr.getString("ACTIVE_SESSION_NAME_LIST")));
			}
			// A WARN result is possible only when nothing at all failed. It then lists the
			// asynchronous mirrors whose next auto update falls within the upper cutoff.
			if (msglist.isEmpty())
			{
				if (aresult == 4)
				{
					_ruleMsg = _buildMessageFromList(alist,
									 _rscMgr.getString("ACTIVE_SESSION_RM_CHECK_WARNING"),
									 _rscMgr.getString("ACTIVE_SESSION_NAME_LIST"));

					return 4; 
				}
				else
				{
					_ruleMsg = _rscMgr.getString("ACTIVE_SESSION_CHECK_PASSED");
					return 2;
				}
			}
			
			// At least one session, clone or mirror finding exists on this path, so all
			// sub-messages are wrapped in the failure template.
			_ruleMsg = _buildMessageFromList(msglist,
								 _rscMgr.getString("ACTIVE_SESSION_CHECK_FAILED"),
								 _rscMgr.getString("ACTIVE_SESSION_MSG_LIST"));
			return 3;
		}
			catch(Exception ex)
		{
			// Any unexpected exception from the checks or from message formatting ends the rule as
			// FAIL with the internal-error text.
			JNfxLog.ERROR("Exception " + ex, "ActiveSessionAppRule.runRule()");
			_ruleMsg =  _rscMgr.getString("ACTIVE_SESSION_CHECK_INTERNAL_ERROR");
			return 3;
		}
	}
	/**
	 * Returns null if runRule has not yet been called.
	 */
	public String getRuleMsg()
	{
	  return(_ruleMsg);
	}


	/**
	 * Returns true and records a descriptor name in sessionlist for each copy descriptor whose
	 * CopySessionStatus equals the literal compared below. On any API or property failure it sets
	 * _isInternalError and returns true at once. It returns false without checking below CIMOM
	 * 6.6.0, when the feature object is absent, or when nothing matches.
	 */
	private boolean _isSANCopySessionActive(ArrayList sessionlist)
	{
		boolean returnvalue = false;
		INaviObject naviObject = _subsystemObject.getNaviObject();
		
		if (_versionManager.IsCimomAtLeastVersion(naviObject, "6.6.0") == false)
                        return returnvalue;
		if(null == naviObject)
			return returnvalue;
		
		// Feature lookup by numeric ID. A null result skips the whole check and yields false.
		_dmfFeatureObj = FeatureUtility.getFeatureByID(naviObject, 9);
		INaviActualParameter[] methodparam = new INaviActualParameter[0];			 
		ParamArrayList methodoutput = new ParamArrayList();
		
		if (_dmfFeatureObj != null)
		{
			// Invoked with an empty parameter array. The returned value holds the descriptor list,
			// which is unpacked as an array below.
			_valCopyDescriptorList[0] = _dmfFeatureObj.executeMethod("GetCopyDescriptorList",methodparam, methodoutput);
			
			for (int i=0; i<_valCopyDescriptorList.length; i++)
			{
				if(_valCopyDescriptorList[i] == null)
					continue;
				
				INaviValue[] copyDescriptorArray =  null;
				try 
				{
					copyDescriptorArray = _valCopyDescriptorList[i].getAsArray();
				}
				catch(NaviAPIException nex)
				{
					JNfxLog.ERROR("Exception occurred while getting copy descriptor object list " + nex.toString(), "ActiveSessionAppRule._isSANCopySessionActive()");
					_isInternalError = true;
					// Returning true here is meaningful only together with _isInternalError, which
					// runRule checks first.
					return true;
					
				}
				
				// An empty descriptor array leaves returnvalue unchanged.
				if(copyDescriptorArray.length > 0)
				{
					for(int j=0; j<copyDescriptorArray.length; j++)
					{
						try 
						{					
							_copyDescriptorObj = copyDescriptorArray[j].getAsObject();
							if (_copyDescriptorObj == null)
								continue;
							String[] inputArray = {"CopySessionStatus", "Name"};
	  						// The status and name properties are refreshed before being read, so
	  						// the values below come from the current fetch.
	  						_copyDescriptorObj.refreshProperties(inputArray);
							
							 _jevCopyDescriptor = new JEV_CopyDescriptor(_copyDescriptorObj);
							 
							 String proparray[] = {"SessionStatus", "Name"};
							 // The returned status entries act only as a gate. For each non-null
							 // entry, the descriptor's own CopySessionStatus property is read, so
							 // one descriptor's status may be read several times.
							 JEV_DMFStatus jevDMFStatus[] = _jevCopyDescriptor.EV_HasSessionStatus(proparray);
							
							if(jevDMFStatus != null)
							{
								for (int m=0; m< jevDMFStatus.length; m++)
								{
									try
									{
										// Stays 0 when the property or its value is missing, so
										// such a descriptor never counts as active.
										int sessionStatus = 0x00000000;
										Object returnObject = null;
										
										if(null == jevDMFStatus[m])
											continue;
																
										INaviProperty property = _copyDescriptorObj.getPropertyByName("CopySessionStatus");
										if (null != property)
										{
											returnObject = property.getValue();
											if (null != returnObject)
											{
												sessionStatus = ((INaviValue)returnObject).getAsInt();
											}
										}
										
										/* Check if the property value is equal to the active session status */
										if (sessionStatus == 1898577940)
										{
											// The name comes from the DescriptorName property. If
											// that property or its value is null, the chained call
											// throws, which the catch below turns into an internal
											// error.
											property = _copyDescriptorObj.getPropertyByName("DescriptorName");
											sessionlist.add(_copyDescriptorObj.getPropertyByName("DescriptorName").getValue().getAsString());
											returnvalue = true;
											// Leaves the status loop after the first match, so
											// each active descriptor is listed once while the
											// outer loop goes on to the next descriptor.
											break;
										}
									}
									catch(Exception ex)
									{
									JNfxLog.ERROR("Exception occurred while getting CopySessionStatus property" + ex.toString(), "ActiveSessionAppRule._isSANCopySessionActive()");
									_isInternalError = true;
									return true;
									}
									
								}
							}
						}
						catch(NaviAPIException ex)
						{
							JNfxLog.ERROR("Exception occurred while getting copy descriptor obejcts " + ex.toString(), "ActiveSessionAppRule._isSANCopySessionActive()");
							_isInternalError = true;
							return true;
						}
					}
				}
			}
		}

		return(returnvalue);
	}
	/**
	 * Validity is decided entirely by RuleUtilities against the XML node. As a side effect,
	 * _ruleHelper is set.
	 */
	public boolean isRuleValid(RuleMgr page, Node node)
  {
    _ruleHelper = page.getRuleHelper();
    return(RuleUtilities.getInstance(_ruleHelper).isRuleValid(node));
  }
  /****************************************************************************************
   * private methods
   ***************************************************************************************/
   /* The JNavi_SyncFeature instance is returned only if the feature is enabled
    * (IsEnabled ==  true).
    */
  private JNavi_SyncFeature _getSyncFeature(JEV_Subsystem subsystem)
  {
  				/**
				 * Versions before 6.7.0 use the remote mirror feature name
				 */
				 String namespace = "Navi_SyncFeature" ;

				// CIMOMs older than 6.7.0 expose the synchronous mirror feature under the older
				// class name, so the lookup name is switched.
				if (!_versionManager.IsCimomAtLeastVersion(subsystem.getNaviObject(), 
					"6.7.0"))
				{
					namespace = "EV_RemoteMirrorFeature";
				}
				JNavi_SyncFeature feature = null;
                // If no feature object exists under that name, the method returns null, which
                // callers treat as "feature not enabled".
                INaviObject object = _subSystemMgr.getSubsystemFeatureByName(subsystem.getNaviObject(), namespace);

                if (object != null)
                {
                        String[] props = {  "IsEnabled" };
                        // Only IsEnabled is fetched. A disabled feature falls through to null, and
                        // a failure while reading it also returns null, so _runSyncRMchecks
                        // reports pass in both cases.
                        feature = JNavi_SyncFeatureFactory.Create(object, props);
                        boolean status = true;
                        try
                        {
                                status = feature.IsEnabled();
                                if (status)
                                        return(feature);
                        }
                        catch(Exception ex)
                        {
                                JNfxLog.ERROR("Unable to get the IsEnabled property " + ex, "ActiveSessionAppRule._getSyncFeature()");
                                return(null);
                        }
                }
                return(null);
        }


	/* The secondary image is considered to be syncing if the following condition
	 * satisifes:
	 * ImageState = SYNCING or
	 * ImageCondition = QUEUED_TO_BE_SYNCED or
	 * (ImageCondition == SYSTEM_FRACTURE && RecoveryPolicy == AUTOMATIC)
	 */
	private boolean _isSyncRMSyncing(JNavi_SecondaryMirrorImage secImage)
		throws Exception
	{
		// Example: state 3 is syncing whatever the condition. Condition 7 with recovery policy 1
		// is syncing. Condition 7 with any other policy is not.
		return (secImage.ImageState() == SYNC_IMAGE_STATE_SYNCING) ||
			(secImage.ImageCondition() == SYNC_IMAGE_CONDITION_QUEUED_TO_BE_SYNCED) ||
			((secImage.ImageCondition() == SYNC_IMAGE_CONDITION_SYSTEM_FRACTURE) &&
			 (secImage.RecoveryPolicy() == SYNC_IMAGE_RECOVERY_POLICY_AUTOMATIC));
	}
	/* If a secondary image on the master system is syncing, the mirror name is
	 * added to the list and FAIL is returned.
         */
	private int _runSyncRMchecks(JEV_Subsystem subsystem, ArrayList names)
	{
		 // With no enabled synchronous mirror feature there is nothing to conflict with, so the
		 // check passes.
		 JNavi_SyncFeature rmFeature = _getSyncFeature(subsystem);
                if (rmFeature == null)
                {
                        JNfxLog.DEBUG("Sync mirror feature not enabled ", "ActiveSessionAppRule._runSyncRMchecks()");
			return(2);
                }
		String urnlist[] = { "Name", "SourceState", "MirrorWWN", "SourceImageWWN"};

                // Null means no mirror sources were found, which also passes.
                JNavi_MirrorSource srcs[] = rmFeature.Navi_MirrorFeatureHasSource(urnlist);
                if (srcs == null)
                {
                        JNfxLog.DEBUG("No Sync mirrors found on the system ", "ActiveSessionAppRule._runSyncRMchecks()");
			return(2);
                }
	

		boolean retvalue = false;
		// The subclass makes the master-image lookup go through the synchronous feature returned
		// by _getSyncFeature.
		SyncMirrorUtitlity mvutil = new SyncMirrorUtitlity();
		for (int i = 0; i < srcs.length; i++)
		{
			JNavi_SecondaryMirrorImage secImg[] = null;
			JEV_Subsystem primary = null;
			JNavi_SecondaryMirrorImage primaryImage = null;
			try
			{
				// Failing to find the parent subsystem of any source aborts the whole check with
				// -1 instead of skipping that source.
				primary = srcs[i].GetParentSubsystem();
			}
                        catch(Exception ex)
                        {
                                JNfxLog.ERROR("Unable to get parent subsystem " + ex, "ActiveSessionAppRule._runSyncRMchecks()");
                                return(-1);
                        }
			JNavi_MirrorSource primarySrc = srcs[i];
			// Sources without secondaries are skipped.
			secImg = srcs[i].Navi_MirrorSourceHasSecondary(_secImgPropList);
			if(secImg == null)
				continue;
			for (int j = 0; j < secImg.length; j++)
			{
				primaryImage = null;
				try
				{
					// Resolves the image as seen on the master subsystem. Its state, rather than
					// the local secondary entry's, decides whether the mirror is syncing.
					primaryImage = mvutil.GetMasterMirrorImageInstance(primary, primarySrc, secImg[j]);
				}
                        	catch(Exception ex)
                        	{
                                	JNfxLog.ERROR("Unable to get image on master storage system " + ex, "ActiveSessionAppRule._runSyncRMchecks()");
                                	return(-1);
                        	}
				if (primaryImage == null)
				{
					JNfxLog.ERROR("Call BaseViewUtility.GetMasterMirrorImageInstance() returned null", "ActiveSessionAppRule._runSyncRMchecks()");
					return(-1);
				}
				// Refreshed so that _isSyncRMSyncing reads current values of the three properties.
				primaryImage.refreshProperties(_SyncPropList);
				try
				{
					boolean status = _isSyncRMSyncing(primaryImage);	
					if(status)
					{
						// One syncing secondary is enough to record the source's name once. The
						// break moves on to the next source.
						_addMirrorNameToList(names, srcs[i]);
						retvalue = true;
						break;
					}
				}
				catch(Exception ex)
                        	{
                                	JNfxLog.ERROR("Exception in testing Sync mirror image  " + ex, "ActiveSessionAppRule._runSyncRMchecks()");
                                	return(-1);
                        	}

			}	
		}	
		// 3 if any source had a syncing image, otherwise 2.
		if (retvalue == true)
			return(3);
		return(2);

	}
	/**
	 * PeriodicViewUtility subclass whose GetRMFeature returns the enabled synchronous mirror
	 * feature from _getSyncFeature, or null. _runSyncRMchecks uses it in place of a plain
	 * PeriodicViewUtility.
	 */
	private class SyncMirrorUtitlity extends PeriodicViewUtility
	{
		public JNavi_MirrorFeature GetRMFeature(JEV_Subsystem subsystem)
		{
			return(_getSyncFeature(subsystem));
		}
	}
	/* The JNavi_PMFeature instance is returned only if the feature is enabled
	 * (IsEnabled ==  true).
	 */
	private JNavi_PMFeature _getASyncFeature(JEV_Subsystem subsystem)
	{
		JNavi_PMFeature feature = null;
		// Same rules as _getSyncFeature: a missing feature, a disabled feature, or a failure
		// reading IsEnabled all yield null.
		INaviObject object = _subSystemMgr.getSubsystemFeatureByName(subsystem.getNaviObject(), "Navi_PMFeature");

		if (object != null)
		{
			String[] props = {  "IsEnabled" };
			feature = JNavi_PMFeatureFactory.Create(object, props);
			boolean status = true;
			try
			{
				status = feature.IsEnabled();
				if (status)
					return(feature);
			}
			catch(Exception ex)
			{
				JNfxLog.ERROR("Unable to get the IsEnabled property " + ex, "ActiveSessionAppRule._getASyncFeature()");
				return(null);	
			}
		}
		return(null);
	}
	// node used to get parameters for testing FAR
	private int _getUpdateCutoff(boolean islower)
	{
		// Reads lowerFARCutoff or upperFARCutoff from the rule node. Example: "300" yields 300. A
		// missing or non-integer value yields 0, which turns off the auto-update test because
		// _isAutoUpdateSet requires a positive limit.
		String maxcutoff = null;
		if (islower == true)
			maxcutoff = RuleHelper.getValue(_node, "lowerFARCutoff");
		else
			maxcutoff = RuleHelper.getValue(_node, "upperFARCutoff");
		if(maxcutoff == null)
			return(0);
		try
		{
			return(Integer.parseInt(maxcutoff));
		}
		catch(NumberFormatException ex)
		{
			JNfxLog.ERROR("Exception " + ex, "ActiveSessionAppRule._getUpdateCutoff()");
			return(0);
		}
	}

	/*
	 * The secondary image is considered to be syncing if the following is true:
	 * ImageState = ASYNC_SYNCING or
	 * ImageCondition = UPDATING or
	 * (system fractured && RecoveryPolicy = AUTOMATIC)
	 */
	private boolean _isASyncRMSyncing(JNavi_PMSecondaryImage secImage)
		throws Exception
	{
		// Example: state 2, or condition 4, is syncing on its own. A system fracture counts only
		// when recovery policy is 0.
		return ((secImage.ImageState() == FAR_IMAGE_STATE_SYNCING) ||
			(secImage.ImageCondition() == FAR_IMAGE_CONDITION_UPDATING) ||
			((secImage.IsSystemFractured()) &&
			 (secImage.RecoveryPolicy() ==  FAR_IMAGE_RECOVERY_POLICY_AUTOMATIC)));
	}

	/*
	 * The secondary image has auto-updating type set if the following conditions
	 * are satisfied:
	 * max time for auto update check > 0 and
	 * ImageState != FAR_IMAGE_STATE_IN_SYNC and
	 * UpdateType != FAR_UPDATE_TYPE_MANUAL and
	 * TimeUntilNextUpdate <= max time for auto update check
	 */
	private boolean _isAutoUpdateSet(JNavi_PMSecondaryImage secImage, int maxval)
		throws Exception
	{
		// UpdateType arrives as a string array and only its first element is parsed. An empty
		// array or a non-numeric value throws, and the caller turns that into -1.
		String upValue[] = secImage.UpdateType();
		int updatetype = Integer.parseInt(upValue[0]);
		
		// Example with maxval 60: state not 0, update type not 4 and TimeUntilNextUpdate 45 gives
		// true; the same image with 90 gives false; maxval 0 always gives false.
		if ((maxval > 0) && 
		    (secImage.ImageState() != FAR_IMAGE_STATE_IN_SYNC) &&
		    (updatetype != FAR_UPDATE_TYPE_MANUAL) &&
		    (secImage.TimeUntilNextUpdate() <= maxval))
			return(true);
		else
			return(false);
	}
	private int _runASyncRMchecks(JEV_Subsystem subsystem, ArrayList names)
	{
		// No enabled asynchronous mirror feature means pass.
		JNavi_PMFeature rmFeature = _getASyncFeature(subsystem);
		if (rmFeature == null)
		{
			JNfxLog.DEBUG("ASync mirror feature not enabled ", "ActiveSessionAppRule._runASyncRMchecks()");
				return(2);
		}
		String urnlist[] = { "Name", "SourceState", "MirrorWWN", "SourceImageWWN"};

		JNavi_MirrorSource srcs[] = rmFeature.Navi_MirrorFeatureHasSource(urnlist);
                if (srcs == null)
                {
                        JNfxLog.DEBUG("No ASync mirrors found on the system ", "ActiveSessionAppRule._runASyncRMchecks()");
                        return(2);
                }
		boolean failed = false;
		boolean warned = false;
		// Warning names are held apart and copied into names only if no source failed.
		ArrayList templist = new ArrayList();

		// Both cutoffs are read once per run. The lower one drives failure and the upper one
		// drives warning.
		int autoupdatechecklowertime = _getUpdateCutoff(true);
		int autoupdatecheckupperttime = _getUpdateCutoff(false);

		// A plain PeriodicViewUtility is used here, unlike the synchronous check.
		PeriodicViewUtility mvutil = new PeriodicViewUtility();
		for (int i = 0; i < srcs.length; i++)
		{
			JNavi_SecondaryMirrorImage secImg[] = null;
			JNavi_PMSecondaryImage PMSecImg = null;
			JEV_Subsystem primary = null;
			JNavi_SecondaryMirrorImage primaryImage = null;

			try
			{
				primary = srcs[i].GetParentSubsystem();
			}
			catch(Exception ex)
				{
				JNfxLog.ERROR("Unable to get parent subsystem " + ex, "ActiveSessionAppRule._runASyncRMchecks()");
				return(-1);
			}	
			JNavi_MirrorSource primarySrc = srcs[i];
			secImg = srcs[i].Navi_MirrorSourceHasSecondary(_secImgPropList);
			if(secImg == null)
				continue;
			for (int j = 0; j < secImg.length; j++)
			{
				primaryImage = null;
				try 
				{
					primaryImage = mvutil.GetMasterMirrorImageInstance(primary, primarySrc, secImg[j]);
					if (primaryImage == null)
					{
						JNfxLog.ERROR("Call BaseViewUtility.GetMasterMirrorImageInstance() returned null", "ActiveSessionAppRule._runASyncRMchecks()");
						return(-1);
					}
					// The master image's object is wrapped again as an asynchronous secondary
					// image to read the asynchronous property set. A null wrapper aborts with -1.
					PMSecImg= JNavi_PMSecondaryImageFactory.Create(primaryImage.getNaviObject(), _AsyncPropList);
					if(PMSecImg== null)
				        {
						JNfxLog.ERROR("Cannot create JNavi_PMSecondaryImage instance from JNavi_SecondaryMirrorImage", 
						"ActiveSessionAppRule._runASyncRMchecks()");
						return(-1);
					}
				}
				catch(Exception ex)
				{
					JNfxLog.ERROR("Unable to get image on master storage system " + ex, "ActiveSessionAppRule._runASyncRMchecks()");
					return(-1);
				}
				
					
				// Example with lower 60 and upper 300: an update due in 45 fails, one due in 200
				// warns, and one due in 400 passes. A syncing image fails regardless of timing.
				try
				{
						// Test for recovery policy and auto update if image is syncing, 
					// report FAIL.
			        	if(_isASyncRMSyncing(PMSecImg) ||
							_isAutoUpdateSet(PMSecImg, autoupdatechecklowertime))
					{
						_addMirrorNameToList(names, srcs[i]);
						failed = true;
						// A failure records the source once and stops checking its secondaries. A
						// warning does not break, so later secondaries of the same source can
						// still fail it.
						break;
					}
						//Else if autoupdate is set and the time until update is less then the
					// warning time, report WARN 
                                     	else if (_isAutoUpdateSet(PMSecImg, autoupdatecheckupperttime))
					{
						_addMirrorNameToList(templist, srcs[i]);
						warned = true;
					}
				}
				catch(Exception ex)
                        	{
                                	JNfxLog.ERROR("Exception in testing Async mirror image " + ex, "ActiveSessionAppRule._runASyncRMchecks()");
                                	return(-1);
                        	}
			}	
		}	
		// Failure outranks warning. On failure the collected warning names are discarded, and
		// names holds only failing sources.
		if (failed == true)
			return(3);
		else if (warned == true)
		{
			names.addAll(templist);
			return(4);
		}
		return(2);

	}
	/**
	 * If fetching the name fails, the error is logged and swallowed. The caller's result still
	 * counts, but that mirror is missing from the message.
	 */
	private void _addMirrorNameToList(ArrayList names, JNavi_MirrorSource mirror)
	{
		try
		{
			names.add(mirror.Name());
		}
		catch(Exception ex)
		{
			JNfxLog.ERROR("Unable to fetch mirror name " + ex, "ActiveSessionAppRule._addMirrorNameToList()");
		}
	}
	private int _areClonesRevSyncing(JEV_Subsystem subsystem, ArrayList namelist)
	{
		// Without a clone feature, or with no clone groups, the check passes.
		CloneFeatureWrapper cloneFeatureWrapper = CloneViewUtility.GetCloneFeature(subsystem.getNaviObject());
		if (cloneFeatureWrapper == null)
		{
                	JNfxLog.DEBUG("Clone feature not enabled ", "ActiveSessionAppRule._areClonesRevSyncing()");
			return 2;
		}
		CloneViewWrapper cloneGroup[] = cloneFeatureWrapper.GetCloneViews();
		boolean syncing = false;
		if(cloneGroup == null || cloneGroup.length == 0)
		{
			JNfxLog.DEBUG("No clone groups found ", "ActiveSessionAppRule._areClonesRevSyncing()");
			return 2;
		}

		String [] cloneGroupProps = { "CloneViewName" };
		String [] cloneProps = { "CloneState" , "ImageCondition" };
		for(int i=0; i<cloneGroup.length; i++)
		{
			// The group name is refreshed so that it can be reported if a member clone is reverse
			// syncing.
			cloneGroup[i].refreshProperties(cloneGroupProps);	
			CloneWrapper clones[] = cloneGroup[i].GetClones();
			if (clones == null || clones.length == 0 )
				continue;
			for(int j=0; j<clones.length; j++)
			{
				// Each clone's state and condition are refreshed before being compared.
				clones[j].refreshProperties(cloneProps);
				int cloneState = clones[j].GetCloneState();
				int imageCondition = clones[j].GetImageCondition();
				// State 5 / condition 4: clone is reverse synchronizing
				if ((cloneState == 5) || 
					(imageCondition == 4))
				{
					// The group, not the individual clone, is named, and only once: the break
					// moves on to the next group.
					namelist.add(cloneGroup[i].GetCloneViewName());
					syncing = true;
					break;
				}
				// A negative state or condition means the values could not be read. It aborts with
				// -1 only when the clone did not already match the syncing test above, and it
				// overrides groups already found syncing.
				if (cloneState < 0 || imageCondition < 0)
					return -1;
			}
		}
		if (syncing == true)
			return 3;
		return 2;
	}
	/**
	 * Formats each element with listmsg as argument {0}, with {1} always empty, joins the results
	 * in order, and passes the joined text as {0} of beginmsg. For example, with a listmsg of
	 * "{0}; ", the list A, B becomes "A; B; ". Elements must be Strings, or the cast throws.
	 */
	private String _buildMessageFromList(ArrayList list, String beginmsg, String listmsg)
	{	
		String encl = "";
		int siz = list.size();
		Object[] msgArguments = new Object[2];
		for(int i=0; i<siz; i++)
		{
			msgArguments[0] =  (String)list.get(i);
			msgArguments[1] = "";
			encl += MessageFormat.format(listmsg, msgArguments);
		}
		return(MessageFormat.format(beginmsg, encl));
	}

	  /*
	   * Returns true if SANCopy is enabled on the array. We assume it is enabled
	   * if the feature instance is present and the IsEnabled property is true.
	   * Otherwise, we'll return false.
	   */
	  private boolean _isSANCopyEnabled()
	  throws Exception
	  {
                // Looks up the EV_DataMigrationFeature object. It returns true only when the
                // object exists and IsEnabled is true. Unlike the mirror lookups, a failure
                // reading IsEnabled is rethrown rather than mapped to false.
                INaviObject object = _subSystemMgr.getSubsystemFeatureByName(_subsystemObject.getNaviObject(), "EV_DataMigrationFeature");

                JEV_DataMigrationFeature feature = null;

                if (object != null)
                {
                        String[] props = { "IsEnabled" };
                        feature = JEV_DataMigrationFeatureFactory.Create(object, props);
                        boolean status = true;
                        try
                        {
                                status = feature.IsEnabled();
                                if (status)
                                {
                                        JNfxLog.DEBUG("SANCopy is enabled.",
                                                      "ActiveSessionAppRule::_isSANCopyEnabled");
                                        return true;
                                }
                        }
                        catch (Exception ex)
                        {
                                JNfxLog.ERROR("Unable to get the SANCopy property: " + ex,
                                              "ActiveSessionAppRule._isSANCopyEnabled()");
                                throw ex;
                        }
                }
                JNfxLog.DEBUG("SANCopy is not enabled.",
                              "ActiveSessionAppRule::_isSANCopyEnabled");
                return false;
        }
	
	  /*
           * Returns true if SnapCopy is enabled on the array. We assume it is enabled
           * if the feature instance is present and the IsEnabled property is true.
           * Otherwise, we'll return false.
           */
          private boolean _isSnapCopyEnabled()
          throws Exception
          {
                // Same pattern for EV_SnapCopyFeature: true only when present and enabled. A read
                // failure is rethrown to the caller.
                INaviObject object = _subSystemMgr.getSubsystemFeatureByName(_subsystemObject.getNaviObject(), "EV_SnapCopyFeature");
                JEV_SnapCopyFeature feature = null;
                if (object != null)
                {
                        String[] props = { "IsEnabled" };
                        feature = JEV_SnapCopyFeatureFactory.Create(object, props);
                        boolean status = true;
                        try
                        {
                                status = feature.IsEnabled();
                                if (status)
                                {
                                        JNfxLog.DEBUG("SnapCopy is enabled.",
                                                      "ActiveSessionAppRule::_isSnapCopyEnabled");
                                        return true;
                                }
                        }
                        catch (Exception ex)
                        {
                                JNfxLog.ERROR("Unable to get the SnapCopy property: " + ex,
                                              "ActiveSessionAppRule._isSnapCopyEnabled()");
                                throw ex;
                        }
                }
                JNfxLog.DEBUG("SnapCopy is not enabled.",
                              "ActiveSessionAppRule::_isSnapCopyEnabled");
                return false;
        }
	    /*
           * Check to see if any RollBacks are in progress on the array. We assume this
           * has been enabled if the feature instance is present and the IsEnabled property is true.
           */
          private int _SnapRollbacksInProgress(ArrayList names)
          {
		// The list is cleared first, so only rollbacks found in this call are reported.
		names.clear();
                INaviObject object = _subSystemMgr.getSubsystemFeatureByName(_subsystemObject.getNaviObject(), "EV_SnapCopyFeature");
                JEV_SnapCopyFeature feature = null;
                if (object != null)
                {
                        String[] props = { "IsEnabled" };
                        feature = JEV_SnapCopyFeatureFactory.Create(object, props);
                        boolean status = true;
                        try
                        {
                                status = feature.IsEnabled();
                                // A disabled feature, a missing feature object, or an empty
                                // session list means pass.
                                if (!status)
					return(2);

				JEV_SnapSession[] sessList = feature.GetSessionList();	
				if (sessList == null || sessList.length == 0)
				{
					JNfxLog.ERROR("No Snap sesssions found ","ActiveSessionAppRule._SnapRollbacksInProgress");
					return(2);

				}
				for(int i=0 ; i<sessList.length; i++)
				{
					// Each session with a rollback in progress is named. The loop does not stop at
					// the first match, so every such session is listed.
					if(sessList[i].IsRollBackInProgress())
					{
						JNfxLog.DEBUG("SnapCopy rollback in progress for: " + sessList[i].SessionName(),
							      "ActiveSessionAppRule::_SnapRollbacksInProgress");
						names.add(sessList[i].SessionName());
					}
				}
                        }
                        catch (Exception ex)
                        {
                                // Any failure while reading the feature or its sessions is
                                // reported to runRule as an internal error.
                                JNfxLog.ERROR("Unable to get the SnapCopy property " + ex, "ActiveSessionAppRule._SnapRollbacksInProgress");
                                return(-1);
                        }
                }
		// Rollbacks are reported as a warning (4), never as a failure.
		if (names.size() > 0)
		{
			return 4;
		}
                return(2);
          }
}
