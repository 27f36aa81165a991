/*
 * Moves the king model's transform along waypoint paths from KingFrameData while cycling nine
 * loaded meshes that share one texture. frameOrder picks which path in frames follows the current
 * one, and each waypoint's values are copied into the transform. updateDirection sets a per-axis
 * direction toward the next waypoint and writes a heading angle into value 3. render steps the
 * position by moveSpeed times the elapsed frame time and advances to the next waypoint once an
 * axis reaches its target. It also steps the mesh index every frameInterval.
 */
package tordania.hud;


import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.culling.CullVolume;
import tordania.effect.Renderable;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.io.ModelLoader;
import tordania.texture.CompressedTexture;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class KingAnimation implements SceneNode {
    private float frames[][][];
    private int frameOrder[];
    private float currentFrame[][];
    private Transform tint;
    /**
     * Holds frameCount + 1 = 9 meshes. Mesh 0 carries the texture the others share, and it is
     * drawn only until the first interval passes, since the cycle then runs from 1 to 8.
     */
    private Renderable sprites[];
    private int frameCount = 8, currentSprite;
    private float frameInterval = 1 / 10f;
    private float frameTimer = 0;
    private float moveDirection[], moveDistance[];
    private long lastTime = 0;
    private long deltaTime = 0;
    private float moveSpeed = 0.0012f;
    private int orderIndex = 0, frameIndex = 1;
    private int styleIndex;

    public KingAnimation() {
        tint = new PointRotationY(0, 0, 0, 0);
        moveDirection = new float[3];
        moveDistance = new float[3];
        currentSprite = 0;
        styleIndex = 0;

        ModelLoader loader = new ModelLoader();
        sprites = new Renderable[frameCount + 1];
        sprites[0] = loader.loadModel(new StringBuilder().append("king").append(0).toString(),
                false, true);
        sprites[0].getMaterial().setTexture(new CompressedTexture(
                "king" + 0,
                false, 9
        ).enableAssets());
        sprites[0].getFlags().clearHostCopies();
        sprites[0].getFlags().blendEnabled = false;
        for (int index = 1; index < sprites.length; index++) {
            sprites[index] = loader.loadModel(new StringBuilder().append("king").append(index).toString(),
                    false, true);
            // Shares mesh 0's texture handle, so setStyle can swap the texture for all meshes at
            // once.
            sprites[index].getMaterial().setTextureHandle(sprites[0].getMaterial().getTextureHandle());
            sprites[index].getFlags().clearHostCopies();
            sprites[index].getFlags().blendEnabled = false;
        }
        KingFrameData data = new KingFrameData();
        setFrames(data.getFrames(), data.getFrameOrder(), 0);
    }

    private void advanceFrame() {
        // Snaps the position exactly onto the reached waypoint. At the end of a path it wraps to
        // waypoint 1 of the next path, so index 0 of a path is used only by setFrames.
        tint.setValues(currentFrame[frameIndex]);
        frameIndex++;
        if (frameIndex >= currentFrame.length) {
            frameIndex = 1;
            advanceOrder();
        }
        updateDirection();
    }


    private void advanceOrder() {
        orderIndex++;
        if (orderIndex >= frameOrder.length) {
            orderIndex = 0;
        }
        currentFrame = frames[frameOrder[orderIndex]];
    }

    private void updateDirection() {
        for (int index = 0; index < 3; index++) {
            // Each of the first three axes gets a sign toward the target, and a distance equal to
            // the absolute difference (sqrt of the square).
            if (tint.getValues()[index] != currentFrame[frameIndex][index]) {
                if (tint.getValues()[index] > currentFrame[frameIndex][index]) {
                    moveDirection[index] = -1;
                } else {
                    moveDirection[index] = 1;
                }
                moveDistance[index] = (float) Math.sqrt(
                    (tint.getValues()[index] - currentFrame[frameIndex][index]) *
                    (tint.getValues()[index] - currentFrame[frameIndex][index])
                );
            } else {
                moveDirection[index] = 0;
                moveDistance[index] = 0;
            }
        }

        float vector[] = new float[3];

        // The vector points from the target back to the current position.
        for (int index = 0; index < 3; index++)
            vector[index] = tint.getValues()[index] - currentFrame[frameIndex][index];

        // heading angle in degrees
        float angb = (float)Math.acos(vector[2] /
                (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]))
                * 57.29578f;

        float angbx = 0, angbz = 0;
        // For example, from (0,0,0) to (1,0,-1) the directions are +1 in X and -1 in Z and the
        // vector is (-1,0,1). That gives angb 45, angbx 45 and angbz -180, so the heading is -180
        // - 45 = -225.
        if (moveDirection[0] != 0) {
            angbx = angb * moveDirection[0];
        } else {
            angbx = angb;
        }
        if (moveDirection[2] != 0)
            angbz = 180 * moveDirection[2];
        else
            angbz = 180;
        tint.getValuesMarked(true)[3] = angbz - angbx;

        float distanceXZ = (float) Math.sqrt(moveDistance[0] * moveDistance[0] + moveDistance[2] * moveDistance[2]),
              n = moveDistance[0] / distanceXZ, n1 = moveDistance[2] / distanceXZ;
        // Scales the X and Z signs by each axis's share of the XZ distance so the horizontal step
        // follows the straight line. For example, distances 3 and 4 give factors 0.6 and 0.8. Y
        // keeps its full sign.
        moveDirection[0] *= n;
        moveDirection[2] *= n1;
    }

    @Override
    public void attach(Motion motion) {

    }

    public void updateAll() {
        for (int index = 0; index < sprites.length; index++) {
            sprites[index].getFlags().clearHostCopies();
        }
    }

    @Override
    public void attach(CullVolume volume) {

    }

    public void setStyle(int varValue) {
        // Styles 0 to 3 also change the scale. Any other value keeps the current scale but still
        // loads the texture for that style. The new texture is registered and assigned to every
        // mesh before the old handle is removed.
        if (varValue != styleIndex) {
            switch(varValue) {
                case 0:
                    tint.setScale(1, 1, 1);
                    break;
                case 1:
                    tint.setScale(0.95f, 1.1f, 0.95f);
                    break;
                case 2:
                    tint.setScale(1, 0.85f, 1);
                    break;
                case 3:
                    tint.setScale(1.05f, 1, 1.05f);
                    break;
            }
            int textureID = AppContext.getTextures().addMaterial(new CompressedTexture(
                    "king" + varValue,
                    false, 9
            ).enableAssets());
            int oldHandle = sprites[0].getMaterial().getTextureHandle();
            for (int index = 0; index < sprites.length; index++) {
                sprites[index].getMaterial().setTextureHandle(textureID);
            }
            styleIndex = varValue;
            AppContext.getTextures().removeMaterial(oldHandle);
        }
    }

    public void setFrames(float frames[][][], int order[], int index) {
        this.frames = frames;
        frameOrder = order;
        // index selects both the path, via frameOrder[index], and the starting waypoint within it.
        // With 0 the model starts at waypoint 0 of path frameOrder[0] and heads toward waypoint 1.
        currentFrame = this.frames[this.frameOrder[index]];
        tint.setValues(currentFrame[index]);
        frameIndex = index + 1;
        orderIndex = index;
        updateDirection();
    }

    @Override
    public void render(AndroidGL20 gl, Camera camera, Light light) {
        // The first render sees zero elapsed time.
        if (lastTime == 0) {
            lastTime = GameUtil.getLastFrameTime();
        }
        deltaTime = GameUtil.getLastFrameTime() - lastTime;

        float diffInterval =  moveSpeed * deltaTime;
        frameTimer += diffInterval;
        for (int index = 0; index < 3; index++) {
            if (moveDirection[index] != 0) {
                // Each axis that reaches its target calls advanceFrame, so one render can advance
                // more than one waypoint.
                tint.getValuesMarked(true)[index] += moveDirection[index] * diffInterval;
                if (moveDirection[index] > 0) {
                    if (tint.getValues()[index] >= currentFrame[frameIndex][index]) {
                        advanceFrame();
                    }
                } else if (moveDirection[index] < 0) {
                    if (tint.getValues()[index] <= currentFrame[frameIndex][index]) {
                        advanceFrame();
                    }
                }
            }
        }

        // With moveSpeed 0.0012 and interval 0.1, the mesh changes about every 84 units of frame
        // time. Any excess time is dropped when the timer resets.
        if (frameTimer >= frameInterval) {
            frameTimer = 0;
            currentSprite += 1;
            if (currentSprite > 8) {
                currentSprite = 1;
            }
        }

        sprites[currentSprite].getFlags().draw(gl, sprites[currentSprite].getMaterial(), tint, camera, light);
        lastTime = GameUtil.getLastFrameTime();
    }

    @Override
    public void setTransform(Transform transform) {
        // Replacing the transform changes what render moves and what it draws with.
        tint = transform;
    }

    @Override
    public MeshRenderer getFlags() {
        return sprites[currentSprite].getFlags();
    }

    @Override
    public RenderState getMaterial() {
        return sprites[currentSprite].getMaterial();
    }

    @Override
    public void update() {
        // The loop runs to frameCount inclusive, so all 9 meshes are uploaded.
        for (int index = 0; index <= frameCount; index++) {
            sprites[index].getFlags().uploadBuffers(sprites[index].getMaterial());
        }
    }

    @Override
    public Transform getTransform() {
        return tint;
    }
}
