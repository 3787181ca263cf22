package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.navisphere.commapi.interfaces.INaviObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the rules file and runs its rules on one storage system, keeping the
 * status and message of each.
 */
public class RuleMgr
{
    /** The status of a rule that is not valid for the storage system: it did not run. */
    public static final int RULE_NOT_VALID = -1;

    private static final String RULES_FILE = "/InstallRules.xml";

    private final INaviObject _subsystemObj;
    private final RuleHelper _ruleHelper;
    private final Map<String, Element> _ruleNodes = new LinkedHashMap<String, Element>();
    private final Map<String, String> _ruleMsgs = new HashMap<String, String>();

    public RuleMgr(INaviObject subsystemObj) throws Exception
    {
        // The leading slash looks the file up from the classpath root. If it is missing the stream
        // is null, and parse throws IllegalArgumentException.
        this(subsystemObj, RuleMgr.class.getResourceAsStream(RULES_FILE));
    }

    /**
     * @param rulesFile the rules file to read in place of InstallRules.xml
     */
    public RuleMgr(INaviObject subsystemObj, InputStream rulesFile) throws Exception
    {
        _subsystemObj = subsystemObj;
        // The helper is shared with every other RuleMgr of the same storage system, so its state
        // (stats, rule data, fix flags) carries across them.
        _ruleHelper = RuleHelper.getInstance(subsystemObj);
        NodeList rules = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(rulesFile).getElementsByTagName("rule");
        for (int i = 0; i < rules.getLength(); i++) {
            Element rule = (Element)rules.item(i);
            // A repeated id replaces the element but keeps the first one's place in the order; an
            // element without an id is filed under "".
            _ruleNodes.put(rule.getAttribute("id"), rule);
        }
    }

    public RuleHelper getRuleHelper()
    {
        return _ruleHelper;
    }

    public INaviObject getSubsystemObj()
    {
        return _subsystemObj;
    }

    /**
     * @return the ids of the rules, in the order of the rules file
     */
    public List<String> getRuleIds()
    {
        return _getIds(false);
    }

