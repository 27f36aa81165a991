/*
 * Restores saved VK and Facebook sessions from a private SharedPreferences file on construction
 * and routes each ShareContent to the session its type byte names, posting when that session holds
 * a token and otherwise starting authorization with the post held. The preference helpers are
 * static and share the static prefs field, which the sessions use to save and clear their tokens;
 * they have no effect, or return null, until a SocialManager has been constructed.
 */
package stuffs.share;

import android.content.Context;
import android.content.SharedPreferences;

import start.MainActivity;

public class SocialManager {
    /**
     * Assigned by restoreSessions, so each new SocialManager reassigns it.
     */
    public static SharedPreferences prefs;
    private VkSession vkSession;
    private FacebookSession fbSession;

    public SocialManager() {
        try {
            restoreSessions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when prefs is unset, the key is absent, or the read throws, as getString does
     * for a non-string value.
     */
    public static String getPref(String key) {
        String val = null;
        try {
            if (prefs != null) { if (prefs.contains(key)) { val = prefs.getString(key, null); } }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private void restoreSessions() {
        try {
                // Create namespaced application preferences
                prefs = MainActivity.instance.getSharedPreferences("SocialPreferences", Context.MODE_PRIVATE);
                
                // Restore VK.COM
                String vk_expires = getPref("vk_expires");
                // A missing expiry becomes -1, which the sessions' post treats as expired; a
                // malformed stored value throws here and leaves both sessions null.
                long vk_expires_ = vk_expires != null ? Long.valueOf(vk_expires) : -1; // Default
                vkSession = new VkSession(getPref("vk_access_token"), getPref("vk_user_id"), vk_expires_);
                
                // Restore Facebook
                String fb_expires = getPref("fb_expires");
                // If only this parse throws, the VK session is already set and the Facebook
                // session stays null.
                long fb_expires_ = fb_expires != null ? Long.valueOf(fb_expires) : -1; // Default
                fbSession = new FacebookSession(getPref("fb_access_token"), fb_expires_);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void putPref(String key, String val) {
        try {
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, val);
                // commit writes to storage before returning.
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void removePref(String key) {
        try {
            // Throws if prefs is unset; the error is only printed.
            if (prefs.contains(key)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void postToVk(ShareContent content) {
        try {
            // A null vkSession from a failed restore throws here and the post is dropped.
            if (vkSession.isLoggedIn()) {
                vkSession.post(content);
            } else {
                vkSession.authorize(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void skipPost(ShareContent content) {
        /* No operation */
    }
    
    private void postToFacebook(ShareContent content) {
        try {
            if (fbSession.isLoggedIn()) {
                fbSession.post(content);
            } else {
                fbSession.authorize(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void share(ShareContent content) {
        try {
            if (content.getMessage() != null) {
                // A null message or a type other than 0, 1 or 2 produces no post and no result
                // report.
                switch (content.getType()) {
                    case 0: {
                        postToVk(content);
                        break;
                    }
                    case 1: {
                        postToFacebook(content);
                        break;
                    }
                    case 2: {
                        skipPost(content);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
