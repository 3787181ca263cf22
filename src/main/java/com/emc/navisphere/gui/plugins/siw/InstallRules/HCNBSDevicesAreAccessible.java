package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.InstallRules.exceptions.HealthCheckException;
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
import java.util.List;

import org.w3c.dom.Node;

/**
 * The Health Check is to check whether the NBS devices /dev/nda, /dev/nde and /dev/ndf are accessible.
 * The check fails if any of these devices is not accessible.
 */
public class HCNBSDevicesAreAccessible implements IRule
{
    private RuleHelper  _ruleHelper = null;        // Helper for getting information of
                                               // the scope.

    private RulesRscMgr _rscMgr     = null;
    private StringBuilder   _sbMsg      = new StringBuilder("");
    private IFxCoreLogger _logger     = null;
    private IMergedScope _mergedScope;
    private ICUTConnectionService _connectionService;

    private List<String> _nbsDevices;

    private List<String> _lvmDevices;

    private static final String CELERRA_IP = "CELERRA IP";

    /**
     * Returns 2 when the devices are accessible, 3 when they are not or on any exception, and 6
     * when the array is in degrade mode. getRuleMsg then gives the matching text.
     */
    public int runRule(RuleMgr ruleMgr, Node ruleNode)
    {
        try
        {
            _logger = initializeLogger();
            _ruleHelper = ruleMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            _mergedScope = (IMergedScope)_ruleHelper.getScope();

            // Looked up before the degrade test, so a missing service ends as an internal error
            // even on a degraded array.
            _connectionService = getConnectionService();
            if (_connectionService == null)
            {
                throw new Exception("CUTConnectionService is unavailable!");
            }
            
            if (RuleUtilities.checkIsFileScopeDegrade((MergedScope)_mergedScope))
            {
                _logger.warning("The array is in degrade mode, the file component cannot be checked.");

                String msg = _rscMgr.getString("CS_HC_IN_DEGRADE_MODE");
                String title = _rscMgr.getString("CS_NBS_DEVICE_ACCESSIBILITY_HC_TITLE");
                _sbMsg.append(MessageFormat.format(msg, title));
                return 6;
            }

            if(isNBSDeviceAccessible())
            {
                _sbMsg.setLength(0);
                _sbMsg.append(_rscMgr.getString("CS_NBS_DEVICE_ACCESSIBILITY_HC_PASSED"));
                return 2;
            }

            _logger.error("The NBS devices are not accessible.");
            generateFaultResult(_rscMgr.getString("CS_NBS_DEVICE_ACCESSIBILITY_HC_NOT_ACCESSIBLE"));
            return 3;
        }
        catch (Exception e)
        {
            _logger.error("Exception occurred: " + e.getMessage());

            _sbMsg.setLength(0);
            // The title fills {0} of the internal error pattern and the service provider name
            // fills {1}.
            _sbMsg.append(MessageFormat.format(_rscMgr.getString("CS_HC_INTERNAL_ERROR"), _rscMgr.getString("CS_NBS_DEVICE_ACCESSIBILITY_HC_TITLE"), RegCustomdata.getInstance()
                    .getServiceProviderName()));
            return 3;
        }
    }

    /**
     * Initialize the logger.
     * 
     * @return IFxCoreLogger
     */
    protected IFxCoreLogger initializeLogger()
    {
        return FxCoreLogManager.getCoreLogger(this);
    }

    /**
     * Execute the t2cab to get the $CELERRA Ip.
     *
     * @return whether the NBS devices are accessible
     * @throws Exception
     */
    protected boolean isNBSDeviceAccessible() throws Exception
    {
        // Only the first output line of t2cab decides whether the devices are probed.
        CmdResult result = RuleUtilities.executeCommand(_connectionService, _mergedScope, "/nasmcd/sbin/t2cab");

        //Does NOT include $CELERRA.IP, no need to check accessibility
        if(result.stdOut.size() < 1 || result.stdOut.get(0).indexOf(CELERRA_IP) < 0)
        {
            // On empty output, or a first line without "CELERRA IP", the result rests on t2cab's
            // exit code alone.
            return result.returnCode == 0;
        }
        else
        {
            return checkNBSdeviceAccess();
        }
    }

    /**
     * Execute parted/pvdisplay command on the current NBS convertors.
     * Considering the device could be converted to LVM at anytime,
     * devices and lvm devices need to be checked separately.
     *
     * @return devices are accessible or NOT
     */
    protected boolean checkNBSdeviceAccess() throws HealthCheckException
    {
        // Rebuilt on every call so devices from an earlier run are not checked again.
        _nbsDevices = new ArrayList<String>();
        _lvmDevices = new ArrayList<String>();
        _nbsDevices.add("/dev/nda");
        _nbsDevices.add("/dev/nde");
        // A non-empty /etc/nas_lvm_device.map means /dev/ndf is an LVM device, checked with pvdisplay
        if (0 == RuleUtilities.executeCommand(_connectionService, _mergedScope,
                "if [ -s '/etc/nas_lvm_device.map' ];then echo _0;else echo _1;fi",
                "_").returnCode)
        {
            _lvmDevices.add("/dev/ndf");
        }
        else
        {
            // /dev/ndf goes into exactly one list, so it is probed once, by parted or by
            // pvdisplay.
            _nbsDevices.add("/dev/ndf");
        }

        // Execute parted on devices
        for (String device : _nbsDevices)
        {
            // Output is discarded and only the exit code counts. The first failing device ends the
            // check without probing the rest.
            String cmd = "sudo /sbin/parted " + device + " print -s &> /dev/null";
            CmdResult result = RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd);
            if (0 != result.returnCode)
            {
                return false;
            }
        }

        // Execute pvdisplay
        for (String device : _lvmDevices)
        {
            String cmd = "sudo /usr/sbin/pvdisplay -s " + device + " &> /dev/null";
            CmdResult result = RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd);
            if (0 != result.returnCode)
            {
                return false;
            }
        }

        // Reached only when every probe exited 0. /dev/nda and /dev/nde are always probed.
        return true;
    }

    /**
     * Generates HealthCheck fault result with the service provider info.
     * 
     * @param msgKey
     *            the message pattern to format
     */
    private void generateFaultResult(String msgKey)
    {
        _sbMsg.setLength(0);
        // The argument is an already resolved pattern, not a key. Its {0} takes the service
        // provider name.
        _sbMsg.append(MessageFormat.format(msgKey, RegCustomdata.getInstance().getServiceProviderName()));
    }

    /**
     * Get ICUTConnectionService stub.
     * 
     * @return ICUTConnectionService
     */
    protected ICUTConnectionService getConnectionService()
    {
        return FxServiceFactory.getService(ICUTConnectionService.class);
    }

    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode)
    {
        return RuleUtilities.isFileOrUnifiedScope(ruleMgr.getRuleHelper().getScope());
    }

    public String getRuleMsg()
    {
        return _sbMsg.toString();
    }

    protected void setConnectionService(ICUTConnectionService cs)
    {
        // runRule replaces this with getConnectionService(), so a service set here is kept only if
        // that method is overridden as well.
        _connectionService = cs;
    }
}
