/*
 * Builds and draws one map effect out of optional model layers, child nodes, extra drawables,
 * animated fire sprites, text labels and rings. updateAndRender does the cull test and draws the
 * base, building and glow layers; render draws the back, shadow, top, children, flare and overlay
 * layers; renderAttachments draws drawables, motions and fire sprites. The visible flag is set by
 * updateAndRender and checked by the other two passes, so it has to run first in a frame. The
 * passes switch between straight alpha blending and blending with premultiplied alpha, depending
 * on the layer.
 */
package tordania.effect;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.SimpleFormat;
import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.culling.RectCullVolume;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.graphics.buffer.TextureCoordinateBuffer;
import tordania.hud.AnchorOffset;
import tordania.g.mesh.QuadMesh;
import tordania.effect2.EffectChain;
import tordania.effect2.FrameAnimation;
import tordania.effect2.Motion;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.texture.CompressedTexture;
import tordania.transform.Transform;

import java.util.ArrayList;

public class Effect implements SceneNode {

    private ArrayList children;
    private ArrayList labels;
    private ArrayList drawables;
    private ArrayList rings;
    private boolean visible;
    /**
     * Light created in buildTiles at intensity 0.65 and given to every fire sprite in place of the
     * light passed to renderAttachments.
     */
    private DirectionalLight camera;
    private ArrayList fireSprites = null;
    /**
     * Shared quad and its 14 texture frames, built once on the first addFireSprite and reused by
     * every fire sprite after that.
     */
    private Renderable emitter = null;
    private TextureCoordinateBuffer[] tiles = null;
    private AnchorOffset container;
    private ModelGroup base;
    private ModelGroup back;
    private ModelGroup top;
    private ModelGroup overlay;
    private EffectChain motions;
    private ModelGroup flare;
    private ModelGroup glow;
    private ModelGroup shadow;
    private ModelGroup backLayer;
    private int width;
    private int height;
    private RectCullVolume anchor;

    public static SimpleFormat getStage() {
        return TextLabel.font;
    }

    public static float getSpeed() {
        return TextLabel.lineHeight;
    }

    public Effect(int width, int height, AnchorOffset container) {
        this.visible = true;
        this.container = container;
        this.width = width;
        this.height = height;
        // Create containers.
        children = new ArrayList();
        // Only children and labels exist from the start, so render, update and renderSprites can
        // loop over them without null checks; drawables, rings, fireSprites and motions stay null
        // until their first add.
        labels = new ArrayList();

    }

