/*
 * Handles the result of a VK friends request: on success it reads response.items, removes the
 * online field from each friend object and collects each object as its JSON text. Errors and
 * failed attempts are only logged under one tag.
 */
package app.login.vk;

import android.util.Log;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

class FriendsListener extends VKRequest.VKRequestListener
{
    final VkLoginHelper helper;

    FriendsListener(final VkLoginHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public void onError(VKError error)
    {
        Log.e("requestFriendsListener", "error " + error.toString());
    }

    @Override
    public void attemptFailed(VKRequest request, int attemptsUsed, int attemptsLeft)
    {
        Log.e("requestFriendsListener", "attemptFailed");
    }

    @Override
    public void onComplete(VKResponse response)
    {
        try
        {
            // Any JSON lookup that fails in this block lands in the catch below, where it is
            // printed and swallowed rather than thrown to the SDK.
            JSONObject objFrag = response.json.getJSONObject("response");
            if (objFrag != null)
            {
                JSONArray ary = objFrag.getJSONArray("items");
                if (ary != null)
                {
                    Vector vec = new Vector();
                    for (int i = 0; i < ary.length(); i++)
                    {
                        JSONObject item = ary.getJSONObject(i);
                        // Removing online changes the parsed object itself, so the text added
                        // below lacks that field.
                        if (item.has("online"))
                        {
                            item.remove("online");
                        }
                        if (item != null)
                        {
                            vec.add(item.toString());
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
