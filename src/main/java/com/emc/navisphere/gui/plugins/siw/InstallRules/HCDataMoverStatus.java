/*
 * Health check that fetches each Data Mover's name and status from the control station and fails
 * if any status maps to a non-normal severity. runRule clears the _sbMsg buffer, then returns 6
 * with a degrade-mode message if the file scope is degraded. Otherwise it calls
 * _isDataMoverFaults, which writes either a fault list or an internal-error message into _sbMsg.
 * The buffer then becomes _ruleMsg, so every failure path returns 3 with its text already in the
 * buffer, and a pass uses the passed resource string.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * This health check gets the Data Mover status from the control station. 
 * If a Data Mover is NOT normal (OK), the rule fails.
 * 
 */
public class HCDataMoverStatus implements IRule {

	public HCDataMoverStatus() {
		super();
	}

	public int runRule(RuleMgr ruleMgr, Node node) {

		try {
		    _logger = FxCoreLogManager.getCoreLogger(this);
			_ruleHelper = ruleMgr.getRuleHelper();
			_rscMgr = _ruleHelper.getSIWRulesRscMgr();
			// Cleared on each run because the failure and error builders only append.
			_sbMsg.setLength(0);
			
			_mergedScope = (IMergedScope) _ruleHelper.getScope();
	        if (RuleUtilities.checkIsFileScopeDegrade((MergedScope)_mergedScope)) {
	            String cannotCheckMsg = _rscMgr.getString("CS_HC_IN_DEGRADE_MODE");
	            String hcTitle = _rscMgr.getString("DATA_MOVER_STATUS_HC_TITLE");
	            _sbMsg.append(MessageFormat.format(cannotCheckMsg, hcTitle));
	            _ruleMsg = _sbMsg.toString();
	            return 6;
	        }
	        
			if (_isDataMoverFaults(_mergedScope)) {
				_ruleMsg = _sbMsg.toString();
				return 3;
			} else {
				_ruleMsg = _rscMgr.getString("DATA_MOVER_STATUS_HC_CHECK_PASSED");
				return 2;
			}

		} catch (Exception ex) {
		    _logger.error("Exception occurred: " + ex.getMessage());
			buildInteralError();
			_ruleMsg = _sbMsg.toString();
			return 3;
		}
	}
	
	private void buildInteralError(){
		// The internal-error message takes the check title as {0} and the service provider name as
		// {1}.
		String hcTitle = _rscMgr.getString("DATA_MOVER_STATUS_HC_TITLE");
	    String spName = RegCustomdata.getInstance().getServiceProviderName();
	    _sbMsg.append(MessageFormat.format(
	    		_rscMgr.getString("CS_HC_INTERNAL_ERROR"),
	    		hcTitle, spName));
	}

	private boolean _isDataMoverFaults(IMergedScope mergedScope) throws Exception {
		boolean isFaulted = false;
		String url = _ruleHelper.getFileUrl(mergedScope);
		if(url == null){
	    	_logger.error("File url is null");
	    	buildInteralError();
	    	return true;
	    }
		ArrayList<String> faults = new ArrayList<String>();

		List<Vector<String>> dataMovers = getDataMovers(url);
		if (dataMovers.isEmpty()) {
			// An empty list triggers one re-login and one retry. A failed re-login or a second
			// empty list is reported as an internal error by returning true, the same value used
			// for real faults.
			if (!_ruleHelper.reLoginFile(mergedScope)) {
		    	_logger.error("relogin file is failed");
		    	buildInteralError();
		    	return true;
			}
			dataMovers = getDataMovers(url);			
			
			if (dataMovers.isEmpty()) {
			    _logger.error("Data Mover List is empty");
			    buildInteralError();
			    return true;
			}
		}
		
		boolean isNormal = false;
        String status;
        String name;
        int severity;
		for (Iterator iter = dataMovers.iterator(); iter.hasNext();) {
			Vector<String> dm = (Vector) iter.next();
			status = dm.get(1);
			name = dm.get(0);
			// Severity is the first character of the status read as a decimal digit, e.g. a status
			// starting with 2 gives 2. A non-digit gives -1, and an empty status throws, which
			// runRule reports as an internal error.
			severity = Character.digit(status.charAt(0), 10);
			isNormal = _ruleHelper.isNormalFromSeverity(severity);
			if (!isNormal) {
				faults.add(_buildDMFault(name, severity));
				isFaulted = true;
			}
		}

		if (isFaulted) {
			_buildRuleFailureMessage(faults);
		}
		return isFaulted;
	}

