/*
 * Caches attributes of the servers listed by a remote nas_server query, keyed by slot number, plus
 * a lookup from server name to slot, with one cached instance per subsystem object. getInst builds
 * the instance on first request, and the constructor's init() runs the remote commands through the
 * connection service and merged scope. Each getter calls init() again to rebuild all maps when
 * more than TIME_OUT has passed since the previous getter call. init() must read the effective
 * user id before the ACL name, because the ACL lookup matches on that id, and both before the
 * attributes, which use them to decide whether a name is shown.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.InstallRules.exceptions.HealthCheckException;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.utilities.StringUtility;
import com.emc.navisphere.mergedScope.scope.IMergedScope;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataMoverInfo {
	
	/**
	 * Holds one instance per subsystem object from RuleMgr.getSubsystemObj(); entries are never
	 * removed here.
	 */
	private static Hashtable<INaviObject, DataMoverInfo> instMap = new Hashtable<INaviObject, DataMoverInfo>(4);
	
	private IMergedScope _mergedScope = null;

    private ICUTConnectionService _connectionService = null;   
    
    /**
     * Numeric user id printed by "id -u" on the remote side; a value of 0 makes every server name
     * visible.
     */
    private int _effectiveUserId;
    
    /**
     * Name paired with the effective user id in the nas_acl listing, or null if no line matches.
     */
    private String _aclName;
    
    private Map<Integer, String> _serverNames;

	private Map<Integer, String> _serverTypes;

	private Map<Integer, String> _serverStatuses;

	private Map<Integer, String> _standbyClients;

	private Map<Integer, String> _standbyServers;

	private Map<Integer, String> _standbyPolicy;

	private Map<Integer, String> _RDFSlot;
	
	/**
	 * Reverse lookup from server name to slot, built from _serverNames but leaving out slots whose
	 * name is masked as "not_owner".
	 */
	private Map<String, Integer> _serverSlot;
	
	/**
	 * Time of the last getter call, in milliseconds; TIME_OUT (600000 ms, 10 minutes) is measured
	 * from it, so callers polling more often than that never trigger a reload.
	 */
	private long _lastAccess = System.currentTimeMillis();
	
	private RuleMgr _ruleMgr = null;

	private static final long TIME_OUT = 600000;

	private DataMoverInfo(RuleMgr ruleMgr) throws HealthCheckException {
		_ruleMgr = ruleMgr;
		init();
	}
	
	/**
	 * Keys on the subsystem object, so different RuleMgr instances for the same subsystem share
	 * one cache. If construction throws HealthCheckException, nothing is stored and the next call
	 * tries again.
	 */
	public static synchronized DataMoverInfo getInst(RuleMgr ruleMgr) throws HealthCheckException {
				
		DataMoverInfo dmInfo = instMap.get(ruleMgr.getSubsystemObj());
		
		if (dmInfo == null) {
			dmInfo = new DataMoverInfo(ruleMgr);
			instMap.put(ruleMgr.getSubsystemObj(), dmInfo);
		}
		
		
		return dmInfo;
	}

	public synchronized Map<Integer, String> getServerNames() throws Exception {
		long current = System.currentTimeMillis();

		// Example: with the last access at t=0, a call at t=600001 ms rebuilds the maps first; a
		// call at exactly 600000 ms does not.
		if (current - _lastAccess > TIME_OUT) {
			init();
		}

		_lastAccess = current;
		return _serverNames;
	}

	public synchronized Map<Integer, String> getServerTypes() throws Exception {
		long current = System.currentTimeMillis();

		if (current - _lastAccess > TIME_OUT) {
			init();
		}

		_lastAccess = current;
		return _serverTypes;
	}

	public synchronized Map<Integer, String> getServerStatus() throws Exception {
		long current = System.currentTimeMillis();

		if (current - _lastAccess > TIME_OUT) {
			init();
		}

		_lastAccess = current;
		return _serverStatuses;
	}
	
	public synchronized Map<Integer, String> getStandbyClients() throws Exception {
		long current = System.currentTimeMillis();
		
		if (current - _lastAccess > TIME_OUT) {
			init();
		}
		
		_lastAccess = current;
		return _standbyClients;
	}
	
	public synchronized Map<Integer, String> getStandbyServers() throws Exception {
		long current = System.currentTimeMillis();
		
		if (current - _lastAccess > TIME_OUT) {
			init();
		}
		
		_lastAccess = current;
		return _standbyServers;
	}
	
	public synchronized Map<Integer, String> getStandbyPolicy() throws Exception {
		long current = System.currentTimeMillis();
		
		if (current - _lastAccess > TIME_OUT) {
			init();
		}
		
		_lastAccess = current;
		return _standbyPolicy;
	}
	
	public synchronized Map<Integer, String> getRDFSlot() throws Exception {
		long current = System.currentTimeMillis();
		
		if (current - _lastAccess > TIME_OUT) {
			init();
		}
		
		_lastAccess = current;
		return _RDFSlot;
	}

	public synchronized Map<String, Integer> getServerSlot() throws Exception {
		long current = System.currentTimeMillis();
		
		if (current - _lastAccess > TIME_OUT) {
			init();
		}
		
		_lastAccess = current;
		return _serverSlot;
	}
	
	private void init() throws HealthCheckException {
		_mergedScope = (IMergedScope)_ruleMgr.getRuleHelper().getScope();
		this._connectionService = getConnectionService();
		
		_effectiveUserId = _initEffectiveUserId();
		
		_aclName =_getAclName();
		
		_getDataMoverAttrs();
	}
	
	private void _getDataMoverAttrs() throws HealthCheckException {
		
		// New maps on each run, so a refresh drops slots that are no longer reported, and maps
		// returned earlier keep their old contents.
		_serverNames = new HashMap<Integer, String>();
		_serverTypes = new HashMap<Integer, String>();
		_serverStatuses = new HashMap<Integer, String>();
		_standbyClients = new HashMap<Integer, String>();
		_standbyServers = new HashMap<Integer, String>();
		_standbyPolicy = new HashMap<Integer, String>();
		_RDFSlot = new HashMap<Integer, String>();
		_serverSlot = new HashMap<String, Integer>();
		
		int slotId;
		int aclId;
		String owner;
		String dmStatus;

		// Each output line has ten colon-separated fields: slot, name, type, owner, ACL, standby
		// clients, standby servers, standby policy, RDFslot and IsCifsStarted.
		String command = "export NAS_DB=/nas;" +
                         "/nas/bin/nas_server -query:type=^vdm -fields:slot,name,type,owner,ACL,StandbyClients,StandbyServers,StandbyPolicy,RDFslot,IsCifsStarted -format:\"%s:%s:%s:%s:%s:%L:%s:%s:%s:%s\\n\"";		
		
		CmdResult result = RuleUtilities.executeCommand(
				_connectionService, _mergedScope, command);

		if (0 != result.returnCode) {
			String msg = StringUtility.join(result.stdError, "\n");
			throw new HealthCheckException(
					"Failed to execute command: " + command + "\n" + "StdErr: "
							+ msg);
		}
		
		for (String line : result.stdOut) {
			
			String[] values = line.split(":");
			
			// ignore invalid format always should be 10
			if (values.length != 10 || values[0].trim().length() == 0) {
				continue;
			}
			
			// A slot or ACL field that is not numeric throws NumberFormatException out of the loop
			// and out of the refresh.
			slotId = Integer.parseInt(values[0]);
			owner = values[3];
			aclId = Integer.parseInt(values[4]);
			
			// The real name is kept when the user id is 0, the ACL is 0 or the owner equals this
			// user's ACL name; otherwise the name becomes "not_owner" but the type is still
			// recorded.
			if (0 == _effectiveUserId) {
				_serverNames.put(slotId, values[1]);
				_serverTypes.put(slotId, values[2]);
			} else if (0 == aclId) {
				_serverNames.put(slotId, values[1]);
				_serverTypes.put(slotId, values[2]);
			} else if (owner.equals(_aclName)) {
				_serverNames.put(slotId, values[1]);
				_serverTypes.put(slotId, values[2]);
			} else {
				_serverNames.put(slotId, "not_owner");
				_serverTypes.put(slotId, values[2]);
			}
			
			dmStatus = _initDmStatus(slotId);

			_serverStatuses.put(slotId, dmStatus);
			_standbyClients.put(slotId, values[5]);
			_standbyServers.put(slotId, values[6]);
			_standbyPolicy.put(slotId, values[7]);
			_RDFSlot.put(slotId, values[8]);
			
			// Rebuilt from every name seen so far after each line; if two slots share a name, the
			// one iterated last wins.
			for (Map.Entry<Integer, String> entry : _serverNames.entrySet()) {
				if (!entry.getValue().equals("not_owner")) {  
					_serverSlot.put(entry.getValue(), entry.getKey());
				}
			}
		}
		
	}
	
	
	private int _initEffectiveUserId() throws HealthCheckException {
		
		 String command = "id -u";
		
		CmdResult result = RuleUtilities.executeCommand(
				_connectionService, _mergedScope, command);
		
		 if (0 != result.returnCode) {
	            String msg = StringUtility.join(result.stdError, "\n");
	            throw new HealthCheckException(
	                    "Failed to execute command: " + command + "\n" +
	                    "StdErr: " + msg);
	        }
		 
		// Only the first stdout line is parsed; empty or non-numeric output throws an unchecked
		// exception rather than HealthCheckException.
		return Integer.parseInt(result.stdOut.get(0));
	}
	
	private String _getAclName() throws HealthCheckException {
		
		String command = "export NAS_DB=/nas;/nas/bin/nas_acl -list";
	    String aclName = null;
	    
	    CmdResult result = RuleUtilities.executeCommand(
	    		_connectionService,
	    		_mergedScope,
	            command);
	    
	    if (0 != result.returnCode) {
            String msg = StringUtility.join(result.stdError, "\n");
            throw new HealthCheckException(
                    "Failed to execute command: " + command + "\n" +
                    "StdErr: " + msg);
        }
	    
	    for (String eachLine : result.stdOut) {
	    	
	    	// Captures the fourth column as a number and the fifth as a word; the first line whose
	    	// number equals the effective user id supplies the name.
	    	Pattern p = Pattern.compile("^\\d+\\s+\\w+\\s+\\w+\\s+(\\d+)\\s+(\\w+)");
			Matcher m = p.matcher(eachLine);
			
			if (m.find() && Integer.parseInt(m.group(1)) == this._effectiveUserId) {
				return m.group(2);
			}
	    }
	    
		return aclName;
	}
	
	
	private String _initDmStatus(int slot) throws HealthCheckException {
		
		String status = null;
				
		// Codes 0 to 3 give "rebooting", 4 and 5 give "OK", and 7, 33 and 255 each have their own
		// label; any other code, such as 6, leaves the status null.
		switch (_getReasonCode(slot)) {
		case 0:
		case 1:
		case 2:
		case 3: status = "rebooting"; break;
		case 4:
		case 5: status = "OK"; break;
		case 7:	status = "panicked"; break;
		case 33: status = "pwroff"; break;
		case 255: status = "pulled_out"; break;
		default:
		}
		
		return status;	
	}
	
	private int _getReasonCode(int slot) throws HealthCheckException {
		
		String command = "/nasmcd/sbin/getreason -s " + slot;
		
		CmdResult result = RuleUtilities.executeCommand(
				_connectionService, _mergedScope, command);
		
		// Only a negative exit code counts as failure, because the non-negative exit code is the
		// reason code itself.
		if(result.returnCode < 0){
			String msg = StringUtility.join(result.stdError, "\n");
			throw new HealthCheckException(
                    "Failed to execute command: " + command + "\n" +
                    "StdErr: " + msg);
		}
		
		return result.returnCode;
	}
	
	private ICUTConnectionService getConnectionService() {
	    return FxServiceFactory.getService(ICUTConnectionService.class);
	}
	
}
