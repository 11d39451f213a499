package ch.tormelia.appserver.module;

/**
 * A module of the server. ModuleDB loads it from <name>.jar, whose class of that name implements
 * this, and initializes the modules by load order.
 */
public interface Module {

    public void init(AppServer app);

    public void terminate();

    public String getName();

    public String getVersion();

    public int getLoadOrder();
}
