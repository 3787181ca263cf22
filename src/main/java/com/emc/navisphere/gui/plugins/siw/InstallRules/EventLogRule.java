package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.commapi.interfaces.INaviActualParameter;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviValue;
import com.emc.navisphere.commapi.util.Param;
import com.emc.navisphere.commapi.util.ParamArrayList;
import com.emc.navisphere.commapi.util.Value;
import com.emc.navisphere.gui.common.utilities.JNfxTime;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.IRule;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RulesRscMgr;
import com.emc.navisphere.gui.wrappers.JEM_Event;
import com.emc.navisphere.gui.wrappers.JEM_EventFactory;
import com.emc.navisphere.gui.wrappers.JEM_SA;
import com.emc.navisphere.gui.wrappers.JEM_SPEvent;
import com.emc.navisphere.gui.wrappers.JEM_SPEventFactory;
import com.emc.navisphere.gui.wrappers.JEV_ERROR;
import com.emc.navisphere.gui.wrappers.JEV_ERRORFactory;
import com.emc.navisphere.gui.wrappers.WrapperUtility;
import com.emc.navisphere.logging.JNfxDOMParser;
import com.emc.navisphere.logging.JNfxLog;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EventLogRule reads the event log of each storage processor in chunks.  For
 * each filter set in the filter file, events are pre-filtered on the SP by
 * event code range, description and severity, and then each returned event
 * is checked on the client side against the filters of the set.  An event is
 * kept if it matches at least one filter; a filter matches when all of its
 * given attributes (event code, message, device, extended message) match.
 * 
 * Kept events are collected per SP as unique events with an occurrence count.
 * Once the configured maximum number of unique events is reached, filtering
 * for that SP stops.
 * 
 * At the end, the rule passes if no events were kept; otherwise the rule
 * message lists the kept events for each SP.
 */
public class EventLogRule implements IRule {
    
    
    /** Severity codes. */
    private static final long INFORMATION = 1;
    /**
     * These codes go to the SP in the severity list of GetEventList.
     */
    private static final long WARNING =2;
    private static final long ERROR = 3;
    private static final long CRITICAL_ERROR = 4;
    private static final long ALL = 5;
    
    
    /**
     * -1 serves both as the end-of-log index from GetEventList and as the "not set" default for
     * maxUniqueEvents.
     */
    private static final int INVALID_START_INDEX = -1;
    
    // Maximum number of records to retrieve at a time.
    private static final int MAX_EVENT_READS = 100;
    
    // Default maximum number of unique events before stoppping the check
    private static final int DEFAULT_MAX_UNIQUE_EVENTS = 25;
    
    
    // Our own time formatter
    private static final JNfxTime TimeFormatter = new JNfxTime();
    
    // The EM storage agents of the subsystem
    private JEM_SA[] _emSA;
    
    // Array of filtered events for each SP
    private FilteredEventList[] _fEventsList;
    
    /**
     * The maximum number of unique filtered events that can be output
     * before stopping the check and printing a warning message.
    */
    private int _maxUniqueEvents;
    
    /** 
     * The array list of filter sets defined in the filter file.
     * Each FilterSet contains an ArrayList of Filter. 
     */
    private ArrayList _filterSet = new ArrayList();
    
    /**
     * Timestamp start time. This is the oldest time in UTC. 
     * Any events older than this time are ignored.
     */
    private long _startTime;

    /**
     * Timestamp stoptime. This is the newest time in UTC. 
     * Any events newer than this time are ignored.
     */
    private long _endTime;
    
    /**
     * Decodes SenseKey, ExtendedCode1 and ExtendedCode2 values for SPEvents
     */
    private ExtStatusDecoder _extDecoder;    
   
    /*
     * An array used to get Events from EventLog, one chunk at a time.
     */
    private JEM_Event[] _eventList = new JEM_Event[MAX_EVENT_READS];
    
      /*
     * Rules utility class
     */
    private RuleHelper _ruleHelper;
    
    /**
     * The final rule message
     */
    private String _ruleMsg;
    
      /**
     * The resource mannager for this rule
     */
    private RulesRscMgr _rscMgr;
    
    /**
     * Initialize the filters used by this rule.
     * 
     * @param parentNode The parent DOM node in the XML file
     * 
     * @return Boolean True if filters are successfully initialized; otherwise, False.
     */
    private boolean _initFilters(Node parentNode) {
        InputStream filterFileStream = null;
        
        try {
            _filterFileName = _ruleHelper.getValue(parentNode, "filterFileName");
            if (_filterFileName == null) {
                JNfxLog.ERROR("Filter file name is null.", 
                        "EventLogRule._initFilters()");
                return false;
            }
            // The name is looked up as a class loader resource, so it is a classpath path with no
            // leading slash.
            filterFileStream = this.getClass().getClassLoader().getResourceAsStream(_filterFileName);
            if (filterFileStream == null) {
                JNfxLog.ERROR("Unable to open the filter file "+ _filterFileName, 
                        "EventLogRule._initFilters()");
                return false;
            }
            JNfxDOMParser xmlParser = new JNfxDOMParser(filterFileStream);
            NodeList thisNodeList = xmlParser.getDocument().getElementsByTagName("filterset");
            
            if (thisNodeList.getLength() == 0) {
                JNfxLog.ERROR("There are no \"filterset\" nodes in the XML file", 
                        "EventLogRule._initFilters()");
                return false;    
            }
            // Filter sets are kept in file order. If one set fails, the exception ends
            // initialization and the rule reports an internal error.
            for (int i=0; i<thisNodeList.getLength(); i++) {
                Node thisNode = thisNodeList.item(i);
                _filterSet.add(new FilterSet(thisNode));                    
            }                                             
        } catch (Exception e) {
            JNfxLog.ERROR("Exception occured while initializing filters: " + e,
                    "EventLogRule._initFilters()");
            return false;     
        } finally {
            // The stream is closed on every path, including failures during parsing.
            if (filterFileStream != null) {
                try {
                    filterFileStream.close();
                    filterFileStream = null;
                } catch (Exception e) {
                    // Ignore exceptions
                }    
            }
        }
        return true;  
    }
    
