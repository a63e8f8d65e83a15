package com.v1.v1golf2.library.LegacyAPI;

import com.v1.v1golf2.library.API.V1PlusCheckService;

import java.io.IOException;
import java.util.HashMap;

public class LegacyV1PlusCheckService extends LegacyAPIService implements V1PlusCheckService {

    public LegacyV1PlusCheckService() {}

    @Override
    public boolean checkPlus(String academyId, String useToken, String token, String product) {

        boolean isPlus = false;

        try {
            String response;

            // Any value other than exactly '1' selects the short query with only AccountID and OS;
            // a null useToken throws inside the try and ends with false.
            if (useToken.equals("1"))
            {
                response = this.get(this.makeUrl(token, useToken, academyId));
            }
            else
            {
                response = this.get(this.makeUrl(academyId));
            }

            HashMap<String, String> values = this.responseAsHashMap(response);

            if (values.containsKey("V1GP"))
            {
                // isPlus becomes true when V1GP is '1' or any case of 'true'; for example 'TRUE'
                // fails the first test and passes parseBoolean.
                isPlus = values.get("V1GP").equals("1");

                if (Boolean.parseBoolean(values.get("V1GP"))) {
                    isPlus = true;
                }
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Failures are printed and leave the result false.
        return isPlus;
    }

    public String makeUrl(String product, String token, String academyId) throws IOException {

        String url = "/scripts/v1_golf_plus.asp?"
                + "p=" + product
                + "&t=" + token
                + "&AccountID=" + academyId
                + "&a=1&OS=Android";

        return url;
    }

    public String makeUrl(String academyId) throws IOException {

        String url = "/scripts/v1_golf_plus.asp?"
                + "AccountID=" + academyId
                + "&OS=Android";

        return url;
    }
}
