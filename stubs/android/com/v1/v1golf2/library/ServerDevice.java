package com.v1.v1golf2.library;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the Sony Camera Remote API sample's ServerDevice, which is not published in any
 * registry: a camera found by SSDP, read from its UPnP device description. The description's
 * X_ScalarWebAPI_Service entries give each API service (camera, avContent, ...) and the URL its
 * JSON-RPC calls go to.
 */
public class ServerDevice {

    private static final int TIMEOUT = 10000;

    /** One Remote API service of the camera: its name and its action list URL. */
    public static class ApiService {
        private final String mName;
        private final String mActionListUrl;

        public ApiService(String name, String actionListUrl) {
            mName = name;
            mActionListUrl = actionListUrl;
        }

        public String getName() {
            return mName;
        }

        public String getActionListUrl() {
            return mActionListUrl;
        }

        /** The URL a service's calls are posted to: the action list URL plus "/" and its name. */
        public String getEndpointUrl() {
            return mActionListUrl.endsWith("/") ? mActionListUrl + mName : mActionListUrl + "/" + mName;
        }
    }

    private final String mDDUrl;
    private String mFriendlyName;
    private final List<ApiService> mApiServices = new ArrayList<ApiService>();

    private ServerDevice(String ddUrl) {
        mDDUrl = ddUrl;
    }

    /**
     * Fetches the device description at ddUrl (an SSDP LOCATION) and reads it. Returns null when
     * the description cannot be had or is not a UPnP device description.
     */
    public static ServerDevice fetch(String ddUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ddUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            InputStream in = connection.getInputStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            Document doc = factory.newDocumentBuilder().parse(in);
            in.close();
            Element device = first(doc.getDocumentElement(), "device");
            if (device == null) {
                return null;
            }
            ServerDevice server = new ServerDevice(ddUrl);
            server.mFriendlyName = text(device, "friendlyName");
            for (Element service : all(device, "X_ScalarWebAPI_Service")) {
                String type = text(service, "X_ScalarWebAPI_ServiceType");
                String url = text(service, "X_ScalarWebAPI_ActionList_URL");
                if (type != null && url != null) {
                    server.mApiServices.add(new ApiService(type, url));
                }
            }
            return server;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String getDDUrl() {
        return mDDUrl;
    }

    public String getFriendlyName() {
        return mFriendlyName == null ? "" : mFriendlyName;
    }

    /** The service of that name, or null when the camera does not offer it. */
    public ApiService getApiService(String serviceName) {
        for (ApiService service : mApiServices) {
            if (service.getName().equals(serviceName)) {
                return service;
            }
        }
        return null;
    }

    // Element names are compared without their namespace prefix ("av:X_ScalarWebAPI_..." too).
    private static String localName(Node node) {
        String name = node.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static List<Element> all(Element parent, String name) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (localName(nodes.item(i)).equals(name)) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    private static Element first(Element parent, String name) {
        List<Element> found = all(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element parent, String name) {
        // Only direct children, so an embedded device's name is not taken for the root's.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && localName(child).equals(name)) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }
}
