/*
 * Shows queued message groups one at a time as a banner that slides in from the left, holds, then
 * slides back out, drawn through a ToggleWidget overlay registered with the canvas. When no
 * message is showing, any event dequeues the next one, or clears the whole queue while HelpBarrier
 * is active or locked, and does nothing else. A layout event (ACTION_ALL) then sizes the icon,
 * close button, frame, background and message and starts the slide-in. Paint events advance the
 * phase by elapsed time and draw. A click inside the banner during the hold phase starts the
 * slide-out, and any other event goes to the current message.
 */
package app.ui.widget2;

import Platform.Browser.C_Canvas;
import Platform.Images.DecodedImage;

import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Bounds;
import app.expr.eval.Element2;
import app.game.GameMain;
import app.game.HelpBarrier;
import app.layout.BlankSize;
import app.layout.NamedSize;
import app.layout.SizeRule;
import app.ui.widget.ToggleWidget;

import app.resourcecache.ResourceCache;

import java.util.Vector;

public class RunningLine implements EventListener{
    /**
     * The phase constants are final fields with constant initializers, so they can serve as switch
     * case labels.
     */
    private final byte phaseIn = 0;
    private final byte phaseHold = 1;
    private final byte phaseOut = 2;
    /**
     * Static and shared by all instances; when false, the banner is drawn at availableHeight minus
     * the background height instead of at y 0.
     */
    private static boolean animated = true;
    /**
     * Set only by loadRaceIcon, which must run before the first layout event because layout reads
     * this icon's size.
     */
    private static SizeRule iconImage;
    private long startTime;
    private int availableHeight;  public final Vector queue = new Vector();
    /**
     * Starts in the slide-out phase; the real phase is set when layout starts a message.
     */
    private byte phase = phaseOut;
    private ToggleWidget overlay = null;
    private PGroup currentMessage = null;
    private SizeRule closeIcon;
    private SizeRule background;
    private SizeRule frame;
    private Bounds frameRect;
    private Bounds iconRect;
    private Bounds backgroundRect;
    private Bounds closeRect;
    /**
     * Set when a message is dequeued and cleared by the next layout pass; painting is skipped
     * while it is set, so no frame is drawn before sizes exist.
     */
    private boolean justStarted;
    /**
     * Horizontal slide offset, running from minus the screen width (hidden) to 0 (fully shown).
     */
    private int offsetX;
    private int offsetY;
    /**
     * Both durations are in milliseconds, since they are compared with currentTimeMillis
     * differences.
     */
    private float showDuration;
    private float slideDuration;

    public RunningLine() {
        this.closeIcon = new NamedSize("!Style/RunningLine/icons/Img" + ResourceCache.selectSizeLevel() + "/krestik.png");
        this.background = new BlankSize("!Style/RunningLine/bg_2.png");
        this.frame = new BlankSize("!Style/RunningLine/frame1.png");
        this.frameRect = new Bounds();
        this.iconRect = new Bounds();
        this.backgroundRect = new Bounds();
        this.closeRect = new Bounds();
        this.justStarted = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.showDuration = 2500.0F;
        this.slideDuration = 500.0F;
    }



    public static void setAnimated(boolean onScreen){
        animated = onScreen;
    }

    private boolean isPlayerBusy() {
        return HelpBarrier.instance != null && (HelpBarrier.instance.isActive() || HelpBarrier.instance.isLocked());
    }

    public static void loadRaceIcon(int race) {

        final String raceCode;

        // Race values 0, 1 and 3 have their own icon names; any other value, including 2, uses the
        // default name.
        switch (race) {
            case 0:
                raceCode = "human";
                break;
            case 1:
                raceCode = "elf";
                break;
            case 3:
                raceCode = "ork";
                break;
            default:
                raceCode = "gnom";
                break;
        }
        // The icon path includes the size level chosen by ResourceCache, so it matches the screen
        // density.
        iconImage = new NamedSize("!Style/RunningLine/icons/Img" + ResourceCache.selectSizeLevel() + "/" + raceCode + ".png");
    }

    public void setAvailableHeight(int height){
        this.availableHeight = height;
    }

    public void addMessage(PGroup message) {
        this.queue.addElement(message);
    }

    public boolean onCloseClicked(Element2 event, int x, int y) { boolean consumed = false;
        // The hit test uses the background rectangle shifted by the current slide offsets. A hit
        // while a message is shown is always consumed, but only the hold phase starts the
        // slide-out.
        if (this.currentMessage != null && x >= this.offsetX + this.backgroundRect.getLeftEdge() && x <= this.offsetX + this.backgroundRect.getLeftEdge() + this.backgroundRect.getWidth()
                && y >= this.offsetY && y <= this.offsetY + this.backgroundRect.getHeight())
            if (this.phase != phaseHold) {
                consumed = true;
            } else {
                this.phase = phaseOut;
                // Resetting startTime makes the slide-out measure elapsed time from this click.
                this.startTime = System.currentTimeMillis();
                consumed = true;
            }
        return consumed;
    }

    @Override
    public String toString(){
        return "CLASS{46}";
    }

