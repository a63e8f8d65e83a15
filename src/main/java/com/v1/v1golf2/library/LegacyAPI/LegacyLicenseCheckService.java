package com.v1.v1golf2.library.LegacyAPI;

import java.io.IOException;
import java.util.HashMap;

public class LegacyLicenseCheckService extends LegacyAPIService {

    public HashMap<String, String> doLicenseCheck(
            String buildNumber,
            String packageName,
            String versionCode,
            String locale,
            String androidID,
            String cpu,
            String deviceModel,
            int forceOffline,
            boolean isFreeFlag,
            String userName
    ) throws IOException {
        // Each parameter is concatenated as given; forceOffline appears as decimal digits and
        // isFreeFlag as 'true' or 'false', so isFreeFlag false sends Android_PaidFlag=false.
        String url = "/android/version.asp?"
            + "Product="      + buildNumber
            + "&Package="     + packageName
            + "&VID="         + versionCode
            + "&AISO="        + locale
            + "&AID="         + androidID
            + "&CPU="         + cpu
            + "&OS="          + deviceModel
            + "&FT="          + forceOffline
            + "&Android_PaidFlag=" + isFreeFlag
            + "&Android_UserName=" + userName;

        String response = this.get(url);

        return this.responseAsHashMap(response);
    }
}
