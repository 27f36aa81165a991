/*
 * Delivers values to the running game as events on Element2.defaultTarget, waiting briefly for
 * GameMain to report ready. Both methods share the same retry loop and differ only in the action
 * codes and the value type they send.
 */
package stuffs.gcmutils;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.value.BooleanValue;
import app.expr.value.StringValue;
import app.game.GameMain;
import tordania.core.Log2;

public class GameServerSender 
{
	private static int maxAttempts = 5;
	
	public static void sendGcmKey(String key)
	{
		boolean sent = false;
		int attempts = 0;
		
		try
		{
			// At most maxAttempts (5) polls 20 ms apart, so the caller waits about 100 ms at most;
			// if the game is still not ready, the value is dropped without any error.
			while (!sent && attempts < maxAttempts)
			{
				if (GameMain.instance.isReady())
				{
					Element2 tokenMessage = 
							new Element2(ActionCodes.ACTION_GCM, ActionCodes.ACTION_GCMUID, new StringValue(key));
				    
					Element2.defaultTarget.handleEvent(tokenMessage);
				    sent = true;
				}
				else
				{
					Thread.sleep(20);
					attempts ++;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void sendBrowserStatus(boolean status)
	{
		boolean sent = false;
		int attempts = 0;
		
		try
		{
			while (!sent && attempts < maxAttempts)
			{
				Log2.log("Sender", "C_Browser "+ GameMain.instance);
				if (GameMain.instance.isReady())
				{
					Element2 tokenMessage = 
							new Element2(ActionCodes.ACTION_ROLL, ActionCodes.ACTION_ROLL_UP, new BooleanValue(status));
				    
					Element2.defaultTarget.handleEvent(tokenMessage);
				    sent = true;
				}
				else
				{
					Thread.sleep(20);
					attempts ++;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
