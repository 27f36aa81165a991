/*
 * Reports VK access token changes to the user: a null new token shows one long toast and any other
 * token shows another, using the Application as context so no activity is needed.
 */
package app.login.vk;

import android.app.Application;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;

class SessionListener extends VKAccessTokenTracker
{
    final VkLoginHelper helper;
    final Application application;

    SessionListener(final VkLoginHelper helper, Application application)
    {
        this.helper = helper;
        this.application = application;
    }
    @Override
    public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken)
    {
        if (newToken == null)
        {
            Toast.makeText(application, "1 AccessToken invalidated", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(application, "2 AccessToken not invalidated", Toast.LENGTH_LONG).show();
        }
    }
}