    /**
     * Initalize the time range event range used by this rule.  The 
     * scanning is only done on the past X days.  X is read from the 
     * XML parameter SPRule_maxDaysOld.
     * 
     * @param parentNode The parent DOM node in the XML file
     * 
     * @return Boolean True if successfully processed the start and stop time; otherwise, False.
     */
    private boolean _initTimeRange(Node parentNode) {
       
        long rwTime;
        int _maxDaysOld;
        String daysStr = _ruleHelper.getValue(parentNode, "SPRule_maxDaysOld");
        
        try {
            // A missing or non-numeric SPRule_maxDaysOld makes parseInt throw, and the method
            // returns false.
            _maxDaysOld = Integer.parseInt(daysStr);
            
            Calendar lastNDays = Calendar.getInstance();
       
            // Convert Rockwall time to Java Time before storing    
            lastNDays.setTimeInMillis (lastNDays.getTimeInMillis() + JNfxTime.getRWJavaTimeConverter());
 
            // End UTC time - date format remains the same as RW time format
            java.util.Date day = lastNDays.getTime();
            // Times are kept in seconds, not milliseconds.
            rwTime = day.getTime() / 1000L;
            _endTime = rwTime;
     
            // Start time is _maxDaysOld prior to now.
            lastNDays.add(Calendar.DAY_OF_MONTH, 0-_maxDaysOld);
            // The start is _maxDaysOld calendar days before the end; with 7, it is one week
            // earlier at the same clock time.
            day = lastNDays.getTime();
            rwTime = day.getTime() / 1000L;
             _startTime = rwTime;                                
        } catch (Exception e) {
            JNfxLog.ERROR("Exception occured " + e + " maxDaysOld = " + daysStr, 
                    "EventLogRule._initTimeRange()");   
            return false;  
        }
        return true;
    }
    
    /**
     * Get the number of events for the current SP
     * 
     * @param spID The SP id
     * 
     * @return long The number of events for the current SP, or -1 on failure
     */
    private long _getNumEvents(int spID) {
        long[] numEvents = new long[] { 0 };
        JEV_ERROR evError = null;
        
        try {
            evError = _emSA[spID].GetNumberOfEvents(numEvents, true);
            if (evError != null && evError.Success()) {
                // A negative count from the SP is reported as 0, so -1 here always means the call
                // itself failed.
                if (numEvents[0] > 0) {
                    return numEvents[0];
                } else {
                    return 0;
                }                
            } else {
                String error = (evError != null ? evError.Why() : "returned null");
                JNfxLog.ERROR("Error from GetNumberOfEvents(): " + error,
                        "EventLogRule._getNumEvents()");                
            }
        } catch (Exception e) {
            JNfxLog.ERROR("Exception from GetNumberOfEvents(): " + e, 
                    "EventLogRule._getNumEvents()");
        }
        return -1;
    }
    
    /**
    * Initialize the event array.
    * 
    * @return none
    * 
    */
    private void _initializeEventList() {   
        for (int i=0; i<_eventList.length; i++) {
            _eventList[i] = null;
        }
    }
    
