/*
 * Switches among three child widgets by how many of a list of named resources ResourceCache
 * reports as stored: emptyState before loading, partialState with a progress bar while loading,
 * fullState once all are stored and ready. The first event takes a baseline count. A click, or
 * every item being stored, ends the empty phase, and the static recentItems list, shared by every
 * instance, caps at three the items requested at once while the rest are preloaded.
 */
package app.ui.widget;

import static app.event.ActionCodes.*;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.Style;
import app.game.GameMain;
import app.resourcecache.ResourceCache;
import app.serial.NamedWidget;
import app.serial.ObjectSerializer;
import app.serial.Widget;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LazyLoadGroup extends NamedWidget {
	public static final List recentItems = new ArrayList();
	Widget emptyState;
	Widget partialState;
	ProgressBar scrollHelper = new ProgressBar();
	Widget fullState;
	float ratio;
	List itemNames = new ArrayList();
	private boolean initialized = false;
	private boolean allLoaded = false;
	private boolean ready = false;
	int loadedCount = 0;
	int totalCount = 0;
	int mode;
	public static long lastSwitchTime = 0;

	public LazyLoadGroup(Style f1) {
		super(f1);
	}

	/**
	 * Recounts loadedCount from scratch over itemNames.
	 */
	private void getSmileyOverride() {
		this.loadedCount = 0;
		for (int i1 = 0; i1 < itemNames.size(); i1++) {
			boolean b1 = ResourceCache.checkStored((String) itemNames.get(i1), false);
			if (b1) {
				this.loadedCount++;
			}
		}
	}

	@Override
	public void handleEvent(Element2 event) {
		if (!initialized) {
			initialized = true;
			getSmileyOverride();

			// totalCount is the baseline the progress bar measures from; an empty itemNames counts
			// as fully loaded.
			totalCount = this.loadedCount;
			if (this.totalCount == this.itemNames.size()) {
				allLoaded = true;
				this.ready = true;
			} else {
				allLoaded = false;
				this.ready = false;
			}
		}
		// Clicks skip the superclass and the children here; they are handled further down.
		if (event.type != ACTION_MCLICK) {
			super.handleEvent(event);
		}
		if (event.type == ACTION_PAINT || event.type == ACTION_ALL) {
			if (!allLoaded) {
				boolean allReady = true;
				for (int i = 0; i < itemNames.size(); i++) {

					String nm = (String) itemNames.get(i);
					boolean ready = ResourceCache.checkStored(nm, false);
					if (!ready) {
						allReady = false;
						break;
					}
				}

				if (allReady) {
					allLoaded = true;
				}
			} else {
				this.loadedCount = 0;
				// Items that are now stored leave the shared recent list, freeing slots for
				// others.
				for (int L = recentItems.size() - 1; L >= 0; L--) {
					if (ResourceCache.checkStored((String) recentItems.get(L), true)) {
						recentItems.remove(L);
					}
				}
				// at most three items are loaded at once, the rest are queued for preloading
				for (int i1 = 0; i1 < itemNames.size(); i1++) {

					// The second argument is true only while fewer than three recent slots are
					// taken.
					boolean b1 = ResourceCache.checkStored((String) itemNames.get(i1), recentItems.size() < 3);
					if (b1) {
						this.loadedCount++;
					} else {
						if (recentItems.size() < 3) {
							recentItems.add(itemNames.get(i1));
						} else {
							ResourceCache.preload((String) itemNames.get(i1));
						}
					}
				}
				if (loadedCount < itemNames.size()) {
					// Within 300 ms of a fully loaded group being clicked, this group drops back
					// to its empty phase.
					if (System.currentTimeMillis() - lastSwitchTime < 300) {
						allLoaded = false;
						this.ready = false;
					}
					scrollHelper.bouncing = false;
					// Progress counts only items loaded since the baseline: 10 items, 4 at
					// baseline and 7 now give 3 of 6.
					scrollHelper.progress = this.loadedCount - this.totalCount;
					scrollHelper.duration = this.itemNames.size() - this.totalCount;

				} else if (this.ready == false) {
					if (event.type == ACTION_ALL) {
						// On layout once all are stored, ready is set and the group sends itself a
						// change event under its own nameCode.
						ready = true;
						this.handleEvent(
								new Element2(nameCode, ActionCodes.ACTION_CHANG, null));
					}
					GameMain.stateCode = 232468;
				}

			}

		}
		if (event.type != ACTION_MCLICK) {
			if (!allLoaded) {
				emptyState.handleEvent(event);
			} else {
				if (this.loadedCount >= itemNames.size() && this.ready) {
					fullState.handleEvent(event);
				} else {
					partialState.handleEvent(event);
					scrollHelper.handleEvent(event);
				}
			}
		}
		if (event.type == ACTION_ALL) {
			if (!allLoaded) {
				width3 = emptyState.getWidth();
				height4 = emptyState.getHeight();
			} else if (loadedCount < itemNames.size()) {
				width3 = partialState.getWidth();
				height4 = partialState.getHeight();
				// The bar is placed at ratio of the free height: height 100, bar 20 and ratio 0.5
				// put it at 40.
				scrollHelper.top2 = (int) ((height4 - scrollHelper.getHeight()) * ratio);
			} else {
				width3 = fullState.getWidth();
				height4 = fullState.getHeight();
			}
		}

		if (event.type == ACTION_MMOVI) {
			event.key = INT_TWO;
		} else if (event.type == ACTION_MCLICK) {

			if (!allLoaded) {
				// A click in the empty phase takes a new baseline and starts loading.
				getSmileyOverride();
				totalCount = this.loadedCount;
				this.allLoaded = true;

				GameMain.stateCode = 23468;
			} else {
				// A click on a fully loaded group stamps the shared switch time and goes to the
				// superclass and fullState only.
				if (this.loadedCount == itemNames.size()) {
					LazyLoadGroup.lastSwitchTime = System.currentTimeMillis();
					GameMain.stateCode = 923468;
					super.handleEvent(event);
					fullState.handleEvent(event);
					return;
				}
			}
		}
		if (event.type == ACTION_PAINT) {
			for (int i = 0; i < itemNames.size(); i++) {
				String nm = (String) itemNames.get(i);
				boolean ready = ResourceCache.checkStored(nm, false);
				if (!ready) {
					// Paint shows the name of the first item not yet stored at this widget's
					// corner.
					event.getView().drawString("" + (String) itemNames.get(i), left2, top2);
					break;
				}
			}
		}
	}

	@Override
	public void readFields(VersionedReader c1) throws IOException {
		super.readFields(c1);
		// Each child widget is preceded by a varint font index that readOrDefault receives.
		emptyState = ObjectSerializer.readOrDefault(c1, c1.getFont(c1.readVarInt()));
		partialState = ObjectSerializer.readOrDefault(c1, c1.getFont(c1.readVarInt()));
		scrollHelper.readFields(c1);
		this.ratio = c1.readFloat();
		fullState = ObjectSerializer.readOrDefault(c1, c1.getFont(c1.readVarInt()));
		mode = c1.readInt();
		mode = 2;
		// Item names are an int count followed by that many strings.
		final int len1 = c1.readInt();
		itemNames.clear();
		for (int i = 0; i < len1; i++) {
			itemNames.add(c1.readString());
		}
	}

	@Override
	public void writeFields(VersionedWriter c1) throws IOException {
		super.writeFields(c1);
		c1.writeVarInt(c1.addFont(emptyState.container));
		ObjectSerializer.write(c1, emptyState);
		c1.writeVarInt(c1.addFont(partialState.container));
		ObjectSerializer.write(c1, partialState);
		scrollHelper.writeFields(c1);
		c1.writeFloat(ratio);
		c1.writeVarInt(c1.addFont(fullState.container));
		ObjectSerializer.write(c1, fullState);
		c1.writeInt(mode);
		c1.writeInt(itemNames.size());
		for (int i = 0; i < itemNames.size(); i++) {
			c1.writeString((String) itemNames.get(i));
		}
	}
}
