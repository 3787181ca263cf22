package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.navisphere.commapi.interfaces.INaviObject;

import org.w3c.dom.Node;

/**
 * A fix that puts the setting it changed back after the install.
 */
public interface IRestore
{
    /**
     * RuleMgr offers a restore only for a fix whose class also implements this interface.
     */
    int restore(INaviObject subsystemObj, Node restoreNode);

    String getRestoreMsg();
}
