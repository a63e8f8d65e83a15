package com.v1.v1golf2.library.models;

/**
 * The pro-app licence answer: authorized, and the lock-down and notify flags. The task hands the
 * flags on as "True" or "False".
 */
public class ProAppCheckResult {
    /**
     * The flags default to false, so an unset flag reads as "False".
     */
    private boolean authorized;
    private boolean lockFlag;
    private boolean notifyFlag;

    public boolean getAuthorized() { return authorized; }

    public void setAuthorized(boolean authorized) { this.authorized = authorized; }

    public void setLockFlag(boolean lockFlag) { this.lockFlag = lockFlag; }

    public void setNotifyFlag(boolean notifyFlag) { this.notifyFlag = notifyFlag; }

    public String getAuthorizedAsString() { return asString(authorized); }

    public String getLockFlagAsString() { return asString(lockFlag); }

    public String getNotifyFlagAsString() { return asString(notifyFlag); }

    /**
     * Capitalised "True" and "False", which differ from the "true" and "false" that String.valueOf
     * gives.
     */
    private static String asString(boolean flag) { return flag ? "True" : "False"; }
}
