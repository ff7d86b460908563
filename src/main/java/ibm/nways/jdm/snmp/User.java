package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.Hex;

import java.util.Hashtable;

/**
 * A USM user: its authentication protocol and the keys made from its passwords, with the
 * keys localised to each engine it talks to. Users known to this engine are found by name.
 */
class User {
    private static final Hashtable users = new Hashtable();

    private String name;
    private int authProtocol;
    private SnmpKey authKey;
    private SnmpKey privKey;
    private Hashtable authLKeys = new Hashtable();
    private Hashtable privLKeys = new Hashtable();

    /**
     * @param authProtocol 1 = MD5, 2 = SHA
     * @param privPassword null for a user without privacy
     */
    User(String name, int authProtocol, String authPassword, String privPassword) {
        this.name = name;
        this.authProtocol = authProtocol;
        String algorithm = (authProtocol == 2) ? "SHA-1" : "MD5";
        authKey = new SnmpKey(algorithm, authPassword);
        if (privPassword != null) {
            privKey = new SnmpKey(algorithm, privPassword);
        }
    }

    /** Makes the user known to this engine, in place of one of the same name. */
    static void addUser(User u) {
        users.put(u.name, u);
    }

    static User getUser(String name) {
        return (User) users.get(name);
    }

    String getName() {
        return name;
    }

    int getAuthProtocol() {
        return authProtocol;
    }

    SnmpLKey fetchAuthLKey(byte[] engineId) {
        return fetch(authKey, authLKeys, engineId);
    }

    /** The privacy key for the engine, or null when the user has no privacy password. */
    SnmpLKey fetchPrivLKey(byte[] engineId) {
        return fetch(privKey, privLKeys, engineId);
    }

    private static SnmpLKey fetch(SnmpKey key, Hashtable cache, byte[] engineId) {
        if (key == null) {
            return null;
        }
        synchronized (cache) {
            String id = Hex.toString(engineId);
            SnmpLKey lkey = (SnmpLKey) cache.get(id);
            if (lkey == null) {
                lkey = new SnmpLKey(key, engineId);
                cache.put(id, lkey);
            }
            return lkey;
        }
    }
}
