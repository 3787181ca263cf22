package com.emc.navisphere.gui.plugins.siw.RulesEngine;

import com.emc.navisphere.commapi.interfaces.INaviObject;

import org.w3c.dom.Node;

/**
 * A fix: changes the storage system so that the rule that failed passes.
 */
public interface IFix
{
    /**
     * RuleMgr.runFix runs the rule again after this returns and hands on this status.
     */
    int runFix(INaviObject subsystemObj, Node fixNode);

    String getFixMsg();
}
