/*
 * Lists the push types, each with a code, a priority and the GCM extra key that carries its text.
 * The code doubles as the notification id and the PendingIntent request code. Priority decides
 * which key wins in onMessage and which entry GroupedNotifier evicts. TOPIC and UNKNOWN have
 * non-positive values, so onMessage never selects them and GroupedNotifier never queues them.
 */
package stuffs.gcmutils;

public enum NotificationType 
{
	TOPIC(-2, -1, "topic"),
	UNKNOWN(-1, 0, "unknown"),
	NEW_ATTACK(901, 5, "attack"),
	STORE_FULL(902, 4, "warehouses"),
	START_PROVINCE_BATTLE(903, 3, "prov_battle"),
	BUILDING_END(904, 3, "built"),
	ROYAL_AFFAIRS(905, 1, "royal_aff"),
	TRAINING_END(906, 1, "units"),
	EXPEDITIONS_WAIT(907, 1, "expedition"),
	EN_GEN(908, 1, "en_gen"),
	NEWS_ALLIANCE(909, 1, "news_alliance"),
	NEW_MESSAGE(910, 1, "message"),
	NEW_REPORT(911, 1, "report"),
	UP_REPUTATION(912, 1, "reputation"),
	NEW_GIFT(913, 1, "present"),
	AWARD_ALLIANCE(914, 1, "reward");

	private int CODE;
	private String KEY;
	private int PRIORITY;
	
	private NotificationType(int code, int priority, String key)
	{
		this.CODE = code;
		this.PRIORITY = priority;
		this.KEY = key;
	}
	
	/**
	 * A linear scan; any unmatched code yields UNKNOWN.
	 */
	public static NotificationType fromCode(int code)
	{
		NotificationType type = UNKNOWN;
		for (NotificationType t : values())
		{
			if (t.getCode() == code)
			{
				type = t;
				break;
			}
		}
		
		return type;
	}
	
	public int getCode()
	{
		return CODE;
	}
	
	public int getPriority()
	{
		return PRIORITY;
	}
	
	public String getKey()
	{
		return KEY;
	}
}