    /**
     * Get the events from the event log for the SP and filter for events that match the 
     * specified event filters.
     * 
     * @param spId Storage processor id
     * 
     * @return Boolean True if successfully retrieve and filter the event for the SP; otherwise, 
     * False if there are problems.
     */
    private boolean _filterEventsForSP(int spId) {
        // If HostName() throws, the resource string is used as the name, and filtering still goes
        // on.
        String hostName = _rscMgr.getString("EVENTLOG_UNKNOWN_HOST");
        
        try {
            hostName = _emSA[spId].HostName();
            JNfxLog.DEBUG("Filtering events for SP " + hostName + ". Index=" + spId,
                    "EventLogRule._filterEventsForSP()");
        } catch (Exception e) {
            JNfxLog.ERROR("Exception in getting hostName " + e + ". Index=" + spId, 
                    "EventLogRule._filterEventsForSP()");
        }
        
        // A list is created for every SP before any early return. An empty log therefore leaves an
        // empty list, and that SP counts as passing.
        _fEventsList[spId] = new FilteredEventList(hostName);
        
        try {            
            long numEvents = _getNumEvents(spId);
            // An empty log is not an error; only a failed count (-1) fails the rule.
            if (numEvents == 0) {
                JNfxLog.DEBUG("The log is empty for " + hostName,
                        "EventLogRule._filterEventsForSP()");
                return true;
            }
            if (numEvents < 0) {
                _ruleMsg = MessageFormat.format(_rscMgr.getString("EVENTLOG_INVALID_NUM_EVENTS"), hostName);
                JNfxLog.ERROR("Unable to determine the number of events in the log for "+
                        hostName, "EventLogRule._filterEventsForSP()");
                return false;
            }
            
            // For each filter set...
            for (int i=0; i<_filterSet.size() && !_fEventsList[spId].isOverflow(); i++) {
                // Every filter set scans the whole log again from the same start index, and all
                // sets add to the same map. An event that is kept under two filter sets is
                // therefore counted once for each set.
                FilterSet currentFilterSet = (FilterSet) _filterSet.get(i);
                long[] lastIndex = new long[] { 0 };
                
                // For reverse chronological order - last entry has the oldest time
                long startIndex = numEvents - 1;
                
                // The scan for one filter set ends when the call reports INVALID_START_INDEX as
                // the last index, or when this SP's list overflows. lastIndex is reset to 0 for
                // each set, so a value of -1 left over from the previous set cannot end the next
                // scan early.
                while (lastIndex[0] != INVALID_START_INDEX && !_fEventsList[spId].isOverflow()) {               
                    // addEvents stops at the first null slot. Clearing the array keeps a chunk
                    // shorter than MAX_EVENT_READS from being followed by leftover events from the
                    // previous chunk, which would otherwise be counted again.
                    _initializeEventList();
                    JEV_ERROR evError = _GetEventList(_emSA[spId].getNaviObject(), startIndex, MAX_EVENT_READS,
                            currentFilterSet._filterMode, 
                            1L,  // range filter type
                            currentFilterSet._startCode, 
                            currentFilterSet._endCode,
                            18L, // string filter type
                            currentFilterSet._stringFilterValue,  
                            _startTime, _endTime, 
                            4L, // discrete integer filter type
                            currentFilterSet._severityFilterList, 
                            lastIndex, _eventList);
                    
                    if (evError == null || !evError.Success()) {
                        String error = (evError != null ? evError.Why() : "returned null");
                        JNfxLog.ERROR("Error from GetEventList: " + error,
                                "EventLogRule._filterEventsForSP()");
                        _ruleMsg = MessageFormat.format(_rscMgr.getString("EVENTLOG_GET_EVENT_LIST_FAILED"), hostName);
                        return false;
                    }
                    // Adds the chunk of events to the FilteredEventList.
                    _fEventsList[spId].addEvents(_eventList, currentFilterSet._filters);                   
                    // addEvents sets status to SUCCESS after each clean chunk, so ERROR here can
                    // only come from the chunk just read. OVERFLOW is not an error here; it ends
                    // both loops through isOverflow(), and the events collected so far are still
                    // reported.
                    if (_fEventsList[spId].status == FilteredEventList.ERROR) {
                        _ruleMsg = _rscMgr.getString("EVENTLOG_CHECK_INTERNAL_ERROR");
                        return false;
                    }   
                    // The next chunk starts at the index the SP reported as its last index. How
                    // far the scan moves between chunks depends only on that value.
                    startIndex = lastIndex[0];
                }
            }
        } catch (Exception e) {
            JNfxLog.ERROR("Exception while get the event list: " + e, 
                    "EventLogRule._filterEventsForSP()");
            _ruleMsg = _rscMgr.getString("EVENTLOG_CHECK_INTERNAL_ERROR");
            return false;     
        }
        return true;
    }
    
    /**
     * Returns the event text with carriage returns, line feeds and tabs
     * replaced by spaces, so that each event fits on a single line.
     *
     * @param event JEM_Event of interest
     * 
     * @return String The event text on a single line
     */
    private String _getEventText(JEM_Event event) throws Exception {
        // Each event has to print on one line of the rule message, with one line per kept event.
        return event.EventText().replace('\r',' ').replace('\n',' ').replace('\t',' ');
    }

