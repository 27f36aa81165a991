/*
 * Requests a new GCM registration and records the current app version. The constructor calls run
 * directly, so the work happens synchronously on the caller's thread and not on a new thread.
 */
package stuffs.gcmutils;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import stuffs.keys.KeyProvider;

public class GcmRegisterTask implements Runnable
{
	private Context context;
	
	public GcmRegisterTask(Context context)
	{
		try
		{
			this.context = context;
			run();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() 
	{
		try
		{
			Log.v("REGISTERING NEW", "yep!");
			GCMRegistrar.register(context, KeyProvider.get().getSenderId());
			AppVersionChecker.saveAppVersion(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
