// Stand-in for a Navisphere CIMOM: one management server of a storage system, at its URL.
package com.emc.navisphere.commapi.services.cimomManager;

import java.net.URL;

public interface ICimom
{
    URL getURL();
}
