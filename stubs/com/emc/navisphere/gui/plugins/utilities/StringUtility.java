// Stand-in for the GUI's string utilities.
package com.emc.navisphere.gui.plugins.utilities;

import java.util.Collection;

public class StringUtility
{
    /** The items, in their order, with the separator between each two. */
    public static String join(Collection<String> items, String separator)
    {
        return String.join(separator, items);
    }
}
