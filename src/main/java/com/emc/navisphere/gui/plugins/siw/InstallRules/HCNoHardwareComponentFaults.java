/*
 * Checks a storage system for hardware faults in two places and collects the results into one
 * HTML-style message for the rule engine. runRule first resets the shared message buffer and the
 * header flag. It then calls _isBlockFault, which reads the subsystem's status strings and prunes
 * disk faults along with the lone enclosure entries they leave. Next it calls _isCSFault, which,
 * for unified or file-only merged scopes, fetches control station rows over the connection service
 * and checks each row's severity. Both checks append to the same _sbMsg, and the fault header is
 * written only once. Any fault or internal error returns 3 with the buffered text; otherwise the
 * result is 2 with the passed message.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection;
import com.emc.navisphere.mergedScope.connection.IMergedScopeSystemConnection;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.services.scopeservice.IFxScope;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

public class HCNoHardwareComponentFaults implements IRule
{
    private RuleHelper _ruleHelper = null;
    private RulesRscMgr _rscMgr = null;
    private String _ruleMsg = null;
    /**
     * Shared by every check in one run; runRule clears it first, so text from an earlier run is
     * not carried over.
     */
    private StringBuffer _sbMsg = new StringBuffer("");
    private IFxCoreLogger _logger = null;
    private static String DISK = "Disk";
    private static String CS_OBJECT_NAME = "controlStation";
    private static String COMPONENT_OBJECT_NAME = "component";
    private static String FILE_STATUS = "FILE_STATUS_";
    /**
     * Set by the first _buildHardwareFaultMessage call in a run, so the fault header appears once
     * even when block and control station faults are both reported.
     */
    private boolean isErrorHeadAdded = false;


    public int runRule(RuleMgr ruleMgr, Node node)
    {
        try
        {
            _logger = FxCoreLogManager.getCoreLogger(this);
            _ruleHelper = ruleMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            _sbMsg.setLength(0);
            isErrorHeadAdded = false;

            // Both checks always run, block first, so the control station check still runs after a
            // block fault and its rows follow the block rows in the message.
            boolean isBlockFault = _isBlockFault();
            boolean isCSFault = _isCSFault();

            if (isBlockFault || isCSFault)
            {
                // Internal errors also reach this branch, because the checks append the error text
                // and then report true.
                _ruleMsg = _sbMsg.toString();
                return 3;
            }
            else
            {
                _ruleMsg = _rscMgr.getString("HARDWARE_FAULT_HC_CHECK_PASSED");
                return 2;
            }
        }
        catch (Exception e)
        {
            // An unexpected exception appends the internal error text after anything already
            // buffered and still counts as a failure.
            _logger.error("Exception occurred: " + e.getMessage());
            _sbMsg.append(_rscMgr.getString("HARDWARE_FAULT_HC_INTERNAL_ERROR"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }
    }

    
    public boolean isRuleValid(RuleMgr ruleMgr, Node node)
    {
        return true; 
    }


    public String getRuleMsg()
    {
        return _ruleMsg;
    }


    /**
     * A null list means the subsystem data couldn't be read and counts as a fault with internal
     * error text; an empty list means no fault.
     */
    private boolean _isBlockFault() throws Exception
    {
        boolean isFault = false;
        List<String> blockFaultList = _getBlockFaultList();

        if (blockFaultList == null)
        {
            _logger.error("blockFaultList is null");
            _sbMsg.append(_rscMgr.getString("HARDWARE_FAULT_HC_INTERNAL_ERROR"));
            isFault = true;
        }
        else if (! blockFaultList.isEmpty())
        {
            _buildHardwareFaultMessage(blockFaultList);
            isFault = true;
        }

        return isFault;
    }


    /**
     * Returns null when the subsystem or its status can't be read, an empty list when the
     * subsystem isn't faulted, and otherwise the status strings left after disk faults and their
     * enclosure entries are pruned.
     */
    private List<String> _getBlockFaultList() throws Exception
    {
        List<String> list = new ArrayList<String>();
        JEV_Subsystem subsystem = _ruleHelper.getSubsystem();

        if (subsystem == null)
        {
            _logger.error("subsystem is null");
            _sbMsg.append(_rscMgr.getString("HARDWARE_FAULT_HC_INTERNAL_ERROR"));
            return null;
        }

        if (! subsystem.IsFaulted())
            return list;
        
        String[] statusArr = subsystem.GetStatus();

        if (statusArr == null)
        {
            _logger.error("The result of subsystem.GetStatus() is null");
            _rscMgr.getString("HARDWARE_FAULT_HC_INTERNAL_ERROR");
            return null;
        }

        // Copy array obtained from subsystem
        for (int i = 0; i < statusArr.length; i++)
            list.add(statusArr[i]);

        // Filled by _removeDiskFaults with the enclosure prefix of each disk fault, then used to
        // drop the enclosure entry that a single disk fault leaves behind.
        List<String> enclosureIdList = new ArrayList<String>();
        _removeDiskFaults(list, enclosureIdList);
        _removeEnclosureIDs(list, enclosureIdList);
        return list;
    }

    
    /**
     * Drops every disk fault from the list and remembers the enclosure ID
     * (the text before "Disk") of each dropped fault.
     */
    private void _removeDiskFaults(List<String> blockFaultList, List<String> enclosureIdList)
    {
        for (int i = 0; i < blockFaultList.size(); i++)
        {
            String status = blockFaultList.get(i);

            if (status.contains(DISK))
            {
                blockFaultList.remove(i);
                // Stepping the index back after a removal keeps the next element, which has
                // shifted into slot i, from being skipped.
                i--;

                _saveEnclosureID(enclosureIdList, status);
            }
        }
    }


    /**
     * Appends the header once per run, then each status followed by a <br/> break, so the text is
     * built for HTML display.
     */
    private void _buildHardwareFaultMessage(List<String> blockFaultList)
    {
        if (! isErrorHeadAdded)
        {
            isErrorHeadAdded = true;
            String errorHead = _rscMgr.getString("HARDWARE_FAULT_HC_HARDWARE_FAULT");
            _sbMsg.append(errorHead);
        }

        for (String status : blockFaultList)
        {
            _sbMsg.append(status);
            _sbMsg.append("<br/>");
        }
    }


    private void _saveEnclosureID(List<String> list, String status)
    {
        // The ID is everything before the first "Disk", e.g. "Enc 1 Disk 4" gives "Enc 1 " with
        // its trailing space; IDs are kept unique, so each enclosure is checked once.
        int i = status.indexOf(DISK);

        if (i == -1)
            return;

        String enclosureID = status.substring(0, i);

        if (!list.contains(enclosureID))
            list.add(enclosureID);
    }
    
    
    /**
     * For each saved enclosure ID, removes the remaining fault that contains it
     * when it is the only such fault in the list.
     */
    private void _removeEnclosureIDs(List<String> blockFaultList, List<String> enclosureIdList)
    {
        // Matching is by substring. Example: with ID "Enc 1 " and remaining faults ["Enc 1
        // faulted", "Enc 2 faulted"], there is one match, so it is removed; with two matching
        // entries, both would stay.
        for (String enclosureID : enclosureIdList)
        {
            int index = -1;
            int faultCount = 0;
            
            for (int i = 0; i < blockFaultList.size(); i++)
            {
                if (blockFaultList.get(i).contains(enclosureID))
                {
                    // The index ends on the last match, but it is used only when there is exactly
                    // one match.
                    index = i;
                    faultCount++;
                }
            } 
            
            if (faultCount == 1)
                blockFaultList.remove(index);
        }
    }


    private boolean _isCSFault()
    {
        boolean isFault = false;
        IFxScope scope = _ruleHelper.getScope();

        // Only merged scopes of unified or file-only type are checked; any other scope reports no
        // fault.
        if (scope instanceof MergedScope)
        {
            MergedScope mergedScope =  (MergedScope)scope;
            IMergedScopeSystemConnection.SystemType systemType = mergedScope.getSystemType();

            if (systemType == IMergedScopeSystemConnection.SystemType.UNIFIED
                    || systemType == IMergedScopeSystemConnection.SystemType.FILEONLY)
            {

                boolean isDegraded = mergedScope.isDegraded();

                // When degraded, a file side that isn't both logged in and managed is skipped and
                // reported as no fault rather than as an error.
                if (isDegraded && (! mergedScope.getNodeTypeLoggedInState(IMergedScopeConnection.NodeType.FILE)
                        || ! mergedScope.getNodeTypeManagedState(IMergedScopeConnection.NodeType.FILE)))
                    return false;

                String fileUrl = _ruleHelper.getFileUrl(mergedScope);

                if (fileUrl == null)
                {
                    _logger.error("File url is null");
                    _sbMsg.append(_rscMgr.getString("HARDWARE_FAULT_HC_INTERNAL_ERROR"));
                    return true;
                }

                List<String> csMsgList = new ArrayList<String>();
                List<Vector> rowInfoList = getControlStations(fileUrl);

                // A null or empty result gets one retry after logging in to the file side again; a
                // second empty result is reported as an internal error.
                if (rowInfoList == null || rowInfoList.size() == 0)
                {
                    if (! _ruleHelper.reLoginFile(mergedScope))
                    {
                        _logger.error("relogin file is failed");
                        _sbMsg.append(_rscMgr.getString("HARDWARE_FAULT_HC_INTERNAL_ERROR"));
                        return true;
                    }

                    rowInfoList = getControlStations(fileUrl);

                    if (rowInfoList == null || rowInfoList.size() == 0)
                    {
                        _logger.error("ControlStation List is null or empty");
                        _sbMsg.append(_rscMgr.getString("HARDWARE_FAULT_HC_INTERNAL_ERROR"));
                        return true;
                    }
                }

                // Each row holds the location at index 0 and the status at index 1, matching the
                // attrList order in getControlStations; every faulty row is collected before the
                // message is built.
                for (Vector rowInfo : rowInfoList)
                {
                    String status = (String)rowInfo.get(1);
                    String location = (String)rowInfo.get(0);

                    if (! validateSeverity(status, location, csMsgList))
                        isFault = true;
                }

                if (isFault)
                    _buildHardwareFaultMessage(csMsgList);
            }
        }

        return isFault;
    }


    /**
     * Returns null only when the connection service is missing; otherwise it returns a possibly
     * empty list of the rows whose first column contains "controlStation".
     */
    private List<Vector> getControlStations(String fileUrl)
    {
        String endPointUrl = fileUrl + "/servlets/wizards?requestClient=USMHealthCheck&";
        List<String> attrList = new ArrayList<String>();
        attrList.add("location");
        attrList.add("status");
        List<Vector> rowInfoList = new ArrayList<Vector>();
        List<String> msgObjectList = new ArrayList<String>();

        ICUTConnectionService connectionService = 
                FxServiceFactory.getService(ICUTConnectionService.class);
        if (connectionService == null)
        {
                _logger.error("CUTConnectionService is unavailable!");
                _sbMsg.append(_rscMgr.getString("HARDWARE_FAULT_HC_INTERNAL_ERROR"));
                return null;
        }
        // rowInfoList is passed in to be filled and is read back below, so the results arrive
        // through it rather than through a return value.
        connectionService.getListAndFormatFromCS(COMPONENT_OBJECT_NAME, null, attrList, endPointUrl, rowInfoList, msgObjectList, "");

        List<Vector> filteredRowInfoList = new ArrayList<Vector>();

        if (rowInfoList != null && ! rowInfoList.isEmpty())
        {
            for (Vector rowInfo : rowInfoList)
            {
                String component = (String)rowInfo.get(0);

                if (component.contains(CS_OBJECT_NAME))
                    filteredRowInfoList.add(rowInfo);
            }
        }

        return filteredRowInfoList;
    }



    private boolean validateSeverity(String status, String location, List<String> csMsgList)
    {
        // Severity is the first character of the status read as a decimal digit, so status "3 ..."
        // gives 3; Character.digit gives -1 for a non-digit, and that value is passed on
        // unchanged.
        char chSeverity = status.charAt(0);
        int severity = Character.digit(chSeverity, 10);

        if (_ruleHelper.isNormalFromSeverity(severity))
            return true;

        String csError = _buildCSFault(location, severity);
        csMsgList.add(csError);

        return false;
    }


    private String _buildCSFault(String location, int severity)
    {
        String errorMessageFmt = _rscMgr.getString("HARDWARE_FAULT_HC_CS_FAULT");
        // The severity name is looked up by number, e.g. severity 3 reads "FILE_STATUS_3"; the
        // format receives the location as {0} and that name as {1}.
        String severityName = _rscMgr.getString(FILE_STATUS + severity);
        Object[] args = new Object[] {location, severityName};

        return MessageFormat.format(errorMessageFmt, args);
    }

}
