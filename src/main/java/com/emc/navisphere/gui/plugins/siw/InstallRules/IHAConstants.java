/*
 * Holds shared constants for an HA validation rule. It groups rules-engine error code strings, the
 * code for a failed report transfer, file names and paths for host report XML, and the supported
 * OS names. It also holds XML tag, attribute and value names for reading reports, and timing and
 * day-count defaults; it has no methods or state.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

public interface IHAConstants
{
    // HA Validation rule error codes for the rules engine
    public static final String CODE_ERR_HOST_REPORT_FILE_NOT_FOUND =
        "HA_ERR_HOST_REPORT_FILE_NOT_FOUND";

    public static final String CODE_MANUAL_VALIDATION_REQUIRED = "HA_ERR_MANUAL_VALIDATION_REQUIRED";

    public static final String CODE_ERR_OS_NOT_SUPPORTED = "HA_ERR_OS_NOT_SUPPORTED";

    public static final String CODE_ERR_UNKNOWN_REASON = "HA_ERR_UNKNOWN_REASON";

    public static final String CODE_ERR_OLD_REPORT = "HA_ERR_OLD_REPORT";

    public static final String CODE_ERR_VERSION_MISMATCH = "HA_ERR_VERSION_MISMATCH";

    /**
     * The value's suffix differs from the constant name, so anything matching by value must look
     * for HA_ERR_UNKNOWN_HA_FAILURE.
     */
    public static final String CODE_ERR_FAILURE_CODE_NOT_FOUND = "HA_ERR_UNKNOWN_HA_FAILURE";

    // CodeHasISCSIInitiators failure code
    public static final String CODE_HAS_ISCSI_INITIATORS = "HA_ERR_CODE_HAS_ISCSI_INITIATORS";

    // Return code for a failed HA validation report transfer
    public static final String HA_VALIDATION_RULE_TRANSFER_FAILURE_CODE = "404";

    // lists the HAScan report file(XML) transferred
    public static final String _hostXMLListFileName = "fileListing.xml";

    public static final String _onArrayXMLFilePath = "/Dumps";

    public static final String strTab = "\t";
    // Supported OS
    public static final String SUPPORTED_OS[] = { "Windows 2000", "Windows Server 2003 family",
        "hp-ux", "aix", "SunOS", "solaris", "linux", "VMware ESX Server", "Windows Server 2008 family",
        "Windows XP" };

    /**
     * This tag carries a namespace prefix, so a by-name match must use the full qualified name
     * "data:data".
     */
    public final static String TAG_DATA = "data:data";

    public final static String TAG_REPORTS = "REPORTS";

    public final static String TAG_REPORT = "REPORT";

    public final static String TAG_DETAILS = "DETAILS";

    public final static String TAG_ANALYSIS = "ANALYSIS";

    public static final String TAG_OBJECT = "OBJ";

    public static final String TAG_PROPERTY = "PROP";

    public static final String TAG_HA = "isHA";

    public static final String TAG_SEVERITY = "Severity";

    public static final String TAG_WARNING = "WARNING";

    public static final String TAG_MSG_MORE_TEXT = "MessageAdditionalText";

    public static final String VALUE_REPORT_NAME = "NDU Readiness Report";

    public static final String VALUE_ANALYSIS_NAME = "NDU Readiness Analysis";

    public static final String HOST_ANALYSIS_ID = "Server";

    public static final String VERSION_ID = "NST";

    public static final String TIME_STAMP_ID = "Report Time Stamp";

    public static final String XML_FILE_VERSION_TAG = "HARule_maxNSTVersion";

    public static final String XML_FILE_DAYS_TAG = "HARule_maxDaysOld";

    /**
     * Ends in an underscore, so it is a file-name prefix rather than a complete name.
     */
    public static final String XML_HOST_FILE_NAME = "HAValidationReport_";

    public static final String XML_TOOL_VERSION_NAME = "Version";

    public static final String XML_TOOL_VERSION_PROP_NAME = "ToolVersion";

    public static final String XML_NAME = "Name";

    public static final String XML_CODE = "Code";

    public static final String XML_TEXT = "Text";

    public static final int DEFAULT_WRITE_TIMEOUT = 60;

    /**
     * The product is worked out in int arithmetic before widening, but 86,400,000 milliseconds
     * fits well inside the int range, so it does not overflow.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Multiplied by ONE_DAY, the default of 7 days comes to 604,800,000 milliseconds.
     */
    public static final long DEFAULT_REPORT_FILE_DAYS = 7;

    /**
     * Matches the -1 that java.io read methods return at end of stream.
     */
    public static final int EOF_FILE = -1;

    // SIW directory name
    public static final String SIW_DirName = "EMC_SIW";

}
