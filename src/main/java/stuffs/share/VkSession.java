/*
 * Keeps a VK access token, user id and expiry, gets them through the OAuth page in a WebView, and
 * publishes ShareContent with the wall.post method. authorize builds the authorize URL, puts the
 * web view layout in place and loads it; when a page starts at the blank.html redirect, the
 * fragment is parsed, saved as preferences and the web view closed. Closing sends any post held
 * from before login or reports result 2. post puts every field into the query string of a
 * wall.post.xml URL and hands it to HttpPostTask with no body, so the XML response is what
 * HttpPostTask scans for an error element.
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

public class VkSession {
    private String accessToken;
    private String userId;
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

    public VkSession(String accessToken, String userId, long expiresAt) {
        try {
            this.accessToken = accessToken;
            this.userId = userId;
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
                    
                    // Now that we're authorized, post to VK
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
     * Takes the token, lifetime in seconds and user id from the first, second and third name=value
     * pairs after '#'; for example "#access_token=abc&expires_in=86400&user_id=42" gives user 42
     * and expiresAt now plus 86,400,000 ms. A missing part throws and yields false, and fields
     * assigned before the failure keep their new values.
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
                userId = parts[2].split("=")[1];
                expiresAt = (Long.valueOf(parts[1].split("=")[1]) * 1000) + System.currentTimeMillis();
            }
        } catch (Exception e) {
            succeeded = false;
            e.printStackTrace();
        }
        return succeeded;
    }
    
    /**
     * Builds the whole request as a URL, because VkSession sends no body; for example picture p,
     * link l, message "hi" and token T give
     * "...wall.post.xml?attachments=p,l&message=hi&access_token=T". Returns null if encoding
     * throws, as it does for a null message.
     */
    private String buildPostUrl(ShareContent content) {
        String op = null;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("https://api.vk.com/method/wall.post.xml?");
            // Picture and link are joined by a comma in one attachments value, picture first, each
            // URL-encoded.
            if (content.getPicture() != null ||
                content.getLink() != null) {
                
                builder.append("attachments=");
                if (content.getPicture() != null) { 
                    builder.append(URLEncoder.encode(content.getPicture(), "UTF-8"));
                    if (content.getLink() != null) {
                        builder.append(",").append(URLEncoder.encode(content.getLink(), "UTF-8"));
                    }
                } else {
                    // Reached only when picture is null, so the link is non-null here.
                    builder.append(URLEncoder.encode(content.getLink(), "UTF-8"));
                }
                builder.append("&");
            }
            builder.append("message="); builder.append(URLEncoder.encode(content.getMessage(), "UTF-8")); builder.append("&");
            builder.append("access_token="); builder.append(accessToken);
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
            builder.append("https://oauth.vk.com/authorize?");
            builder.append("client_id="); builder.append("YOUR_VK_APP_ID"); builder.append("&");
            builder.append("scope="); builder.append("notify,status,wall"); builder.append("&");
            builder.append("redirect_uri="); builder.append("https://oauth.vk.com/blank.html"); builder.append("&");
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
                    
                    if (url.startsWith("https://oauth.vk.com/blank.html")) {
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
     * Writes only values that are set, so a null token or user id, or an expiry of -1, leaves any
     * earlier preference unchanged; the expiry is stored as a decimal string that SocialManager
     * parses back with Long.valueOf.
     */
    final void saveSession() {
        try {
            if (accessToken != null) { SocialManager.putPref("vk_access_token", accessToken); }
            if (userId != null) { SocialManager.putPref("vk_user_id", userId); }
            if (expiresAt != -1) { SocialManager.putPref("vk_expires", String.valueOf(expiresAt)); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears only stored and in-memory state; unlike the Facebook session, no request is sent to
     * VK.
     */
    public void logout() {
        try {
            SocialManager.removePref("vk_access_token");
            SocialManager.removePref("vk_user_id");
            SocialManager.removePref("vk_expires");
            accessToken = null;
            userId = null;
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
                String url = buildPostUrl(content);
                String callbackId = String.valueOf(content.getCallbackId());
                HttpPostTask task = new HttpPostTask();
                // The null body makes HttpPostTask send the request without content, while the
                // callback id makes it report the result.
                task.execute(new String[]{url, null, callbackId});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only the token is checked; userId and expiresAt are not.
     */
    public boolean isLoggedIn() {
        return accessToken != null;
    }
}
