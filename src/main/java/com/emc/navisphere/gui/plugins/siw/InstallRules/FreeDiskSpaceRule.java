package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.common.utilities.JNfxVersionManager;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_AttachedServer;
import com.emc.navisphere.gui.wrappers.JEV_AttachedServerFactory;
import com.emc.navisphere.gui.wrappers.JEV_ERROR;
import com.emc.navisphere.gui.wrappers.JEV_FileData;
import com.emc.navisphere.gui.wrappers.JEV_FileDirectory;
import com.emc.navisphere.gui.wrappers.JEV_FileTransferSA;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPNetAdmin;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Deletes files from the SP directories listed in the rule XML, choosing them by name suffix and
 * age. Returns 2 when every matching file was deleted and 3 otherwise; it never returns 4.
 */
public class FreeDiskSpaceRule implements IRule
{
    // internal constants ---------------------------------------------------
    private static final long     EV_VIRTUAL_ARRAY_FEATURE_ID = 2;
    /**
     * DUMPS and ARCHIVES only label paths in debug output. The XML alone decides which directories
     * are cleaned.
     */
    private static final long     DUMPS = 0;             // dump directory id
    private static final long     ARCHIVES = 3;          // archive directory id

    private static final int      EM_EventSeverityInformation = 1;       // event severeity
    private static final int      EM_EventCategoryNavisphereMonitor = 2; // event category
    private static final int      EM_EVENTCODE_RULE_SUCCESS_NUMBER = 8199;//event code success
    private static final int      EM_EVENTCODE_RULE_ERROR_NUMBER = 8327; //event code fail

    private static final String   DELETE_SUCCESSFUL = "Successfully deleted file: ";
    private static final String   DELETE_NOT_ALLOWED = "Cannot delete recently created file: ";
    private static final String   DELETE_FAILED = "Failed to delete file: ";
    private static final String   DELETE_EXCEPTION = "Exception deleting file: ";

    private static final String   DUMP_PATH_TO_STRING = "DUMPS/";
    private static final String   ARCHIVE_PATH_TO_STRING = "Archives/";
    private static final String   UNKNOWN_PATH_TO_STRING = "";

    private static final long     ONE_DAY_IN_SECONDS = 24 * 60 * 60; // number of seconds in a day (hours * minutes * seconds)
    private static final int      NO_MAX_DEFINED = -1;   // value for no max number of days defined

    /**
     * Only the exact entry "*" matches everything. Any other entry is a literal suffix, so "*.txt"
     * matches only names ending in "*.txt".
     */
    private static final String   WILDCARD = "*";        // if this is the file type, any files in the directory will match
    private static final String   COMMA = ",";           // delimeter between list entries
    private static final String   EQUALS = "=";          // delimeter between a name and its value

    // internals ------------------------------------------------------------
    private boolean               _debug = false;        // enable verbose debug messages
    private RuleHelper            _ruleHelper = null;    // rule helper object
    private RulesRscMgr           _rscMgr = null;        // rule resource manager
    private String                _ruleMsg = "";         //string to hold the rule message
    private JEV_Subsystem         _subsystem = null;     // subsystem wrapper object
    private JEV_SPDevice[]        _spDeviceList = null;  // list of JEV_SPDevice objects
    private long                  _systemTime = 0;       // the current SP time

    // for debug messages, and in case the file list is long,
    // maintain lists of failed and succesful file deletions  
    private ArrayList             _deleteSuccessful = new ArrayList();
    /**
     * These lists are only ever added to and nothing here clears them, so they gather entries from
     * every runRule call on this instance.
     */
    private ArrayList             _deleteNotAllowed = new ArrayList();
    private ArrayList             _deleteFailed = new ArrayList();

