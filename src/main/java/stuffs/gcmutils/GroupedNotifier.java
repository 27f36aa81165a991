/*
 * Keeps up to five recent pushes in a static list and shows them as the lines of one inbox-style
 * notification that always uses id 100500. If no activity PendingIntent with request code 100500
 * exists, the previous grouped notification was opened or dismissed, so the list is cleared before
 * the new push is added. NotificationReceiver also clears the list on tap or delete.
 * enqueuePending decides whether a push enters the list, and only then is the notification rebuilt
 * from the whole list.
 */
package stuffs.gcmutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.ralretro.kings_ru.R;

import java.util.ArrayList;
import java.util.List;

public class GroupedNotifier 
{
	/**
	 * Holds PendingNotification entries in insertion order, never more than five.
	 */
	private static List pending;
	private static int counter;
	
	static
	{
		pending = new ArrayList(5);
		counter = 0;
	}
	
	public static void clearPending()
	{
		pending.clear();
	}
	
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public static void showGroupedNotification(Context context, Class activity, int iconResId, String title, 
			String topic, String text, NotificationType type)
	{
		try
		{
			// Called only for its side effect: it clears the list when no earlier grouped
			// notification is still registered.
			hasActiveNotification(context, activity);
			if (enqueuePending(type, text))
			{	
				final NotificationManager notificationManager = (NotificationManager) 
			       		context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				Intent notificationIntent = new Intent(context, activity);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Creating this PendingIntent with FLAG_UPDATE_CURRENT also registers the marker
				// that hasActiveNotification looks for on the next push.
				PendingIntent intent = PendingIntent.getActivity(context, 100500, notificationIntent, 
		        		PendingIntent.FLAG_UPDATE_CURRENT);
				
				Intent contentIntent = new Intent(context, NotificationReceiver.class);
				contentIntent.putExtra("type", 100500);
				contentIntent.setAction("start_twwk");
				
				Intent deleteIntent = new Intent(context, NotificationReceiver.class);
				deleteIntent.putExtra("type", 100500);
				deleteIntent.setAction("delete");

				// The second setContentIntent replaces the first, so a tap goes to
				// NotificationReceiver, which cancels the marker for 100500 before it starts the
				// activity.
				Notification.Builder cb = new Notification.Builder(context)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(intent)
					.setContentIntent(PendingIntent.getBroadcast(context, 100500, contentIntent, 0))
					.setDeleteIntent(PendingIntent.getBroadcast(context, 100500, deleteIntent, 0));
				
				Notification.InboxStyle inbox = new Notification.InboxStyle();
				inbox.setBigContentTitle(title);
				// Each queued text becomes one inbox line, in insertion order; a replacing entry
				// is appended last.
				for (int i = 0; i < pending.size(); i ++)
				{
					inbox.addLine(((PendingNotification)pending.get(i)).getText());
				}
				
				cb.setStyle(inbox);
				Notification notification = cb.build();
				
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        notification.defaults |= Notification.DEFAULT_SOUND;
		        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				
				notificationManager.notify(100500, notification);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public static boolean hasActiveNotification(Context context, Class activityClass)
	{
		boolean result = false;
		try
		{
			Intent notificationIntent = new Intent(context, activityClass);
	        PendingIntent test = PendingIntent.getActivity(context, 100500, notificationIntent, 
	        		PendingIntent.FLAG_NO_CREATE);
	        result =  (test != null);
	        
	        if (!result)
	        {
	        	clearPending();
	        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	private static boolean enqueuePending(NotificationType type, String text)
	{
		boolean result = false;
		try
		{
			// TOPIC and UNKNOWN have non-positive codes and are never queued, so no grouped
			// notification is shown for them.
			if (type.getCode() <= 0)
				return false;
			
			if (pending.size() < 5)
				result = true;
			
			if (!result)
			{
				// queue full: replace the lowest-priority (then oldest) entry if the new one ranks at least as high as any
				PendingNotification lowest = null;
				int lowestIdx = 0;
				
				for (int i = 0; i < 5; i++)
				{
					PendingNotification p = (PendingNotification) pending.get(i);
					int priority = type.getPriority();
					// result becomes true if the new type's priority is at least that of any
					// queued entry. Example: queued priorities 5,3,1,1,1 and a new priority-1
					// push; 1 >= 1 lets it in, and the oldest of the three priority-1 entries is
					// removed. A push ranked below all five entries is rejected.
					if (priority >= p.getType().getPriority())
						result = true;

					if (lowest == null || (p.getType().getPriority() < lowest.getType().getPriority() ||
							(p.getType().getPriority() == lowest.getType().getPriority() && p.getTime() < lowest.getTime())))
					{
						lowest = p;
						lowestIdx = i;
					}
				}
				
				if (result)
				{
					pending.remove(lowestIdx);
					pending.add(new PendingNotification(type, text));
				}
			}
			else
			{
				pending.add(new PendingNotification(type, text));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
