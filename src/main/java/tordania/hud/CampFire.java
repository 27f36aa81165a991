/*
 * Draws a textured ground quad and, at a fixed offset from it, an animated model shared by every
 * instance. Texture handles are static and registered only once. The shared model reuses
 * CastleBackdrop's sprite when one exists, and otherwise builds its own animated quad at a quarter
 * of the fire's size. Before each draw, render moves the shared model relative to this fire's
 * position, so the one model appears beside every visible fire.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect.AnimatedModel;
import tordania.effect.Renderable;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.texture.BitmapTexture;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class CampFire extends Renderable {
    final private float scale = 0.25f;
    final private float size;
    private float offsetX;
    private float offsetZ;
    /**
     * A value of -1 means not yet registered. Once set, the handles are reused by all later
     * instances.
     */
    private static int campTexture = -1, batTexture = -1;
    private static AnimatedModel sharedModel;


    public CampFire(float size) {
        super(new QuadMesh(size, size, 1.0f, 1.0f, null, false, true));
        mesh.depthTestEnabled = false;
        this.size = size;

        offsetX = this.size * 0;
        // Places the model toward negative Z by 0.3 of the fire's size. For example, size 2 gives
        // offsetZ = -0.6.
        offsetZ = this.size * -0.3f;

        if (campTexture == -1) {
            BitmapTexture bitmap = new BitmapTexture("acamp");
            campTexture = AppContext.getTextures().addMaterial(bitmap);
        }
        state.setTextureHandle(campTexture);

        if (sharedModel == null) {
            // The castle sprite takes priority. If it is present when the first fire is built, the
            // bat texture is never loaded.
            if (CastleBackdrop.getCastleSprite() != null) {
                sharedModel = CastleBackdrop.getCastleSprite();
            }
            else {
                if (batTexture == -1) {
                    BitmapTexture bitmap = new BitmapTexture("acastlebat");
                    batTexture = AppContext.getTextures().addMaterial(bitmap);
                }
                // The model quad is size * 0.25 on each side.
                sharedModel = new AnimatedModel(
                        new QuadMesh(this.size * scale, this.size * scale, 1.0f, 1.0f, null, false, true), 256, 256, 64, 64, 13, 60);
                sharedModel.getFlags().depthTestEnabled = false;
                sharedModel.getMaterial().setTextureHandle(batTexture);
                sharedModel.setTransform(new PointRotationY());
            }
        }

    }

    public static AnimatedModel getSharedModel() {
        return sharedModel;
    }

    @Override
    public void render(AndroidGL20 gl, Camera camera, Light light) {
        // A hidden fire draws neither its quad nor the shared model.
        if (!isVisible(camera))
            return;
        mesh.draw(gl, state, texture, camera, light);
        sharedModel.getTransform().setPosition(
            texture.getPosition(Axis.X) + offsetX,
            0,
            texture.getPosition(Axis.Z) + offsetZ);
        sharedModel.render(gl, camera, light);
    }

    @Override
    public void setTransform(Transform transform) {
        // The transform is stored in the texture field, which render reads for the position.
        this.texture = transform;
    }

    @Override
    public void update() {
        // Uploads only the fire quad. The shared model's buffers are not touched here.
        mesh.uploadBuffers(state);
    }
}
