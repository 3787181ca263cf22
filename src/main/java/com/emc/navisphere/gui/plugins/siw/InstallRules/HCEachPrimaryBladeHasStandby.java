/*
 * Checks that every active primary data mover (blade) has a standby mover that lists it as a
 * client, and that its standby policy is "auto". runRule runs first: it saves the rule manager,
 * then loads the resource strings and merged scope, and stops early if the file side is degraded.
 * checkIfEachPrimaryBladeHasStandby then reads slot-keyed maps from DataMoverInfo and sorts
 * failing movers into two lists. It sets msg and the instructions, then returns a state code: 2
 * passed, 3 failed or error, 5 or 6 for the no-mover and degrade cases.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.StringUtility;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class HCEachPrimaryBladeHasStandby implements IRule {
	/**
	 * Result text returned by getRuleMsg; each path through runRule sets it before returning.
	 */
	private String msg;
	private IFxCoreLogger _logger;
	private RulesRscMgr _rscMgr = null;
	private IMergedScope _mergedScope = null;
	/**
	 * Kept so checkIfEachPrimaryBladeHasStandby can reach DataMoverInfo and set instructions;
	 * runRule must run first or this is null.
	 */
	private RuleMgr _ruleMgr;
	
	private static final String RULE_ID = "HCEachPrimaryBladeHasStandby";

	/**
	 * Applies only to file or unified scopes.
	 */
	public boolean isRuleValid(RuleMgr mgr, Node node) {
		return RuleUtilities.isFileOrUnifiedScope(mgr.getRuleHelper()
				.getScope());
	}

	public String getRuleMsg() {
		return msg;
	}

	public int runRule(RuleMgr mgr, Node node) {
		_ruleMgr = mgr;
		try {
			_logger = FxCoreLogManager.getCoreLogger(this);
			_rscMgr = mgr.getRuleHelper().getSIWRulesRscMgr();
			_mergedScope = (IMergedScope) mgr.getRuleHelper().getScope();
			// Mover data is not read in degrade mode, so the rule reports state 6 with its own
			// message instead.
			if (RuleUtilities.checkIsFileScopeDegrade((MergedScope) _mergedScope)) {
				_logger.warning("The array is in degrade mode, the file component cannot be checked.");
				msg = _rscMgr
						.getString("DM_EACH_PRIMARY_BLADE_HAS_STANDBY_HC_IN_DEGRADE_MODE");
				RuleUtilities.setInstructions(mgr, RULE_ID, "CS_HC_IN_DEGRADE_MODE_INSTRUCTION");
				return 6;
			}

			return checkIfEachPrimaryBladeHasStandby();
		} catch (Exception e) {
			_logger.error("Exception occurred: " + e.getMessage());
			msg = _rscMgr
					.getString("DM_EACH_PRIMARY_BLADE_HAS_STANDBY_HC_INTERNAL_ERROR");
			RuleUtilities.setInstructions(mgr, RULE_ID, "CS_HC_INTERNAL_ERROR_INSTRUCTION");
			return 3;
		}

	}

	public int checkIfEachPrimaryBladeHasStandby() throws Exception {
		DataMoverInfo inst = DataMoverInfo.getInst(_ruleMgr);

		Map<Integer, String> serverNames = inst.getServerNames();
		Map<Integer, String> serverType = inst.getServerTypes();
		Map<Integer, String> serverStatus = inst.getServerStatus();
		Map<Integer, String> standbyServers = inst.getStandbyServers();
		Map<Integer, String> standbyClients = inst.getStandbyClients();
		Map<Integer, String> standbyPolicy = inst.getStandbyPolicy();
		Map<Integer, String> rdfSlot = inst.getRDFSlot();
		Map<String, Integer> serverSlot = inst.getServerSlot();

		// A null name map gives state 6, while an empty one gives 5, both with the no-movers text.
		if (serverNames == null) {
			msg = _rscMgr.getString("DM_HC_NO_MOVERS");
			RuleUtilities.setInstructions(_ruleMgr, RULE_ID, "DM_HC_NO_MOVERS_INSTRUCTION");
			return 6;
		} else if (serverNames.size() < 1) {
			msg = _rscMgr.getString("DM_HC_NO_MOVERS");
			RuleUtilities.setInstructions(_ruleMgr, RULE_ID, "DM_HC_NO_MOVERS_INSTRUCTION");
			return 5;
		}

		List<String> noStandby = new LinkedList<String>();
		List<String> noAutoPolicy = new LinkedList<String>();
		for (Map.Entry<Integer, String> entry : serverNames.entrySet()) {
        	boolean hasStandby = false;
			int slot = entry.getKey();
			String name = entry.getValue();
			String type = serverType.get(slot);

			// Skips entries named "not_owner", standby movers themselves, movers whose status is
			// not "OK", and RDF slaves (non-empty rdfSlot), so only active primaries are judged.
			if (name.equals("not_owner") || type.equals("standby"))
				continue;
			if (!serverStatus.get(slot).equals("OK"))
				continue;
			if ((rdfSlot.get(slot) != null)
					&& (rdfSlot.get(slot).length() > 0)) // rdf-slave
				continue;
			// A primary with no standby listed fails at once without reaching the client check.
			if (standbyServers.get(slot).length() == 0) {
				noStandby.add(name);
				continue;
			}

			// Check if its assigned standby server has it in it's client list
			// standby can be more then 1 maybe
			String[] standbyNames = standbyServers.get(slot)
					.split(",");
			// For example, a primary whose standby entry is "a,b" passes if either "a" or "b" maps
			// to a slot typed "standby" whose space-separated client list holds the primary's
			// name; listed names not typed standby are ignored.
			for (String standbyName : standbyNames) {
				int standbySlot = serverSlot.get(standbyName);
				if (!serverType.get(standbySlot).equals("standby")) {
					// if not standby move to next standby
					continue;
				}
				String[] clients = standbyClients.get(standbySlot)
						.split(" ");
				for (String client : clients) {
					if (client.equals(name)) {
						hasStandby = true;
						break;
					}
				}
				if (hasStandby) 
					break;
			}

			if (!hasStandby) {
				noStandby.add(name);
				continue;
				
			} else {
				// The policy is checked only once a standby is confirmed, so one mover lands in at
				// most one of the two lists.
				if (standbyPolicy.get(slot) == null
						|| !standbyPolicy.get(slot).equals("auto")) {
					noAutoPolicy.add(name);
					continue;
				}
			}
		}

		// Missing standbys are reported first; policy failures show only when every checked
		// primary has a standby.
		if (noStandby.size() > 0) {
			msg = MessageFormat.format(_rscMgr
					.getString("DM_EACH_PRIMARY_BLADE_HAS_STANDBY_HC_NO_STANDBY_MOVERS"),
					StringUtility.join(noStandby, ", "));
			RuleUtilities.setInstructions(_ruleMgr, RULE_ID,
					"DM_EACH_PRIMARY_BLADE_HAS_STANDBY_HC_NO_STANDBY_MOVERS_INSTRUCTION");
			return 3;
		}

		if (noAutoPolicy.size() > 0) {
			msg = MessageFormat
					.format(_rscMgr
							.getString("DM_EACH_PRIMARY_BLADE_HAS_STANDBY_HC_NO_AUTO_FAILOVER_POLICY"),
							StringUtility.join(noAutoPolicy, ", "));
			RuleUtilities
					.setInstructions(_ruleMgr, RULE_ID,
							"DM_EACH_PRIMARY_BLADE_HAS_STANDBY_HC_NO_AUTO_FAILOVER_POLICY_INSTRUCTION");
			return 3;
		}

		msg = _rscMgr
				.getString("DM_EACH_PRIMARY_BLADE_HAS_STANDBY_HC_PASSED");
		return 2;
	}
}
