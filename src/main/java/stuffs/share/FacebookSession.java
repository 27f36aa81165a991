/*
 * Keeps a Facebook access token and its expiry, gets a new token by showing the OAuth login page
 * in a WebView, and publishes ShareContent to the user's feed. authorize builds the authorize URL,
 * swaps the activity's content for the web view layout and loads it; when a page starts at the
 * login_success redirect, the token and expiry are parsed from the URL fragment, saved as
 * preferences and the web view is closed. A post held from before login is then sent, while a
 * denied or failed login reports result 2 through StatsReporter. post sends through HttpPostTask,
 * or logs out and reauthorizes when the token has expired.
 */
package stuffs.share;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.net.URLEncoder;

import app.resource.LayoutIds;
import app.resource.ViewIds;
import start.MainActivity;

public class FacebookSession {
    private String accessToken;
    /**
     * Absolute expiry in epoch milliseconds; -1 after logout and when SocialManager finds no
     * stored value.
     */
    private long expiresAt;
    private WebView webView;
    private URL authUrl;
    /**
     * Post held while authorization runs; it is sent only when postPending is also set.
     */
    private ShareContent pendingPost;
    private boolean postPending;
    
    public FacebookSession(String accessToken, long expiresAt) {
        try {
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
            this.postPending = false;
            this.pendingPost = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Restarts rendering and tears down the web view and cookie sync before acting on the outcome,
     * so a post sent here runs with the normal view back in place.
     */
    private void closeWebView(boolean isSuccessful) {
        try {
            MainActivity.instance.startRendering();
            
            webView.destroy();
            CookieSyncManager.getInstance().stopSync();
            
            if (isSuccessful) {
                if (postPending &&
                    pendingPost != null) {
                    
                    // Now that we're authorized, post to Facebook
                    post(pendingPost);
                    
                    postPending = false;
                    pendingPost = null;
                }
            } else {
                // Reports result 2 with the held post's callback id, or -1 when no post was held.
                StatsReporter.report(
                    (postPending &&
                    pendingPost != null) ?
                    pendingPost.getCallbackId() : -1, (byte)2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the token from the first and the lifetime in seconds from the second name=value pair
     * after '#'; for example "#access_token=abc&expires_in=3600" gives token abc and expiresAt now
     * plus 3,600,000 ms. A missing part throws and yields false, and if only the expiry fails, the
     * token has already been replaced.
     */
    private boolean parseRedirect(String url) {
        boolean succeeded = true;
        try {
            if (url.contains("error=access_denied"))
            {
                // Access wasn't granted 
                return false;
            }
            else 
            {
                String[] parts = url.split("#")[1].split("&");
                accessToken = parts[0].split("=")[1];
                expiresAt = (Long.valueOf(parts[1].split("=")[1]) * 1000) + System.currentTimeMillis();
            }
        } catch (Exception e) {
            succeeded = false;
            e.printStackTrace();
        }
        return succeeded;
    }
    
    /**
     * Builds the form body for the feed post: the token as is, then the URL-encoded message, with
     * picture and link added only when non-null; for example token T and message "hi there" give
     * "access_token=T&message=hi+there". Returns null if encoding throws, as it does for a null
     * message.
     */
    private String buildPostBody(ShareContent content) {
        String op = null;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("access_token="); builder.append(accessToken); builder.append("&");
            // The message, picture and link are URL-encoded.
            builder.append("message="); builder.append(URLEncoder.encode(content.getMessage(), "UTF-8"));
            if (content.getPicture() != null) { builder.append("&"); builder.append("picture="); builder.append(URLEncoder.encode(content.getPicture(), "UTF-8")); }
            if (content.getLink() != null) { builder.append("&"); builder.append("link="); builder.append(URLEncoder.encode(content.getLink(), "UTF-8")); }
            op = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return op;
    }
    
    /**
     * response_type=token makes the token come back in the redirect URL fragment that
     * parseRedirect reads; the redirect_uri here must match the prefix the WebViewClient watches
     * for.
     */
    private void buildAuthUrl() {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("https://graph.facebook.com/oauth/authorize?");
            builder.append("client_id="); builder.append("YOUR_FACEBOOK_APP_ID"); builder.append("&");
            builder.append("redirect_uri="); builder.append("https://www.facebook.com/connect/login_success.html"); builder.append("&");
            builder.append("scope="); builder.append("publish_actions,manage_pages,status_update,publish_stream"); builder.append("&");
            builder.append("display="); builder.append("touch"); builder.append("&");
            builder.append("response_type="); builder.append("token");
            authUrl = new URL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Pauses the activity and replaces its content with the web view layout; the client checks
     * every page start and hands only the redirect URL to parseRedirect, so the login pages
     * themselves load normally.
     */
    private void openAuthPage() {
        try {
            MainActivity.instance.pauseActivity();
            
            // Init web view
            MainActivity.instance.setContentView(LayoutIds.wv);
            
            // Cookie sync started here is stopped in closeWebView.
            CookieSyncManager.createInstance(MainActivity.instance);
            CookieSyncManager.getInstance().startSync();
        
            // The web view must exist in the layout just set, or requestFocus throws and no client
            // is attached.
            webView = (WebView)MainActivity.instance.findViewById(ViewIds.webView);
            webView.requestFocus(View.FOCUS_DOWN);
            
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            
            webView.setWebViewClient(new WebViewClient() {
                @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    
                    if (url.startsWith("https://www.facebook.com/connect/login_success.html")) {
                        if (parseRedirect(url)) {
                            // The user enabled access to our app
                            saveSession();
                            closeWebView(true);
                        } else {
                            // The user denied access to our app  
                            closeWebView(false);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes only values that are set, so a null token or an expiry of -1 leaves any earlier
     * preference unchanged; the expiry is stored as a decimal string that SocialManager parses
     * back with Long.valueOf.
     */
    final void saveSession() {
        try {
            if (accessToken != null) { SocialManager.putPref("fb_access_token", accessToken); }
            if (expiresAt != -1) { SocialManager.putPref("fb_expires", String.valueOf(expiresAt)); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The logout URL is built with the current token before the token is cleared, so this order
     * must stay.
     */
    public void logout() {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("https://www.facebook.com/logout.php?");
            builder.append("next="); builder.append("https://www.facebook.com/connect/login_success.html"); builder.append("&");
            builder.append("access_token="); builder.append(accessToken);
            // With only a URL and no body or callback id, HttpPostTask sends it without a body and
            // reports no result.
            new HttpPostTask().execute(new String[]{builder.toString()});
            
            SocialManager.removePref("fb_access_token");
            SocialManager.removePref("fb_expires");
            accessToken = null;
            expiresAt = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A null pendingPost keeps any post already held; the URL and web view must both be ready
     * before loadUrl, and if either step failed, loadUrl throws and the error is only printed.
     */
    public void authorize(ShareContent pendingPost) {
        try {
            if (pendingPost != null) {
                this.postPending = true;
                this.pendingPost = pendingPost;
            }
            buildAuthUrl();
            openAuthPage();
            webView.loadUrl(authUrl.toURI().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void post(ShareContent content) {
        try {
            // The -1 of a logged-out session also passes this check, so a session that never
            // logged in goes through logout and authorize with the content held.
            if (expiresAt <= System.currentTimeMillis()) {
                // Token has expired. Please, authorize the user again
                logout();
                authorize(content);
            } else if (isLoggedIn()) {
                String data = buildPostBody(content);
                String callbackId = String.valueOf(content.getCallbackId());
                // Feed URL, form body, and the callback id that makes HttpPostTask report the
                // result.
                new HttpPostTask().execute(new String[]{"https://graph.facebook.com/me/feed", data, callbackId});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean isLoggedIn() {
        return accessToken != null;
    }
}