    /**
     * Builds the shared fire quad and cuts its texture into frames a quarter wide and a quarter
     * high, read row by row.
     */
    private void buildTiles() {

        camera = new DirectionalLight();
        camera.intensity = 0.65f;
        QuadMesh q = new QuadMesh(1f, 1f, 1f, 1f, null, false, true);
        q.getFlags().clearHostCopies();
        q.getFlags().depthTestEnabled = false;
        q.getMaterial().setTexture(new CompressedTexture("worldfire", true, 11).enableAssets());
        q.getMaterial().setTextureByName("etcfa");
        // Animate: 14 frames taken from a 4x4 grid of the texture.
        TextureCoordinateBuffer[] tiles = new TextureCoordinateBuffer[14];
        final float N = 0.25f;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Stops at 14 frames, so the fourth row gives only frames 12 and 13 (j = 0 and 1).
                if (i * 4 + j >= tiles.length) {
                    break;
                }
                // Corner coordinates for frame i*4+j; for example i=1, j=2 gives u from 0.5 to
                // 0.75 and v from 0.25 to 0.5.
                tiles[i * 4 + j] = new TextureCoordinateBuffer(new float[] {j * N, (i + 1) * N,
                        (j + 1) * N, i * N,
                        j * N, i * N,
                        (j + 1) * N, (i + 1) * N
                });
                // Position is reset before the copy and again after it, so the buffer is read from
                // its start when drawn.
                tiles[i * 4 + j].allocate();
                tiles[i * 4 + j].setPosition(0);
                tiles[i * 4 + j].copyData();
                tiles[i * 4 + j].setPosition(0);
            }
        }
        q.attach(new FrameAnimation(tiles, 70f, q.getFlags()));
        emitter = q;
        this.tiles = tiles;

    }

    public ArrayList getLabels() {
        return children;
    }

    public void addRing(long id, float x, float y) {
        PositionedLabel l = new PositionedLabel(id, x, y);
        if (rings == null) {
            rings = new ArrayList();
        }
        rings.add(l);
    }

    /**
     * Draws the labels and rings for the given event, relative to the camera position
     * minus the depth offset.
     */
    public void renderSprites(Element2 e, float whitefade, Vec2 depthOffset, Vec3 lookfrom, float cameraAngle) {
        // Labels are drawn only on paint events.
        if (e.type == ActionCodes.ACTION_PAINT) {
            // Labels and rings are placed relative to lookfrom minus depthOffset, using x and z as
            // the ground plane.
            int l = labels.size();
            for (int i = 0; i < l; i++) {
                ((TextLabel) labels.get(i)).draw(e, (lookfrom.x - depthOffset.x), (lookfrom.z - depthOffset.y), whitefade, cameraAngle);
            }
        }
        // Rings are drawn on paint and on all events.
        if (e.type == ActionCodes.ACTION_PAINT || e.type == ActionCodes.ACTION_ALL) {
            // Unlike labels, rings are created lazily and may still be null here.
            if (rings != null && !rings.isEmpty()) {
                int l = rings.size();
                for (int i = 0; i < l; i++) {
                    ((PositionedLabel) rings.get(i)).draw(e, lookfrom.x - depthOffset.x, lookfrom.z - depthOffset.y, whitefade, cameraAngle);
                }
            }
        }
    }

    /**
     * Skipped entirely when the last updateAndRender culled the effect; motions get a null
     * transform because the effect has none of its own.
     */
    public void renderAttachments(AndroidGL20 gl, Camera camera, Light light) {
        if (visible) {
            if (drawables != null) {
                for (int i = 0; i < drawables.size(); i++) {
                    ((SceneNode) drawables.get(i)).render(gl, camera, light);
                }
            }
            if (motions != null) {
                motions.apply((Transform) null);
            }
            if (fireSprites != null) {
                // Fire sprites are drawn with straight alpha, using this effect's own light rather
                // than the light argument.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                for (int i = 0; i < fireSprites.size(); i++) {
                    ((SceneNode) fireSprites.get(i)).render(gl, camera, this.camera);
                }
            }
        }
    }

    @Override
    public void render(AndroidGL20 gl, Camera camera, Light light) {
        if (visible) {
            // Straight alpha for the back, shadow and top layers and for the children; shadow and
            // top get no light.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            if (back != null) {
                back.render(gl, camera, light);
            }
            if (shadow != null) {
                shadow.render(gl, camera, null);
            }
            if (top != null) {
                top.render(gl, camera, null);
            }
            // Render children.
            for (int i = 0; i < children.size(); i++) {
                ((SceneNode) children.get(i)).render(gl, camera, light);
            }
            // From here the colour is assumed premultiplied, for the flare (drawn without light)
            // and the overlay.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            if (flare != null) {
                flare.render(gl, camera, null);
            }
            if (overlay != null) {
                overlay.render(gl, camera, light);
            }
        }
    }

    public void addMotion(Motion motion) {
        if (motions == null) {
            motions = new EffectChain();
        }
        motions.add(motion);
    }

    /**
     * The effect keeps no transform of its own, so this setter does nothing and getTransform
     * returns null.
     */
    @Override
    @Deprecated
    public void setTransform(Transform transform) {
    }

    @Override
    @Deprecated
    public Transform getTransform() {
        return null;
    }

    /**
     * Returns false and marks the effect invisible when the camera target lies outside the cull
     * rectangle; otherwise it draws base with straight alpha, then the building and glow layers
     * with premultiplied alpha.
     */
    public boolean updateAndRender(AndroidGL20 gl, Camera camera, Light light, Vec2 depthOffset) {
        if (!isInside(camera, depthOffset)) {
            visible = false;
            return false;
        } else {
            visible = true;
        }
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (base != null) {
            base.render(gl, camera, light);
        }
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (backLayer != null) {
            backLayer.render(gl, camera, light);
        }
        if (glow != null) {
            glow.render(gl, camera, null);
        }
        return true;
    }

    /**
     * With no anchor this is always true; otherwise target x and z must lie strictly inside the
     * anchor rectangle widened by depthOffset, e.g. x 10, half width 2, offset 1 accepts 7 <
     * target.x < 13.
     */
    protected boolean isInside(Camera camera, Vec2 depthOffset) {
        return anchor == null || camera.target.x > (anchor.getX()-anchor.getHalfWidth()) - depthOffset.x && camera.target.x < (anchor.getX()+anchor.getHalfWidth()) + depthOffset.x
                && camera.target.z > (anchor.getY()-anchor.getHalfHeight()) - depthOffset.y && camera.target.z < (anchor.getY()+anchor.getHalfHeight()) + depthOffset.y;
    }

    /**
     * Only the glow, flare and shadow layers and the children are updated here; the other layers
     * are not.
     */
    @Override
    public void update() {
        // Update sub item.
        if (glow != null) {
            glow.update();
        }
        if (flare != null) {
            flare.update();
        }
        if (shadow != null) {
            shadow.update();
        }
        // Update Children
        for (int i = 0; i < children.size(); i++) {
            ((SceneNode) children.get(i)).update();
        }
    }

    public void addDrawable(SceneNode node) {
        if (drawables == null) {
            drawables = new ArrayList();
        }
        drawables.add(node);
    }

    public void setShadowLayer(ModelGroup layer) {
        shadow = layer;
    }

    /**
     * The building layer is drawn by updateAndRender, after the base layer and before the glow.
     */
    public void setBuildingLayer(ModelGroup layer) {
        backLayer = layer;
    }

    /**
     * Each sprite wraps the shared quad with its own transform and its own frame animation over
     * the shared tiles, starting on a random frame so the sprites do not flicker in step.
     */
    public void addFireSprite(Transform originTransform) {
        if (emitter == null) {
            buildTiles();
        }
        if (fireSprites == null) {
            fireSprites = new ArrayList();
        }
        Renderable e = new Renderable(emitter);
        e.setTransform(originTransform);
        FrameAnimation frame = new FrameAnimation(tiles, 70f, emitter.getFlags());
        frame.randomizeFrame();
        e.attach(frame);
        fireSprites.add(e);
    }

    public void addLabel(String text, float x, float y) {
        labels.add(new TextLabel(text, x, y));
    }

    @Override
    @Deprecated
    public void attach(Motion motion) {
    }

    @Override
    public void attach(CullVolume cull) {
        // Only a RectCullVolume is accepted; any other CullVolume makes the cast throw
        // ClassCastException.
        this.anchor = (RectCullVolume) cull;
    }

    @Override
    @Deprecated
    public MeshRenderer getFlags() {
        return null;
    }

    public AnchorOffset getContainer() {
        return container;
    }

    public void addChild(SceneNode g) {
        children.add(g);
    }

    public void setTopLayer(ModelGroup top) {
        this.top = top;
    }

    @Override
    @Deprecated
    public RenderState getMaterial() {
        return null;
    }

    public void setBackLayer(ModelGroup back) {
        this.back = back;
    }

    public void setBaseLayer(ModelGroup base) {
        this.base = base;
    }

    public void setGlowLayer(ModelGroup glow) {
        this.glow = glow;
    }

    public void setFlareLayer(ModelGroup t) {
        this.flare = t;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setOverlayLayer(ModelGroup l) {
        this.overlay = l;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
