// Stand-in for the NetView polling-parameters server client, which cannot be had. It reads the
// settings file named by the system property netview.pollingparameters.file, one host a line:
//     host readCommunity writeCommunity
// Blank lines and lines starting with # are skipped.
package com.syrerio.netview.pollingparameters.client;

import com.syrerio.netview.pollingparameters.PollingParameters;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class PollingParametersClient {

    public static final String FILE_PROPERTY = "netview.pollingparameters.file";

    /**
     * Returns the community names the settings file gives for host, or null when the file has no
     * line for it or no file is set. The file is read on every call, so edits take effect at once.
     * The second argument is not used by this stand-in.
     */
    public PollingParameters getParameters(String host, String unused) throws IOException {
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null)
            return null;
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 3 && !fields[0].startsWith("#") && fields[0].equalsIgnoreCase(host))
                    return new PollingParameters(fields[1], fields[2]);
            }
            return null;
        } finally {
            in.close();
        }
    }
}
