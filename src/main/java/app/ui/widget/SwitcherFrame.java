/*
 * Holds one switcher entry: image name, optional tooltip channel set and graphic group; the
 * constructor rejects a null group.
 */
package app.ui.widget;

import app.proto.ChannelSet;
import app.ui.widget2.PGroup;

public class SwitcherFrame {
	String imageName;
	ChannelSet tooltip;
	PGroup graphic = new PGroup("aaa");
	public SwitcherFrame(String im, ChannelSet tt, PGroup gr) {
		super();
		this.imageName = im;
		this.tooltip = tt;
		this.graphic = gr;
		if (gr == null) {
			throw new IllegalArgumentException("gr==null");
		}
	}
}
