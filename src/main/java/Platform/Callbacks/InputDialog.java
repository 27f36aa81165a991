/*
 * Collects text from the activity's input and delivers it to an owner callback, an event listener,
 * or both. Building one disables canvas touch and registers the dialog; touch comes back once a
 * result arrives or a button is clicked, or at once if registration throws. Delivered text has
 * braces turned into brackets.
 */
package Platform.Callbacks;

import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.value.StringValue;
import app.game.GameMain;

import errorlog.ErrorFile;

import android.content.DialogInterface;
import android.ident.ResultEvent;
import android.ident.ResultListener;
import android.ident.TextResult;

import start.MainActivity;

public class InputDialog implements DialogInterface.OnClickListener, ResultListener {

	private Callback owner;
	private EventListener resultCallback;
	public int resultWhat;
	public int resultArg;
	int maxLength;
	int flags;
	String text;

	public InputDialog(Callback owner, String text, int maxLength, int flags) {
		this(text, maxLength, flags);
		this.owner = owner;
	}

	public InputDialog(EventListener callback, int what, int arg, String text, int maxLength, int flags) {
		this(text, maxLength, flags);
		this.resultCallback = callback;
		this.resultWhat = what;
		this.resultArg = arg;
	}

	public InputDialog(String text, int maxLength, int flags) {
		this.resultWhat = ActionCodes.ACTION_UNDERSCORE_ALL;
		this.resultArg = ActionCodes.ACTION_CHANG;
		GameMain.instance.canvas.setTouchDisabled(true);
		try {
			this.maxLength = maxLength;
			this.flags = flags;
			// Text longer than maxLength keeps only its first maxLength characters, e.g. 7
			// characters with limit 5 keep 5, and null becomes empty.
			String trimmed = (text == null || text.length() <= maxLength) ? text
					: text.substring(0, maxLength);
			this.text = ((trimmed == null) ? "" : trimmed);
			MainActivity.instance.addNamedIdentityListener(this, this.text, this.isMultiline());
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.log(e);
			GameMain.instance.canvas.setTouchDisabled(false);
		}
	}

	@Override
	public void onResult(ResultEvent event) {
		TextResult inputEvent = (TextResult) event;
		// A rejected result keeps the previous text and notifies no one, but touch is still
		// re-enabled.
		if (inputEvent.isAccepted()) {
			this.text = inputEvent.getText();
			if (this.owner != null) {
				this.owner.setValue(this);
			}
			if (this.resultCallback != null) {
				this.resultCallback.handleEvent(new Element2(this.resultWhat, this.resultArg,
						new StringValue(this.getSanitizedText())));
			}
		}
		GameMain.instance.canvas.setTouchDisabled(false);
	}

	public boolean isMultiline() {
		// Bit 0x10000 of the flags asks for multi-line input.
		return (this.flags & 0x10000) > 0;
	}

	public String getSanitizedText() {
		return this.text.replace('{', '[').replace('}', ']');
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button (-1) delivers the current text; a failing callback re-enables
		// touch before the error propagates.
		if (which == -1) {
			try {
				if (this.owner != null) {
					this.owner.setValue(this);
				}
				if (this.resultCallback != null) {
					this.resultCallback.handleEvent(new Element2(this.resultWhat, this.resultArg,
							new StringValue(this.getSanitizedText())));
				}
			} catch (Throwable t) {
				GameMain.instance.canvas.setTouchDisabled(false);
				throw t;
			}
		}
		GameMain.instance.canvas.setTouchDisabled(false);
	}

	@Override
	public String toString() {
		return "CLASS{82}";
	}

}
