/*
 * Maps the engine's widget hooks onto the map classes. The constructor installs three layer
 * classes in ProgressBarBase's static slots. The create methods build MapScreen, FrameWidget or
 * ButtonWidget, and the matching is and supports methods recognise those same types.
 */
package start;

import Platform.map.ButtonWidget;
import Platform.map.FrameWidget;
import Platform.map.MapScreen;
import Platform.map.NullLayer;
import Platform.map.ParticleLayer;
import Platform.map.SpriteLayer;
import app.format.Style;
import app.serial.Widget;
import app.ui.widget.ProgressBarBase;

/**
 * The widgets the client shell borrows from the 3D game, under the numbers the codecs give them:
 * the map screen (widget id 10 in NodeCodec and ObjectSerializer, and every ".map" file), the
 * framed scene view (ObjectSerializer id 25) and the button (id 26). MainActivity hands out one
 * instance both as the game bridge and as the extensions. The scene layers, which ObjectSerializer
 * builds from ProgressBarBase's class slots, take ids 38 (hunt), 39 (tent level) and 40 (unit battle).
 */
public class GameBridge {

	public GameBridge() {
		// These are global static assignments, so a second GameBridge would only set the same
		// classes again; MainActivity keeps a single instance.
		ProgressBarBase.primaryClass = NullLayer.class;
		ProgressBarBase.secondaryClass = SpriteLayer.class;
		ProgressBarBase.tertiaryClass = ParticleLayer.class;
	}

	/**
	 * The game's short name, as in the error file's name; it prefixes the private store files.
	 */
	private final String id = "GOKRU";

	public String getId() {
		return id;
	}

	/**
	 * Only the level editor reads layouts in place of sheets; this client never does.
	 */
	public boolean isEditMode() {
		return false;
	}

	/**
	 * supports, isBridgeWidget and isTertiaryExtension all test for MapScreen, so the bridge
	 * widget and the tertiary extension are the same kind.
	 */
	public boolean supports(Widget widget) {
		return widget instanceof MapScreen;
	}

	public boolean isBridgeWidget(Widget widget) {
		return supports(widget);
	}

	/**
	 * createWidget and createMap build the same MapScreen; createMap differs only in its declared
	 * return type.
	 */
	public Widget createWidget(Style style) {
		return new MapScreen(style);
	}

	public MapScreen createMap(Style style) {
		return new MapScreen(style);
	}

	public boolean isPrimaryExtension(Widget widget) {
		return widget instanceof FrameWidget;
	}

	public boolean isSecondaryExtension(Widget widget) {
		return widget instanceof ButtonWidget;
	}

	public boolean isTertiaryExtension(Widget widget) {
		return supports(widget);
	}

	public Widget createPrimaryExtension(Style style) {
		return new FrameWidget(style);
	}

	public Widget createSecondaryExtension(Style style) {
		return new ButtonWidget(style);
	}

	public Widget createTertiaryExtension(Style style) {
		return createWidget(style);
	}
}
