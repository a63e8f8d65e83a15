/*
 * Sends accept or reject decisions for a video to the video portal host and returns the server's
 * key=value reply as a map. Each method points the inherited baseUrl at that host, builds a GET
 * query from three identifiers and passes the reply text to responseAsHashMap.
 */
package com.v1.v1golf2.library.LegacyAPI;

import java.io.IOException;
import java.util.HashMap;

public class AcceptanceService  extends LegacyAPIService {

    public AcceptanceService(){}

    public HashMap<String, String> accept(String videoId, String instructorId, String academyId) throws IOException {
        // The host change stays on this instance, so later calls through the same object also go
        // to the portal host.
        baseUrl = "https://www.video-portal.example";

        String query = "/vaccept.asp?SwingID="
                + videoId + "&InstructorID="
                + instructorId + "&SiteID="
                + academyId;

        String response = this.get(query);

        return this.responseAsHashMap(response);
    }

    public HashMap<String, String> reject(String videoId, String instructorId, String academyId) throws IOException {
        baseUrl = "https://www.video-portal.example";
        String query = "/vreject.asp?SwingID="
                + videoId + "&InstructorID="
                + instructorId + "&SiteID="
                + academyId;

        String response = this.get(query);

        return this.responseAsHashMap(response);
    }
}
