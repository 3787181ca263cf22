// Stand-in for the VNX File control station, reached through the CUT connection service: answers from the array description.
package com.emc.navisphere.host;

import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.mergedScope.scope.IMergedScope;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControlStation implements ICUTConnectionService
{
    /**
     * Answers a command line with the exit code, output lines (the text of its <command>
     * element, less the indentation) and error lines (its <err> elements) that the description
     * gives; a command line that it does not describe is not found (127).
     */
    public int executeCommand(IMergedScope scope, String command, List<String> outLines, List<String> errLines)
    {
        Element answer = StorageSystem.get().getCommand(command);
        if (answer == null) {
            errLines.add("bash: " + command.trim().split("\\s+")[0] + ": command not found");
            return 127;
        }
        if (!answer.hasAttribute("rc")) {
            throw new IllegalStateException("The command " + command + " has no rc");
        }
        StringBuilder text = new StringBuilder();
        for (Node n = answer.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            } else if ("err".equals(n.getNodeName())) {
                errLines.add(n.getTextContent().strip());
            }
        }
        outLines.addAll(text.toString().strip().lines().map(String::strip).toList());
        return Integer.parseInt(answer.getAttribute("rc").trim());
    }

    /** The rows of the objects of that class in the model; the rules give no filter. */
    public void getListAndFormatFromCS(String objectName, Object filter, List<String> propNames, String url,
                                       List<? super Vector<String>> rows, List<String> messages, String options)
    {
        for (ModelObject obj : StorageSystem.get().getObjects(objectName)) {
            Vector<String> row = new Vector<String>();
            for (String name : propNames) {
                row.add(obj.getString(name));
            }
            rows.add(row);
        }
    }
}
