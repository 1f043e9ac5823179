// Stand-in for the host platform: the user, org and account of the current request, set by the host.
package kd.bos.context;

public class RequestContext {
    /**
     * One instance is shared by all threads, unlike the platform's context, which is held per
     * thread.
     */
    private static RequestContext current = new RequestContext();
    private long currUserId;
    private long orgId;
    private String accountId = "";

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
