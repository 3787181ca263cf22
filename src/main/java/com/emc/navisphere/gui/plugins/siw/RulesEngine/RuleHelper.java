package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.guitoolkit.login.IFxConnection;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.services.scopeservice.IFxScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
     * @return the scope of the storage system: its block and file sides
     */
    public IFxScope getScope()
    {
        return new MergedScope(_subsystemObj);
    }

    /**
     * @return the model number of the storage system: its Model property, null when unknown
     */
    public String getModelNumber()
    {
        INaviProperty prop = _subsystemObj.getPropertyByName("Model");
        return (prop == null) ? null : prop.getValue().getAsObject().toString();
    }

    /**
     * @return the URL of the file side: that of the first control station, null when the scope has none
     */
    public String getFileUrl(IMergedScope mergedScope)
    {
        List<URL> urls = _getNodeURLs(mergedScope, IMergedScopeConnection.NodeType.FILE);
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
}
