/*
 * Builds the engine objects in onCreate and passes lifecycle changes on to the GL view, the music
 * and the server. Public methods that touch views switch to the UI thread with runOnUiThread.
 * Results go back to the game through canvas.queueEvent. Keyboard text flows from a hidden
 * one-pixel EditText through InputWatcher and InputTask to the current Callback; image picks and
 * the text dialog return through ResultTask. instance and active are static so other classes can
 * reach the running activity.
 */
package start;

import Platform.Browser.C_Canvas;
import Platform.Browser.DefaultBrowserHandler;
import Platform.Callbacks.Callback;
import Platform.map.MapScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.ident.ImageResult;
import android.ident.ResultEvent;
import android.ident.ResultListener;
import android.ident.TextResult;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.game.GameMain;
import app.login.LoginListener;
import app.login.LoginManager;

import com.garranor.BitmapManager;
import com.ralretro.expansion.ExpansionManager;

import errorlog.ErrorFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import stuffs.billing.BillingManager;
import stuffs.gcmutils.GameServerSender;
import stuffs.share.ShareContent;
import stuffs.share.SocialManager;

import tordania.audio.AudioManager;
import tordania.core.AppContext;
import tordania.core.ContextManager;

/**
 * The game's activity: sets up the engine's context holders, the GL view (C_Canvas) with the map
 * screen's render context, the services (billing, login, social, expansion download) and the
 * sound. It also serves the widgets with the soft keyboard, the text input dialog and the
 * camera/gallery pick.
 */
public class MainActivity extends Activity implements LoginListener {
	/**
	 * The system property that names the game server as "host:port". It is put in front of the
	 * host list (see HostListConnection).
	 */
	public static final String SERVER_PROPERTY = "kings.server";

	/**
	 * Request code for the image chooser; onActivityResult sends results with this code to
	 * imageListener.
	 */
	private static final int REQUEST_IMAGE = 20001;

	/**
	 * Set in onCreate; PolarActivity reads it to get the application context.
	 */
	public static MainActivity instance = null;
	/**
	 * False while the activity is in the background.
	 */
	public static boolean active = false;
	/**
	 * Filled from the package info in onCreate; it keeps its earlier value, empty at first, if the
	 * lookup fails.
	 */
	public static String versionName = "";

	/**
	 * Created when the class loads, so its layer-class setup is done before onCreate runs.
	 */
	private static final GameBridge gameBridge = new GameBridge();

	private AudioManager audio;
	private C_Canvas canvas;
	private FrameLayout layout;
	private EditText inputView;
	/**
	 * The widget that receives keyboard text. It is nulled while the field's text is set from
	 * code, so those changes are not echoed back to the widget.
	 */
	private Callback inputListener = null;
	/**
	 * Caret distance from the end of the text, kept so it carries over when the text is replaced.
	 */
	private int cursorOffset = 0;
	/**
	 * Pending image request; only one at a time, and a new request replaces the old listener.
	 */
	private ResultListener imageListener = null;
	private final SdkHelper sdkHelper = new SdkHelper();
	private BillingManager billingManager;
	private LoginManager loginManager;
	private SocialManager socialManager;
	private ExpansionManager expansionManager;

	/**
	 * Points the engine's context holders at the activity; DebugActivity, which is no
	 * MainActivity, sets them up through here too.
	 */
	public static void setActivity(Activity activity) {
		AppContext.setActivity(activity);
		BitmapManager.setContext(activity);
	}

	public static GameBridge getGameBridge() {
		return gameBridge;
	}

	/**
	 * Both accessors return the same static GameBridge.
	 */
	public static GameBridge getExtensions() {
		return gameBridge;
	}

