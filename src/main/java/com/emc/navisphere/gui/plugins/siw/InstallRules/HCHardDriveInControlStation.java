/*
 * Control Station check for the internal hard drive, supplying the id, title and checkHealth hooks
 * of HCControlStationRule. checkHealth passes at once for an EMBEDDED SYMMETRIX configuration,
 * fails when /dev/hda is absent, and otherwise passes only on smartctl's PASSED self-assessment
 * line.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;

public class HCHardDriveInControlStation extends HCControlStationRule
{
    @Override
    protected String getId()
    {
        return "HCHardDriveInControlStation";
    }

    @Override
    protected String getTitle()
    {
        return rulesRscMgr.getString("CS_HARD_DRIVE_IN_CONTROL_STATION_HC_TITLE");
    }

    @Override
    protected int checkHealth() throws Exception
    {
        // check if EMBEDDED is configured
        String t2cab = "${NAS_DB}/sbin/t2cab";
        if (RuleUtilities.checkCommandOutput(cutConnectionService, mergedScope, t2cab, "EMBEDDED SYMMETRIX")) {
            ruleMsg = rulesRscMgr.getString("CS_HARD_DRIVE_IN_CONTROL_STATION_HC_EMBEDDED_SYMMETRIX");
            return 2;
        }

        // check if /dev/hda is available
        String check_hda = "test -e /dev/hda && echo y || echo n";
        // The test prints y or n, so a match on n means the device is missing and SMART is never
        // queried.
        if (RuleUtilities.checkCommandOutput(cutConnectionService, mergedScope, check_hda, "n")) {
            prepareFailingMessages("CS_HARD_DRIVE_IN_CONTROL_STATION_HC_NO_HDA_AVAILABLE");
            return 3;
        }

        // verify health status of the HDA
        String cmd = "sudo /usr/sbin/smartctl -H /dev/hda";
        // Any other smartctl result falls through to the defective-drive message and code 3.
        String hdaMsg = "SMART overall-health self-assessment test result: PASSED";

        if (RuleUtilities.checkCommandOutput(cutConnectionService, mergedScope, cmd, hdaMsg)) {
            ruleMsg = rulesRscMgr.getString("CS_HARD_DRIVE_IN_CONTROL_STATION_HC_PASSED");
            return 2;
        }
        prepareFailingMessages("CS_HARD_DRIVE_IN_CONTROL_STATION_HC_DEFECTIVE_HDA");
        return 3;
    }
}
