package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OctetString;

/**
 * Community based security (SNMPv1 and SNMPv2c): the community sent with get requests and the
 * one sent with set requests. Each name is held both as a String and as the OctetString that is
 * encoded; the setters keep the two forms in step.
 */
public class SessionInfoCommString extends SessionInfo {

    protected String getCommunityName;
    protected String setCommunityName;
    protected OctetString getCommunityNameOctet;
    protected OctetString setCommunityNameOctet;

    public SessionInfoCommString(String getCommunity, String setCommunity) {
        version = 1;
        set_getCommunityName(getCommunity);
        set_setCommunityName(setCommunity);
    }

    public SessionInfoCommString(OctetString getCommunity, OctetString setCommunity) {
        version = 1;
        set_getCommunityName(getCommunity);
        set_setCommunityName(setCommunity);
    }

    public String get_getCommunityName() {
        return getCommunityName;
    }

    public String get_setCommunityName() {
        return setCommunityName;
    }

    public OctetString get_getCommunityNameOctet() {
        return getCommunityNameOctet;
    }

    public OctetString get_setCommunityNameOctet() {
        return setCommunityNameOctet;
    }

    public void set_getCommunityName(String name) {
        getCommunityName = name;
        getCommunityNameOctet = new OctetString(name);
    }

    public void set_getCommunityName(OctetString name) {
        getCommunityNameOctet = name;
        getCommunityName = new String(name.value);
    }

    public void set_setCommunityName(String name) {
        setCommunityName = name;
        setCommunityNameOctet = new OctetString(name);
    }

    public void set_setCommunityName(OctetString name) {
        setCommunityNameOctet = name;
        setCommunityName = new String(name.value);
    }
}
