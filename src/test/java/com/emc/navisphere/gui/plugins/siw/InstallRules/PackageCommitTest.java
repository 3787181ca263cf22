/*
 * Tests the uncommitted-packages rule and the commit task on an NDU setup of one SP and feature 8.
 * The cases show that a hidden uncommitted package is handled by the rule's fix, while a visible
 * one is listed without a fix. The commit task is offered as a post-install task and not as a
 * rule. After one run commits the packages, a second run is not valid.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import org.junit.Test;

public class PackageCommitTest extends RulesTestSupport
{
    /**
     * The SP object is needed for committing; commitWithoutAnSpFails loads only the feature and
     * gets status 3.
     */
    private static final String NDU = object("EV_SPDevice", "Name=\"SP A\"") + object("EV_NDUFeature", "FeatureID=\"8\"");

    private static String pkg(String name, boolean hidden, boolean commitRequired)
    {
        // Revision, generation and active state are fixed, so only the name, visibility and commit
        // need vary.
        return object("EV_NDUSoftwarePackage", "Name=\"" + name + "\" Revision=\"05.32.000.5.201\" GenerationString=\"32\""
                      + " IsActive=\"true\" IsHidden=\"" + hidden + "\" IsCommitRequired=\"" + commitRequired + "\"");
    }

    @Test
    public void hiddenUncommittedPackagesGetTheEngineeringFix() throws Exception
    {
        // FLARE needs no commit, so K10DriverUtils alone drives the fix.
        load(subsystem("05.32.000.5.201") + NDU + pkg("K10DriverUtils", true, true) + pkg("FLARE", false, false));
        assertRule("UncommittedPkgsRule", 3, "engineering fix");
        assertTrue(mgr.needsFix("UncommittedPkgsRule"));
        assertEquals(2, mgr.runFix("UncommittedPkgsRule"));
        assertTrue(mgr.getFixMsg("UncommittedPkgsRule"), mgr.getFixMsg("UncommittedPkgsRule").contains("K10DriverUtils"));
        assertEquals(2, mgr.getRuleStatus("UncommittedPkgsRule"));
    }

    @Test
    public void visibleUncommittedPackagesAreListedWithoutFix() throws Exception
    {
        // The hidden K10DriverUtils is also uncommitted, yet the visible -SnapView makes the rule
        // list packages and offer no fix.
        load(subsystem("05.32.000.5.201") + NDU + pkg("-SnapView", false, true) + pkg("K10DriverUtils", true, true));
        // The listed line shows name, revision, generation string and active state.
        assertRule("UncommittedPkgsRule", 3, "-SnapView, 05.32.000.5.201, 32, Active");
        assertFalse(mgr.needsFix("UncommittedPkgsRule"));
    }

    @Test
    public void commitTaskCommitsAfterTheInstall() throws Exception
    {
        load(subsystem("05.32.000.5.201") + NDU + pkg("-SnapView", false, true) + pkg("K10DriverUtils", true, true));
        assertTrue(mgr.getPostInstallTaskIds().contains("CommitPkgsTask"));
        assertFalse(mgr.getRuleIds().contains("CommitPkgsTask"));
        // Only -SnapView is named in the task's message. The second run is not valid, because the
        // first run left nothing to commit.
        assertRule("CommitPkgsTask", 2, "Committing: -SnapView\nThe packages were committed.");
        assertRule("CommitPkgsTask", RuleMgr.RULE_NOT_VALID, null);
    }

    @Test
    public void commitWithoutAnSpFails() throws Exception
    {
        load(subsystem("05.32.000.5.201") + object("EV_NDUFeature", "FeatureID=\"8\"") + pkg("-SnapView", false, true));
        assertRule("CommitPkgsTask", 3, "could not be committed");
    }
}
