package com.v1.v1golf2.library;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Sony Camera Remote API sample's SimpleSsdpClient, which is not published in any
 * registry: an SSDP search (M-SEARCH over UDP) for the camera. Each answer's LOCATION is fetched
 * as a device description and reported as a ServerDevice.
 *
 * search() looks for the Remote API service (ScalarWebAPI); search2() looks for a UPnP media
 * server, the camera's DLNA side that SonyNetworkActivity browses. The M-SEARCH goes to the SSDP
 * multicast group, or, when the system properties "ssdp.address" and "ssdp.port" are set, to that
 * host by unicast. A search that ends without a device, or whose socket fails, ends with
 * onErrorFinished; one that found a device ends with onFinished. The handler is called on the
 * search thread.
 */
public class SimpleSsdpClient {

    private static final String TAG = SimpleSsdpClient.class.getSimpleName();
    private static final String SSDP_ADDR = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int SSDP_MX = 1;
    private static final int SEND_TIMES = 3;
    private static final int RECEIVE_TIMEOUT = 1000;
    private static final int SEARCH_TIME = 5000;
    private static final String ST_SCALAR_WEB_API = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    private static final String ST_MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";

    /** Receives the results of one search. */
    public interface SearchResultHandler {
        void onDeviceFound(ServerDevice device);

        void onFinished();

        void onErrorFinished();
    }

    private volatile boolean mSearching = false;

    public boolean isSearching() {
        return mSearching;
    }

    public boolean search(SearchResultHandler handler) {
        return start(ST_SCALAR_WEB_API, handler);
    }

    public boolean search2(SearchResultHandler handler) {
        return start(ST_MEDIA_SERVER, handler);
    }

    private synchronized boolean start(final String searchTarget, final SearchResultHandler handler) {
        if (mSearching) {
            return false;
        }
        mSearching = true;
        new Thread() {
            @Override
            public void run() {
                boolean found = false;
                boolean failed = false;
                try {
                    found = runSearch(searchTarget, handler);
                } catch (IOException e) {
                    Log.w(TAG, "search: " + e.getMessage());
                    failed = true;
                }
                mSearching = false;
                if (found && !failed) {
                    handler.onFinished();
                } else {
                    handler.onErrorFinished();
                }
            }
        }.start();
        return true;
    }

    private boolean runSearch(String searchTarget, SearchResultHandler handler) throws IOException {
        String host = System.getProperty("ssdp.address", SSDP_ADDR);
        int port = Integer.parseInt(System.getProperty("ssdp.port", String.valueOf(SSDP_PORT)));
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + host + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + SSDP_MX + "\r\n"
                + "ST: " + searchTarget + "\r\n\r\n";
        byte[] requestBytes = request.getBytes("US-ASCII");
        InetAddress target = InetAddress.getByName(host);
        Set<String> locations = new HashSet<String>();
        boolean found = false;

        MulticastSocket socket = new MulticastSocket();
        try {
            socket.setTimeToLive(4);
            socket.setSoTimeout(RECEIVE_TIMEOUT);
            long end = System.currentTimeMillis() + SEARCH_TIME;
            int sent = 0;
            byte[] buffer = new byte[4096];
            while (System.currentTimeMillis() < end) {
                // UDP may lose a request, so it is sent a few times, once per receive timeout.
                if (sent < SEND_TIMES) {
                    socket.send(new DatagramPacket(requestBytes, requestBytes.length, target, port));
                    sent++;
                }
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String message = new String(reply.getData(), 0, reply.getLength(), "US-ASCII");
                String st = header(message, "ST");
                String location = header(message, "LOCATION");
                if (location == null || (st != null && !st.equals(searchTarget))
                        || !locations.add(location)) {
                    continue;
                }
                ServerDevice device = ServerDevice.fetch(location);
                // A Remote API search needs a description that names the Remote API services.
                if (device == null || (ST_SCALAR_WEB_API.equals(searchTarget)
                        && device.getApiService("camera") == null)) {
                    Log.d(TAG, "no usable description at " + location);
                    continue;
                }
                found = true;
                handler.onDeviceFound(device);
            }
        } finally {
            socket.close();
        }
        return found;
    }

    // The value of an HTTP-style header line, matched without regard to case.
    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
