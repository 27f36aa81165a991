package app.login.vk;

import android.util.Log;

import com.vk.sdk.api.b_2;
import com.vk.sdk.api.e_2;
import com.vk.sdk.api.f_2;
import com.vk.sdk.api.g_2;

import org.json.JSONArray;
import org.json.JSONObject;

class MyIdListener extends f_2
{
    final VkLoginHelper helper;

    MyIdListener(VkLoginHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public void a(b_2 error)
    {
        Log.e("requestMyIdListener", "error " + error.toString());
    }

    @Override
    public void a(final e_2 request, int attemptsUsed, int attemptsLeft)
    {
        Log.e("requestMyIdListener", "attemptFailed");
    }

    @Override
    public void a(final g_2 response)
    {
        try
        {
            JSONArray vec = response.b.getJSONArray("response");
            // An empty array is skipped. Only the first element is read.
            if (vec != null && vec.length() >= 1)
            {
                JSONObject objFrag = vec.getJSONObject(0);
            }
        } catch (Exception ex)
        {
            // Parse errors are printed and the response is then ignored.
            ex.printStackTrace();
        }
    }
}
