/*
 * Checks whether every logged-in host attached to the storage system is highly available, using HA
 * validation reports stored in the system's Dumps directory. runRule fetches the Dumps listing
 * over HTTP and keeps the HAValidationReport_ file names. For each host it picks a report,
 * downloads it to the local temp directory and walks the XML to set the host's HA, old-report and
 * warning fields. Hosts with iSCSI initiators, no report or no OS information are marked
 * indeterminate and not HA. Per-host error codes and reasons are formatted into the shared HA
 * message buffer, and the rule's status and message come from those host flags.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.http.JNfxHTTPHeaderGroup;
import com.emc.navisphere.commapi.http.JNfxHTTPResponse;
import com.emc.navisphere.commapi.http.client.JNfxHTTPClient;
import com.emc.navisphere.commapi.http.stream.JNfxHTTPIStream;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.common.AttachedHost;
import com.emc.navisphere.gui.plugins.utilities.SWInstallHelper;
import com.emc.navisphere.logging.JNfxDOMParser;
import com.emc.navisphere.logging.JNfxLog;
import com.emc.navisphere.logging.JNfxRunEnvironment;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.swing.UIManager;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instance fields carry state between the steps of one runRule call. Only the shared HA message
 * buffer is cleared when a run starts; the manual-validation list, the two title flags and
 * _maxReportDays keep their values if the same instance runs again.
 */
public class HAValidationRule implements IRule, IHAConstants
{
    private RulesRscMgr _rulesRscMgr = null;
    private RuleHelper _ruleHelper = null;
    private RuleUtilities _myRuleUtility = null;
    /**
     * Names of HAValidationReport_ files listed in the Dumps directory; null when the listing
     * could not be fetched, which sends every host to the OS-based fallback.
     */
    private ArrayList   _onArrayXMLFileNameList = new ArrayList();
    private ArrayList	_uniqueHostList = new ArrayList();
    /**
     * Hosts whose OS name is missing; they are held back and written to the buffer as one group
     * after all other hosts.
     */
    private ArrayList _manualValidationHostList= new ArrayList();
    private String      _ruleMsg = "" ;
    private String      _spIPAddr = ""; ;
    private String      _transferredFileName = "";
    private String      _destDirName = "";
    /**
     * Ensures the "fix these hosts" heading goes into the buffer only once, before the first
     * non-manual host entry.
     */
    private boolean _bAddedHostTitleToMessageBuffer = false;
    private boolean _bAddedHostManualTitleToMessageBuffer = false;
    /**
     * Starts at the constants default, is replaced whenever _isReportOld parses a valid
     * HARule_maxDaysOld value, and is used again in the old-report message.
     */
    private long _maxReportDays =DEFAULT_REPORT_FILE_DAYS ;



    public HAValidationRule(){
        super();

    }

