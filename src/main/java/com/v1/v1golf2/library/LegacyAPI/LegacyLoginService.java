package com.v1.v1golf2.library.LegacyAPI;

import android.os.Build;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

public class LegacyLoginService extends LegacyAPIService {

    public HashMap<String, String> doLogin(String username, String password, String isSony, String packageName) throws IOException {
        // Every value is URL-encoded as UTF-8, so a password such as 'a&b' travels as 'a%26b'
        // instead of starting a new parameter. The trimmed username is sent twice.
        String query = "/android/_slogin.asp?Sony="
                + URLEncoder.encode(isSony, "UTF-8")
                + "&Product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8")
                + "&Package="   + URLEncoder.encode(packageName, "UTF-8")
                + "&Login="     + URLEncoder.encode(username.trim(), "UTF-8")
                + "&Password="  + URLEncoder.encode(password, "UTF-8")
                + "&Android_UserName=" + URLEncoder.encode(username.trim(), "UTF-8");

        String response = this.get(query);

        return this.responseAsHashMap(response);
    }

}
