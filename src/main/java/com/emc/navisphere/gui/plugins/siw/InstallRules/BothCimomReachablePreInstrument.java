/*
 * A pre-run instrument that waits for the subsystem's CIMOM to be up before a rule runs. It waits
 * up to 10 * 60, which its own log message calls ten minutes. It returns EXCEPTION for a null
 * subsystem, FAILED on timeout and SUCCEED otherwise; postRunRule does nothing and reports UNKOWN.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRuleInstrument;

public class BothCimomReachablePreInstrument implements IRuleInstrument
{
    public InstrumentResult preRunRule(String stepString, INaviObject subSystemObj)
    {

        IFxCoreLogger coreLogger = FxCoreLogManager.getCoreLogger(this);

        // Checked first so the wait call is never given a null subsystem.
        if (subSystemObj == null)
        {
            coreLogger.error("Null subSystemObj is passed in");
            return InstrumentResult.EXCEPTION;
        }


        //Now let's wait for the cimom to come back.

        if(!CIMAPI.waitUtilCimomIsUp(subSystemObj,10 * 60 ))
        {
            coreLogger.error("Not all CIMOM are not back after waiting for 10 minutes. ");
            return InstrumentResult.FAILED;
        }

        coreLogger.debug("All Cimom are back after a wait");
        return InstrumentResult.SUCCEED;
    }

    public InstrumentResult postRunRule(int ruleResult, INaviObject subSystemObj)
    {
        return InstrumentResult.UNKOWN;
    }

    public String getName()
    {
        return "BothCimomReachablePreInstrument";
    }
}
