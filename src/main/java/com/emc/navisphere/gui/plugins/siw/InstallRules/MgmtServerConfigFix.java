package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.util.NaviSecurityInformation;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRestore;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.IRuleMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.PumpTaskMessageFormatter;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.rulemessage.RuleMessageSection;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.AutoManageAction;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.AutoManageInfo;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.HttpLoginSession;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.RestartCimomAction;
import com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common.UpdateIntervalAction;
import com.emc.navisphere.gui.plugins.siw.common.SIWUtility;
import com.emc.navisphere.gui.plugins.siw.common.SIWUtility.SP;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * privides the initial fix and restore.
 * Fix/restore involve disable auto manage and change the update interval to appropriate values.
 * All changes require CIMOM to be restarted to come in effective.
 */
public class MgmtServerConfigFix implements IFix, IRestore{
	private RulesRscMgr _rscMgr = null;
	private String _fixMsg = null;
	private String _restoreMsg = null;
	private IFxCoreLogger _logger = FxCoreLogManager.getCoreLogger( this.getClass().getName());
	private RuleHelper _ruleHelper = null;
	/**
	 * At most one record per SP tag. A record is added only after the CIMOM restart for that SP
	 * succeeded, and restore replays the records in insertion order.
	 */
	private List<RestoreInfo> _restoreRecords = new ArrayList<RestoreInfo>();
	private INaviObject _subSystemObj = null;
	
	public MgmtServerConfigFix(){}
	
	public String getFixMsg() {
		return _fixMsg;
	}

	/**
	 * Returns 2 once both SPs were handled without an exception, or 4 if either SP has no URL or
	 * anything throws. An exception on SPA means SPB is not attempted.
	 */
	public int runFix(INaviObject subsystemObj, Node node) {
		int fixResult = -1;
		
		RuleMessageSection detailedFixMsg = RuleMessageSection.createActionResultSection();
		try{
			this._ruleHelper = RuleHelper.getInstance(subsystemObj);
			this._rscMgr = this._ruleHelper.getSIWRulesRscMgr( );
			_subSystemObj = subsystemObj;
			
			Map<SP, List<String>> urlMap = SIWUtility.getCimonSecureURLsMap(subsystemObj);
			
			if(	urlMap.get( SP.SPA ) == null || urlMap.get( SP.SPA ).isEmpty() ||
					urlMap.get( SP.SPB ) == null || urlMap.get( SP.SPB ).isEmpty()){
				
				// cannot get SPA or SPB url
				fixResult = 4;
				detailedFixMsg.addMessage(_rscMgr.getString( "FAILED_TO_CHANGE_SETTING"));
				this._logger.error( "Failed to get SP URL");
				
			}else{
				SpInfo spAInfo = new SpInfo( _rscMgr.getString("SPA_TAG"), _rscMgr.getString("SPA_TITLE"));
				SpInfo spBInfo = new SpInfo( _rscMgr.getString("SPB_TAG"), _rscMgr.getString("SPB_TITLE"));
				
				detailedFixMsg.addMessage( spAInfo.getSpTitle());
				_changeMgmtSvrSetting( urlMap.get( SP.SPA).get(0), spAInfo, detailedFixMsg);
				
				detailedFixMsg.addMessage( spBInfo.getSpTitle());
				_changeMgmtSvrSetting( urlMap.get( SP.SPB).get(0), spBInfo, detailedFixMsg);
				
				// change on the first URL will be reflected on those URLs on the same SP.
				fixResult = 2;
			}
		}catch(Exception ex){
			this._logger.exception( ex);
    		fixResult = 4;
    		detailedFixMsg.addMessage( _rscMgr.getString("FAILED_TO_CHANGE_SETTING"));
		}
		
		IRuleMessageFormatter fmt = new PumpTaskMessageFormatter( new RuleMessageSection[]{ detailedFixMsg});
		this._fixMsg = fmt.format();
		
		return fixResult;
	}
	
	public String getRestoreMsg() {
		return _restoreMsg;
	}

