package ch.tormelia.appserver.util;

import java.io.IOException;

/**
 * A task is a process started by the appserver through task.exe.
 * Processes should be started using new Task(command) or Task.execSync(command)
 * instead of Runtime.exec(command).
 */
public class
  Task
{
  public static final int TASK_ABORTED_BY_ADMIN = 999;
  
  private String command = null;
  /**
   * -1 marks a task that failed to start or has already been waited for.
   */
  private int pid = -1;
  private Process p = null;

  // -------------------------------------------------------------------------

  /**
   * Runs command as an independent Process through task.exe and reads its process id.
   */
  public
    Task(String command)
  {
    this.command = command; 
  
    // unless ics.exe or cmd is called, execute with cmd /c in a quiet shell without output
    if ((command.toLowerCase().indexOf("ics.exe")>=0)||(command.startsWith("cmd")))
      ; // do nothing
    else
      this.command = "cmd /q /c " + this.command + " >nul 2>nul";
    
    try
    {
      // task.exe prints the process id of the started command as first line
      p = Runtime.getRuntime().exec(ConfigDB.getBinDir()+"/task.exe exec "+this.command);
      // The first line must parse as an integer; otherwise the exception leaves pid at -1.
      pid=Integer.parseInt(TextFile.readln(p.getInputStream()));
    }
    catch(Exception e)
    {
      Log.error("unable to create task "+e.toString());
      p=null;
      pid=-1;
    }
  }
  
  /**
   * returns system dependent Process ID
   */
  public int
    getPid()
  {
    return pid;
  }

  /**
   * Waits until a task has finished. If a task is started asynchronously, this call prevents
   * the task from becoming a zombie. If execSync is used, this method need not be called.
   */
  public int
    waitFor()
  {
    // Returns -1 at once for a task that never started or was already waited for.
    if(pid<0)
      return pid;

    int status = -1;
    
    try
    {
      // This is the exit status of the task.exe process.
      status=p.waitFor();
      
      if(p.getInputStream()!=null)
        p.getInputStream().close();
      
      if(p.getOutputStream()!=null)
        p.getOutputStream().close();

      if(p.getErrorStream()!=null)
        p.getErrorStream().close();
    }
    catch (InterruptedException e)
    {
      Log.error(e.toString());
      status=-1;
    }
    catch(IOException e)
    {
      Log.error(e.toString());
      status=-1;
    }

    // declare object as invalid
    p=null;
    // After this, a second waitFor() or terminate() does nothing.
    pid=-1;

    return status;
  }

  /**
   * Terminates this task. If the task was previously terminated, nothing happens.
   */
  public void
    terminate()
  {
    if(pid<0)
      return;

    // The stop command goes through the constructor too, so it is itself wrapped in cmd /q /c; pid
    // is not reset here.
    execSync(ConfigDB.getBinDir()+"/task.exe stop "+pid);
  }

  // -------------------------------------------------------------------------

  /**
   * Execute the given command synchronously using a Task instance. This prevents the process from becoming
   * a zombie.
   */
  public static int
    execSync(String command)
  {
    // Returns -1 if the task could not be started.
    return new Task(command).waitFor();
  }

}
