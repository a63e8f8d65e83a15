package com.v1.v1golf2.library.LegacyAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class LegacyBuildSportsService extends LegacyAPIService {

    public String[] doFetchSports() {
        try
        {
            String response = this.get("/android/v1sports_list.asp");
            BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
            ArrayList<String> lines = new ArrayList<String>();

            String line;

            while ((line = bufferedReader.readLine()) != null)
            {
                lines.add(line);
            }

            return lines.toArray(new String[0]);
        }
        catch (IOException e)
        {
            // An IOException yields a one-element array holding an empty string rather than an
            // empty array, so callers see length 1 on failure.
            return new String[]{""};
        }
    }
}
