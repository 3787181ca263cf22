/*
 * Commits a subsystem's uncommitted software packages through UncommittedPkgsUtil. runFix checks
 * its arguments and initialises the utility. It returns 2 without committing when there are no
 * visible and no hidden uncommitted packages. Otherwise it returns the code from commitPkgs and
 * takes the utility's message buffer as _fixMsg. Invalid arguments, failed initialisation or an
 * exception return 3 with a localized message, which getFixMsg returns.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.logging.JNfxLog;

import org.w3c.dom.Node;

public class UncommittedPkgsFix implements IFix
{
    private RulesRscMgr _rscMgr             = null;
    private RuleHelper  _ruleHelper         = null;
    private UncommittedPkgsUtil _pkgUtil    = null;
    private int         _iNumPkgs           = 0;
    private int         _iNumHiddenPkgs     = 0;
    private StringBuffer  _sbMsg            = new StringBuffer("");
    private String _fixMsg                  = null;

    public UncommittedPkgsFix()
    {

    }

    public int runFix(INaviObject subsystemObj, Node fixParams)
    {

        // The helper and resource manager are fetched before the null check because the error
        // message on that path needs _rscMgr.
        _ruleHelper = RuleHelper.getInstance(subsystemObj);
        _rscMgr     = _ruleHelper.getSIWRulesRscMgr();
        _iNumPkgs   = 0;

        if (subsystemObj == null || fixParams == null)
        {
            _fixMsg = _rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION");
            JNfxLog.ERROR("Invalid arguments", "UncommittedPkgsFix.runFix");
            return 3;
        }

        try
        {
            int iRc = 1;
            _fixMsg = _sbMsg.toString();

            _pkgUtil = new UncommittedPkgsUtil();

            // init some data structures

            if (!_pkgUtil.initInfo(subsystemObj))
            {
                _fixMsg = _rscMgr.getString("PKG_CHECK_FIX_INIT_FAIL" );
                JNfxLog.ERROR("_pkgUtil.initInfo failed", "UncommittedPkgsFix.runFix");
                return 3;
            }

            //does the subsystem have any uncommitted packages?
            _iNumPkgs = _pkgUtil.getNumOfUncommits();
            _iNumHiddenPkgs = _pkgUtil.getNumOfHiddenUncommits();

            // Hidden packages also count, so the fix proceeds if either count is non-zero.
            if (_iNumPkgs == 0 && _iNumHiddenPkgs == 0)
            {
                _sbMsg.append(_rscMgr.getString( "PKG_CHECK_NO_UNCOMMITS_FOUND" ));
                _fixMsg = _sbMsg.toString();
                return 2;
            }

            // The status code and message come straight from the utility, replacing anything
            // already in _sbMsg.
            iRc = _pkgUtil.commitPkgs(subsystemObj);
            _fixMsg = _pkgUtil.getMessageBufferContents();

            return iRc;

        }
        catch(Exception e)
        {
            // Exceptions are logged at debug level only, and the fix returns 3 with the generic
            // exception text.
            JNfxLog.DEBUG("Exception occurred: " + e.getMessage(),
                        "UncommittedPkgsFix:runFix");
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            _fixMsg = _sbMsg.toString();
            return 3;
        }
    }

    public String getFixMsg()
    {
        return _fixMsg;
    }
}
