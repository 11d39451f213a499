/*
 * Collects name/value pairs, writes them to a temporary option file with one "name value" line
 * each, and runs an external command whose "-opt" argument points at that file. run adds the
 * configured string options and a fixed set of directory and flag options, builds the command,
 * runs it through Task.execSync and then deletes the option file. Success is decided only by the
 * status 3501, the same number passed to the command as its "success" option.
 */
package ch.tormelia.appserver.util;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ICS {

    /**
     * Names and values alternate, with a name at each even index and its value at the next odd
     * index; saveOptions reads them back two at a time, so entries must be added through setOpt to
     * keep the pairs aligned. A repeated name is appended again rather than replaced.
     */
    private Vector options = new Vector(20);
    private String optfile;

    public void setOpt(String name, String value) {
        options.add(name);
        options.add(value);
    }

    /**
     * The parameter shadows the field. A value is copied only if its runtime class name,
     * upper-cased, contains "STRING": a String is copied, an Integer is skipped.
     */
    public void setOpts(Hashtable options) {
        Enumeration e = options.keys();
        while ( e.hasMoreElements() ) {
            String name = (String)e.nextElement();
            String type = options.get(name).getClass().getName().toUpperCase();   
            // only string is supported
            if ( type.indexOf("STRING") < 0 ) continue;
            String value = (String)options.get(name);
            setOpt(name, value);
        }   
    }
       
    private boolean saveOptions() {
        try {
            // The option file path is a fresh temporary name with ".opt" appended; it is kept in
            // optfile so run can delete the file after the command.
            optfile = FileUtil.createTempFile()+".opt";
            try (FileOutputStream out = new FileOutputStream(optfile)) {
                Enumeration e = options.elements();
                while ( e.hasMoreElements() ) {
                    String name  = (String)e.nextElement();
                    String value = (String)e.nextElement();
                    // An empty value such as the one for "silent" gives the line "silent " with a
                    // trailing space.
                    out.write( (name+" "+value+"\r\n").getBytes() );
                }  
            }
            return true;
        } catch(Exception e) {
            Log.error("error in saveOptions()", e);
            return false;
        }
    }

    /** returns null if the option file could not be written. */
    private String buildCommand() {
        return saveOptions() ? ConfigDB.getICSCommand()+" -opt "+optfile : null;
    }

    public boolean run(boolean log) {
        if ( options == null ) return false;
        setOpts( ConfigDB.getOptions() );
        setOpt("geoshop", "");
        setOpt("user_dir", ConfigDB.getUserDir()); 
        setOpt("data_dir", ConfigDB.getDataDir()); 
        setOpt("pool_dir", ConfigDB.getDataDir()+"/pool");
        setOpt("silent", "");    
        setOpt("success", "3501"); 	 
        String command = buildCommand();
        // -1 marks a failed option-file write, so that case ends in false.
        int status = (command == null) ? -1 : Task.execSync(command); 	
        FileUtil.deleteFile(optfile); 	
        if ( status == 3501 ) {
            // what ever was captured, if 3501 was reported
            // return OK
            return true; 
        } else {
            return false;
        }
    }

    public boolean run() {
        return run(true);  
    }
    
}
