/*
 * Exercises three file caches keyed by a name and a version byte. SignedFileCache must keep its
 * entries through reopening, replacement and compaction, while RollingCache and ShardedCache
 * spread writes over shards. Each test calls GameSetup.start first and uses its own cache name, so
 * their files do not overlap.
 */
package Platform.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.game.GameSetup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignedFileCacheTest {

	@Test
	public void entriesSurviveReopeningReplacingAndCompaction() throws Exception {
		GameSetup.start();
		SignedFileCache cache = new SignedFileCache("T1", (byte) 3);
		cache.put("a", bytes(10, 1));
		cache.put("b", bytes(20, 2));
		cache.put("a", bytes(30, 3));
		assertArrayEquals(bytes(30, 3), cache.get("a"));
		assertNull(cache.get("c"));

		// The signature log is replayed: the later "a" wins; the data file still holds the first.
		SignedFileCache reopened = new SignedFileCache("T1", (byte) 3);
		assertArrayEquals(bytes(30, 3), reopened.get("a"));
		assertArrayEquals(bytes(20, 2), reopened.get("b"));
		assertEquals(2, reopened.getEntryCount());
		// The total counts every byte in the data file, not just live values: 10 + 20 + 30 = 60,
		// although only two keys are live.
		assertEquals(60, reopened.getTotalSize());
		String[] keys = reopened.getKeys();
		Arrays.sort(keys);
		assertArrayEquals(new String[] { "a", "b" }, keys);

		// Over 5 KB of replaced bytes compacts the files to the live entries, which read the same.
		for (int i = 0; i < 4; i++) {
			// Each put replaces the previous 2000-byte value of big, adding to the dead bytes.
			reopened.put("big", bytes(2000, i));
		}
		assertArrayEquals(bytes(2000, 3), reopened.get("big"));
		assertArrayEquals(bytes(20, 2), reopened.get("b"));
		SignedFileCache compacted = new SignedFileCache("T1", (byte) 3);
		assertEquals(3, compacted.getEntryCount());
		// After the fourth put the dead bytes come to 10 + 3 × 2000 = 6010, and compaction keeps
		// only big, a and b: 2000 + 30 + 20 = 2050.
		assertEquals(2050, compacted.getTotalSize());
		assertArrayEquals(bytes(2000, 3), compacted.get("big"));
		assertArrayEquals(bytes(30, 3), compacted.get("a"));

		// Another version is another cache.
		assertNull(new SignedFileCache("T1", (byte) 4).get("a"));
	}

	@Test
	public void theRollingCacheDropsTheOldestShard() throws Exception {
		GameSetup.start();
		RollingCache cache = new RollingCache("T2", (byte) 3);
		// Five shards of a little over 30000 bytes each: the sixth round clears the first shard.
		for (int i = 0; i < 6 * 4; i++) {
			// Entry i holds 8000 bytes of value i. k0 to k3 fill the first shard and k16 to k19
			// the fifth, then k20 to k23 wrap back into the first, clearing k0 to k3 while k4
			// onward stay.
			cache.put("k" + i, bytes(8000, i));
		}
		assertNull(cache.get("k0"));
		assertArrayEquals(bytes(8000, 4), cache.get("k4"));
		assertArrayEquals(bytes(8000, 23), cache.get("k23"));
	}

	@Test
	public void theShardedCacheReturnsTheLatestValueAfterTheRoundRobinWraps() throws Exception {
		GameSetup.start();
		ShardedCache cache = new ShardedCache("T3", (byte) 3);
		cache.put("a", bytes(10, 1));
		// The second put of a lands in a different shard from the first, leaving a stale copy
		// behind.
		cache.put("a", bytes(10, 2));
		// Four other writes bring the round robin back to the shard holding the first "a".
		for (int i = 0; i < 4; i++) {
			cache.put("k" + i, bytes(10, 9));
		}
		// The newer value, filled with 2, must win over the stale copy, filled with 1, in the
		// shard just rewritten.
		assertArrayEquals(bytes(10, 2), cache.get("a"));
	}

	/**
	 * fill is cast to byte, so 300 would fill with 44; the tests only use 1 to 23.
	 */
	private static byte[] bytes(int length, int fill) {
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) fill);
		return b;
	}
}
