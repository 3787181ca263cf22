package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.common.utilities.JNfxVersionManager;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.SWInstallHelper;
import com.emc.navisphere.gui.plugins.utilities.SubsystemInfo;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackageFactory;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class FaultsRule implements IRule
{
    //
    //	required instance vars
    //
    private RuleHelper      _ruleHelper                     = null;
    /**
     * The message text is appended to across the whole run, and each return copies it into
     * _ruleMsg.
     */
    private StringBuffer    _sbMsg                          = new StringBuffer("");
    private RulesRscMgr     _rscMgr                         = null;
    private String          _ruleMsg                        = null;


    //	specific members not inherited
    private String          _errSPAString                   = "";
    private String          _errSPBString                   = "";
    /**
     * This starts as true, so a failure before the check finishes is treated as faulted.
     */
    private boolean         _bFaultsFound                   = true;         // assume the worst
    private INaviObject      _subsystemObj                   = null;
    private JEV_SPSubsystem _spSubsystem                    = null;

    private JEV_SPDevice[]  _spDevices                      = null;
    private JNfxVersionManager _versionManager               = null; 

    // sytem disk fault handling
    private boolean         _systemDiskFaulted              = false;
    private ArrayList       _faultedSysDisks                = null;
    private ArrayList       _sysDiskNames                   = null;

    //
    //  sps warning logic
    //
    private boolean         _spaSPSwarn                     = false;
    private boolean         _spbSPSwarn                     = false;
    
    //
    //  sps charging fault strings
    //
    private static final String SPSA		        = "SPS A";
    private static final String SPSB		        = "SPS B";
    
    //
    //  power fault strings
    //
    private static final String POWERA		        = "Power A";
    private static final String POWERB		        = "Power B";
    
    
    //  sps faulted status strings
    private static final String FAULTED		        = "Faulted";
    private static final String TESTING		        = "Testing";
    private static final String NOTREADY		    = "Not Ready";
    private static final String ENCLOSUREFAULT1     = "Bus 0 Enclosure 0 : Faulted";
    private static final String ENCLOSUREFAULT2     = "Enclosure SPE : Faulted";


    private Node            _node                           = null;

    private static final String DISK                        = "Disk";
    private static final String FAULTED_SUFFIX              = ": " + FAULTED;
    

    private static final String DRIVES_ENABLER              = "drives";
    private static final String DRIVE_ENABLER_ERROR_MESSAGE = "Exceeded maximum faults";


    /**
     * Public constructor
     */
    public FaultsRule()
    {
        _versionManager = JNfxVersionManager.getInstance();
    }


    /**
     * runs the fault check.
     * @return 2 if no blocking faults, 3 on failure, 4 if only a warning is reported
     */
    public int runRule(RuleMgr ruleMgr, Node node)
    {
        _ruleHelper = ruleMgr.getRuleHelper();
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();
        _subsystemObj = ruleMgr.getSubsystemObj();
        // The warning flags and the fault flag are reset on every run, because this object may run
        // more than once.
        _bFaultsFound = true;
        _spbSPSwarn = false;
        _spaSPSwarn = false;
       
        try
        {
            // Without a subsystem or a rule node, nothing can be checked, and the rule fails with
            // code 3.
            if ((_subsystemObj == null) || (node == null))
            {
                _ruleMsg = _rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION");
                JNfxLog.ERROR("_subsystemObj or node is null", "FaultsRule.runRule()");
                return 3;
            }
            
            _node = node;
            _spSubsystem = _ruleHelper.getSPSubsystem();
            
            //  check for faults
            if ( _getFaults() == 3 )
            {
                // _getFaults has already appended its own error text.
                _ruleMsg = _sbMsg.toString();
                return 3;
            }
        
            if (_bFaultsFound)
            {
                if(_errSPAString.length() > 0)
                {
                    //  if driver enabler(s) are being installed AND there are messages
                    //  relating to "Exceeded maximum faults",
                    //  then include the driver enabler message
                    //
                    _sbMsg.append(_rscMgr.getString("FAULT_CHECK_HEADING_SPA"));
                    // The drive enabler note goes between the SP heading and that SP's fault
                    // lines. It is added only when a "drives" package is selected and the SP
                    // reports "Exceeded maximum faults".
                    if ( (_isDriveEnablerSelected() ) && 
                           (_errSPAString.indexOf(DRIVE_ENABLER_ERROR_MESSAGE)) != -1 )
                    {
                        _sbMsg.append(_rscMgr.getString("FAULT_CHECK_DRIVER_ENABLER_MESSAGE"));
                    }
                    _sbMsg.append(_errSPAString);
                    // This newline separates the SP A block from any SP B block that follows.
                    _sbMsg.append(SWInstallHelper.strNewLine);

                }

                if(_errSPBString.length() > 0)
                {
                    //  if driver enabler(s) are being installed AND there are messages
                    //  relating to "Exceeded maximum faults",
                    //  then include the driver enabler message
                    //
                    
                    _sbMsg.append(_rscMgr.getString("FAULT_CHECK_HEADING_SPB"));
                    if ( (_isDriveEnablerSelected() ) && 
                            (_errSPBString.indexOf(DRIVE_ENABLER_ERROR_MESSAGE)) != -1 )
                    {
                         _sbMsg.append(_rscMgr.getString("FAULT_CHECK_DRIVER_ENABLER_MESSAGE"));  
                    }
                    _sbMsg.append(_errSPBString);
                }

                //
                //  special case where there are no other faults than just SPS faults
                //
                if(_isSPSWarning())
                {
                    // A warning, code 4, is returned only when every SP that has faults has
                    // nothing but SPS faults.
                    _sbMsg.append(_rscMgr.getString("FAULT_CHECK_WARNING_FOOTER"));
                    _ruleMsg = _sbMsg.toString();
                    return 4;
                }                
                
                _sbMsg.append(_rscMgr.getString("FAULT_CHECK_ERROR_FOOTER"));
                _ruleMsg = _sbMsg.toString();
                return 3;
            }

            // install - since no faults found
            _ruleMsg = _sbMsg.toString();
            // No faults were found, either on the subsystem itself or after filtering. _sbMsg
            // already holds the no-faults text.
            return 2;
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.getMessage(),"FaultsRule.runRule()");
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }
    }

   /**
    *   determines if the remaining faults are SPS faults only, in which case
    *   a warning is reported instead of an error.
    *
    *   @return boolean.
    */
    private boolean _isSPSWarning()
    {
        //
        //  no errors in SPA. SPBerrors, if exists, have already been filtered for a 
        //  condition where only SPS faults exists.
        //
        if(_errSPAString.length() == 0)
            return _spbSPSwarn;
       
        //
        //  no errors in SPB. SPAerrors, if exists, have already been filtered for a 
        //  condition where only SPS faults exists.
        //
        if(_errSPBString.length() == 0)
            return _spaSPSwarn;
        
        //
        //  error strings in both SPs have already been filtered for a single condition
        //  where only SPS faults exist.
        //  therefore, if both sps flags are set, then both SP has
        //  "only SPS faults" error string, and it's safe to only report the SPS
        //  warnings instead of the "unsafe to upgrade" error.
        //
        return _spaSPSwarn && _spbSPSwarn;
    }


    //
    //  check for faults. returns 2 on success, 3 on failure
    //
    private int _getFaults()
    {
        try
        {
            //  gather data needed
            JEV_Subsystem subsystem = _ruleHelper.getSubsystem();
            if (subsystem == null)
            {
                _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
                JNfxLog.ERROR("subsystem null", "FaultsRule._getFaults()");
                return 3;
            }
            
            // When the subsystem reports no fault, the per-SP filtering is skipped entirely.
            _bFaultsFound = subsystem.IsFaulted();
            if (!_bFaultsFound)
            {
                _sbMsg.append(_rscMgr.getString("FAULT_CHECK_NO_FAULTS"));
                return 2;
            }

            _spDevices = _ruleHelper.getSPs();
            if ((_spDevices == null) || (_spDevices.length == 0))
            {
                _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
                JNfxLog.ERROR("spDevices null or empty", "FaultsRule._getFaults()");
                return 3;
            }
            
            // This flag is cleared on each run. It stays false when the management server is new
            // enough to report system disk faults in the status itself.
            _systemDiskFaulted = false;
            // pre-fetch system disk names to avoid duplicate processing
            if (_sysDiskNames == null)
                _initializeSysDiskNames();
            
            // The names are cached after the first successful run and reused later. An empty list
            // is an error, because disk filtering relies on it.
            if ((_sysDiskNames == null) || (_sysDiskNames.size() == 0)) 
            {
                _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
                JNfxLog.ERROR("_sysDiskNames null or empty", "FaultsRule._getFaults()");
                return 3;
            }

            String strSysDiskVer = RuleHelper.getValue(_node, "minMgmtServRevForSysDiskFaults");
            
            if (!_versionManager.IsCimomAtLeastVersion(_subsystemObj, strSysDiskVer))
            {
                // older management server, so get faulted sys disks explicitly
                _systemDiskFaulted = _isSysDiskFaulted();
                // A null list together with a true result is how _isSysDiskFaulted signals that
                // the check itself failed.
                if (_systemDiskFaulted && (_faultedSysDisks == null) )
                {
                    _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
                    JNfxLog.ERROR("Error determining _faultedSysDisks", "FaultsRule._getFaults()");
                    return 3;
                }
            }

            // Index 0 is treated as SP A and index 1 as SP B.
            JEV_SPSubsystem spSubsysA = _spDevices[0].GetSPSubsystem();
            if (spSubsysA == null)
            {
                _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
                JNfxLog.ERROR("GetSPSubsystem() returns null", "FaultsRule._getFaults()");
                return 3;
            }

            _errSPAString = _formFaultString(spSubsysA, true);
            
            // With one SP, the SP B string keeps its existing value and no SP B status is read.
            if(_spDevices.length > 1)
            {
                JEV_SPSubsystem spSubsysB = _spDevices[1].GetSPSubsystem();
                _errSPBString = _formFaultString(spSubsysB, false);
            }

            // The subsystem reported a fault, but everything was filtered away, so the result is
            // treated as no faults.
            if ((_errSPAString.length() == 0) && (_errSPBString.length() == 0))
            {
                _sbMsg.append(_rscMgr.getString("FAULT_CHECK_NO_FAULTS"));
                _bFaultsFound = false;
            }

            return 2;
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception occurred: " + e.toString(), "FaultsRule._getFaults()");
            _sbMsg.append(_rscMgr.getString("INSTALL_RULES_CHECK_EXCEPTION"));
            _ruleMsg = _sbMsg.toString();
            return 3;
        }
    }

    /**
     * forms faulted status string for the given spSubsystem, filtering
     * out SPS Charging and/or Enclosure SPE faults where the only faults
     * on the SP are these filtered faults.
     * @param spSubsystem - the SP to get the fault messages for
     * @param isSpA - true if the SP is SP A
     * @return - a new-line delimited list of faults
     * @throws Exception
     */
    private String _formFaultString(JEV_SPSubsystem spSubsystem, boolean isSpA) throws Exception
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            String []  strList = spSubsystem.GetStatus();
            ArrayList  targetList = null;
            boolean    spaCharging = true;
            boolean    spbCharging = true;

            // With no status at all, one generic fault line is returned. It is non-empty, so it
            // counts as a fault, and the SPS warning flag for this SP is left unchanged.
            if(strList == null)
                return _rscMgr.getString("FAULT_CHECK_UNSPECIFIED_FAULT");


            targetList = new ArrayList();

            JNfxLog.WARNING("Faults from GetStatus: ", "FaultsRule._formFaultString()");
            for (int i = 0; i < strList.length; i++)
            {
                JNfxLog.WARNING("fault string '" + strList[i] + "'", "");
                targetList.add(strList[i]);
            }
            
            spaCharging = _isSPSCharging(SPSA, targetList);
            spbCharging = _isSPSCharging(SPSB, targetList);

            // Charging-type SPS entries are dropped only when at most one side shows them. If both
            // SPS A and SPS B report Faulted, Testing or Not Ready, every SPS entry stays as a
            // fault.
            if (!spaCharging || !spbCharging)
            {
                // remove SPS faults if all SPS are not charging
                _removeSPSCharging(SPSA, targetList);
                _removeSPSCharging(SPSB, targetList);
                // After the SPS entries go, a single remaining line may be the enclosure fault
                // that only they raised. _removeEnclosureFault removes it only if it is that line.
                if (targetList.size() == 1)
                {
                    _removeEnclosureFault(targetList);
                }
            }

            
            //  remove non-system disk faults before building the return string
            _removeDiskFaults( targetList );

            for (int i = 0; i < targetList.size(); i++)  
            {
                sb.append((String)targetList.get(i)).append(SWInstallHelper.strNewLine);
            }
            
            if (_systemDiskFaulted) 
                _mergeSysDiskFaults(sb);
            
            // This must run after the string is built. _isOnlySPSFaulted strips targetList
            // further, and those removals must not change the returned text.
            if (isSpA)
                _spaSPSwarn = _isOnlySPSFaulted(targetList);
            else
                _spbSPSwarn = _isOnlySPSFaulted(targetList);
       
            return sb.toString();
        }
        catch (Exception ex)
        {
            JNfxLog.ERROR("Exception occurred: " + ex.toString(), "FaultsRule._formFaultString()");
            throw ex;
        }
    }

    
    /**
     * determines if the only fault is SPS Faulted.
     * uses the _systemDiskFaulted instance variable
     * to determine if SPE has Faulted Disks.
     * if already set, no need to use the incoming faultList
     * because the answer is "no" regardless of contents
     * of the faultList.
     * @param faultList, must be sanitized before passed in.
     * @return boolean
     */
    private boolean _isOnlySPSFaulted(ArrayList faultList)
    {
        // A faulted system disk never counts as SPS-only. The disk names are merged into the
        // string, not into the list, so the list alone would miss them.
        if (_systemDiskFaulted)
        {
            return false;
        }
        
        // This also removes Power A and Power B lines of any status, not just charging ones.
        boolean spsFaultsRemoved = _removeAllSPSFaults(faultList);
        
        
        // if SPS faults were removed and at most the enclosure fault remains
        if ((faultList.size() <= 1) && spsFaultsRemoved)
        {
            // At most one line is left here. It counts as SPS-only when that line is the enclosure
            // fault, or when nothing is left at all.
            _removeEnclosureFault(faultList);
            return faultList.isEmpty();
        }

        return false;
    
    }
    
    
    private boolean _removeAllSPSFaults(ArrayList faultList)
    {
        String          s = null;
        boolean         matchFound = false;
        
        //
        //  does fault list contain one of the 4 types of SPS faults
        //  if so, remove them
        //
        for (int i = faultList.size()-1; i >= 0 ; --i)
        {
            s = (String) faultList.get(i);
            if (s.indexOf(SPSA) != -1 || 
                s.indexOf(SPSB) != -1 || 
                s.indexOf(POWERA) != -1 || 
                s.indexOf(POWERB) != -1)
            {
                // Removing at i does not shift the entries still to be visited, because the loop
                // runs from the end.
                faultList.remove(i);
                matchFound = true;
            }  
        }
        return matchFound;
    }
    
    
    /**
     * merge Faulted disks with any other faulted disks
     * @param sb - StringBuilder
     *             merge faulted disks into already existing list
     */
    private void _mergeSysDiskFaults(StringBuilder sb)
    {
        String faultedDisk = null;
        String faultStr = null;
        // no other faults: start with the enclosure fault line
        if (sb.length() == 0)
        {
            // When nothing else was reported, the SPE enclosure line is written first, so the disk
            // lines appear under an enclosure heading.
            sb.append(ENCLOSUREFAULT1).append(SWInstallHelper.strNewLine);
            for (int i = 0; i < _faultedSysDisks.size(); i++)
            {
                faultedDisk = (String)_faultedSysDisks.get(i);
                sb.append(faultedDisk).append(FAULTED_SUFFIX).append(
                            SWInstallHelper.strNewLine);
            }
            return;
        }
        
        for (int i = 0; i < _faultedSysDisks.size(); i++)
        {
            faultedDisk = (String)_faultedSysDisks.get(i);
            // A disk already named anywhere in the text is not added again.
            if ((sb.indexOf(faultedDisk)) == -1)
                sb.append(faultedDisk).append(FAULTED_SUFFIX).append(
                                SWInstallHelper.strNewLine);
        }
        return;

    }
    
    /**
     * remove non-system disks from the supplied fault list
     * @param faultList  the list of faults to purge of non-system disks
     *                   Buses with only non-system disk faults return
     *                   these faults with just the bus string alone.
     */
    private void _removeDiskFaults(ArrayList faultList)
    {
        if (faultList.isEmpty())
            return;
        
        String fault;
        // as we go through the faults, if disks faults found to exists that don't
        // match system disk string, save the disk's corresponding faulted bus
        // so that the bus string, if it exists, can be removed too if and
        // only if all individual disk faults for that bus can be successfully
        // removed.
        ArrayList faultedEncIDs = new ArrayList();
        
        // The index moves only when an entry is kept. After a removal the next entry slides into
        // position i, so i must stay where it is.
        for (int i = 0; i < faultList.size(); )
        {
            fault = (String)faultList.get(i);
            if (fault.indexOf(DISK) == -1)
            {
                // non-disk fault, leave alone
                i++;
                continue;
            }
            
            // check for system disk
            boolean isSysDiskFlt = false;
            for (int j = 0; j < _sysDiskNames.size(); j++)
            {
                // The quoted name is matched literally, and the lookahead stops it matching a
                // longer disk number. With a system disk name of "Bus 0 Enclosure 0 Disk 1", the
                // line "Bus 0 Enclosure 0 Disk 1 : Faulted" matches, but "Bus 0 Enclosure 0 Disk
                // 12 : Faulted" does not.
                if (java.util.regex.Pattern.compile(java.util.regex.Pattern.quote((String)_sysDiskNames.get(j)) + "(?!\\d)").matcher(fault).find())
                {
                    isSysDiskFlt = true;
                    // A system disk line is kept and stepped over. The break stops further name
                    // checks from advancing i a second time.
                    i++;
                    break;
                }
            }
            
            if (!isSysDiskFlt)
            {
                // store for possible removal of corresponding Enclosure fault
                String enclosureId = _getEnclosureID(fault);
                // _getEnclosureID cuts the line at "Disk". The check at the top of the loop
                // guarantees every line reaching here contains it. Each enclosure is stored once,
                // so its enclosure line is considered for removal at most once.
                _storeFaultedEncID(faultedEncIDs, enclosureId);
                
                // if non-system disk fault, remove
                faultList.remove(i);
            }
        }

        SubsystemInfo info = new SubsystemInfo();
        //
        // piranha has only one disk enclosure, so only a single
        // enclosure fault is removed for these systems.
        //
        if(info.isPiranhaSubsys(_subsystemObj))
        {
            // if only target has faulted system disk(s) and no other faults
            if (faultList.size() == 1 && !_systemDiskFaulted)
            {
                // Only one enclosure fault is removed here, and only when it is the sole line left
                // and no system disk is faulted.
                _removeEnclosureFault(faultList);
            }
            
            // SIW doesn't support Piranha with more than one cabinet. 
            // if there is more than one cabinet, log an error.
            _checkPiranhaCabinets();
            return;
        }
        
        //
        // proceed with removing enclosure fault lines if matching disk faults removed above
        //
        _removeEnclosureFaults(faultList, faultedEncIDs);
        
    }
    
    /**
     * logs an error for Piranha if there is more than one cabinet.
     * SIW doesn't support Piranha with more than one cabinet.
     */
    private void _checkPiranhaCabinets()
    {
        // This only logs. The fault check carries on whatever the cabinet count.
        try {
            // Error if there is more than one cabinet
            if (_ruleHelper.getSubsystem().NumberOfCabinets() > 1l) {
                JNfxLog.ERROR("SIW does not support AX systems with multiple disk enclosures",
                        "FaultsRule._checkPiranhaCabinets()");
            } 
        } catch (Exception e) {
            JNfxLog.ERROR("Exception Occured: " + e.toString(), "FaultsRule._checkPiranhaCabinets()");
        }
    }
    
    /**
     * store faulted enclosure id to be used later on removal
     * of corresponding enclosure fault.
     * @param faultedEncIDs the Faulted Enclosures list
     * @param encID the encID 
     */
    private void _storeFaultedEncID(ArrayList faultedEncIDs, String encID)
    {
        if ((faultedEncIDs.indexOf(encID)) == -1)
            faultedEncIDs.add(encID);
    }
    
    /**
     * gets enclosure ID from a disk fault
     * @return String containing enclosure ID
     */
    private String _getEnclosureID(String diskFaultStr)
    {
        // disk fault lines look like
        //
        //  Bus 2 Enclosure 0 Disk 1 : Faulted
        //
        // so just look for "Disk".  everything before that is enclosure ID
    
        return diskFaultStr.substring(0, diskFaultStr.indexOf(DISK));
    }
 
    /**
     * remove all stand-alone enclosure faults where disk faults existed
     * and have been removed.  if a bus ALONE has faults, return these
     * bus faults as is.
     */
    private void _removeEnclosureFaults( ArrayList faultList, ArrayList faultedEncIDs )
    {
        for (int i = 0; i < faultedEncIDs.size(); i++)
        {
            // The stored ID keeps the space before "Disk". "Bus 2 Enclosure 0 Disk 1 : Faulted"
            // gives "Bus 2 Enclosure 0 ", and the lookup then finds the exact entry "Bus 2
            // Enclosure 0 : Faulted".
            String encID = (String) faultedEncIDs.get(i);

            // find this encID in main fault list
            int beginIdx = faultList.indexOf(encID + FAULTED_SUFFIX);
            int endIdx = beginIdx;

            // no enclosure fault line for this encID
            if (beginIdx == -1)
                continue;

            // scan for disk faults associated with this encID
            for (int idx = beginIdx + 1; idx < faultList.size(); idx++)
            {
                // Only lines after the enclosure line are scanned. If no later line starts with
                // the same ID, endIdx stays at beginIdx and the enclosure line is dropped as left
                // over from removed disk faults.
                if (((String)faultList.get(idx)).startsWith(encID))
                    endIdx = idx;
            }

            // if no individual disk faults remain, remove the enclosure fault
            if (beginIdx == endIdx)
                faultList.remove(beginIdx);
        }
    }
    
    /**
     * remove instance of enclosure fault from array list
     * @param faultList the fault list
     * only the first entry in the list is checked
     * against either of the two enclosure fault strings
     * and removed if it matches.
     */
    private void _removeEnclosureFault( ArrayList faultList )
    {
        if ( faultList.isEmpty() )
            return;
        
        // Only the first entry is examined. An enclosure fault line anywhere else is left in
        // place.
        String str = (String)(faultList.get( 0 ));
        int ndx = str.indexOf(ENCLOSUREFAULT1);
        
        if ( ndx == -1 )
            ndx = str.indexOf(ENCLOSUREFAULT2);
        
        if (ndx != -1)
        {
            JNfxLog.WARNING("removing fault string '" + faultList.get( 0 ) + "'", "");
            faultList.remove( 0 );
        }
    }
    
    /**
     * remove SPS Charging from error string
     * @param spsSide  a string containing SPS A or SPS B
     * @param faultList the array list to search
     */
    private void _removeSPSCharging(String spsSide, ArrayList faultList)
    {
        if ( faultList.isEmpty() )
            return;

        // The loop runs backward so that a removal at i leaves lower indices unchanged.
        for (int i = faultList.size() - 1; i >= 0; i--)
        {
            if (((String) (faultList.get(i))).indexOf( spsSide ) != -1)
            {
                _removeIfSPSCharging(faultList, i);
            }
        }
    }

    /**
     * helper member fn for _removeSPSCharging to remove fault entry at given index if it is a SPS
     * Charging fault
     * @param faultList
     * @param i
     */
    private void _removeIfSPSCharging( ArrayList faultList, int i )
    {
        if (_isChargingString((String) (faultList.get(i))))
        {
            JNfxLog.WARNING("removing fault string '" + faultList.get( i ) + "'", "");
            faultList.remove(i);
        }
    }


    /**
     * is SPS Charging - returns true if the given fault list contains some status that 
     * means SPS Charging
     * @param spsSide - a string containing the SPS A or SPS B
     * @param faultList - the fault list to search
     * @return - boolean true if found the SPS Charging fault
     */
    private boolean _isSPSCharging(String spsSide, ArrayList faultList)
    {
        if ( faultList.isEmpty() )
            return false;

        for (int i = 0; i < faultList.size(); i++)
        {
            String  str = (String)(faultList.get( i ));

            // The side must be checked too. "Faulted" alone matches every faulted line, disks
            // included.
            if (   (str.indexOf( spsSide ) != -1) &&
                   _isChargingString( str )
                )
            {
                return true;
            }
        }
        return false;
    }


    /**
     * check for SPS Faulted Strings for known SPS Charging messages
     * @param str  normally a Faulted Status string whose SPS status we 
     *    want to determine if Charging
     * @return  boolean true if the string contains Faulted, Testing or "Not Ready"
     */
    private boolean _isChargingString(String str)
    {
       // Any line containing "Faulted", "Testing" or "Not Ready" counts. Callers limit this to
       // lines that name an SPS side.
       if (str.indexOf(FAULTED) != -1)
            return true;

       if (str.indexOf(TESTING) != -1)
           return true;
       
       if (str.indexOf(NOTREADY) != -1)
            return true;
      
        return false;
    }

    /**
     * check if at least one system disk is faulted
     * @return boolean true if at least one is faulted
     */
    private boolean _isSysDiskFaulted()
    {
        boolean sysDiskFaulted = false;
        // The list is rebuilt on every call, so only the disks from this call are merged.
        _faultedSysDisks = new ArrayList();
        try
        {
            ArrayList sysDisks = _getSysDisks();
            JEV_DiskDevice diskDevice;
            boolean faulted;
            for (int i = 0; i < sysDisks.size(); i++)
            {
                diskDevice = (JEV_DiskDevice)sysDisks.get(i);
                // An empty or removed system disk slot counts the same as a faulted disk.
                faulted = diskDevice.IsFaulted() ||
                          diskDevice.IsEmpty()   ||
                          diskDevice.IsRemoved();
                if (faulted)
                {
                    sysDiskFaulted = true;
                    _faultedSysDisks.add(diskDevice.Name());
                }
            }
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception Occured " + e.toString(), "FaultsRule._isSysDiskFaulted()");
            // A null list with a true result forces the caller to fail the rule. A null from
            // _getSysDisks also ends up here through the exception.
            _faultedSysDisks = null; // set to force upper layer to catch the error condition
            sysDiskFaulted = true;
            
        }
        return sysDiskFaulted;
    }
    
    /**
     * get system disks - either from array, if the management server
     * supports it, else from config xml file
     * @return - an arraylist of system disks
     */
    private ArrayList _getSysDisks()
    {
        String strSysDiskSupportVer = RuleHelper.getValue(_node, "sysDiskSupportVersion");
        ArrayList sysDisks;
        
        if (_versionManager.IsCimomAtLeastVersion(_subsystemObj, strSysDiskSupportVer))
            sysDisks = _getSysDisksFromArray();
        else
            sysDisks = _getSysDisksFromXML();
        
        return sysDisks;
    }
    
    /**
     * get system disks from array
     * @return - an arraylist of JEV_DiskDevices corresponding to system disks
     */
    private ArrayList  _getSysDisksFromArray()
    {
        ArrayList retList = new ArrayList();
        try
        {
            JEV_DiskDevice[] allDisks;
            // Vault drives count as system disks only on an HA system with write cache enabled.
            boolean includeVault = false;
            
            // write cache is only checked when not non-HA
            if (!_spSubsystem.IsNonHA())
            {
                // if write cache enabled, include vault drives
                if (_spSubsystem.WriteCacheEnable())
                    includeVault = true;
            }
            
            allDisks = _spSubsystem.GetAllDisks();
            for (int i = 0; i < allDisks.length; i++)
            {
                if (allDisks[i].IsSystemDrive())
                    retList.add(allDisks[i]);
                else if (includeVault && allDisks[i].IsVaultDrive())
                    retList.add(allDisks[i]);
            }
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception Occured " + e.toString(), "FaultsRule._getSysDisksFromArray()");
            retList = null;
        }
        
        return retList;
    }
    
    /**
     * get system disks from config xml file
     * @return - an arraylist of system JEV_DiskDevices
     */
    private ArrayList  _getSysDisksFromXML()
    {
        ArrayList retList = new ArrayList();
        ArrayList sysDiskList;
        try
        {
            // Matched names are removed, so each name is used once, and the scan stops early once
            // all names are found.
            sysDiskList = _getSysDiskNamesFromXML();
            JEV_DiskDevice[] allDisks = _spSubsystem.GetAllDisks();
            
            // match the system disk names from the config XML file
            // against the array's disks, until all names are found
            for (int i = 0; i < allDisks.length
                            && sysDiskList.size() > 0; i++)
            {
                int idx = sysDiskList.indexOf(allDisks[i].Name());
                if (idx != -1)
                {
                    retList.add(allDisks[i]);
                    // This removes from the list returned by _getSysDiskNamesFromXML.
                    sysDiskList.remove(idx);
                }
            }
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception Occured " + e.toString(), "FaultsRule._getSysDisksFromXML()");
            retList = null;
        }
        
        return retList;
    }
    
    /**
     * init the system disk names instance variable
     */
    private void _initializeSysDiskNames()
    {
        // The result is kept in _sysDiskNames and reused on later runs, even if the SP count
        // changes.
        _sysDiskNames = _getSysDiskNames();
    }
    
    /**
     * get system disk names - either from array, if the management server
     * supports it, else from config xml file
     * @return - an arraylist of system disk names
     */
    private ArrayList _getSysDiskNames()
    {
        String strSysDiskSupportVer = RuleHelper.getValue(_node, "sysDiskSupportVersion");
        ArrayList retList;
        
        if (_versionManager.IsCimomAtLeastVersion(_subsystemObj, strSysDiskSupportVer))
            retList = _getSysDiskNamesFromArray();
        else
            retList = _getSysDiskNamesFromXML();
        
        return retList;
    }
    
    /**
     * get system disk names from array
     * @return - an arraylist of system disk names
     */
    private ArrayList  _getSysDiskNamesFromArray()
    {
        ArrayList retList;
        ArrayList  sysDisks = _getSysDisksFromArray();
        
        if (sysDisks == null)
            return null;
        
        retList = new ArrayList();
        try
        {
            for (int i = 0; i < sysDisks.size(); i++)
                retList.add(((JEV_DiskDevice)sysDisks.get(i)).Name());
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception Occured " + e.toString(), "FaultsRule._getSysDiskNamesFromArray()");
            retList = null;
        }
        
        return retList;
    }
    
    /**
     * get system disk names from config xml file
     * @return - an arraylist of system disk names
     */
    private ArrayList _getSysDiskNamesFromXML()
    {
        ArrayList retList = null;
        ArrayList vaultArray;
        try
        {
            ArrayList spaSysDiskArray = RuleHelper.getTokenList(_node, 
                            "SPAsystemDisks");
            ArrayList spbSysDiskArray = RuleHelper.getTokenList(_node,
                            "SPBsystemDisks");
            
            // With one SP, a DeviceSuffix of 1 selects the SP A disk names, and any other value
            // selects SP B.
            if (_spDevices.length == 1)
            {
                // Single SP install. provide only for SP being updated if gathering system disks
                if (_spDevices[0].DeviceSuffix() == 1L)
                    retList = spaSysDiskArray;
                else
                    retList = spbSysDiskArray;
            }
            else
            {
                // both SPs in the system are being updated so get both SP system disks,
                // plus the vault disks ONLY if write cache is enabled.
                vaultArray = RuleHelper.getTokenList(_node, "vaultDisks");
                // The SP B names are appended into the SP A token list, which then becomes the
                // result.
                spaSysDiskArray.addAll(spbSysDiskArray);
                retList = spaSysDiskArray;
                
                // write cache is only checked when not non-HA
                if (!_spSubsystem.IsNonHA())
                {
                    // Vault disks are added only on an HA system with write cache enabled.
                    if (_spSubsystem.WriteCacheEnable())
                    {
                        // only add vault disks if they exist
                        if (vaultArray != null)
                            retList.addAll(vaultArray);
                    }
                }
            }
        }
        catch (Exception e)
        {
            JNfxLog.ERROR("Exception Occured " + e.toString(), "FaultsRule._getSysDiskNamesFromXML()");
            retList = null;
        }
        
        return retList;
        
    }

    /**
     * Determines if a driver enabler package is being installed.
     *
     *@return true if Drive Enabler selected
     */
    private boolean _isDriveEnablerSelected()
    {
        Vector packageList = _ruleHelper.getUserSelectedPackageList();
        if (packageList.isEmpty())
        {
            JNfxLog.ERROR("There are no selected packages", "FaultsRule._isDriveEnablerSelected()");
            return false;
        }

        Iterator iter = packageList.iterator();
        while (iter.hasNext())
        {
            INaviObject jiNaviObjSelectedPackage = (INaviObject)iter.next();
            try {
                String displayName = JEV_NDUSoftwarePackageFactory.Create(jiNaviObjSelectedPackage).Name();
                // A package counts as a drive enabler when its trimmed name ends in "drives".
                if (displayName.trim().endsWith(DRIVES_ENABLER)) {
                    return true;
                }
            } catch (Exception e) {
                // A package whose name cannot be read is skipped, and the search continues.
                JNfxLog.ERROR("Exception getting package name: " + e, "FaultsRule._isDriveEnablerSelected()");
            }
        } // while
        return false;
    } 

    public String getRuleMsg()
    {
        return _ruleMsg;
    }

    public boolean isRuleValid(RuleMgr ruleMgr, Node node)
    {
        // This sets _ruleHelper, so the validity check can run before runRule.
        _ruleHelper = ruleMgr.getRuleHelper();
        return RuleUtilities.getInstance(_ruleHelper).isRuleValid(node);
    }
}
