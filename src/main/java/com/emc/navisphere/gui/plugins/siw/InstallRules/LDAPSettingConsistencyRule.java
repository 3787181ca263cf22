/*
 * Checks that the LDAP server connections of a storage subsystem carry the same settings and
 * builds a localized message listing any differences. isRuleValid applies the base rule criteria
 * and lets the rule run only when two or more connection objects exist. runRule orders the first
 * two by SequenceNumber and compares every listed property except SequenceNumber. The connection
 * objects are fetched once through CIMAPI and cached, so both calls on one instance share the same
 * array. The property list built by the constructor starts with SequenceNumber, and the comparison
 * loop relies on that by starting at index 1.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.util.NaviAPIException;
import com.emc.navisphere.gui.common.utilities.JNfxResourceManager;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Checks the consistency of the LDAP settings between the LDAP connections of the storage array
 * 
 */
public class LDAPSettingConsistencyRule implements IRule {
    
    /**
     * Holds the text returned by getRuleMsg; runRule replaces it with a fresh builder, so each run
     * starts with an empty message.
     */
    private StringBuilder _ruleMsgBuilder = null;
    private IFxCoreLogger _logger =
            FxCoreLogManager.getCoreLogger(this.getClass());
    
    private JNfxResourceManager _ldapRscMgr = null;
    
    /**
     * Maps each compared property name to its label from the LDAPSecurity resources;
     * SequenceNumber has no entry because it is never reported.
     */
    private HashMap<String, String> _propertiesToLocalizedNames;
    /**
     * Ordered property names; it serves both as the property list requested from
     * enumerateInstances and as the comparison order, with SequenceNumber at index 0.
     */
    private List<String> _requiredProperties;
    
    /**
     * Stays null until a fetch succeeds, so a failed fetch is retried on the next call; once set,
     * it is returned for any top object.
     */
    private INaviObject[] _cachedLdapConnectionObjects = null;
    
    public LDAPSettingConsistencyRule() {
        _ruleMsgBuilder = new StringBuilder();
        _propertiesToLocalizedNames = new HashMap<String, String>();
        _requiredProperties = new ArrayList<String>();
        
        // Must exist before _initalize runs, because _initalize reads every label from it.
        _ldapRscMgr =
                new JNfxResourceManager("LDAPSecurity");
        
        _initalize();
    }
    
