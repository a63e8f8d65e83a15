package com.v1.v1golf2.library.LegacyAPI;

/**
 * Plain holder for an account id and academy code. It makes no network calls and does not extend
 * LegacyAPIService.
 */
public class LicenseService {

    private String accountId;
    private String academyCode;

    public LicenseService() {}

    public LicenseService(String accountId, String academyCode) {
        this.accountId = accountId;
        this.academyCode = academyCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAcademyCode() {
        return academyCode;
    }

    public void setAcademyCode(String academyCode) {
        this.academyCode = academyCode;
    }
}
