// Stand-in for the Event Monitor's template importer: reads an event template file, <EmTemplate Name="..." Events="..." Responses="..."/>.
package com.emc.navisphere.gui.plugins.eventmonitor.misc;

import com.emc.navisphere.gui.plugins.eventmonitor.template.EmTemplateData;
import com.emc.navisphere.logging.JNfxLog;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class EmTemplateImporter
{
    private final File _file;
    private EmTemplateData _data = new EmTemplateData("", "", "");

    /** @param quiet whether to import without asking the user */
    public EmTemplateImporter(File file, boolean quiet)
    {
        _file = file;
    }

    /** @return whether the file is a template: an EmTemplate element with a Name */
    public boolean parseTemplateFile()
    {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_file).getDocumentElement();
            if (!"EmTemplate".equals(root.getNodeName()) || root.getAttribute("Name").isBlank()) {
                JNfxLog.ERROR("Not an event template: " + _file, "EmTemplateImporter.parseTemplateFile()");
                return false;
            }
            _data = new EmTemplateData(root.getAttribute("Name").trim(), root.getAttribute("Events"), root.getAttribute("Responses"));
            return true;
        } catch (Exception e) {
            JNfxLog.ERROR("Cannot read the template " + _file + ": " + e, "EmTemplateImporter.parseTemplateFile()");
            return false;
        }
    }

    /** @return the template read by parseTemplateFile: one without a name before or when it failed */
    public EmTemplateData getEmTemplateData()
    {
        return _data;
    }
}
