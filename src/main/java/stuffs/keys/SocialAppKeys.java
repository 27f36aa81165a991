/*
 * Supplies a constant string for each credential accessor that ServiceKeys declares; each override
 * returns its literal directly, so nothing is read, computed or cached at run time.
 */
package stuffs.keys;

final class SocialAppKeys extends ServiceKeys {
    @Override public String getProjectNumber() {
        return "YOUR_PROJECT_NUMBER";
    }

    @Override public String getApiKey() {
        return "YOUR_API_KEY";
    }

    @Override public String getClientSecret() {
        return "YOUR_CLIENT_SECRET";
    }

    @Override public String getClientKey() {
        return "YOUR_CLIENT_KEY";
    }

    @Override public String getAppId() {
        return "YOUR_APP_ID";
    }

    @Override public String getAppSecret() {
        return "YOUR_APP_SECRET";
    }

    @Override public String getAnalyticsId() {
        return "YOUR_ANALYTICS_ID";
    }
}