	public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
		RuleHelper ruleHelper = ruleMgr.getRuleHelper();
		// check if the file array is alive
		return RuleUtilities.isFileOrUnifiedScope(ruleHelper.getScope());
	}

	public String getRuleMsg() {
		return _ruleMsg;
	}

	// Helper methods
	private void _buildRuleFailureMessage(ArrayList<String> faults) {
		// Builds the list by nesting patterns: each pass puts the fault in {0} and, in {1}, either
		// the element pattern again or, for the last fault, the end pattern. The element pattern's
		// {1} is therefore where the next fault's element gets spliced in, and a list of one fault
		// ends at once.
		String diskListElem = _rscMgr.getString("DATA_MOVER_STATUS_HC_DISK_LIST_ELEMENT");
		String diskListEnd = _rscMgr.getString("DATA_MOVER_STATUS_HC_DISK_LIST_END");
		String diskListStr = diskListElem;
		Object[] format = new Object[2];
		for (int i = 0; i < faults.size(); i++) {
			format[0] = faults.get(i);
			format[1] = (i == faults.size() - 1) ? diskListEnd : diskListElem;
			diskListStr = MessageFormat.format(diskListStr, format);
		}

		Object[] ruleArgs = { diskListStr };
		String msgStr = _rscMgr.getString("DATA_MOVER_STATUS_HC_CHECK_FAULTED_FAILED");
		msgStr = MessageFormat.format(msgStr, ruleArgs);
		_sbMsg.append(msgStr);
		return;
	}

	public List<Vector<String>> getDataMovers(String url) {
		// The servlet path is appended to the file URL, and the query asks for the name and status
		// of mover objects. If the connection service is missing, an empty list is returned, which
		// _isDataMoverFaults treats as a reason to re-login.
		final String serviceUrl = "/servlets/wizards?requestClient=USMHealthCheck&";
		url += serviceUrl;
		List<String> propNames = new ArrayList<String>();
		propNames.add("name");
		propNames.add("status");
		List<Vector<String>> returnList = new ArrayList<Vector<String>>();
		List<String> paramList = new ArrayList<String>();
		
		ICUTConnectionService connectionService = FxServiceFactory.getService(ICUTConnectionService.class);
        if (connectionService == null) {
            _logger.error("CUTConnectionService is unavailable!");
            return returnList;
        }
        
		connectionService.getListAndFormatFromCS(MOVER_OBJECT_NAME, null, propNames, url, returnList, paramList, "");
		return returnList;
	}

	private String _buildDMFault(String dmName, int severity) {
		String faultElement = _rscMgr.getString("DATA_MOVER_STATUS_HC_DM_FAULT");
		// The severity picks the resource key, e.g. severity 3 reads FILE_STATUS_3.
		String faultStr = _rscMgr.getString(FILE_STATUS + severity);
		faultElement = MessageFormat.format(faultElement, dmName, faultStr);
		return faultElement;
	}

	private RuleHelper _ruleHelper = null;
	private RulesRscMgr _rscMgr = null;
	private String _ruleMsg = null;
	private StringBuffer _sbMsg = new StringBuffer("");
	private IFxCoreLogger _logger = null;
	private IMergedScope _mergedScope;
	
	private String MOVER_OBJECT_NAME = "mover";
	private static String FILE_STATUS = "FILE_STATUS_";
}
