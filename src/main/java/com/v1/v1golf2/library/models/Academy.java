package com.v1.v1golf2.library.models;

/**
 * An academy that the logged-in instructor teaches at, as the login or the instructor service
 * lists it.
 */
public class Academy {
    public String AcademyID;
    public String displayName;
    public String SportID;
    /**
     * The three social flags and isLiteAcademy stay false unless set.
     */
    public boolean hasYoutube;
    public boolean hasFacebook;
    public boolean hasTwitter;
    public boolean isLiteAcademy;
}
