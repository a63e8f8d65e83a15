package com.v1.v1golf2.library.LegacyAPI;

import java.io.IOException;

public class AssignVideoService extends LegacyAPIService {

    public AssignVideoService(){}

    // Uses the default base URL
    public void assignVideoV1GA(String modelId, String accountId, String academyId) throws IOException {
        String query = "/_assign2.asp?SwingID="
                + modelId + "&InstructorID="
                + accountId + "&AccountID="
                + academyId;

        this.get(query);
    }

    // Switches to the portal base URL for this call, then restores the default
    public void assignVideo(String videoId, String studentId, String instructorId, String siteId) throws IOException {
        this.baseUrl = "https://www.video-portal.example";

        String query = "/_myassign2.asp?SwingID="
                + videoId + "&InstructorID="
                + studentId + "&AccountID="
                + instructorId + "&AcademyID="
                + siteId;

        this.get(query);

        // Reached only if get returns normally; an IOException leaves baseUrl on the portal host.
        this.baseUrl = "https://secure.lesson-portal.example";
    }
}
