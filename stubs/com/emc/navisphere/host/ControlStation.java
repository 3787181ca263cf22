// Stand-in for the VNX File control station, reached through the CUT connection service: answers from the array description.
package com.emc.navisphere.host;

import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.mergedScope.scope.IMergedScope;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControlStation implements ICUTConnectionService
{
    /**
     * Answers a command line with the exit code, output lines (the text of its <command>
     * element, less the indentation that its lines share) and error lines (its <err> elements)
     * that the description gives; a command line that it does not describe is not found (127).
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
        outLines.addAll(lines(text.toString()));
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

    public boolean executeCommand(IMergedScope scope, String command)
    {
        return executeCommand(scope, command, new ArrayList<String>(), new ArrayList<String>()) == 0;
    }

    /**
     * Copies the file that the command line lists first (the model keeps no file times) from
     * its <file> element, its lines less the indentation that they share; false when the
     * command fails, lists nothing or lists a file that the description does not give.
     */
    public boolean transferLatestFileToLocation(IMergedScope scope, String command, String remoteDir, String localDir)
    {
        List<String> names = new ArrayList<String>();
        if (executeCommand(scope, command, names, new ArrayList<String>()) != 0 || names.isEmpty()) {
            return false;
        }
        Element file = StorageSystem.get().getFile(new File(remoteDir, names.get(0)).getPath());
        if (file == null) {
            return false;
        }
        try {
            Files.write(new File(localDir, names.get(0)).toPath(), lines(file.getTextContent()));
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** The lines of a text less its leading blank lines, trailing blanks and the indentation that its lines share. */
    static List<String> lines(String text)
    {
        return text.replaceFirst("^\\s*\n", "").stripTrailing().stripIndent().lines().toList();
    }
}
