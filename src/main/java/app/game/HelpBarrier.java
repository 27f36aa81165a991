/*
 * Queues help tips and shows one at a time as a dimmed screen with an easing highlight box, edge
 * arrows and the tip's view. enqueue only appends; onDismissed, currentId and
 * replaceContentIfCurrent promote the next request, and setTarget gives it a rectangle. draw eases
 * the drawn box toward that target each frame, while onTap and cancel notify the request's
 * content, listener and callback and advance the queue.
 */
package app.game;

import Platform.Browser.C_Canvas;
import Platform.Images.DecodedImage;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.IntValue;
import app.format.SimpleFormat;
import app.layout.FloatBoxSize;
import app.layout.SizeRule;
import app.proto.ChannelSet;
import app.proto.ScriptBlock;
import app.resourcecache.ResourceCache;
import app.ui.widget2.PGroup;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class HelpBarrier {

	public static final SimpleFormat fullStyle = new SimpleFormat(false, false, false, 0xffff, (byte) 0, (byte) 0);
	public static final SimpleFormat mediumStyle = new SimpleFormat(false, false, false, 0x0fff, (byte) 0, (byte) 0);
	public static final SimpleFormat smallStyle = new SimpleFormat(false, false, false, 0x00ff, (byte) 0, (byte) 0);

	/**
	 * A tip with no target and a non-EMPTY id closes on a tap only after this many milliseconds
	 * since promotion.
	 */
	private static long timeoutMillis = 3000;
	public static final HelpBarrier instance = new HelpBarrier();

	private long startTime = System.currentTimeMillis();
	private boolean hasTarget = false;
	private int targetLeft;
	private int targetTop;
	private int targetRight;
	private int targetBottom;
	/**
	 * The drawn box starts larger than any screen, so the first tip shrinks in from outside.
	 */
	private float curLeft = 0, curTop = 0, curRight = 100000, curBottom = 100000;
	HelpCallback callback = null;
	/**
	 * This is copied from each promoted request and kept once the queue empties; draw then
	 * collapses the box toward its centre and hides the arrows.
	 */
	boolean locked = false;

	SizeRule arrowImage = new FloatBoxSize("!info.png", 0.01f, 0.01f, 0.99f, 0.99f);

	/*******************************************
	 * QUEUE
	 *******************************************/
	ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
	HelpRequest current = null;

	/**
	 * Sends ACTION_ALL, the step this code runs before reading a widget's size.
	 */
	private void notifyCurrentState() {
		if (current != null) {
			current.view.handleEvent(new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null));
		}
	}

	/**
	 * Parks the target as a zero-height strip at y=-150, so the box eases off the top until
	 * setTarget is called; locked keeps its value when the queue is empty.
	 */
	public void onDismissed() {
		current = (HelpRequest) queue.poll();
		if (current != null) {
			locked = current.locking;
			notifyCurrentState();
			targetLeft = 0;
			targetTop = -150;
			targetRight = C_Canvas.screenSize.x;
			targetBottom = -150;
			callback = null;
			GameMain.stateCode = 6578;
			GameMain.instance.endBusy();
		}
		startTime = System.currentTimeMillis();
		hasTarget = false;
	}

	/**
	 * If the tip is EMPTY or targeted, ChannelSet or ScriptBlock content gets a click when the id
	 * is EMPTY or the tap lies strictly inside the target; any other tap on such content is
	 * ignored. E.g. target (10,20,100,50) spans x 10..110 and y 20..70, so (50,40) hits and
	 * (10,40) misses.
	 */
	public void onTap(float screenX, float screenY) {
		if (current == null)
			return;
		// The callback fires on any tap, even one that then does not advance the queue.
		if (callback != null) {
			callback.onDismissed();
			callback = null;
		}
		boolean dismiss = true;
		if (current.id == ActionCodes.ACTION_EMPTY || hasTarget) {
			dismiss = false;
		}
		boolean dontDismiss = false;
		if (!dismiss && (current.content instanceof ChannelSet || current.content instanceof ScriptBlock)) {
			if (current.id == ActionCodes.ACTION_EMPTY || targetLeft < screenX && screenX < targetRight && targetTop < screenY && screenY < targetBottom) {
				((EventListener) current.content).handleEvent(new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_MOS, ActionCodes.ACTION_MCLICK, ActionCodes.BOOL_TRUE_1));
			} else {
				dontDismiss = true;
			}
		}
		if (dismiss) {
			if (System.currentTimeMillis() - startTime > timeoutMillis) {
				cancel();
				locked = false;
				onDismissed();
			}
		} else if (!dontDismiss) {
			// Unlike cancel, the listener only hears taps inside the target.
			if (current.listener != null) {
				if (targetLeft < screenX && screenX < targetRight && targetTop < screenY && screenY < targetBottom) {
					current.listener.handleEvent(new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_MOS, ActionCodes.ACTION_MCLICK, ActionCodes.BOOL_TRUE_1));
				}
			}
			onDismissed();
		}
	}

	public void setTarget(int left, int top, int width, int height) {
		setTargetWithCallback(left, top, width, height, null);
	}

	/**
	 * Sets hasTarget, which stops untargeted dismissal in onTap, and restarts startTime.
	 */
	public void setTargetWithCallback(int left, int top, int width, int height, HelpCallback callback) {
		this.targetLeft = left;
		this.targetTop = top;
		this.targetRight = left + width;
		this.targetBottom = top + height;
		this.callback = callback;
		this.startTime = System.currentTimeMillis();
		this.hasTarget = true;
	}

	public void enqueue(int id, PGroup view, Object content, ValueList data, ChannelSet listener, boolean locking) {

		Log.v("HelpBarrier", "id= " + id + " text=" + false + " scr=" + content + " data=" + data + " scrAddthional=" + listener + " locking=" + locking);
		queue.add(new HelpRequest(id, view, content, data, listener, locking));
	}

	void draw(ClipCanvas screen) {
		notifyCurrentState();
		if (current != null) {
			// Halves the gap each frame: curLeft 0 moving toward 100 gives 50, 75, 87.5.
			curLeft = (curLeft + targetLeft) / 2f;
			curTop = (curTop + targetTop) / 2f;
			curRight = (curRight + targetRight) / 2f;
			curBottom = (curBottom + targetBottom) / 2f;
		} else {
			if (locked) {
				float midX = (curLeft + curRight) / 2;
				float midY = (curTop + curBottom) / 2;
				curLeft = (curLeft + midX) / 2f;
				curTop = (curTop + midY) / 2f;
				curRight = (midX + curRight) / 2f;
				curBottom = (curBottom + midY) / 2f;
			} else {
				curLeft = curLeft / 2f;
				curTop = curTop / 2f;
				curRight = (curRight + C_Canvas.screenSize.x) / 2f;
				curBottom = (curBottom + C_Canvas.screenSize.y) / 2f;
			}

			// Skips drawing once the box has opened to near the top-left and past the screen
			// centre.
			if (curLeft < 3 && curTop < 3 && curRight > C_Canvas.screenSize.x / 2 && curBottom > C_Canvas.screenSize.y / 2) {
				return;
			}
		}
		int left = (int) curLeft;
		int right = (int) curRight;
		int top = (int) curTop;
		int bottom = (int) curBottom;

		// draw translucent boxes around the target rectangle
		screen.setAlpha(153);
		screen.setColor(0x000000);
		// Four bands around the box leave the box itself undimmed.
		screen.fillRectOffset(0, 0, screen.getViewWidth(), top);
		screen.fillRectOffset(0, top, left, bottom - top);
		screen.fillRectOffset(right, top, screen.getViewWidth() - right, bottom - top);
		screen.fillRectOffset(0, bottom, screen.getViewWidth(), screen.getViewHeight() - bottom);
		screen.setAlpha(0xff);

		screen.drawElementAt(arrowImage, left, top, right - left, bottom - top);

		DecodedImage image = ResourceCache.instance.getImage("!arrow.png", false);
		if (image != null) {
			// draw marching arrows around the target rectangle
			float arrowD = Math.min(C_Canvas.screenSize.x, C_Canvas.screenSize.y) / 20f;
			float arrowJ = image.getY() * arrowD / (image.getX() + 1);
			// The period is about 628 ms, and the modulus spans 100000 periods, so wrapping causes
			// no jump.
			float wiggle = 0.5f * arrowD * (float) Math.sin((System.currentTimeMillis() % 62831800L) / 100.0);

			 // Each quad sits outside the midpoint of one edge, and the corner order turns the
			 // image for each side.
			 if (current != null || !locked) {
				float tmpX, tmpY;
				tmpX = curLeft + wiggle;
				tmpY = ((curTop + curBottom) / 2f);
				screen.drawStringFloat("!arrow.png", image, tmpX - arrowD, tmpY - 0.5f * arrowJ, tmpX, tmpY - 0.5f * arrowJ, tmpX - arrowD, tmpY + 0.5f * arrowJ, tmpX, tmpY + 0.5f * arrowJ);
				tmpX = curRight - wiggle;
				tmpY = ((curTop + curBottom) / 2f);
				screen.drawStringFloat("!arrow.png", image, tmpX + arrowD, tmpY + 0.5f * arrowJ, tmpX, tmpY + 0.5f * arrowJ, tmpX + arrowD, tmpY - 0.5f * arrowJ, tmpX, tmpY - 0.5f * arrowJ);
				tmpX = ((curLeft + curRight) / 2f);
				tmpY = curTop + wiggle;
				screen.drawStringFloat("!arrow.png", image, tmpX + 0.5f * arrowJ, tmpY - arrowD, tmpX + 0.5f * arrowJ, tmpY, tmpX - 0.5f * arrowJ, tmpY - arrowD, tmpX - 0.5f * arrowJ, tmpY);
				tmpX = ((curLeft + curRight) / 2f);
				tmpY = curBottom - wiggle;
				screen.drawStringFloat("!arrow.png", image, tmpX - 0.5f * arrowJ, tmpY + arrowD, tmpX - 0.5f * arrowJ, tmpY, tmpX + 0.5f * arrowJ, tmpY + arrowD, tmpX + 0.5f * arrowJ, tmpY);
			}
		}

		if (current != null && current.view != null) {
			// center horizontally
			int tmpX = (C_Canvas.screenSize.x - current.view.getWidth()) / 2;
			int tmpY;
			// Centres the view in the larger gap: a height of 1000 and a box at 600..700 put it at
			// (600 - viewHeight)/2.
			if (curTop > C_Canvas.screenSize.y - curBottom) {
				// top half
				tmpY = ((int) curTop - current.view.getHeight()) / 2;
			} else {
				// bottom half
				tmpY = (int) curBottom + ((C_Canvas.screenSize.y - (int) curBottom - current.view.getHeight()) / 2);
			}
			if (current.view.isHorizontalFull() && current.view.isVerticalFull()) {
				tmpX = tmpY = 0;
			}

			screen.translate(tmpX, tmpY);
			try {
				current.view.handleEvent(new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, screen));
			} finally {
				screen.translate(-tmpX, -tmpY);
			}
		}
	}

	/**
	 * Promotes a request if none is current. The result is true for a matching non-EMPTY id
	 * whether or not content was swapped, and ChannelSet or ScriptBlock content is never swapped.
	 */
	public boolean replaceContentIfCurrent(int id, Object object) {
		if (current == null && queue.size() > 0) {
			onDismissed();
		}
		if (current != null && current.id == id && current.content != null && !(current.content instanceof ChannelSet) && !(current.content instanceof ScriptBlock)) {
			current.content = object;
		}
		return current != null && current.id == id && current.id != ActionCodes.ACTION_EMPTY;
	}

	/**
	 * Also promotes a waiting request; -1 means none is current.
	 */
	public int currentId() {
		if (current == null && queue.size() > 0) {
			onDismissed();
		}
		return current == null ? -1 : current.id;
	}

	public ValueList currentData() {
		return current != null ? current.data : null;
	}

	long idleFrames = 0;

	/**
	 * While a non-EMPTY tip keeps its parked -150 target, every 40th call sends an event with the
	 * tip id to Element2.defaultTarget; exceptions are swallowed.
	 */
	public void updateIdleTimer() {
		try {
			if (current != null && current.id != ActionCodes.ACTION_EMPTY && targetTop == -150) {
				++idleFrames;
				if (idleFrames == 40) {
					Element2.defaultTarget.handleEvent(new Element2(ActionCodes.encode("CON"), ActionCodes.encode("OUTDGG"), new IntValue(current.id)));
					idleFrames = 0;
				}
				if (idleFrames > 42) {
					idleFrames = 42;
				}
			} else {
				idleFrames = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isActive() {
		return current != null;
	}

	/**
	 * ACTION_EMPTY tips are active but not blocking.
	 */
	public boolean isBlocking() {
		return current != null && current.id != ActionCodes.ACTION_EMPTY;
	}

	/**
	 * Drops everything without notifying callback, content or listener.
	 */
	public void reset() {
		current = null;
		queue.clear();
		locked = false;
		GameMain.instance.endBusy();
	}

	/**
	 * remove current tip without dismissing
	 */
	public void cancel() {
		// Notifies as a tap would but keeps current; call onDismissed to advance.
		if (current != null) {
			if (callback != null) {
				callback.onDismissed();
				callback = null;
			}
			if (current.content instanceof ChannelSet || current.content instanceof ScriptBlock) {
				((EventListener) current.content).handleEvent(new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_MOS, ActionCodes.ACTION_MCLICK, ActionCodes.BOOL_TRUE_1));
			}
			if (current.listener != null) {
				current.listener.handleEvent(new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_MOS, ActionCodes.ACTION_MCLICK, ActionCodes.BOOL_TRUE_1));
			}
		}
	}

	public float getTargetTop() {
		return targetTop;
	}

	public float getTargetBottom() {
		return targetBottom;
	}
}