	/**
	 * Returns 2 only if every recorded SP restarts. The first failure skips the remaining SPs.
	 * Records are not cleared, so calling restore again replays the same values.
	 */
	public int restore(INaviObject subsystemObj, Node node) {
		int retVal = -1;
		
		RuleMessageSection detailedRestoreMsg = RuleMessageSection.createActionResultSection();
		try{
			for( RestoreInfo restoreInfo : this._restoreRecords){
				HttpLoginSession loginSession = restoreInfo.getLoginSession();
				loginSession.refreshLoginToken(); // renew the login session as a safe guard.
				SpInfo spInfo = restoreInfo.getSpInfo();
				String spTag = spInfo.getSpTag();
				
				detailedRestoreMsg.addMessage( spInfo.getSpTitle());
				
				AutoManageInfo amInfo = restoreInfo.getAmInfo();
				// A null value means auto manage was not enabled before the fix, so it is left
				// alone.
				if( amInfo != null){
					AutoManageAction amAction = new AutoManageAction(loginSession);
					amAction.setAutoManageInfo(amInfo);

					detailedRestoreMsg.addMessage( MessageFormat.format(	this._rscMgr.getString("AUTO_MANAGE_TASK_ACTION_ENTRY_RESTORE_MSG"),
							new Object[] {spTag}));	
				}
				
				int updateInterval = restoreInfo.getUpdateInterval();
				// -1 means the fix did not change the interval on this SP.
				if( updateInterval != -1){
					UpdateIntervalAction updateAction = new UpdateIntervalAction(loginSession);
					updateAction.setUpdateInterval( updateInterval);
					detailedRestoreMsg.addMessage( MessageFormat.format(	this._rscMgr.getString("UPDATE_INTERVAL_TASK_ACTION_ENTRY_RESTORE_MSG"),
							new Object[] {spTag, updateInterval}));	
				}
				
				try{
					// CIMOM restart is required for change to be effective.
					
					RestartCimomAction restartCimomAction= new RestartCimomAction(loginSession);
					restartCimomAction.restartCimom(true);
					detailedRestoreMsg.addMessage( MessageFormat.format(this._rscMgr.getString("CIMOM_RESTART_SUCCEED"),
							new Object[]{ spTag }));
				}catch(Exception ex){
					detailedRestoreMsg.addMessage( MessageFormat.format(this._rscMgr.getString("FAILED_TO_RESTART_CIMOM"),
							new Object[]{ spTag }));
					// Rethrowing sends control to the outer catch, which stops the loop and yields
					// 4.
					throw ex;
				}
			}
			retVal = 2;
		}catch(Exception ex){
			this._logger.exception( ex);
			retVal = 4;
    		detailedRestoreMsg.addMessage( this._rscMgr.getString( "FAILED_TO_RESTORE_SETTING"));
		}
		IRuleMessageFormatter fmt = new PumpTaskMessageFormatter( new RuleMessageSection[]{ detailedRestoreMsg});
		this._restoreMsg = fmt.format();	
		
		return retVal;
	}
	
