package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.guitoolkit.login.IFxConnection;
import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.gui.plugins.utilities.NDUHelper;
import com.emc.navisphere.gui.wrappers.JEM_SA;
import com.emc.navisphere.gui.wrappers.JEV_ERROR;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackage;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;
import com.emc.navisphere.logging.JNfxLog;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.services.scopeservice.IFxScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The context that the rules of one storage system share, and the readers of the
 * attributes of a rule's element.
 */
public class RuleHelper
{
    /**
     * One helper per storage system, for the life of the class; entries are never removed. Access
     * goes only through the synchronized getInstance.
     */
    private static final Map<INaviObject, RuleHelper> _instances = new HashMap<INaviObject, RuleHelper>();

    private final INaviObject _subsystemObj;
    /**
     * All RuleMgrs of a storage system share this resource manager through the shared helper.
     */
    private final RulesRscMgr _rscMgr = new RulesRscMgr();

    private RuleHelper(INaviObject subsystemObj)
    {
        _subsystemObj = subsystemObj;
    }

    /**
     * @return the helper of the storage system
     */
    public static synchronized RuleHelper getInstance(INaviObject subsystemObj)
    {
        RuleHelper helper = _instances.get(subsystemObj);
        if (helper == null) {
            helper = new RuleHelper(subsystemObj);
            _instances.put(subsystemObj, helper);
        }
        return helper;
    }

    public RulesRscMgr getSIWRulesRscMgr()
    {
        return _rscMgr;
    }

    public JEV_SPSubsystem getSPSubsystem()
    {
        // A new wrapper on each call.
        return new JEV_SPSubsystem(_subsystemObj);
    }

    public JEV_Subsystem getSubsystem()
    {
        return new JEV_Subsystem(_subsystemObj);
    }

    public JEV_SPDevice[] getSPs()
    {
        return getSubsystem().GetAllSPs();
    }

