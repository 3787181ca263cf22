package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * What one rule finds out and hands on to the others of the same storage system.
 */
public class RuleData
{
    private ArrayList _attachedHostNodes = null;

    /** Keeps the attached hosts that the HA validation read. */
    public void setAttachedHostNodes(ArrayList attachedHostNodes)
    {
        _attachedHostNodes = attachedHostNodes;
    }

    // The CLARalert template: CLARAlertRule decides whether the install replaces it, CLARAlertTask does it

    private boolean _updateTemplate = false;
    /**
     * Empty rather than null until set.
     */
    private String _inUseTemplateName = "";
    private String _newTemplateName = "";
    private File _newTemplate = null;

    /** Sets whether the CLARalert template must be replaced after the install. */
    public void setUpdateTemplate(boolean updateTemplate)
    {
        _updateTemplate = updateTemplate;
    }

    public boolean isTemplateUpdateRequired()
    {
        return _updateTemplate;
    }

    public void setInUseTemplateName(String name)
    {
        _inUseTemplateName = name;
    }

    public String getInUseTemplateName()
    {
        return _inUseTemplateName;
    }

    public void setNewTemplateName(String name)
    {
        _newTemplateName = name;
    }

    /**
     * @return whether the bundle being installed associates its packages with templates that it holds:
     *         the packages that name an event template (their EmTemplate) name one and the same, and
     *         the bundle holds it
     */
    public boolean isAssocValid()
    {
        Set<String> templates = _bundleTemplates();
        // No package naming a template passes, since an empty set matches all. Two different names
        // fail, even when the bundle holds both.
        return templates.size() <= 1
               && templates.stream().allMatch(path -> StorageSystem.get().getFile(path) != null);
    }

    /**
     * @return the CLARalert template of the bundle being installed, as a local file; null when the
     *         association of its packages with templates is not valid or names none
     * @throws UncheckedIOException when the local file cannot be written
     */
    public File getNewTemplate()
    {
        // The file is written once and then reused.
        if (_newTemplate == null && isAssocValid() && !_bundleTemplates().isEmpty()) {
            // Exactly one name is left here: at most one by isAssocValid, and not none by the
            // check above.
            String text = StorageSystem.get().getFile(_bundleTemplates().iterator().next()).getTextContent();
            try {
                _newTemplate = File.createTempFile("CLARalertTemplate", ".xml");
                // The temporary file is removed when the JVM exits.
                _newTemplate.deleteOnExit();
                Files.writeString(_newTemplate.toPath(), text);
            } catch (IOException e) {
                // Cleared so that the next call tries to write the file again instead of returning
                // a half-written one.
                _newTemplate = null;
                throw new UncheckedIOException(e);
            }
        }
        return _newTemplate;
    }

    /** The event templates that the packages selected for the install name. */
    private static Set<String> _bundleTemplates()
    {
        // The TreeSet drops repeats; the trim below makes "a" and " a " one name.
        Set<String> templates = new TreeSet<String>();
        for (ModelObject pkg : StorageSystem.get().getSelected()) {
            INaviProperty template = pkg.getPropertyByName("EmTemplate");
            if (template != null) {
                templates.add(template.getValue().getAsString().trim());
            }
        }
        return templates;
    }
}
