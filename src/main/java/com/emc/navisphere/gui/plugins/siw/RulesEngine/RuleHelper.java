package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;

import java.util.ArrayList;
import java.util.HashMap;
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
}
