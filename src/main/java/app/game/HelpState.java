/*
 * Status screens for an addition download or a server connection, each naming an image. The base
 * draw fills in the image name once and passes it to canvas.logMessage. DOWNLOADING_ADDITION and
 * EXCEPTION_ADDITION call the base draw first. They then measure and paint text along the bottom
 * edge from the SDK helper, with a progress bar for downloads.
 */
package app.game;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.ColorStyle;
import app.format.StandardFormat;
import app.ui.widget.ProgressBar;
import app.ui.widget2.PGroup;

import start.MainActivity;

enum HelpState {
	WAITING_ADDITION("!fenixXXX.jpg"),
	DOWNLOADING_ADDITION("!fenixXXX.jpg") {
		ColorStyle textPaint = new ColorStyle(0xFFFFFF, StandardFormat.PRESET_1);
		ProgressBar progressBar = new ProgressBar(0, 100, false);

		@Override
		public void draw(GameMain game) {
			// sized is still false on the first frame because super.draw sets it, so the bar
			// images are loaded once.
			if (!sized) {
				progressBar.image = game.styleLoader.getProgressLeft();
				progressBar.fillImage = game.styleLoader.getProgressFill();
			}

			super.draw(game);

			float progress = MainActivity.instance.getSdkHelper().getProgress();
			String statusText = MainActivity.instance.getSdkHelper().getStatusText();

			// draw progress bar at the bottom of the screen
			progressBar.progress = (int) (progress * 100);
			progressBar.setImageWithContext(statusText, textPaint);
			progressBar.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null));
			// The bar sits flush with the bottom, and each paint is wrapped so the translate is
			// undone even on error.
			int top = game.screen.getViewHeight() - progressBar.getHeight();
			game.screen.translate(0, top);
			try {
				progressBar.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, game.screen));
			} finally {
				game.screen.translate(0, -top);
			}

			PGroup detailText = new PGroup();
			detailText.addTextWithStyle(MainActivity.instance.getSdkHelper().getStatusDetail(), textPaint);
			detailText.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null));
			int left = (game.screen.getViewWidth() - detailText.getWidth()) / 2;
			// The detail line is centred just above the bar.
			top -= detailText.getHeight();
			game.screen.translate(left, top);
			try {
				detailText.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, game.screen));
			} finally {
				game.screen.translate(-left, -top);
			}
		}
	},
	EXCEPTION_ADDITION("!fenixErrXXX.jpg") {
		ColorStyle textPaint = new ColorStyle(0xFFFFFF, StandardFormat.PRESET_1);;

		@Override
		public void draw(GameMain game) {
			super.draw(game);

			String msg = MainActivity.instance.getSdkHelper().getStatusText();

			PGroup statusText = new PGroup();
			statusText.addTextWithStyle(msg, textPaint);
			statusText.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null));
			int left = (game.screen.getViewWidth() - statusText.getWidth()) / 2;
			// The message is centred horizontally and flush with the bottom edge.
			int top = game.screen.getViewHeight() - statusText.getHeight();
			game.screen.translate(left, top);
			try {
				statusText.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, game.screen));
			} finally {
				game.screen.translate(-left, -top);
			}
		}
	},
	CONNECT_TO_SERVER("!fenixXXX.jpg"),
	WAITING_ANSWER("!fenixXXX.jpg"),
	EXCEPTION_CONNECT("!fenixErrXXX.jpg"),
	CLIENT_OUTDATED("!fenixErrXXX.jpg"),
	EXCEPTION_STATE("!fenixErrXXX.jpg"), OK("");
	String imageName;
	/**
	 * This flag is per constant and shared with the constant bodies; it is set on the first draw.
	 */
	boolean sized = false;

	HelpState(String imageName) {
		this.imageName = imageName;
	}

	public void draw(GameMain game) {
		if (!sized) {
			sized = true;
			// If the larger canvas side is under 512, the name becomes "!fenix512.jpg"; otherwise
			// it becomes "!fenix.jpg". OK has no placeholder.
			imageName = imageName.replace("XXX", Math.max(game.canvas.getWidth(), game.canvas.getHeight()) < 512 ? "512" : "");
		}
		game.canvas.logMessage(imageName);
	}
}
