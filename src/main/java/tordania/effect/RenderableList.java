/*
 * Groups scene nodes that render one after another, each keeping its own stored base transform.
 * setTransform rebuilds every node's transform from its stored base and then moves all of them to
 * the given position. Rendering sets premultiplied-alpha blending once before drawing the nodes.
 */
package tordania.effect;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.Motion;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import java.util.ArrayList;

public class RenderableList implements SceneNode {
	private ArrayList models;
	private ArrayList transforms;

	public RenderableList(){
		models     = new ArrayList();
		transforms = new ArrayList();
	}

	@Deprecated
	@Override
	public void attach(CullVolume r) {
	}

	@Deprecated
	@Override
	public void attach(Motion r) {
	}

	public void addModel(SceneNode model) {
		addModelTransformed(model, model.getTransform());
	}

	public void addModelTransformed(SceneNode model, Transform texture) {
		if (texture == null) {
			// A missing transform becomes a zero PointRotationY, so setTransform always has a base
			// to copy.
			texture = new PointRotationY(0.0f, 0.0f, 0.0f, 0.0f);
		}
		// Each node gets its own fresh transform, so copyFrom in setTransform writes into it and
		// never into the stored base.
		model.setTransform(new PointRotationY());
		models.add(model);
		transforms.add(texture);
	}

	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
		// ONE and ONE_MINUS_SRC_ALPHA is the blend for premultiplied alpha; it stays set for
		// whatever renders next.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		for(int i = 0; i < models.size(); i++){
			((SceneNode)models.get(i)).render(gl, camera, light);
		}
	}
	@Override
	public void setTransform(Transform transform){
		// Rotation and other settings come from the stored base, and only X, Y and Z are taken
		// from the argument.
		for(int i = 0; i < models.size(); i++){
			((SceneNode)models.get(i)).getTransform().copyFrom((Transform)transforms.get(i));
			((SceneNode)models.get(i)).getTransform().setPosition(Axis.X, transform.getPosition(Axis.X));
			((SceneNode)models.get(i)).getTransform().setPosition(Axis.Y, transform.getPosition(Axis.Y));
			((SceneNode)models.get(i)).getTransform().setPosition(Axis.Z, transform.getPosition(Axis.Z));
		}
	}

	@Deprecated
	@Override
	public MeshRenderer getFlags() {
		// Only the first node's data is exposed; an empty list gives null.
		return (!models.isEmpty()? ((SceneNode)models.get(0)).getFlags() : null);
	}

	@Deprecated
	@Override
	public RenderState getMaterial() {
		return (!models.isEmpty()? ((SceneNode)models.get(0)).getMaterial() : null);
	}

	@Override
	public void update(){
		for(int i = 0; i < models.size(); i++){
			((SceneNode)models.get(i)).update();
		}
	}
	@Deprecated
	@Override
	public Transform getTransform(){
		// Returns the first node's stored base, not its live transform; on an empty list
		// ArrayList.get throws IndexOutOfBoundsException.
		return (Transform)transforms.get(0);
	}
}
