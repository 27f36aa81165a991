/*
 * A GLSurfaceView that is also its own renderer. The UI thread receives touch and key events and
 * records them into an InputState, while the GL thread's onDrawFrame swaps that state out under
 * queueLock, runs the GameMain scene with it and presents the frame. Most platform work is
 * forwarded to a static BrowserHandler, which must be installed with setIsolatedLocationsInterface
 * before any instance is constructed, because init already calls it. onSurfaceChanged creates the
 * shared ClipCanvas and scene on the first surface and only reconfigures them afterwards. Other
 * threads hand GL object ids to the delete queues, so the deletions happen on the GL thread at the
 * start of the next frame.
 */
package Platform.Browser;

import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.format.SimpleFormat;
import app.game.GameMain;
import app.game.HelpBarrier;
import app.game.InputState;
import app.state.Caches;
import app.ui.widget.ChatView;
import app.ui.widget.ToggleWidget;
import app.ui.widget2.PGroup;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import errorlog.ErrorFile;
import tordania.core.ContextManager;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import Platform.cache.SignedFileCache;
import start.MainActivity;

public class C_Canvas extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Receives lifecycle, input, drawing and screen calls. Every call site dereferences it
     * directly, so it has to be set before any of them runs.
     */
    private static BrowserHandler callbacks = null;
    public static C_Canvas instance = null;
    /**
     * Guards the exchange of inputFront and inputBack in onDrawFrame against the writes that
     * onTouchEvent makes to inputFront and to the shared pinch fields.
     */
    private static final ReentrantLock queueLock = new ReentrantLock();
    /**
     * On-screen debug log holding at most 31 lines. log appends to it and onDrawFrame reads it,
     * both synchronized on this vector.
     */
    private static final Vector logLines = new Vector();
    private static int logCounter = 0;
    private static boolean touchDisabled = false;
    public static final Point screenSize = new Point(0, 0);
    private static ClipCanvas graphics = null;
    public static int dragDeltaX = 0;
    public static ConcurrentLinkedQueue inputQueue = new ConcurrentLinkedQueue();
    public static ChatView currentChat = null;
    public static ChatView lastChat = null;
    /**
     * Passed to the handler with every touch event. Maintained by addListener, removeListener and
     * hasListener.
     */
    public static Vector listeners = new Vector();
    public static boolean listenerActive = false;
    /**
     * Ids of GL objects awaiting deletion. Any thread may enqueue an id; onDrawFrame drains the
     * queues on the GL thread, where the context is current.
     */
    private static ConcurrentLinkedQueue framebuffersToDelete = new ConcurrentLinkedQueue();
    private static ConcurrentLinkedQueue renderbuffersToDelete = new ConcurrentLinkedQueue();
    private static ConcurrentLinkedQueue texturesToDelete = new ConcurrentLinkedQueue();
    public static long frameTime = System.currentTimeMillis();
    public static Context context = null;
    public static float uiScale = 10.0f;
    /**
     * The first D-pad press clears this flag and is otherwise swallowed; every touch event sets it
     * again. isIntroActive reports its value.
     */
    private static boolean firstFrame = true;
    private static GameMain scene = null;
    private Object frameLock = new Object();
    /**
     * inputFront collects events between frames, and inputBack is the snapshot the current frame
     * reads. The two are exchanged at the start of each frame.
     */
    private InputState inputFront = new InputState();
    private InputState inputBack = new InputState();
    float pinchScale = 0.0f;
    float pinchScaleStart = 0.0f;
    ByteBuffer pixelBuffer = null;
    private int maxViewportSize;
    /**
     * keyDir holds the direction of a held arrow key until its key-up. pendingDir holds a press
     * that has not yet been delivered to a frame.
     */
    private byte keyDirX = 0;
    private byte keyDirY = 0;
    private byte pendingDirX = 0;
    private byte pendingDirY = 0;
    private boolean tapCandidate = false;
    /**
     * Squared pixel distance a touch may drift from its down point on each axis and still count as
     * a tap. It is recomputed in resizeViewport.
     */
    private int tapSlop = 100;
    boolean gestureActive = false;
    /**
     * Last known position for each pointer id, used to measure how far each move event displaced a
     * pointer.
     */
    float[] pointerX = new float[10];
    float[] pointerY = new float[10];
    private long lastFrameMillis = System.currentTimeMillis();
    SimpleFormat defaultFont = new SimpleFormat("georgia.ttf", false, false, false, false, 0, (byte) 0, (byte) 0);
    private long lastKeyMillis = 0;
    int focusIndex = -1;
    int selectIndex = -1;
    int hoverIndex = -1;
    long startMillis = System.currentTimeMillis();
    MotionPointer touchPointer = null;
    MotionPointer touchPointer2 = null;
    private int dragLastX = 0;
    private long touchDownMillis = 0;
    /**
     * Running position of the gesture: it starts at the primary down point and accumulates the
     * displacement of each move.
     */
    float touchSumX = 0.0f;
    float touchSumY = 0.0f;
    int touchX = 0;
    int touchY = 0;

    public C_Canvas(Context context) {
        super(context);
        this.defaultFont.scale = 0.5f;
        this.defaultFont.colorText = 16777215;
        init(context);
    }

    public C_Canvas(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.defaultFont.scale = 0.5f;
        this.defaultFont.colorText = 16777215;
        init(context);
    }

    public static void tickCallbacks() {
        callbacks.markUpdateTime();
    }

    public static void queueFramebufferDelete(int i) {
        framebuffersToDelete.add(Integer.valueOf(i));
    }

    /**
     * Also derives the tap slop as one 24th of the shorter side, squared. For 1080x1920 that is
     * 45, giving 2025, so a touch may drift up to 45 pixels per axis before it stops being a tap.
     */
    private void resizeViewport(int i, int i2) {
        GLES20.glViewport(0, 0, i, i2);
        this.maxViewportSize = Math.max(i, i2);
        screenSize.x = i;
        screenSize.y = i2;
        this.tapSlop = Math.min(i, i2) / 24;
        this.tapSlop *= this.tapSlop;
        graphics.setViewSize(i, i2);
    }

    private void processInput(Element2 newElement) {
        callbacks.drawLoadingScreen(newElement, scene, graphics, screenSize);
    }

    public static void addListener(PGroup element) {
        listeners.add(element);
    }

    /**
     * Requests an OpenGL ES 2.0 context and continuous rendering (mode 1). The view is made
     * focusable so it receives key events.
     */
    private void init(Context context2) {
        context = context2;
        SignedFileCache.setContext(context2);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(1);
        setFocusable(true);
        callbacks.onPause();
    }

    /**
     * Each line is timestamped with hundredths of a second modulo 10,000,000. Once more than 30
     * lines are held, the oldest is dropped before appending, so the vector peaks at 31 lines.
     */
    public static void log(String str) {
        synchronized (logLines) {
            if (logLines.size() > 30) {
                logLines.removeElementAt(0);
            }
            Vector vector = logLines;
            StringBuilder sb = new StringBuilder();
            sb.append(Long.toString((System.currentTimeMillis() / 10) % 10000000)).append(" ");
            sb.append(str);
            vector.addElement(sb.toString());
        }
    }

    public static void setTouchDisabled(boolean z) {
        touchDisabled = z;
    }

    public static void queueRenderbufferDelete(int i) {
        renderbuffersToDelete.add(Integer.valueOf(i));
    }

    public static void removeListener(PGroup element) {
        listeners.remove(element);
    }

    public static boolean isReady() {
        return callbacks.hasScreen();
    }

    public static void queueTextureDelete(int i) {
        texturesToDelete.add(Integer.valueOf(i));
    }

    public static boolean hasPending() {
        return callbacks.isBusy();
    }

    public static boolean checkState() {
        return callbacks.isNarrow();
    }

    public static boolean hasListener(PGroup element) {
        return listeners.contains(element);
    }

    public static boolean isTouchDisabled() {
        return touchDisabled;
    }

    public static BrowserHandler getIL() {
        return callbacks;
    }

    public static String getDeviceInfo() {
        return Build.BRAND + "  |  " + Build.MODEL + "  |  " + Build.VERSION.RELEASE;
    }

    public static boolean hasCamera() {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera");
    }

    public static boolean supportsFeature() {
        return true;
    }

    public static String getClientVersion() {
        return "Android | Client version " + MainActivity.versionName;
    }

    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static boolean isIntroActive() {
        return firstFrame;
    }

    public static void setIsolatedLocationsInterface(BrowserHandler defaultBrowserHandler) {
        callbacks = defaultBrowserHandler;
    }

    public void logError(Exception exc, String str) {
        exc.printStackTrace();
        ErrorFile.logger.record(exc);
    }

    public void logMessage(String str) {
        callbacks.drawSplash(str, graphics);
    }

    /**
     * true redraws every frame (RENDERMODE_CONTINUOUSLY); false draws only on request
     * (RENDERMODE_WHEN_DIRTY).
     */
    public void setContinuous(boolean z) {
        try {
            if (z) {
                setRenderMode(1);
            } else {
                setRenderMode(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
        }
    }

    @Override // android.view.View
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The handler sees the event first. When it returns true the event stops here, and
        // onKeyDown and onKeyUp are not reached.
        boolean onKeyEvent = callbacks.onKeyEvent(keyEvent);
        return onKeyEvent ? onKeyEvent : super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Does nothing while the help barrier is active or locked. Otherwise it exits the process when
     * the world is empty and flags inputFront as moved. It returns false in every case.
     */
    public boolean updateFrame() {
        if (!HelpBarrier.instance.isActive() && !HelpBarrier.instance.isLocked()) {
            try {
                if (GameMain.instance != null && GameMain.instance.world != null) {
                    if (GameMain.instance.world.isEmpty()) {
                        exitApp();
                    }
                    this.inputFront.hasMoved = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorFile.logger.record(e);
            }
        }
        return false;
    }

    public int getScreenWidth() {
        return screenSize.x;
    }

    public ClipCanvas getGraphics() {
        return graphics;
    }

    public int getScreenHeight() {
        return screenSize.y;
    }

    public String getGlVendor() {
        return "null";
    }

    public String getGlRenderer() {
        return "null";
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            // Stamped first, so everything in this frame shares one time value.
            frameTime = System.currentTimeMillis();
            // Queued deletions are drained before any drawing, and each id is deleted on its own.
            while (!framebuffersToDelete.isEmpty()) {
                int[] iArr = {((Integer) framebuffersToDelete.poll()).intValue()};
                GLES20.glDeleteFramebuffers(1, iArr, 0);
            }
            while (!renderbuffersToDelete.isEmpty()) {
                int[] iArr2 = {((Integer) renderbuffersToDelete.poll()).intValue()};
                GLES20.glDeleteRenderbuffers(1, iArr2, 0);
            }
            while (!texturesToDelete.isEmpty()) {
                int[] iArr3 = {((Integer) texturesToDelete.poll()).intValue()};
                GLES20.glDeleteTextures(1, iArr3, 0);
            }
            graphics.beginFrame();
            try {
                // 2929 is GL_DEPTH_TEST, which stays off for this drawing.
                GLES20.glDisable(2929);
                queueLock.lock();
                try {
                    // Swap the input buffers: the touch thread keeps filling inputFront while this frame reads inputBack.
                    InputState inputState = this.inputFront;
                    this.inputFront = this.inputBack;
                    this.inputBack = inputState;
                    // The fresh front buffer keeps the drag start, so a drag that spans several
                    // frames keeps its origin.
                    this.inputFront.reset();
                    this.inputFront.dragStartX = this.inputBack.dragStartX;
                    this.inputFront.dragStartY = this.inputBack.dragStartY;
                } finally {
                    queueLock.unlock();
                }
                this.inputBack.pendingEvent = graphics;
                // A press not yet delivered wins and is consumed once; otherwise a held key
                // repeats only after 350 ms since its last press. Example: DPAD_RIGHT pressed at
                // t=0 and held reaches the next frame once through pendingDirX. Frames up to t=350
                // then get no direction, and every frame after that gets keyDirX until key-up
                // clears it.
                if (this.pendingDirX != 0 || this.pendingDirY != 0) {
                    this.inputBack.dirX = this.pendingDirX;
                    this.inputBack.dirY = this.pendingDirY;
                    this.pendingDirX = (byte) 0;
                    this.pendingDirY = (byte) 0;
                } else if ((this.keyDirX != 0 || this.keyDirY != 0) && System.currentTimeMillis() - this.lastKeyMillis > 350) {
                    this.inputBack.dirX = this.keyDirX;
                    this.inputBack.dirY = this.keyDirY;
                }
                // Cleared before the scene runs; a non-null value after processFrame marks a chat
                // as shown in this frame.
                currentChat = null;
                callbacks.clearScreens();
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                // 16640 clears both the color and the depth buffers.
                GLES20.glClear(16640);
                scene.processFrame(this.inputBack);
                callbacks.switchScreens();
                // When a chat that was showing is gone, its smiley override is handed to the world
                // and the soft keyboard is hidden.
                if (lastChat != currentChat) {
                    if (currentChat == null && lastChat != null) {
                        GameMain.instance.world.setSmileyOverride(lastChat.getSmileyOverride());
                        MainActivity.instance.hideKeyboard();
                    }
                    lastChat = currentChat;
                }
                // The message the scene builds from this frame's input is passed to the handler's
                // loading-screen drawing.
                processInput(scene.buildFrameMessage(this.inputBack));
                // Log lines are drawn newest first, from the top left, one line height apart.
                if (!logLines.isEmpty()) {
                    synchronized (logLines) {
                        int lineHeight = ClipCanvas.lineHeight(this.defaultFont);
                        int i = 0;
                        for (int size = logLines.size() - 1; size >= 0; size--) {
                            graphics.setStyle(this.defaultFont);
                            graphics.drawText((String) logLines.elementAt(size), 4, i);
                            i += lineHeight;
                        }
                    }
                }
                HelpBarrier.instance.updateIdleTimer();
            } finally {
                // Buffers are swapped even if the scene throws. In that case onStop is skipped and
                // the exception is logged below.
                graphics.swapBuffers();
            }
            callbacks.onStop();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // While the help barrier is active or locked, keys are refused without reaching the
        // superclass.
        if (HelpBarrier.instance.isActive() || HelpBarrier.instance.isLocked()) {
            return false;
        }
        try {
            // 19 to 22 are the D-pad arrows, 23 the D-pad center and 82 the menu key. With
            // firstFrame set, an arrow or center press only clears the flag. Otherwise an arrow
            // sets both the held and the pending direction and records the press time.
            switch (i) {
                case 19:
                    if (!firstFrame) {
                        this.lastKeyMillis = System.currentTimeMillis();
                        this.keyDirY = (byte) -1;
                        this.pendingDirY = (byte) -1;
                        break;
                    } else {
                        firstFrame = false;
                        break;
                    }
                case 20:
                    if (!firstFrame) {
                        this.lastKeyMillis = System.currentTimeMillis();
                        this.keyDirY = (byte) 1;
                        this.pendingDirY = (byte) 1;
                        break;
                    } else {
                        firstFrame = false;
                        break;
                    }
                case 21:
                    if (!firstFrame) {
                        this.lastKeyMillis = System.currentTimeMillis();
                        this.keyDirX = (byte) -1;
                        this.pendingDirX = (byte) -1;
                        break;
                    } else {
                        firstFrame = false;
                        break;
                    }
                case 22:
                    if (!firstFrame) {
                        this.lastKeyMillis = System.currentTimeMillis();
                        this.keyDirX = (byte) 1;
                        this.pendingDirX = (byte) 1;
                        break;
                    } else {
                        firstFrame = false;
                        break;
                    }
                case 23:
                    if (firstFrame) {
                        firstFrame = false;
                        break;
                    } else {
                        this.inputFront.isScrolling = true;
                        break;
                    }
                // The menu key sets isLongPress whatever the value of firstFrame.
                case 82:
                    this.inputFront.isLongPress = true;
                    break;
            }
            return super.onKeyDown(i, keyEvent);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
            return false;
        }
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        try {
            // Releasing either vertical arrow clears the vertical direction, and likewise for
            // horizontal. The pending direction is kept, so a quick tap still reaches one frame.
            switch (i) {
                case 19:
                case 20:
                    this.keyDirY = (byte) 0;
                    break;
                case 21:
                case 22:
                    this.keyDirX = (byte) 0;
                    break;
            }
            return super.onKeyUp(i, keyEvent);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
            return false;
        }
    }

    @Override // android.opengl.GLSurfaceView
    public void onPause() {
        try {
            super.onPause();
            callbacks.pauseScreen();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
        }
    }

    @Override // android.opengl.GLSurfaceView
    public void onResume() {
        super.onResume();
        callbacks.resumeScreen();
    }

    /**
     * Runs for each new or resized surface. The canvas and scene are created once and kept; the
     * background task starts only with the first scene and is given the larger screen side.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int i, int i2) {
        instance = this;
        try {
            ContextManager.onContextReset();
            GLES20.glViewport(0, 0, i, i2);
            Caches.clearAll();
            // Scale relative to a 1500-pixel short side: a 1080-pixel short side gives 0.72.
            uiScale = Math.min(i, i2) / 1500.0f;
            if (graphics == null) {
                graphics = new ClipCanvas(Math.max(i, i2));
            }
            graphics.setSurfaceView(this);
            graphics.clearBatch();
            resizeViewport(i, i2);
            if (scene == null) {
                scene = new GameMain(this);
                callbacks.startBackgroundTask(this.maxViewportSize);
            }
            scene.onScreenChanged(graphics, true);
            callbacks.onSurfaceChanged(gl, i, i2);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eGLConfig) {
        callbacks.onSurfaceCreated(gl, eGLConfig);
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Action codes are masked to the low byte: 0 down, 1 up, 2 move, 5 and 6 secondary pointer
        // down and up. listenerActive is cleared on up before any early return.
        if ((motionEvent.getAction() & 255) == 1) {
            listenerActive = false;
        }
        // While the help barrier is active, every event is consumed and only the lift is passed
        // on, as a tap.
        if (HelpBarrier.instance.isActive()) {
            if ((motionEvent.getAction() & 255) == 1) {
                HelpBarrier.instance.onTap(motionEvent.getX(), motionEvent.getY());
            }
            return true;
        }
        if (HelpBarrier.instance.isLocked()) {
            return true;
        }
        if (scene == null) {
            return false;
        }
        try {
            int action = motionEvent.getAction() & 255;
            if (action == 0) {
                listenerActive = true;
                ToggleWidget.animationsEnabled = true;
            }
            if (action == 1) {
                ToggleWidget.animationsEnabled = false;
            }
            // A gesture in progress is dropped while the game is busy, before the handler decides
            // the new gesture state.
            if (this.gestureActive && GameMain.instance.isBusy()) {
                this.gestureActive = false;
            }
            this.gestureActive = callbacks.onTouchEvent(motionEvent, action, this.gestureActive, scene, currentChat, screenSize, listeners);
            // Each touch re-arms firstFrame, so the next D-pad press after touching is swallowed.
            firstFrame = true;
            // The code below writes inputFront and the shared pinch fields, so it must hold the
            // lock that onDrawFrame uses for its exchange.
            queueLock.lock();
            try {
                // Primary down: all accumulators start at this point, and the gesture counts as a
                // tap until movement exceeds the slop.
                if (action == 0) {
                    int pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
                    this.pointerX[pointerId] = motionEvent.getX();
                    this.touchSumX = motionEvent.getX();
                    this.pointerY[pointerId] = motionEvent.getY();
                    this.touchSumY = motionEvent.getY();
                    this.touchPointer = new MotionPointer(motionEvent);
                    this.touchDownMillis = System.currentTimeMillis();
                    this.touchX = (int) motionEvent.getX();
                    this.touchY = (int) motionEvent.getY();
                    this.dragLastX = this.touchX;
                    this.inputFront.dragStartX = this.touchX;
                    this.inputFront.dragStartY = this.touchY;
                    this.inputFront.pointerOne = new Point(this.inputFront.dragStartX, this.inputFront.dragStartY);
                    this.tapCandidate = true;
                }
                // The first arrival of a second pointer starts a pinch. The finger distance is
                // stored in both startX and startY, and the midpoint in lastX/deltaX and
                // lastY/deltaY. Example: pointers at (0,0) and (30,40) give distance 50 and
                // midpoint (15,20).
                if (action == 5) {
                    int pointerId2 = motionEvent.getPointerId(motionEvent.getActionIndex());
                    this.pointerX[pointerId2] = motionEvent.getX();
                    this.pointerY[pointerId2] = motionEvent.getY();
                    if (this.touchPointer2 == null) {
                        this.touchPointer2 = new MotionPointer(motionEvent);
                        InputState.touchActive = true;
                        InputState.startX = InputState.startY = (float) Math.sqrt(((this.touchPointer2.posX - this.touchPointer.posX) * (this.touchPointer2.posX - this.touchPointer.posX)) + ((this.touchPointer2.posY - this.touchPointer.posY) * (this.touchPointer2.posY - this.touchPointer.posY)));
                        InputState.lastX = InputState.deltaX = (this.touchPointer.posX + this.touchPointer2.posX) / 2.0f;
                        InputState.lastY = InputState.deltaY = (this.touchPointer.posY + this.touchPointer2.posY) / 2.0f;
                    }
                } else if (action == 2) {
                    if (this.touchPointer != null) {
                        this.touchPointer.updatePosition(motionEvent);
                    }
                    if (this.touchPointer2 != null) {
                        this.touchPointer2.updatePosition(motionEvent);
                    }
                    if (this.touchPointer != null && this.touchPointer2 != null) {
                        InputState.touchActive = true;
                        InputState.startX = (float) Math.sqrt(((this.touchPointer2.posX - this.touchPointer.posX) * (this.touchPointer2.posX - this.touchPointer.posX)) + ((this.touchPointer2.posY - this.touchPointer.posY) * (this.touchPointer2.posY - this.touchPointer.posY)));
                        InputState.lastX = (this.touchPointer.posX + this.touchPointer2.posX) / 2.0f;
                        InputState.lastY = (this.touchPointer.posY + this.touchPointer2.posY) / 2.0f;
                    }
                    // dragDeltaX is updated only once 50 ms have passed since the down event.
                    if (System.currentTimeMillis() - this.touchDownMillis > 50) {
                        int x = (int) motionEvent.getX();
                        dragDeltaX = x - this.dragLastX;
                        this.dragLastX = x;
                    }
                    // Adds how far the action pointer moved since its stored position, then
                    // refreshes the stored positions of all pointers.
                    int pointerId3 = motionEvent.getPointerId(motionEvent.getActionIndex());
                    this.touchSumX += motionEvent.getX() - this.pointerX[pointerId3];
                    this.touchSumY += motionEvent.getY() - this.pointerY[pointerId3];
                    for (int i2 = 0; i2 < motionEvent.getPointerCount(); i2++) {
                        int pointerId4 = motionEvent.getPointerId(i2);
                        this.pointerX[pointerId4] = motionEvent.getX(i2);
                        this.pointerY[pointerId4] = motionEvent.getY(i2);
                    }
                    int i3 = (int) this.touchSumX;
                    int i4 = (int) this.touchSumY;
                    this.inputFront.pointerThree = new Point(i3, i4);
                    // The tap check runs per axis against the squared slop. With a slop of 2025,
                    // moving 46 pixels sideways (2116) ends the gesture's chance of being a tap.
                    if ((i3 - this.touchX) * (i3 - this.touchX) > this.tapSlop || (i4 - this.touchY) * (i4 - this.touchY) > this.tapSlop) {
                        this.tapCandidate = false;
                    }
                } else if (action == 6) {
                    // Secondary lift: the lifted pointer is forgotten, and if it was the first,
                    // the second takes its place. The pinch stays active only while two pointers
                    // remain.
                    int pointerId5 = motionEvent.getPointerId(motionEvent.getActionIndex());
                    if (this.touchPointer != null && this.touchPointer.pointerId == pointerId5) {
                        this.touchPointer = null;
                    }
                    if (this.touchPointer2 != null && this.touchPointer2.pointerId == pointerId5) {
                        this.touchPointer2 = null;
                    }
                    if (this.touchPointer == null) {
                        this.touchPointer = this.touchPointer2;
                        this.touchPointer2 = null;
                    }
                    InputState.touchActive = this.touchPointer2 != null;
                } else if (action == 1) {
                    // Final up: the last displacement is added in, the end point is stored in
                    // dragStart and pointerTwo, and isMultiTouch receives whether the gesture
                    // stayed within the tap slop.
                    int pointerId6 = motionEvent.getPointerId(motionEvent.getActionIndex());
                    this.touchSumX += motionEvent.getX() - this.pointerX[pointerId6];
                    this.touchSumY += motionEvent.getY() - this.pointerY[pointerId6];
                    this.pointerX[pointerId6] = motionEvent.getX();
                    this.pointerY[pointerId6] = motionEvent.getY();
                    this.touchPointer2 = null;
                    this.touchPointer = null;
                    dragDeltaX = 0;
                    this.inputFront.dragStartX = (int) this.touchSumX;
                    this.inputFront.dragStartY = (int) this.touchSumY;
                    this.inputFront.pointerTwo = new Point(this.inputFront.dragStartX, this.inputFront.dragStartY);
                    this.inputFront.isMultiTouch = this.tapCandidate;
                    InputState.touchActive = false;
                }
            } finally {
                queueLock.unlock();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
            return false;
        }
    }

    public void setDefaultFont() {
        try {
            if (scene != null && scene.world != null) {
                scene.world.mode = (byte) 153;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.record(e);
        }
    }

    public void exitApp() {
        System.exit(0);
    }

    @Override
    public String toString() {
        return "CLASS{79}";
    }
}
