/*
 * Callback for a VK login result that only logs the received access token or error, both at error
 * level, under the Vkontakte tag.
 */
package app.login.vk;

import android.util.Log;

import com.vk.sdk.api.VKError;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;

class LoginResultListener implements VKCallback<VKAccessToken>
{
    final VkLoginHelper helper;


    LoginResultListener(final VkLoginHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public void onError(VKError error)
    {
        Log.e("Vkontakte", "onActivityResult onError " + error);
    }

    @Override
    public void onResult(VKAccessToken result)
    {
        Log.e("Vkontakte", "onActivityResult onResult " + result);
    }
}
