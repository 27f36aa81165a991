/*
 * Runs a skeletal sprite animation from a project deserialized with the Simple XML Persister.
 * Projects are cached in a static map shared by every instance. Start requests arrive as
 * startAnimType events whose ValueList is built by createAnimation. applyState either switches the
 * timeline at once or queues the request until the running timeline ends. On each paint the widget
 * resolves and preloads the sprite images, and turns wall-clock time scaled by speed into a
 * timeline position. It then draws each part as a quad centred in the widget. Lifecycle points are
 * reported to the superclass as inAnimType, stAnimType and spAnimType events.
 */
package app.ui.widget;

import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import Platform.AssetStreams;
import Platform.Images.DecodedImage;
import app.animation.model.Animation;
import app.animation.model.Folder;
import app.animation.model.SpriteFile;
import app.animation.model.SpriterData;
import app.animation.model.draw.DrawBuffer;
import app.animation.model.draw.Part;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.FloatValue;
import app.font.SpriteBatch;
import app.format.Style;
import app.game.GameMain;
import app.proto.MessageCommand;
import app.resourcecache.ResourceCache;
import app.serial.NamedWidget;

public class SpriteAnimation extends NamedWidget {
	/**
	 * Holds start times keyed by timelineId, so all widgets with the same id (other than -1) read
	 * and reset one shared clock and stay in step.
	 */
	private static final IntToLongMap timeMap = new IntToLongMap();

	public static final int startAnimType = ActionCodes.encode("STARTa");

	public static final int inAnimType = ActionCodes.encode("inAnim");

	public static final int stAnimType = ActionCodes.encode("stAnim");

	public static final int spAnimType = ActionCodes.encode("spAnim");

	/**
	 * Keys are either the path resolved from a "!!" name or, for any other value, the XML text
	 * itself, because that text is parsed directly.
	 */
	private static Map projectCache = new HashMap();

	private String animFile;

	private String pathTemplate;

	private int width2;

	private int height3;

	private SpriterData project;

	private long startTime;

	private float speed;

	private boolean looping;

	private boolean finishPending;

	private int timelineId = -1;

	private Animation timeline = null;

	private DrawBuffer partBuffer = new DrawBuffer();

	private boolean autoStart = true;

	private boolean useAlternate = false;

	private boolean initialized = false;

	ValueList pendingState = null;

	/**
	 * Sprite names listed here are skipped by resolveTargetName, so they are neither preloaded nor
	 * drawn.
	 */
	String excludedNames[] = new String[0];

	/**
	 * Parallel to targetSources: index i holds the image name for the SpriteFile at the same
	 * index. Both lists are filled once, on the first paint after the project loads.
	 */
	ArrayList targetNames;

	ArrayList targetSources;

	public SpriteAnimation(Style xc) {
		super(xc);
	}

	private static SpriterData loadProject(String file, String pathTemplate)
			throws Exception, IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, ParseException,
			ParserConfigurationException, SAXException, XmlPullParserException {

		// For example, "!!Walk" with template "anims/#" becomes "anims/AnimWalk.scml", and that
		// asset's contents are parsed.
		boolean usePattern = false;

		// a "!!" prefix names an animation resource built from the path template
		if (file.length() >= 2 && file.charAt(0) == '!' && file.charAt(1) == '!') {
			file = pathTemplate.replace("#", "Anim" + file.substring(2, file.length())
					+ ".scml");
			usePattern = true;
		}

		// attempt to get the cached object
		SpriterData sd = (SpriterData) projectCache.get(file);
		if (sd == null) {
			// a streamreader will be needed to read the file
			Reader rr = new StringReader(usePattern ? readResource(file) : file);
			// deserialize and cache the object
			sd = (new Persister()).read(SpriterData.class, rr, false);
			rr.close();
			projectCache.put(file, sd);
		}
		return sd;
	}

	public static MessageCommand createAnimation(int code, boolean force,
			String folder, String animation, boolean loop, boolean finish, float speed) {
		// The order of these adds fixes the indices applyState reads: 0 folder, 1 animation, 2
		// force, 3 loop, 4 finish, 5 speed.
		ValueList msgParams = new ValueList();
		msgParams.addString(folder);
		msgParams.addString(animation);
		msgParams.addBoolean(force);
		msgParams.addBoolean(loop);
		msgParams.addBoolean(finish);
		msgParams.add(new FloatValue(speed));
		return new MessageCommand('g', code, startAnimType,
				msgParams);
	}

	public static MessageCommand createNewAnimation(int code, boolean force,
			boolean loop, boolean finish, float speed) {
		return createAnimation(code, force, "entity_000", "NewAnimation", loop, finish,
				speed);
	}

	/**
	 * A message to this widget itself (code ACTION_UNDERSCORE_THIS) is handled here at once: the
	 * groups above it pass no such message on to their children.
	 */
	private void sendMessage(MessageCommand message) {
		handleEvent(message);
	}

