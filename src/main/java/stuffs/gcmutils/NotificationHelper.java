/*
 * Shows one notification per push type, or a separate one per push for types with negative codes.
 * A type's code serves both as the notification id and as the request code of an activity
 * PendingIntent that marks the type as active. While that marker exists, repeated pushes of some
 * types replace their text with a running count kept in typeCounts. NotificationReceiver cancels
 * the marker on tap or delete, so the next push of that type starts again from 1.
 */
package stuffs.gcmutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import app.expr.eval.ValueList;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper 
{
	/**
	 * Maps each type with positive priority to its current count, starting at 1. TOPIC and
	 * UNKNOWN, the two non-positive types, get no entry, which is what the capacity
	 * values().length - 2 allows for.
	 */
	private static Map typeCounts;
	private static int nextId;
	
	static
	{
		typeCounts = new HashMap(NotificationType.values().length - 2);
		NotificationType[] nt = NotificationType.values();
		for (NotificationType t: nt)
		{
			if (t.getPriority() > 0)
			{
				typeCounts.put(t, 1);
			}
		}
		
		nextId = 0;
	}
	
	private static int incrementCount(NotificationType type)
	{
		// Precondition: type must already be in typeCounts, which holds for the five types
		// buildText passes here.
		typeCounts.put(type, ((Integer)typeCounts.get(type)).intValue() + 1);
		return (Integer)typeCounts.get(type);
	}
	
	private static String buildText(NotificationType type, boolean firstPush)
	{
		String result = null;
		try
		{
			// A first push resets the count to 1 and returns null, so the caller keeps the
			// original text. Later pushes of the five listed types get counter text; for example,
			// a second message while the first is still shown reads "New messages: 2". Other types
			// return null and keep their text.
			if (firstPush)
			{
				typeCounts.put(type, 1);
			}
			else
			{
				if (type == NotificationType.NEW_MESSAGE) {
					result = "New messages: " + incrementCount(type);
				} else if (type == NotificationType.NEW_REPORT) {
					result = "New reports: " + incrementCount(type);
				} else if (type == NotificationType.NEW_ATTACK) {
					result = "New attacks: " + incrementCount(type);
				} else if (type == NotificationType.BUILDING_END) {
					result = "Buildings completed: " + incrementCount(type);
				} else if (type == NotificationType.EXPEDITIONS_WAIT) {
					result = "Expeditions waiting: " + incrementCount(type);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		return result;
	}
	
    @SuppressWarnings("rawtypes")
	public static void showNotification(Context context, Class activity, int iconResId, String title, ValueList args) 
    {
    	try
    	{
	    	String text = args.getStringValue(0);
	    	String titleSpec = null;
	    	
	    	NotificationType type = NotificationType.UNKNOWN;
	    	// Argument 0 is the text, argument 1 an optional type code (fromCode maps unmatched
	    	// codes to UNKNOWN), and argument 2 an optional title override.
	    	if (args.size() > 1)
	    	{
	    		type = NotificationType.fromCode(args.getIntValue(1));
	        	
	        	if (args.size() > 2)
	        		titleSpec = args.getStringValue(2);
	    	}
	    	
	    	showNotification(context, activity, iconResId, title, titleSpec, text, type);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    @SuppressWarnings("rawtypes")
	public static void showNotification(Context context, Class activity, int iconResId, String title, String titleSpec, String text, NotificationType type) 
    {
    	try
    	{
	        long when = System.currentTimeMillis();
	 
	        final NotificationManager notificationManager = (NotificationManager) 
	       		context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        if (type != NotificationType.UNKNOWN)
	        {
		        if (isNotificationActive(context, activity, type))
		        {
		        	String txt = buildText(type, false);
		        	if (txt != null) 
		        	{
		        		Log.e("MESSAGE", "==> " + txt);
		        		text = txt;
		        	}
		        }
		        else
		        {
		        	buildText(type, true);
		        	Log.e("MESSAGE", "==> " + text);
		        }
	        }
	        else
	        	Log.e("TYPE UNKNOWN", "==> " + text);
	        	
	        final Notification notification = new Notification(iconResId, text, when);
	        // A non-null titleSpec, such as the GCM topic, replaces the title passed in.
	        if (titleSpec != null)
	        	title = titleSpec;
	     
	        Intent notificationIntent = new Intent(context, activity);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // FLAG_UPDATE_CURRENT creates or refreshes the marker that isNotificationActive checks
	        // on the next push of this type.
	        PendingIntent intent = PendingIntent.getActivity(context, type.getCode(), notificationIntent, 
	        		PendingIntent.FLAG_UPDATE_CURRENT);

	        notification.setLatestEventInfo(context, title, text, intent); 
	        
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	     
	        Intent deleteIntent = new Intent(context, NotificationReceiver.class);
	        deleteIntent.putExtra("type", type.getCode());
	        deleteIntent.setAction("delete");
	        notification.deleteIntent = PendingIntent.getBroadcast(context, type.getCode(), deleteIntent, 0);

	        Intent contentIntent = new Intent(context, NotificationReceiver.class);
	        contentIntent.putExtra("type", type.getCode());
	        contentIntent.setAction("start_twwk");
	        // This content intent overwrites the activity intent set by setLatestEventInfo, so a
	        // tap runs NotificationReceiver, which cancels the marker and then starts the
	        // activity.
	        notification.contentIntent = PendingIntent.getBroadcast(context, type.getCode(), contentIntent, 0);
	        
	        // UNKNOWN (code -1) gets a fresh id from nextId each time, so those pushes never
	        // replace each other. Known types reuse their code as the id, so a second NEW_ATTACK
	        // replaces the first.
	        if (type.getCode() < 0)
	        	notificationManager.notify(nextId++, notification);
	        else
	        	notificationManager.notify(type.getCode(), notification);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
	@SuppressWarnings("rawtypes")
	private static boolean isNotificationActive(Context context, Class activityClass, NotificationType type)  
	{	
		boolean result = false;
		try
		{
			Intent notificationIntent = new Intent(context, activityClass);
	        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this call only
	        // tests whether one exists.
	        PendingIntent test = PendingIntent.getActivity(context, type.getCode(), notificationIntent, 
	        		PendingIntent.FLAG_NO_CREATE);
	        result =  (test != null); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
