// Stand-in for the Navisphere HTTP header group: the headers of a request.
package com.emc.navisphere.commapi.http;

public class JNfxHTTPHeaderGroup
{
}