    /**
     * Run Event Log Rule to collect important events
     * 
     * @param mgr The rule manager
     * @param node The node for this rule in the rules.xml
     * 
     * @return int The status of the Install Readiness Check.
     */
    public int runRule(RuleMgr mgr, Node node) {
        int rc;
        int spId = 0;
        boolean getEventSuccessful = true;
        
        try {
            _ruleHelper = mgr.getRuleHelper();
            _rscMgr = _ruleHelper.getSIWRulesRscMgr();
           
            _emSA = _ruleHelper.getAllEmSaForSubsystem();
            if (_emSA == null) {
                _ruleMsg = _rscMgr.getString("EVENTLOG_NO_EM_SA");
                return 3;
            }
            
            // INVALID_START_INDEX (-1) is used as the default, so a missing or negative
            // maxUniqueEvents falls back to DEFAULT_MAX_UNIQUE_EVENTS. A value of 0 is accepted;
            // the first matching event then sets OVERFLOW, nothing is stored, and the SP counts as
            // having no events.
            _maxUniqueEvents = _ruleHelper.getValueAsInt(node, "maxUniqueEvents", INVALID_START_INDEX);
            if (_maxUniqueEvents < 0) {
                JNfxLog.ERROR("maxUniqueEvents is invalid - using default value", "EventLogRule.runRule()");
                _maxUniqueEvents = DEFAULT_MAX_UNIQUE_EVENTS;
            }
                     
            _extDecoder = ExtStatusDecoder.getInstance();
            // These checks short-circuit, so the time range is read only after the filters load.
            // Any failure gives the same internal-error message.
            if (_extDecoder == null || !_initFilters(node) || !_initTimeRange(node)) {
                _ruleMsg = _rscMgr.getString("EVENTLOG_CHECK_INTERNAL_ERROR");
                return 3;
            }
            
            // There is one slot per storage agent, indexed the same as _emSA.
            _fEventsList = new FilteredEventList[_emSA.length];
            
            // For each SP, get the events from the eventlog
            rc = 2;
            for (spId=0; spId<_emSA.length; spId++) {
                getEventSuccessful = _filterEventsForSP(spId);
                // The first SP that fails ends the rule. _filterEventsForSP has already set
                // _ruleMsg.
                if (!getEventSuccessful)
                    return 3;
                // rc stays 2 only if no SP kept any event; any SP with kept events makes it 4.
                if (!_fEventsList[spId].isEmpty())
                    rc = 4;
            }
            if (rc == 2) {
                _ruleMsg = _rscMgr.getString("EVENTLOG_CHECK_PASSED");
            } else {
                StringBuffer retStr = new StringBuffer(_rscMgr.getString("EVENTLOG_CHECK_FAILED"));
                // SPs with no kept events add nothing to the message.
                for (int i=0; i<_fEventsList.length; i++) {
                    _fEventsList[i].addToStringBuffer(retStr);
                }  
                _ruleMsg = retStr.toString(); 
            }
        } catch (Exception e) {
            JNfxLog.ERROR("Exception occured: " + e, "EventLogRule.runRule()");
            _ruleMsg = _rscMgr.getString("EVENTLOG_CHECK_INTERNAL_ERROR");
            return 3;
        } catch (OutOfMemoryError e) {
            // We have run out of memory in processing this rule.  
            
            // Here we null any memory we can before logging the error.
            _ruleMsg = null;  
            // The large structures are released before logging, since logging itself may need
            // memory.
            _fEventsList = null;  
            System.gc();   
            JNfxLog.ERROR("Out of memorry error: " + e, "EventLogRule.runRule()");
            _ruleMsg = _rscMgr.getString("EVENTLOG_CHECK_INTERNAL_ERROR");
            return 3;  
        }
        return rc;
    }
       
    private JEV_ERROR _GetEventList(INaviObject caller, long startIndex, long numEvents, long filterModes,
            long rangeFilterType, long startValue, long endValue, long stringFilterType,
            String stringFilterValue, long startTime, long endTime, long intDiscreteFilterType,
            long[] severityFilterList, long[] lastIndex, JEM_Event[] eventList) throws Exception {
        JEV_ERROR ev_error = null;
        // Set up input values
        Param param1 = new Param("startIndex", startIndex);
        // Parameters are sent and read back by name. The output loop below matches "lastIndex" and
        // "eventlist", so those names must stay the same on both sides.
        Param param2 = new Param("numEvents", numEvents);
        Param param3 = new Param("filterModes", filterModes);
        Param param4 = new Param("rangeFilterType", rangeFilterType);
        Param param5 = new Param("startValue", startValue);
        Param param6 = new Param("endValue", endValue);
        Param param7 = new Param("stringFilterType", stringFilterType);
        Param param8 = new Param("valueString", stringFilterValue);
        Param param9 = new Param("startTime", startTime);
        Param param10 = new Param("endTime", endTime);
        Param param11 = new Param("intDiscreteFilterType", intDiscreteFilterType);
        
        // Each severity code becomes one array element. When no severity was set, the set's
        // default list holds a single 0.
        Value[] argArray = new Value[severityFilterList.length];
        for (int i = 0; i < severityFilterList.length; i++)
            argArray[i] = new Value(severityFilterList[i]);
       
        Param param12 = new Param("valueList", argArray, "array");
        Param param13 = new Param("lastIndex", lastIndex[0]);
        // Empty placeholder for the event list output. The events themselves are read back from
        // the output parameter list by name.
        Param param14 = new Param("eventlist", new Value[] {}, "array");
        INaviActualParameter[] routineParms = new INaviActualParameter[] { param1, param2, param3, param4, param5,
                param6, param7, param8, param9, param10, param11, param12, param13, param14 };
        ParamArrayList ouputparamArrayList = new ParamArrayList();
        INaviValue GetEventList_value = caller.executeMethod("GetEventList", routineParms, ouputparamArrayList);
        // A null return value leaves ev_error null. The caller treats a null result the same as a
        // failed call, even if output parameters were filled.
        if (GetEventList_value != null) {
            try {
                INaviObject GetEventList_rObject = WrapperUtility.CopyObjectFromValue(GetEventList_value, "EV_ERROR");
                ev_error = JEV_ERRORFactory.Create(GetEventList_rObject, true);
            } catch (Exception e) {
                JNfxLog.ERROR("Exception generated in method GetEventListobtaining return result", "GetEventList");
                throw e;
            }
        }
        
        INaviActualParameter[] returnParms = (INaviActualParameter[]) ouputparamArrayList
                .toArray(new INaviActualParameter[ouputparamArrayList.size()]);
        for (int i = 0; i < returnParms.length; i++) {
            if (returnParms[i] == null)
                continue;
            if (returnParms[i].getName().compareTo("lastIndex") == 0) {
                try {
                    // lastIndex may come back either as a scalar or as an array; for an array,
                    // only the first element is used.
                    if (returnParms[i].getValue().getType().isArray())
                        lastIndex[0] = returnParms[i].getValue().getAsArray()[0].getAsUInt();                       
                    else
                        lastIndex[0] = returnParms[i].getValue().getAsUInt();
                } catch (Exception e) {
                    JNfxLog.ERROR("Exception retrieving output parameter lastIndex in method GetEventList",
                            "GetEventList");
                    // On failure, lastIndex is reset before the exception is rethrown. The caller
                    // then treats the exception as an internal error and stops, so the value is
                    // not used for another chunk.
                    lastIndex[0] = 0;
                    throw e;
                }
            }
                
            if (returnParms[i].getName().compareTo("eventlist") == 0) {
                try {
                    // The event list comes back either as an array or as a single object.
                    if (returnParms[i].getValue().getType().isArray()) {
                        // Events are copied into eventList from slot 0. eventList has
                        // MAX_EVENT_READS slots, which is the count requested, so the reply must
                        // hold no more than numEvents items. A single object instead of an array
                        // fills only slot 0.
                        INaviValue[] array = returnParms[i].getValue().getAsArray();
                        for (int j = 0; j < array.length; j++)
                            eventList[j] = JEM_EventFactory.Create(returnParms[i].getValue().getAsArray()[j]
                                    .getAsObject(), true);
                    } else
                        eventList[0] = JEM_EventFactory.Create(returnParms[i].getValue().getAsObject(), true);

                } catch (Exception e) {
                    JNfxLog.ERROR("Exception retrieving output parameter eventlist in method GetEventList",
                            "GetEventList");
                    eventList[0] = null;
                    throw e;
                }
            }
        }
        return ev_error;
    }
    
