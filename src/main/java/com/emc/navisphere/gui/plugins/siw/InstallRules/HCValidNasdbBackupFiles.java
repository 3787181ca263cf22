/*
 * Checks the file side of the system for a recent nasdb backup by running find commands through
 * RuleUtilities.executeCommand on the merged scope. runRule skips the check with result 6 when the
 * file scope is degraded; otherwise it looks up the connection service and calls
 * isValidNasdbBackupFiles. That method returns 2 when /celerra/backup holds a matching backup
 * file, 5 when there is no backup but a recent install or recover log exists, and 3 otherwise.
 * Each outcome other than 2 also registers instruction text under RULE_ID. The helpers read fields
 * that runRule sets, so runRule must run first.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.core.servicemgr.FxServiceFactory;
import com.emc.navisphere.gui.interfaces.ICUTConnectionService;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.utilities.StringUtility;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.navisphere.mergedScope.scope.MergedScope;
import com.emc.navisphere.service.svccommon.settings.RegCustomdata;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Rule to verify the validity of nasdb backup file.
 */
public class HCValidNasdbBackupFiles implements IRule
{
  private String msg;
  private IFxCoreLogger _logger;
  private RulesRscMgr _rscMgr;
  private IMergedScope _mergedScope;
  /**
   * Kept so that isValidNasdbBackupFiles can register instructions without being passed the
   * manager.
   */
  private RuleMgr ruleMgr;
  private ICUTConnectionService _connectionService;
  /**
   * Key under which instruction text is registered for this rule.
   */
  private static final String RULE_ID = "HCValidNasdbBackupFiles";

  /**
   * Runs the Rule.
   * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#runRule(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr,org.w3c.dom.Node)
   */
  public int runRule(RuleMgr ruleMgr, Node node) {
  	// Stored before the try so the catch block and later helpers can use it even if the first
  	// setup step throws.
  	this.ruleMgr = ruleMgr;
    try {
      _logger = FxCoreLogManager.getCoreLogger(this);
      _rscMgr = ruleMgr.getRuleHelper().getSIWRulesRscMgr();
      _mergedScope = (IMergedScope) ruleMgr.getRuleHelper().getScope();
      // The degraded check comes before the service lookup, so in that case no command is run at
      // all.
      if (RuleUtilities.checkIsFileScopeDegrade((MergedScope)_mergedScope)) {
        _logger.warning("The array is in degrade mode, the file component cannot be checked.");
        msg = MessageFormat.format(_rscMgr.getString("CS_HC_IN_DEGRADE_MODE"), _rscMgr.getString("CS_NASDB_BACKUP_STATUS_HC_TITLE"));
        RuleUtilities.setInstructions(ruleMgr, RULE_ID, "CS_HC_IN_DEGRADE_MODE_INSTRUCTION");
        return 6;
      }
      _connectionService = FxServiceFactory.getService(ICUTConnectionService.class);
      if (_connectionService == null) {
        // Thrown so that a missing service takes the same path as any other failure, result 3 with
        // the internal-error message.
        throw new Exception("CUTConnectionService is unavailable!");
      }
      return this.isValidNasdbBackupFiles();
    } catch (Exception e) {
      _logger.error("Exception occurred: " + e.getMessage());
      String msgFormat = _rscMgr.getString("CS_HC_INTERNAL_ERROR2");
      String hcTitle = _rscMgr.getString("CS_NASDB_BACKUP_STATUS_HC_TITLE");
      String supportProvider = RegCustomdata.getInstance().getServiceProviderName();
      // The format receives the rule title and the service provider name as its two arguments.
      msg = MessageFormat.format(msgFormat, hcTitle, supportProvider);
      RuleUtilities.setInstructions(ruleMgr, RULE_ID, "CS_HC_INTERNAL_ERROR_INSTRUCTION");
      return 3;
    }
  }

