package com.v1.v1golf2.library.models;

import java.util.ArrayList;

/**
 * The logged-in account: its ids, the JSON API tokens, the Google account picked in settings and
 * the academies it teaches at. V1GolfLib keeps it in the preferences as JSON.
 */
public class User {
    /**
     * The strings start empty rather than null, so the getters return null only after a setter has
     * been given null.
     */
    private String loginId = "";
    private String accessToken = "";
    private String refreshToken = "";
    private long expiresAt;
    private String googleAccount = "";
    private ArrayList<Academy> academiesTeaching = new ArrayList<>();

    public String getLoginId() { return loginId; }

    public void setLoginId(String loginId) { this.loginId = loginId; }

    public String getAccessToken() { return accessToken; }

    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public String getRefreshToken() { return refreshToken; }

    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }

    /**
     * Epoch milliseconds, and 0 until set. For an expires_in of 3600 set at time t, this is t +
     * 3,600,000. The 1000L keeps the product in long, because an int would overflow above
     * 2,147,483 seconds.
     */
    public long getExpiresAt() { return expiresAt; }

    /** Takes the token's lifetime in seconds, as the API's "expires_in" gives it; keeps the time it runs out. */
    public void setExpiresAt(int expiresIn) { this.expiresAt = System.currentTimeMillis() + expiresIn * 1000L; }

    public String getGoogleAccount() { return googleAccount; }

    public void setGoogleAccount(String googleAccount) { this.googleAccount = googleAccount; }

    public void clearAcademiesTeaching() { academiesTeaching.clear(); }

    public void addAcademyTeaching(Academy academy) { academiesTeaching.add(academy); }

    /**
     * Returns the live list, not a copy, so changes made through it change the user.
     */
    public ArrayList<Academy> getAcademiesTeachingList() { return academiesTeaching; }
}
