// Stand-in for the core log manager of the management framework: its loggers write to stderr.
package com.emc.core.logging;

public class FxCoreLogManager
{
    private static final FxCoreLogManager _instance = new FxCoreLogManager();

    public static FxCoreLogManager getInstance()
    {
        return _instance;
    }

    /** A logger named after its owner: a name, a class or an object of that class. */
    public static IFxCoreLogger getCoreLogger(Object owner)
    {
        final String name = (owner instanceof String) ? (String)owner
                : (owner instanceof Class) ? ((Class)owner).getName() : owner.getClass().getName();
        return new IFxCoreLogger() {
            public void debug(String msg) { _write("DEBUG", msg); }
            public void warning(String msg) { _write("WARNING", msg); }
            public void error(String msg) { _write("ERROR", msg); }
            public void exception(Throwable e) { _write("EXCEPTION", e.toString()); }
            public void exception(String msg, Throwable e) { _write("EXCEPTION", msg + ": " + e); }

            private void _write(String level, String msg)
            {
                System.err.println(level + " [" + name + "] " + msg);
            }
        };
    }
}