    /**
     * Override Rule Interface method
     * 
     * @param mgr The rule manager
     * @param node The node for the rule in the rules.xml
     * 
     * @return boolean True if rule is valid; otherwise, False.
     */  
    public boolean isRuleValid(RuleMgr mgr, Node node) {
        RuleUtilities ruleUtil = RuleUtilities.getInstance(mgr.getRuleHelper());       
        return ruleUtil.isRuleValid(node);
    }
    
    private class FilterSet {
            protected long _startCode = 0;
            protected long _endCode = 0;
            /**
             * Bit 4 is always set. Bits 1, 2 and 8 are ORed in below only when a code range, a
             * description or a severity list is given.
             */
            protected long _filterMode = 4L;
            protected String _stringFilterValue = "";
            protected long[] _severityFilterList = new long [] { 0L };
            protected ArrayList _filters = new ArrayList();
            
        public FilterSet(Node setNode) throws Exception {
            
            // Parese the start and end eventcode
            String code1 =  _ruleHelper.getValue(setNode, "startEventCode");
            String code2 =  _ruleHelper.getValue(setNode, "endEventCode");
            // The code range is used only when both ends are given; with only one end, the range
            // bit stays off and both codes stay 0.
            if (code1 != null && code2 != null) {
                try {
                    
                    // Long.decode accepts decimal, "0x" or "#" hex, and octal with a leading zero;
                    // "0x7100" gives 28928. A malformed value aborts this set and, through
                    // _initFilters, the whole rule.
                    _startCode = Long.decode(code1).longValue();
                    _endCode = Long.decode(code2).longValue();
                } catch (NumberFormatException e) {
                    JNfxLog.ERROR("Invalid XML data for start code = " + code1 + 
                            " end code" + code2 + " Exception: " + e, 
                            "EventLogRule.FilterSet()");
                    throw e;
                }   
                _filterMode |= 1L;
            }
            
            // Parse Description to be used to filter strings
            String desc = _ruleHelper.getValue(setNode, "description");
            if (desc != null) {
                _filterMode |= 2L;
                _stringFilterValue = desc;
            }
            
            // Parse severity list
            _setSeverity(setNode);
            
            // Parse client filter for eventcode, message, and fru            
            NodeList clientFilterSet = setNode.getChildNodes();
            _initClientFilters(clientFilterSet);
            
            // Message and fru must be processed on client side
        }
        
       
        /***
         * Parse the XML filter file and retrieve the severity values, if present.
         * 
         * @param node The current file node def in the XML filter file
         * 
         * @return none 
         */
        private void _setSeverity(Node node) {
            String sevString = _ruleHelper.getValue(node, "severity");
            
            if (sevString == null)
                return;
            
            // Each comma-separated name is trimmed, so "error, critical" gives {3, 4}. Any name
            // not listed in _getSeverityAsLong throws, which also aborts filter initialization.
            String sevValues[] = sevString.split(",");
            
            if (sevValues == null || sevValues.length == 0) {
                return;
            }
            
            _severityFilterList = new long[sevValues.length];
            
            for (int i=0; i < sevValues.length; i++) {
                sevValues[i] = sevValues[i].trim();
                _severityFilterList[i] = _getSeverityAsLong(sevValues[i]);
            }
                    
            _filterMode |= 8L;
        }
        
        
        /**
         * Severity string from a filter file set tag has to be convert into
         * the severity code as a Java long.  
         * 
         * @param sevStr  The severity string from the filter file.  
         * 
         * @return long The event severity in a Java long
         */
        private long _getSeverityAsLong(String sevStr) {
            // Names compare case-insensitively, so "Warning" and "WARNING" both give WARNING.
            if (sevStr.equalsIgnoreCase("information"))
                return INFORMATION;
            
            if (sevStr.equalsIgnoreCase("warning"))
                return WARNING;
            
            if (sevStr.equalsIgnoreCase("error"))
                return ERROR;
            
            if (sevStr.equalsIgnoreCase("critical"))
                return CRITICAL_ERROR;
            
            if (sevStr.equalsIgnoreCase("all"))
                return ALL;
            
            JNfxLog.ERROR("Invalid XML data for severity " + sevStr, 
                    "EventLogRule._getSeverityAsLong()");
            throw new IllegalArgumentException("Invalid XML data for severity " + sevStr);
        }
        
