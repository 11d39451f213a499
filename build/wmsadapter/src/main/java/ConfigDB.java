import java.util.Hashtable;

/**
Access to configuration data in ch.tormelia.appserver.util.ConfigDB.
 */
public class ConfigDB {

    /**
     * Nothing to prepare here; every option is read through WMSAdapter.app at the time of the
     * call.
     */
    public static void initialize() {
    }

    /**
    Return the value of an option
    @param option the name of the option.
     */
    public static String getOption(String option) {
        // Options are scoped to the module name, so WMSAdapter.app must be set by init before any
        // option is read.
        return WMSAdapter.app.getOption(WMSAdapter.ModuleName, option);
    }


    /**
    Return the value of an option or a default value if it is not defined
    @param option the name of the option.
    @param nvl the default value.
     */
    public static String getOptionNVL(String option, String nvl) {
        return WMSAdapter.app.getOptionNVL(WMSAdapter.ModuleName, option, nvl);
    }


    /**
    Return the list of options
     */
    public static Hashtable getOptions() {
        return WMSAdapter.app.getOptions(WMSAdapter.ModuleName);
    }


    /**
    Set the value of an option
     */
    public static void setOption(String option, String value) {
        WMSAdapter.app.setOption(WMSAdapter.ModuleName, option, value);
    }


    /**
    Get the model parameter MODEL (default WMS)
     */
    public static String getModel() {
        String model = getOption("MODEL");
        // An unset MODEL falls back to WMS.
        if (model == null)
            model = "WMS";
        return model;
    }


    /**
    Test if the server is in read_only mode.
    @return true if the server is in read_only mode.
     */
    public static boolean readOnly() {
        String uf = getOption("READ_ONLY");
        if (uf == null)
            return false;
        // Surrounding blanks are ignored, but the match is case-sensitive, so "on" counts as off.
        uf = uf.trim();
        return uf.equals("ON");
    }


    /**
    Get the state of the debug mode.
    @return true if the debug mode is on.
     */
    public static boolean getDebug() {
        String debugMode = getOption("DEBUG");
        if (debugMode == null)
            return false;
        debugMode = debugMode.trim();
        return debugMode.equals("ON");
    }


    /**
    Get the state LOG_WMS_REQUESTS.
    @return true if the option is on.
     */
    public static boolean logWmsRequests() {
        // Unlike READ_ONLY and DEBUG, this value is not trimmed, so " ON" counts as off.
        String uf = getOptionNVL("LOG_WMS_REQUESTS", "OFF");
        if (uf.equals("ON"))
            return true;
        return false;
    }

}
