/*
 * One queued push for GroupedNotifier, holding its type, its text and its creation time in
 * milliseconds. The time breaks priority ties so that the oldest entry is evicted first.
 */
package stuffs.gcmutils;

public class PendingNotification 
{
	private NotificationType type;
	private String text;
	private long time;
	
	public PendingNotification(NotificationType type, String text)
	{
		this.type = type;
		this.text = text;
		this.time = System.currentTimeMillis();
	}
	
	public NotificationType getType()
	{
		return type;
	}
	
	public String getText()
	{
		return text;
	}
	
	public long getTime()
	{
		return time;
	}
}
