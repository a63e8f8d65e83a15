package com.v1.v1golf2.library.API;

import com.v1.v1golf2.library.models.ProAppCheckResult;

import java.io.IOException;

/** The pro-app licence check, answered by the JSON API or by the legacy service. */
public interface ProAppCheckService {
    ProAppCheckResult checkProApp(String accountId, String academyId) throws IOException, AuthenticationException;

    /**
     * A yes-or-no form of the same check; callers handle the same two exceptions.
     */
    boolean isProAppAuthorized(String accountId, String academyId) throws IOException, AuthenticationException;
}
