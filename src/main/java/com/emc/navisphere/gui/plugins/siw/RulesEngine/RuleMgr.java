package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.navisphere.commapi.interfaces.INaviObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        this(subsystemObj, RuleMgr.class.getResourceAsStream(RULES_FILE));
    }

    /**
     * @param rulesFile the rules file to read in place of InstallRules.xml
     */
    public RuleMgr(INaviObject subsystemObj, InputStream rulesFile) throws Exception
    {
        _subsystemObj = subsystemObj;
        _ruleHelper = RuleHelper.getInstance(subsystemObj);
        NodeList rules = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(rulesFile).getElementsByTagName("rule");
        for (int i = 0; i < rules.getLength(); i++) {
            Element rule = (Element)rules.item(i);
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
        return new ArrayList<String>(_ruleNodes.keySet());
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
        IRule rule = (IRule)_create(node.getAttribute("class"));
        int status = rule.isRuleValid(this, node) ? rule.runRule(this, node) : RULE_NOT_VALID;
        _ruleMsgs.put(id, (status == RULE_NOT_VALID) ? null : rule.getRuleMsg());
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
}