	private static String readResource(String path) throws IOException {
		InputStream is = null;
		try {
			is = AssetStreams.openStream(path);
			return new String(AssetStreams.readAll(is));
		} finally {
			if (is != null)
				is.close();
		}
	}

	/**
	 * Temporarily readdresses the caller's event so the superclass handles a notification aimed at
	 * this widget. The finally block restores type and code, so the caller's event is unchanged
	 * even if handling throws.
	 */
	private void renderWithState(Element2 cpc, int state) {
		int oldType = cpc.type;
		int oldCode = cpc.code;
		cpc.type = state;
		cpc.code = ActionCodes.ACTION_UNDERSCORE_THIS;
		try {
			super.handleEvent(cpc);
		} finally {
			cpc.type = oldType;
			cpc.code = oldCode;
		}
	}

	String resolveTargetName(SpriteFile spriteFile) {
		for (int k = 0; k < excludedNames.length; k++) {
			if (excludedNames[k].equals(spriteFile.getName())) {
				return null;
			}
		}
		return pathTemplate.replace("#", spriteFile.getName());
	}

	/**
	 * Passing -1 marks the clock as unset, so the next paint restarts it from the current time.
	 */
	public void setTime(long time) {
		if (timelineId != -1)
			timeMap.put(timelineId, time);
		startTime = time;
	}

	public void applyState(Element2 cpc, ValueList state) {
		// A forced request, or one made while nothing is playing, replaces the timeline now: it
		// reports a stop, resets the clock and copies the loop, finish and speed settings.
		if (state.getBooleanValue(2) || timeline == null) {
			renderWithState(cpc, stAnimType);
			setTime(-1);
			timeline = project.findAnimation(state.getStringValue(0),
					state.getStringValue(1));
			looping = state.getBooleanValue(3);
			finishPending = state.getBooleanValue(4);
			speed = ((FloatValue) state.get(5)).value;
		} else {
			// Otherwise looping is turned off so the current timeline runs to its end, and the
			// request waits there. A newer queued request overwrites an older one.
			looping = false;
			pendingState = state;
		}
	}

	/**
	 * Returns the shared start time when a timelineId is set, otherwise this widget's own start
	 * time; -1 means not started.
	 */
	public long getSmileyOverride() {
		if (timelineId != -1)
			return timeMap.get(timelineId);
		else
			return startTime;
	}

