// Stand-in for the Navisphere HTTP response: a status and a body.
package com.emc.navisphere.commapi.http;

import com.emc.navisphere.commapi.http.stream.JNfxHTTPIStream;

public class JNfxHTTPResponse
{
    private final String _status;
    private final JNfxHTTPIStream _body;

    public JNfxHTTPResponse(String status, byte[] body)
    {
        _status = status;
        _body = new JNfxHTTPIStream(body);
    }

    /** @return the status code, as "200" or "404" */
    public String getStatus()
    {
        return _status;
    }

    public JNfxHTTPIStream getInputStream()
    {
        return _body;
    }
}
