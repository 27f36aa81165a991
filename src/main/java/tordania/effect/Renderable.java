/*
 * A single drawable that pairs a mesh with its render state, plus a transform, an optional cull
 * volume and an optional Motion, all set from outside. render skips the draw when the cull volume
 * says the camera frustum cannot see it. Otherwise the Motion is first applied to the transform,
 * and then the mesh draws with the state, transform, camera and light. update uploads the mesh
 * buffers using the state. The copy constructors always share the mesh and either share or rebuild
 * the state.
 */
package tordania.effect;

import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.transform.Transform;

public class Renderable implements SceneNode {
    protected Transform    texture        = null;
    protected Motion       renderListener = null;
    protected CullVolume   effect         = null;
    protected MeshRenderer mesh  ;
    protected RenderState  state ;

    @Override
    public MeshRenderer   getFlags   ()     {
        return mesh;
    }

    @Override
    public RenderState    getMaterial()     {
        return state;
    }

    public Motion getRenderListener() {
        return renderListener;
    }

    public Renderable() {
        mesh   = new   MeshRenderer();
        state  = new    RenderState();
    }

    public Renderable(MeshRenderer mesh  , RenderState state) {
        this.mesh  = mesh  ; this.state = state;
    }

    public Renderable(Renderable source) {this(source, false);}

    /**
     * With deep set, the mesh is still shared, but a fresh RenderState takes the source's texture
     * handle, shader id and flags, so changing one object's material does not touch the other.
     * Without deep, both mesh and state are shared.
     */
    public Renderable(Renderable source, boolean deep      ) {
        if (deep) {
            // same mesh
            mesh   = source.mesh;
            state = new RenderState();
            state.    setTextureHandle
           (source.getMaterial().getTextureHandle());
            state.      shaderId = source.getMaterial().shaderId;
            state.        setFlags
           (source.getMaterial().getFlags());
        }
        else {
            // same material
            // same mesh
            mesh   = source.mesh;
            state = source.state;
        }
    }

    @Override
    public void      attach(CullVolume data) {
        this.effect = data;
    }

    /**
     * Attaches a Motion that is applied to the transform before each draw.
     */
    @Override
    public void      attach(Motion data)     {
        this.renderListener = data;
    }

    public boolean   isVisible(Camera camera) {
        // When no cull volume is attached, the object counts as visible.
        return   effect != null?effect.isVisible(camera.getFrustum()):true;
    }

    public Renderable copy()   {
        // Builds the result from mesh.copy() and state.copy(); the transform, cull volume and
        // Motion are not carried over.
        return new Renderable(mesh.copy(), state.copy() );
    }

    @Override
    public void      render   (com.badlogic.gdx.backends.android.AndroidGL20 matrix, Camera camera, Light light) {
        // An invisible object is neither drawn nor passed to its Motion.
        if (!isVisible(camera));
        else {
            // The Motion acts on the transform itself, so its change persists until something
            // resets the transform.
            if (renderListener != null) renderListener.apply(texture);
            mesh.draw(matrix, state, texture, camera, light);
        }
    }

    @Override
    public void      update   () {
        mesh.uploadBuffers(state);
    }

    @Override
    public Transform getTransform()         {
        return texture;
    }

    @Override
    public void      setTransform(Transform trans)  {
        texture = trans;
    }

    @Override
    public Object    clone() {
        // Returns the copy() result without calling Object.clone.
        return   copy();
    }
}
