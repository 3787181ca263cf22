/*
 * Checks network reachability by running the local ping command against every Storage Processor
 * address and, on unified or file-only systems, every Control Station address. runRule returns 5
 * for a scope that is not an IMergedScope. Otherwise _isAllServerConnected waits, runs
 * _checkConnectivity on each address list, and returns 2 if all passed or 3 if any failed. An
 * address counts as down only when both of two pings fail. _pingable treats a zero exit as success
 * unless the second non-blank output line lacks the address and a TTL field. Failure texts pile up
 * in _sbMsg and are copied into _ruleMsg for getRuleMsg.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.core.logging.FxCoreLogManager;
import com.emc.core.logging.IFxCoreLogger;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.plugins.siw.culham.CulhamSubsystem;
import com.emc.navisphere.gui.plugins.siw.culham.ICulhamScope;
import com.emc.navisphere.mergedScope.connection.IMergedScopeSystemConnection;
import com.emc.navisphere.mergedScope.scope.IMergedScope;
import com.emc.services.scopeservice.IFxScope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
* This rule implements a 'Network Connectivity' check. It determines that
* each Storage Processor in a blades system is reachable, and that
* the Control Station IP is reachable for unified (or file) systems.
*/
public class HCNetworkConnectivity    implements IRule
{
    /**
     * Keeps its previous value (empty at first) when runRule returns 5, since that path sets no
     * message.
     */
    private String                  _ruleMsg = "";      
    private RulesRscMgr             _rscMgr = null;
    private RuleHelper                 _ruleHelper = null;
    private StringBuffer            _sbMsg   = new StringBuffer("") ;
    private IFxCoreLogger           _logger = null;
        
    /**
    * Computes whether the Network Connectivity is accessible, essentially 
    * it determines whether the portal can ping the storage processors and,
    * on unified or file systems, the control stations.
    */
    public int runRule(RuleMgr ruleMgr, Node ruleNode)
    {
        try {
            _logger = FxCoreLogManager.getCoreLogger(this);
            _ruleHelper = ruleMgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
            // Clearing here keeps failure text from an earlier run out of this run's message,
            // because every check appends to the same buffer.
            _sbMsg.setLength(0);
            
            IFxScope fxScope = _ruleHelper.getScope();  
            if(!(fxScope instanceof IMergedScope ))
            {
                return 5;
            }
            
             return _isAllServerConnected((IMergedScope )fxScope);                      
                                   
        } catch (Exception e) {
            _logger.error("Exception occurred: " + e.getMessage());            
            // This text is appended rather than replacing the buffer, so any unreachable-address
            // text gathered before the exception comes first in the message.
            _sbMsg.append(_rscMgr.getString("NETWORK_CONNECTIVITY_HC_INTERNAL_ERROR"));
            _ruleMsg = _sbMsg.toString();
            return 3;
	   } 
    }

    public boolean isRuleValid(RuleMgr ruleMgr, Node ruleNode)
    {
        return true;
    }

    public String getRuleMsg()
    {
        return _ruleMsg;
    }
    
    private boolean _pingable (String ip) 
     throws IOException, InterruptedException
    {
    	Process p = Runtime.getRuntime().exec("ping -n 1 " + ip);
        // A nonzero exit is taken as unreachable at once; a zero exit still goes through output
        // parsing.
        int exitValue = p.waitFor();
        if (exitValue != 0)
        {
            p.destroy();
            return false;
        }
        return _parsePingOutput(p,ip);
    }
        
