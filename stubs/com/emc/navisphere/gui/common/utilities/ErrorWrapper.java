// Stand-in for the Navisphere error wrapper: reads the outcome of a method from the error object it answered.
package com.emc.navisphere.gui.common.utilities;

import com.emc.navisphere.commapi.interfaces.INaviValue;

public class ErrorWrapper
{
    private final INaviValue _error;

    public ErrorWrapper(INaviValue error)
    {
        _error = error;
    }

    public boolean getSuccess()
    {
        return Boolean.parseBoolean(_error.getAsObject().getPropertyByName("Success").getValue().getAsString());
    }
}
