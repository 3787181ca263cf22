/*
 * Asks NDUHelper for the LUNs currently trespassed on a subsystem and reports them. runRule checks
 * the subsystem object, then calls _getTrespassedLuns to fill _vTpLuns and get a count. The status
 * is 2 when the count is zero and 4 when LUNs were found. It is 3 when the subsystem is missing,
 * the lookup fails or an exception occurs. When LUNs are found, _formatRuleMsg appends one line
 * per distinct LUN number to _sbMsg, which runRule copies into _ruleMsg for getRuleMsg.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.NDUHelper;
import com.emc.navisphere.gui.plugins.utilities.SWInstallHelper;
import com.emc.navisphere.gui.plugins.utilities.TrespassedLunInfo;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Node;

public class TrespassedLunsRule implements IRule
{

    private Vector _vTpLuns           = null;
    /**
     * The buffer is shared by the error paths and by _formatRuleMsg, and runRule copies it into
     * _ruleMsg before returning.
     */
    private StringBuffer _sbMsg       = new StringBuffer("");
    private RulesRscMgr _rscMgr       = null;
    private String _ruleMsg   = null;
    private RuleHelper _ruleHelper = null;

    public TrespassedLunsRule()
    {
        _vTpLuns = new Vector();
    }

    public int runRule(RuleMgr ruleMgr, Node ruleParams)
    {

        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        // -1 is the failure value returned by _getTrespassedLuns, and a real count is zero or
        // more.
        int iCount = -1;
        try
        {

            INaviObject subsystemObj = ruleMgr.getSubsystemObj();
            if (subsystemObj == null)
            {
                _ruleMsg = _rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION");
                JNfxLog.ERROR("Invalid arguments", "TrespassedLunsRule.runRule()");
                return 3;
            }

            iCount = _getTrespassedLuns(subsystemObj);
            if(iCount == -1)
            {
                // On failure, _getTrespassedLuns has already appended the localized exception text
                // to _sbMsg.
                _ruleMsg = _sbMsg.toString();
                return 3;
            }

            if (iCount == 0)
            {
                _ruleMsg = _rscMgr.getString("TPL_CHECK_NO_TRESPASSED_LUNS_FOUND");
                return 2;
            }
            // The header and LUN lines are appended to _sbMsg, and the whole buffer becomes the
            // message.
            _formatRuleMsg();
            _ruleMsg = _sbMsg.toString();
            return 4;
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.getMessage(),
                    "TrespassedLunsRule.runRule()");
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            _ruleMsg = _sbMsg.toString();
            return 3;

        }
    }

    /**
     * Replaces _vTpLuns with the helper's result and returns its size. Returns -1 after logging
     * and appending the exception text when the result is null or the call throws.
     */
    private int _getTrespassedLuns(INaviObject subsystem)
    {

        try
        {
            NDUHelper nduHelper = new NDUHelper();
            _vTpLuns = nduHelper.getTrespassedLuns(subsystem);
            if(_vTpLuns != null)
                return _vTpLuns.size();
            else
            {
                JNfxLog.ERROR("nduHelper.getTrespassedLuns returned null vector",
                        "TrespassedLunsRule._getTrespassedLuns()");
                _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
                return -1;
            }

        }
        catch(Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.getMessage(),
                    "TrespassedLunsRule._getTrespassedLuns()");
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            return -1;
        }
    }

    /**
     * Writes the found-LUNs header, then one line per entry: host, device ID, LUN number, current
     * SP and default SP, separated by comma and space.
     */
    private void _formatRuleMsg()
    {

        TrespassedLunInfo tpLun = null;
        ArrayList alTpLuns = new ArrayList();
        _sbMsg.append(_rscMgr.getString("TPL_CHECK_TRESPASSED_LUNS_FOUND"));
        for(int iCount = 0; iCount < _vTpLuns.size(); iCount++)
        {
            tpLun = (TrespassedLunInfo)_vTpLuns.get(iCount);
            // Entries are deduplicated by LUN number. Example: two entries both with LUN number 5
            // but different hosts give only the first entry's line.
            if(!alTpLuns.contains(tpLun.strLunNum))
            {
                alTpLuns.add(tpLun.strLunNum);
                _sbMsg.append(tpLun.strHostName);
                _sbMsg.append(SWInstallHelper.strComma);
                _sbMsg.append(SWInstallHelper.strSpace);
                _sbMsg.append(tpLun.strDeviceID);
                _sbMsg.append(SWInstallHelper.strComma);
                _sbMsg.append(SWInstallHelper.strSpace);
                _sbMsg.append(tpLun.strLunNum);
                _sbMsg.append(SWInstallHelper.strComma);
                _sbMsg.append(SWInstallHelper.strSpace);
                _sbMsg.append(tpLun.strCurrSP);
                _sbMsg.append(SWInstallHelper.strComma);
                _sbMsg.append(SWInstallHelper.strSpace);
                _sbMsg.append(tpLun.strDefaultSP);
                _sbMsg.append(SWInstallHelper.strNewLine);
            }
        }
    }

    public String getRuleMsg()
    {
        return _ruleMsg;
    }


    /**
      * Check whether the rule is valid.
      *
      * @param ruleMgr     The rule manager to assist in the check.
      * @param ruleElement Parameters associated with the rule.
      *
      * @return true if the rule is valid; false otherwise.
      */
    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleElement)
    {

        _ruleHelper = ruleMgr.getRuleHelper();
        RuleUtilities ruleUtils = RuleUtilities.getInstance(_ruleHelper);

        return ruleUtils.isRuleValid(ruleElement);

    }

}