    /**
     * Gathers the hosts, lists the report files, analyzes every host, then returns 2 with the pass
     * message if all hosts are HA. Otherwise it returns 3 with the failure text plus the buffered
     * host messages. Internal errors also return 3, and an empty host list returns 2 with its own
     * message.
     */
    public int runRule(RuleMgr ruleMgr_, Node ruleNode_) {
        try {
            _ruleHelper = ruleMgr_.getRuleHelper();
            _rulesRscMgr = _ruleHelper.getSIWRulesRscMgr();

            _myRuleUtility = RuleUtilities.getInstance(_ruleHelper);
            // Cleared first so host messages from an earlier run do not appear in this run's
            // failure text.
            _myRuleUtility.clearHAMessageBuffer();

            List allHosts = AttachedHost.getAttachedServers(_ruleHelper.getSubsystem().getNaviObject());

            if (allHosts == null) {
                JNfxLog.ERROR("Internal error while runnning HA rule. Could not get list of attached hosts.", "HAValidationRule.runRule()");
                 _ruleMsg = _rulesRscMgr.getString("HA_VALIDATION_RULE_INTERNAL_ERROR");
                return 3;
            }
            if (allHosts.size() == 0) {
                _ruleMsg = _rulesRscMgr.getString("NO_ATTACHED_HOSTS");
                return 2;
            }

			//The list of the hosts may contain duplicates.
			//If so, remove them now.
			_uniqueHostList = AttachedHost.removeDuplicateEntries(AttachedHost.getLoggedInHosts(allHosts));
            // The de-duplicated, logged-in host nodes are stored in the shared rule data where
            // other rules can read them.
            _ruleHelper.getRuleData().setAttachedHostNodes(_uniqueHostList);

            URL url =  JNfxRunEnvironment.getGatewayURLPath();
            if(url == null){
                JNfxLog.ERROR("Internal error while runnning HA rule. Could not get storage system URL.", "HAValidationRule.runRule()");
                _ruleMsg = _rulesRscMgr.getString("HA_VALIDATION_RULE_INTERNAL_ERROR_NO_URL");
                return 3;
            }

            // Base address; "/Dumps" and a file name are appended to it for every HTTP request.
            _spIPAddr = url.toString();

            // Get the list of host report files on the storage system.
            _onArrayXMLFileNameList = _getAllXMLFileNamesFromArray();

            // A null list does not stop the rule: the note is buffered and kept in _ruleMsg, so on
            // failure it precedes the failure text through the += below, while a pass replaces it.
            if (_onArrayXMLFileNameList == null){
                StringBuffer sMsg = new StringBuffer(_rulesRscMgr.getString("HA_VALIDATION_RULE_NO_FILES_FOUND"));
                _myRuleUtility.addMessageToHABuffer(sMsg);
                 _ruleMsg = sMsg.toString() ;
            }

            // Updates fields on each AttachedHost in place; the HA check below reads only
            // host.isHA.
            _analyzeHostReport(ruleNode_);

            // Check if all hosts are highly available
            if (_areAllHostsHighlyAvailable(_uniqueHostList)) {
                // Rule valid, return message and status
                _ruleMsg = _rulesRscMgr.getString("HA_VALIDATION_RULE_PASS");
                return 2;
            } else {
                // Rule invalid, return message and status

                StringBuffer sMsg = new StringBuffer(_rulesRscMgr.getString("HA_VALIDATION_RULE_FAILURE"));
                sMsg.append(SWInstallHelper.strNewLine);
                sMsg.append(_myRuleUtility.getHAMessageBuffer().toString());
                sMsg.append(SWInstallHelper.strNewLine);
                // Appends rather than assigns, so any message set earlier in the run (no files
                // found, a parser error) stays at the front.
                _ruleMsg += sMsg.toString() ;
                return 3;
            }
         } catch (Exception e) {
            JNfxLog.ERROR("Exception while runnning HA rule." + e.toString(), "HAValidationRule.runRule()");
            _ruleMsg = _rulesRscMgr.getString("HA_VALIDATION_INTERNAL_ERROR");
            return 3;
        }
    }

    /**
     * For each unique host: hosts with iSCSI initiators, or with no report file to use, get an
     * indeterminate entry and are skipped. A host with a report has it downloaded, parsed and then
     * deleted locally. After the loop the manual-validation hosts are written out.
     */
    private void _analyzeHostReport(Node ruleNode_) {
        //for each host w/o iscsi initiators, validate the report if present.

        for(Iterator iter = _uniqueHostList.iterator(); iter.hasNext();){
            // get the next host and perform checks
            AttachedHost host = (AttachedHost)iter.next();
            // Hosts with iSCSI initiators are marked indeterminate and not HA without any report
            // being looked up.
            if (host.serverHasISCSIInitiator) {
                _updateIndeterminateMsg(host, "HA_ERR_CODE_HAS_ISCSI_INITIATORS", "HA_ERR_CODE_HAS_ISCSI_INITIATORS");
                continue;
            }

            //check if the report file was present.
            //if the report is present, check for report validness.
            //otherwise check  if the OS is supported or not.

            String inXMLFileName = _getXMLFileNameUsingHostInfo(host.hostID, host.hostName);

            // Without a report, the OS decides the reason: an empty or null OS name means manual
            // validation, an OS listed in SUPPORTED_OS (compared in lower case) means the report
            // is missing, and any other OS is unsupported.
            if(_onArrayXMLFileNameList == null || inXMLFileName == null  ){

                ArrayList hostOSList_ = new ArrayList();
                for(int i = 0; i < SUPPORTED_OS.length; i++)
                    hostOSList_.add(SUPPORTED_OS[i].toLowerCase());

                String osName_ = host.osName;
                if (osName_ == null || osName_.length() == 0){
                    _updateIndeterminateMsg(host, "HA_ERR_MANUAL_VALIDATION_REQUIRED",
                    "HA_ERR_MANUAL_VALIDATION_REQUIRED");
                    //continue the for loop if no Info is retrieved
                    continue;
                }
                else if (hostOSList_.contains(osName_.toLowerCase())){
                    _updateIndeterminateMsg(host, "HA_ERR_HOST_REPORT_FILE_NOT_FOUND",
                    "HA_ERR_HOST_REPORT_FILE_NOT_FOUND");
                    //continue the for loop if no Info is retrieved
                    continue;
                }else{
                    _updateIndeterminateMsg(host, "HA_ERR_OS_NOT_SUPPORTED",
                    "HA_ERR_OS_NOT_SUPPORTED");
                    //continue the for loop if no Info is retrieved
                    continue;
                }
            }


            // found a matching host report file
            host.xmlReportFileName = inXMLFileName;
            // copy the report file to the local temp directory
            String transfFileName = _transferFileToClient(inXMLFileName);


            // need to create a parser to get the file info we need
            if (_updateNodeInfo(transfFileName, _destDirName, host, ruleNode_)) {
            // report the host if it is not highly available
            if (!host.isHA)
                _addHostMessageToBuffer(host);
            }

            //After the parser is done, remove the file that
            // was transferred to local directory
            File fsIn = new File(_transferredFileName);
            if(fsIn != null)
            fsIn.delete();

        }

        // Runs after the loop so the manual-validation section always comes after the per-host
        // failure lines.
        _addManualHAHostsToBuffer();
    }

