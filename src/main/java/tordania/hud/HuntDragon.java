/*
 * A billboard dragon that plays a looping idle animation or a one-shot attack animation. It may
 * carry an animated head quad chosen by the owner's offset, and it has a DragonEffect that holds
 * its hit points and is drawn by draw. Texture id tables, head offset tables and the fire quad are
 * static and filled by the first instance. render draws the body and then the head, placed by the
 * current animation frame. draw adds fire on certain attack frames and then the hit-point effect.
 * setTransform shares one transform between the body and the hit-point effect.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.expr.eval.Element2;
import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect.Renderable;
import tordania.effect2.FrameAnimation;
import tordania.effect2.RaceSequence;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import java.util.ArrayList;
import java.util.List;

public class HuntDragon extends Renderable {
    private Renderable headSprite;

    private static int headFrames[][] = null, attackFrames[] = null, idleFrames[] = null;
    private static int fireFrames[] = null;
    private static Renderable fireEffect = null;
    private List listeners;
    private DragonEffect hitPoints;
    private app.frame.Element2 owner;
    private FrameAnimation currentAnimation;
    private byte state2; // 0 idle, 3 attacking
    private int maxHealth;
    private boolean finished = false;
    private static float headOffsets[][], headOffsetsAlt[][];
    private float scale = 1.1f;

    public HuntDragon(app.frame.Element2 owner) {
        loadFrames();
        this.hitPoints = new DragonEffect(owner);
        this.listeners = new ArrayList();
        this.state2 = 0;
        // getHp returns this value.
        this.maxHealth = owner.getMaxX();
        this.owner = owner;
        Renderable base = new QuadMesh(
                scale, scale,
                1.0f, 1.0f, null, false, true);

        base.getFlags().depthTestEnabled = false;
        base.getMaterial().setTextureHandle(attackFrames[0]);
        // The body takes its mesh and render state from a temporary quad.
        base.getFlags().clearHostCopies();
        this.mesh = base.getFlags();
        this.state = base.getMaterial();

        int offset = owner.getOffsetA();
        // Only offsets 1 to 4 get a head, shifted to index 0 to 3 in headFrames. For any other
        // value headSprite stays null and render skips it.
        if (offset > 0 && offset <= 4) {
            offset --;
            headSprite = new QuadMesh(
                    scale * 0.25f, scale * 0.25f,
                    1.0f, 1.0f, null, false, true);
            headSprite.getFlags().depthTestEnabled = false;
            headSprite.getMaterial().setTextureHandle(headFrames[offset][0]);
            headSprite.setTransform(new PointRotationY());
            FrameAnimation anim2 = new FrameAnimation(
                    headFrames[offset],
                    65,
                    headSprite.getMaterial()
            );
            headSprite.attach(anim2);
            headSprite.getFlags().clearHostCopies();
        }

        startIdle();
    }

    // converts a pixel offset in the 256px sprite to a centered world offset
    private float toWorld(float input) {
        // With scale 1.1, a pixel value of 128 maps to 0 and 224 maps to 224 * 1.1 / 256 - 0.55 =
        // 0.4125.
        return input * scale / 256f - scale * 0.5f;
    }

    private void placeHead() {
        // Copies the body transform, then overwrites X and Z from the table row for the current
        // frame. Idle uses headOffsets (11 rows, one per idle frame) and attack uses
        // headOffsetsAlt (21 rows, one per attack frame). Each table's row count must match its
        // frame count.
        if (state2 == 0) {
            int frameNo = currentAnimation.getFrame();
            headSprite.getTransform().copyFrom(texture);
            headSprite.getTransform().setPosition(Axis.X, toWorld(headOffsets[frameNo][0]));
            headSprite.getTransform().setPosition(Axis.Z, toWorld(headOffsets[frameNo][1]));
        }
        else {
            int frameNo = currentAnimation.getFrame();
            headSprite.getTransform().copyFrom(texture);
            headSprite.getTransform().setPosition(Axis.X, toWorld(headOffsetsAlt[frameNo][0]));
            headSprite.getTransform().setPosition(Axis.Z, toWorld(headOffsetsAlt[frameNo][1]));
        }
    }

    private void loadFrames() {
        if (attackFrames == null) {
            final int frameCount = 21;
            attackFrames = new int[frameCount];
            for (int index = 0, mx = attackFrames.length; index < mx; index++) {
                attackFrames[index] = AppContext.getTextures().getOrCreateId("huntdragonattack0" + index);
            }
        }
        if (idleFrames == null) {
            final int frameCount = 6;
            // The idle sequence is 0 1 2 3 4 5 5 4 3 2 1, so the loop plays forward and then back.
            idleFrames = new int[frameCount + 5];
            for (int index = 0; index < frameCount; index++) {
                idleFrames[index] = AppContext.getTextures().getOrCreateId("huntdragonidle" + index);
            }
            idleFrames[6] = idleFrames[5];
            idleFrames[7] = idleFrames[4];
            idleFrames[8] = idleFrames[3];
            idleFrames[9] = idleFrames[2];
            idleFrames[10] = idleFrames[1];
        }
        if (fireFrames == null) {
            final int frameCount = 14;
            fireFrames = new int[frameCount];
            for (int index = 0; index < fireFrames.length; index++) {
                fireFrames[index] = AppContext.getTextures().getOrCreateId("huntdragonfire" + index);
            }
            // The fire quad is built only together with fireFrames and is shared by every dragon.
            if (fireEffect == null) {
                fireEffect = new QuadMesh(
                        scale * 0.5f, scale * 0.5f, 1.0f, 1.0f, null, false, true);
                fireEffect.getFlags().depthTestEnabled = false;
                fireEffect.getMaterial().setTextureHandle(fireFrames[0]);
                fireEffect.setTransform(new PointRotationY());
                fireEffect.getFlags().clearHostCopies();
            }
        }
        if (headFrames == null) {
            final int frameCount = 4;
            headFrames = new int[frameCount][];
            for (int i = 0; i < headFrames.length; i++) {
                headFrames[i] = new int[4];
                String baseName = "huntdragonhead" + (i + 1);
                for (int j = 0; j < 4; j++)
                    headFrames[i][j] = AppContext.getTextures().getOrCreateId(baseName + j);
            }

            headOffsetsAlt = new float[][] {
                {86, 131}, {101, 112}, {117, 90}, {103, 109},
                {86, 131},
                {76, 140}, {71, 144}, {68, 148}, {68, 150}, {67, 151}, {68, 150},
                {67, 150}, {68, 150}, {69, 148}, {73, 143}, {73, 143}, {74, 141},
                {77, 139}, {81, 135}, {83, 134},
                {86, 131}
            };

            headOffsets = new float[][] {
                {86, 131},
                {86, 131},
                {86, 131},
                {86, 131},
                {86, 131},
                {86.5f, 130.5f},
                {86.5f, 130.5f},
                {86, 131},
                {86, 131},
                {86, 131},
                {86, 131},
            };
        }
    }

    public void damage(int amount) {
        // Current life is stored as the hit-point effect's sprite frame. finished is set only when
        // the life goes below zero. For example, 3 life with 3 damage leaves 0 and not finished,
        // while 4 damage clamps to 0 and sets finished.
        int currentLife = hitPoints.getSpriteFrame();
        currentLife -= amount;
        if (currentLife < 0) {
            currentLife = 0;
            finished = true;
        }
        hitPoints.setSpriteFrame(currentLife);
    }

    /**
     * Only forwards its arguments to the hit-point effect.
     */
    public void update(Element2 eventState, float deltaAngle, Vec2 last, Vec3 ray) {
        hitPoints.render(eventState, deltaAngle, last, ray);
    }

    public void draw(AndroidGL20 gl, Camera camera, Light eye) {
        if (state2 == 3) {
            int currentFrame = currentAnimation.getFrame();
            // Fire shows on attack frames 4 to 17, offset into the 14 fire frames. For example,
            // attack frame 10 shows fire frame 6.
            currentFrame -= 4;
            if (currentFrame >= 0 && currentFrame < fireFrames.length) {
                fireEffect.getTransform().copyFrom(this.texture);
                fireEffect.getTransform().setPosition(Axis.X, toWorld(0));
                // The fire is placed at X = toWorld(0) = -0.55 and Z = toWorld(224) = 0.4125 for
                // scale 1.1.
                fireEffect.getTransform().setPosition(Axis.Z, toWorld(224));

                fireEffect.getMaterial().setTextureHandle(fireFrames[currentFrame]);
                fireEffect.render(gl, camera, eye);
            }
        }
        hitPoints.render(gl, camera, eye);
    }

    public void addListener(RaceSequence listener) {
        listeners.add(listener);
    }

    public FrameAnimation startAttack(int type) {
        // The animation does not loop. Setting state2 to 3 makes draw show fire and makes
        // placeHead use headOffsetsAlt. The animation is returned to the caller.
        FrameAnimation anim = new FrameAnimation(attackFrames, 75, state);
        anim.setLoop(false);
        attach(anim);
        currentAnimation = anim;
        state2 = 3;
        return anim;
    }

    @Override
    public void render(AndroidGL20 gl, Camera camera, Light light) {
        super.render(gl, camera, light);
        if (headSprite != null) {
            placeHead();
            headSprite.render(gl, camera, light);
        }

    }

    public void removeListener(RaceSequence listener) {
        listeners.remove(listener);
    }

    @Override
    public void setTransform(Transform transform) {
        // Z is written into the caller's transform object itself, which is also handed to the
        // hit-point effect.
        transform.setPosition(Axis.Z, -0.15f);
        super.setTransform(transform);
        hitPoints.setTransform(transform);
    }

    public app.frame.Element2 getOwner() {
        return owner;
    }

    public void startIdle() {
        FrameAnimation anim = new FrameAnimation(
                idleFrames,
                90,
                state
        );
        // Starts at a random frame rather than frame 0.
        anim.randomizeFrame();
        attach(anim);
        currentAnimation = anim;
        state2 = 0;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean hasNoListeners() {
        return listeners.isEmpty();
    }

    public int getHp() {
        return this.maxHealth;
    }
}