    /**
     * Creates the rule of the element by its class name and runs it if it is valid.
     * @return the rule's status, or RULE_NOT_VALID
     */
    public int runRule(String id) throws Exception
    {
        Element node = _ruleNodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("No rule " + id + " in the rules file");
        }
        // Cleared before each run, so an engineering fix or instructions apply only to the run
        // that sets them.
        _engFixIds.remove(id);
        _ruleInstructions.remove(id);
        // A new instance on each run; the class needs an accessible no-argument constructor.
        IRule rule = (IRule)_create(node.getAttribute("class"));
        int status = rule.isRuleValid(this, node) ? _runInstrumented(id, rule, node) : RULE_NOT_VALID;
        // A rule that is not valid never ran, so it has no message.
        _ruleMsgs.put(id, (status == RULE_NOT_VALID) ? null : rule.getRuleMsg());
        _ruleStatus.put(id, status);
        return status;
    }

    public String getRuleMsg(String id)
    {
        return _ruleMsgs.get(id);
    }

    private static Object _create(String className) throws Exception
    {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private final Map<String, String> _ruleInstructions = new HashMap<String, String>();

    public void setRuleInstructions(String id, String instructions)
    {
        _ruleInstructions.put(id, instructions);
    }

    /**
     * @return what the user is told to do about the rule's result, null when the rule set nothing
     */
    public String getRuleInstructions(String id)
    {
        return _ruleInstructions.get(id);
    }

    // The fixes of the rules that failed, and their restores after the install, as the wizard runs them

    private final Map<String, Integer> _ruleStatus = new HashMap<String, Integer>();
    private final Map<String, IFix> _fixes = new LinkedHashMap<String, IFix>();

    /**
     * @return whether the rule's last run failed (3) or warned (4) and its element names a fix
     */
    public boolean needsFix(String id)
    {
        Integer status = _ruleStatus.get(id);
        // The attribute is looked up for the fix the last run offers: engFix if the rule called
        // setEngFix, otherwise fix.
        return status != null && (status == 3 || status == 4)
               && _ruleNodes.get(id).hasAttribute(_engFixIds.contains(id) ? "engFix" : "fix");
    }

    /**
     * Runs the fix that the rule's element names, keeps it for the restore after the install,
     * then runs the rule again.
     * @return the fix's status
     */
    public int runFix(String id) throws Exception
    {
        Element node = _ruleNodes.get(id);
        IFix fix = (IFix)_create(node.getAttribute(_engFixIds.contains(id) ? "engFix" : "fix"));
        // Kept before running, so an exception from the fix still leaves it listed for restore.
        // Fixing the same rule again replaces it but keeps its first place in the restore order.
        _fixes.put(id, fix);
        int status = fix.runFix(_subsystemObj, node);
        // The rerun clears the engineering-fix choice; the next needsFix checks the plain fix
        // unless the rule calls setEngFix again.
        runRule(id);
        return status;
    }

    public String getFixMsg(String id)
    {
        // Only after runFix for this id; otherwise the lookup gives null and this throws
        // NullPointerException.
        return _fixes.get(id).getFixMsg();
    }

    /**
     * @return the status of the rule's last run
     */
    public int getRuleStatus(String id)
    {
        // Throws NullPointerException for a rule that has never run.
        return _ruleStatus.get(id);
    }

    /**
     * @return the ids of the rules whose fix ran and puts its setting back after the install,
     *         in the order that the fixes ran
     */
    public List<String> getRestoreIds()
    {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, IFix> entry : _fixes.entrySet()) {
            if (entry.getValue() instanceof IRestore) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * Puts back the setting that the rule's fix changed.
     * @return the restore's status
     */
    public int restore(String id)
    {
        // The id must come from getRestoreIds; any other id throws.
        return ((IRestore)_fixes.get(id)).restore(_subsystemObj, _ruleNodes.get(id));
    }

    public String getRestoreMsg(String id)
    {
        return ((IRestore)_fixes.get(id)).getRestoreMsg();
    }

    // The post-install tasks: rules that run after the install, marked postInstall="true"

    /** The engine feature of the post-install tasks. */
    private static final String POST_INSTALL_TASKS = "PostInstallTasks";

    private boolean _engMode = false;

    /**
     * @return whether the rules engine supports the feature
     */
    public static boolean isSupported(String feature)
    {
        // PostInstallTasks is the only feature supported.
        return POST_INSTALL_TASKS.equals(feature);
    }

    /**
     * @return the ids of the post-install tasks, in the order of the rules file
     */
    public List<String> getPostInstallTaskIds()
    {
        return _getIds(true);
    }

    private List<String> _getIds(boolean postInstall)
    {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, Element> entry : _ruleNodes.entrySet()) {
            // An element without postInstall counts as a regular rule.
            if (RuleHelper.getValueAsBoolean(entry.getValue(), "postInstall", false) == postInstall) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * Sets whether the wizard runs in engineering mode, as its host says.
     */
    public void setEngMode(boolean engMode)
    {
        _engMode = engMode;
    }

    public boolean getEngMode()
    {
        return _engMode;
    }

    /**
     * @return whether the rule's element asks for debug messages: its debug attribute, false when it has none
     */
    public boolean isDebugEnabled(org.w3c.dom.Node ruleNode)
    {
        return RuleHelper.getValueAsBoolean(ruleNode, "debug", false);
    }

    // The wizard's front end, and the engineering fixes

    private boolean _calledFromGUI = true;

    /** The rules whose last run offers their engineering fix. */
    private final Set<String> _engFixIds = new HashSet<String>();

    /**
     * Sets whether the wizard runs in the GUI or from the command line, as its host says.
     */
    public void setCalledFromGUI(boolean calledFromGUI)
    {
        _calledFromGUI = calledFromGUI;
    }

    public boolean isCalledFromGUI()
    {
        return _calledFromGUI;
    }

    /**
     * Offers the rule's engineering fix, the class of its element's engFix attribute, in place of its
     * fix, for the rule's current run.
     */
    public void setEngFix(String id)
    {
        // Dropped at the start of the rule's next run, so a rule calls this during its run.
        _engFixIds.add(id);
    }

    // The instruments: a rule's element may name one (instrument attribute) that runs before and after the rule

    /** An instrument's run around a rule: its name and its answers before and after the rule. */
    private record InstrumentRun(String name, IRuleInstrument.InstrumentResult pre, IRuleInstrument.InstrumentResult post) { }

    /** The instrument's run around each rule's last run, for the rules whose instrument ran. */
    private final Map<String, InstrumentRun> _instrumentRuns = new HashMap<String, InstrumentRun>();

    private int _runInstrumented(String id, IRule rule, Element node) throws Exception
    {
        // Removed first, so a rule whose instrument is dropped or fails reports none instead of a
        // stale run.
        _instrumentRuns.remove(id);
        if (!node.hasAttribute("instrument")) {
            return rule.runRule(this, node);
        }
        IRuleInstrument instrument = (IRuleInstrument)_create(node.getAttribute("instrument"));
        IRuleInstrument.InstrumentResult pre = instrument.preRunRule(id, _subsystemObj);
        int status = rule.runRule(this, node);
        // Recorded only when the rule returns; if runRule throws, the rule has no instrument run.
        _instrumentRuns.put(id, new InstrumentRun(instrument.getName(), pre, instrument.postRunRule(status, _subsystemObj)));
        return status;
    }

    /**
     * @return the name of the instrument that ran around the rule's last run, null when none did
     */
    public String getInstrumentName(String id)
    {
        InstrumentRun run = _instrumentRuns.get(id);
        return (run == null) ? null : run.name();
    }

    /**
     * @return what the instrument answered before the rule's last run
     */
    public IRuleInstrument.InstrumentResult getPreRunResult(String id)
    {
        // Throws when no instrument ran for the rule; check getInstrumentName for null first.
        return _instrumentRuns.get(id).pre();
    }

    /**
     * @return what the instrument answered after the rule's last run
     */
    public IRuleInstrument.InstrumentResult getPostRunResult(String id)
    {
        return _instrumentRuns.get(id).post();
    }
}
