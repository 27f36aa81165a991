package app.login.vk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.vk.sdk.api.f_2;
import com.vk.sdk.g_2;
import com.vk.sdk.j;

public class VkLoginHelper
{
    /**
     * Permission names sent to VK; a string not in VK's scope list may be rejected.
     */
    private static final String[] scopes = new String[]{
            "friends",
            "groups"
    };

    private final String logTag = "Vkontakte";

    private final Application application;
    private Activity activity;

    private g_2 sessionListener;


    public VkLoginHelper(final Application application)
    {
        this.application = application;

        // Created before b() is called on it, so the listener exists when it is first used.
        sessionListener = new SessionListener(this, application);

        sessionListener.b();
        j.a(application);
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each result gets a new LoginResultListener, which only logs the outcome.
        return j.a(requestCode, resultCode, data, new LoginResultListener(this));
    }

    /**
     * Created once per helper and reused for every friends request, so it must hold no per-request
     * state.
     */
    f_2 friendsListener = new FriendsListener(this);

    f_2 myIdListener = new MyIdListener(this);

}
