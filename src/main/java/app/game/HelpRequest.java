/*
 * One queued tip: its id, a view drawn near the highlight, tap-notified content and listener,
 * extra data, and whether HelpBarrier stays locked after it.
 */
package app.game;

import app.expr.eval.ValueList;
import app.proto.ChannelSet;
import app.ui.widget2.PGroup;

class HelpRequest {
	public int id;
	public PGroup view;
	public Object content;
	public ValueList data;
	public ChannelSet listener;

	public boolean locking;

	public HelpRequest(int id, PGroup view, Object content, ValueList data, ChannelSet listener, boolean locking) {
		this.id = id;
		this.view = view;
		this.content = content;
		this.data = data;
		this.listener = listener;
		this.locking = locking;
	}
}
