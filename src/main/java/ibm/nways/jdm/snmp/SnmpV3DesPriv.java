package ibm.nways.jdm.snmp;

class SnmpV3DesPriv extends SnmpV3Priv {
    private byte [] iv = new byte[8];
    private byte [] piv= new byte[8];
    private int ivcounter;


    SnmpV3DesPriv() {
        // seed the IV counter with random bytes
        byte[] ranb = new byte[4];
        IBMCrypt.random(ranb, 0, 4);
        ivcounter = (ranb[0] << 24) |
		    (ranb[1] << 16) |
		    (ranb[2] << 8) |
		    (ranb[3]);
    }

    void encrypt(SnmpV3SecParams mt, SnmpMsgBuffer msg) throws Exception {
        User u;
        SnmpLKey enkey;
        int[] sched;
        //DES needs a multiple of 8
        if ((msg.len % 8) != 0 ) {
            int nPad = msg.len % 8;
            msg.len += (8-nPad);
            if ((msg.buf.length - msg.index) < msg.len)
                throw new Exception("Msg buf too small(len:" +
                msg.len + " data:" + msg.buf.length + ")");
        }
        // get local keys
        u = mt.getMessageUser();
        enkey = u.fetchPrivLKey(mt.getMessageEngineId());
        sched = IBMCrypt.desKey(true, enkey.getValue(), 0, 8);

        // generate Initialization Vector, use private key
        // and construct msgPrivacyParameter
        System.arraycopy(enkey.getValue(), 8, iv, 0, 8);
        int tmpivc = ivcounter ++;
        for(int i=0; i<4; i++) {
            piv[7-i] = (byte)(tmpivc&0xff);
            iv[7-i] = (byte)(iv[7-i] ^ piv[7-i]);
            tmpivc = (tmpivc>>>8);
        }
        tmpivc = mt.getMessageTimers().getEngineBoots();
        for(int i=0; i<4; i++) {
            piv[3-i] =(byte)(tmpivc&0xff);
            iv[3-i] = (byte)(iv[3-i] ^ piv[3-i]);
            tmpivc = (tmpivc>>>8);
        }
        // set privacy parameter in securityParams
        mt.setMessageIV(piv);
        // encrypt message in-place which is inside Begin,length
        IBMCrypt.des(true, sched, iv,
                     msg.buf, msg.index, msg.len,
                     msg.buf, msg.index);
    }

    void decrypt(SnmpV3SecParams mt, SnmpMsgBuffer msg) throws Exception {
        SnmpLKey enkey;
        int[] sched;

        // DES encrypts in blocks of 8
        if ((msg.len % 8) != 0)
            throw new Exception("Wrong data buf size " + msg.len);
        // get local Keys
        enkey = mt.getMessageUser().fetchPrivLKey(mt.getMessageEngineId());
        sched = IBMCrypt.desKey(false, enkey.getValue(), 0, 8);
        // get the Initialization Vector, use privacy key
        // and construct IV
        byte [] tiv = mt.getMessageIV();
        System.arraycopy(enkey.getValue(), 8, iv, 0, 8);
        for(int i=0; i<iv.length; i++)
            iv[i] = (byte)(iv[i]^tiv[i]);
        IBMCrypt.des(false, sched, iv,
                     msg.buf, msg.index, msg.len,
                     msg.buf, msg.index);
        return;
    }
}
