// Stand-in for the GUI's record of a trespassed LUN.
package com.emc.navisphere.gui.plugins.utilities;

public class TrespassedLunInfo
{
    public long lunId;
    public String strLunNum;
}
