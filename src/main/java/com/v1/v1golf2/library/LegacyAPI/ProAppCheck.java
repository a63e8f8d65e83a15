package com.v1.v1golf2.library.LegacyAPI;

import com.v1.v1golf2.library.API.ProAppCheckService;
import com.v1.v1golf2.library.models.ProAppCheckResult;

import java.io.IOException;
import java.util.HashMap;

public class ProAppCheck extends LegacyAPIService implements ProAppCheckService {

    @Override
    public boolean isProAppAuthorized(String studentId, String academyId) throws IOException {
        String query = "/android/pro_app_check.asp?AcademyID="
                + academyId + "&InstructorID="
                + studentId;


        String response = this.get(query);
        HashMap<String, String> results = this.responseAsHashMap(response);

        // Matching ignores case, so 'TRUE' counts; a missing key or any other value yields false.
        return (results.containsKey("Authorized") && results.get("Authorized").equalsIgnoreCase("True"));
    }

    @Override
    public ProAppCheckResult checkProApp(String studendId, String academyId) throws IOException {
        ProAppCheckResult result = new ProAppCheckResult();

        String query = "/android/pro_app_check.asp?AcademyID="
                + academyId + "&InstructorID="
                + studendId;


        String response = this.get(query);
        HashMap<String, String> results = this.responseAsHashMap(response);

        // Each setter is called only on a case-insensitive 'True'; otherwise that field keeps
        // ProAppCheckResult's default.
        if (results.containsKey("Authorized") && results.get("Authorized").equalsIgnoreCase("True")) {
            result.setAuthorized(true);
        }

        if (results.containsKey("NotifyFlag") && results.get("NotifyFlag").equalsIgnoreCase("True")) {
            result.setNotifyFlag(true);
        }

        if (results.containsKey("LockFlag") && results.get("LockFlag").equalsIgnoreCase("True")) {
            result.setLockFlag(true);
        }

        return result;
    }
}