    @Override
    public void handleEvent(Element2 event){
        if(this.currentMessage == null){
            if(!this.queue.isEmpty()){
                if(this.isPlayerBusy())  this.queue.clear();//remove all messages if player is busy
                else{

                    // The overlay is created once and registered again if something has removed it
                    // from the canvas listeners.
                    if(this.overlay == null){
                        this.overlay = new ToggleWidget();
                        C_Canvas.addListener(this.overlay);
                    }else if(!C_Canvas.listeners.contains(this.overlay)){
                        C_Canvas.addListener(this.overlay);
                    }

                    this.currentMessage = (PGroup) this.queue.firstElement();
                    this.queue.removeElementAt(0);
                    GameMain.stateCode = 22;
                    this.justStarted = true;
                }
            }
        }else if (event.type == ActionCodes.ACTION_ALL) {
            final int iconHeight;

            iconHeight = iconImage.maxSize(null);

            this.closeRect.x = this.closeIcon.minSize(null);
            this.closeRect.y = this.closeIcon.maxSize(null);
            // The close button is aligned so its right edge meets the screen's right edge.
            this.closeRect.setLeft(C_Canvas.screenSize.x - this.closeRect.getWidth());

            this.iconRect.x = iconImage.minSize(null);
            this.iconRect.y = iconHeight;
            this.iconRect.setLeft(0);
            this.iconRect.setTop(0);

            final DecodedImage frameImage = ResourceCache.instance.getImage("!Style/RunningLine/frame1.png", true);

            this.frameRect.x = C_Canvas.screenSize.x;
            this.frameRect.y = frameImage.getY();
            this.frameRect.setTop(0);
            this.frameRect.setLeft(0);

            // The message gets the width left between the icon and the close button; e.g. screen
            // 800, icon 64 and close 48 give 688.
            this.currentMessage.setHorizontalPixels(C_Canvas.screenSize.x - this.iconRect.getWidth()-this.closeRect.getWidth());

            this.currentMessage.handleEvent(event);
            this.overlay.setWidth2(C_Canvas.screenSize.x);
            // The overlay is at least 5/4 of the icon height, e.g. a 48 px icon gives 60 px, or
            // taller if the message needs it.
            this.overlay.setHeight2(Math.max(this.currentMessage.height4, iconHeight * 5 / 4));
            this.overlay.setX(0);
            this.overlay.setY(this.availableHeight);

            // The icon and the message are centred vertically in the overlay, and the message
            // starts right after the icon.
            this.iconRect.setTop((this.overlay.getHeight() - this.iconRect.getHeight()) / 2);
            this.currentMessage.left2 = this.iconRect.getWidth();
            this.currentMessage.top2 = (this.overlay.getHeight() - this.currentMessage.height4) / 2;
            this.backgroundRect.x = C_Canvas.screenSize.x;
            this.backgroundRect.y = this.overlay.getHeight();
            this.backgroundRect.setLeft(0);

            // Only the first layout after a dequeue hides the banner off-screen to the left and
            // starts the slide-in; later layouts keep the current offset and phase.
            if (this.justStarted) {
                this.offsetX = -C_Canvas.screenSize.x;
                this.justStarted = false;
                this.phase = phaseIn;
                this.startTime = System.currentTimeMillis();
            }
        } else if (event.type == ActionCodes.ACTION_PAINT) {

            if (!this.justStarted) {
                long currentTime = System.currentTimeMillis();
                // A busy player cuts any showing message short by starting the slide-out from its
                // current offset.
                if(this.isPlayerBusy() && this.phase != phaseOut){
                    this.phase = phaseOut;
                    this.startTime = currentTime;
                }

                if (event.view != null) {
                    this.offsetY = animated ? 0 : (this.availableHeight - this.backgroundRect.getHeight());
                    switch (this.phase){
                        case phaseIn:
                            // Each paint adds the time elapsed since startTime scaled to the
                            // screen width; e.g. 100 ms on an 800 px screen with the 500 ms slide
                            // adds 160 px.
                            this.offsetX = (int)(this.offsetX + (currentTime - this.startTime) * C_Canvas.screenSize.x / this.slideDuration);
                            if(this.offsetX >= 0){
                                this.offsetX = 0;
                                this.phase = phaseHold;
                            }
                            break;
                        case phaseHold:
                            this.offsetX = 0;
                            // startTime is not reset when the hold begins, so the hold ends
                            // slideDuration plus showDuration after the slide-in started: 3000 ms
                            // with the defaults.
                            if (currentTime - this.startTime >= this.slideDuration + this.showDuration) {
                                this.startTime = currentTime;
                                this.phase = phaseOut;
                            }
                            break;
                        case phaseOut:
                            this.offsetX = (int)(this.offsetX - (currentTime - this.startTime) * C_Canvas.screenSize.x / this.slideDuration);
                            // Once fully off-screen the message is dropped and painting stops
                            // here; the next event dequeues the next message.
                            if(this.offsetX <= -C_Canvas.screenSize.x){
                                this.offsetX = -C_Canvas.screenSize.x;

                                currentMessage = null;
                                return;
                            }
                            break;
                    }
                    // Moving the overlay and its touch offsets keeps input hits aligned with the
                    // sliding banner.
                    this.overlay.setX(this.offsetX);
                    this.overlay.touchX = this.offsetX;
                    this.overlay.touchY = this.offsetY;
                    // Drawing below is in banner coordinates; the shift is undone after the close
                    // icon is drawn.
                    event.setPosition(this.offsetX, this.offsetY);


                    event.view.screen.drawElementAtLayout(this.background, this.backgroundRect);
                    // The frame image is drawn twice, along the top edge and along the bottom edge
                    // of the background.
                    this.frameRect.setTop(0);
                    event.view.screen.drawElementAtLayout(this.frame, this.frameRect);
                    this.frameRect.setTop(this.backgroundRect.getHeight() - this.frameRect.getHeight());
                    event.view.screen.drawElementAtLayout(this.frame, this.frameRect);
                    event.view.screen.drawElementAtLayout(iconImage, this.iconRect);


                    this.currentMessage.handleEvent(event);
                    event.view.screen.drawElementAtLayout(this.closeIcon, this.closeRect);

                    event.setPosition(-this.offsetX, -this.offsetY);
                }
            }
        } else {
            // Events other than layout and paint reach the message without the slide offset.
            this.currentMessage.handleEvent(event);
        }
    }
}
