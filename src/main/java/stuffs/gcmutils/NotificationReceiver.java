/*
 * Handles taps and dismissals of the notifications built by NotificationHelper and
 * GroupedNotifier. Both actions clear the grouped list and cancel the activity PendingIntent whose
 * request code arrives in the "type" extra, which ends the active state those helpers test for.
 * Only "start_twwk" then opens PolarActivity.
 */
package stuffs.gcmutils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralretro.kings_ru.PolarActivity;

public class NotificationReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
    	try
    	{
    		GroupedNotifier.clearPending();
    		Log.e("NOTIFICATION -", "n-");
    		
	        // -1 matches UNKNOWN's code and is used when no type extra is present.
	        int type = -1;
	        if (intent.getExtras().containsKey("type"))
	        {
	        	type = intent.getExtras().getInt("type");
	        	intent.getExtras().remove("type");
	        }
	        
	        Intent activity = new Intent(context, PolarActivity.class);
	        PendingIntent intent2 = PendingIntent.getActivity(context, type, activity, PendingIntent.FLAG_NO_CREATE);
	        if (intent2 != null)
	        	intent2.cancel();

	        if (intent.getAction().equals("delete"))
	        {
	        	
	        }
	        else if (intent.getAction().equals("start_twwk"))
	        {
		        // NEW_TASK is required when an activity is started from a receiver's context.
		        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(activity);
	        }
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
