// Stand-in for the Navisphere message box: prints the message on the console.
package com.emc.navisphere.gui.common.utilities;

public class JNfxMessageBox
{
    public static void showMessage(String msg, String title)
    {
        System.out.println(title + ": " + msg);
    }
}
