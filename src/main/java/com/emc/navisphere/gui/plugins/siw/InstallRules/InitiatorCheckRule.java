package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.common.AttachedHost;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * An InitiatorCheckRule rule instance is
 * used to check whether number of initiators
 * logged in exceeds the limit.
 *
 */

public class InitiatorCheckRule implements IRule
{
    private RuleHelper  _ruleHelper    = null;
    private RulesRscMgr _rulesRscMgr   = null;
    private String      _ruleMsg       = null;
    
    /**
     *  Run the rule
     */
    public int runRule(RuleMgr ruleMgr, Node ruleNode)
    {
        _ruleHelper  = ruleMgr.getRuleHelper();
        _rulesRscMgr = _ruleHelper.getSIWRulesRscMgr();
        
        //
        // Get the maxInitiatorNumber from the XML file
        //
        
        int maxInitiatorNumber = RuleHelper.getValueAsInt(ruleNode, "maxInitiatorNumber", 0);     
       
        //
        // Check whether number of initiators logged in exceeds the limit.
        //
        
        if (_isOverLoggedInInitiatorLimit(maxInitiatorNumber))
        {
            _ruleMsg = _rulesRscMgr.getString("INITIATOR_RULE_FAILED");
            return 3;
        }
        
        //
        //  Set success message
        //
        
        _ruleMsg = _rulesRscMgr.getString("INITIATOR_RULE_PASSED");        
        return 2;
    }

    /**
     * Check if this rule is valid
     */  
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode)
    {
      _ruleHelper = ruleMgr.getRuleHelper();  
      RuleUtilities ruleUtilities = RuleUtilities.getInstance(_ruleHelper); 
      boolean validRule = ruleUtilities.isRuleValid(ruleNode);

      //
      // Check the base rule validity
      //
      if(!validRule)
      {
        return validRule;
      }
      //
      // See if the rule is valid for the package being installed
      //
      String revNumber = getPackageRevision();
      // With no FLARE package or a malformed revision, the rule is treated as not valid and does
      // not run.
      if(revNumber == null) return false;
      String fixNumber = getPatchRevision(revNumber);
      if(fixNumber == null) return false;
      
      // Only 03.24 and 03.26 packages can make the rule valid; every other revision returns false
      // below.
      if(revNumber.startsWith("03.24"))
      {
        //
        // R24 package
        //
        String r24FixNumber =
          RuleHelper.getValue(ruleNode, "r24FixRevision");
        // Valid only while the package fix number is below the configured one. The comparison is
        // by characters, so both values are expected to be zero-padded to the same width, as in
        // "056".
        if(r24FixNumber.compareTo(fixNumber)>0)
        {
          return true;
        }
        else
        {
          //
          // The package is for a later or same fix number
          // so the rule is invalid
          //
          return false;
        }
      }
      
      //
      // Check if it's an R26 package
      //
      if(revNumber.startsWith("03.26"))
      {
        //
        // R26 package
        //
        String r26FixNumber =
          RuleHelper.getValue(ruleNode, "r26FixRevision");
        if(r26FixNumber.compareTo(fixNumber)>0)
        {
          return true;
        }
        else
        {
          //
          // The package is for a later or same fix number
          // so the rule is invalid
          //
          return false;
        }
      }
      
      return false;
    }

    
    /**
     * Get the FIX number from the package revision number
     * @param revNumber The package revision number like 03.24.220.5.056
     * @return The fix number "056" or null if there is an error
     */
    private String getPatchRevision(String revNumber)
    {
      // split takes a regular expression, so the dot is escaped. Example: "03.24.220.5.056" gives
      // 5 tokens and fix "056".
      String[] tokens = revNumber.split("\\.");
      if(tokens.length != 5)
      {
        JNfxLog.ERROR("Revision number attribute is invalid:"+revNumber,
                      "InitiatorCheckRule.getPatchRevision()");
        return null;
      }
      return tokens[4];
    }

    /**
     * Get the package revision number
     * @return The package revison number or null if cannot get it
     */
    private String getPackageRevision()
    {
      Vector userSelectedPackages = _ruleHelper.getUserSelectedPackageList();
      if (userSelectedPackages != null)
      {
        //
        // Go through until you find package name starting
        // with "FLARE"
        //
        
        INaviObject naviObj;
        Iterator i = userSelectedPackages.iterator();
        while (i.hasNext())
        {
          naviObj = (INaviObject) i.next();
          // Null entries are skipped. An exception on one package is logged and the scan moves on.
          if (null == naviObj) continue;
          try
          {
            String packageName = _ruleHelper.getNDUHelper().getPackageName(naviObj);
            // The first package whose name starts with "FLARE" supplies the revision.
            if (packageName.startsWith("FLARE"))
            {
              return _ruleHelper.getNDUHelper().getPackageRevision(naviObj);
            }
          }
          catch (Exception e)
          {
            JNfxLog.ERROR("Exception occurred: " + e.getMessage(), "InitiatorCheckRule.getPackageRevision()");
          }
        }
      }
      return null;
    }
    
    /**
     * Get the rule message
     */
    public String getRuleMsg()
    {
        return _ruleMsg;
    }
    
    /**
     * Check whether number of initiators logged in exceeds the limit
     * @param maxInitiatorNumber - maximum number of initiators can be logged in.
     * @return boolean true, if number of initiators logged in exceeds the limit; false otherwise.
    */
    private boolean _isOverLoggedInInitiatorLimit(int maxInitiatorNumber)
    {
        //
        // Get host path list
        //
        
        ArrayList hostPathAttrList = AttachedHost.getAttachedHostPathList(_ruleHelper, true);
        
        // A null list is taken as "no attached hosts". The limit is then not exceeded, and the
        // rule passes.
        if (hostPathAttrList == null)
        {
            //
            // Invalid host path list. Return success
            //
            
            JNfxLog.DEBUG("No attached host found!", 
                        "InitiatorCheckRule._isOverLoggedInInitiatorLimit()");
            
            return false;
        }
        
        // Get host paths logged in status
        int initiatorsLoggedInCount = 0;        
        for (int i = 0; i < hostPathAttrList.size(); ++i)
        {        
            AttachedHost hostAttr = (AttachedHost)hostPathAttrList.get(i);

            // Each logged-in host path counts as one initiator.
            if (hostAttr.isLoggedIn == true)
                initiatorsLoggedInCount++;
        }
        
        // The count is compared with half the limit, using integer division. With 256 the rule
        // fails above 128; with 5 it fails at 3. The default of 0 fails on any logged-in
        // initiator.
        if (initiatorsLoggedInCount > (maxInitiatorNumber/2))
            return true;
        else
            return false;
    }  
   }
