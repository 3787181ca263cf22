/*
 * Fix that shows the HA validation text gathered in RuleUtilities' message buffer in a message box
 * and keeps a copy as its fix message. It then clears the buffer so the next validation starts
 * empty.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.common.utilities.JNfxMessageBox;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IFix;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;

import org.w3c.dom.Node;

public class HAValidationFix implements IFix {

	public HAValidationFix(){
		_fixMsg = "";
	}
	
	public int runFix(INaviObject sp, Node node) {
		RuleHelper ruleHelper = RuleHelper.getInstance(sp);
		RulesRscMgr rscMgr = ruleHelper.getSIWRulesRscMgr();
		RuleUtilities utilities = RuleUtilities.getInstance(ruleHelper);

		// Copied before the clear below, so getFixMsg still returns the text afterwards.
		_fixMsg = new String(utilities.getHAMessageBuffer());
		JNfxMessageBox.showMessage(_fixMsg, rscMgr.getString("HA_VALIDATION_FIX_MESSAGE_TITLE"));
		utilities.clearHAMessageBuffer();
		return 2;
	}

	public String getFixMsg() {
		return _fixMsg;
	}

	private String _fixMsg = "";

}