	/**
	 * The game server set through the system property SERVER_PROPERTY, as "host:port", or null.
	 */
	public static String getInfoString() {
		return System.getProperty(SERVER_PROPERTY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance and active are set first, so code reached from the steps below already sees the
		// activity.
		instance = this;
		active = true;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		setActivity(this);
		audio = new AudioManager(this, true, true, true);

		// These static hooks are set before C_Canvas is built, so they are ready for it from the
		// start.
		C_Canvas.setIsolatedLocationsInterface(new DefaultBrowserHandler());
		MapScreen.renderContext = new ContextManager();
		canvas = new C_Canvas(this);

		// The soft keyboard types into this hidden field; its text goes on to the widget that
		// asked for the keyboard.
		inputView = new EditText(this);
		inputView.setSingleLine(true);
		inputView.addTextChangedListener(new InputWatcher(this));
		layout = new FrameLayout(this);
		// The 1 by 1 field is added before the canvas, so the full-size GL view is drawn over it,
		// yet it can still take focus for the keyboard.
		layout.addView(inputView, new FrameLayout.LayoutParams(1, 1));
		layout.addView(canvas, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		billingManager = new BillingManager();
		BillingManager.activity = this;
		// Reuses the LoginManager created in GameApplication.onCreate, which runs before any
		// activity.
		loginManager = GameApplication.loginManager.attachActivity(this, this);
		socialManager = new SocialManager();

		expansionManager = new ExpansionManager();
		// The callback is set before the download check starts, so no report is missed.
		expansionManager.setCallback(sdkHelper);
		expansionManager.startDownloadIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		canvas.onPause();
		audio.pauseMusic();
		// Tells the server the game went to the background; sendBrowserStatus returns at once and
		// sends on its own thread.
		sendBrowserStatus(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		canvas.onResume();
		// The music lies in the expansion file, which is there only when no download is needed.
		if (sdkHelper.getState() == SdkHelper.READY) {
			audio.resumeMusic();
		}
		sendBrowserStatus(false);
	}

	@Override
	protected void onDestroy() {
		// Billing and sound are released before super.onDestroy, while the activity is still
		// usable.
		billingManager.dispose(this);
		audio.disableAll();
		super.onDestroy();
	}

	/**
	 * Tells the server whether the game is rolled up, so it knows to send notifications. It waits
	 * for the connection, so it runs off the UI thread.
	 */
	private void sendBrowserStatus(final boolean rolledUp) {
		// Before the first surface there is no game and no connection to tell.
		if (GameMain.instance == null) {
			return;
		}
		// Each call starts its own short-lived thread running BrowserStatusTask.
		new Thread(new BrowserStatusTask(rolledUp)).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10001 is the request code of BillingManager's purchase flow.
		if (requestCode == 10001 && billingManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		// Results not taken by billing go to the login manager next. Only then is the image
		// request code checked, and everything else goes to Activity's default handling.
		if (loginManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		if (requestCode == REQUEST_IMAGE) {
			// The listener is cleared before reading, so a second result for the same request is
			// ignored. A cancelled pick still reports, with null bytes.
			ResultListener listener = imageListener;
			imageListener = null;
			if (listener != null) {
				byte[] image = resultCode == RESULT_OK ? readImage(data) : null;
				// The result is queued to the GL thread instead of being delivered here on the UI
				// thread.
				canvas.queueEvent(new ResultTask(listener, new ImageResult(image)));
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A gallery pick comes as a content address, a camera shot as a small bitmap in the extras.
	 */
	private byte[] readImage(Intent data) {
		if (data == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (data.getData() != null) {
				// Content is copied in 8 KiB chunks into memory; the stream is closed even if
				// reading fails.
				InputStream in = getContentResolver().openInputStream(data.getData());
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
			} else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
				((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			} else {
				return null;
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			// A read failure is logged and reported as no image, the same as a missing result.
			e.printStackTrace();
			ErrorFile.logger.logException(e);
			return null;
		}
	}

	/*******************************************
	 * SOUND
	 *******************************************/

	/**
	 * A name plays that music track over and over; null goes back to the usual music.
	 */
	public void loadSound(String name) {
		audio.playMusic(name);
	}

	public void unloadSound(String name) {
		audio.unloadSound(name);
	}

	/**
	 * Sets the volume of a sound that is already playing, as the scenes do every frame.
	 */
	public void startSound(String name, float volume) {
		audio.setSoundVolume(name, volume);
	}

	/**
	 * A looping sound plays on in the background; otherwise it plays once at the volume.
	 */
	public void startSoundLooping(String name, boolean loop, float volume) {
		// playSound's second argument is the inverse of loop, so loop=true passes false.
		audio.playSound(name, !loop, volume);
	}

	public void playSoundOnce(String name) {
		// Same as startSoundLooping with loop false and full volume 1.0.
		audio.playSound(name, true, 1.0f);
	}

	public void pauseSound(String name) {
		audio.stopSound(name);
	}

	/**
	 * The waterfall is the ambient loop: it is stopped and its volume set here.
	 */
	public void stopSound(String name) {
		audio.stopAmbientLoop(name);
	}

	public void setSoundVolume(String name, float volume) {
		audio.setAmbientLoopVolume(name, volume);
	}

	public void updateWaterfall(String name, float volume) {
		// The only method here that calls playAmbientLoop; stopSound and setSoundVolume act on the
		// same ambient loop.
		audio.playAmbientLoop(name, volume);
	}

	public boolean isMusicPlaying() {
		return audio.isMusicPlaying();
	}

	public void stopMusic() {
		// stopMusic and releaseMusic both only pause the music, so onResume can resume it later.
		audio.pauseMusic();
	}

	public void releaseMusic() {
		audio.pauseMusic();
	}

	/*******************************************
	 * KEYBOARD
	 *******************************************/

	public void showKeyboard() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Focus is requested before showSoftInput because the soft keyboard attaches to
				// the focused view.
				inputView.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(inputView, 0);
			}
		});
	}

	public void hideKeyboard() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dropping the listener first means text typed while the keyboard closes no longer
				// reaches the widget.
				inputListener = null;
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputView.getWindowToken(), 0);
			}
		});
	}

	/**
	 * The keyboard's text goes to the listener from now on, starting from the given text.
	 */
	public void setInputListener(final Callback listener, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				inputListener = null;
				cursorOffset = 0;
				putInputText(text);
				// The listener is set only after the starting text is in place, so the widget is
				// not sent its own text back.
				inputListener = listener;
			}
		});
	}

	public void setInputText(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The current listener is set aside and restored, so replacing the text from code
				// reaches no widget.
				Callback listener = inputListener;
				inputListener = null;
				putInputText(text);
				inputListener = listener;
			}
		});
	}

	public void clearInput() {
		// Empties the text without resetting cursorOffset or the listener.
		setInputText("");
	}

	/**
	 * The offset counts from the end of the text, as the text field's caret does; -1 leaves the
	 * cursor where it is.
	 */
	public void setCursorOffset(final int offset) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any negative value, not only -1, leaves cursorOffset and the caret unchanged.
				if (offset >= 0) {
					cursorOffset = offset;
					placeCursor();
				}
			}
		});
	}

	private void putInputText(String text) {
		// setText fires afterTextChanged, which is why callers null inputListener around this
		// call.
		inputView.setText(text == null ? "" : text);
		placeCursor();
	}

	private void placeCursor() {
		int length = inputView.getText().length();
		// Example: text of length 10 with offset 3 puts the caret at 7; an offset of 15 is clamped
		// to the length, giving 0.
		inputView.setSelection(Math.max(0, length - Math.min(cursorOffset, length)));
	}

	/**
	 * Called on the UI thread when the keyboard changed the text; the widget gets it on the GL
	 * thread.
	 */
	void onInputChanged(Editable text) {
		Callback listener = inputListener;
		// With no listener the change is dropped, as happens while text is set from code.
		if (listener != null) {
			canvas.queueEvent(new InputTask(listener, text.toString()));
		}
	}

	/*******************************************
	 * INPUT DIALOG AND PICTURES
	 *******************************************/

	/**
	 * Lets the player take a picture or pick one from the gallery; the listener gets its bytes
	 * (null if none) as an ImageResult.
	 */
	public void addIdentityListener(final ResultListener listener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Replaces any earlier pending listener; only the latest request gets a result.
				imageListener = listener;
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				Intent chooser = Intent.createChooser(pick, null);
				// The camera capture intent is offered inside the gallery chooser, so one dialog
				// covers both sources.
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE) });
				try {
					startActivityForResult(chooser, REQUEST_IMAGE);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorFile.logger.logException(e);
					imageListener = null;
					// If starting the chooser fails, the listener still gets one result, with null
					// bytes.
					canvas.queueEvent(new ResultTask(listener, new ImageResult(null)));
				}
			}
		});
	}

	/**
	 * Shows the text input dialog with the text; the listener gets a TextResult, accepted with the
	 * typed text or cancelled.
	 */
	public void addNamedIdentityListener(final ResultListener listener, final String text, final boolean multiline) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText edit = new EditText(MainActivity.this);
				if (multiline) {
					edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				} else {
					edit.setSingleLine(true);
				}
				edit.setText(text);
				// OK sends an accepted TextResult with the edited text. Cancel and the back key
				// end in onCancel, which sends a rejected result carrying the original text.
				new AlertDialog.Builder(MainActivity.this)
						.setView(edit)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								canvas.queueEvent(new ResultTask(listener, new TextResult(true, edit.getText().toString())));
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// cancel rather than dismiss, so the shared OnCancelListener sends
								// the rejected result.
								dialog.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								canvas.queueEvent(new ResultTask(listener, new TextResult(false, text)));
							}
						})
						.show();
			}
		});
	}

	/*******************************************
	 * SERVICES AND VIEWS
	 *******************************************/

	public SdkHelper getSdkHelper() {
		return sdkHelper;
	}

	public BillingManager getBillingManager() {
		return billingManager;
	}

	/**
	 * Shares on the UI thread, where the social sign-in page opens.
	 */
	public void share(final ShareContent content) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				socialManager.share(content);
			}
		});
	}

	/**
	 * Stops the GL view while another view (the social login page) is shown.
	 */
	public void pauseActivity() {
		// Pauses only the GL view; the music and the active flag are left as they are.
		canvas.onPause();
	}

	/**
	 * Goes back from another view to the game's GL view.
	 */
	public void startRendering() {
		// The FrameLayout from onCreate, holding the hidden field and the canvas, is put back as
		// the content view before rendering resumes.
		setContentView(layout);
		canvas.onResume();
	}

	/**
	 * Hands each change of the hidden field's text to the activity.
	 */
	static class InputWatcher implements TextWatcher {
		private final MainActivity activity;

		InputWatcher(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only afterTextChanged is used; it runs on the UI thread for every edit, including
			// text set from code.
			activity.onInputChanged(s);
		}
	}

	/**
	 * Gives the keyboard's text to the widget.
	 */
	static class InputTask implements Runnable {
		private final Callback listener;
		private final String text;

		InputTask(Callback listener, String text) {
			this.listener = listener;
			this.text = text;
		}

		@Override
		public void run() {
			// Runs on the GL thread through canvas.queueEvent; the text is a String snapshot, not
			// the live Editable.
			listener.setValue(text);
		}
	}

	/**
	 * Gives a dialog's or a pick's result to its listener.
	 */
	static class ResultTask implements Runnable {
		private final ResultListener listener;
		private final ResultEvent result;

		ResultTask(ResultListener listener, ResultEvent result) {
			this.listener = listener;
			this.result = result;
		}

		@Override
		public void run() {
			// Image and text results share this path: built on the UI thread, run on the GL
			// thread.
			listener.onResult(result);
		}
	}

	/**
	 * Carries the rolled-up flag to GameServerSender on a background thread.
	 */
	static class BrowserStatusTask implements Runnable {
		private final boolean rolledUp;

		BrowserStatusTask(boolean rolledUp) {
			this.rolledUp = rolledUp;
		}

		@Override
		public void run() {
			GameServerSender.sendBrowserStatus(rolledUp);
		}
	}
}
