/*
 * Health check that fetches the NBS configuration file from the file side of a merged scope and
 * checks that it has a line for each of three required entries. runRule reads the file location
 * from the rule node and confirms the file exists with a remote ls. It then copies the latest copy
 * into a local working directory and parses it with checkNbsConf, which uses _checkND to record in
 * a map each NDS entry whose prefix starts a line. _checkEntries lists any missing entries for the
 * failure message, and the working directory is removed whether or not these steps succeed.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.IFxCoreLogger;
import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.logging.LoggerFactory;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;
import com.emc.navisphere.service.svccommon.smsRepository.SMSRepositoryUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class HCNBSConfigurationExistence implements IRule {
	private String _ruleMsg = "";
	private RulesRscMgr _rscMgr = null;
	private RuleHelper _ruleHelper = null;
	private IFxCoreLogger _logger = null;
	/**
	 * Each ND pairs a name with the prefix that must start a config line; the names are the map
	 * keys used by _checkND and _checkEntries.
	 */
	private static final ND[] NDS = {
		new ND("nda", "0:1:server_2,server_"),
		new ND("nde", "4:5:server_2,server_"),
		new ND("ndf", "5:6:server_2,server_")
	};

	public int runRule(RuleMgr ruleMgr, Node rule) {
		String spName = "";
		try {
			_logger = LoggerFactory.getCoreLogger(this);
			_ruleHelper = ruleMgr.getRuleHelper();
			_rscMgr = _ruleHelper.getSIWRulesRscMgr();

			// Get the service provider name.
			spName = RegCustomdata.getInstance().getServiceProviderName();

			IMergedScope mergedScope = (IMergedScope) ruleMgr.getRuleHelper().getScope();
			if (RuleUtilities.checkIsFileScopeDegrade((MergedScope)mergedScope)) {
				_ruleMsg = MessageFormat.format(_rscMgr.getString("CS_HC_IN_DEGRADE_MODE"), _rscMgr.getString("CS_NBS_CONFIG_EXIST_HC_TITLE"));
				return 6;
			}
			
			String tmp = RuleHelper.getValue(rule, "nbsFilePath");
			// A missing or blank value falls back to /etc. The trimmed value is stored back in
			// tmp, so " /opt/nbs " becomes /opt/nbs here and /opt/nbs/ on the next line.
			String nbsFilePath = (tmp == null || "".equals(tmp = tmp.trim())) ? "/etc" : tmp;
			nbsFilePath = nbsFilePath.endsWith("/") ? nbsFilePath : nbsFilePath + "/";

			tmp = RuleHelper.getValue(rule, "nbsFileName");
			String nbsFileName = (tmp == null || "".equals(tmp = tmp.trim())) ? "nbs.conf" : tmp;
			// With the defaults this is cd /etc/;ls nbs.conf, and its success is taken to mean the
			// file exists.
			String cmd = "cd " + nbsFilePath + ";ls " + nbsFileName;
			int retval;
			String workingLocation = SMSRepositoryUtility.getWorkingLocation("nbs.conf");
			try {
                ICUTConnectionService cutConnectionService = FxServiceFactory.getService(ICUTConnectionService.class);
				if (cutConnectionService.executeCommand(mergedScope, cmd)) {
					// The same ls command is passed to the transfer call, along with the remote
					// directory and the local working location.
					if (cutConnectionService.transferLatestFileToLocation(mergedScope, cmd, nbsFilePath, workingLocation)) {
						Map<String, ND> map = checkNbsConf(new File(workingLocation + "/" + nbsFileName));
						StringBuffer losingND = new StringBuffer();
						StringBuffer invalidEntry = new StringBuffer();
						_checkEntries(map, losingND, invalidEntry);
						// Validity depends only on losingND; invalidEntry supplies the per-entry
						// text shown in the failure message.
						boolean confValid = losingND.length() > 0 ? false : true;
						_ruleMsg = confValid ? _rscMgr.getString("CS_NBS_CONFIG_EXIST_HC_PASSED") :
							MessageFormat.format(_rscMgr.getString("CS_NBS_CONFIG_EXIST_HC_FILE_CONTENT_INVALID"), nbsFilePath + nbsFileName, invalidEntry.toString(), spName);
						retval =  confValid ? 2 : 3;
					} else {
						_ruleMsg = MessageFormat.format(_rscMgr.getString("CS_NBS_CONFIG_EXIST_HC_FILE_TRANSFER_FAIL"), nbsFilePath + nbsFileName, spName);
						retval = 3;
					}
				} else {
					_ruleMsg = MessageFormat.format(_rscMgr.getString("CS_NBS_CONFIG_EXIST_HC_FILE_NOT_EXIST"), nbsFilePath + nbsFileName, spName);
					retval = 3;
				}
			} finally {
				// Runs after every outcome, including exceptions from parsing, so removeDir is
				// called for the working location on each run.
				SMSRepositoryUtility.removeDir(new File(workingLocation));
			}
			return retval;
		} catch (Exception e) {
			_logger.error("Exception occurred: " + e.getMessage());
			// Any exception, including a failed read of the local copy, ends here with the
			// internal-error text formatted with the rule title and the provider name.
			_ruleMsg = MessageFormat.format(_rscMgr.getString("CS_HC_INTERNAL_ERROR"), _rscMgr.getString("CS_NBS_CONFIG_EXIST_HC_TITLE"), spName);
			return 3;
		}

	}

	public boolean isRuleValid(RuleMgr ruleMgr, Node rule) {
		return RuleUtilities.isFileOrUnifiedScope(ruleMgr.getRuleHelper().getScope());
	}

	public String getRuleMsg() {
		return _ruleMsg;
	}


	private Map<String, ND> checkNbsConf(File file) throws Exception {
		Map<String, ND> map = new HashMap<String, ND>();
		BufferedReader rdr = null;
		try {
			rdr = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = rdr.readLine()) != null) {
				line = line.trim();
				// Blank lines and lines starting with # are skipped before matching.
				if ("".equals(line) || line.startsWith("#")) continue;
				int checkVal = _checkND(map, line);
				// A negative value means all three entries were already found, so reading stops;
				// the last match happened on an earlier line.
				if (checkVal < 0) break;
			}
		} finally {
			try {
				if (rdr != null) rdr.close();
			} catch (Exception e) {
				_logger.error("Exception: " + e.getMessage());
			}
		}
		return map;
	}

	private int _checkND(Map<String, ND> map, String confLine) {
		ND[] nds = NDS;
		int retval = -1;
		for (int i = 0; i < nds.length; i++) {
			if (!map.containsKey(nds[i].getName())) {
				retval = 0;
				if (confLine.toLowerCase().startsWith(nds[i].getConfPrefix().toLowerCase())) {
					map.put(nds[i].getName(), nds[i]);
				}
			}
		}
		return retval;
	}
	
	/**
	 * For each entry missing from the map, in NDS order, appends its name to losingND
	 * (comma-separated) and appends the bad-entry format filled with its prefix to invalidEntry.
	 */
	private void _checkEntries(Map<String, ND> map, StringBuffer losingND, StringBuffer invalidEntry) {
		String fmt = _rscMgr.getString("CS_NBS_CONFIG_EXIST_BAD_ENTRY_ITEM_FMT");
		for (int i = 0; i < NDS.length; i++) {
			if (!map.containsKey(NDS[i].getName())) {
				if (losingND.length() > 0) losingND.append(", ");
				losingND.append(NDS[i].getName());
				invalidEntry.append(MessageFormat.format(fmt, NDS[i].getConfPrefix()));
			}
		}
	}

	/**
	 * Name and prefix pair, set once in the constructor and only read afterwards.
	 */
	private static class ND {
		private String name;
		private String confPrefix;
		public ND(String nd, String confPrefix) {
			this.name = nd;
			this.confPrefix = confPrefix;
		}

		public String getName() {
			return name;
		}
		public String getConfPrefix() {
			return confPrefix;
		}
	}
}
