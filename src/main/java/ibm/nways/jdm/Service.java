package ibm.nways.jdm;

/**
 * A service that can be started, shut down and named.
 */
public interface Service {

    void start();

    void shutdown();

    String getName();
}
