package com.emc.navisphere.gui.plugins.siw.ndushell;

/**
 * The shell of an SP could not answer.
 */
public class NDUShellException extends Exception
{
    public NDUShellException(String msg)
    {
        // The message is shown to the caller as is.
        super(msg);
    }
}
