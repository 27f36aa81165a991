package app.ui.widget;

import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.format.Style;
import app.game.GameMain;
import app.resourcecache.ResourceCache;
import app.serial.AlignedWidget;
import Platform.Images.DecodedImage;

import java.io.IOException;

/**
 * Widget that cycles through a numbered series of frame images named by replacing "#" in
 * framePattern with the frame index.
 */
public class FrameAnimator extends AlignedWidget {
	String framePattern;

	String frameNameCache[];

	int frameCount = 21;

	long startOffset = 0;

	long frameDuration = 100;

	long loopDelay = 1000;

	int loopStartFrame = 0;

	boolean pendingEvent = false;

	boolean stopAtEnd = false;

	long startTime = 0;

	boolean needsResolve = false;

	public FrameAnimator(Style xc) {
		super(xc);
	}

	/**
	 * Names are cached per frame index; the cache is rebuilt whenever frameCount changes, so frame
	 * must lie in 0..frameCount-1 or the lookup throws.
	 */
	private String formatFrameName(int frame) {
		if (frameNameCache == null || frameNameCache.length != frameCount) {
			frameNameCache = new String[frameCount];
		}
		if (frameNameCache[frame] == null) {
			frameNameCache[frame] = framePattern.replace("#", "" + frame);
		}
		return frameNameCache[frame];
	}

	/**
	 * Example: loopDelay 1000, frameDuration 100, frameCount 21, loopStartFrame 5; at 3600 ms
	 * elapsed frame is 26, which wraps to 5 + (21 % 16) = 10.
	 */
	public int currentFrame(Element2 elm) {
		long time = System.currentTimeMillis() - startTime;

		// if the time is under the delay, show the first frame
		if (time < loopDelay)
			return 0;

		// get the total number of frames that have passed
		long frame = (time - loopDelay) / frameDuration;

		// if the frame is smaller than the loop start frame,
		// show that frame
		if (frame < loopStartFrame)
			return (int) frame;

		// check if the number of frames is greater than the total
		// number of frames
		if (frame >= frameCount) {
			// if it has and the flag is set, fire the event
			if (pendingEvent) {
				// Cleared before firing so the close event is sent only once per animator.
				pendingEvent = false;
				Element2.defaultView.handleEvent(new Element2(
						ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_CLOSE, null));
			}

			// if the stop at end flag is set, just return a final frame
			if (stopAtEnd)
				return frameCount - 1;
		}

		// loop over the frames from the loop start frame to the last frame
		return (int) (loopStartFrame + ((frame - loopStartFrame) % (frameCount - loopStartFrame)));
	}

	@Override
	public void handleEvent(Element2 elm) {
		if (startTime == 0) {
			// startTime is latched on the first event; startOffset shifts the schedule so a
			// positive offset holds frame 0 longer.
			startTime = System.currentTimeMillis() + startOffset;
		}
		super.handleEvent(elm);

		// check that the frames were resolved
		if (needsResolve && ResourceCache.instance.getImage(formatFrameName(0), true) != null) {
			// Once the first frame finally loads, the flag is cleared and the global state code is
			// set so layout can be redone.
			needsResolve = false;
			GameMain.stateCode = 2769;
		}

		if (elm.type == ActionCodes.ACTION_ALL) {
			// get an image to serve as the template for
			// detecting the frame size
			DecodedImage img = ResourceCache.instance.getImage(formatFrameName(0), true);
			if (img != null) {
				if (isHorizontalStart())
					width3 = img.getX();
				else
					width3 = super.alignedWidthOf(elm);

				if (isVerticalStart())
					height4 = img.getY();
				else
					height4 = super.alignedHeightOf(elm);
			} else {
				// The first frame is not loaded yet; this is rechecked on every later event until
				// the image appears.
				needsResolve = true;
			}
		}

		if (elm.type == ActionCodes.ACTION_PAINT) {
			int sx = left2;
			int sy = top2;
			elm.setPosition(sx, sy);
			try {
				ClipCanvas sc = elm.getView();

				// get the resolved name of the current frame
				String rsrc = formatFrameName(currentFrame(elm));

				// draw the frame scaled to fit the area
				sc.drawStringRect(rsrc, ResourceCache.instance.getImage(rsrc, true), 0, 0,
						width3, height4);
			} finally {
				// Undo the translation even if drawing throws, so the caller's coordinate origin
				// is restored.
				elm.setPosition(-sx, -sy);
			}
		}
	}

	@Override
	public void readFields(VersionedReader ir) throws IOException {
		super.readFields(ir);
		framePattern = ir.readString();
		frameCount = ir.readInt();
		startOffset = ir.readLong();
		frameDuration = ir.readLong();
		loopDelay = ir.readLong();
		pendingEvent = ir.readBoolean();
		stopAtEnd = ir.readBoolean();

		// loopStartFrame exists only from format version 75; older data keeps the default of 0.
		if (ir.version >= 75)
			loopStartFrame = ir.readInt();
	}

	@Override
	public void writeFields(VersionedWriter ow) throws IOException {
		super.writeFields(ow);
		ow.writeString(framePattern);
		ow.writeInt(frameCount);
		ow.writeLong(startOffset);
		ow.writeLong(frameDuration);
		ow.writeLong(loopDelay);
		ow.writeBoolean(pendingEvent);
		ow.writeBoolean(stopAtEnd);

		// Must mirror readFields field for field and in the same order, including the version
		// gate.
		if (ow.version >= 75)
			ow.writeInt(loopStartFrame);
	}
}
