package com.emc.navisphere.gui.plugins.siw.culham;

import java.util.List;

/**
 * The storage system of a scope as the service wizards see it.
 */
public interface ICulhamScope
{
    /**
     * @return the IP addresses of the storage processors
     */
    List<String> getSpIpAddresses();
}