        /**
         * Parse the XML file for all of the client filter defintions.  Each
         * filter is used to filter code, message, device and extended message
         * from each event entry.
         * 
         * @param filterNodeList The of XML nodes to process
         * 
         * @return none
         */
        private void _initClientFilters(NodeList filterNodeList) {
            for (int j=0; j<filterNodeList.getLength(); j++) {
                Node filterNode = filterNodeList.item(j);
                
                // Only direct children named "filter" are used; text and whitespace nodes between
                // elements are skipped.
                if (!filterNode.getNodeName().equals("filter"))
                    continue;
                
                String code = _ruleHelper.getValue(filterNode, "code");
                
                // Without a code attribute, the filter keeps 0, which Filter treats as matching
                // any event code.
                long eventCode = 0;
                
                if (code != null) { 
                    try {
                        eventCode = Long.decode(code).longValue();
                    } catch (NumberFormatException e) {
                        JNfxLog.ERROR("Invalid XML data for event code = "
                                + code + " Exception: " + e,
                                "EventLogRule._initClientFilters()");
                        throw e;
                    }   
                }
                
                String msg = _ruleHelper.getValue(filterNode, "message");
                String fru = _ruleHelper.getValue(filterNode, "device");
                String extStatus = _ruleHelper.getValue(filterNode, "extendedMsg");
                

                _filters.add(new Filter(eventCode, msg, fru, extStatus));
            }
            
        }        
    }
    
    private class Filter {
        /**
         * The event code for the incoming events; 0 matches any code.
        */
        protected final long _eventCode;
        
        /**
         * The expected value of the \u201Cmessage\u201D portion of the incoming event,
         * stored in lower case. The incoming message will be compared 
         * case insentive. A value of null will ignore the message in the filtering.  
         * A non-null will be used in the filtering.
        */
        protected final String _msg;
        
        /** 
         * The expected value of the \u201Cdevice\u201D name.  It is compared as is.
         * A value of null will ignore the device in the filtering.  A non-null
         * will be used in the filtering.
        */
        protected final String _device;
        
        /**
         * The expected value of the extended status information.  This string may 
         * be a mixed string.  The incoming extended status will be compared case 
         * insentive. A value of null will ignore the extended status information
         * in the filtering.  A non-null will be used in the filtering.  
         */
        protected final String _extMsg;
        
        
        public Filter( long eventCode, String msg, String device, String extMsg) {
            _eventCode = eventCode;    
            
            // Map the message to lower case to compare case insentive.
            if (msg != null)
                msg = msg.toLowerCase();
            _msg = msg;
                
            // The device is kept as is.
            _device = device;
            
            // Extended status can always be mixed case so convert to lower case for 
            // case insentive comparison
            if (extMsg != null)
                extMsg = extMsg.toLowerCase();
            _extMsg= extMsg;
        }
    }
    
    private class FilteredEvent {
        /**
         * JEM_Event Event Code 
         */
        protected final long eventCode;
        
        /**
         * JEM_Event time stamp in UTC
         */
        protected final long timestamp;
        
        /**
         * JEM_Event severity as a string
         */
        protected final String severity;
                  
        /**
         * JEM_Event message extract from the JEM_Event
         */
        protected final String msg;
        
        /**
         * Extended status message decoded from the JEM_Event
         */
        protected final String extMsg;
        
        /**
         * JEM_SPEvent sense key for the event 
         */
        protected final long senseKey;
        
        /**
         * JEM_SPEvent first extended data code for the event
         */
        protected final long extCode1;
        
        /**
         * JEM_SPEvent second extended data code for the event
         */
        protected final long extCode2;
        
        /**
         * The JEM_SPEvent properties this object is used to extract.
         */
        private final String EXT_STATUS_PROP[] = { "SenseKey", "ExtendedCode1", "ExtendedCode2" };
        
