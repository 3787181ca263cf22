package com.emc.navisphere.gui.plugins.siw.common;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.eventmonitor.misc.EmUtil;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.wrappers.JEM_SA;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The CLARalert (ESRS IP Client) set-up of a storage system: the centralized event monitors that
 * watch it, and the event templates that they use for it.
 */
public class CLARAlert
{
    /**
     * The monitors that map the storage system to a template, and those templates; ERROR when they
     * could not be read, INVALID when they do not use one and the same template.
     */
    public static class CLARalertSetup
    {
        /**
         * ERROR and INVALID hold the same empty content, so they are told apart only by identity;
         * isValid and toString compare them with ==, never with equals.
         */
        public static final CLARalertSetup ERROR = new CLARalertSetup(new JEM_SA[0], new HashMap());
        public static final CLARalertSetup INVALID = new CLARalertSetup(new JEM_SA[0], new HashMap());

        public final JEM_SA[] centralizedMonitors;

        /** Of each centralized monitor, the names of the templates (an ArrayList) that it maps the storage system to. */
        public final Map templatesInUseByMonitor;

        private CLARalertSetup(JEM_SA[] monitors, Map templates)
        {
            centralizedMonitors = monitors;
            templatesInUseByMonitor = templates;
        }

        public boolean isValid()
        {
            // A set-up from getCLARalertSetup that lists monitors is valid; only the two shared
            // instances are not.
            return this != ERROR && this != INVALID;
        }

        public String toString()
        {
            if (this == ERROR || this == INVALID) {
                return (this == ERROR) ? "ERROR" : "INVALID";
            }
            StringBuilder sb = new StringBuilder();
            for (JEM_SA monitor : centralizedMonitors) {
                // Keys are the same JEM_SA objects placed in the monitor array, so every lookup
                // finds that monitor's template list.
                sb.append(monitor.HostName()).append(": ").append(templatesInUseByMonitor.get(monitor)).append("; ");
            }
            return sb.toString();
        }
    }

    /**
     * @return the set-up of the storage system, null when no event monitor maps it to a template
     */
    public static CLARalertSetup getCLARalertSetup(JEV_Subsystem subsystem)
    {
        try {
            // The trimmed name is the key the monitors' profiles are looked up by.
            String name = subsystem.getNaviObject().getPropertyByName("Name").getValue().getAsString().trim();
            EmUtil util = new EmUtil();
            List<JEM_SA> monitors = new ArrayList<JEM_SA>();
            Map<JEM_SA, ArrayList> templates = new HashMap<JEM_SA, ArrayList>();
            Set<Object> inUse = new HashSet<Object>();
            for (Object agent : RuleHelper.getEM_SAObjects()) {
                INaviObject config = util.getEmconfig(((JEM_SA)agent).getNaviObject());
                // A monitor without a configuration counts as mapping no template and is left out.
                List profiles = (config == null) ? List.of() : util.getProfilesForSubsystem(config, name);
                if (!profiles.isEmpty()) {
                    monitors.add((JEM_SA)agent);
                    templates.put((JEM_SA)agent, new ArrayList(profiles));
                    // One template goes in as itself, several as their list, so a monitor with two
                    // templates puts a List into the set. Example: [T] and [T] give {T}, valid;
                    // [T] and [U] give {T, U}; [T, U] gives {[T, U]}; both are INVALID.
                    inUse.add((profiles.size() == 1) ? profiles.get(0) : profiles);
                }
            }
            if (monitors.isEmpty()) {
                // null, not ERROR or INVALID, so callers can tell that no monitor watches the
                // storage system.
                return null;
            }
            // every monitor must use one template, the same
            if (inUse.size() != 1 || inUse.iterator().next() instanceof List) {
                return CLARalertSetup.INVALID;
            }
            return new CLARalertSetup(monitors.toArray(new JEM_SA[0]), templates);
        } catch (Exception e) {
            JNfxLog.ERROR("Cannot read the event monitors: " + e, "CLARAlert.getCLARalertSetup()");
            // Any failure while reading the monitors is logged and reported as ERROR.
            return CLARalertSetup.ERROR;
        }
    }
}
