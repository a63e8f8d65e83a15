package com.v1.v1golf2.library.LegacyAPI;

import java.io.IOException;

public class LegacyDeleteVideoService extends LegacyAPIService {

    /**
     * Model and locker deletes use different pages with the same AcademyID and SwingID parameters.
     * The raw response text is returned unparsed.
     */
    public String doDeleteModelVideo(String academyId, String videoId) throws IOException {

        String query = "/android/_mydelete.asp?AcademyID=" + academyId + "&SwingID=" + videoId;
        String response = this.get(query);

        return response;
    }

    public String doDeleteLockerVideo(String academyId, String videoId) throws IOException {
        String query = "/android/_myremove.asp?AcademyID=" + academyId + "&SwingID=" + videoId;
        String response = this.get(query);

        return response;
    }
}