    /**
     * @return the attribute of the rule's element, null when it has none
     */
    public static String getValue(Node node, String name)
    {
        // The node must be an Element, or the cast throws ClassCastException.
        Element element = (Element)node;
        // hasAttribute is needed because DOM getAttribute gives "" for a missing attribute, so a
        // missing one and an empty one would look alike.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * @return the comma-separated tokens of the attribute, null when the element has none
     */
    public static ArrayList getTokenList(Node node, String name)
    {
        String value = getValue(node, name);
        if (value == null) {
            return null;
        }
        ArrayList tokens = new ArrayList();
        // Consecutive commas give no token, and blank tokens are dropped below: "a, ,b" gives [a,
        // b]. An attribute with no tokens gives an empty list, not null.
        for (StringTokenizer st = new StringTokenizer(value, ","); st.hasMoreTokens();) {
            String token = st.nextToken().trim();
            if (token.length() > 0) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    public static boolean getValueAsBoolean(Node node, String name, boolean defaultValue)
    {
        String value = getValue(node, name);
        // Anything but "true" in any case reads as false: "yes" and "1" give false, not the
        // default.
        return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getValueAsInt(Node node, String name, int defaultValue)
    {
        String value = getValue(node, name);
        // A value that is not a whole number throws NumberFormatException instead of giving the
        // default.
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * @return the scope of the storage system: its block and file sides
     */
    public IFxScope getScope()
    {
        // A new scope on each call.
        return new MergedScope(_subsystemObj);
    }

    /**
     * @return the URL of the file side: that of the first control station, null when the scope has none
     */
    public String getFileUrl(IMergedScope mergedScope)
    {
        List<URL> urls = _getNodeURLs(mergedScope, IMergedScopeConnection.NodeType.FILE);
        // The first file-side connection in the order the scope lists its connections.
        return urls.isEmpty() ? null : urls.get(0).toString();
    }

    /**
     * Logs in to the file side again.
     * @return true if the file side is logged in to
     */
    public boolean reLoginFile(IMergedScope mergedScope)
    {
        return mergedScope.login(IMergedScopeConnection.NodeType.FILE);
    }

    /**
     * @param sbMsg the message of the rule; may be null. The scope always gives its addresses: nothing is added
     * @return the IP addresses of the control stations
     */
    public List<String> getCsIpAddresses(IMergedScope mergedScope, StringBuffer sbMsg)
    {
        return getNodeAddresses(mergedScope, IMergedScopeConnection.NodeType.FILE);
    }

    /**
     * @return the hosts of the scope's connections to the nodes of that type
     */
    public static List<String> getNodeAddresses(IMergedScope mergedScope, IMergedScopeConnection.NodeType type)
    {
        List<String> addresses = new ArrayList<String>();
        for (URL url : _getNodeURLs(mergedScope, type)) {
            addresses.add(url.getHost());
        }
        return addresses;
    }

    private static List<URL> _getNodeURLs(IMergedScope mergedScope, IMergedScopeConnection.NodeType type)
    {
        List<URL> urls = new ArrayList<URL>();
        // Every connection of the scope must be an IMergedScopeConnection, or the cast throws
        // ClassCastException.
        for (IFxConnection connection : mergedScope.getSystemConnection().getConnectionURLs()) {
            IMergedScopeConnection node = (IMergedScopeConnection)connection;
            if (node.getNodeType() == type) {
                urls.add(node.getConnectionURL());
            }
        }
        return urls;
    }

    /**
     * The file side's statuses begin with their severity: 0 OK, 1 information, 2 warning,
     * 3 minor, 4 major, 5 critical.
     * @return true if the severity is a normal one: OK or information
     */
    public boolean isNormalFromSeverity(int severity)
    {
        return severity == 0 || severity == 1;
    }

    /**
     * @return the revision of the management server of the storage system: its subsystem's
     *         MgmtServerRevision, null when unknown
     */
    public String getMgmtServerRev()
    {
        INaviProperty prop = _subsystemObj.getPropertyByName("MgmtServerRevision");
        // The value is trimmed; null only when the property is absent.
        return (prop == null) ? null : prop.getValue().getAsString().trim();
    }

    /**
     * @param minRev the lowest supported revision, none when null
     * @param maxRev the highest supported revision, none when null
     * @return whether the revision lies in the range, bounds included
     */
    public boolean isRevSupported(String rev, String minRev, String maxRev)
    {
        if (minRev != null) {
            int cmp = RuleUtilities.compareRevisions(rev, minRev);
            // Only 1 or 3 pass the lower bound, and only 1 or 2 the upper one, the same codes
            // RevisionChecker uses.
            if (cmp != 1 && cmp != 3) {
                return false;
            }
        }
        if (maxRev != null) {
            int cmp = RuleUtilities.compareRevisions(rev, maxRev);
            if (cmp != 1 && cmp != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the hardware model of the storage system: its subsystem's ModelNumber, null when unknown
     */
    public String getModelNumber()
    {
        INaviProperty prop = _subsystemObj.getPropertyByName("ModelNumber");
        return (prop == null) ? null : prop.getValue().getAsString().trim();
    }

    /**
     * @param hwList models separated by commas, semicolons or blanks
     * @return whether the model is one of the list, in any case
     */
    public static boolean isHwInList(String hwModel, String hwList)
    {
        // Neither argument may be null. The list is trimmed first, so leading blanks give no empty
        // token. "CX4-120; cx4-240" matches " CX4-240".
        for (String hw : hwList.trim().split("[,;\\s]+")) {
            if (hw.equalsIgnoreCase(hwModel.trim())) {
                return true;
            }
        }
        return false;
    }

    public static long getValueAsLong(Node node, String name, long defaultValue)
    {
        String value = getValue(node, name);
        return (value == null) ? defaultValue : Long.parseLong(value.trim());
    }

    /**
     * Turns statistics logging on on each SP where it is off; disableStats turns it off again there.
     * @return for each SP whether statistics logging is on, null when the SPs cannot be read
     */
    public boolean[] enableStats()
    {
        try {
            JEV_SPDevice[] sps = getSPs();
            boolean[] enabled = new boolean[sps.length];
            // This overwrites any earlier record. Calling enableStats twice before disableStats
            // makes the second call see on the SPs that the first turned on, and disableStats then
            // leaves those on.
            _statsEnabledBefore = new boolean[sps.length];
            for (int i = 0; i < sps.length; i++) {
                _statsEnabledBefore[i] = sps[i].IsStatisticsLoggingEnabled();
                // The short-circuit calls _setStatsState only on SPs where logging is off, so the
                // ones already on are not touched.
                enabled[i] = _statsEnabledBefore[i] || _setStatsState(true, i);
            }
            return enabled;
        } catch (Exception e) {
            JNfxLog.ERROR("Cannot enable statistics logging: " + e, "RuleHelper.enableStats()");
            return null;
        }
    }

    /**
     * Turns statistics logging off on the SPs where enableStats turned it on, so that it ends as it began.
     * @return whether it could be turned off on each of them
     */
    public boolean disableStats()
    {
        boolean disabled = true;
        // Without a prior enableStats nothing is changed and true is returned.
        for (int i = 0; _statsEnabledBefore != null && i < _statsEnabledBefore.length; i++) {
            if (!_statsEnabledBefore[i]) {
                disabled &= _setStatsState(false, i);
            }
        }
        // Cleared so that a second call turns nothing off.
        _statsEnabledBefore = null;
        return disabled;
    }

    private boolean _setStatsState(boolean enabled, int spIndex)
    {
        // SPs are numbered from 1 here: index 0 is SP 1.
        JEV_ERROR error = getSPSubsystem().SetStatisticsLoggingState(enabled, spIndex + 1);
        if (!error.Success()) {
            JNfxLog.ERROR("Statistics logging of SP " + (spIndex + 1) + " stays unchanged: " + error.Why(),
                          "RuleHelper._setStatsState()");
        }
        return error.Success();
    }

    /**
     * Polls the storage system, so that the properties read next are its latest ones.
     */
    public void subsystemPoll()
    {
        JEV_ERROR error = getSubsystem().Poll(true, true, new String[] {""}, new String[1]);
        if (!error.Success()) {
            JNfxLog.ERROR("Poll failed: " + error.Why(), "RuleHelper.subsystemPoll()");
        }
    }

    /**
     * @return the software packages on the storage system
     */
    public JEV_NDUSoftwarePackage[] getServerPkgs()
    {
        return getSubsystem().EV_HasSoftwarePackage(null);
    }

    /**
     * @return the package objects that the user selected for the install
     */
    public Vector getUserSelectedPackageList()
    {
        // A new Vector holding the selection; changing it leaves the selection as it is.
        return new Vector(StorageSystem.get().getSelected());
    }

    /**
     * @return whether the install upgrades the base (FLARE) package: the user selected it
     */
    public boolean isBasePkgUpgraded()
    {
        for (Object pkg : getUserSelectedPackageList()) {
            // Each selected object must be an INaviObject. The prefix match also takes names that
            // only begin with FLARE.
            if (new JEV_NDUSoftwarePackage((INaviObject)pkg).Name().startsWith(BASE_PKG_NAME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the generation of the active base (FLARE) package on the storage system, null when it has none
     */
    public String getBasePkgVersion()
    {
        for (JEV_NDUSoftwarePackage pkg : getServerPkgs()) {
            // The first active package whose name starts with FLARE; inactive ones are skipped.
            if (pkg.Name().startsWith(BASE_PKG_NAME) && pkg.IsActive()) {
                return String.valueOf(pkg.Generation());
            }
        }
        return null;
    }

    /** The name that the base package's name starts with. */
    private static final String BASE_PKG_NAME = "FLARE";

    /** Whether statistics logging was on on each SP before enableStats. */
    private boolean[] _statsEnabledBefore = null;

    /**
     * @return the message that the attribute of the rule's element names, null when the element has none
     */
    public String getIValue(Node node, String name)
    {
        String key = getValue(node, name);
        // The attribute holds a resource key, trimmed before the lookup.
        return (key == null) ? null : _rscMgr.getString(key.trim());
    }

    public static JEV_SPDevice[] getSPs(JEV_SPSubsystem spSubsystem)
    {
        return spSubsystem.GetAllSPs();
    }

    private final RuleData _ruleData = new RuleData();

    public RuleData getRuleData()
    {
        return _ruleData;
    }

    /**
     * Records an event in the event log of the storage system.
     */
    public void addToEventLog(String msg, long eventClass, long eventCategory, long eventCode)
    {
        Map<String, String> event = new LinkedHashMap<String, String>();
        event.put("EventText", msg);
        event.put("EventClass", String.valueOf(eventClass));
        event.put("EventCategory", String.valueOf(eventCategory));
        event.put("EventCode", String.valueOf(eventCode));
        ((ModelObject)_subsystemObj).getSystem().addObject("EM_Event", event);
    }

    /**
     * @return the event monitor agents of the storage system's SPs, null when it has none
     */
    public JEM_SA[] getAllEmSaForSubsystem()
    {
        INaviObject[] agents = CIMAPI.NaviValuesToNaviObjects(
                CIMAPI.getInstance().associators(_subsystemObj.getInstanceName(), null, "EM_SA", null));
        // Callers must check for null: no agents gives null, not an empty array.
        if (agents.length == 0) {
            return null;
        }
        JEM_SA[] emSA = new JEM_SA[agents.length];
        for (int i = 0; i < agents.length; i++) {
            emSA[i] = new JEM_SA(agents[i]);
        }
        return emSA;
    }

    private final NDUHelper _nduHelper = new NDUHelper();

    /**
     * @return the NDU helper, which reads the software packages
     */
    public NDUHelper getNDUHelper()
    {
        return _nduHelper;
    }

    /**
     * The model holds the packages' current state: there is nothing to fetch again when asked to refresh.
     * @return the software packages on the storage system
     */
    public JEV_NDUSoftwarePackage[] getServerPkgs(boolean refresh)
    {
        // refresh is ignored.
        return getServerPkgs();
    }

    /**
     * @return the revision of the active package on the storage system whose name starts with the name,
     *         null when there is none
     */
    public String getServerPkgRev(String name)
    {
        JEV_NDUSoftwarePackage pkg = RuleUtilities.findPkg(getServerPkgs(), name, true);
        return (pkg == null) ? null : pkg.Revision();
    }

    /**
     * @return the engineering revision of the active package on the storage system whose name starts with
     *         the name, null when there is none
     */
    public String getServerPkgEngRev(String name)
    {
        JEV_NDUSoftwarePackage pkg = RuleUtilities.findPkg(getServerPkgs(), name, true);
        return (pkg == null) ? null : pkg.EngRevision();
    }

    /**
     * @return whether each of the packages is on the storage system and active
     */
    public boolean arePackagesActive(String[] names)
    {
        JEV_NDUSoftwarePackage[] pkgs = getServerPkgs();
        for (String name : names) {
            boolean active = false;
            for (int i = 0; !active && i < pkgs.length; i++) {
                // The name must match exactly, unlike the prefix matches used for the base
                // package; an empty array of names gives true.
                active = pkgs[i].Name().equals(name) && pkgs[i].IsActive();
            }
            if (!active) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the generation of the base (FLARE) package on the storage system, 0 when it has none
     */
    public long getBaseGeneration()
    {
        String generation = getBasePkgVersion();
        // No base package gives 0, so any rules' version of 0 or more passes
        // generationNumberCheckPassed.
        return (generation == null) ? 0 : Long.parseLong(generation);
    }

    /** The highest generation of the base package that the install rules know. */
    private String _ruleVersion = null;

    public void setRuleVersion(String ruleVersion)
    {
        _ruleVersion = ruleVersion;
    }

    /**
     * @return whether the install rules know the base package after the install: the generation of the
     *         selected base package, or of the storage system's when none is selected, is not above the
     *         rules' version
     */
    public boolean generationNumberCheckPassed()
    {
        long generation = getBaseGeneration();
        for (Object pkg : getUserSelectedPackageList()) {
            JEV_NDUSoftwarePackage selected = new JEV_NDUSoftwarePackage((INaviObject)pkg);
            if (selected.Name().startsWith(BASE_PKG_NAME)) {
                // If several selected packages start with FLARE, the last one in the selection
                // sets the generation.
                generation = selected.Generation();
            }
        }
        // setRuleVersion must have been called with a whole number first; otherwise this throws.
        // Generation 32 against a rules' version of "33" passes.
        return generation <= Long.parseLong(_ruleVersion.trim());
    }

    // Statistics logging and power saving: the fixes that turn them off before the install

    /** Whether DisableStatsFix turned statistics logging off, for ReEnableStatsTask after the install. */
    private boolean _disableStatsFixRun = false;

    /** Whether DisablePowerSavingFix turned power saving off. */
    private boolean _disablePowerSavingFixRun = false;

    /**
     * @return for each SP whether statistics logging is on before the install, null when the SPs cannot be read
     */
    public boolean[] getStatsInitialState()
    {
        try {
            JEV_SPDevice[] sps = getSPs();
            boolean[] enabled = new boolean[sps.length];
            for (int i = 0; i < sps.length; i++) {
                enabled[i] = sps[i].IsStatisticsLoggingEnabled();
            }
            return enabled;
        } catch (Exception e) {
            JNfxLog.ERROR("Cannot read the statistics logging state: " + e, "RuleHelper.getStatsInitialState()");
            return null;
        }
    }

    /**
     * Turns statistics logging off on each SP where it is on.
     * @param statsState for each SP whether statistics logging is on, as getStatsInitialState gives it
     * @return whether it could be turned off on each of them
     */
    public boolean disableStats(boolean[] statsState)
    {
        boolean disabled = true;
        // statsState must not be null; its index i stands for SP i + 1.
        for (int i = 0; i < statsState.length; i++) {
            if (statsState[i]) {
                disabled &= _setStatsState(false, i);
            }
        }
        return disabled;
    }

    public void setDisableStatsFixRun(boolean run)
    {
        _disableStatsFixRun = run;
    }

    public boolean getDisableStatsFixRun()
    {
        return _disableStatsFixRun;
    }

    public void setDisablePowerSavingFixRun(boolean run)
    {
        _disablePowerSavingFixRun = run;
    }

    /**
     * @return whether the user allows the install without rebooting the SPs: the host setting allowRebootlessNDU
     */
    public boolean getAllowRebootlessNDU()
    {
        // A missing setting reads as false, because Boolean.parseBoolean(null) is false.
        return Boolean.parseBoolean(((ModelObject)_subsystemObj).getSystem().getSetting("allowRebootlessNDU"));
    }

    /**
     * @return the event monitor agents that the management server knows: the SPs' and the hosts' monitors
     */
    public static ArrayList getEM_SAObjects()
    {
        ArrayList agents = new ArrayList();
        // Every EM_SA instance on the management server, not only this storage system's.
        for (INaviObject agent : CIMAPI.NaviValuesToNaviObjects(CIMAPI.getInstance().enumerateInstances("EM_SA", null))) {
            agents.add(new JEM_SA(agent));
        }
        return agents;
    }

    /**
     * @throws Exception when the object does not give the property
     */
    public static String getPropertyAsString(INaviObject obj, String name) throws Exception
    {
        return _getPropertyValue(obj, name).getAsString();
    }

    public static int getPropertyAsInt(INaviObject obj, String name) throws Exception
    {
        return _getPropertyValue(obj, name).getAsInt();
    }

    public static long getPropertyAsUInt(INaviObject obj, String name) throws Exception
    {
        return _getPropertyValue(obj, name).getAsUInt();
    }

    private static com.emc.navisphere.commapi.interfaces.INaviValue _getPropertyValue(INaviObject obj, String name) throws Exception
    {
        INaviProperty prop = obj.getPropertyByName(name);
        // Throws instead of returning null, so a missing property surfaces with its name.
        if (prop == null) {
            throw new Exception("The object gives no property " + name);
        }
        return prop.getValue();
    }
}
