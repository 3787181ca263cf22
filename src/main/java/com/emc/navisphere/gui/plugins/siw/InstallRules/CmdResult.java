/*
 * Holds the exit code and output lines of a command. When a prefix is given, the code is read from
 * the last stdout line instead of from retCode.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import java.util.List;

public class CmdResult {
    public int returnCode;
    public List<String> stdOut;
    public List<String> stdError;
    private String PREFIX;

    public CmdResult(int retCode, List<String> outlines, List<String> errlines,
                     String prefix) {
        stdError = errlines;
        stdOut = outlines;
        PREFIX = prefix;

        if (prefix == null) {
            returnCode = retCode;
        } else {
            int len = stdOut.size();
            if (len == 0) {
                returnCode = -1;
            } else {
                String lastline = stdOut.get(len - 1).trim();
                if (prefix.length() > 0 && lastline.startsWith(PREFIX) == false) {
                    returnCode = -1;
                } else {
                    int toret = -1;
                    try {
                        // For example, with prefix "RC=" and last line "RC= 5", returnCode is 5. A
                        // line that cannot be parsed gives -1, and the line is still removed from
                        // the caller's list.
                        toret = Integer.parseInt(lastline.substring(PREFIX.length()).trim());
                    } catch (NumberFormatException e) {
                    }
                    returnCode = toret;
                    stdOut.remove(len - 1); // remove the last line from the output
                }
            }
        }
    }
}
