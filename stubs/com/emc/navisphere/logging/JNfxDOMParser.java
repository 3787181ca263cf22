// Stand-in for the Navisphere DOM parser: parses an XML stream or file with the JDK's parser.
package com.emc.navisphere.logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class JNfxDOMParser
{
    private final Document _document;

    public JNfxDOMParser(InputStream in) throws IOException, SAXException
    {
        _document = _builder(false).parse(in);
    }

    /**
     * @param bValidate whether the parser validates the file against its DTD
     */
    public JNfxDOMParser(String fileName, boolean bValidate) throws IOException, SAXException
    {
        _document = _builder(bValidate).parse(new File(fileName));
    }

    public Document getDocument()
    {
        return _document;
    }

    private static DocumentBuilder _builder(boolean bValidate)
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(bValidate);
        try {
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
