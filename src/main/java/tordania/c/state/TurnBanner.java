/*
 * Slides a banner quad in, holds it, and slides it out, all driven from render, so state advances
 * only while the banner is drawn. showYourTurn, showWin and showLost each pick a texture and
 * record which hold follows the slide-in: a timed hold for a turn, a longer hold for a win or
 * loss. The banner's motion decides when a slide ends, and frame time decides when a hold ends.
 */
package tordania.c.state;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.effect2.LinearSweep;
import tordania.effect2.Motion;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.core.GameUtil;
import tordania.light.Light;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class TurnBanner implements SceneNode {
    private static final byte STATE_NONE = 0;
    private static final byte STATE_VISIBLE = 1;
    private static final byte STATE_TIMER = 2;
    private static final byte STATE_WON = 3;
    private static final byte STATE_LOST = 4;
    private static final byte STATE_DISAPPEAR = 5;

    private byte state;
    /**
     * The raw state entered after sliding in: 2 is STATE_TIMER, 3 is STATE_WON and 4 is
     * STATE_LOST.
     */
    private byte outcome;
    private long stateTime;
    /**
     * Hold length for a turn banner, compared with differences of GameUtil.getLastFrameTime
     * values.
     */
    private float timeout;
    private float slideDistance;
    private float slideSpeed;
    private QuadMesh banner;

    public TurnBanner() {
        super();
        this.state = 0;
        this.outcome = 2;
        this.timeout = 500;
        this.slideDistance = 3.5f;
        this.slideSpeed = 0.01f;
        banner = new QuadMesh(1, 0.5f, 1, 1, null, false, true);
        banner.getFlags().depthTestEnabled = false;
        banner.setTransform(new PointRotationY());
        banner.getFlags().clearHostCopies();
        banner.getMaterial().setVisible(true);
        banner.getMaterial().setTextureName("progresscubes");
    }

    public void showLost() {
        // Takes effect at rest or in the win, loss or slide-out states, restarting the slide-in;
        // ignored while sliding in or in the timed hold.
        if ( state != STATE_VISIBLE && state != STATE_TIMER )
        {
            banner.attach( new LinearSweep(0, slideDistance, slideSpeed) );
            state = STATE_VISIBLE;
            banner.getMaterial().setTextureName("youlost");

            outcome = 4;
        }
    }

    public void showWin() {
        if ( state != STATE_VISIBLE && state != STATE_TIMER )
        {
            banner.attach( new LinearSweep(0, slideDistance, slideSpeed) );
            state = STATE_VISIBLE;
            banner.getMaterial().setTextureName("youwin");

            outcome = 3;
        }
    }

    public void showYourTurn() {
        if ( state != STATE_VISIBLE && state != STATE_TIMER )
        {
            banner.attach( new LinearSweep(0, slideDistance, slideSpeed) );
            banner.getMaterial().setTextureName("yourturn");

            state = STATE_VISIBLE;
            outcome = 2;
        }
    }

    @Override
    public void render(AndroidGL20 g, Camera c, Light l) {
        if ( state != STATE_NONE ) {
            switch ( state ) {
                case STATE_VISIBLE:
                    // Slide-in finished: enter the recorded outcome state, stamp the time and
                    // detach the finished sweep.
                    if ( !banner.getRenderListener().isActive() ) {
                        state = outcome;
                        stateTime = GameUtil.getLastFrameTime();
                        banner.attach((Motion) null);
                    }
                    break;

                case STATE_TIMER:
                    if ( GameUtil.getLastFrameTime() - stateTime >= timeout ) {
                        // After timeout elapses, the sweep runs back from slideDistance to 0.
                        banner.attach( new LinearSweep(slideDistance, 0, slideSpeed) );
                        state = STATE_DISAPPEAR;
                    }
                    break;

                case STATE_DISAPPEAR:
                    if ( !banner.getRenderListener().isActive() ) {
                        // Back at rest; render stops drawing the banner until a show call.
                        state = STATE_NONE;
                        banner.attach((Motion) null);
                    }
                    break;

                case STATE_WON:
                case STATE_LOST:
                    // Win and loss hold for 2000, four times the turn banner's timeout.
                    if ( GameUtil.getLastFrameTime() - stateTime >= 2000 ) {
                        banner.attach( new LinearSweep(slideDistance, 0, slideSpeed) );
                        state = STATE_DISAPPEAR;
                    }
                    break;

                default:
                    break;
            }

            banner.render(g, c, l);
        }
    }

    @Override
    public MeshRenderer getFlags() {
        return null;
    }

    @Override
    public Transform getTransform() {
        // Returns null, and setTransform ignores its argument, so placement comes only from the
        // attached sweeps.
        return null;
    }

    @Override
    public void update() {
        banner.update();
    }

    @Override
    public void attach(CullVolume volume) {

    }

    @Override
    public void setTransform(Transform m) {

    }

    @Override
    public RenderState getMaterial() {
        return null;
    }

    @Override
    public void attach(Motion motion) {

    }
}
