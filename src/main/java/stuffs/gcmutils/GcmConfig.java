/*
 * Reads the GCM sender id from KeyProvider once, when the class is first loaded.
 */
package stuffs.gcmutils;

import stuffs.keys.KeyProvider;

public class GcmConfig 
{
	public static final String senderId = KeyProvider.get().getSenderId();
}
