// Stand-in for the Navisphere HTTP client: the storage system's web server answers GETs from the files of the array description, the SPs' management servers their setup requests.
package com.emc.navisphere.commapi.http.client;

import com.emc.navisphere.commapi.http.JNfxHTTPHeaderGroup;
import com.emc.navisphere.commapi.http.JNfxHTTPResponse;
import com.emc.navisphere.host.ManagementServer;
import com.emc.navisphere.host.StorageSystem;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

public class JNfxHTTPClient
{
    /**
     * @param timeout the timeout of a request, in seconds; the stand-in answers at once
     */
    public JNfxHTTPClient(int timeout)
    {
    }

    /**
     * GETs the path of the URL: a file gives its text, a folder (the parent of files) the list
     * of what it holds, as NaviFile elements with their Name and isDir; anything else 404.
     */
    public JNfxHTTPResponse sendGet(String url, String header, JNfxHTTPHeaderGroup headers) throws Exception
    {
        String path = new URL(url).getPath();
        if (path.startsWith(ManagementServer.SETUP_PATH)) {
            return _askManagementServer(url, null);
        }
        StorageSystem system = StorageSystem.get();
        Element file = system.getFile(path);
        String text = (file == null) ? null : file.getTextContent();
        if (text == null) {
            StringBuilder list = new StringBuilder();
            for (String filePath : system.getFilePaths()) {
                if (filePath.startsWith(path + "/")) {
                    String name = filePath.substring(path.length() + 1);
                    boolean isDir = name.indexOf('/') >= 0;
                    name = isDir ? name.substring(0, name.indexOf('/')) : name;
                    list.append("<NaviFile Name=\"").append(name).append("\" isDir=\"").append(isDir).append("\"/>");
                }
            }
            if (list.length() == 0) {
                return new JNfxHTTPResponse("404", new byte[0]);
            }
            text = "<FileList>" + list + "</FileList>";
        }
        return new JNfxHTTPResponse("200", text.getBytes(StandardCharsets.UTF_8));
    }

    /** POSTs a value to the setup application of the management server at the URL (see _askManagementServer). */
    public JNfxHTTPResponse sendPost(String url, String header, JNfxHTTPHeaderGroup headers, String value) throws Exception
    {
        return _askManagementServer(url, value);
    }

    /**
     * The answer of the setup application of the management server at the URL to a GET (value
     * null) or a POST of the value; 404 where no SP's management server is.
     */
    private static JNfxHTTPResponse _askManagementServer(String url, String value) throws Exception
    {
        ManagementServer server = ManagementServer.at(url);
        if (server == null) {
            return new JNfxHTTPResponse("404", new byte[0]);
        }
        String[] answer = server.answer(new URL(url).getPath(), value);
        return new JNfxHTTPResponse(answer[0], answer[1].getBytes(StandardCharsets.UTF_8));
    }
}
