/*
 * Turns the extended status of an event into readable text, using tables loaded once from an XML
 * resource on the class path. The first getInstance call builds the single instance: the
 * resource's algorithm nodes map event codes to algorithm names, and its diskHandlerData node
 * fills a DH_Data table. If either step fails, construction throws and getInstance returns null,
 * leaving the field empty so a later call tries again. getExtStatus looks up the event's code and,
 * for codes mapped to the DH_Error algorithm, reads the event's sense key and extended code and
 * decodes them through DH_Data. Unmapped codes, unknown algorithm names and any exception all give
 * an empty string.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.wrappers.JEM_Event;
import com.emc.navisphere.gui.wrappers.JEM_SPEvent;
import com.emc.navisphere.gui.wrappers.JEM_SPEventFactory;
import com.emc.navisphere.logging.JNfxDOMParser;
import com.emc.navisphere.logging.JNfxLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton class that can be used to decode extended status codes to string
 * representation.
 */
public class ExtStatusDecoder {
    public final static String EXT_CODE_CONFIG_FILE_NAME = "config/InstallRules/EventLogRule.xml";

    /**
     * Only these properties are requested when the SP event is created for DH decoding.
     */
    private final static String EXT_STATUS_PROP[] = { "SenseKey",
            "ExtendedCode1", "ExtendedCode2" };

    private final static String DH_ERROR_ALG = "DH_Error";

    private static ExtStatusDecoder _instance;

    /**
     * Keys are Long event codes and values are algorithm names; the map is filled only during
     * construction.
     */
    private HashMap _eventCodeMap = new HashMap();

    /**
     * Decoding tables for the DH_Error algorithm; a successfully constructed instance always has
     * them, because construction throws if they cannot be built.
     */
    private DH_Data _dh_data;

    public static ExtStatusDecoder getInstance() {
        try {
            if (_instance == null) {
                _instance = new ExtStatusDecoder();
            }
            return _instance;
        } catch (Exception e) {
            // Returns null if the decoder could not be initialized.
            return null;
        }
    }

    /**
     * ctor.
     * 
     * @throws Exception
     */
    private ExtStatusDecoder() throws Exception {
        if (_init() == false) {
            throw new Exception("ExtStatusDecoder init was unsuccessful");
        }
    }

    /**
     * Returns extended status in the JEM_Event as a descriptive string. Returns
     * an empty string if the event has no known extended status decoding.
     * 
     * @param jj_event
     */
    public String getExtStatus(JEM_Event jj_event) {

        long eventCode = 0;

        try {
            eventCode = jj_event.EventCode();
            // Boxed so the lookup key has the same Long type the map was filled with.
            Long code = new Long(eventCode);

            String algName = (String) _eventCodeMap.get(code);
            if (algName == null) {
                return "";
            }

            // The algorithm name is compared ignoring case, so "dh_error" in the XML also selects
            // DH decoding.
            if (algName.equalsIgnoreCase(DH_ERROR_ALG)) {
                return _decode_DH_Errors(jj_event);
            }

            // If we get here, then it means we didn't find a matching
            // algorithm
            JNfxLog.ERROR("Unknown decoding algorithm name: " + algName
                    + " for code: " + eventCode,
                    "ExtStatusDecoder.getExtStatus()");

            return "";
        } catch (Exception ex) {
            JNfxLog.ERROR("Exception occured while decoding ext status for "
                    + eventCode + " " + ex, "ExtStatusDecoder.getExtStatus()");
            return "";
        }
    }

