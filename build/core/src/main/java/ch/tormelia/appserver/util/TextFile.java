package ch.tormelia.appserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
  * static methods for handling text files
  */

class TextFile {

    /**
      * open a file for reading
      *
      * @param fname
      * @return file descriptor
      */
    public static FileInputStream open(String fname) {
        // Returns null if the file is unreadable or opening fails. The caller owns the stream and
        // must close it.
        File fin = new File(fname);
        if ( !fin.canRead() ) return null;
        try {
            return new FileInputStream(fin);
        } catch(Exception e) {
            return null; 
        } 
    }
  
    /**
      * read a line from a file
      *
      * @param f
      * @return line if there is a line in this file, otherwise null
      */
    public static String readln(InputStream f) {
        // Same reading rules as FileUtil.readln: one char per byte, CR dropped.
        return FileUtil.readln(f); 
    }

    /**
      * create file for writing
      *
      * @param fname
      * @return file descriptor, null if an error occurred
      */
    public static FileOutputStream create(String fname) {
        try {
            return new FileOutputStream(fname);
        } catch(Exception e) {
            return null;
        }
    }

    /**
      * write a line to the file descriptor
      *
      * @param f
      * @param buffer
      */
    public static void writeln(FileOutputStream f, String buffer) {
        try {
            // Ends the line in CRLF using the platform default charset. Write errors are ignored.
            String line = buffer+"\r\n";
            f.write(line.getBytes());
        } catch(Exception e) {}
    }

    /**
      * close input stream
      *
      * @param f
      */
    public static void close(FileInputStream f) {
        try {
            // Close errors are ignored.
            f.close();
        } catch(Exception e) {}
    }

    /**
      * close output stream
      *
      * @param f
      */
    public static void close(FileOutputStream f) {
        try {
            // Close errors are ignored, so a failed final flush goes unnoticed.
            f.close();
        } catch(Exception e) {}
    }
}