	@Override
	public void handleEvent(Element2 cpc) {
		super.handleEvent(cpc);

		// initialize local members
		if (!initialized) {
			// The flag is set before sending so the recursive handleEvent call below does not
			// repeat initialization. That nested call also loads the project before applying the
			// start message. The alternate mode plays once and sends the finish event; the default
			// loops without it.
			initialized = true;

			if (autoStart) {
				if (useAlternate)
					sendMessage(createNewAnimation(ActionCodes.ACTION_UNDERSCORE_THIS,
							false, false, true, 1));
				else
					sendMessage(createNewAnimation(ActionCodes.ACTION_UNDERSCORE_THIS,
							false, true, false, 1));
			}
			renderWithState(cpc, inAnimType);
		}

		// Loading failures are only printed, leaving project null; the event then goes no
		// further than layout.
		if (project == null) {
			// The second null check inside the lock keeps two threads from both loading the
			// project.
			synchronized (this) {
				if (project == null) {
					try {
						project = loadProject(animFile, pathTemplate);
					} catch (Exception exc) {
						// if an error occurs, print it
						exc.printStackTrace();
					}
				}
			}
		}

		// Layout size is computed before the project check, so the widget still takes space when
		// loading failed.
		if (cpc.type == ActionCodes.ACTION_ALL) {
			width3 = super.alignedWidthOf(cpc);
			height4 = super.alignedHeightOf(cpc);
		}

		if (project == null)
			return;

		// check if this widget was activated
		if ((cpc.code == ActionCodes.ACTION_UNDERSCORE_THIS
				|| cpc.code == ActionCodes.ACTION_UNDERSCORE_ALL || cpc.code == nameCode)
				&& cpc.type == startAnimType)
			applyState(cpc, (ValueList) cpc.value);

		if (cpc.type == ActionCodes.ACTION_PAINT) {
			ClipCanvas sc = cpc.getView();

			if (targetNames == null) {
				targetNames = new ArrayList();
				targetSources = new ArrayList();

				Iterator iti = project.getFolders().iterator();
				while (iti.hasNext()) {
					Folder chunk = (Folder) iti.next();
					Iterator itj = chunk.iterator();
					while (itj.hasNext()) {
						SpriteFile spriteFile = (SpriteFile) itj.next();
						String rsrc = resolveTargetName(spriteFile);
						if (rsrc != null) {
							targetNames.add(rsrc);
							targetSources.add(spriteFile);
						}
					}
				}
			}

			for (int i = 0; i < targetNames.size(); i++) {
				String rsrc = (String) targetNames.get(i);
				DecodedImage img = ResourceCache.instance.getImage(rsrc, true);
				if (img != null) {
					((SpriteFile) targetSources.get(i)).setSize(img.getX(), img.getY());
					sc.preloadGlyph(img, rsrc);
				}
			}

			if (getSmileyOverride() == -1)
				setTime(System.currentTimeMillis());

			long now = System.currentTimeMillis();
			// Elapsed time is scaled by speed; for example, 500 ms at speed 2 gives position 1000
			// ms in the timeline.
			long time = (long) ((now - getSmileyOverride()) * speed);

			if (timeline != null && time >= timeline.getLength()) {
				if (finishPending) {
					// The finish notification is sent only once per start, because finishPending
					// is cleared straight after.
					GameMain.instance.sendMessage(new MessageCommand(
							'G',
							ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_CLOSE,
							null));

					finishPending = false;
				}

				renderWithState(cpc, spAnimType);

				if (looping) {
					// Wraps the position and moves the clock back to match. For example, length
					// 1000, time 2300 and speed 1 give time 300 and start = now - 300.
					time = time % timeline.getLength();
					setTime(now - (long) (time / speed));
				} else {
					// A finished non-looping timeline stops drawing; a queued request, if any,
					// starts now.
					timeline = null;
					if (pendingState != null) {
						applyState(cpc, pendingState);
						pendingState = null;
					}
				}
			}

			if (timeline != null) {
				// width2 and height3 are the design size. Taking the smaller scale keeps the
				// aspect ratio: a 200x100 area and a 100x100 design give factors 2 and 1, so 1 is
				// used.
				float scaleX = (float) width3 / width2;
				float scaleY = (float) height4 / height3;
				// Part coordinates are drawn relative to the centre of the widget's area.
				int ox = left2 + width3 / 2;
				int oy = top2 + height4 / 2;
				float factor = Math.min(scaleX, scaleY);
				cpc.setPosition(ox, oy);
				try {
					timeline.renderFrame(partBuffer, project, time);
					for (int i = 0; i < partBuffer.size(); i++) {
						Part part = partBuffer.getItem(i);
						String rsrc = resolveTargetName(part.getFile());
						if (rsrc != null) {
							DecodedImage img = ResourceCache.instance.getImage(rsrc, true);
							SpriteBatch.setAlpha(part.getAlpha());
							sc.drawQuad(factor * part.getX1(), factor * part.getY1(), factor
									* part.getX2(), factor * part.getY2(),
									factor * part.getX3(), factor * part.getY3(), factor
											* part.getX4(), factor * part.getY4(), 0, 0, 1,
									1, img, rsrc);
						}
						// Alpha is reset after every part, so a translucent part does not tint the
						// parts or drawing that follow.
						SpriteBatch.setAlpha(1);
					}
				} finally {
					cpc.setPosition(-ox, -oy);
				}
			}
		}
	}

	@Override
	public void readFields(VersionedReader ir) throws IOException {
		super.readFields(ir);
		animFile = ir.readString();
		pathTemplate = ir.readString();
		width2 = ir.readInt();
		height3 = ir.readInt();

		// Streams older than version 82 keep the defaults: autoStart true, useAlternate false,
		// timelineId -1.
		if (ir.version >= 82) {
			autoStart = ir.readBoolean();
			useAlternate = ir.readBoolean();
			timelineId = ir.readInt();
		}
	}

	@Override
	public void writeFields(VersionedWriter ow) throws IOException {
		// Must write the same fields in the same order, and under the same version test, as
		// readFields reads them.
		super.writeFields(ow);
		ow.writeString(animFile);
		ow.writeString(pathTemplate);
		ow.writeInt(width2);
		ow.writeInt(height3);

		if (ow.version >= 82) {
			ow.writeBoolean(autoStart);
			ow.writeBoolean(useAlternate);
			ow.writeInt(timelineId);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		SpriteAnimation that = (SpriteAnimation) o;

		if (width2 != that.width2)
			return false;
		if (height3 != that.height3)
			return false;
		if (timelineId != that.timelineId)
			return false;
		if (autoStart != that.autoStart)
			return false;
		if (useAlternate != that.useAlternate)
			return false;
		if (animFile != null ? !animFile.equals(that.animFile) : that.animFile != null)
			return false;
		return pathTemplate != null ? pathTemplate.equals(that.pathTemplate)
				: that.pathTemplate == null;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (animFile != null ? animFile.hashCode() : 0);
		result = 31 * result + (pathTemplate != null ? pathTemplate.hashCode() : 0);
		result = 31 * result + width2;
		result = 31 * result + height3;
		result = 31 * result + timelineId;
		result = 31 * result + (autoStart ? 1 : 0);
		result = 31 * result + (useAlternate ? 1 : 0);
		return result;
	}
}