    private void _addManualHAHostsToBuffer(){
        for(Iterator iter = _manualValidationHostList.iterator(); iter.hasNext();){
            AttachedHost host = (AttachedHost)iter.next();
            _addHostMessageToBuffer(host);
        }

    }
    /**
     * Marks the host not HA and indeterminate, then adds errCode and the formatted msgCode text as
     * a matching pair to the host's code and reason lists. The OS-not-supported message gets the
     * OS name as {0}, and other codes except manual validation get the host name. A
     * manual-validation host is queued for the end instead of being written to the buffer now.
     */
    private void _updateIndeterminateMsg(AttachedHost host, String errCode, String msgCode){

       String msg = null;
       MessageFormat formatter = null;
       Object arguments[] = null;

       host.isHA = false;
       host.isIndeterminateStatus = true;
       host.HAErrorCode.add(errCode);
       msg = _rulesRscMgr.getString(msgCode);
       formatter = new MessageFormat(msg);

       if(errCode.equalsIgnoreCase("HA_ERR_OS_NOT_SUPPORTED")){
            String args[] = {host.osName};
            arguments = args;
        }else if(errCode.equalsIgnoreCase("HA_ERR_MANUAL_VALIDATION_REQUIRED")){
          _manualValidationHostList.add(host);
        }else{
            String args[] = {host.hostName};
            arguments = args;
       }


       msg = formatter.format(arguments);
       host.HAFailureReason.add(msg);
       // Hosts just queued for manual validation are skipped here; _addManualHAHostsToBuffer
       // writes them after the host loop.
       if (!_manualValidationHostList.contains(host)) _addHostMessageToBuffer(host);
    }

    // parse through the list of hosts, checking if they are all highly available
    private boolean _areAllHostsHighlyAvailable(ArrayList hostNodes_){

        for(Iterator iter = hostNodes_.iterator(); iter.hasNext();){// get the next host and perform checks
            AttachedHost host = (AttachedHost)iter.next();
            if (!host.isHA)
                return false;
        }
        return true;
    }


