package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_DiskDevice;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.text.MessageFormat;

import org.w3c.dom.Node;

/**
 *      I/O Rate rule
 */

public class IORateRule implements IRule
{
    // Constants
    private static final int      ONE_SECOND                     = 1000;

    // Instance data
    private RuleHelper            _ruleHelper                    = null;
    private RulesRscMgr           _rscMgr                        = null;
    private Node                  _node                          = null;
    private boolean[]             _enabledStats                  =
    { false, false };
    private String                _ruleMsg                       = null;

    public IORateRule()
    {
    }

    /**
     * Returns 2 on pass, 3 on failure or error. Once stats are enabled, every exit path calls
     * disableStats, so the array is not left collecting statistics.
     */
    public int runRule(RuleMgr ruleMgr, Node ruleNode)
    {
        _ruleHelper = ruleMgr.getRuleHelper();
        _node = ruleNode;
        _rscMgr = _ruleHelper.getSIWRulesRscMgr();

        //
        // Set the default message.
        //
        
        _ruleMsg = _rscMgr.getString("IO_RATE_INTERNAL_ERROR");
        
        //
        // Enable stats on both SPs
        // --> short circuit if stats cannot be enabled on both SPs
        //

        if ( ! _enableStats()) { return 3; }

        //
        //      Get the system disks (the ones to check the IORate for)
        //

        JEV_DiskDevice[] diskDevices = _getSystemDisks();
        // Stats are already on at this point, so each early return turns them off first.
        if (diskDevices == null)
        {
            _ruleHelper.disableStats();
            return 3;
        }

        //
        // Get the initial IO stats for the disks.
        //

        IOStats[] startIOStats = _getIOStats(diskDevices);
        if (startIOStats == null)
        {
            _ruleHelper.disableStats();
            return 3;
        }

        //
        // Allow time to gather stats
        //

        if ( ! _waitForStatCollection())
        {
            _ruleHelper.disableStats();            
            return 3;
        }

        //
        // Collect the second set of stats.
        //

        IOStats[] endIOStats = _getIOStats(diskDevices);
        if (endIOStats == null)
        {
            _ruleHelper.disableStats();            
            return 3;
        }

        // Both samples are already stored, so stats can be turned off before the rate is
        // evaluated.
        _ruleHelper.disableStats();
        
        //
        // See if the IO rate is ok.
        //

        if (_isIORateAcceptable(startIOStats, endIOStats))
        {
            return 2;
        }

        return 3;
    }

