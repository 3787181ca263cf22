package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RevisionChecker;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEV_NDUSoftwarePackage;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;

import org.w3c.dom.Node;

/**
 * Rule to suggest user install the splitter when FLARE rev is between x
 * and y while he is preparing to upgrade FLARE rev to some z
 * 
 */
public class RPSplitterRule  implements IRule{
	private String _ruleMsg = null;

	private IFxCoreLogger _logger = FxCoreLogManager
	.getCoreLogger(this.getClass().getName());

	/**
	 * Retrieve rule message which suggests user install a splitter.
	 * 
	 * @return String This string includes the information about suggesting user
	 *         install a splitter
	 */

	
	public String getRuleMsg() {
		return _ruleMsg;
	}
	
	/**
	 * Retrieve the value of isRuleValid
	 * 
	 * @parameter RuleMgr rule manager
	 * @parameter Node DOM node in the XML which is parsed by rule engine
	 * @return true or false. It will return true only when current storage system
	 *         has splitter installed and its FLARE revision is between x and y
	 *         then use sets target FLARE revision is in range z.
	 */
	public boolean isRuleValid(RuleMgr rm, Node node) {

		String pkgName;
		String flareRev;
		String flareRevSupported;
		String splitterRev;
		String splitterName;
		String targetRevSupported;
		
		boolean findSplitter = false;
		
		RuleHelper ruleHelper = rm.getRuleHelper();
		RuleUtilities ru = RuleUtilities.getInstance(ruleHelper);

		try {

			// get the NDU packages on the server.
			JEV_NDUSoftwarePackage[] svrPkgs = ruleHelper.getServerPkgs();
			if (svrPkgs == null) {
				_logger.error("Failed to get packages on the storage system.");
				return false;
			}

			
			//get enabler name
			pkgName = RuleHelper.getValue(node, "enablerName");
			if (pkgName == null || pkgName.isEmpty()) {
				_logger.warning("pkgName got from InstallRules.xml is empty");
				return false;
			}

			// check active pkgName exists
			findSplitter = false;
			// The rule applies only when the enabler named in the XML is installed and active.
			// Names are compared case-insensitively.
			for (int i = 0; i < svrPkgs.length; i++) {
				if (pkgName.equalsIgnoreCase(svrPkgs[i].Name())
						&& svrPkgs[i].IsActive()) {
					findSplitter = true;
					break;
				}
			}

			if (!findSplitter)
				return false;

			// The revision filter is optional. Without it, the splitter revision is not checked.
			String splitterRevsFilter = RuleHelper.getValue(node,"RPSRevsFilter");

			if (splitterRevsFilter != null) {

				
				splitterName = RuleHelper.getValue(node, "splitterName");
				if (splitterName == null || splitterName.isEmpty()) {
					_logger.warning("RPSplitterPkgName got from InstallRules.xml is null or empty");
					return false;
				}

				// the rule does not apply when an active splitter already
				// matches the revision filter
				findSplitter = true;
				// From here findSplitter means that no active splitter matches the filter.
				for (int i = 0; i < svrPkgs.length; i++) {
					pkgName = svrPkgs[i].Name();
					splitterRev = svrPkgs[i].Revision();

					if (splitterName.equalsIgnoreCase(pkgName)
							&& svrPkgs[i].IsActive()
							&& RevisionChecker.isRevSupported(splitterRev,
									splitterRevsFilter)) {
						findSplitter = false;
						break;
					}
				}

				if (!findSplitter)
					return false;
			}

			// Get the current FLARE operating environment package on the server
			// as well as the target FLARE operating environment package ready
			// for install.
			flareRevSupported = RuleHelper.getValue(node, "fromFlareRev");

			if (flareRevSupported == null || flareRevSupported.isEmpty()) {
				_logger.warning("from flare revision got from InstallRules.xml is empty");
				return false;
			}
			
			targetRevSupported = RuleHelper.getValue(node, "toFlareRev");
			if (targetRevSupported == null || targetRevSupported.isEmpty()) {
				_logger.warning("to flare revision got from InstallRules.xml is empty");
				return false;
			}
			
			JEV_SPSubsystem spSub = ruleHelper.getSPSubsystem();

			// Get the current revision of the FLARE operating environment on
			// the array.
			flareRev = RuleUtilities.getFLARErev(spSub.getNaviObject());
			if (flareRev == null) {
				_logger.warning("Unable to retrieve the Flare Operating Environment revision.");
				return false;
			}

			// Get the target revision used for install.
			String targetRev = RuleUtilities.getPkgRevision(ruleHelper.getUserSelectedPackageList(),"FLARE");
			if (targetRev == null) {
				_logger.error("Unable to fetch target FLARE rev");
				return false;
			}
			
			// Both the current and the target revision must pass their filters before the generic
			// validity check runs.
			boolean isFlareRevSupported = RevisionChecker.isRevSupported(flareRev, flareRevSupported);
			boolean isTargetRevSupported = RevisionChecker.isRevSupported(targetRev, targetRevSupported);
			
			if (isFlareRevSupported && isTargetRevSupported) {				
				if(!ru.isRuleValid(node)) {
					return false;	
				}
				
				return true;
			}
								
		} catch (Exception e) {
			// Any exception is logged and makes the rule not apply.
			_logger.exception(e);
		}
		return false;
	}

	/**
	 * Rule engine calls when this rule set is enabled and isRuleValid .
	 * 
	 * @param RuleMgr
	 *            rule manager
	 * @param Node
	 *            DOM node in the XML which is parsed by rule engine
	 * @return RESULT_WARNING
	 */
	public int runRule(RuleMgr rm, Node node) {
		RuleHelper helper = rm.getRuleHelper();
		RulesRscMgr rscMgr = helper.getSIWRulesRscMgr();
		// warningMsg names a resource key. The message text comes from the resource manager.
		String suggestInstallSplitter = RuleHelper.getValue(node, "warningMsg");
		_ruleMsg = rscMgr.getString(suggestInstallSplitter);

		// This matches the RESULT_WARNING documented above. Nothing on the array is checked here.
		return 4;
	}

}
