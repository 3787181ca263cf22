/*
 * Tests the package-related install rules: the overall version check, language packages against
 * the management UI, active layered applications, the analyzer enabler, the splitter suggestion
 * and the commit state of the block operating environment. Each case loads a subsystem with
 * installed packages, and sometimes packages selected for install. Root attributes calledFromGUI
 * and engMode change the version rule's messages and checks.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;

import org.junit.Test;

public class PackageRulesTest extends RulesTestSupport
{
    private static String system(String model, String mgmtRev, String flareRev)
    {
        // Model, management-server revision and base revision are the three values the version
        // rule checks in order.
        return object("EV_Subsystem", "Name=\"APM1\" ModelNumber=\"" + model + "\" MgmtServerRevision=\"" + mgmtRev
                      + "\" Revision=\"" + flareRev + "\"");
    }

    private static String pkg(String name, String attributes)
    {
        return object("EV_NDUSoftwarePackage", "Name=\"" + name + "\" " + attributes);
    }

    private static String selected(String packages)
    {
        // Packages wrapped here are the ones selected for install, kept apart from the installed
        // ones.
        return "<selected>" + packages + "</selected>";
    }

    @Test
    public void versionRuleChecksHardwareSoftwareAndGenerations() throws Exception
    {
        // The CX4-480 with management server 6.29.0 and revision 04.29 is the baseline; each
        // following case changes one of these three values.
        load(system("CX4-480", "6.29.0", "04.29.000.5.006"));
        assertRule("VersionRule", 2, "supported by this version");
        load(system("CX3-80", "6.29.0", "04.29.000.5.006"));
        assertRule("VersionRule", 3, "hardware model");
        load(system("CX4-480", "6.26.0", "04.29.000.5.006"));
        assertRule("VersionRule", 3, "management server revision");
        load(system("CX4-480", "6.29.0", "04.28.000.5.006"));
        assertRule("VersionRule", 3, "Contact ACME Service");
        // The same old revision with calledFromGUI set to "false" gives a message that refers to
        // the install tool.
        load("calledFromGUI=\"false\"", system("CX4-480", "6.29.0", "04.28.000.5.006"));
        assertRule("VersionRule", 3, "install tool");
        // An active block operating environment package makes the rule mention ManagementUI.
        load(system("VNX5300", "7.32.0", "05.32.000.5.201") + pkg("VNX-Block-Operating-Environment", "IsActive=\"true\""));
        assertRule("VersionRule", 3, "ManagementUI");
    }

    @Test
    public void versionRuleChecksTheUpgradePathAndRulesGeneration() throws Exception
    {
        String base = pkg("FLARE-Operating-Environment", "Generation=\"32\" IsActive=\"true\"");
        // Active generation 32 with selected generation 34 fails on the install rules.
        load(system("CX4-480", "6.29.0", "04.29.000.5.006") + base + selected(pkg("FLARE-Operating-Environment", "Generation=\"34\"")));
        assertRule("VersionRule", 3, "install rules");
        String gen33 = pkg("FLARE-Operating-Environment", "Generation=\"33\" IsActive=\"true\"");
        // The same generation 33 active and selected fails on "without disruption".
        load(system("CX4-480", "6.29.0", "04.29.000.5.006") + gen33 + selected(pkg("FLARE-Operating-Environment", "Generation=\"33\"")));
        assertRule("VersionRule", 3, "without disruption");
        // Here generation 33 is inactive and 32 is both active and selected, and the case gives
        // status 2, unlike the active-33 case.
        load(system("CX4-480", "6.29.0", "04.29.000.5.006") + pkg("FLARE-Operating-Environment", "Generation=\"33\" IsActive=\"false\"")
             + base + selected(pkg("FLARE-Operating-Environment", "Generation=\"32\"")));
        assertRule("VersionRule", 2, null);
        // engMode "true" gives status 2 for the 33-to-34 path that would otherwise fail.
        load("engMode=\"true\"", system("CX4-480", "6.29.0", "04.29.000.5.006") + gen33
             + selected(pkg("FLARE-Operating-Environment", "Generation=\"34\"")));
        assertRule("VersionRule", 2, null);
    }

    @Test
    public void languagePackagesAreComparedWithTheManagementUI() throws Exception
    {
        // Revision 1.2.1 of the installed UI is what each language package is compared with,
        // unless a UI package is also selected.
        String ui = pkg("ManagementUI", "Revision=\"1.2.1\" EngRevision=\"1.2.1.1.0.201\" IsActive=\"true\"");
        load(subsystem("05.32.000.5.201") + ui + selected(pkg("Language-Japanese", "Revision=\"1.2.0\" EngRevision=\"1.2.0.1.0.150\"")));
        assertRule("LanguagePackageCompatibilityRule", 4, "The management UI 1.2.1 is newer than the language package 1.2.0");
        load(subsystem("05.32.000.5.201") + ui + selected(pkg("Language-Japanese", "Revision=\"1.2.1\" EngRevision=\"1.2.1.1.0.150\"")));
        assertRule("LanguagePackageCompatibilityRule", 2, "compatible");
        // A selected UI 1.3.0 replaces the installed 1.2.1 in the comparison, so language package
        // 1.3.0 is compatible.
        load(subsystem("05.32.000.5.201") + ui + selected(pkg("Language-Japanese", "Revision=\"1.3.0\" EngRevision=\"1.3.0.1.0.150\"")
             + pkg("ManagementUI", "Revision=\"1.3.0\" EngRevision=\"1.3.0.1.0.160\"")));
        assertRule("LanguagePackageCompatibilityRule", 2, "compatible");
        // Without that selected UI, 1.3.0 is newer than 1.2.1 and gives status 3, while an older
        // package in the first case gives only status 4.
        load(subsystem("05.32.000.5.201") + ui + selected(pkg("Language-Japanese", "Revision=\"1.3.0\" EngRevision=\"1.3.0.1.0.150\"")));
        assertRule("LanguagePackageCompatibilityRule", 3, "newer than the management UI 1.2.1");
        // The dash in the last part of the engineering revision makes the package invalid.
        load(subsystem("05.32.000.5.201") + ui + selected(pkg("Language-Japanese", "Revision=\"1.2.1\" EngRevision=\"1.2.1.1.0-150\"")));
        assertRule("LanguagePackageCompatibilityRule", 3, "language package Language-Japanese is not valid");
    }

    @Test
    public void activeLayeredAppsFail() throws Exception
    {
        // The hidden -SANCopy is active in both cases but is never listed.
        String hidden = pkg("-SANCopy", "IsActive=\"true\" IsHidden=\"true\"");
        load(subsystem("05.32.000.5.201") + hidden + pkg("-SnapView", "IsActive=\"true\" IsHidden=\"false\""));
        assertRule("LayeredAppsRule", 3, "\t-SnapView\n");
        // FLARE is active and visible yet does not count, so the second case gives status 2.
        load(subsystem("05.32.000.5.201") + hidden + pkg("-SnapView", "IsActive=\"false\" IsHidden=\"false\"")
             + pkg("FLARE", "IsActive=\"true\" IsHidden=\"false\""));
        assertRule("LayeredAppsRule", 2, "No layered application");
    }

    @Test
    public void analyzerEnablerWarnsWhenTooOld() throws Exception
    {
        // Generation 30 installed alone gives status 4; with generation 32 selected the rule gives
        // status 2, and an inactive enabler makes it not valid.
        String ae = pkg("-NavisphereAnalyzer", "Generation=\"30\" IsActive=\"true\"");
        load(subsystem("05.32.000.5.201") + ae);
        assertRule("AnalyzerEnablerRule", 4, "too old");
        load(subsystem("05.32.000.5.201") + ae + selected(pkg("-NavisphereAnalyzer", "Generation=\"32\"")));
        assertRule("AnalyzerEnablerRule", 2, "supports");
        load(subsystem("05.32.000.5.201") + pkg("-NavisphereAnalyzer", "Generation=\"30\" IsActive=\"false\""));
        assertRule("AnalyzerEnablerRule", RuleMgr.RULE_NOT_VALID, null);
    }

    @Test
    public void rpSplitterIsSuggestedOnItsRevisions() throws Exception
    {
        String enabler = pkg("-RPSplitterEnabler", "Revision=\"05.32.000.5.201\" IsActive=\"true\"");
        String target = selected(pkg("FLARE-Operating-Environment", "Revision=\"05.33.000.5.001\""));
        // An active enabler at 05.32 with a 05.33 target gives status 4. An active driver at 05.33
        // makes the rule not valid, and so does a 04.28 base.
        load(subsystem("05.32.000.5.201") + enabler + target);
        assertRule("RPSplitterRule", 4, "RecoverPoint splitter");
        load(subsystem("05.32.000.5.201") + enabler + pkg("RPSplitterDriver", "Revision=\"05.33.000.5.001\" IsActive=\"true\"") + target);
        assertRule("RPSplitterRule", RuleMgr.RULE_NOT_VALID, null);
        load(subsystem("04.28.000.5.704") + enabler + target);
        assertRule("RPSplitterRule", RuleMgr.RULE_NOT_VALID, null);
    }

    @Test
    public void vnxOeForBlockMustBeCommitted() throws Exception
    {
        // IsCommitRequired true gives status 3 and false gives status 2. With only a package of
        // another name, the rule cannot check.
        load(subsystem("05.32.000.5.201") + pkg("VNX-Block-Operating-Environment", "IsCommitRequired=\"true\""));
        assertRule("HCVNXOEForBlockCommitted", 3, "not committed");
        load(subsystem("05.32.000.5.201") + pkg("VNX-Block-Operating-Environment", "IsCommitRequired=\"false\""));
        assertRule("HCVNXOEForBlockCommitted", 2, "is committed");
        load(subsystem("05.32.000.5.201") + pkg("FLARE-Operating-Environment", ""));
        assertRule("HCVNXOEForBlockCommitted", 3, "Unable to check");
    }
}
