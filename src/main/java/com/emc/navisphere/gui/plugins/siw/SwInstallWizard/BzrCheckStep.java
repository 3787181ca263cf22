package com.emc.navisphere.gui.plugins.siw.SwInstallWizard;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.logging.JNfxLog;

import java.io.InputStream;
import java.util.Properties;

/**
 * The wizard's step of the background zeroing (BZR) check, which some models at some FLARE
 * revisions need before an upgrade. Those targets are listed in BzrCheck.properties.
 */
public class BzrCheckStep
{
    private static final String CONFIG_FILE = "/config/SwInstallWizard/BzrCheck.properties";

    /**
     * @return whether a storage system of that model at that FLARE revision needs the BZR check
     */
    public static boolean needBZRCheck(String modelNumber, String flareRevision)
    {
        if (modelNumber == null || flareRevision == null) {
            return false;
        }
        Properties config = new Properties();
        // The targets are read again on every call. A missing file gives a null stream, on which
        // load throws; that, like any read error, answers false.
        try (InputStream in = BzrCheckStep.class.getResourceAsStream(CONFIG_FILE)) {
            config.load(in);
        } catch (Exception e) {
            JNfxLog.ERROR("Cannot read the BZR check targets: " + e, "BzrCheckStep.needBZRCheck()");
            return false;
        }
        if (!RuleHelper.isHwInList(modelNumber, config.getProperty("models", ""))) {
            return false;
        }
        // Only the fields that a listed revision gives are compared, so "02.26" takes in every
        // 02.26 revision. An empty list gives one empty entry, which never matches.
        for (String rev : config.getProperty("flareRevisions", "").split(",")) {
            if (RuleUtilities.compareRevisions(flareRevision, rev.trim(), true, true) == 1) {
                return true;
            }
        }
        return false;
    }
}
