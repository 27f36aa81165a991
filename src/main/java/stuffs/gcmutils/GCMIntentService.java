/*
 * Receives GCM callbacks and turns incoming push messages into notifications. register either
 * resends the stored registration id to the game server or starts a new registration, and c
 * forwards a freshly issued id through the same sender. onMessage picks the notification type from
 * the message extras, then shows a grouped notification on API 11 and above and a single
 * notification otherwise.
 */
package stuffs.gcmutils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ralretro.kings_ru.PolarActivity;
import com.ralretro.kings_ru.R;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService
{
	private String title;
	@SuppressWarnings("unused")
    private int iconResId;
	private Class activityClass;

	public GCMIntentService()
	{
		super(GcmConfig.senderId);
	}
	
	public GCMIntentService(Class activity, int iconResId, String title)
	{
		super(GcmConfig.senderId);
		this.activityClass = PolarActivity.class;
		this.iconResId = R.drawable.icon;
		this.title = title;
	}
	
	public static void register(Context context) 
	{
		try 
		{
			GCMRegistrar.a(context);

			GCMRegistrar.b(context);
			final String regId = GCMRegistrar.getRegistrationId(context);
			
			// An empty id means no registration is stored, and a version mismatch forces a new
			// registration after an upgrade because GcmRegisterTask saves the version it
			// registered under.
			if (!regId.equals("") && AppVersionChecker.isSameVersion(context))
			{
				Log.v("SENDING ALREADY REGISTERED", "yep!");
				GameServerSender.sendGcmKey(regId);
			}
			else
			{
				new GcmRegisterTask(context);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) 
	{
		Log.i("GCMIntentService", "Received deleted messages notification");
	}
	
    @Override
    protected void onMessage(Context context, Intent intent) 
    {
        Log.i("GCMIntentService", "Received new message");
        
        String text = null;
        NotificationType type = NotificationType.UNKNOWN;
        
        // Types are tried in declaration order, and the first one with positive priority whose key
        // is present wins, so a message carrying both "attack" and "message" extras is shown as
        // NEW_ATTACK. TOPIC and UNKNOWN fail the priority check and are never picked.
        for (NotificationType t : NotificationType.values())
        {
        	if (t.getPriority() > 0 && intent.getExtras().containsKey(t.getKey()))
        	{
        		text = intent.getExtras().getString(t.getKey());
        		type = t;
        		break;
        	}
        }
        
        if (text != null)
        {
	        String title = null;
	        // The "topic" extra, when present, is passed as the topic argument; NotificationHelper
	        // uses it to replace the fixed title.
	        if (intent.getExtras().containsKey(NotificationType.TOPIC.getKey()))
	        {
	        	title = intent.getExtras().getString(NotificationType.TOPIC.getKey());
	        }
        	
	        try
	        {
	        	if (Build.VERSION.SDK_INT >= 11)
	        		GroupedNotifier.showGroupedNotification(context, PolarActivity.class, R.drawable.icon, "Игра Королей", title, text, type);
	        	else
	        		NotificationHelper.showNotification(context, PolarActivity.class, R.drawable.icon, "Игра Королей", title, text, type);
	        }
	        catch (Exception e)
	        {
	        	// Any exception from the grouped path falls back to the single-notification form,
	        	// so the message is still shown.
	        	NotificationHelper.showNotification(context, PolarActivity.class, R.drawable.icon, "Игра Королей", title, text, type);
	        	e.printStackTrace();
	        }
        }
        else
        {
            Log.v("GCM ERROR", "I DO NOT KNOW THIS KEY: " + intent.toString());
        }
    }
 
    @Override
    protected void b(Context context, String errorId) 
    {
        Log.i("GCMIntentService", "Received error: " + errorId);
    }
 
    @Override
    protected void c(Context context, String registrationId) 
    {
        Log.i("GCMIntentService", "Device registered");
        Log.v("now I have GCM key", "yeah..");
        
        // Hands the new registration id to the game server through the same retrying sender that
        // register uses.
        GameServerSender.sendGcmKey(registrationId);
    }
 
    @Override
    protected void d(Context context, String registrationId) 
    {
        Log.i("GCMIntentService", "Device unregistered");
    }
}
