// Stand-in for the Windows look and feel, a JDK class only on Windows: never the look and feel here.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

/**
 * Abstract and empty here, unlike the JDK class, which is concrete.
 */
public abstract class WindowsLookAndFeel extends BasicLookAndFeel
{
}
