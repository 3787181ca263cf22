// Stand-in for the software-install helper of the Navisphere GUI plug-ins: the separators of its messages.
package com.emc.navisphere.gui.plugins.utilities;

public class SWInstallHelper
{
    public static final String strNewLine = "\n";
    public static final String strSpace = " ";
    public static final String strComma = ",";
    public static final String strColon = ":";
}
