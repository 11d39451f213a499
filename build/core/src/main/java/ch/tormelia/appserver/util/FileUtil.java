package ch.tormelia.appserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Random;

/**
  * static methods for handling files
  */
public class FileUtil {

    /**
     * Shared by createTempFile and createTempDir. Both methods are static synchronized, so draws
     * from it within this class happen one at a time.
     */
    static Random r = new Random();

    /**
      * create a temporary file name
      *
      * @return temporary filename
      */
    public static synchronized String createTempFile() {
        // Draws random numbers until one names no existing entry in the temp directory. Only the
        // name is returned and nothing is created, so the name is free only at the moment of the
        // check.
        while(true) {
            long rnum = r.nextLong();
            // Negative values are drawn again, so the name never has a minus sign; 4711 gives
            // "<temp>\4711".
            if (rnum < 0) continue;
            String temp_file = ConfigDB.getTempDir()+"/"+rnum;
            File f = new File(temp_file);  
            if ( !f.exists() ) {
                return temp_file;
            }
        }
    }

    /**
      * expand path in relation to user dir
      *
      * @param path
      * @return expanded path
      */
    public static String expandPath(String path) {
        // Lookup order is the path as given, then the user dir, then the system dir. Only regular
        // files match. If nothing matches, the input comes back unchanged.
        if ( fileExists(path) ) return path;  
        String pp;
        // A leading backslash is dropped before joining, so "\bin\x.jar" becomes
        // "<user>\bin\x.jar" and not a doubled separator.
        if ( path.startsWith("/") ) {
            pp = path.substring(1);
        } else {
            pp = path; 
        }    
        String p = ConfigDB.getUserDir()+"/"+pp;
        if ( fileExists(p) ) return p;   
        p = ConfigDB.getSystemDir()+"/"+pp;
        if ( fileExists(p) ) return p; 
        return path;  
    }

    /**
      * create a temporary directory name
      *
      * @return temporary directoryname
      */
    public static synchronized String createTempDir() {
        // Unlike createTempFile, this creates the directory. If mkdir fails, a new number is
        // drawn, so the returned directory always exists.
        while(true) {
            long rnum = r.nextLong();
            if (rnum < 0) continue;
            String temp_dir = ConfigDB.getTempDir()+"/"+rnum;
            File f = new File(temp_dir);  
            if ( !f.exists() && f.mkdir() ) {
                return temp_dir;
            }
        }
    }

    /**
      * getDate(fname) 
      * returns the last date when the file fname was modified
      * 
      * @return date
      */
    public static Date getDate(String fname) {
        File f = new File(fname);
        if (f == null) return null;
        // For a missing file lastModified is 0, which gives the epoch and not null.
        return new Date(f.lastModified());
    }

    public static String getDateString(String fname) {
        Date d = getDate(fname);
        if (d == null) return ""; 
        // getMonth is zero-based and getYear counts from 1900, hence the shifts. The parts are not
        // zero-padded, e.g. "5.3.<year>".
        return d.getDate()+"."+(1+d.getMonth())+"."+(1900+d.getYear());
    }

    /**
      * get file size in bytes
      *
      * @param fname
      * @return size
      */
    public static long getFileSize(String fname) {
        try {
            // A missing file also reports 0, so 0 does not tell empty from absent.
            return new File(fname).length();
        } catch(Exception e) {
            return 0;
        }
    }

    /**
      * check if this is a file and exists
      *
      * @param fname
      * @return true if file exists
      */
    public static boolean fileExists(String fname) {
       File f = new File(fname);
       boolean e = f.exists();
       boolean t = f.isFile();
       return (e && t);
    }

    /**
      * check if this is a directory and exists
      *
      * @param fname
      * @return true if directory exists
      */
    public static boolean directoryExists(String fname) {
        File f = new File(fname);
        boolean e = f.exists();
        boolean d = f.isDirectory();
        return (e && d);
    }
  
    /**
      * rename a file
      *
      * @param input, output
      * @return success
      */
    public static boolean rename(String input, String output) {
        File f1 = new File(input);
        File f2 = new File(output);
        return f1.renameTo(f2);
    }

    /**
     * if we cannot rename a file, 
     * we try again and again until it works
     */
    public static void renameFTP(String input, String output) {
        File f = new File(input);
        File fr = new File(output);
        // No retry limit. The call returns only after a successful rename, retrying once per
        // second. An existing target is deleted on every pass.
        while(true) {
            if ( fr.exists() ) {
                fr.delete();
            } 
            if ( f.renameTo(fr) ) return;
            try {
                Thread.sleep(1000);
            } catch(Exception e) {}
        }
    }

    /**
      * delete a file
      *
      * @param fname
      * @return success
      */
    public static boolean deleteFile(String fname) {
        File f = new File(fname); 
        // A missing file counts as deleted. A directory is refused and logged.
        if ( !f.exists() ) return true;
        if ( f.isFile() )  {
            return f.delete();
        } else {
            Log.syserr("unable to delete file "+fname);
            return false;
        }
    }
    