    public String getRuleMsg() {
        return _ruleMsgBuilder.toString();
    }
    
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleDOMElt) {
        RuleHelper ruleHelper = ruleMgr.getRuleHelper();
        RuleUtilities ruleUtilities = RuleUtilities.getInstance(ruleHelper);
        //the basic criteria
        if (!ruleUtilities.isRuleValid(ruleDOMElt, true)) {
            return false;
        }
        
        //only run this rule if there are two or more LDAP connections
        INaviObject[] connectionObjects =
                _getLDAPConnectionObjects(ruleHelper.getSubsystem().getNaviObject());
        
        // A null array means the fetch failed; returning true lets runRule run and report the
        // exception message instead of the rule being silently skipped.
        if (connectionObjects == null) {
            _logger.error("Exception occurs while getting LDAP connection status");
            return true;
        }
        
        // With zero or one connection there is nothing to compare, so the rule is not run.
        return connectionObjects.length >= 2;
    }
    
    public int runRule(RuleMgr ruleMgr, Node ruleDOMElt) {
        RuleHelper ruleHelper = ruleMgr.getRuleHelper();
        RulesRscMgr siwRulesRscMgr = ruleHelper.getSIWRulesRscMgr();
        _ruleMsgBuilder = new StringBuilder();
        
        try {
            INaviObject[] naviObjects =
                    _getLDAPConnectionObjects(ruleHelper.getSubsystem()
                            .getNaviObject());
            
            // Repeats the count check because isRuleValid returns true when the fetch failed.
            if (naviObjects == null || naviObjects.length < 2) {
                _logger.error("Cannot get LDAP connection information for subSystem");
                _ruleMsgBuilder.append(siwRulesRscMgr
                        .getString("LDAP_SETTING_CONSISTENCY_CHECK_EXCEPTION"));
                return 4;
            }
            
            // Only the first two connections are compared; any further ones are ignored.
            INaviObject baseconnectionObj = naviObjects[0];
            INaviObject comparedConnectionObj = naviObjects[1];
            
            //exchange if the baseConnectionObj has bigger sequence number
            if (RuleHelper.getPropertyAsUInt(naviObjects[0], "SequenceNumber") > RuleHelper
                    .getPropertyAsUInt(naviObjects[1], "SequenceNumber")) {
                baseconnectionObj = naviObjects[1];
                comparedConnectionObj = naviObjects[0];
            }
            
            // Mismatch items are appended to the message during this call, so on a false result
            // the builder already holds one item per differing property.
            if (_areSettingsConsistent(baseconnectionObj,
                    comparedConnectionObj, siwRulesRscMgr)) {
                _ruleMsgBuilder.append(siwRulesRscMgr
                        .getString("LDAP_SETTING_CONSISTENCY_CHECK_PASSED"));
                _logger.debug("All LDAP settings are consistent");
                return 2;
            }
            
            // The header goes at position 0 so it precedes the item lines already appended by
            // _areSettingsConsistent.
            _ruleMsgBuilder.insert(
                    0,
                    siwRulesRscMgr
                            .getString("LDAP_SETTING_CONSISTENCY_CHECK_WARNING"))
                    .append("\n");
            
            _logger.warning("Found inconsistent LDAP settings");
            
            return 4;
        } catch (Exception ex) {
            _logger.error("Exceptions while comparing two LDAP connection settings:"
                    + ex.getMessage());
            _ruleMsgBuilder.append(siwRulesRscMgr
                    .getString("LDAP_SETTING_CONSISTENCY_CHECK_EXCEPTION"));
            
            return 4;
        }
        
    }
    
    
    
    /**
     * Enumerates NaviCA_LDAPServer instances on the CIMOM cluster of the top object's instance
     * name, asking only for the properties in _requiredProperties.
     */
    private INaviObject[] _getLDAPConnectionObjects(INaviObject topObject) {
        if (_cachedLdapConnectionObjects == null)
        {
            try {
				_cachedLdapConnectionObjects =
						CIMAPI.NaviValuesToNaviObjects(CIMAPI
						        .getInstance().enumerateInstances(
						                "NaviCA_LDAPServer",
						                _requiredProperties.toArray(new String[0]),
						                topObject.getInstanceName().getCimomCluster()));
			} catch (NaviAPIException e) {
				_logger.error("Error while getting NaviCA_LDAPServer objects : "
						+ e.getMessage());
			}
        }
        
        return _cachedLdapConnectionObjects;
    }
    
    /**
     * initialize strings information for all potentially required properties
     */
    private void _initalize()
    {
        // Clearing first keeps a repeated call from duplicating entries.
        _propertiesToLocalizedNames.clear();
        _requiredProperties.clear();
        // SequenceNumber is requested only for ordering the two connections and gets no label.
        _requiredProperties.add("SequenceNumber");
        
        _requiredProperties.add("ServerType");
        _propertiesToLocalizedNames.put("ServerType",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_SERVER_TYPE"));      
        
        _requiredProperties.add("Protocol");
        _propertiesToLocalizedNames.put("Protocol",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_PROTOCOL"));
        
        _requiredProperties.add("PortNumber");
        _propertiesToLocalizedNames.put("PortNumber",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_PORTNUM"));
        
        _requiredProperties.add("BindDn");
        _propertiesToLocalizedNames.put("BindDn",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_BINDDN"));
        
        _requiredProperties.add("UserSearchPath");
        _propertiesToLocalizedNames.put("UserSearchPath",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_USER_SEARCH"));
        
        _requiredProperties.add("GroupSearchPath");
        _propertiesToLocalizedNames.put("GroupSearchPath",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_GROUP_SEARCH"));
        
        _requiredProperties.add("UserIdAttribute");
        _propertiesToLocalizedNames.put("UserIdAttribute",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_USER_ID_ATT"));
        
        _requiredProperties.add("UserNameAttribute");
        _propertiesToLocalizedNames.put("UserNameAttribute",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_USER_NAME_ATT"));
        
        _requiredProperties.add("GroupNameAttribute");
        _propertiesToLocalizedNames.put("GroupNameAttribute",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_GROUP_NAME_ATT"));
        
        _requiredProperties.add("GroupMemberAttribute");
        _propertiesToLocalizedNames.put("GroupMemberAttribute",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_GROUP_MEM_ATT"));
        
        _requiredProperties.add("UserObjectClass");
        _propertiesToLocalizedNames.put("UserObjectClass",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_USER_OBJ_CLASS"));
        
        _requiredProperties.add("GroupObjectClass");
        _propertiesToLocalizedNames.put("GroupObjectClass",
                _ldapRscMgr.getString("LDAP_SECURITY_STR_GROUP_OBJ_CLASS"));
        
        
    }
    
    /**
     * For any two ldap connection object, compare all connection information
     * except the sequence number
     * 
     * @param baseInstance
     * @param comparedInstance
     * @param siwRulesRscMgr
     * @return true if all compared settings are equal
     * @throws Exception
     */
    private boolean _areSettingsConsistent(INaviObject baseInstance,
            INaviObject comparedInstance, RulesRscMgr siwRulesRscMgr)
            throws Exception
    {       
        boolean areConsistent = true;
        
        // Starting at 1 skips SequenceNumber; the loop does not stop at the first mismatch, so
        // every differing property gets its own item.
        for (int i = 1; i < _requiredProperties.size(); i++)
        {
            String propName = _requiredProperties.get(i);

            //strings
            if (!propName.equalsIgnoreCase("ServerType")
                    && !propName.equalsIgnoreCase("Protocol")
                    && !propName
                            .equalsIgnoreCase("PortNumber"))
            {
                String propVal = RuleHelper.getPropertyAsString(baseInstance,propName);
                
                if (!propVal.equals(RuleHelper.getPropertyAsString(comparedInstance, propName)))
                {
                    areConsistent = false;
                    
                    // The item shows the localized label and the base connection's value, not the
                    // compared one.
                    _ruleMsgBuilder.append(MessageFormat.format(siwRulesRscMgr
                            .getString("LDAP_SETTING_CONSISTENCY_CHECK_WARNING_ITEM"),
                            _propertiesToLocalizedNames.get(propName),
                            _formatFieldvalue(propName, propVal)));
                }
            }
            else
            {
                // The int value is held in a long, so it reaches _formatFieldvalue boxed as a
                // Long, which is the type that method casts to for ServerType and Protocol.
                long propertyValue = RuleHelper.getPropertyAsInt(baseInstance,propName);
                if (propertyValue != RuleHelper.getPropertyAsInt(comparedInstance, propName))
                {
                    areConsistent = false;                    
                    _ruleMsgBuilder.append(MessageFormat.format(siwRulesRscMgr
                            .getString("LDAP_SETTING_CONSISTENCY_CHECK_WARNING_ITEM"),
                            _propertiesToLocalizedNames.get(propName),
                            _formatFieldvalue(propName, propertyValue)));
                }
            }                       
        }
        
        return areConsistent;
    }
    
    /**
     * Turns ServerType and Protocol codes into localized names and gives any other field's value
     * as text; unknown codes yield an empty string and a logged warning.
     */
    private String _formatFieldvalue(String fieldName, Object fieldValue) {
        String formattedValue = "";
        
        if (fieldName.equalsIgnoreCase("ServerType")) {
            // The value must be a Long here; the cast to int selects the case, for example 1 maps
            // to the Active Directory label and 0 to the LDAP directory label.
            switch ((int) ((Long) fieldValue).longValue()) {
            case LDAPSettingConsistencyRule.ServerType.SERVER_TYPE_ACTIVE_DIRECTORY: {
                formattedValue =
                        _ldapRscMgr.getString("LDAP_SECURITY_STR_SERVER_TYPE_AD");
                break;
            }
            case LDAPSettingConsistencyRule.ServerType.SERVER_TYPE_LDAP_DIRECTORY: {
                formattedValue =
                        _ldapRscMgr.getString("LDAP_SECURITY_STR_SERVER_TYPE_LDAP");
                break;
            }
            default: {
                formattedValue = "";
                
                _logger.warning("Invalid server type:"+(int)((Long) fieldValue).longValue());
                
                break;
            }
            }
        }
        else if (fieldName.equalsIgnoreCase("Protocol")) {
            // Protocol 0 maps to the LDAP label and 1 to the LDAPS label.
            switch ((int) ((Long) fieldValue).longValue()) {
            case LDAPSettingConsistencyRule.Protocol.PROTOCOL_LDAP: {
                formattedValue =
                        _ldapRscMgr.getString("LDAP_SECURITY_STR_PROTOCOL_LDAP");
                break;
            }
            case LDAPSettingConsistencyRule.Protocol.PROTOCOL_LDAPS: {
                formattedValue =
                        _ldapRscMgr.getString("LDAP_SECURITY_STR_PROTOCOL_LDAPS");
                break;
            }
            default: {
                formattedValue = "";
                
                _logger.warning("Invalid ldap protocol:"+(int)((Long) fieldValue).longValue());
            

                break;
            }
            }
        }
        else {
            // Strings pass through unchanged; any other object, such as a Long port number, uses
            // its toString text.
            if (fieldValue instanceof String) {
                formattedValue = (String) fieldValue;
            } else {
                formattedValue = fieldValue.toString();
            }
        }
        
        return formattedValue;
    }
    
    
    /**
     * server type constants
     * 
     */
    static private class ServerType {
        /**
         * Codes as they appear in the ServerType property, matched by the switch in
         * _formatFieldvalue.
         */
        protected static final int SERVER_TYPE_UNKNOWN = -1;
        protected static final int SERVER_TYPE_LDAP_DIRECTORY = 0;
        protected static final int SERVER_TYPE_ACTIVE_DIRECTORY = 1;
    }
    
    
    /**
     * protocol constants
     * 
     */
    static private class Protocol {
        /**
         * Codes as they appear in the Protocol property, matched by the switch in
         * _formatFieldvalue.
         */
        protected static final int PROTOCOL_UNKNOWN = -1;
        protected static final int PROTOCOL_LDAP = 0;
        protected static final int PROTOCOL_LDAPS = 1;
    }
}
