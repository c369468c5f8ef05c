// Stand-in for the device-cloud SDK's push connection: one TCP socket to the login server that
// carries one JSON object a line.
package com.ixritec.machtalk.manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClientManager {
    private static final ClientManager instance = new ClientManager();
    private Socket socket;
    private Writer out;

    public static ClientManager getInstance() {
        return instance;
    }

    /** Opens the connection (closing an older one) and returns its reader. */
    synchronized BufferedReader open(String host, int port) throws IOException {
        close();
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10000);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Sends one line to the cloud; false when not connected. */
    public synchronized boolean send(String line) {
        if (out == null) {
            return false;
        }
        try {
            out.write(line + "\n");
            out.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }
}
