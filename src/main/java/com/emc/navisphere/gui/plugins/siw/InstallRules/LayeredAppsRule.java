/*
 * Fails an install check when any active, non-hidden software package on the array is named in the
 * rule's comma-separated layeredAppsList. runRule gathers the active package names, parses the
 * configured list, and matches the two case-insensitively. With no matches it returns 2 with a
 * no-activity message; otherwise it returns 3 with a message listing each matching app. When
 * either list cannot be built, it returns 3 and the preset internal-error message stands.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackage;
import com.emc.navisphere.logging.JNfxLog;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class LayeredAppsRule implements IRule {
	private RulesRscMgr _rscMgr = null;
	private RuleHelper  _ruleHelper = null;
	private String _ruleMsg = null;	
	private Node _node = null;


	public int runRule(RuleMgr rulemgr, Node node) {
    	_ruleHelper = rulemgr.getRuleHelper();
    	_node = node;
    	_rscMgr = _ruleHelper.getSIWRulesRscMgr( );
    	// Preset so that both early returns report an internal error without setting the message
    	// themselves.
    	_ruleMsg = _rscMgr.getString("LAYERED_APPS_INTERNAL_ERROR");
    	
		// get active apps on system
		ArrayList listOfActiveApps = _getActiveApps();
		if (listOfActiveApps == null || listOfActiveApps.size() == 0) {
			return 3;
		}

		// get list of layered apps we care about
		ArrayList listOfLayeredApps = _getLayeredAppsList();
		if (listOfLayeredApps == null || listOfLayeredApps.size() == 0) {
			return 3;
		}

		// check active apps against our list of layered apps
        ArrayList activeLayeredAppsList = new ArrayList( );
        // Each matched name keeps the array's order and spelling, so the listed apps appear as the
        // array reports them rather than as configured.
        for ( int i = 0; i < listOfActiveApps.size( ); i++ ) {
            if ( _isAppInList( (String)listOfActiveApps.get(i), listOfLayeredApps)) {
                activeLayeredAppsList.add(listOfActiveApps.get(i));
            }
        }
        if ( activeLayeredAppsList.isEmpty( ) ) {
            _ruleMsg = _rscMgr.getString("LAYERED_APPS_NO_ACTIVITY");
            return 2;
        } 
        else {
	    	_ruleMsg = _rscMgr.getString("LAYERED_APPS_ACTIVE");
	    	String _svcProviderName = RegCustomdata.getInstance().getServiceProviderName();
	    	// After the service provider name is formatted in, each app is appended on its own
	    	// tab-indented line; for apps X and Y the message ends with a tab, X, a newline, a
	    	// tab, Y and a newline.
	    	_ruleMsg = MessageFormat.format(_ruleMsg, new String[] {
	    			_svcProviderName }
			);
	    	for (int i=0; i<activeLayeredAppsList.size( ); i++){
	    		_ruleMsg += "\t" + activeLayeredAppsList.get(i) + "\n";   		
	    	}
	    	return 3;
        }
	}

	
	/**
	 * Returns null instead of a partial list when there are no packages or when any call on a
	 * single package throws, which makes runRule fail with the internal-error message.
	 */
	private ArrayList _getActiveApps( ) 
	{
	    JEV_NDUSoftwarePackage[] serverPkgs = _ruleHelper.getServerPkgs();
	    if (serverPkgs == null || serverPkgs.length == 0) {
	        JNfxLog.ERROR("Cannot get list of NDU packages from array", "LayeredAppsRule._getActiveApps()");
	        return null;
	    }

	    ArrayList activeAppsList = new ArrayList( );
	    for (int i = 0; i < serverPkgs.length; i++) {
			try {
				if ( serverPkgs[i].IsActive() && !serverPkgs[i].IsHidden() ) {
					activeAppsList.add(serverPkgs[i].Name( ));
				}
			}
			catch (Exception ex) {
				JNfxLog.ERROR("Exception from IsActive() call: " + ex.toString(), "LayeredAppsRule._getActiveApps()");
				return null; 
			}
		    } 
	    return activeAppsList;
	}

	
    private ArrayList _getLayeredAppsList ()
    {
    	String layeredApps = RuleHelper.getValue(_node, "layeredAppsList");
    	if (layeredApps == null || layeredApps.length() == 0) {
    		JNfxLog.ERROR("Cannot get the layeredAppsList value from XML file", "LayeredAppsRule._getLayeredAppsList()");
    		return null;
    	}

        // parse out as many apps as we have specified on the XML file
        String[] appNames = layeredApps.split(",");
        ArrayList appList = new ArrayList( );
        for (int i = 0; i < appNames.length; i++) {
            appList.add(appNames[i].trim());
        }
        return appList;
    }
    
    /*
     * Check if specified App is in a predetermined list of layered apps
     * ( specified in XML file )
     * 
     */
    private boolean _isAppInList ( String appName, ArrayList listOfLayeredApps )
    {
    	// The comparison ignores case, so an app reported as foo matches a configured Foo.
    	for (int i = 0; i < listOfLayeredApps.size( ); i++ ) {
    		if ( appName.equalsIgnoreCase( (String)listOfLayeredApps.get(i) ) ) {
    			return true;
    		}
    	} 
    	return false;
    }

    
    public String getRuleMsg() {
        return _ruleMsg;
    }

    
    /**
     * Validity is decided entirely by RuleUtilities for the node; the message is not changed.
     */
    public boolean isRuleValid(RuleMgr rulemgr, Node node) {
        _ruleHelper = rulemgr.getRuleHelper();
        RuleUtilities ruleUtility = RuleUtilities.getInstance(_ruleHelper);
        return ruleUtility.isRuleValid(node);
    }
}