	/**
	 * The order is: read both settings, change them, restart CIMOM, then record them for restore.
	 * An SP whose restart failed is therefore never restored later. Instead its changes are rolled
	 * back on a best-effort basis and the restart exception is rethrown.
	 */
	private void _changeMgmtSvrSetting( String urlStr, SpInfo spInfo, RuleMessageSection detailedFixMsg) throws Exception{
		if( urlStr == null || urlStr.isEmpty()){
			detailedFixMsg.addMessage( this._rscMgr.getString("FAILED_TO_CHANGE_SETTING"));
			this._logger.error("CIMOM URL is null or empty.");
			return;
		}
		
		HttpLoginSession loginSession = _createHttpSetupLogin( urlStr);
		AutoManageAction amAction = new AutoManageAction(loginSession);
		AutoManageInfo amInfo = amAction.retrieveAutoManageInfo();
		RestoreInfo restoreInfo = new RestoreInfo( loginSession, spInfo);
		
		// restore reapplies this info, retrieved before auto manage is disabled.
		boolean undoAMSetting = amInfo.isEnabled(); 
		if( undoAMSetting){
			restoreInfo.setAmInfo( amInfo );
			
			// disable auto manage
			amAction.setAutoManageStatus(_subSystemObj, false);
			detailedFixMsg.addMessage( MessageFormat.format(	this._rscMgr.getString("AUTO_MANAGE_TASK_ACTION_ENTRY_FIX_MSG"),
					new Object[] {spInfo.getSpTag()}));
		}
		
		// check the update interval, if it is less than 300s, set it to 300s.
		UpdateIntervalAction updateAction = new UpdateIntervalAction(loginSession);
		int updateInterval = updateAction.getUpdateInterval();
		// For example, 120 is raised to 300 and 120 is recorded for restore. A value of 300 or
		// more is left unchanged.
		boolean undoUpdateIntervalSetting = (updateInterval < 300);  
		if( undoUpdateIntervalSetting){
			restoreInfo.setUpdateInterval( updateInterval );
			
			updateAction.setUpdateInterval( 300);

			detailedFixMsg.addMessage( MessageFormat.format( this._rscMgr.getString( "UPDATE_INTERVAL_TASK_ACTION_ENTRY_FIX_MSG"),
					new Object[]{ spInfo.getSpTag(), 300} ));	
		}
		
		if( undoAMSetting || undoUpdateIntervalSetting){

			try{
				// CIMOM restart is required for setting changes in AM and upate interval to be effective.
				// TODO: check the cimom status which require polling, may need to create an action to start gathering. 
				RestartCimomAction restartCimomAction= new RestartCimomAction(loginSession);
				restartCimomAction.restartCimom( true);	
				
				// CIMOM restart succeeded, only then remember the MGMT server setting about to make for restore purpose 
				for( int i=0; i<this._restoreRecords.size(); i++){
					if( this._restoreRecords.get(i)._spInfo._spTag.equalsIgnoreCase( restoreInfo._spInfo._spTag)){
						// there is already a restore info for this SP, remove it
						this._restoreRecords.remove(i);
						break;
					}
				}
				this._restoreRecords.add(restoreInfo);
				detailedFixMsg.addMessage( MessageFormat.format(this._rscMgr.getString( "CIMOM_RESTART_SUCCEED"), new Object[]{ spInfo.getSpTag()}));
			}catch( Exception ex){
				detailedFixMsg.addMessage( MessageFormat.format(
						this._rscMgr.getString( "FAILED_TO_RESTART_CIMOM_FIXING"), new Object[]{ spInfo.getSpTag()}));
				
				// CIMON restart failed, try to reset the MGMT server setting in an attempt to return it back to prior state.   
				this._logger.warning("The CIMOM fails to restart, attempt to rollback the settings made ealier.");
				try{
					// If re-login fails, no rollback is tried and the original restart exception
					// is rethrown.
					loginSession.refreshLoginToken();
				}catch( Exception exception){
					this._logger.exception( "Exception while trying to re-login for rollback setting for auto manage.", exception);
					// if re-login cannot work, it is fairly misled that restart action cannot work either. 
					// take the approach of do best effort recover.  
					throw ex;
				}
				
				try{
					if( undoAMSetting){
						amAction.setAutoManageInfo(amInfo);
					}
				}catch( Exception exception){
					this._logger.exception( "Exception while trying to rollback the settings for auto manage.", exception);
					// if auto manager revert back fails, there is not much chance to revert back update interval 
					// take the approach of do best effort recover.
				}
				
				try{
					if( undoUpdateIntervalSetting ){
						updateAction.setUpdateInterval(updateInterval);
					}
				}catch( Exception exception){
					this._logger.exception( "Exception while trying to rollback the setting for update interval changes.", exception);
					// take the approach of do best effort recover. 
				}
				
				// The original restart exception, not any rollback failure, reaches runFix, which
				// then reports 4.
				throw ex;
			}
		}else{
			// no setting got changed, no CIMON restart needed.
			// If there is a record left for some reason, it may be inaccurate, leave alone.  
			detailedFixMsg.addMessage( MessageFormat.format( this._rscMgr.getString("MGMT_SERVER_CONFIG_NO_ACTION_TAKEN"), new Object[]{ spInfo.getSpTag()}));
		}
	}
	
	
	/**
	 * Uses the current NaviSecurityInformation credentials against the SETUP application at the
	 * given URL.
	 */
	private HttpLoginSession _createHttpSetupLogin( String urlStr) {
		NaviSecurityInformation secInfo = NaviSecurityInformation.getInstance();
		String user = secInfo.getUsername();
		String pwd = secInfo.getPassword(); 

		return new HttpLoginSession( urlStr, user, pwd, HttpLoginSession.HttpApp.SETUP);
	}
	

//	helper class
	private static class RestoreInfo{
		private HttpLoginSession _loginSession = null;
		private AutoManageInfo _amInfo = null;
		/**
		 * -1 means unchanged, and restore skips the interval in that case.
		 */
		private int _UpdateInterval = -1;
		private SpInfo _spInfo = null;
		
		public RestoreInfo( HttpLoginSession loginSession, SpInfo spInfo){
			this._loginSession = loginSession;
			this._spInfo = spInfo;
		}
		
		public HttpLoginSession getLoginSession() {
			return this._loginSession;
		}
		
		public AutoManageInfo getAmInfo() {
			return this._amInfo;
		}
		public void setAmInfo(AutoManageInfo amInfo) {
			this._amInfo = amInfo;
		}
		
		public int getUpdateInterval() {
			return this._UpdateInterval;
		}
		public void setUpdateInterval(int updateInterval) {
			this._UpdateInterval = updateInterval;
		}
		
		public SpInfo getSpInfo() {
			return this._spInfo;
		}
	}
	
	private static class SpInfo{
		private String _spTag;
		private String _spTitle;
		
		private SpInfo( String spTag, String spTitle){
			this._spTag = spTag;
			this._spTitle = spTitle;
		}
		
		public String getSpTag() {
			return this._spTag;
		}

		public String getSpTitle() {
			return this._spTitle;
		}
		
		public String toString(){
			return this._spTag;
		}
	}
}
