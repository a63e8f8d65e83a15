package com.v1.v1golf2.library.LegacyAPI;

import android.util.Log;

import com.v1.v1golf2.library.models.Academy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LegacyInstructorService extends LegacyAPIService {

    public List<Academy> getAcademies(String accountID) throws IOException {
        String url = "/android/instructor_academies.asp?AccountID=" + accountID;

        Log.d("V1API", baseUrl + url);

        String response = this.get(url);
        String[] lines = response.split("[\\r\\n]+");
        List<Academy> academies = new ArrayList<Academy>(5);

        Log.d("V1API", "got response " + response);
        Log.d("V1API", "got lines " + lines.length);

        for (String line : lines)
        {
            // A '0' line only logs a warning; the method still returns academies read from other
            // lines, or an empty list.
            if (line.equals("0")) {
                Log.w("V1Login", "User is not an instructor of any academy [" + accountID + "]");
            }
            else
            {
                String[] data;
                data = line.split("=");
                Academy academy = new Academy();
                // Fields are read by position; for example '12=Main=3=1=0=0=1' gives id 12, sport
                // 3, YouTube on and lite on. A flag is true only when its field is exactly '1'.
                academy.AcademyID = data[0];
                academy.displayName = data[1];
                academy.SportID = data[2];
                academy.hasYoutube = data[3].equals("1");
                academy.hasFacebook = data[4].equals("1");
                academy.hasTwitter = data[5].equals("1");
                academy.isLiteAcademy = data[6].equals("1");
                academies.add(academy);
            }
        }

        return academies;
    }
}
