package app.login.vk;

import android.util.Log;

import com.vk.sdk.api.b_2;
import com.vk.sdk.f_2;
import com.vk.sdk.h_2;

class LoginResultListener implements h_2<f_2>
{
    final VkLoginHelper helper;


    LoginResultListener(final VkLoginHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public void a(b_2 error)
    {
        // Both outcomes are only logged at error level; nothing is passed back to the helper.
        Log.e("Vkontakte", "onActivityResult onError " + error);
    }

    @Override
    public void a(f_2 result)
    {
        Log.e("Vkontakte", "onActivityResult onResult " + result);
    }
}
