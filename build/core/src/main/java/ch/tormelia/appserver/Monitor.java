/*
 * Keeps one shared static name-to-string table; setValue and getValue store and read entries, and
 * getValues hands out the table itself rather than a copy built here.
 */
package ch.tormelia.appserver;

import ch.tormelia.util.Map;

public class Monitor
{
  private static Map values = new Map(20);
  
  
  public static void setValue(String name, String value)
  {
    values.put(name, value);
  }
  
  
  public static String getValue(String name)
  {
    return (String)values.get(name);
  }

  
  public static Map getValues()
  {
    return values;
  }
}
