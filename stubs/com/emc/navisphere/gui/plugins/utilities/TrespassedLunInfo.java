// Stand-in for the GUI's record of a trespassed LUN.
package com.emc.navisphere.gui.plugins.utilities;

public class TrespassedLunInfo
{
    public long lunId;
    public String strLunNum;

    /** The LUN's current and default owners ("SP A", "SP B"), and the host that sees it and its device there. */
    public String strCurrSP;
    public String strDefaultSP;
    public String strHostName;
    public String strDeviceID;
}
