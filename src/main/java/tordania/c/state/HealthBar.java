/*
 * Draws a health bar as three quads without depth testing: a background, a foreground given the
 * background's transform, and a frame whose X scale and texture follow value divided by max. The
 * value is also drawn as text, using a font shared by all bars. setValue recomputes the fraction
 * before choosing the frame texture, because the texture choice reads the fraction.
 */
package tordania.c.state;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.format.SimpleFormat;
import tordania.camera.Camera;
import tordania.camera2.Device;
import tordania.effect.Renderable;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;
import tordania.culling.CullVolume;
import tordania.effect2.Motion;

public class HealthBar implements SceneNode {
    /**
     * Created by the first bar built and reused by every later one, together with its line height.
     */
    private static SimpleFormat font;
    private static float fontHeight;
    private Renderable background;
    private Renderable foreground;
    private Renderable frame;
    /**
     * value / max, recomputed on each value change; it scales the frame and picks its texture.
     */
    private float fraction;
    private boolean visible;
    private float width;
    private float height;
    private int value;
    private String text;
    private int max;

    public HealthBar(float width, float height, int value, int max) {
        super();
        this.visible = true;
        this.width = width;
        this.height = height;
        this.value = value;
        this.text = value + "";
        this.max = max;

        createSprites();

        updateFraction();
        updateFrame();
    }

    private void createSprites() {
        background = new QuadMesh(width, height, 1, 1, false, true);
        background.getFlags().depthTestEnabled = false;
        background.getMaterial().setTextureName("progrback");
        foreground = new Renderable(background, true);
        foreground.getFlags().depthTestEnabled = false;
        foreground.getMaterial().setTextureName("progrfront");

        frame = new QuadMesh(width, height, 1, 1, false, true);
        frame.getFlags().depthTestEnabled = false;
        // Frame vertices run from x = 0 to width, so the quad's origin is its left edge and
        // scaling X by the fraction shortens it toward that edge.
        frame.getFlags().vertices.fill( new float[] {
            0,     0, height * 0.5f,
            width, 0, -height * 0.5f,
            0,     0, -height * 0.5f,
            width, 0, height * 0.5f
        });

        background.setTransform(new PointRotationY());
        frame.setTransform(new PointRotationY());
        foreground.setTransform(background.getTransform());

        if ( font == null ) {
            font = new SimpleFormat("open_sans_bold.ttf", false, false, false, false, 14540032, 1, (byte) 0, (byte) 0);
            fontHeight = ClipCanvas.getLineHeight(font);
        }
    }

    private void updateFrame() {
        // Fraction 0.8 picks progr0, 0.5 picks progr3 and 0.2 picks progr2; the bounds themselves
        // fall into the outer bands.
        if (fraction >= 0.666f) {
            frame.getMaterial().setTextureName("progr0");
        } else if (fraction <= 0.333f)
            frame.getMaterial().setTextureName("progr2");
        else
            frame.getMaterial().setTextureName("progr3");
    }

    private void updateFraction() {
        // Float division: value 30 and max 120 give 0.25, a quarter-width frame; values above max
        // give more than 1, and a max of 0 gives an infinite or NaN fraction.
        fraction = (float) value / max;
        frame.getTransform().setScale(Axis.X, fraction);
    }

    public int getValue() {
        return value;
    }

    public void setPosition(float x, float y, float z) {
        background.getTransform().setPosition(x, y, z);
        // Shifting by half a width places the frame's left-edge origin half a bar left of the
        // given point.
        frame.getTransform().setPosition(x - width * 0.5f, y, z);
        foreground.setTransform(background.getTransform());
    }

    public void setValue(int value) {
        this.value = value;
        this.text = this.value + "";
        updateFraction();
        updateFrame();
    }

    public void drawValue(Element2 host, float unitsPerPixel, Vec2 cameraRange, Vec3 light) {
        // Draws only for a visible paint event; the screen's travel offset is undone while drawing
        // and restored in finally even if drawing throws.
        if ( visible && host.type == ActionCodes.ACTION_PAINT ) {
            ClipCanvas draw = host.getView();
            if ( draw != null ) {
                float dx = host.view.screen.getTravelX();
                float dy = host.view.screen.getTravelY();
                host.view.screen.translate(-dx, -dy);
                try {
                    ClipCanvas.measureText(font,text);
                    // World X relative to light.x is mapped from the range ±cameraRange.x onto the
                    // third screen-bounds entry; an X equal to light.x gives (0 + r) / 2r = 0.5,
                    // the middle.
                    int x = (int)( ((frame.getTransform().getPosition(Axis.X) - light.x + cameraRange.x)
                        / (cameraRange.x * 2)) * Device.getScreenBounds()[2] );
                    // Z relative to light.z, shifted by cameraRange.y and scaled by unitsPerPixel,
                    // less half the font's line height to center the text on that point.
                    int y = (int)((background.getTransform().getPosition(Axis.Z) - light.z + cameraRange.y) * unitsPerPixel
                        - fontHeight / 2);

                    draw.enabled = true;
                    draw.setTarget(font);
                    draw.drawText(text,x,y);
                } finally {
                    host.view.screen.translate(dx, dy);
                }
            }
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void render(AndroidGL20 g, Camera c, Light l) {
        // With depth testing off, draw order decides layering, so the foreground ends up over the
        // background and frame.
        background.render(g, c, l);
        frame.render(g, c, l);
        foreground.render(g, c, l);
    }

    @Override
    public MeshRenderer getFlags() {
        return null;
    }

    @Override
    public Transform getTransform() {
        return background.getTransform();
    }

    @Override
    public void update() {
        background.update();
        frame.update();
        foreground.update();
    }

    @Override
    public void attach(CullVolume volume) {

    }

    @Override
    public void setTransform(Transform m) {
        // Only the position of m is used; the frame again takes the half-width left offset used by
        // setPosition.
        background.getTransform().setPosition(m.getValues());
        frame.getTransform().setPosition(m.getPosition(Axis.X) - width * 0.5f,
                m.getPosition(Axis.Y), m.getPosition(Axis.Z));
        foreground.setTransform(background.getTransform());
    }

    @Override
    public RenderState getMaterial() {
        return null;
    }

    @Override
    public void attach(Motion motion) {

    }
}
