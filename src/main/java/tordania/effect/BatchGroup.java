/*
 * Keeps a fixed number of slots, each pairing a child scene node with its own transform, cull
 * volume and optional Motion, stored in parallel arrays indexed by slot. render draws every slot,
 * while drawUpTo and drawFrom draw the slots below or from a bound, so two calls can split one
 * pass around other drawing. Before each child draws, its slot's transform and cull volume are
 * pushed into it. A Motion is attached only for that one draw and is then detached, and it is
 * dropped from the slot once it reports inactive. The group's own attach, setTransform and update
 * do nothing, and its mesh, material and transform getters return null.
 */
package tordania.effect;

import android.opengl.GLES20;

import app.expr.eval.Element2;
import errorlog.ErrorFile;
import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.transform.Transform;

public class BatchGroup implements SceneNode {
    /**
     * Only a value of 0 or more is pushed into children's materials as a texture handle in
     * setChild; the default of -1 leaves child materials untouched.
     */
    protected int          layer = -1;
    /**
     * Fixes the length of all four slot arrays and is the bound for every drawing loop.
     */
    protected final int     size;
    protected SceneNode[] children ;
    protected Transform[] textures ;
    protected CullVolume[] effects ;
    protected Motion  []  listeners;

    public BatchGroup(int s) {
        this.  size        = s;
        children           = new SceneNode[s];
        textures           = new Transform[s];
        effects            = new CullVolume[s];
        listeners          = new Motion [s];
    }

    public int getLayer    () {
        return layer;
    }

    public SceneNode     getChild    (int index) {
        // An index at or past the array length gives null instead of throwing; a negative index
        // still throws.
        return     index >= children.length?null:children[index];
    }

    /**
     * Draws slots 0 to until-1. For example, with size 8, drawUpTo(3) draws slots 0, 1 and 2, and
     * drawFrom(3) then draws slots 3 to 7.
     */
    public void drawUpTo (int until, com.badlogic.gdx.backends.android.AndroidGL20 gl20, Camera cam, Light cam2) {
        // Clamps to size; the loop is exclusive, so an until of size or more draws every slot.
        if (until > size) {
            until = size;
        }
        for (int i = 0;  i < until;  i++) {
            if (children[i] != null) {
                // For a Renderable child, a null cull volume here means the child is always
                // treated as visible.
                children[i].setTransform(textures[i]);
                children[i]. attach(effects  [i]);
                if (listeners[i] != null) {
                    children[i]. attach(listeners[i]);
                    // The blend function is set again before every child, so each child starts
                    // from the same blend setting.
                    GLES20.glBlendFunc(770, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
                    children[i].render(gl20, cam, cam2);
                    // The cast picks the Motion overload of attach, since a bare null would match
                    // both overloads. Detaching keeps the Motion from being applied when the child
                    // is rendered outside this slot.
                    children[i].         attach((Motion)    null);
                    // Once the Motion reports inactive, the slot is cleared, so later passes draw
                    // the child without it.
                    if (!listeners[i].isActive()) {
                        listeners[i] = null;
                    }
                } else {
                    GLES20.     glBlendFunc(770, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
                    children[i].render            (gl20, cam, cam2);
                }
            }
        }
    }

    /**
     * Draws slots from `from` to size-1. A negative from throws when the array is indexed.
     */
    public void drawFrom     (int      from, com.badlogic.gdx.backends.android.AndroidGL20 gl20, Camera cam, Light cam2) {
        // Clamps to size, so a from of size or more draws nothing.
        if (from > size) {
            from = size;
        }
        for (int i = from; i < size;  i++) {
            if (children[i] != null) {
                children[i].setTransform(textures[i]);
                children[i].  attach(effects[i]);
                if (listeners[i] != null) {
                    children[i]. attach(listeners[i]);
                    GLES20.glBlendFunc(770, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
                    children[i].render(gl20, cam, cam2);
                    children[i]. attach((Motion)null);
                    if (!listeners[i].isActive()) {
                        listeners[i] = null;
                    }
                } else {
                    GLES20.glBlendFunc(770, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
                    children[i].render(gl20, cam, cam2);
                }
            }
        }
    }

    /**
     * The Motion is attached to the child only while this group draws the slot; passing null
     * removes it.
     */
    public void    setListener(int index , Motion effect           ) {
        listeners[index] =  effect;
    }

    /**
     * Replaces the node, transform and cull volume together and leaves the slot's Motion as it
     * was. When layer is 0 or more, the child must return a non-null material.
     */
    public void    setChild   (int i, SceneNode child, Transform child2, CullVolume child3) {
        children[i]    = child ; textures[i] =  child2;   effects[i] = child3;
        if   (child != null && layer >= 0) {
            child.getMaterial().setTextureHandle(layer);
        }
    }

    public void    setStyle   (Element2 book) {
        // nothing
    }

    public Transform getTexture    (int i     ) {
        return           textures[i];
    }

    @Override
    public void      attach        (CullVolume p_cullingVolume) {
        // nothing
    }

    @Override
    public void      attach        (Motion p_renderListener   ) {
        // nothing
    }

    /**
     * A single try wraps the whole loop, so an exception from one child ends the loop and skips
     * the remaining slots.
     */
    public void        releaseAll  () {
        try {
            for (int i   = 0;   i < size  ; i++) {
                if (children[i  ] != null)
                    children[i].getFlags().
                    deleteBuffers();
            }
        } catch (Exception e) {
            e.printStackTrace(); ErrorFile.logger.report(e);
        }
    }

    @Override
    public void        render      (com.badlogic.gdx.backends.android.AndroidGL20 gl20, Camera cam, Light cam2) {
        // Each slot has its own try here, unlike drawUpTo and drawFrom, so a failing child is
        // logged and the later slots still draw.
        for     (int i = 0;   i < size  ; i ++) {
            if  (children[i] != null) {
                try {
                    children[ i].        setTransform (textures [i]);
                    children[ i].                     attach
                   (this.effects[i]);
                    if (listeners[   i] != null) {
                        children [i] .       attach   (listeners[i]);
                        GLES20.        glBlendFunc
                       (770, com.badlogic.gdx.graphics.GL20.
                       GL_ONE_MINUS_SRC_ALPHA);
                        children  [i].render (gl20, cam, cam2);
                        children  [i]  .attach   ((Motion) null);
                        if (!listeners[i].isActive()      ) {
                            listeners    [i] = null;
                        }
                    }
                    else {
                        GLES20.
                        glBlendFunc(770, com.badlogic.gdx.graphics.GL20.
                        GL_ONE_MINUS_SRC_ALPHA);
                        children[i]   .render(gl20, cam, cam2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                                               ErrorFile.logger.report(  e);
                }
            }
        }
    }

    @Override
    public void setTransform    (Transform p_texture       ) {
        // nothing
    }

    @Override
    public MeshRenderer  getFlags   () {
        // The group has no mesh, material or transform of its own.
        return           null;
    }

    @Override
    public RenderState   getMaterial( ) {
        return           null;
    }

    @Override
    public void          update     ( ) {
        // nothing
    }

    @Override
    public Transform     getTransform( ) {
        return           null;
    }
}
