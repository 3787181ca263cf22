package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.host.ModelObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The context that the rules of one storage system share, and the readers of the
 * attributes of a rule's element.
 */
public class RuleHelper
{
    private static final Map<INaviObject, RuleHelper> _instances = new HashMap<INaviObject, RuleHelper>();

    private final INaviObject _subsystemObj;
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
        Element element = (Element)node;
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
        return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getValueAsInt(Node node, String name, int defaultValue)
    {
        String value = getValue(node, name);
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * @return the message that the attribute of the rule's element names, null when the element has none
     */
    public String getIValue(Node node, String name)
    {
        String key = getValue(node, name);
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
}
