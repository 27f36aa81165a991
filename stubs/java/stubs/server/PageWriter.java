/*
 * Part of the game server stand-in (see GameServer): writes the first page that the stand-in opens,
 * a page with a few widgets, in the pages' own binary format (VersionedWriter tables followed by
 * ObjectCodec's bytes). Run once to make stubs/server/pages/start.page.
 */
package stubs.server;

import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.format.StandardFormat;
import app.ui.widget2.MarkupPage;
import app.ui.widget2.PGroup;
import app.widget.TextField;
import app.widget.TextLabel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PageWriter {

	public static void main(String[] args) throws IOException {
		write(new File(args.length > 0 ? args[0] : "stubs/server/pages/start.page"));
	}

	public static void write(File file) throws IOException {
		MarkupPage page = new MarkupPage();
		page.addChild(new TextLabel("Stand-in game server", StandardFormat.PRESET_1));
		page.addChild(new TextLabel("This page is the session's first screen.", StandardFormat.PRESET_1));
		page.addChild(new TextField(StandardFormat.PRESET_1));
		// Rich text: the link's words run its script, which sends LINK/OPEN "start" to the server.
		page.addChild(new PGroup(StandardFormat.PRESET_1).setText("Rich text with a {s.LINK.OPEN('start');}link{;} in it"));
		write(file, page);
	}

	/**
	 * Writes any page (or other object) the way the stand-in reads its page and folder files.
	 */
	public static void write(File file, Persistable page) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(body, GameServer.VERSION);
		ObjectCodec.write(writer, page);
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