    /**
     * Initialize the decoder state based on the rule config file.
     */
    private boolean _init() {

        InputStream is = null;
        // The config is read through the class loader, so the path is resolved against the class
        // path rather than the working directory.
        try {
            is = this.getClass().getClassLoader().getResourceAsStream(
                    EXT_CODE_CONFIG_FILE_NAME);

            if (is == null) {
                JNfxLog.ERROR("Unable to opend extended code config file "
                        + EXT_CODE_CONFIG_FILE_NAME,
                        "ExtStatusDecoder._init()");
                return false;
            }

            JNfxDOMParser parser = new JNfxDOMParser(is);

            Document eventLogRuleXmlDoc = parser.getDocument();

            // The code map is loaded before the data tables; a failure in either returns false,
            // which makes the constructor throw.
            if (_initEventCodeAlgMap(eventLogRuleXmlDoc) == false) {
                return false;
            }

            return _initAllData(eventLogRuleXmlDoc);

        } catch (Exception e) {
            JNfxLog.ERROR("Exception occured:" + e, "ExtStatusDecoder._init()");
            return false;
        } finally {
            // The stream is closed on every path, and a failure to close is ignored so it cannot
            // change the result.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (Exception e) {
                    // Just ignore
                }
            }
        }
    }

    /**
     * Initialize the event code to algorihtm mapping
     */
    private boolean _initEventCodeAlgMap(Document eventLogRuleXmlDoc) {

        try {
            NodeList algorithmNodes = eventLogRuleXmlDoc
                    .getElementsByTagName("algorithm");

            if (algorithmNodes.getLength() == 0) {
                JNfxLog.ERROR("There are no extended status algorithm nodes ",
                        "ExtStatusDecoder._initEventCodeAlgMap()");
                return false;
            }

            for (int i = 0; i < algorithmNodes.getLength(); i++) {
                Node algNode = algorithmNodes.item(i);
                // Each algorithm node needs a name and at least one code token; otherwise the
                // whole load fails rather than skipping that node.
                String algName = RuleHelper.getValue(algNode, "name");
                ArrayList tokens = RuleHelper.getTokenList(algNode, "codes");

                if (algName == null || tokens == null || tokens.size() == 0) {
                    JNfxLog.ERROR(
                            "Invalid algorithm node found in xml file",
                            "ExtStatusDecoder._initEventCodeAlgMap()");
                    return false;
                }

                for (int j = 0; j < tokens.size(); j++) {
                    // Long.decode accepts decimal, 0x or # hex and leading-zero octal tokens, so
                    // "0x10", "#10" and "16" all give the same key. A token it cannot parse throws
                    // and fails the load, and a code listed under two algorithms keeps the later
                    // name.
                    Long code = Long.decode((String) tokens.get(j));
                    _eventCodeMap.put(code, algName);
                }
            }

            return true;

        } catch (Exception e) {
            JNfxLog.ERROR("Exception occured: " + e,
                    "ExtStatusDecoder._initEventCodeAlgMap()");

            return false;
        }
    }

    /**
     * Initialize all the data tables needed to decode various codes
     */
    private boolean _initAllData(Document eventLogRuleXmlDoc) {
        return _initDiskHandlerData(eventLogRuleXmlDoc);
    }

    /**
     * Initializes data associated with DiskHandler error codes
     */
    private boolean _initDiskHandlerData(Document eventLogRuleXmlDoc) {

        try {
            NodeList dh_dataNodes = eventLogRuleXmlDoc
                    .getElementsByTagName("diskHandlerData");
            if (dh_dataNodes.getLength() == 0) {
                JNfxLog
                        .ERROR(
                                "\"diskHandlerData\" node is missing in the XML file",
                                "ExtStatusDecoder._initDiskHandlerData()");
                return false;
            }

            // Only the first diskHandlerData node is used; any others are ignored.
            Node dh_dataNode = dh_dataNodes.item(0);
            _dh_data = new DH_Data(dh_dataNode);

            return true;

        } catch (Exception e) {
            JNfxLog.ERROR("Exception occured: " + e,
                    "ExtStatusDecoder._initDiskHandlerData()");
            return false;
        }
    }

    private String _decode_DH_Errors(JEM_Event jj_event) throws Exception {

        JEM_SPEvent spEvent = JEM_SPEventFactory.Create(jj_event
                .getNaviObject(), EXT_STATUS_PROP);

        // A sense key of zero falls back to ExtendedCode2; the long is then narrowed to int for
        // the table lookup.
        long eStatus = spEvent.SenseKey();

        if (eStatus == 0) {
            eStatus = spEvent.ExtendedCode2();
        }

        return _dh_data.decodeDHCode((int) eStatus);
    }

    /**
     * Disk Handler related decoded data
     * 
     */
    private class DH_Data {

        /**
         * All bounds are read from the XML with Integer.decode; a missing or unparsable value
         * makes the constructor throw and the load fail.
         */
        private final int _ext_status_mask;
        private final int _hard_err_mask;
        private final String _hard_err_prefix;
        private final int _min_pd_code;
        private final int _max_pd_code;

        private final String _dh_text[]; // array of strings
        private final String _pd_text[]; // array of strings

        public DH_Data(Node dh_dataNode) throws Exception {

            _ext_status_mask = Integer.decode(
                    RuleHelper.getValue(dh_dataNode, "dh_ext_status_mask"))
                    .intValue();

            // One slot for each index from 0 through the mask, so a mask of 0x3 needs four DH
            // texts.
            _dh_text = new String[_ext_status_mask + 1];

            _hard_err_mask = Integer.decode(
                    RuleHelper.getValue(dh_dataNode, "dh_hard_err_mask"))
                    .intValue();

            _hard_err_prefix = RuleHelper.getValue(dh_dataNode,
                    "dh_hard_err_prefix");

            _min_pd_code = Integer.decode(
                    RuleHelper.getValue(dh_dataNode, "min_pd_code")).intValue();

            _max_pd_code = Integer.decode(
                    RuleHelper.getValue(dh_dataNode, "max_pd_code")).intValue();

            // One slot per PD code from min to max inclusive; with min 10 and max 12 there are
            // three.
            _pd_text = new String[_max_pd_code - _min_pd_code + 1];

            int dh_count = 0;
            int pd_count = 0;

            NodeList dataNodes = dh_dataNode.getChildNodes();
            for (int i = 0; i < dataNodes.getLength(); i++) {

                Node node = dataNodes.item(i);

                if (node.getNodeName().equals("data")) {

                    String code_str = RuleHelper.getValue(node, "ecode");
                    int code = Integer.decode(code_str).intValue();

                    String text = RuleHelper.getValue(node, "text");

                    // Codes inside the PD range go to the PD table; any other code is a DH code
                    // and must not exceed the mask, and a duplicate in either table aborts the
                    // load.
                    if (code < _min_pd_code || code > _max_pd_code) {

                        // DH Text

                        if (code > _ext_status_mask) {
                            JNfxLog.ERROR("Bad data node found code = "
                                    + code_str + " text =" + text,
                                    "ExtStatusDecoder.DH_Data()");

                            throw new Exception("Bad data");
                        }

                        if (_dh_text[code] != null) {
                            JNfxLog.ERROR(
                                    "Duplicate DH data node code = "
                                            + code_str + " text =" + text,
                                    "ExtStatusDecoder.DH_Data()");

                            throw new Exception("Duplicate DH data in node");
                        }

                        _dh_text[code] = text;

                        dh_count++;
                    } else {

                        // PD Code text
                        if (_pd_text[code - _min_pd_code] != null) {
                            JNfxLog.ERROR(
                                    "Duplicate PD data node code = "
                                            + code_str + " text =" + text,
                                    "ExtStatusDecoder.DH_Data()");

                            throw new Exception("Duplicate PD data in node");
                        }
                        _pd_text[code - _min_pd_code] = text;
                        pd_count++;
                    }
                }
            }

            // Every slot of both tables must be filled exactly once. A DH slot whose index lies
            // inside the PD range can never be filled, so the load succeeds only when the ranges
            // do not overlap. With a mask of 0x3 and PD codes 10 through 12, exactly seven data
            // nodes are accepted.
            if (dh_count != _dh_text.length || pd_count != _pd_text.length) {
                JNfxLog.ERROR("Insufficient data nodes.",
                        "ExtStatusDecoder.DH_Data()");
                throw new Exception("Insufficient data");
            }
        }

        /**
         * PD codes map straight to their text; any other status is split into a hard-error flag
         * and a DH index. For example, with a hard-error mask of 0x8000 and a status mask of 0xFF,
         * status 0x8012 gives the hard-error prefix followed by the DH text for 0x12, while 0x0012
         * gives that text alone.
         */
        public String decodeDHCode(int eStatus) {

            if (eStatus >= _min_pd_code && eStatus <= _max_pd_code) {
                return _pd_text[eStatus - _min_pd_code];
            }

            String hardErr = "";
            if ((eStatus & _hard_err_mask) != 0) {
                hardErr = _hard_err_prefix;
            }

            return hardErr + _dh_text[eStatus & _ext_status_mask];
        }
    } // End of class DH_Data
}
