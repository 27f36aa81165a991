/*
 * Forwards every event it receives to the channel's fire method. Any exception from firing goes to
 * the game's error handler rather than out to the caller.
 */
package app.game;

import app.event.ClassWrapper;
import app.event.EventListener;
import app.expr.eval.Element2;

/**
 * Element2.defaultTarget: sends each event to the game server over the event channel.
 */
class ServerTarget implements EventListener {
	private final GameMain game;
	private final ClassWrapper channel;

	ServerTarget(GameMain game, ClassWrapper channel) {
		this.game = game;
		this.channel = channel;
	}

	@Override
	public void handleEvent(Element2 event) {
		try {
			channel.fire(event);
		} catch (Exception e) {
			game.handleError(e);
		}
	}
}
