/*
 * Part of the game server stand-in (see GameServer): writes the pages that the stand-in opens, in the
 * pages' own binary format (VersionedWriter tables followed by ObjectCodec's bytes): the first page,
 * a page with a few widgets, the map pages castle.page (a town with two buildings),
 * land.page (a landscape) and world.page (a world map), each a page holding one map widget, and
 * chat.page, a chat room. main() makes stubs/server/pages/*.page; it runs in the client's
 * environment (a test under Robolectric, the launcher activity up), since the map widget is the
 * client's own MapScreen and the chat's constructor hides the keyboard.
 */
package stubs.server;

import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.format.StandardFormat;
import app.frame.LayoutGroup;
import app.frame.StateContainer;
import app.ui.widget.ChatView;
import app.ui.widget2.MarkupPage;
import app.ui.widget2.PGroup;
import app.widget.TextField;
import app.widget.TextLabel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class PageWriter {

	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			write(new File(args[0]));
			return;
		}
		for (String name : new String[] { "start", "castle", "land", "world", "chat" }) {
			write(new File("stubs/server/pages/" + name + ".page"));
		}
	}

	/**
	 * Writes the page the file is named for: castle.page, land.page, world.page, chat.page or else
	 * the first page.
	 */
	public static void write(File file) throws IOException {
		MarkupPage page = new MarkupPage();
		String name = file.getName();
		if (name.equals("castle.page")) {
			// the wall (type 22) at level 12 and the keep (type 140) at level 3
			LayoutGroup town = MapWidget.build(MapWidget.build(MapWidget.slots(), 0, 2, 22, 12), 0, 3, 140, 3);
			page.addChild(new MapWidget("!town.map", ActionCodes.encode("GT1ST0"), town));
		} else if (name.equals("land.page")) {
			LayoutGroup land = MapWidget.build(MapWidget.build(MapWidget.slots(), 1, 0, 3, 2), 1, 7, 5, 4);
			page.addChild(new MapWidget("!landscape.map", ActionCodes.encode("GT1ST1"), land));
		} else if (name.equals("world.page")) {
			// the 9x9 cells whose top-left cell is 0, 0
			LayoutGroup world = MapWidget.slots();
			world.cells[2].items = new StateContainer[81];
			for (int i = 0; i < 81; i++) {
				world.cells[2].items[i] = new StateContainer((byte) 2);
			}
			page.addChild(new MapWidget("!worldmap.map", ActionCodes.encode("GT1ST3"), world));
		} else if (name.equals("chat.page")) {
			// What the user sends goes to the server as CHAT/SAY; the chat takes these two codes
			// only from the page it is read from.
			ChatView chat = new ChatView(StandardFormat.PRESET_1);
			chat.nameCode = ActionCodes.encode("CHATW");
			chat.setStickyBottom(false);
			try {
				for (String field : new String[] { "peerId", "roomId" }) {
					Field code = ChatView.class.getDeclaredField(field);
					code.setAccessible(true);
					code.setInt(chat, ActionCodes.encode(field.equals("peerId") ? "CHAT" : "SAY"));
				}
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
			page.addChild(chat);
		} else {
			page.addChild(new TextLabel("Stand-in game server", StandardFormat.PRESET_1));
			page.addChild(new TextLabel("This page is the session's first screen.", StandardFormat.PRESET_1));
			page.addChild(new TextField(StandardFormat.PRESET_1));
			// Rich text: the link's words run its script, which sends LINK/OPEN "start" to the server.
			page.addChild(new PGroup(StandardFormat.PRESET_1).setText("Rich text with a {s.LINK.OPEN('start');}link{;} in it"));
		}
		write(file, page);
	}

	/**
	 * Writes any page (or other object) the way the stand-in reads its page and folder files.
	 */
	public static void write(File file, Persistable object) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(body, GameServer.VERSION);
		ObjectCodec.write(writer, object);
		writer.flush();
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(writer.toBytes());
			out.write(body.toByteArray());
		} finally {
			out.close();
		}
		GameServer.log("wrote " + file);
	}
}
