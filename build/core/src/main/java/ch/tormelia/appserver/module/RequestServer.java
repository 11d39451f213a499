package ch.tormelia.appserver.module;

/**
 * A module that answers the requests of the URLs it registers.
 */
public interface RequestServer extends Module {

    public void execute(Request r);
}