    /**
      * create a file
      *
      * @param fname
      * @return success
      */
    public static boolean createFile(String fname) {
        try {
            // Creates the file, or truncates an existing one to zero length.
            FileOutputStream f = new FileOutputStream(fname);
            f.close();
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
      * append line to file
      *
      * @param fname
      * @param line
      * @return true if everything was ok
      */
    public static boolean appendLine(String fname, String line) {
        try {
            FileOutputStream o = new FileOutputStream(fname, true);
            // Opened in append mode, so existing content stays. The line ends in CRLF and the
            // bytes use the platform default charset.
            o.write( (line+"\r\n").getBytes() );
            o.flush();
            o.close();
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
      * create directory
      *
      * @param dname
      * @return true if success 
      */
    public static boolean createDirectory(String dname) {
        File dir = new File(dname);
        // mkdir creates only the last level. It fails if the parent is missing or the entry
        // already exists.
        return dir.mkdir();
    }

    /**
      * delete directory
      *
      * @param dname
      * @return success
      */
    public static boolean deleteDirectory(String dname) {
        File dir = new File(dname); 
        if ( !dir.exists() ) return true;
        if ( !dir.isDirectory() ) {
            Log.error("unable to delete directory "+dname);
            return false;
        }
        // Children are removed depth first. Their results are not checked, so the final delete
        // returns false if anything remained.
        String files[] = dir.list();
        for(int i = 0; i < files.length; i++) {
            String fname = dname+"/"+files[i]; 
            File f2 = new File(fname);
            if ( f2.isDirectory() ) {
                deleteDirectory(fname);
            } else {
                deleteFile(fname);
            }    
        }
        return dir.delete();
    }

    /**
      * copy a file
      *
      * @param input
      * @param output
      * @return success
      */
    public static boolean copyFile(String input, String output) {
        Log.debug("copy "+input+" "+output);
        try {
            Path source = Paths.get(input);
            Path target = Paths.get(output);
            // If the target is an existing directory, the file keeps its name inside it; otherwise
            // target is the full new path.
            if ( Files.isDirectory(target) ) {
                target = target.resolve(source.getFileName());
            }
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch(Exception e) {
            Log.error("unable to copy "+input+" "+output, e);
            return false;
        }
    }

    /**
      * get filename from a given path
      *
      * @param filename
      * @return filename without pathname and without extension
      */
    public static String getFileName(String fname) {
        File f = new File(fname);
        String name = f.getName();
        // Splits at the first dot, so "a.tar.gz" gives "a" here and "tar.gz" from getExtension. A
        // name without a dot is returned in its original case.
        int index = name.indexOf(".");
        if (index < 0) return name;
        return name.substring(0, index).toLowerCase(); 
    }

    /**
     * Same split as getFileName, but the case is kept.
     */
    public static String getFileNameKeepingCase(String fname) {
        File f = new File(fname);
        String name = f.getName();
        int index = name.indexOf(".");
        if (index < 0) return name;
        return name.substring(0, index); 
    }
    /**
      * get filename extension from a given path
      *
      * @param filename
      * @return extension
      */
    public static String getExtension(String fname) {
        File f = new File(fname);
        String name = f.getName();
        int index = name.indexOf(".");
        if (index < 0) return "";
        return name.substring(index+1).toLowerCase(); 
    }

    /**
      * delete all temporary files
      */
    public static void deleteTempFiles() {
        String tempDir = ConfigDB.getTempDir();
        File temp = new File(tempDir); 
        if ( !temp.isDirectory() ) {
            Log.syserr("directory "+tempDir+" does not exist"); 
            return;
        }
        // Only top-level entries are handled, and deleteFile refuses directories, so directories
        // from createTempDir stay.
        String tempfiles[] = temp.list();
        for(int i = 0; i < tempfiles.length; i++) {
            deleteFile(tempDir+"/"+tempfiles[i]);
        }
    }

    /**
      * read a line from a file
      *
      * @param f
      * @return line if there is a line in this file, otherwise null
      */
    public static String readln(InputStream f) {
        try {
            // Reads single bytes and casts each to char, so multibyte text is not decoded. CR is
            // dropped anywhere and LF ends the line. At end of stream a partial line is returned,
            // and null only when nothing was read.
            char buffer[] = new char[1000000];
            int ch1 = 0;
            int i = 0;
            while(true) {
                ch1 = f.read();
                if (ch1 < 0) {
                    if ( i > 0 ) return new String(buffer, 0, i);
                    else return null;
                } else if ( ch1 == '\r' ) {
                    // carriage returns are skipped
                } else if ( ch1 == '\n' ) {
                        return new String(buffer, 0, i); 
                } else if ( i == buffer.length ) {
                    // Doubles the buffer when full: 1000000 chars grows to 2000000.
                    char b[] = new char[2*buffer.length]; 
                    System.arraycopy(buffer, 0, b, 0, buffer.length);
                    buffer = b;
                    buffer[i++] = (char)ch1;
                } else {
                    buffer[i++] = (char)ch1;
                }
            }  
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Lets callers holding a FileInputStream reach the InputStream version.
     */
    public static String readln(FileInputStream f) {
	return readln( (InputStream)f );
    }

   /**
     * returns true if the given file is a html file.
     * files with an html extension and files with
     * html tag are checked.
     * 
     * @param fname
     * @return true if html file
     */
    public static boolean isHTMLFile(String fname) {
        boolean status = false;
        // Matches ".htm" anywhere in the name, ignoring case, so ".html" counts too. Otherwise the
        // lines are scanned for "<html>", and an unreadable file gives false.
        if ( fname.toLowerCase().indexOf(".htm") >= 0 ) status = true;
        if ( !status ) {
            // if file has NO .htm extension check html tag
            FileInputStream fi = TextFile.open(fname);
            if ( fi == null ) return status;
            String line;
            while((line = TextFile.readln(fi)) != null) {
                if ( line.toLowerCase().indexOf("<html>") >= 0 ) {
                    status = true;
                    break;
                }
            }
            TextFile.close(fi); 
            return status;
        } else {
            return status;
        }
    } 
}
