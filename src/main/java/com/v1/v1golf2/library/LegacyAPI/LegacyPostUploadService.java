package com.v1.v1golf2.library.LegacyAPI;

import java.io.IOException;

public class LegacyPostUploadService extends LegacyAPIService {
    /**
     * The file parameter is 'AD' followed directly by timeStamp; for example timeStamp '1700'
     * gives file=AD1700.
     */
    public String doUploadVideoV1GA(String fileSize, String desc, String timeStamp, String account) throws IOException {
        String query = "/newupload.asp?filesize="
                + fileSize
                + "&from_mobile=1&desc="
                + desc
                + "&file=AD"
                + timeStamp
                + "&account="
                + account;

        String response = this.get(query);

        return response;
    }

    /**
     * Adds Assign=1 and AssignTo to the plain upload so the server receives the assignee along
     * with the file.
     */
    public String doUploadVideoV1GA(String fileSize, String assignTo, String desc, String timeStamp, String account) throws IOException {
        String query = "/newupload.asp?filesize="
                + fileSize
                + "&from_mobile=1&Assign=1&AssignTo="
                + assignTo
                + "&desc="
                + desc
                + "&file=AD"
                + timeStamp
                + "&account="
                + account;

        String response = this.get(query);

        return response;
    }

    /**
     * siteid is sent in lower case here, unlike the SiteID parameter used elsewhere in this
     * package.
     */
    public String doUploadVideoV1Sports(String fileSize, String siteId, String desc, String timeStamp, String account) throws IOException {
        this.baseUrl = "https://www.video-portal.example";
        String query = "/newupload.asp?filesize="
                + fileSize
                + "&from_mobile=1&siteid="
                + siteId
                + "&desc="
                + desc
                + "&file=AD"
                + timeStamp
                + "&account="
                + account;

        String response = this.get(query);

        return response;
    }

    /**
     * Combines the siteid parameter with the Assign=1 and AssignTo pair.
     */
    public String doUploadVideoV1Sports(String fileSize, String siteId, String assignTo, String desc, String timeStamp, String account) throws IOException {
        this.baseUrl = "https://www.video-portal.example";
        String query = "/newupload.asp?filesize="
                + fileSize
                + "&from_mobile=1&siteid="
                + siteId
                + "&Assign=1&AssignTo="
                + assignTo
                + "&desc="
                + desc
                + "&file=AD"
                + timeStamp
                + "&account="
                + account;


        String response = this.get(query);

        return response;
    }

    /**
     * The file name is built as 'AD' + timeStamp + login + '.mp4'; with timeStamp '1700' and login
     * 'abc' it becomes AD1700abc.mp4. SwingID and Assign are both fixed at 0.
     */
    public String doMoveForPro(String fileSize, String timeStamp, String login, String instructorId, String siteId, String sportId, String desc, String StudentName, String StudentEmail) throws IOException {
        this.baseUrl = "https://www.video-portal.example";
        String query = "/pro/2009/vvideoup.asp?serial=2&filesize="
                + fileSize
                + "&SwingID=0&file=AD"
                + timeStamp
                + login
                + ".mp4"
                + "&InstructorID="
                + instructorId
                + "&SiteID="
                + siteId
                + "&SportID="
                + sportId
                + "&desc="
                + desc
                + "&Assign=0&StudentName="
                + StudentName
                + "&StudentEmail="
                + StudentEmail;

        String response = this.get(query);

        return response;
    }
}