  public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode)
  {
    // This also sets _ruleHelper as a side effect.
    _ruleHelper = ruleMgr .getRuleHelper();
    RuleUtilities ruleUtilities = RuleUtilities.getInstance(_ruleHelper);

    return ruleUtilities.isRuleValid(ruleNode);
  }


    /**
     *      Enable stats on both SPs.
     */
    private boolean _enableStats()
    {
        //
        // Enable stats on both SPs
        //

        boolean[] ret = _ruleHelper.enableStats();
        // A null or empty result counts as failure, and disableStats is not called on this path.
        if (ret == null || ret.length == 0) { return false; }

        //
        // Check to make sure that the array didn't return false for either SP.
        // If it returned false for either SP, disable stats again.
        //

        for ( int i = 0; i < ret.length; i++ )
        {
            if ( ! ret[i] )
            {
                // Index 0 is reported as SPA and any other index as SPB. Only the first SP that
                // fails is named. Stats are disabled so that the SP that did enable them is not
                // left on.
                if (i==0)
                {
                    _ruleMsg = _rscMgr.getString("IO_RATE_CANNOT_ENABLE_STATS_SPA");                    
                    _ruleHelper.disableStats();
                }
                else
                {
                    _ruleMsg = _rscMgr.getString("IO_RATE_CANNOT_ENABLE_STATS_SPB");
                    _ruleHelper.disableStats();
                }
                return false;
            }
        }

        return true;
    }

    /**
     *      Gets the system disks from the rule node in the XML file.
     */
    private JEV_DiskDevice[] _getSystemDisks()
    {
        // The value is a comma-separated list of disk names. Blanks around entries are trimmed,
        // and names are matched case-insensitively.
        String systemDiskList = RuleHelper.getValue(_node, "systemDisks");

        if (systemDiskList == null || systemDiskList.length() == 0)
        {
            JNfxLog.ERROR(
                    "Cannot get the systemDisks for I/O Rate rule",
                    "IORateRule._getSystemDisks()");
            return null;
        }

        String[] systemDisks = systemDiskList.split(",");
        for (int i = 0; i < systemDisks.length; i++)
        // trim blanks from the entries
        {
            systemDisks[i] = systemDisks[i].trim();
        }

        int numEntries = 0;

        // The array is sized to the listed names and filled in GetAllDisks order, not list order.
        // A name listed twice fills two slots with the same disk.
        JEV_DiskDevice[] systemDiskDevices =
            new JEV_DiskDevice[systemDisks.length];

        try
        {
            JEV_Subsystem subsystem = _ruleHelper.getSubsystem();
            if (subsystem == null)
            {
                JNfxLog.ERROR("Subsystem is null", "IORateRule._getSystemDisks()");
                return null;
            }

            JEV_DiskDevice[] allDiskDevices = subsystem.GetAllDisks();
            if (allDiskDevices == null || allDiskDevices.length == 0)
            {
                JNfxLog.ERROR("Cannot get diskDevices", "IORateRule._getSystemDisks()");
                return null;
            }

            for (int j = 0; j < allDiskDevices.length; j++)
            {
                String knownName = allDiskDevices[j].Name();
                for (int k = 0; k < systemDisks.length; k++)
                {
                    if (knownName.equalsIgnoreCase(systemDisks[k]))
                    // compare name
                    {
                        // A removed system disk fails the rule at once, and the message names that
                        // disk.
                        if (allDiskDevices[j].IsRemoved())
                        // make sure system disk is not removed
                        {
                            _ruleMsg =
                                _rscMgr.getString("IO_RATE_SYSTEM_DISK_REMOVED")
                                    + knownName + "\n";
                            return null;
                        }

                        systemDiskDevices[numEntries++] = allDiskDevices[j];
                        // Returns as soon as every slot is filled, without looking at the
                        // remaining disks.
                        if (numEntries == systemDisks.length)
                        // bail out if we have all the matching disks
                        {
                            return systemDiskDevices;
                        }
                    }
                }
            }
            // *** We get here if we didn't find all the system disks, so save a list of
            // system disks that were not found.
            _ruleMsg = null;
            // This is reached only when some listed names had no match. Each unmatched name goes
            // on its own line, and the method still returns null.
            for (int i = 0; i < systemDisks.length; i++)
            {
                boolean foundSystemDisk = false;
                for (int j = 0; j < numEntries; j++)
                {
                    String diskDeviceName = systemDiskDevices[j].Name();
                    if (systemDisks[i].equalsIgnoreCase(diskDeviceName))
                    {
                        foundSystemDisk = true;
                        break;
                    }
                }

                if (! foundSystemDisk)
                {
                    String diskDeviceNotFound =
                        _rscMgr.getString("IO_RATE_SYSTMEM_DISK_NOT_FOUND")
                            + " " + systemDisks[i] + "\n";
                    _ruleMsg =
                        (_ruleMsg == null) ? diskDeviceNotFound : _ruleMsg
                            + diskDeviceNotFound;
                }
            }

        }

        catch (Exception e)
        {
            // _ruleMsg keeps whatever was set before the exception, normally the internal-error
            // default.
            JNfxLog.ERROR(
                    "Exception from GetAllDisks or getting disk name: "
                            + e.toString(), "IORateRule._getSystemDisks()");
        }

        return null;
    }

    /**
     *      Get the I/O stats for the array.
     */
    private IOStats[] _getIOStats(JEV_DiskDevice[] diskDevices)
    {
        //
        // Force a subsystem poll to make sure we get the latest information
        //

        _ruleHelper.subsystemPoll();

        //
        // We keep the stats in the diskDevices object since we already have it,
        // but we wrap the diskDevice object with IOStats since the diskDevice is
        // a large object and we just need the Name, Reads, Writes and Time from it.
        //

        IOStats[] ioStats = new IOStats[diskDevices.length];
        for (int i = 0; i < diskDevices.length; i++)
        {
            //
            // Get the properties for the disk
            //

            //
            // Reads and writes
            //

            String[] diskDeviceAttributes = { "Name",
                    "Reads", "Writes",
                    "PerformanceTime"};

            JEV_DiskDevice diskDevice = diskDevices[i];
            // Refreshes only the four attributes that IOStats stores.
            diskDevice.refreshProperties(diskDeviceAttributes);

            // A single unreadable disk fails the whole sample. runRule then disables stats and
            // fails.
            try
            {
                //
                // Save the IO stats for the disk.
                //

                ioStats[i] = new IOStats(diskDevice.Name(), diskDevice.Reads(), diskDevice
                        .Writes(), diskDevice.getNaviObject().getPropertyByName("PerformanceTime")
                                .getValue().getAsDouble());
            }
            catch (Exception e)
            {
                JNfxLog.ERROR("Cannot get disk properties: " + e.toString(), "IORateRule._getIOStats()");
                return null;
            }
        }

        return ioStats;
    }

    /**
     *      Waits for the time specified in the node for statistics to be collected.
     */
    private boolean _waitForStatCollection()
    {
        String timePeriodString = RuleHelper.getValue(_node, "statsDuration");
        if (timePeriodString == null || timePeriodString.length() == 0)
        {
            JNfxLog.ERROR("Cannot get the statistics duration for I/O Rate rule",
                    "IORateRule._waitForStatCollection()");
            return false;
        }

        try
        {
            // The duration is in whole seconds. Example: 30 becomes 30,000 ms. Above 2,147,483
            // seconds the int product wraps.
            int timePeriod = Integer.parseInt(timePeriodString);
            if (timePeriod <= 0)
            {
                JNfxLog.ERROR("The statistics duration (" + timePeriod
                        + ") for the I/O Rate rule is invalid",
                        "IORateRule._waitForStatCollection()");
                return false;
            }

            // An InterruptedException or an invalid sleep value is caught below, and false is
            // returned.
            Thread.sleep(timePeriod * ONE_SECOND);
            return true;
        }
        catch (NumberFormatException e)
        {
            JNfxLog
                    .ERROR("Exception while converting the statistics duration ("
                            + timePeriodString + ") to an integer\n",
                            "IORateRule._waitForStatCollection()");
        }
        catch (Exception e)
        {
            JNfxLog.ERROR(
                    "Excetion occurred while waiting for statistics to be gathered: "
                            + e.toString(), "IORateRule._waitForStatCollection()");
        }

        return false;
    }

    /**
     *      Returns whether or not the IO Rate is too high or not.
     */
    private boolean _isIORateAcceptable(IOStats[] startIOStats,
            IOStats[] endIOStats)
    {
        boolean isRateOK = true;

        long maxRate = 0;
        String maxRateString = RuleHelper.getValue(_node, "maxIORate");
        if (maxRateString == null || maxRateString.length() == 0)
        {
            JNfxLog.ERROR("Cannot get the maxIORate for the IORate rule",
                            "IORateRule._isIORateAcceptable()");
            return false;
        }

        try
        {
            // Unlike statsDuration, this value is trimmed before parsing. It is compared against
            // reads plus writes per second.
            maxRate = Integer.parseInt(maxRateString.trim());
        }
        catch (NumberFormatException e)
        {
            JNfxLog
                    .ERROR("Exception converting maxIORate to an integer ("
                            + maxRateString + ") " + e.toString(),
                            "IORateRule._isIORateAcceptable()");
            return false;
        }

        long ioRate = 0;
        StringBuffer stringBuff = new StringBuffer();
        
        // The start and end arrays line up by index because both are built from the same
        // diskDevices array.
        for (int i = 0; i < startIOStats.length; i++)
        {
            ioRate = startIOStats[i].getIORate(endIOStats[i]);
            stringBuff.append("   " + startIOStats[i]._name + ":  " + ioRate + "\n");
            // The comparison is strict, so a rate equal to maxIORate passes. Every disk is still
            // listed with its rate.
            if (ioRate > maxRate)
            {
                isRateOK = false;
            }

        }

        String msgPattern;
        if ( ! isRateOK)
        {
            msgPattern = _rscMgr.getString("IO_RATE_MAX_EXCEEDED");
        }
        else
        {
            msgPattern = _rscMgr.getString("IO_RATE_OK");
        }

        MessageFormat form = new MessageFormat(msgPattern);
        Object[] messageParameters = {maxRateString};        
        // The raw, untrimmed maxIORate text is {0} of the pattern, and the per-disk lines follow.
        _ruleMsg = form.format(messageParameters) + "\n" + stringBuff.toString();

        return isRateOK;
    }

    public String getRuleMsg() { return _ruleMsg; }

    // ********************************************************************************* //
  
    /**
     *      Inner class that we use to store the io stats for each disk.
     */
    private class IOStats
    {  
        private String _name    = null;
        private long   _reads   = 0;
        private long   _writes  = 0;
        private double _seconds = 0;

        public IOStats() {}        
        public IOStats(String name, long reads, long writes, double time)
        {
            _name    = name;
            _reads   = reads;
            _writes  = writes;
            _seconds = time;
        }

        //
        // Returns the IORate for the time between two times that the object 
        // has been initialized.  Returns 0 if no I/O or no time elapsed.
        //
        
        public long getIORate(IOStats endObject)
        {
            long ioRate;
            
            //
            // How many I/O's?
            // Bail out if no I/O
            //
            
            long numIOperiod = ( endObject._reads  - this._reads ) +
                               ( endObject._writes - this._writes);
            
            // No change, or a counter that went down, gives 0, which always passes the limit.
            if (numIOperiod <= 0) { return 0; }
            
            //
            // What is the time period?
            // Bail out if no time period
            //
            
            double timePeriod = endObject._seconds - this._seconds;
            // The time delta is truncated to whole seconds, so a gap under one second gives a rate
            // of 0.
            if ( (long) timePeriod <= 0)  
            { 
                JNfxLog.ERROR("Seconds delta is <= 0", "IOStats.getIORate()");
                return 0;
            }

            //
            // What is the I/O rate?
            //
            
            ioRate = numIOperiod/(long) timePeriod;

            // Example: reads 1000 to 4000 and writes 500 to 2500 give 5000 I/Os. Over 30.9 s,
            // truncated to 30, that is 5000 / 30 = 166 by integer division.
            return ioRate;
        }
    }   
}
