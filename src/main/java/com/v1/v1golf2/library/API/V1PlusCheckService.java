package com.v1.v1golf2.library.API;

/** The V1 Golf Plus check, answered by the JSON API or by the legacy service. */
public interface V1PlusCheckService {
    /**
     * Declares no checked exceptions, unlike ProAppCheckService.
     */
    boolean checkPlus(String accountId, String type, String token, String packageName);
}