    // entry point
    public int runRule( RuleMgr mgr, Node node )
    {
        _debug = mgr.isDebugEnabled(node);
        _ruleHelper = mgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        // This is the message for every early return below. Only a run that reaches the end of the
        // method rebuilds it, except where _getAttachedServersForSPs replaces it first.
        _ruleMsg = _rscMgr.getString("FREE_DISK_SPACE_RULE_INTERNAL_ERROR");

        TargetDir[] targetDirList = null;
        JEV_AttachedServer[] attachedServerList = null;

        int ruleReturnCode = 2; // assume success initially. possible returns are 2=pass, 3=fail, and 4=incomplete
        boolean internalError = false;

        _subsystem = _ruleHelper.getSubsystem();

        if ((_spDeviceList = _ruleHelper.getSPs()) == null  || _spDeviceList.length == 0)
        {
            JNfxLog.ERROR("Cannot get JEV_SPDevice list", "FreeDiskSpaceRule.runRule");
            return 3;
        }

        // get the current time of the system
        try
        {
            // This must run before _getTargetDirsFromXML, because every age threshold is computed
            // from _systemTime. The first SP's clock is taken as "now" for all SPs.
            _systemTime = _spDeviceList[0].SystemTime();
        }
        catch (Exception ex)
        {
            JNfxLog.ERROR("Exception getting SystemTime: " + ex, "FreeDiskSpaceRule.runRule");
            return 3;
        }

        // get the directories and the file types from the XML 
        if ((targetDirList = _getTargetDirsFromXML(node)) == null || targetDirList.length == 0)
        {
            return 3;
        }

        // we need the attached servers to get the file transfer objects on each SP
        if ((attachedServerList = _getAttachedServersForSPs()) == null || attachedServerList.length == 0)
        {
            // If no attached server matched an SP, _ruleMsg already holds the SERVER_NOT_FOUND
            // text, and returning here keeps it.
            return 3;
        }

        // cleanup the unwanted files from the target directories
        try
        {
            // need to cleanup each of the SPs separetly  
            for (int i = 0; i < attachedServerList.length; i++)
            {
                JEV_AttachedServer attachedServer = attachedServerList[i];
                String server = attachedServer.ServerName();
                JEV_FileTransferSA[] fileTransferList = attachedServer.EV_HasFileTransfer(null);

                if (fileTransferList == null || fileTransferList.length == 0)
                {
                    JNfxLog.ERROR("Cannot get JEV_FileTransferSA list", "FreeDiskSpaceRule.runRule");
                    return 3;
                }

                // get the first fileTransfer object
                JEV_FileTransferSA fileTransfer = fileTransferList[0];
                fileTransfer.Poll(true, false);

                // get the directory list on the SP associated with this attached server 
                JEV_FileDirectory[] fileDirList = fileTransfer.EV_HasDirectory(null);

                if (fileDirList == null || fileDirList.length == 0)
                {
                    JNfxLog.ERROR("Cannot get JEV_FileDirectory list", "FreeDiskSpaceRule.runRule");
                    return 3;
                }

                // cleanup each of the directories
                for (int j = 0; j < fileDirList.length; j++)
                {
                    JEV_FileDirectory fileDir = fileDirList[j];
                    // A null result means either the directory is not in the XML or reading its id
                    // threw. Both cases are skipped and do not fail the rule.
                    TargetDir targetDir = _getMatchingTargetDir(targetDirList, fileDir);

                    // skip directories that are not listed in the XML
                    if (targetDir != null)
                    {
                        // An exception thrown here ends the loops, so the remaining directories
                        // and SPs are not cleaned.
                        if (_deleteMatchingFiles(server, fileTransfer, targetDir, fileDir) == false)
                        {
                            // mark the rule as failed, keep processing all files though
                            ruleReturnCode = 3;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception in the cleanup loops counts as an internal error. Files already
            // deleted stay deleted.
            JNfxLog.ERROR("Exception cleaning up disk space: " + ex, "FreeDiskSpaceRule.runRule");
            ruleReturnCode = 3;
            internalError = true;
        }

        // if an internal error occured, report it instead of the pass message
        _ruleMsg = "";
        // A failure without an internal error gets no heading of its own. The message then holds
        // only the file lists appended below.
        if (internalError)
        {
            _ruleMsg += _rscMgr.getString("FREE_DISK_SPACE_RULE_INTERNAL_ERROR");
        }else if (ruleReturnCode == 2)
        {
            // rule passed
            _ruleMsg += _rscMgr.getString("FREE_DISK_SPACE_RULE_PASSED");
        }

        // append any files that failed to be deleted
        if (_deleteFailed.isEmpty() == false)
        {
            _ruleMsg += _rscMgr.getString("FREE_DISK_SPACE_RULE_DELETE_FAILED");
            _ruleMsg += _formatFileList(_deleteFailed);
        }

        // append any files that failed because they were recently created
        if (_deleteNotAllowed.isEmpty() == false)
        {
            _ruleMsg += _rscMgr.getString("FREE_DISK_SPACE_RULE_DELETE_NOT_ALLOWED");
            _ruleMsg += _formatFileList(_deleteNotAllowed);
        }

        // append the files deleted only if debug is enabled, this could be a long list.
        if (_debug && _deleteSuccessful.isEmpty() == false)
        {
            _ruleMsg += _rscMgr.getString("FREE_DISK_SPACE_RULE_DELETE_SUCCESSFUL");
            _ruleMsg += _formatFileList(_deleteSuccessful);
        }

        return ruleReturnCode;
    }

    // get the list of directories and the files types we need to cleanup from the XML file
    private TargetDir[] _getTargetDirsFromXML(Node node)
    {
        // The expected form is "tag=pathId,tag=pathId", for example "Dump=0,Arch=3". Each tag T
        // also needs a value named "TFiles" listing its file types.
        String targetDirs = RuleHelper.getValue(node,"targetDirs");

        if (targetDirs == null)
        {
            JNfxLog.ERROR("Cannot get value for tag targetDirs", "FreeDiskSpaceRule._getTargetDirsFromXML");
            return null;
        }

        targetDirs = targetDirs.trim();

        if (targetDirs == null)
        {
            JNfxLog.ERROR("Value for tag targetDirs is empty", "FreeDiskSpaceRule._getTargetDirsFromXML");
            return null;
        }

        String[] targetDirList = targetDirs.split(COMMA);

        TargetDir[] targetDirObjectList = new TargetDir[targetDirList.length];

        // for each directory, get the directory path id and list of file types
        for (int i = 0; i < targetDirList.length; i++)
        {
            // An empty entry such as the one in "a,,b" fails the whole parse. An empty value after
            // trim() also arrives here, because split returns one empty element for it.
            if (targetDirList[i] == null || targetDirList[i].length() == 0)
            {
                JNfxLog.ERROR("Value for tag targetDirs is not valid", "FreeDiskSpaceRule._getTargetDirsFromXML");
                return null;
            }

            // split on the equals sign, we expect 2 values. The tag and the directory path number.
            String[] dirList = targetDirList[i].split(EQUALS);

            // Any parts after the second "=" are ignored, so "X=1=2" gives pathId 1.
            if (dirList.length < 2)
            {
                JNfxLog.ERROR("Invalid directory definition "+ targetDirList[i],"FreeDiskSpaceRule._getTargetDirsFromXML");
                return null;
            }

            // create the target directory object
            targetDirObjectList[i] = new TargetDir();
            targetDirObjectList[i].tag = dirList[0].trim();

            // get the path id from the tag
            try
            {
                // A path id that is not a number fails the whole parse, and with it the rule.
                targetDirObjectList[i].pathId = Integer.parseInt(dirList[1].trim());
            }
            catch (Exception e)
            {
                JNfxLog.ERROR("Exception parsing directory path for tag " + dirList[0] +": " +e , "FreeDiskSpaceRule._getTargetDirsFromXML");
                return null;
            }
            
            // get the list of files for this tag
            String fileTag = targetDirObjectList[i].tag + "Files";
            String fileTypes = RuleHelper.getValue(node,fileTag);

            if (fileTypes == null)
            {
                JNfxLog.ERROR("Cannot get value for attribute: " + fileTag, "FreeDiskSpaceRule._getTargetDirsFromXML");
                return null;
            }

            fileTypes = fileTypes.trim();

            if (fileTypes.length() == 0)
            {
                JNfxLog.ERROR("Value for attribute is empty: " + fileTag, "FreeDiskSpaceRule._getTargetDirsFromXML");
                return null;
            }

            // split the file types, the first value is the extension or file type, second value is age threshold
            String[] fileList = fileTypes.split(COMMA);

            // create the matching TargetFile object
            TargetFile[] targetFileObjectList = new TargetFile[fileList.length];

            for (int j = 0; j < fileList.length; j++)
            {
                // Unlike directory entries, an empty file entry only logs. Its array slot stays
                // null, and _deleteMatchingFiles skips null slots.
                if (fileList[j] == null || fileList[j].length() == 0)
                {
                    JNfxLog.ERROR("Value for attribute is not valid " + fileTag, "FreeDiskSpaceRule._getTargetDirsFromXML");
                    continue;
                }

                String[] fileParts = fileList[j].split(EQUALS);
                
                targetFileObjectList[j] = new TargetFile();
                // The type is lowercased here and compared with the lowercased file name, so
                // suffix matching ignores case.
                targetFileObjectList[j].fileType = fileParts[0].trim().toLowerCase();
                
                // With no "=age" part the threshold stays 0, which lets a matching file be deleted
                // whatever its age.
                if (fileParts.length > 1)
                {
                    try
                    {
                        // Age is in days. For example, an age of 7 gives a threshold 604800
                        // seconds before the SP time. The cast to long keeps the multiplication
                        // from overflowing int. A threshold that works out to 0 or less disables
                        // the age check.
                        long age = (long)Integer.parseInt(fileParts[1].trim());

                        // A negative age, or an age that does not parse, fails the whole parse.
                        if (age < 0)
                        {
                            JNfxLog.ERROR("Negative age threshold for fileType: " + targetFileObjectList[j].fileType, "FreeDiskSpaceRule._getTargetDirsFromXML");
                            return null; 
                        }

                        // files last modified after this time are too recent to be deleted
                        targetFileObjectList[j].timeThreshold = _systemTime-(age*ONE_DAY_IN_SECONDS);
                    }
                    catch (Exception e)
                    {
                        JNfxLog.ERROR("Excetion parsing the age threshold for fileType " + targetFileObjectList[j].fileType + ": " +e , "FreeDiskSpaceRule._getTargetDirsFromXML");
                        return null;
                    } 
                }
            }

            targetDirObjectList[i].targetFileList = targetFileObjectList;
        }

        return targetDirObjectList;
    }

    // search the list of target directories to find a matching path, and return the TargetDir object
    TargetDir _getMatchingTargetDir(TargetDir[] targetDirList, JEV_FileDirectory fileDir)
    {
        try
        {
            // call the fileDir.WhichDirectory() once
            long pathId = fileDir.WhichDirectory();

            for (int i = 0; i < targetDirList.length; i++)
            {
                // The first entry with this path id wins, so later duplicates in the XML are never
                // used.
                if (targetDirList[i].pathId == pathId)
                {
                    return targetDirList[i];
                }
            }
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception while searching for a matching directory: " + e, "FreeDiskSpaceRule._getMatchingTargetDir");
            return null;
        }

        // return null if not found, no match
        return null;
    }

    // delete the files in the directory
    boolean _deleteMatchingFiles(String server, JEV_FileTransferSA fileTransfer, TargetDir targetDir, JEV_FileDirectory fileDir) throws Exception
    {
        boolean success = true;
        TargetFile[] targetFileList = targetDir.targetFileList;
        long pathId = targetDir.pathId;

        try
        {
            JEV_FileData[] fileDataList = fileDir.EV_HasFile(null);

            if (fileDataList == null || fileDataList.length == 0)
            {
                // no files in this directory, nothing to delete
                return success;
            }

            // for each file on the SP
            for (int i = 0; i < fileDataList.length; i++)
            {
                JEV_FileData fileData = fileDataList[i];
                String filename = fileData.Filename();

                // lowercase the name, then search the list of target file type(s)
                String lowerName = filename.toLowerCase();

                // The first matching file type decides the file, because of the break below. A "*"
                // entry placed first therefore hides every later entry and its age.
                for (int j = 0; j < targetFileList.length; j++)
                {
                    TargetFile targetFile = targetFileList[j];
                    if (targetFile == null)
                        continue;

                    // if this file type matches get the age on the file
                    if (lowerName.endsWith(targetFile.fileType) || targetFile.fileType.equals(WILDCARD))
                    {
                        // a time threshold of 0 means no age was defined, so the file may be deleted
                        if (targetFile.timeThreshold > 0 && fileData.LastModifiedTime() > targetFile.timeThreshold)
                        {
                            // A file that matches but is too new to delete is not deleted, yet it
                            // still marks the rule as failed.
                            String path = _pathToString(server, pathId) + filename;
                            _deleteNotAllowed.add(path);            //save the filename
                            JNfxLog.ERROR(DELETE_NOT_ALLOWED + path, "FreeDiskSpaceRule._deleteMatchingFiles");
                            success = false;
                        }
                        else
                        {
                            if (_deleteFile(server, fileTransfer, filename, pathId) == false)
                            {
                                success = false;
                            }
                        }

                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception while searching for files to delete: " + e, "FreeDiskSpaceRule._deleteMatchingFiles");
            // The exception is rethrown so that runRule reports an internal error rather than a
            // plain failure.
            throw e;
        }
        return success;
    }

    // delete the file from the SP
    boolean _deleteFile(String server, JEV_FileTransferSA fileTransfer, String filename, long pathId)
    {
        JEV_ERROR error;
        boolean success = false;
        String message = "";
        // Every outcome below adds fullPath to exactly one of _deleteSuccessful or _deleteFailed.
        String fullPath = _pathToString(server, pathId) + filename;

        try
        {
            // Delete the file from the SP
            error = fileTransfer.DeleteFile(filename, pathId);

            // A null status counts as a failed delete, not as success.
            if (error == null)
            {
                // save the name of the file
                _deleteFailed.add(fullPath);
                message = DELETE_FAILED + fullPath + ": " + "returns a null status.";
                JNfxLog.ERROR(message, "FreeDiskSpaceRule._deleteFile");
            }
            else
            {
                success = error.Success();

                if (success)
                {
                    _deleteSuccessful.add(fullPath);
                    JNfxLog.DEBUG(DELETE_SUCCESSFUL + fullPath, "FreeDiskSpaceRule._deleteFile");
                }
                else
                {
                    // save the name of the file
                    _deleteFailed.add(fullPath);
                    JNfxLog.ERROR(DELETE_FAILED + fullPath + ": " + error.Why(), "FreeDiskSpaceRule._deleteFile");
                }
            }
        }
        catch (Exception e)
        {
            // save the name of the file
            _deleteFailed.add(fullPath);
            JNfxLog.ERROR(DELETE_EXCEPTION + fullPath + ": " + e, "FreeDiskSpaceRule._deleteFile");
        }

        return success;
    }

    // builds the display prefix of a file path; the directory name is only added in debug mode
    String _pathToString(String server, long pathId)
    {
        String path = server + ": ";

        if (_debug == true)
        {
            // With debug on, pathId 0 gives "srv: DUMPS/". Any other id, and every id when debug
            // is off, gives only "srv: ".
            if (pathId == DUMPS)
            {
                path += DUMP_PATH_TO_STRING;
            }
            else if (pathId == ARCHIVES)
            {
                path += ARCHIVE_PATH_TO_STRING;
            }
            else
            {
                path += UNKNOWN_PATH_TO_STRING;
            }
        }
        return path;
    }

    // get the list of all attached servers for this subsystem
    private JEV_AttachedServer[] _getAttachedServers()
    {
        INaviObject iSubsystem = null;
        INaviObject[] attachedServerList = null;
        JEV_AttachedServer[] wrapperList = null;

        try
        {
            if (_subsystem == null)
            {
                // This is caught below, and the method returns null.
                throw new IllegalArgumentException("The rule helper or the subsystem is null");
            }

             // get the subsystem INaviObject from the wrapper object
            iSubsystem = _subsystem.getNaviObject();

            // get all attached servers of the subsystem's CIMOM cluster
            String className = "EV_AttachedServer";
            String cimName = null;

            attachedServerList = CIMAPI.NaviValuesToNaviObjects(CIMAPI.getInstance().enumerateInstances(className, cimName, iSubsystem.getInstanceName().getCimomCluster()));

            if (attachedServerList == null || attachedServerList.length == 0)
            {
                JNfxLog.ERROR("Cannot get attached server objects", "FreeDiskSpaceRule._getAttachedServers");
                return null;
            }

            wrapperList = new JEV_AttachedServer[attachedServerList.length];

            for (int i = 0; i < attachedServerList.length; i++)
            {
                wrapperList[i] = JEV_AttachedServerFactory.Create(attachedServerList[i]);
            }
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception getting attached servers: " + e, "FreeDiskSpaceRule._getAttachedServers");
            return null;
        }

        return wrapperList;
    }

    /**
     * Returns an array parallel to _spDeviceList, where index i holds the attached server for SP
     * i, or null on any failure. It relies on runRule having set _spDeviceList to a non-empty
     * array.
     */
    private JEV_AttachedServer[] _getAttachedServersForSPs()
    {
        // create a list of attached servers, one for each SP 
        JEV_AttachedServer[] matchingServerList = new JEV_AttachedServer[_spDeviceList.length];

        try
        {
            // get the subsystem INaviObject from the wrapper object
            INaviObject iSubsystem = _subsystem.getNaviObject();

            // if the CIMOM is at least 6.24.0 we can use the EV_AttachedServer class
            if (JNfxVersionManager.getInstance().IsCimomAtLeastVersion(iSubsystem, "6.24.0"))
            {
                // get the list of attached servers
                JEV_AttachedServer[] attachedServers = _getAttachedServers();

                if (attachedServers == null || attachedServers.length == 0)
                {
                    JNfxLog.ERROR("Cannot get attached Servers", "FreeDiskSpaceRule._getAttachedServersForSPs");
                    return null;
                }

                // match up an attached server to the SP
                for (int i = 0; i < _spDeviceList.length; i++)
                {
                    JEV_SPNetAdmin[] netAdminList = _spDeviceList[i].EV_HasSPNetAdmin(null);

                    if (netAdminList == null || netAdminList.length == 0)
                    {
                        JNfxLog.ERROR("Cannot get JEV_SPNetAdmin ", "FreeDiskSpaceRule._getAttachedServersForSPs");
                        return null;
                    }

                    // Only the first net admin IP of each SP is compared. The comparison ignores
                    // case, and the first attached server with that IP is used.
                    JEV_SPNetAdmin netAdmin = netAdminList[0];
                    String spIpAddr = netAdmin.NetAdminIP();
                    boolean assigned = false;

                    // match up the IP addresses
                    for (int j = 0; j < attachedServers.length; j++)
                    {
                        // A null IP here throws, which is caught below, and the method returns
                        // null.
                        String attachedServerIpAddr = attachedServers[j].ServerIPAddress();

                        if (attachedServerIpAddr.equalsIgnoreCase(spIpAddr))
                        {
                            matchingServerList[i] = attachedServers[j];
                            assigned = true;
                            break;
                        }
                   }

                    if (assigned == false)
                    {
                        JNfxLog.ERROR("Cannot find an attached server corresponding to the SP", "FreeDiskSpaceRule._getAttachedServersForSPs");
                        // This replaces the default message, so runRule reports the missing server
                        // rather than an internal error.
                        _ruleMsg=_rscMgr.getString("FREE_DISK_SPACE_RULE_SERVER_NOT_FOUND");
                        return null;
                    }
                }
            }
            else
            {
                // get the attached server using the deviceSuffix from the wrapper object  
                for (int i = 0; i < _spDeviceList.length; i++)
                {
                    long suffix = _spDeviceList[i].DeviceSuffix();
                    matchingServerList[i] = _subsystem.GetAttachedServer(suffix);
                }

            }
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception getting attached server for the SP: " + e, "FreeDiskSpaceRule._getAttachedServersForSPs");
            return null;
        }

        return matchingServerList;
    }

    // formats the list of files for display in the GUI
    private String _formatFileList(ArrayList fileList)
    {
        StringBuffer buffer = new StringBuffer();
        // The resource pattern is applied once per file with the file as {0}, and the results are
        // joined with nothing between them. Any separator must come from the pattern itself.
        // MessageFormat treats apostrophes in that pattern as quotes.
        String listFormat = _rscMgr.getString("FREE_DISK_SPACE_RULE_FILENAME");
        MessageFormat messageFormat = new MessageFormat(listFormat);

        for (String file : (ArrayList<String>)fileList)
        {
            buffer.append(messageFormat.format(new Object[]{file}));
        }

        return buffer.toString();
    }

    public String getRuleMsg()
    {
        return(this._ruleMsg);
    }

    //method to validate the rule is present
    public boolean isRuleValid(RuleMgr mgr, Node node)
    {
        // This only sets _ruleHelper. runRule sets it again anyway.
        this._ruleHelper = mgr.getRuleHelper();
        return RuleUtilities.getInstance(this._ruleHelper).isRuleValid(node);
    }

    // target directory object
    private class TargetDir
    {
        String tag = null;
        /**
         * The default of -1 is always overwritten when the XML is parsed successfully.
         */
        long pathId = -1;
        TargetFile[] targetFileList = null;
    }

    // target file object
    private class TargetFile
    {
        String fileType = null;
        /**
         * A value of 0 means no age limit.
         */
        long timeThreshold = 0; 
    }
}
