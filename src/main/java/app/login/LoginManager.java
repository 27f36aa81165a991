/*
 * Entry point for social login: init creates the VK helper from the Application, attachActivity
 * records the activity and result listener and passes the activity on to the helper, and
 * onActivityResult forwards activity results to that helper. Calls can be chained because each
 * setter returns this instance. init must run before attachActivity for the helper to receive the
 * activity, since attachActivity skips the helper while it is still null.
 */
package app.login;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.login.scope.LoginScopes;
import app.login.vk.VkLoginHelper;

public class LoginManager
{
    private LoginScopes permissions;
    private LoginListener loginListener;

    private VkLoginHelper vkHelper;

    private Activity activity;
    private Application application;
    /**
     * @param activity to login
     */
    public LoginManager attachActivity(Activity activity, LoginListener loginListener)
    {
        this.activity = activity;
        this.loginListener = loginListener;
        if(vkHelper != null)
        {
            vkHelper.setActivity(activity);
        }
        return this;
    }

    public LoginManager setApplication(Application application)
    {
        this.application = application;
        return this;
    }

    /**
     * @param requestCode same as in onActivityResult
     * @param resultCode same as in onActivityResult
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // False when init has not been called yet; otherwise the helper's answer.
        return  (vkHelper != null && vkHelper.onActivityResult(requestCode, resultCode, data));
    }

    /**
     * @param application the application running
     * @return this instance
     */
    public LoginManager init(Application application)
    {
        // Each call builds a new helper, which starts another token tracker and initializes the
        // SDK again.
        vkHelper = new VkLoginHelper(application);
        return this;
    }

}