    private boolean _parsePingOutput (Process ping, String ip)
    {
        BufferedReader reader = new BufferedReader (
                new InputStreamReader(ping.getInputStream()));
        String line = null;
        int count = 0;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                if (line.trim().equals(""))
                {
                    continue;
                }
                count++;
                if (count != 2)
                {
                    continue;
                }
                if (line.matches(".*" + ip + ".*TTL\\s*=.*"))
                {
                    return true;
                }
                else
                {
                    _logger.error("the second line doesn't contain ip " + ip);
                    return false;
                }
            }
            // Count is 0 or 1. This means that the output doesn't contain \n or only one line,
            // will always return true.
            _logger.warning("the output of ping has exception, count=" + count);
            return true;
        }
        catch (IOException e)
        {
            // A read failure, like short output, keeps the verdict of the zero exit code and
            // returns true.
            _logger.warning("reading the output of ping has exception, count=" + count);
            return true;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    _logger.warning("closing the input of ping has exception");
                }
            }
        }
    }
    
    private int _isAllServerConnected(IMergedScope _mergedScope) 
    throws IOException,InterruptedException, Exception
    {        
           ICulhamScope culham = new CulhamSubsystem(_mergedScope); 
           boolean ret = true;
           int seconds = 2;
           Thread.sleep(seconds * 1000);
           
           // The CS check below still runs when this fails, so the final message can list
           // unreachable SPs and CSs together.
           if (!_checkConnectivity(
                   culham.getSpIpAddresses(),
                   "NETWORK_CONNECTIVITY_HC_CANNOT_CONNECT_SP"))
           {
               ret = false;
           }
               
           
           IMergedScopeSystemConnection.SystemType type = _mergedScope.getSystemType();
           // blades will have a control station ip, 
           if( (type == IMergedScopeSystemConnection.SystemType.UNIFIED) ||
               (type==IMergedScopeSystemConnection.SystemType.FILEONLY) )
           {               
               List<String> csip = _ruleHelper.getCsIpAddresses(_mergedScope, null);               
               // The first lookup passes null, so it adds nothing to _sbMsg. If it yields null or
               // fewer than two addresses, the rule waits a further 20 seconds, and the second
               // lookup, which receives _sbMsg, supplies the list that is actually pinged.
               if (csip ==null|| csip.size()<2)
               {
                   seconds = 20;
                   Thread.sleep(seconds * 1000);
               }
                                            
               if (! _checkConnectivity(
                       _ruleHelper.getCsIpAddresses(_mergedScope, _sbMsg),
                       "NETWORK_CONNECTIVITY_HC_CANNOT_CONNECT_CS") )
               {
                   ret = false;
               }               
           }
           if(ret)
           {                  
              _ruleMsg = _rscMgr.getString("NETWORK_CONNECTIVITY_HC_CHECK_PASSED");
              return 2;
           }
           else
           {
               _ruleMsg = _sbMsg.toString();
           }
           return 3;
    }
    
    private boolean _checkConnectivity(List<String> addrs, String propName)
        throws IOException, InterruptedException 
    {
        // An empty or missing list counts as a failure with the internal-error text rather than
        // passing with nothing to ping.
        if (addrs == null || addrs.isEmpty())
        {
            _logger.error("addrs is null or empty");
            _sbMsg.append(_rscMgr.getString("NETWORK_CONNECTIVITY_HC_INTERNAL_ERROR"));
            return false;
        }
        
        String ip = null;
        int counter = 0; // Ping to each ip twice, if both failed, then it 
        // will be considered as not connected.
        String pattern = _rscMgr.getString(propName);
        boolean res = true;
        Iterator <String> iter = addrs.iterator();
        
        while (iter.hasNext())
        {
            ip = iter.next();
            counter = 0;
            // Each address gets two pings. With one failure and one success, counter ends at 1 and
            // the address passes; only counter 2 appends the formatted pattern with the ip and
            // fails the list. The loop goes on after a failure, so every unreachable address is
            // reported.
            for (int i = 0; i < 2; i ++)
            {
                if (!_pingable(ip))
                {
                    counter ++;
                }
            }
            if (counter == 2)
            {
                _sbMsg.append(MessageFormat.format(pattern, ip));
                res = false;
            }
        }
        
        return res;
   }
}
