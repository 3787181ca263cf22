// Stand-in for the Navisphere HTTP input stream: the body of a response.
package com.emc.navisphere.commapi.http.stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class JNfxHTTPIStream extends InputStream
{
    private final ByteArrayInputStream _in;

    public JNfxHTTPIStream(byte[] body)
    {
        _in = new ByteArrayInputStream(body);
    }

    public int read()
    {
        return _in.read();
    }

    public int read(byte[] b, int off, int len)
    {
        return _in.read(b, off, len);
    }
}
