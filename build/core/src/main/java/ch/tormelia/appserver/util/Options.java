/*
 * Holds application options as a Map from module name to a Map of option name and String value,
 * read from and written to a serialized file. loadOptions reads the file with SerialInputStream. A
 * non-null result replaces the static cachedOptions; otherwise the previous cached map is reused,
 * so instances made by loadOptions share one map object until setOptions replaces it. Lookups in a
 * module fall back to the "AppServer" module. setOptionNoSave edits the map in place, and
 * setOption and setOptions save the whole map with SerialOutputStream.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Enumeration;

public class Options {
    /**
     * Starts empty, so without a successful load there are no modules and every lookup returns
     * null.
     */
    private static Map cachedOptions = new Map(10);
    private Map options = new Map(20);  
    private String optfile;
    
    private Options() {
        
    }
    
    public static Options loadOptions(String optfile) {
        Options opts = new Options();
        opts.optfile = optfile;
        Map loadedOptions = (Map)SerialInputStream.loadObject(opts.optfile);
        if (loadedOptions != null) {
            cachedOptions = loadedOptions;
        }
        opts.options = cachedOptions; // not thread safe at this point!
        return opts;
    }

    public void setOptions(Map options) {
        this.options = options;
        saveOptions();
    }
    
    /**
      * get application option
      *
      * @param module (if null, use AppServer options)
      * @param option
      * @return value
      */
    public String getOption(String module, String option) {
        // A null or empty module means "AppServer". With {AppServer:{a:1}, M:{b:2}},
        // getOption("M","a") gives "1" through the fallback, but getOption("X","a") gives null
        // because module X has no map.
        if ( options == null ) return null;
        if ( module == null || module.equals("") ) {
            return getOption("AppServer", option);   
        }
        if ( module.equals("AppServer") ) {
            Map m = (Map)options.get("AppServer");
            if ( m == null ) {
                return null;
            } else {
                return (String)m.get(option);
            }
        } else {
            Map m = (Map)options.get(module);
            if ( m == null ) {
                return null;
            } else {
                String value = (String)m.get(option);
                if ( value == null ) {
                    return getOption("AppServer", option);  
                } else {
                    return value;
                }  
            }
        }
    }

    /**
     * Returns null, not nvl, when there is no options map.
     */
    public String getOptionNVL(String module, String option, String nvl) {
        if ( options == null ) return null;
        String opt = getOption(module, option);
        if (opt == null) {
            return nvl;
        } else {
            return opt;
        }
    }

    public Map getOptions() {
        return options;
    }

    /**
     * Builds a new top-level Map: AppServer entries are copied first, then module entries
     * overwrite them on equal keys. For {AppServer:{a:1,b:1}, M:{b:2}}, module M gives {a:1, b:2}.
     */
    public Map getOptions(String module) {
        Map global_opts = (Map)options.get("AppServer");
        Map local_opts  = (Map)options.get(module);
        Map opts = new Map(30);
        Enumeration e;
        // leere Map OK
        if (global_opts != null) {
            for(e = global_opts.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                opts.put(key, global_opts.get(key));
            }
        }
        if (local_opts != null) {
            for(e = local_opts.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                opts.put(key, local_opts.get(key));
            }
        }
        return opts;
    }

    public Map getLocalOptions(String module) {
        Map local_opts  = (Map)options.get(module);
        Map opts = new Map(30);
        Enumeration e;
        if (local_opts != null) {
            for(e = local_opts.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                opts.put(key, local_opts.get(key));
            }
        }
        return opts;
    }

    /**
     * Both values are trimmed before they are compared and stored, so an old " x " and a new "x"
     * count as unchanged and false is returned. The old value can come from the AppServer
     * fallback. False is also returned when the module has no map, because none is created. An
     * empty value removes the option, and a null value throws NullPointerException.
     */
    public boolean setOptionNoSave(String module, String option, String value) {
        String val = value.trim();
        String old = getOption(module, option);
        if ( old != null ) old = old.trim();
        if (  old != null && old.equals(val) ) return false;
        Map h;
        if ( module == null ) {
            h = (Map)options.get("AppServer");
        } else if ( module.equals("") ) {
            h = (Map)options.get("AppServer"); 
        } else {
            h = (Map)options.get(module);
        }
        if ( h == null ) return false;
        if ( val.compareTo("") == 0 ) {
            h.remove(option);
        } else {
            h.put(option, val);
        }
        return true;
    }

    /**
     * Saves only when setOptionNoSave reports a change.
     */
    public void setOption(String module, String option, String value) {
        if ( setOptionNoSave(module, option, value) ) 
        saveOptions();
    }

    /**
     * Writes the entire map to the optfile path set by loadOptions.
     */
    public void saveOptions() {
        SerialOutputStream.saveObject(optfile, options);
    }

}