    private boolean _isRuleVersionObsolete(String errString_, Node ruleNode_){

        // Read the max version tag from the rule node
        String val = RuleHelper.getValue(ruleNode_, "HARule_maxNSTVersion");
        if (   (errString_ == null )
            || (val == null)  ) {
            JNfxLog.ERROR("Version tag is missing for HA Validation Rule.", "HAValidationRule._isRuleVersionObsolete");
            return true;
        }

        if(RuleUtilities.compareRevisions( errString_,val) == 3)
            return true;
        return false;

    }
    // parse the transferred host report and update the host's HA status
	private boolean _updateNodeInfo(String inFileName, String destDirName,
				       AttachedHost host, Node inNode_){


           if(inFileName==null)
		return false;

        JNfxDOMParser parser = null;
        try {
            try {
                parser = new JNfxDOMParser(new File(destDirName, inFileName).getPath(), false);
            } catch (IOException e) {
                JNfxLog.ERROR("IO Exception while creating DOM Parser for file: " + inFileName + ". Reason: " + e.toString(),
                              "HAValidationRule._updateNodeInfo()");
            }

            // The parser is null only when its constructor threw an IOException.
            if(null == parser)
            {
               JNfxLog.ERROR("Unable to create file parser for " + inFileName, "HAValidationRule._updateNodeInfo()");
               _ruleMsg = _rulesRscMgr.getString("HA_VALIDATION_RULE_INTERNAL_ERROR_UNABLE_TO_CREATE_FILE_PARSER");
               return false;
             }

            // The first child may be a non-element node such as a comment, so siblings are skipped
            // until an element is found; if none exists the loop ends with n null.
            Node n = parser.getDocument().getFirstChild(); // master
            do {
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    n = n.getNextSibling();
                    continue;
                }
                NodeList nl = n.getChildNodes();
                if (nl != null) {
                    Node childNode;
                    for (int i = 0; i < nl.getLength(); i++) {
                        // search for the "data:data" nodes and parse their reports
                        childNode = nl.item(i);

                        // look for "data:data" in the childNodes to get report status
                        if (childNode.getNodeName().equalsIgnoreCase("data:data") && _parseDataNode(childNode, host, inNode_)) {
                            return true;
                        }
                    }
                    // no failure was found in the data nodes
                    return true;
                } else {
                    // if there are no child nodes for this context node, return true
                    // since there's nothing stating the test failed
                    return true;
                }
            } while (n != null);

            // If you reach this far, something went wrong
            JNfxLog.ERROR("XML file" + inFileName +" does not have element nodes", "HAValidationRule._updateNodeInfo()");
            _ruleMsg = _rulesRscMgr.getString("HA_VALIDATION_RULE_INTERNAL_ERROR_XML_REPORT_MISSING_NODES");

            return false;
        } catch (Exception e) {
            parser = null;
            JNfxLog.ERROR("XML report file parsing failed for file: " + inFileName + ". Reason: " + e.toString(),
                          "HAValidationRule._updateNodeInfo()");
            _ruleMsg = _rulesRscMgr.getString("HA_VALIDATION_RULE_INTERNAL_ERROR_PARSING_REPORT_FAILED");
            return false;
        }
    }



    // searches for the report node, validating the install status
    private boolean _parseDataNode(Node dataNode, AttachedHost host, Node inNode_) {

        NodeList reportNodes;
        NodeList nl = dataNode.getChildNodes();
        if(nl == null)
            return false;

        for (int i = 0; i < nl.getLength(); i++) {
            Node childNode = nl.item(i);
            if (childNode != null && childNode.getNodeName().equalsIgnoreCase("REPORTS")) {
                reportNodes = childNode.getChildNodes();

                if (reportNodes != null) {
                    for (int j = 0; j < reportNodes.getLength(); j++) {
                        Node reportNode = reportNodes.item(j);
                        if (reportNode != null && reportNode.getNodeName().equalsIgnoreCase("REPORT")) {
                            // check for the NDU Readiness Report
                            String name = RuleHelper.getValue(reportNode, "Name");
                            if (name != null && name.trim().equalsIgnoreCase("NDU Readiness Report")
                                    && _parseReportNode(reportNode, host, inNode_))
                                return true;
                        }
                    }
                }
            }
        }
       return false;
    }

    // parse the details and analysis nodes of the report
    private boolean _parseReportNode(Node reportNode, AttachedHost host, Node inNode_)
    {
        NodeList nl = reportNode.getChildNodes();

        if(nl == null)
            return false;
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node childNode = nl.item(i);
            if (childNode != null)
            {
                if (childNode.getNodeName().equalsIgnoreCase("DETAILS") && _parseDetailsNode(childNode, host, inNode_))
                    // the report is old
                     return true;
                else if (childNode.getNodeName().equalsIgnoreCase("ANALYSIS"))
                    _parseAnalysisNode(childNode, host);

            }
        }
	return false;
    }

    /**
     * Only the analysis named "NDU Readiness Analysis" counts. Its HA Status/Server/isHA property
     * sets host.isHA, and a non-HA result also records the warning severity and the warning codes
     * and texts.
     */
    private void _parseAnalysisNode(Node analysisNode, AttachedHost host) {

        String val = RuleHelper.getValue(analysisNode, "Name");
        if (val != null && val.trim().equalsIgnoreCase("NDU Readiness Analysis")) {
            // figure out if this is HA or not
            boolean bHA = _getHAStatus(analysisNode);
            host.isHA = bHA;
            if(!bHA) {
                host.bHAWarning = _isWarning(analysisNode);
                _updateHostNodeWithWarningInfo(host, analysisNode);
            }
        }
    }



    // parse the details node -- checks whether the report is old
    private boolean _parseDetailsNode(Node detailsNode, AttachedHost host, Node inNode_){
        //check if report file is old.
        _getPropertyValue(detailsNode, "Version", "NST", "ToolVersion");
        if(_isReportOld(detailsNode, inNode_)) {
            host.isOldReport = true;
            host.isHA = false;
            host.HAErrorCode.add("HA_ERR_OLD_REPORT");

			//Add old report message to failure reason.
            String tmpErrString = _rulesRscMgr.getString("HA_ERR_OLD_REPORT");
            host.HAFailureReason.add(tmpErrString);

            return true;
        }
        host.isOldReport = false;
        return false;
    }

    /**
     * Collects a code and text pair from every WARNING under every OBJ child, keeping the two
     * lists index-aligned. host.ipAddr ends up holding the IP of the last warning read.
     */
    private void _updateHostNodeWithWarningInfo(AttachedHost host, Node analysisNode) {

        NodeList nl = analysisNode.getChildNodes();
        if (nl == null) return;
        for (int i = 0; i < nl.getLength(); i++) {
            Node childNode = nl.item(i);
            if (childNode.getNodeName().equalsIgnoreCase("OBJ")) {

                NodeList cnl = childNode.getChildNodes();
                if (cnl == null) return;

                for (int j = 0; j < cnl.getLength(); j++) {
                    Node ccn = cnl.item(j);
                    if (ccn.getNodeName().equalsIgnoreCase("WARNING")) {
                        String warning = RuleHelper.getValue(ccn, "Text");
                        String warningCode = RuleHelper.getValue(ccn, "Code");
                        String ipAddr = RuleHelper.getValue(ccn, "IP");

                        host.HAFailureReason.add(warning + SWInstallHelper.strNewLine);
                        host.HAErrorCode.add(warningCode);
                        host.ipAddr = ipAddr;
                    }
                }
            }
        }

        // The host is marked as not HA but no warning was found.
        if(host.HAErrorCode.isEmpty()) {
            host.HAErrorCode.add("HA_ERR_UNKNOWN_HA_FAILURE");
            String tmpErrString = _rulesRscMgr.getString("HA_ERR_UNKNOWN_HA_FAILURE");
            host.HAFailureReason.add(tmpErrString);
        }
    }

    /**
     * True only for the value "true", ignoring case; a missing object or property counts as not
     * HA.
     */
    private boolean _getHAStatus(Node nodeToParse) {

        // determine if the server is reported as highly available
        String isHA = _getPropertyValue(nodeToParse, "HA Status", "Server", "isHA");
        if (isHA != null && isHA.equalsIgnoreCase("true"))
                return true;
        return false;
    }

    /**
     * True only when the HA Status/Server Severity property is "warning", ignoring case.
     */
    private boolean _isWarning(Node nodeToParse) {

        // determine if the HA status severity is a warning
        String severity = _getPropertyValue(nodeToParse, "HA Status", "Server", "Severity");
        if (severity != null && severity.equalsIgnoreCase("warning"))
            return true;
        return false;
    }

    /**
     * Matches OBJ children by trimmed Name and Id, both ignoring case, then PROP children by
     * trimmed Name. Scanning does not stop at a match, so when several PROPs match, the last one's
     * trimmed Value is returned. Null means no match.
     */
    private String _getPropertyValue(Node inNode, String objname, String objid, String propertyName) {
        // to retrieve the value, the data is laid out as follows:
        // first layer is the obj
        // if there is a name match in the obj, look for the id
        // if a match occurs in id (and name), then look for props
        // if properties match the input args, return the value
        String retVal = null;
        NodeList cnl;
        NodeList nl = inNode.getChildNodes();
        if (nl == null) return null;
        for (int i = 0; i < nl.getLength(); i++) {
            Node cn = nl.item(i);

            // check for obj
            if (cn.getNodeName().equalsIgnoreCase("OBJ")) {
                String temp = RuleHelper.getValue(cn, "Name");
                String id = RuleHelper.getValue(cn, "Id");
                if (   (temp != null)
                    && (id != null)
                    && (temp.trim().equalsIgnoreCase(objname))
                    && (id.trim().equalsIgnoreCase(objid))) {
                    // now I need to look for the properties
                    cnl = cn.getChildNodes();

                    if (cnl == null) return null;

                    for (int j = 0; j < cnl.getLength(); j++) {
                        Node ccn = cnl.item(j);

                        if (ccn.getNodeName().equalsIgnoreCase("PROP")) {
                            // check for the property name
                            temp = RuleHelper.getValue(ccn, "Name");
                            if (   (temp != null)
                                && (temp.trim().equalsIgnoreCase(propertyName))) {
                                retVal = RuleHelper.getValue(ccn, "Value");

                                if (retVal != null)
                                    retVal = retVal.trim();
                            }
                         }
                    }
                }
            }
        }

        return retVal;
    }

    // get the xml filename that will hold data for the host whose id & name are passed in.
    private String _getXMLFileNameUsingHostInfo(String hostID_, String hostname_) {

        String name = hostname_;

        String tmpStr_ = "HAValidationReport_";
        int tmpInd = tmpStr_.length();
        if(_onArrayXMLFileNameList == null)
            return null;

        String exactMatch = null;
        String closeMatch = null;
        for (Iterator iter_ = _onArrayXMLFileNameList.iterator(); iter_.hasNext(); ) {
            String rptFile = (String)iter_.next();

             if(rptFile.indexOf(hostID_) == -1){
                 // name is cut once and reused for later files; a second cut only happens if the
                 // shortened name still has a dot, which it cannot.
                 int extInd = name.indexOf(".");
                 if(extInd > -1)
                     name = name.substring(0, extInd);

                 if(rptFile.indexOf(name) == tmpInd){
                    closeMatch =  rptFile;
                 }
            }else{
                 exactMatch =  rptFile;
            }

        }

        // use the exact match if found, otherwise use the close match if found
        if(exactMatch != null)
            return exactMatch;
        else if(closeMatch != null)
            return closeMatch;

        return null;
    }

    /**
     * Requests the Dumps listing and keeps each NaviFile whose isDir is "false" and whose Name
     * starts with "HAValidationReport_". A missing stream (404 or request error) gives null. A
     * parse error gives the names collected so far, possibly an empty list, which sends every host
     * to the OS fallback just as null does.
     */
    private ArrayList _getAllXMLFileNamesFromArray() {
        InputStream  in = _getHTTPInputStream(null);
        if(in != null) {
            ArrayList xmlList = new ArrayList();
            JNfxDOMParser dataHnd = null;
            try {
                dataHnd = new JNfxDOMParser(in);
                if(null == dataHnd)
                {
                    JNfxLog.ERROR("Failed to create JNfxDOMParser for reading report file list.", "HAValidationRule._getAllXMLFileNamesFromArray()");
                    return null;
                }
                Node master = dataHnd.getDocument().getFirstChild();
                NodeList nodeList = master.getChildNodes();
                for(int i = 0; i < nodeList.getLength(); i++){
                    Node cp = nodeList.item(i);
                    if(cp.getNodeName().equalsIgnoreCase("NaviFile")){
                        String val = RuleHelper.getValue(cp, "isDir");
                        if(val == null || !val.equalsIgnoreCase("false"))
                            continue;

                        val = RuleHelper.getValue(cp, "Name");
                        if(val == null || !val.startsWith("HAValidationReport_"))
                            continue;
                        xmlList.add(val);
                   }
                }
            } catch (Exception e) {
                dataHnd = null;
                JNfxLog.ERROR("Failed to parse report filelist: " + e.toString(),  "HAValidationRule._getAllXMLFileNamesFromArray()");
            } finally {
                try {
                    // The response stream is closed whether or not parsing succeeded.
                    in.close();
                } catch (IOException ioe) {
                    JNfxLog.ERROR("Exception occurred: " + ioe.toString(), "HAValidationRule._getAllXMLFileNamesFromArray()");
                }
            }
            return xmlList;
        }

        return null;

    }


    /**
     * Writes one buffer entry for a host. A manual-validation host gets its IP and name under a
     * one-time manual heading. Any other host gets IP, name and one line per error code under a
     * one-time fix heading. Each line is taken from, or formatted into, the matching
     * HAFailureReason slot, so the code and reason lists must stay index-aligned.
     */
    private void _addHostMessageToBuffer(AttachedHost host){

        StringBuffer sMsg = new StringBuffer();

        // Only the first error code decides the manual format; manual hosts are given that code
        // before any other.
        if(host.HAErrorCode.size() != 0 && host.HAErrorCode.get(0).toString().equalsIgnoreCase("HA_ERR_MANUAL_VALIDATION_REQUIRED")) {


            if(!_bAddedHostManualTitleToMessageBuffer) {

                sMsg.append("\n");
                sMsg.append(_rulesRscMgr.getString("HA_ERR_ALL_MANUAL_VALIDATION_REQUIRED"));
                _bAddedHostManualTitleToMessageBuffer = true;
            }

            sMsg.append(SWInstallHelper.strNewLine);
            sMsg.append(host.ipAddr);
            sMsg.append("\t");
            sMsg.append(host.hostName);
            sMsg.append(SWInstallHelper.strNewLine);

            _myRuleUtility.addMessageToHABuffer(sMsg);
            return;
        }

        if(!_bAddedHostTitleToMessageBuffer) {
            sMsg.append(_rulesRscMgr.getString("HA_VALIDATION_RULE_FIX_HOST_MESSAGE"));
            _bAddedHostTitleToMessageBuffer = true;
        }

        sMsg.append(host.ipAddr);
        sMsg.append("\t");
        sMsg.append(host.hostName);
        sMsg.append("\t");

        String msg = null;
        MessageFormat formatter = null;
        Object arguments[] = null;
        String tmpErrCode = null;

        int num = host.HAErrorCode.size();
        for(int i = 0; i < num; i++){

            String errCode  = host.HAErrorCode.get(i).toString();

            //HA_ERR_OS_NOT_SUPPORTED, HA_ERR_HOST_REPORT_FILE_NOT_FOUND
            if(errCode.equalsIgnoreCase("HA_ERR_OS_NOT_SUPPORTED") || errCode.equalsIgnoreCase("HA_ERR_HOST_REPORT_FILE_NOT_FOUND")){
                // These reasons were already formatted with the OS or host name in
                // _updateIndeterminateMsg, so they are used as they are.
                msg = host.HAFailureReason.get(i).toString();

             }else if(errCode.equalsIgnoreCase("HA_ERR_OLD_REPORT")){
                // The old-report text is formatted with the current _maxReportDays as {0}, so it
                // shows the limit from the most recent age check.
                msg = _rulesRscMgr.getString(errCode);
                formatter = new MessageFormat(msg);

                String args[] = {String.valueOf(_maxReportDays)};
                arguments = args;

                 msg = formatter.format(arguments);

             }else{
                 //Look up the message for the error code; fall back to the report text
                 tmpErrCode = _toUpperCode(errCode);
                 msg = _rulesRscMgr.getString(tmpErrCode);
                 if(msg.equalsIgnoreCase(tmpErrCode) ){
                   msg = host.HAFailureReason.get(i).toString();
                }
             }
            msg += (SWInstallHelper.strNewLine);
            sMsg.append(msg);
            // The stored reason is replaced by the line written to the buffer, including its
            // trailing newline.
            host.HAFailureReason.set(i, msg);
        }

        _myRuleUtility.addMessageToHABuffer(sMsg);

    }

    /**
     * Keeps the text after the first two characters, upper-cases it and adds "0x" in front, so
     * "0x1a2f" becomes "0x1A2F". A string shorter than two characters throws, and runRule's catch
     * handles that.
     */
    private String _toUpperCode(String str_){
        String str = str_.substring(2);
        str = str.toUpperCase();
        return "0x" + str;

    }
    //get report date/time and  compare with current time.
    //if diff. is more than the values, it is old report
    private boolean _isReportOld(Node node_, Node inNode_){
        Date date_ = new Date();
        SimpleDateFormat formatter_ = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        formatter_.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date reportDate_ ;
        try {
            String dateTime = _getPropertyValue(node_, "TimeStamp",
                                            "Report Time Stamp", "GMTTimeStamp");
            if(dateTime == null){
                JNfxLog.ERROR("Error: Unable to get Date/Time stamp from XML file. ", "HAValidationRule._isReportOld()");
                return true;
            }

            reportDate_  =  formatter_.parse(dateTime);

        } catch (ParseException ee) {
            JNfxLog.ERROR("Error: Unable to convert date into correct format. " + ee.toString(), "HAValidationRule._isReportOld()");
            return true;
        }

        if (reportDate_ != null) {
          long reportTime = reportDate_.getTime();
          long curentTime = date_.getTime() ;
          String s = RuleHelper.getValue(inNode_ , "HARule_maxDaysOld");
          // A missing or non-numeric tag makes parseInt throw NumberFormatException, which is
          // logged, and the previous _maxReportDays is kept.
          try {
            _maxReportDays = Integer.parseInt(s);
        }
          catch(NumberFormatException nfe) {
            JNfxLog.ERROR("Install Rules xml file has invalid value for HARule_maxDaysOld tag." +
                          "Parsing failed with exception" + nfe.toString(),
                          "HAValidationRule::_isReportOld()");
        }

          // The comparison is strict, so a report whose age equals _maxReportDays times ONE_DAY is
          // still current.
          if((curentTime - reportTime ) >  (_maxReportDays *ONE_DAY))
            return true;
       }else {
           JNfxLog.ERROR("Report date cannot be found", "HAValidationRule::_isReportOld()");
           return true;
       }

        return false;
    }


    // get an input stream for the Dumps directory listing
    private InputStream _getHTTPInputStream(String inFileName) {
	    // initialize some data
        String url = _spIPAddr + "/" + "Dumps";

        String sHTTPHeader = new String();
	    // now get the client interface for downloading the file
        if(inFileName == null){
            try {
                int timeout = 60; // seconds
                JNfxHTTPClient client = new JNfxHTTPClient(timeout);
                JNfxHTTPHeaderGroup headers = null;
                JNfxHTTPResponse response = client.sendGet(url, sHTTPHeader, headers);
                // the following code checks for 404 error from http; if so, returns null input stream
                if(0 == response.getStatus().compareTo("404"))
                    return null;
                else
                    return response.getInputStream();
            } catch(Exception e) {
                JNfxLog.ERROR("Failed to get input stream for the file." + e.toString(),
                              "HAValidationRule._getHTTPInputStream()");
            }
        }

       return null;
    }

    // download the file from the storage system
    private String _transferFileToClient(String inFileName){

            int timeout = 60;
	        // initialize some data
            JNfxHTTPClient client = new JNfxHTTPClient(timeout);
            JNfxHTTPIStream iStream = null;
            JNfxHTTPResponse response = null;

            JNfxHTTPHeaderGroup headers = null;
            try
            {
                // _destDirName is shared state: _analyzeHostReport passes it to _updateNodeInfo
                // right after this call.
                _destDirName = System.getProperty("java.io.tmpdir");
            }
            catch (AccessControlException ac)
            {
                StringBuffer msgBuf = new StringBuffer("Exception occurred: ");
			    msgBuf.append(ac.toString() + "Unable to get temp dir.");
                JNfxLog.ERROR(msgBuf.toString(), "HAValidationRule._transferFileToClient()");
                return null;
            }


            String url = _spIPAddr + "/" + "Dumps";

            if (inFileName != null) {
                // the file name was chosen
                url = url + "/" + inFileName;
            }

            String sHTTPHeader = new String();
	        // now get the client interface for downloading the file
            try {
                response = client.sendGet(url, sHTTPHeader, headers);
                // the following code checks for 404 error from http; if so, returns null
                if(0 == response.getStatus().compareTo("404")){
                    JNfxLog.ERROR("Failed to transfer file " + inFileName +
                            "from Storage system.", "HAValidationRule._transferFileToClient()");
                    return null;
                }
                iStream = response.getInputStream();

                int bytesRead = 0;
                int totalBytesRead = 0;
                byte buff[] = new byte[4096];

                // The separator is chosen from the Swing look and feel, not from the operating
                // system.
                if (UIManager.getLookAndFeel() instanceof WindowsLookAndFeel) {
                    StringBuffer fileName;
                    fileName = new StringBuffer(_destDirName);
		            fileName.append("\\");
                    fileName.append(inFileName);
                    _transferredFileName  = fileName.toString();
                }else {
                    StringBuffer fileName;
                    fileName = new StringBuffer(_destDirName);
		            fileName.append("//");
                    fileName.append(inFileName);
                    _transferredFileName  = fileName.toString();
                }

                File file = new File(_transferredFileName);
                // Rejects names whose canonical path leaves the temp directory, such as ones with
                // ".." parts. Clearing _transferredFileName keeps the later delete from touching a
                // path outside it.
                if (!_isInsideDir(new File(_destDirName), file)) {
                    JNfxLog.ERROR("Report file name " + inFileName + " does not resolve inside the temp directory.",
                                  "HAValidationRule._transferFileToClient()");
                    _transferredFileName = "";
                    return null;
                }
                BufferedOutputStream bos = null;
                try
                {
                    bos = new BufferedOutputStream(new FileOutputStream(file));

                    // Reads until the stream returns the EOF_FILE constant, writing only the
                    // bytesRead bytes filled on each pass.
                    while((bytesRead = iStream.read(buff)) != EOF_FILE)
                    {
                        bos.write(buff, 0, bytesRead);
                        totalBytesRead += bytesRead;
                    }

                 }  catch(FileNotFoundException e) {
                    StringBuffer msgBuf = new StringBuffer("Exception occurred: ");
			        msgBuf.append(e.toString());
                    JNfxLog.ERROR(msgBuf.toString(), "HAValidationRule._transferFileToClient()");
                    return null;
                }    catch(IOException ioe) {
                    StringBuffer msgBuf = new StringBuffer("Exception occurred: ");
			        msgBuf.append(ioe.toString());
                    JNfxLog.ERROR(msgBuf.toString(), "HAValidationRule._transferFileToClient()");
                    return null;
                }   finally {
                    if (bos != null){
                        try {
                            bos.close();
                        } catch(IOException ioex) {
                            StringBuffer msgBuf = new StringBuffer("Exception occurred: ");
			                msgBuf.append(ioex.toString());
                            JNfxLog.ERROR(msgBuf.toString(), "HAValidationRule._transferFileToClient()");
                            return null;
                        }
                    }
                }
                // The bare name is returned, not the local path built above.
                return inFileName;

            } catch(Exception e) {
                JNfxLog.ERROR("Failed to transfer file from Storage system." + e.toString(),
                              "HAValidationRule._transferFileToClient()");
                return null;
            } finally {
                // The HTTP stream is closed on every path, including the early null returns.
                try {
                    if (iStream != null)
                        iStream.close();
                } catch(IOException ioex) {
                    JNfxLog.ERROR("Exception occurred: " + ioex.toString(), "HAValidationRule._transferFileToClient()");
                }
            }
    }

    // checks that the file resolves to a location inside the given directory
    private static boolean _isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return path.startsWith(base);
    }

	/**
	 * gets the rule message
	 */
    public String getRuleMsg() {
        return _ruleMsg ;
    }

    /**
     * Also stores the rule helper from ruleMgr_ on this instance before delegating the check to
     * the shared RuleUtilities.
     */
    public boolean isRuleValid(RuleMgr ruleMgr_, Node ruleNode_){

        _ruleHelper = ruleMgr_.getRuleHelper();
        return RuleUtilities.getInstance(_ruleHelper).isRuleValid(ruleNode_);
    }
}
