/*
 * Fails the health check when LUNs reported as trespassed are also in the file side's disk list.
 * checkHealth gets the trespassed LUNs from NDUHelper and indexes them by lunId. It then runs
 * nas_disk over the control station connection to list each disk's SymmDev and SymmID, and keeps
 * the LUNs whose ID matches a SymmDev. Matches become HTML table rows passed to
 * prepareFailingMessages, and the method returns 3; no trespassed LUNs, or no matches, give the
 * passed message and 2.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.utilities.NDUHelper;
import com.emc.navisphere.gui.plugins.utilities.TrespassedLunInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HCNoTrespassedFileLuns extends HCControlStationRule
{
    @Override
    protected String getId() 
    {
        return "HCNoTrespassedFileLuns";
    }

    @Override    
    protected String getTitle()
    {
        return rulesRscMgr.getString("CS_NO_TRESPASSED_FILE_LUNS_HC_TITLE");
    }

    @Override
    protected int checkHealth() throws Exception 
    {
        Vector trespassedLuns = new NDUHelper().getTrespassedLuns(ruleMgr.getSubsystemObj());
        if (trespassedLuns.isEmpty())
        {
            ruleMsg = rulesRscMgr.getString("CS_NO_TRESPASSED_FILE_LUNS_HC_PASSED");            
            return 2;
        }
        else
        {
            // If two entries share a lunId, the later one replaces the earlier one.
            Map<Long, TrespassedLunInfo> lunMap = new HashMap<Long, TrespassedLunInfo>();
            for (TrespassedLunInfo each : (Vector<TrespassedLunInfo>)trespassedLuns)
            {
                lunMap.put(each.lunId, each);
            }
            
            List<TrespassedLunInfo> foundLuns = new ArrayList<TrespassedLunInfo>();
            Map<Long, String> lunIdToStorageNameMap = new HashMap<Long, String>();
            String cmd = "export NAS_DB=/nas; /nas/bin/nas_disk -query:* -fields:SymmDev,SymmID -format:\"%s,%s\\n\"";                      
            
            CmdResult result = RuleUtilities.executeCommand(cutConnectionService, mergedScope, cmd);            
            // A non-zero exit code throws rather than returning a result, so a failed command is
            // never read as a pass.
            if (0 != result.returnCode)
                throw new Exception("Failed to execute command: " + cmd);
            for (String line : result.stdOut)            
            {
                if (!line.isEmpty())
                {
                    // Each line is expected as "SymmDev,SymmID" per the -format option; SymmDev is
                    // hex, so "1A" parses to 26 and matches the LUN with lunId 26, whose storage
                    // name then comes from the second token.
                    String[] lineTokens = line.split(",");
                    long symmDevHexLunId = Long.parseLong(lineTokens[0], 16);
                    TrespassedLunInfo foundLun = lunMap.get(symmDevHexLunId);
                    if (foundLun != null)
                    {
                        foundLuns.add(foundLun);                        
                        lunIdToStorageNameMap.put(symmDevHexLunId, lineTokens[1]);
                    }                
                }
            }
            
            if (!foundLuns.isEmpty())
            {
                StringBuilder sb = new StringBuilder("<tr align=\"center\"><td>LUN Name</td><td>Storage Name</td></tr>");
                // The lookup key is the LUN's own lunId, which was stored in the map above only
                // for matched LUNs.
                for (TrespassedLunInfo each : foundLuns)
                    sb.append("<tr><td>").append(each.strLunNum).append("</td>").append("<td>")
                          .append(lunIdToStorageNameMap.get(each.lunId)).append("</td></tr>");

                prepareFailingMessages("CS_NO_TRESPASSED_FILE_LUNS_HC_HAS_TRESPASSED_LUNS", sb);
                return 3;
            }
            else
            {
                ruleMsg = rulesRscMgr.getString("CS_NO_TRESPASSED_FILE_LUNS_HC_PASSED");            
                return 2;                
            }
        }                                 
    }
}