        /**
         * The cached hashcode.  Set to non-zero the first time hashCode
         * is called.  equals(Object) does not use this. 
        */
        private volatile int _hashCode; 
        
        protected FilteredEvent(JEM_Event event, String extStatus) throws Exception {
            _hashCode = 0;
            
            eventCode = event.EventCode();        
            timestamp = event.TimeStamp();    
            severity = event.EventSeverityAsString();   
            msg = _getEventText(event);
            extMsg = (extStatus == null ? "" : extStatus);            
                               
            // When the event has no SP-event view, the three codes are 0, and such events are
            // grouped by event code alone.
            JEM_SPEvent spEvent = JEM_SPEventFactory.Create(event.getNaviObject(), EXT_STATUS_PROP);
            
            if (spEvent != null) {
                senseKey = spEvent.SenseKey();
                extCode1 = spEvent.ExtendedCode1();
                extCode2 = spEvent.ExtendedCode2();
            } else {
                senseKey = 0;
                extCode1 = 0;
                extCode2 = 0;        
            }
        }
        
        /**
         * Two filtered events are equal when their event code, sense key and
         * extended codes are equal.  Used as the key in the FilteredEventList map.
         * 
         * @param obj The incoming object to check for equality.
         * 
         * @return Boolean True if equal; otherwise, False.
         */
        public boolean equals (Object obj) {
            // instanceof is already false for null; the null test adds nothing.
            if (obj == null || !(obj instanceof FilteredEvent))
                return false;
           
            FilteredEvent otherObj = (FilteredEvent)obj;
            
            return ( eventCode == otherObj.eventCode && 
                     senseKey == otherObj.senseKey &&
                     extCode1 == otherObj.extCode1 &&
                     extCode2 == otherObj.extCode2);
                       
        }
        
        /**
         * The hash code is based on the event code only.
         */
        public int hashCode () {
            if (_hashCode == 0) {
                // Only the low 32 bits of the event code are used. Equal events always have equal
                // codes, so this stays consistent with equals.
                _hashCode = (int)eventCode;   
            }
            return _hashCode;
        }
    }
    
    private class FilteredEventList  {
        
        /**
         * Map of unique filtered events to their occurrence counts.
         */
        HashMap fEventMap = new HashMap();
        
        /**
         * The hostname for the storage processor for the current object
         */
        protected final String hostName;
        
        /**
         * The status of the FilteredEventList.
         * SUCCESS normal event list state
         * ERROR error in building the FilteredEventList
         * OVERFLOW the storage processor had more than _maxUniqueEvents
         */
        private static final int SUCCESS = 0;
        private static final int ERROR = -1;
        private static final int OVERFLOW = -2;
        protected int status = SUCCESS;
        
        protected FilteredEventList(String host) { 
            hostName = host;
        }
        
        protected boolean isEmpty() {
            return fEventMap.isEmpty();
        }
        
        protected boolean isOverflow() {
            return (status == OVERFLOW);
        }
        
        /**
         * Filter the events based on the filters passed in. Check each event entry againts
         * the pre-defined filters and add the matching ones to the map. 
         * @param events The events (an array of JEM_Events) to be sorted
         * @param filters The filter to use when sorting
         * @return none
         */
         
        protected void addEvents(JEM_Event[] events, ArrayList filters) {
            try {        
                // For each chunk of events
                for (int i=0; i<events.length && events[i] != null; i++) {
                    
                    // Get the values and create the filtered event
                    boolean keep = false;
                    // Stops at the first null slot; see _initializeEventList(). A null extended
                    // status is treated as "" so that the lower-case copy and the substring test
                    // below can always run.
                    JEM_Event iEvent = events[i];        
                    String extStatus = _extDecoder.getExtStatus(iEvent);
             
                    extStatus = (extStatus == null ? "" : extStatus);
                    long eventCode = iEvent.EventCode();
                    String msg = _getEventText(iEvent);
                    String device = iEvent.DeviceAsString();
                    
                    // Lower case message and extended status for case insensitive matching
                    msg = msg.toLowerCase();
                    String lowerExtStatus = extStatus.toLowerCase();
                    
                    // Step through the filters to see if we are keeping the event
                    // If so, you only have to get a match in 1 filter.
                    for (Iterator it = filters.iterator(); it.hasNext() && !keep;) {
                        Filter filter = (Filter)it.next();
                        // Every attribute a filter gives must match, and unset attributes match
                        // anything. Message, device and extended message match as substrings, not
                        // as whole values. Message and extended message compare in lower case on
                        // both sides; device compares case sensitive. A filter set with no filter
                        // children never keeps an event.
                        if ((filter._eventCode == 0L || filter._eventCode == eventCode ) &&
                            (filter._msg == null || msg.indexOf(filter._msg) != -1) &&
                            (filter._device == null || device.indexOf(filter._device) != -1) &&
                            (filter._extMsg == null || lowerExtStatus.indexOf(filter._extMsg) != -1)) {
                            keep = true;
                        }    
                    }
                    
                    if (keep) {
                        // Event matches a filter - now save it
                        FilteredEvent fEvent = new FilteredEvent(events[i], extStatus);
                      
                        // Only event code, sense key and the two extended codes decide whether two
                        // events are the same. The timestamp and text kept are those of the first
                        // occurrence met in scan order; later duplicates only raise the count.
                        if (fEventMap.containsKey(fEvent)) {
                            Count value = ((Count)fEventMap.get(fEvent));
                            value.increment();
                        } else {
                            // The size check comes before put, so the map never holds more than
                            // _maxUniqueEvents keys. The event that trips the limit is dropped,
                            // and the rest of the chunk is not examined. Repeats of events already
                            // in the map are counted only until that point.
                            if (fEventMap.size() >= _maxUniqueEvents) {
                                // We have reached the point were we have hit maximum unique events. 
                                status = OVERFLOW;
                                return;
                            }
                            fEventMap.put(fEvent, new Count());
                        }
                        fEvent = null;
                    }
                }
            } catch (Exception e) {
                JNfxLog.ERROR("Exception occured " + e, "FilteredEventList.addEvents()");
                status = ERROR;
                return;
            }
            
            // All is still good.
            status = SUCCESS;
            return;
        }
        
