/*
 * Draws one imported 3D marker model at each marked board tile, each marker with its own transform
 * and motion. mark and unmark edit three parallel lists, and the dirty flag tells render to copy
 * them into snapshot lists before its next draw. render applies each marker's motion to its
 * transform and draws the shared mesh with it.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.board.layout.BoardLayout;
import tordania.camera.Camera;
import tordania.core.Log2;
import tordania.effect.Renderable;
import tordania.effect2.PingPongMotion;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.io.ModelLoader;
import tordania.texture.BitmapTexture;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import java.util.ArrayList;
import java.util.List;

/** A mesh which represents a set of marks rendered at given board tiles.
 * 
 */
public class MarkerGroup extends Renderable {

	/**
	 * markIds, markSprites and markAnimations share their indexes: entry i of each belongs to the
	 * same mark.
	 */
	private List markIds;
	private List markSprites;
	private List visibleMarks;
	private List visibleAnimations;
	private List markAnimations;
	private boolean dirty = false;
	public MarkerGroup(float width, float height){
		BitmapTexture bkgTex = new BitmapTexture("mark3d4");
		bkgTex.setBatching(true);
		ModelLoader markBuilder = new ModelLoader();
		Renderable model = markBuilder.buildModel(markBuilder.readModelData("mark3d4", false), false, true);
		model.getMaterial().setTexture(bkgTex);
		// Borrows the loaded model's mesh renderer and render state, so every mark draws the same
		// geometry and texture.
		mesh = model.getFlags();
		state = model.getMaterial();
		mesh.clearHostCopies();
		// This transform is not used for drawing; each mark is drawn with its own transform.
		texture = new PointRotationY();
		markIds = new ArrayList();
		markSprites = new ArrayList();
		visibleMarks = new ArrayList();
		visibleAnimations = new ArrayList();
		markAnimations = new ArrayList();
	}
	public void unmark(int token) {
		Log2.log(getClass(),"unmark "+token+" -> "+markIds.indexOf(token));
		// The token must be marked, or indexOf returns -1 and List.remove throws. Both index
		// removals run before markIds changes, so they hit the same entry; a duplicated token
		// removes its first occurrence.
		markSprites.remove(markIds.indexOf(token));
		markAnimations.remove(markIds.indexOf(token));
		// The cast makes this a removal by value, not by index.
		markIds.remove((Object)token);
		dirty = true;
	}
	public void mark(int source, float height) {
		markIds.add(source);
		PointRotationY sprite = new PointRotationY();
		// Takes X and Z from the tile's base position; the next line replaces Y with the given
		// height.
		sprite.setPosition(BoardLayout.getBaseTile(source).getValues());
		sprite.setPosition(Axis.Y, height);
		sprite.setScale(0.002f);
		markSprites.add(sprite); 
		// The motion receives the mark's height and height+0.5f, so it starts from the same Y set
		// above.
		markAnimations.add(new PingPongMotion(Axis.Y, 0.075f, Axis.Y, height, height+0.5f, 0.0005f));
		dirty = true;
	}
	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
		// snapshot the mark lists when they changed since the last frame
		if(dirty){
			// The snapshots change only here, so a mark or unmark becomes visible on the next
			// render.
			visibleMarks.clear();
			visibleMarks.addAll(markSprites);
			visibleAnimations.clear();
			visibleAnimations.addAll(markAnimations);
			dirty = false;
		}
		if(!visibleMarks.isEmpty())
			for(int i=0;i<visibleMarks.size();i++){
				// Each motion moves its mark's transform in place before that mark is drawn.
				PingPongMotion anim = (PingPongMotion) visibleAnimations.get(i);
				anim.apply(((Transform)visibleMarks.get(i)));
				mesh.draw(gl, state, (Transform)visibleMarks.get(i), camera, light);
			}
	}
	public void unmarkAll() {
		Log2.log(getClass(),"unmarkAll ");
		// Clears all three lists together, so they keep their matching indexes.
		markAnimations.clear();
		markIds.clear();
		markSprites.clear();
		dirty = true;
	}
}
