// Stand-in for the host platform's API: the request's context, which names the current user.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current;

    private long currUserId;

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
