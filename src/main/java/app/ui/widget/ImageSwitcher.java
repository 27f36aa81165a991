/*
 * Shows a content widget and, on a click, opens a popup of vertically stacked frame images. A
 * click inside the popup picks a frame by its height band, passes a click to that frame's tooltip,
 * makes its image the popup background and closes the popup. getSwitcher builds the popup lazily.
 * Its size and place come from values set during layout and paint, so both must run before a click
 * for it to get a non-zero size.
 */
package app.ui.widget;

import static app.event.ActionCodes.*;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.expr.eval.PropertyMap;
import app.format.Style;
import app.layout.BlankSize;
import app.proto.ChannelSet;
import app.proto.MessageCommand;
import app.resourcecache.ResourceCache;
import app.serial.AlignedWidget;
import app.serial.ObjectSerializer;
import app.serial.Widget;
import app.stream.RectData;
import app.ui.widget2.MarkupPage;
import app.ui.widget2.PGroup;
import app.view.BackgroundWindow;
import Platform.Images.DecodedImage;
import java.io.IOException;

public class ImageSwitcher extends AlignedWidget {
	Widget content;
	float scale = 1;
	float spacing = 0;
	boolean alignRight = true;

	public ImageSwitcher(Style fmt) {
		super(fmt);
	}

	/**
	 * imageWidth 1 is a sentinel meaning the frame-0 image size has not been read yet.
	 */
	int index = 0, imageWidth = 1, imageHeight = 1, scaledWidth, targetWidth, labelX, labelY;

	SwitcherFrame[] frames = new SwitcherFrame[] {
			new SwitcherFrame("!Style/CoinChip/switcher0.png", null, new PGroup()),
			new SwitcherFrame("!Style/CoinChip/switcher1.png", null, new PGroup()) };
	BackgroundWindow switcher = null;

	private BackgroundWindow getSwitcher() {
		if (this.switcher == null) {
			this.switcher = new BackgroundWindow();
			if (frames == null || frames.length == 0) {
				switcher.setSmileyOverride(new MarkupPage());
				return switcher;
			}
			this.switcher.background = new RectData(new BlankSize(frames[index].imageName), 0, 0, 0, 0);

			switcher.mode = 1;
			switcher.setSmileyOverride(new MarkupPage() {
				@Override
				public void handleEvent(Element2 e1) {
					super.handleEvent(e1);
					if (e1.type == ACTION_MCLICK) {
						// the frames are stacked vertically, pick the one under the click
						int cy = e1.getAvailableHeight();

						// Divides the popup height into equal bands per frame; with fewer than one
						// pixel per frame the current index is kept.
						int band = targetWidth / frames.length;
						if (band > 0) {
							// Example: targetWidth 600 with two frames gives 300 px bands, so a
							// click at height 450 selects frame 1.
							index = cy / band;
						}
						if (index >= frames.length) {
							index = frames.length - 1;
						}
						if (index < 0) {
							index = 0;
						}
						if (frames[index].tooltip != null) {
							frames[index].tooltip
									.handleEvent(new Element2(ACTION_UNDERSCORE_ALL, ACTION_MCLICK, null));
						}
						switcher.background = new RectData(new BlankSize(frames[index].imageName), 0, 0, 0, 0);
						Element2.defaultView
								.handleEvent(new MessageCommand('g', ACTION_UNDERSCORE_ALL, ACTION_CLOSE, null));
					}
					for (int i = 0; i < frames.length; i++) {
						if (frames[i].graphic != null) {
							// Each frame graphic is drawn in its own equal slice of the popup
							// height, with screenWidth set to targetWidth and restored in finally
							// even if it throws.
							int nx = left2, ny = top2 + i * switcher.height4 / frames.length;
							e1.setPosition(nx, ny);
							int x1 = 0;
							if (e1.view != null) {
								x1 = e1.view.screenWidth;
								e1.view.screenWidth = targetWidth;
							}
							try {
								frames[i].graphic.handleEvent(e1);
							} finally {
								if (e1.view != null) {
									e1.view.screenWidth = x1;
								}
								e1.setPosition(-nx, -ny);
							}
						}
					}
				}
			});
		}
		return switcher;
	}

