// Stand-in for the Navisphere logger factory: hands out the stand-in core loggers.
package com.emc.navisphere.logging;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;

public class LoggerFactory
{
    public static IFxCoreLogger getCoreLogger(Object owner)
    {
        return FxCoreLogManager.getCoreLogger(owner);
    }
}
