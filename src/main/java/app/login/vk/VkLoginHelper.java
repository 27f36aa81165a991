/*
 * Wraps the VK SDK for one Application: the constructor starts a token tracker that shows toasts
 * on token changes and then initializes the SDK, and onActivityResult hands login results to the
 * SDK with a logging callback.
 */
package app.login.vk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

public class VkLoginHelper
{
    private static final String[] scopes = new String[]{
            "friends",
            "groups"
    };

    private final String logTag = "Vkontakte";

    private final Application application;
    private Activity activity;

    private VKAccessTokenTracker sessionListener;


    public VkLoginHelper(final Application application)
    {
        this.application = application;

        sessionListener = new SessionListener(this, application);

        sessionListener.startTracking();
        VKSdk.initialize(application);
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns whether the SDK handled this request; a fresh callback is made on each call.
        return VKSdk.onActivityResult(requestCode, resultCode, data, new LoginResultListener(this));
    }

    /**
     * Field initializers run before the constructor body, so both listeners exist, each holding
     * this helper, before tracking starts.
     */
    VKRequest.VKRequestListener friendsListener = new FriendsListener(this);

    VKRequest.VKRequestListener myIdListener = new MyIdListener(this);

}
