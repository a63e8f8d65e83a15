package com.v1.v1golf2.library.LegacyAPI;

import java.io.IOException;
import java.util.HashMap;

public class LegacyPostUploadLessonService extends LegacyAPIService {

    /**
     * Use when a phone number should be sent; ccPhone is placed between filesize and SwingID.
     */
    public HashMap<String, String> doUploadVideoWithPhoneNumber(String fileSize,
                                                               String ccPhone,
                                                               String swingId,
                                                               String instructorId,
                                                               String siteId,
                                                               String sportId,
                                                               String desc,
                                                               String studentName,
                                                               String studentEmail,
                                                               int socialQ) throws IOException
    {
        // The host change persists on this instance, so any later call through it also targets the
        // portal host unless baseUrl is set again.
        this.baseUrl = "https://www.video-portal.example";

        // socialQ is an int and appears in the query as decimal digits, for example SocialQ=1.
        String query =
                "/vanalysis2.asp?serial=2"
                        + "&filesize="      + fileSize
                        + "&CCPhone="       + ccPhone
                        + "&SwingID="       + swingId
                        + "&InstructorID="  + instructorId
                        + "&SiteID="        + siteId
                        + "&SportID="       + sportId
                        + "&desc="          + desc
                        + "&StudentName="   + studentName
                        + "&StudentEmail="  + studentEmail
                        + "&SocialQ="       + socialQ;

        // The reply goes through responseAsHashMap, so only lines of the form key=value reach the
        // result.
        String response = this.get(query);

        return this.responseAsHashMap(response);
    }

    /**
     * Same request as doUploadVideoWithPhoneNumber with the CCPhone parameter left out entirely
     * rather than sent empty.
     */
    public HashMap<String, String> doUploadVideoWithoutPhoneNumber(String fileSize,
                                                                    String swingId,
                                                                    String instructorId,
                                                                    String siteId,
                                                                    String sportId,
                                                                    String desc,
                                                                    String studentName,
                                                                    String studentEmail,
                                                                    int socialQ) throws IOException
    {
        // Set before the query is sent because get reads baseUrl when it runs.
        this.baseUrl = "https://www.video-portal.example";

        String query =
                "/vanalysis2.asp?serial=2"
                + "&filesize="     + fileSize
                + "&SwingID="      + swingId
                + "&InstructorID=" + instructorId
                + "&SiteID="        + siteId
                + "&SportID="       + sportId
                + "&desc="          + desc
                + "&StudentName="   + studentName
                + "&StudentEmail="  + studentEmail
                + "&SocialQ="       + socialQ;

        String response = this.get(query);

        return this.responseAsHashMap(response);
    }
}
