/*
 * Contract for drawable scene objects: render with a GL wrapper, camera and light; per-frame
 * update; attached motions and cull volumes; a transform; a RenderState; and MeshRenderer flags.
 */
package tordania.graphics.buffer;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.effect2.Motion;
import tordania.light.Light;
import tordania.transform.Transform;

public interface SceneNode {
	public void render(AndroidGL20 gl,Camera camera,Light light);
	public void attach(Motion motion);
	public void attach(CullVolume volume);
	public void update();
	public void setTransform(Transform transform);
	public Transform getTransform();
	public RenderState getMaterial();
	public MeshRenderer getFlags();

}
