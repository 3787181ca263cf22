// Stand-in for the core logger interface of the management framework.
package com.emc.core.logging;

public interface IFxCoreLogger
{
    void debug(String msg);

    void warning(String msg);

    void error(String msg);

    void exception(Throwable e);

    void exception(String msg, Throwable e);
}