  /* Performs the following checks:
   * - passes if /celerra/backup contains a nasdb backup file modified within the last day.
   * - otherwise warns if /nas/log/install*.log or /var/log/nas_recover.log was modified within the last hour.
   * - otherwise fails.
   * @return the rule result code.
   */
  public int isValidNasdbBackupFiles() throws Exception
  {
    final String nassavedir = "/celerra/backup";
    // Yields 2 or 3; a failing find throws instead, and the exception reaches runRule's catch.
    int return_value = checkNasdbBackup( nassavedir );
    if ( return_value == 2 ) {
      msg =_rscMgr.getString("CS_NASDB_BACKUP_STATUS_HC_PASSED");
      return 2;
    }
    // HashMap iteration order is not defined, so either log may be searched first; since a hit in
    // either gives the same result, only the number of commands run depends on the order.
    HashMap<String, String> files = new HashMap<String, String>();
    // The wildcard is quoted inside the find command, so find matches it by name rather than the
    // shell expanding it.
    files.put("install*.log", "/nas/log");
    files.put("nas_recover.log", "/var/log");
    Set<Map.Entry<String, String>> entrySet = files.entrySet();
    for (Map.Entry<String, String> entry : entrySet) {
      return_value = checkRecentLog(entry.getKey(), entry.getValue());
      if ( return_value == 2 ) {
        msg = _rscMgr.getString("CS_NASDB_BACKUP_STATUS_HC_NOT_STARTED");
        RuleUtilities.setInstructions(ruleMgr, RULE_ID, "CS_NASDB_BACKUP_STATUS_HC_NOT_STARTED_INSTRUCTION");
        return 5;
      }
    }
    // Reached only when neither log was modified recently; the directory searched is inserted into
    // the message.
    msg = MessageFormat.format(_rscMgr.getString("CS_NASDB_BACKUP_STATUS_HC_NO_BACKUP"), nassavedir);
    RuleUtilities.setInstructions(ruleMgr, RULE_ID, "CS_NASDB_BACKUP_STATUS_HC_INSTRUCTION");
    return 3;
  }

  /**
   * The rule is valid if it is a File or Unified Scope
   * @return true if a File or Unified Scope, false otherwise
   * @see com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule#isRuleValid(com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr,org.w3c.dom.Node)
   */
  public boolean isRuleValid(RuleMgr ruleMgr, Node node) {
    // Depends only on the scope, not on any state set by runRule.
    return RuleUtilities.isFileOrUnifiedScope(ruleMgr.getRuleHelper().getScope());
  }

  /**
   * Null until runRule has stored a message.
   */
  public String getRuleMsg() {
    return msg;
  }

  private int checkNasdbBackup( String directory_path ) throws Exception
  {
      // -maxdepth 1 keeps the search to the directory itself, -mtime -1 keeps files modified
      // within the last 24 hours, and -size +100k keeps files larger than 100 KiB. A recent 50 KiB
      // file therefore does not count.
      String cmd = "find " + directory_path + " -maxdepth 1 -name \"_nasbkup*\"  -mtime -1 -size +100k";
      CmdResult result = _executeCommand(cmd);
      List<String> parsedResult = new LinkedList<String>();
      // Blank lines are dropped so that an empty trailing line is not taken as a match.
      for( String line : result.stdOut ) {
          String trimmed_line = line.trim();
          if( trimmed_line.length() > 0 ) {
              parsedResult.add( trimmed_line );
          }
      }
      // A nonzero exit fails the check even if some paths were printed; find exits nonzero, for
      // example, when the directory does not exist.
      if( result.returnCode != 0 ) {
          StringBuilder errorMsg = new StringBuilder( "Find command failed." );
          errorMsg.append( "* Command: " ).append( cmd );
          errorMsg.append( "* stdout: " ).append( StringUtility.join(parsedResult, " * ") );
          errorMsg.append( "* stderr: " ).append( StringUtility.join(result.stdError, " * ") );
          throw new Exception( errorMsg.toString() );
      }
      // 3 when nothing matched, 2 when at least one path was printed.
      if( parsedResult.isEmpty() ) {
         return 3;
      } else {
         return 2;}
  }

  private int checkRecentLog( String file, String directory ) throws Exception
  {
      // -mmin -60 keeps files modified within the last 60 minutes; the name pattern is placed
      // between double quotes.
      String cmd = "find " + directory + " -maxdepth 1 -name \"" + file + "\" -mmin -60";
      CmdResult result = _executeCommand(cmd);
      List<String> parsedResult = new LinkedList<String>();
      for( String line : result.stdOut ) {
          String trimmed_line = line.trim();
          if( trimmed_line.length() > 0 ) {
              parsedResult.add( trimmed_line );
          }
      }
      // Same failure handling as the backup search: the exception reaches runRule's catch and
      // becomes result 3.
      if( result.returnCode != 0 ) {
          StringBuilder errorMsg = new StringBuilder( "Find command failed." );
          errorMsg.append( "* Command: " ).append( cmd );
          errorMsg.append( "* output: " ).append( StringUtility.join(parsedResult, " * ") );
          errorMsg.append( "* stderr: " ).append( StringUtility.join(result.stdError, " * ") );
          throw new Exception( errorMsg.toString() );
      }
      if( parsedResult.isEmpty() ) {
          return 3;
      } else {
          return 2;}
  }

  /**
   * Execute the specified command, and return the CmdResult object.
   * 
   * @param cmd
   *            The command to execute.
   * @return A CmdResult object.
   * @throws Exception
   *             If there is any problem in running the command.
   */
  private CmdResult _executeCommand(final String cmd) throws Exception {
      // Uses the connection service and scope that runRule stored, so it must not be called before
      // runRule has set them.
      return RuleUtilities.executeCommand(_connectionService, _mergedScope, cmd);
  }
}
