/*
 * Abstract accessors for the service credentials, each value supplied by a subclass.
 */
package stuffs.keys;

/**
 * The key set of the outside services (push, social, analytics). The push sender id is the
 * project number.
 */
public abstract class ServiceKeys {
    public abstract String getProjectNumber();

    public abstract String getApiKey();

    public abstract String getClientSecret();

    public abstract String getClientKey();

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getAnalyticsId();

    /**
     * Has no value of its own: it returns whatever the subclass gives as project number.
     */
    public String getSenderId() {
        return getProjectNumber();
    }
}