	@Override
	public void handleEvent(Element2 e1) {
		super.handleEvent(e1);
		e1.setPosition(left2, top2);
		try {
			content.handleEvent(e1);
		} finally {
			e1.setPosition(-left2, -top2);
		}
		if (e1.type == ACTION_MMOVI) {
			e1.key = INT_TWO;
		} else {
			if (e1.type == ACTION_ST1TMP) {
				PropertyMap f3 = (PropertyMap) e1.value;
				switcher = getSwitcher();
				switcher.handleEvent(e1);
			}
			if (e1.type == ACTION_ALL) {
				width3 = content.getWidth();
				height4 = content.getHeight();
				// For example, a width of 120 with scale 1.5 gives a popup width of 180.
				this.scaledWidth = (int) (this.width3 * scale);
			}
			if (this.frames != null && frames.length != 0) {
				if (e1.type == ACTION_MCLICK) {
					// The popup is sized to scaledWidth by targetWidth and placed at the label
					// position from the last paint before being posted to the default view.
					BackgroundWindow switcher1 = getSwitcher();
					switcher1.setHorizontalPixels(scaledWidth);
					switcher1.setVerticalPixels(targetWidth);
					switcher1.left2 = labelX;
					switcher1.top2 = labelY;
					Element2.defaultView.handleEvent(
							new MessageCommand('g', ACTION_UNDERSCORE_ALL, ACTION_ADDDIL, switcher1));
				} else if (e1.type == ACTION_PAINT) {
					DecodedImage img = ResourceCache.instance.getImage(this.frames[0].imageName, true);
					if (img != null) {
						// Image size is read once; on a zero width the sentinel is restored and
						// the paint returns, so the next paint retries.
						if (imageWidth == 1) {
							imageWidth = img.getX();
							if (imageWidth == 0) {
								android.util.Log.e("!!!!Err!!!!", "img.iW==0 imgName=" + this.frames[0].imageName);
								imageWidth = 1;
								return;
							}
							imageHeight = img.getY();
							// Keeps the image aspect: scaledWidth 200 and a 100 × 300 image give a
							// targetWidth of 600.
							targetWidth = scaledWidth * imageHeight / imageWidth;
						}
						// spacing shifts the popup left by that fraction of (targetWidth −
						// width3); targetWidth 600, width 120 and spacing 0.5 move it 240 left.
						labelX = left2 + e1.getView().getTravelX() - (int) ((targetWidth - width3) * spacing);
						// With alignRight the popup sits just below the widget; otherwise it sits
						// above it by the image height scaled to the widget width.
						if (alignRight) {
							labelY = top2 + e1.getView().getTravelY() + height4;
						} else {
							labelY = top2 + e1.getView().getTravelY()
									- width3 * imageHeight / imageWidth;
						}
					}
				}
			}
		}
	}

	@Override
	public void readFields(VersionedReader c1) throws IOException {
		super.readFields(c1);
		alignRight = c1.readBoolean();
		this.content = ObjectSerializer.read(c1, container);
		// Frames are a count, then per frame an image name, a presence flag with an optional
		// tooltip, and a graphic group.
		frames = new SwitcherFrame[c1.readVarInt()];
		for (int i = 0; i < frames.length; i++) {
			String im = c1.readString();
			ChannelSet tt = null;
			if (c1.readBoolean()) {
				tt = new ChannelSet();
				tt.readFields(c1);
			}
			PGroup gr = new PGroup();
			gr.readFields(c1);
			frames[i] = new SwitcherFrame(im, tt, gr);
		}
		// Streams older than version 68 lack scale and spacing, so the current values (1 and 0 on
		// a new instance) remain.
		if (c1.version >= 68) {
			this.scale = c1.readFloat();
			this.spacing = c1.readFloat();
		}
	}

	@Override
	public void writeFields(VersionedWriter f1) throws IOException {
		super.writeFields(f1);
		f1.writeBoolean(alignRight);
		ObjectSerializer.write(f1, this.content);
		f1.writeVarInt(frames.length);
		for (int i = 0; i < frames.length; i++) {
			SwitcherFrame sf = frames[i];
			f1.writeString(sf.imageName);
			if (sf.tooltip == null) {
				f1.writeBoolean(false);
			} else {
				f1.writeBoolean(true);
				sf.tooltip.writeFields(f1);
			}
			sf.graphic.writeFields(f1);
		}
		if (f1.version >= 68) {
			f1.writeFloat(scale);
			f1.writeFloat(spacing);
		}
	}
}
