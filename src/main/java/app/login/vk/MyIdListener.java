/*
 * Handles the result of a VK request whose response is a JSON array, taking its first object on
 * success. Errors and failed attempts are only logged.
 */
package app.login.vk;

import android.util.Log;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONObject;

class MyIdListener extends VKRequest.VKRequestListener
{
    final VkLoginHelper helper;

    MyIdListener(VkLoginHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public void onError(VKError error)
    {
        Log.e("requestMyIdListener", "error " + error.toString());
    }

    @Override
    public void attemptFailed(final VKRequest request, int attemptsUsed, int attemptsLeft)
    {
        Log.e("requestMyIdListener", "attemptFailed");
    }

    @Override
    public void onComplete(final VKResponse response)
    {
        try
        {
            JSONArray vec = response.json.getJSONArray("response");
            // A missing or empty array skips the read, so getJSONObject(0) is only reached with at
            // least one element; parse failures are printed by the catch.
            if (vec != null && vec.length() >= 1)
            {
                JSONObject objFrag = vec.getJSONObject(0);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
