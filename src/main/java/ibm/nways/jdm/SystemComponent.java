package ibm.nways.jdm;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Category;

/**
 * An exported RMI object that registers itself under a name in the RMI registry at a port.
 */
public abstract class SystemComponent extends UnicastRemoteObject {

    static final Category log = Category.getInstance(SystemComponent.class.getName());

    private Registry registry;
    private Registry ownRegistry;
    private String name;

    protected SystemComponent() throws RemoteException {
        super();
    }

    /**
     * Binds this object as name in the registry at port. Each failed attempt creates a registry at
     * that port, so the next attempt can bind into it.
     */
    public void register(String name, int port, int attempts) {
        for (int i = 0; i < attempts; i++) {
            try {
                Registry r = LocateRegistry.getRegistry(port);
                r.rebind(name, this);
                registry = r;
                this.name = name;
                log.info("Registered " + name + " at port " + port);
                return;
            } catch (RemoteException e) {
                log.info("No registry to bind " + name + " into at port " + port + ", creating one");
                try {
                    ownRegistry = LocateRegistry.createRegistry(port);
                } catch (RemoteException ce) {
                    log.warn("Cannot create a registry at port " + port + ": " + ce);
                }
            }
        }
        log.error("Could not register " + name + " at port " + port);
    }

    /**
     * Unbinds this object, stops exporting it and closes the registry that register created.
     */
    public void shutdown() {
        try {
            if (registry != null) {
                registry.unbind(name);
            }
        } catch (Exception e) {
            log.warn("Cannot unbind " + name + ": " + e);
        }
        registry = null;
        try {
            unexportObject(this, true);
            if (ownRegistry != null) {
                unexportObject(ownRegistry, true);
            }
        } catch (NoSuchObjectException e) {
            log.warn("Already unexported: " + e);
        }
        ownRegistry = null;
    }
}