        /**
         * Format the important information from our saved list of
         * important events.  Appended to the supplied StringBuffer.
         * 
         * @param retStr Append to retStr  
         * @return none
         */
        protected void addToStringBuffer(StringBuffer retStr) {
            // Nothing, not even the SP header, is written for an SP with no kept events.
            if (fEventMap.isEmpty())
                return;
            
            try {
                retStr.append(MessageFormat.format(_rscMgr.getString("EVENTLOG_EVENTS_FOR_SP"), hostName));
                
                // HashMap order is not defined, so the order of events within an SP varies.
                for (Iterator eventIter = fEventMap.entrySet().iterator(); eventIter.hasNext();) {
                    Map.Entry entry = (Map.Entry) eventIter.next();
                    FilteredEvent iEvent = (FilteredEvent) entry.getKey();
                    Count counter = (Count) entry.getValue();
                    int eventCount = counter.count;
                    
                    retStr.append(_formatEventCode(iEvent.eventCode, eventCount));
                    retStr.append(_formatEventDateTime(iEvent.timestamp));
                    retStr.append(_formatEventSeverity(iEvent.severity));
                    retStr.append(iEvent.msg);
                    retStr.append(_formatExtMsg(iEvent.extMsg));
                    retStr.append("\n");
                }   
                // After each storage processor, add a blank line to separate
                // the last entry
                retStr.append("\n");
            } catch (Exception e) {
                // On failure, any text already appended for this SP stays in retStr.
                JNfxLog.ERROR("Exception occured " + e, 
                        "FilteredEventList.addToStringBuffer()");
            }
          
        }
        
        /**
         * Formats the time stamp to be MM/dd/yyyy hh:mm:ss AM
         * 
         * @param eventTime The time in UTC
         * 
         * @return String The formatted time
         */
        private String _formatEventDateTime(long eventTime) {
            StringBuffer retDate = new StringBuffer(""); 
            retDate.append(TimeFormatter.getFormattedDateString(eventTime, "MM/dd/yyyy"));
            retDate.append(" ");
            // "a" adds the AM/PM marker to the 12-hour time.
            retDate.append(TimeFormatter.getFormattedDateString(eventTime, "hh:mm:ss a"));
            retDate.append("  ");
            return retDate.toString();
        }
       
        private String _formatEventCode(long event, int occurances) {
            StringBuffer str = new StringBuffer("0x");
            str.append(Long.toHexString(event));
            
            // The count appears only for repeated events. "0x7100 (3 times)" is 16 characters and
            // is padded to 22.
            if (occurances > 1) {
                str.append(" (");
                str.append(occurances);
                str.append(" times)");
            }
            // The fixed widths of 22 and 16 line up the columns in the output text.
            return _padMessage(str.toString(), 22);
        }
       
        private String _formatEventSeverity(String msg) {
            return _padMessage(msg, 16);
        }
                
        private String _formatExtMsg(String msg) {
            if (msg == null || msg.equals("")) {
                return "";
            } 
            return " [" + msg + "]";
        }
        
        /**
         * Pad a message with spaces to the right to make it reach the desired length; 
         * a message that is already at least that long is returned unchanged.
         * 
         * @param msg The String to be padded
         * @param length The desired length
         * 
         * @return String The padded string.
         */
        private String _padMessage(String msg, int length) {
            // Text at or over the width is returned whole, never cut. "abc" with a length of 5
            // becomes "abc  ".
            if (msg.length() >= length) 
                return msg;         
            
            StringBuffer str = new StringBuffer(msg);           
            int index = length;
            
            while (index > msg.length()) {
                str.append(" ");
                index--;
            }     
            return str.toString();
        }
        
        private class Count {
            protected int count;
            
            protected void increment() {
                count++;
            }
            
            public Count() {
                // A Count is created on the first occurrence, so it starts at 1.
                count = 1;
            }
        }
    }
    
    /**
     * Returns the _ruleMessage. Overriden from IRule.  
     * 
     * @return String The rule message    
     */
    public String getRuleMsg() {
        // Null until runRule has run.
        return _ruleMsg;
    }
    
    // Name of the filter file read from the rule node
    private String _filterFileName;
     
}
