/*
 * Checks before install that the subsystem's storage processors are usable. It also flags x1-Lite
 * non-HA and isPiranhaSubsys systems and SPs whose network names match. runRule first runs the
 * duplicate-name check, then _getSPInfo fetches the SP subsystem and platform flags and calls
 * _checkOneSpActive, which walks the SP array and records the state of the SP it stops on in the
 * instance fields. Message text builds up in _sbMsg across all these methods. runRule does not
 * clear _sbMsg or the state flags, so a second run on the same instance appends to the earlier
 * text.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.SWInstallHelper;
import com.emc.navisphere.gui.plugins.utilities.SubsystemInfo;
import com.emc.navisphere.gui.wrappers.JEV_NetworkAdminFeature;
import com.emc.navisphere.gui.wrappers.JEV_NetworkAdminFeatureFactory;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPNetAdmin;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import org.w3c.dom.Node;

public class SPRule implements IRule
{

    private RuleHelper _ruleHelper = null;
    /**
     * _checkOneSpActive clears this at its start and sets it again when the SP array is missing or
     * an SP is null or unusable on a system that is not x1-Lite non-HA.
     */
    private boolean _bSPError = true;

    private boolean _bx1LiteNonHa = false;
    private boolean _bAX = false;
    
    private boolean _bIsDegraded = false;
    private boolean _bIsEmpty = false;
    private boolean _bIsRemoved = false;
    /**
     * These four flags keep the values of the last SP examined, or of the SP that made
     * _checkOneSpActive stop early; runRule reads them only when _bSPError is set.
     */
    private boolean _bIsUnmanaged = true;

    
    private StringBuffer _sbMsg = new StringBuffer("");
    private RulesRscMgr _rscMgr = null;
    private String _ruleMsg = null;
    private SubsystemInfo _subInfoHelper = new SubsystemInfo();


    /**
     * Returns 3 when SP information cannot be read, when an SP is unusable, when SP names match,
     * or on an exception. Returns 4 for x1-Lite non-HA or isPiranhaSubsys systems, and 2 only when
     * everything passes with distinct names.
     */
    public int runRule(RuleMgr rulesMgr, Node rule)
    {
        try
        {
            _ruleHelper = rulesMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            // Runs before the SP checks, so any exception text it appends comes ahead of the SP
            // messages in _sbMsg.
            boolean isSPNameDup = _hasDuplicatedSPName();

            // A nonzero result means _getSPInfo or _checkOneSpActive has already appended its
            // error text.
            if( this._getSPInfo() != 0 )
            {
                 _ruleMsg = _sbMsg.toString();
                return 3;
            }            

            // got SP info here
            
            if( _bSPError )
            {
                // Only one state is reported, in the order degraded, empty, removed, unmanaged,
                // and it follows the "name: " prefix that _checkOneSpActive wrote for the failing
                // SP.
                if (this._bIsDegraded)
                {
                    _sbMsg.append(_rscMgr.getString("SP_CHECK_ERROR_DEGRADED"));                    
                }
                else if (this._bIsEmpty)
                {
                    _sbMsg.append(_rscMgr.getString("SP_CHECK_ERROR_EMPTY"));                    
                }
                else if (this._bIsRemoved)
                {
                    _sbMsg.append(_rscMgr.getString("SP_CHECK_ERROR_REMOVED"));                    
                }
                else if (this._bIsUnmanaged)
                {
                    _sbMsg.append(_rscMgr.getString("SP_CHECK_ERROR_UNMANAGED"));                    
                }                    
                 _ruleMsg = _sbMsg.toString();
                                           
                return 3;
            }

            // install is OK on x1Lite non-HA subsystem.
            // display warning message for the inform 
            if( _bx1LiteNonHa )
            {
            	_sbMsg.append(_rscMgr.getString("SP_CHECK_X1_LITE"));
            }
            else if( this._bAX )
            {
            	_sbMsg.append(_rscMgr.getString("SP_CHECK_AX"));
            }
            else
            {
            	_sbMsg.append(_rscMgr.getString("SP_CHECK_NO_ERROR"));
            }
            _sbMsg.append(SWInstallHelper.strNewLine);
            _ruleMsg = _sbMsg.toString();
                                                           
            // These systems return 4 before the duplicate-name result is consulted.
            if( _bx1LiteNonHa || _bAX )
            {
                return 4;
            }

            if( isSPNameDup )
            {
            	_sbMsg.append(_rscMgr.getString("SP_CHECK_DUPLICATE_SP_NAME"));
            }
            else
            {
            	return 2;
            }
            // The duplicate-name case leaves the try and returns 3 below.
            _ruleMsg = _sbMsg.toString();            
        }
        catch(Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.getMessage(), "SPRule.runRule()");
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            _ruleMsg = _sbMsg.toString();
        }

        return 3;
        
    }


    private int _getSPInfo()
    {
        // retrieve the SP subsystem
        JEV_Subsystem subsystem = _ruleHelper.getSPSubsystem();
        
        // runRule returns 3 on the -1 before it reads _bSPError, so only the appended message
        // reaches the user here.
        if( subsystem == null )
        {
            _bSPError = true;
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            JNfxLog.ERROR("subsystem was null", "SPRule._getSPInfo()");
            
            return -1;
        }
        
        try
        {
            // get this info to see whether we are x1-Lite non-HA
            INaviObject naviObj = subsystem.getNaviObject();
            
            // Both flags must be set before _checkOneSpActive runs, because its loop reads
            // _bx1LiteNonHa to decide whether a missing or bad SP is tolerated.
            _bx1LiteNonHa = subsystem.IsX1LiteNonHA();
            _bAX = _subInfoHelper.isPiranhaSubsys(naviObj);
            
            // do combined check now               
            return _checkOneSpActive(subsystem);
        }
        catch(Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.getMessage(), "SPRule._getSPInfo()");
            _bSPError = true;
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            return -1;
        }
        
    }           

    
    private int _checkOneSpActive( JEV_Subsystem subsystem )
    {
        _bSPError = false;

        try
        {
            // check the state of each SP
        	JEV_SPDevice spDevices[] = _ruleHelper.getSPs();
        	
        	
            if (null == spDevices)
            {
                _bSPError = true;
                _sbMsg.append(_rscMgr.getString("SP_CHECK_ERROR"));
                JNfxLog.ERROR("spDevices was null", "SPRule._checkOneSpActive()");

                return -1;
            }

            // Example: two SPs on an ordinary system, the first healthy and the second removed;
            // the loop appends the second SP's name and ": ", sets _bSPError and returns 0, and
            // runRule then appends the removed text.
            for (int i = 0; i < spDevices.length; i++)
            {
                JEV_SPDevice spDevice = spDevices[i];
                
                // get info for this SP
                // see if this SP is up
                
                if (null == spDevice)
                {
                    // Only on x1-Lite non-HA is a null entry skipped instead of failing the check.
                    if (false == this._bx1LiteNonHa)
                    {
                        _bSPError = true;
                        _sbMsg.append(_rscMgr.getString("SP_CHECK_ERROR"));
                        JNfxLog.ERROR("spdevice was null", "SPRule._checkOneSpActive()");
        
                        return -1;
                    }
                    
                    // it is okay on x1-Lite non-HA to not have
                    // a SP installed
                    _bSPError = false;
                    continue;
                } // end if sp device was null

                
                _bIsDegraded = spDevice.IsDegradedMode();    
                _bIsEmpty = spDevice.IsEmpty();
                _bIsRemoved = spDevice.IsRemoved();
                // On x1-Lite non-HA a bad SP does not stop the loop, so later SPs overwrite these
                // flags, but _bSPError stays false and runRule ignores them.
                _bIsUnmanaged = (false == spDevice.IsManaged());
                
                String spName = spDevice.Name();
                
                if (_bIsDegraded || _bIsEmpty || _bIsRemoved || _bIsUnmanaged)
                {
                    if (false == this._bx1LiteNonHa)
                    {
                    	_sbMsg.append(spName);
                    	_sbMsg.append(SWInstallHelper.strColon);
                    	_sbMsg.append(SWInstallHelper.strSpace);
                        _bSPError = true;
                                                
                        // Returns 0 rather than -1 because the failure is signalled through
                        // _bSPError, which lets runRule add the state-specific text.
                        return 0;               
                    }
                    
                    _bSPError = false;
                    // it is okay on x1-Lite non-HA to not have
                    // a SP installed
                }                

            }
        }
        catch(Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.getMessage(), "SPRule._checkOneSpActive()");
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            // On this path _bSPError keeps whatever value the loop last gave it, but runRule
            // returns 3 on the -1 without reading it.
            return -1;
        }

        return 0;
    }

    /**
     * Returns true only when SPA and SPB network-admin entries both exist and their first entries'
     * network names match case-insensitively, e.g. "spa" and "SPA". An array with fewer than two
     * SPs returns false at once, but a null array goes on to the feature lookup. Every failed
     * lookup or exception returns false, so failures count as no duplicate.
     */
    private boolean _hasDuplicatedSPName()
    {
        try
        {
            JEV_SPDevice spDevices[] = _ruleHelper.getSPs();
            if (spDevices != null){
                if (spDevices.length < 2){
                    return false;
                }
                
            }
            JEV_NetworkAdminFeature networkAdminFeature = JEV_NetworkAdminFeatureFactory.Create(_ruleHelper.getSubsystem().GetFeatureByID(5L/*NetworkAdminFeature*/).getNaviObject(), true);
            if(networkAdminFeature == null){
                JNfxLog.ERROR("Cannot create EV_NetworkAdminFeature instance.", "SPRule._hasDuplicatedSPName()");
                return false;
            }

            JEV_SPNetAdmin spANetAdmins[] = networkAdminFeature.EV_HasSPANetworkAdmin(null);
            if (spANetAdmins == null || spANetAdmins.length <= 0){
                JNfxLog.ERROR("Cannot get SPA JEV_SPNetAdmin instance.", "SPRule._hasDuplicatedSPName()");
                return false;
            }
            JEV_SPNetAdmin spBNetAdmins[] = networkAdminFeature.EV_HasSPBNetworkAdmin(null);
            if (spBNetAdmins == null || spBNetAdmins.length <= 0){
                JNfxLog.ERROR("Cannot get SPB JEV_SPNetAdmin instance.", "SPRule._hasDuplicatedSPName()");
                return false;
            }
            if (!spANetAdmins[0].NetAdminNetworkName().equalsIgnoreCase(spBNetAdmins[0].NetAdminNetworkName())){
                return false;
            }

        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.getMessage(), "SPRule._hasDuplicatedSPName()");            
            // This text lands in _sbMsg before any SP message that runRule appends afterward.
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            return false;
        }

        return true;
    }

    public String getRuleMsg() {
      return (_ruleMsg);
    }
    
    public boolean isRuleValid(RuleMgr rulesMgr, Node rule)
    {
        _ruleHelper = rulesMgr.getRuleHelper();        
        return (RuleUtilities.getInstance(_ruleHelper).isRuleValid( rule )); 
    }
}
