/*
 * Draws a BuildingScene as a square image, optionally inside a shared frame picture. The scene is
 * built on the first paint from kind and duration, with a power-of-two view size taken from the
 * larger aligned side. Layout events make the widget square and resize the scene to match. A
 * mouse-on event hands the scene to the browser as its overlay listener. kind, duration and
 * showFrame are serialized, the last two only from versions 69 and 70.
 */
package Platform.map;

import Platform.Browser.C_Canvas;
import Platform.Browser.DefaultBrowserHandler;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.event.ActionCodes;
import app.format.Style;
import app.layout.BlankSize;
import app.serial.NamedWidget;
import app.font.SpriteBatch;
import app.text.atlas.AtlasPool;
import tordania.scene.BuildingScene;
import app.state.Caches;
import graphics.texture.TextureBase;

import java.io.IOException;

/**
 * Widget showing a rendered scene, optionally inside a frame image.
 *
 */

public class FrameWidget extends NamedWidget {
	/**
	 * Static, so every frame widget draws the same frame image.
	 */
	private static BlankSize frameImage = new BlankSize("!frameBild.png");
	BuildingScene glBuffer;
	/**
	 * Read only when the scene is built, so changing them after the first paint has no effect on
	 * it.
	 */
	int kind = 0, duration=0;
	boolean showFrame = true;
	
	public FrameWidget(Style b) {
		super(b);
	}

	public synchronized void handleEvent(Element2 e) {
		if(e.type == ActionCodes.ACTION_MMOVI) {
			e.key = ActionCodes.INT_TWO;
		} else if(e.type == ActionCodes.ACTION_MON) {
			// Before the first paint glBuffer is still null, so the listener is set to null.
			DefaultBrowserHandler.overlayListener = glBuffer;

		} else if(e.type == ActionCodes.ACTION_PAINT) {
			if(glBuffer == null) {
				glBuffer = new BuildingScene(kind,duration);
				int size0 = Math.max(alignedWidthOf(e), alignedHeightOf(e));
				glBuffer.setViewSize(TextureBase.nextPowerOfTwo(size0),TextureBase.nextPowerOfTwo(size0));
			}
			int offsetX, offsetY;
			int width0 = width3,height0 = height4;
			if(showFrame) {
				// draw the frame; the inner image takes 372/512 of the size, with a 70/512 border on each side
				e.view.screen.drawElementInView(frameImage, this);
				// For a 256-pixel side this gives offset 35 and inner size 186, and 35 + 186 + 35
				// = 256.
				offsetX = width0 * 70/512;
				offsetY = height0 * 70/512;
				width0 = width0 * 372/512;
				height0 = height0 * 372/512;
			} else {
				offsetX=0;offsetY=0;
			}

			// inner image
			e.setPosition(left2 + offsetX, top2 + offsetY);
			// While clipping is active the scene is neither rendered nor drawn, but the position
			// shift is still undone below.
			if(!SpriteBatch.isClipping()) {
				glBuffer.onRender(MapScreen.renderContext.gl);
				Caches.clearSharedState();
				// The result of pushKeyValue is subtracted from -100, and t is passed as a
				// drawQuadColor argument.
				int t = -100 - AtlasPool.pushKeyValue(glBuffer.handleStateChange(),glBuffer.updateLoading());
				e.view.screen.drawQuadColor(width0,height0,0.F,height0,width0,0.F,0.F,0.F,t,glBuffer.getBuildingTexture());
			}
			// restore position
			e.setPosition(-left2 - offsetX, -top2 - offsetY);
		} else if(e.type==ActionCodes.ACTION_ALL) {
			if(e.view != null) {
				// Both sides take the larger aligned screen extent, which keeps the widget square.
				int size0 = Math.max(alignWidth(e,C_Canvas.screenSize.x), alignHeight(e,C_Canvas.screenSize.y));
				width3 = size0;
				height4 = size0;
				if(glBuffer != null)glBuffer.setViewSize(TextureBase.nextPowerOfTwo(size0),TextureBase.nextPowerOfTwo(size0));
			}
		}

	}


	public void readFields(VersionedReader i) throws IOException {
		super.readFields(i);
		kind = i.readVarInt();
		// Older streams skip these fields, so duration stays 0 and showFrame stays true;
		// writeFields mirrors the same version checks.
		if(i.version >= 69 )duration = i.readInt();
		if(i.version>=70)showFrame = i.readBoolean();
	}
	public void writeFields(VersionedWriter o) throws IOException {
		super.writeFields(o);
		o.writeVarInt(kind);
		if(o.version >= 69)o.writeInt(duration);
		if(o.version>=70)o.writeBoolean(showFrame);
	}

}
