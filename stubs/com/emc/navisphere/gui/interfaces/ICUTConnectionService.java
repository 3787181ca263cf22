// Stand-in for the interface of the CUT connection service, through which the GUI talks to the VNX File control station.
package com.emc.navisphere.gui.interfaces;

import com.emc.navisphere.mergedScope.scope.IMergedScope;

import java.util.List;
import java.util.Vector;

public interface ICUTConnectionService
{
    /**
     * Runs a command line on the control station of the scope.
     * @return its exit code; its output and error lines are added to the lists
     */
    int executeCommand(IMergedScope scope, String command, List<String> outLines, List<String> errLines);

    /**
     * Lists the objects of a class that the control station at the url formats: one row a
     * object, holding the values of the properties named, in that order.
     */
    void getListAndFormatFromCS(String objectName, Object filter, List<String> propNames, String url,
                                List<? super Vector<String>> rows, List<String> messages, String options);

    /**
     * Runs a command line on the control station of the scope.
     * @return whether it succeeded (exit code 0)
     */
    boolean executeCommand(IMergedScope scope, String command);

    /**
     * Copies the latest of the files that a command line lists in a folder of the control
     * station into a local folder, under the same name.
     * @return whether a file was copied
     */
    boolean transferLatestFileToLocation(IMergedScope scope, String command, String remoteDir, String localDir);
}
