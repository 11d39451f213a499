/*
 * Reports whether a path names an existing regular file; directories and missing paths give false.
 */
import java.io.File;

public class FileUtil
{
  public static boolean fileExists(String fname)
  {
    File f = new File(fname);
    boolean e = f.exists();
    boolean t = f.isFile();
    return (e && t);
  }
}
