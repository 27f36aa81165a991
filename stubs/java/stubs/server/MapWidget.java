/*
 * Part of the game server stand-in (see GameServer): the map widget (ObjectSerializer id 10) as the
 * server writes it into a page. The client's MapScreen reads a map but writes nothing
 * (MapScreen.writeFields is empty), so this writes the fields in the order MapScreen.readFields
 * reads them: the widget's base fields, the view, the sector file, the codes the scene sends and
 * the town, landscape or world data.
 */
package stubs.server;

import Platform.map.MapScreen;

import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.format.StandardFormat;
import app.frame.LayoutGroup;
import app.frame.StateContainer;

import java.io.IOException;

public class MapWidget extends MapScreen {
	private final String file;
	private final int type;
	private final LayoutGroup data;

	/**
	 * A map of the given screen type (GT1ST0 castle town, GT1ST1 landscape, GT1ST3 world map) on
	 * the sector file "!name" of the expansion file.
	 */
	public MapWidget(String file, int type, LayoutGroup data) {
		super(StandardFormat.PRESET_1);
		this.file = file;
		this.type = type;
		this.data = data;
	}

	@Override
	public void writeFields(VersionedWriter writer) {
		try {
			// BaseScene's fields: the alignment (the map fills the page), no script or name, the
			// alternate code
			writeBase(writer);
			writer.writeByte((byte) 0);
			writer.writeInt(alternateCode);
			// offline: the data comes as a LayoutGroup
			writer.writeBoolean(false);
			// view x, y, width and height, shifted by 32768
			for (int i = 0; i < 4; i++) {
				writer.writeShort(100 - 32768);
			}
			writer.writeString(file);
			// what the scene sends goes under the code MAP and the type SEL, a direction under DIR
			writer.writeInt(ActionCodes.encode("MAP"));
			writer.writeInt(type);
			writer.writeInt(0);
			writer.writeInt(0);
			writer.writeInt(ActionCodes.encode("SEL"));
			writer.writeInt(ActionCodes.encode("DIR"));
			writer.writeBoolean(true);
			data.writeFields(writer);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empty slots: 32 in the town (group 0), 25 in the landscape (group 1), 32 in the others.
	 */
	public static LayoutGroup slots() {
		LayoutGroup group = new LayoutGroup();
		for (int g = 0; g < 4; g++) {
			group.cells[g].items = new StateContainer[g == 1 ? 25 : 32];
			for (int i = 0; i < group.cells[g].items.length; i++) {
				group.cells[g].items[i] = new StateContainer((byte) (g < 2 ? g : 2));
			}
		}
		return group;
	}

	/**
	 * Puts a building of a type and level in a slot of a group.
	 */
	public static LayoutGroup build(LayoutGroup group, int g, int slot, int kind, int level) {
		group.cells[g].items[slot].flags = kind;
		group.cells[g].items[slot].basicData.tagA = (byte) level;
		return group;
	}
}
