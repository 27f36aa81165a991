/*
 * Draws a repeating decorative floor around the view. A 30 by 30 textured quad is tiled across the
 * visible range, and on each tile batched sprite groups (lights, holes, lava strips with fade
 * effects, stones) are drawn over it, followed by an optional wall frame. The constructor builds
 * the backdrop, then the sprite templates, then the groups. That order matters because the groups
 * take texture handles from the templates and the lava copies need the stored light. Every light,
 * hole and stone group shares one mutable transform, so draw moves them all per tile without
 * rebuilding anything. The frame appears only after buildWalls has run.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;
import tordania.camera.Camera;
import tordania.effect.ModelGroup;
import tordania.effect.Renderable;
import tordania.effect.RenderableList;
import tordania.graphics.buffer.SceneNode;
import tordania.g.mesh.GridMesh;
import tordania.g.mesh.QuadMesh;
import tordania.effect2.FadeEffect;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.texture.BitmapTexture;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class Background {
	/**
	 * Lava strip copies, each with its own transform and fade effect; the batch is pointed at the
	 * shared tile offset on every draw pass.
	 */
	private RenderableList batch;
	/**
	 * Offset transform shared by all sprite groups and the lava batch, not the view camera; draw
	 * sets it to each tile's corner and steps it by 15 units for the stone quarters. The draw
	 * method's Camera parameter shadows this name, hence the this. prefix there.
	 */
	private Transform camera;
	/**
	 * One 30-unit quad that draw moves to each tile before rendering it, rather than copying it.
	 */
	private Renderable backdrop;
	/**
	 * Template quads that supply geometry and texture handles when the groups and lava copies are
	 * built; the templates themselves are not rendered here.
	 */
	private Renderable hole0, hole1, hole2;
	private Renderable backlight0, backlight1;
	private Renderable lavaBottomLeft, lavaTopLeft, lavaBottomRight, lavaTopRight;
	private Renderable stone0, stone1, stone2, stone3, stone4, stone5;
	/**
	 * Each group holds every placement of one template, flushed into the group by buildGroups.
	 */
	private ModelGroup holeGroup0, holeGroup1, holeGroup2;
	private ModelGroup lightGroup0, lightGroup1;
	private ModelGroup stoneGroup0, stoneGroup1, stoneGroup2, stoneGroup3, stoneGroup4, stoneGroup5;
	/**
	 * Built only by buildWalls; both stay null until then, and drawWalls draws nothing while
	 * either is null.
	 */
	private SceneNode wallsInner;
	private SceneNode wallsOuter;
	/**
	 * Light handed to every FadeEffect made by attachEmitter, so it must be set before buildGroups
	 * runs.
	 */
	private DirectionalLight context;
	
	/**
	 * Gives a lava copy its own FadeEffect with slightly varied values: z falls in [0.00085,
	 * 0.00115), g in [1750, 2250), and the fourth argument is a random value in [0, 1). The
	 * texture is switched to "fa" after the effect is attached, and the same object is returned so
	 * the call can be nested inside addModel.
	 */
	private Renderable attachEmitter(Renderable p) {
		float life = 1F;
		float size = 0.35F;
		// Math.random() times 0.00015 minus 0.000075 gives an offset in [-0.000075, 0.000075), so
		// a random value of 0.5 yields exactly 0.00075 and the full range is [0.000675, 0.000825).
		float speed = 0.00075F + (float)(Math.random() * 0.00015F - 0.000075F);
		float fade = 0.55F;
		float z = 0.001F + (float)(Math.random() * 0.0003F - 0.00015F);
		float g = 2000F + (float)(Math.random() * 500F - 250F);
		p.attach(new FadeEffect(context, size, life, (float)Math.random(), speed, fade, z, g));
		p.getMaterial().setTextureByName("fa");
		return p;
	}
	
	/**
	 * Builds a new Renderable from the template through its copy constructor and gives it the
	 * passed transform, so each copy can sit at its own position. Reassigning the parameter leaves
	 * the caller's template reference untouched.
	 */
	private Renderable copyAt(Renderable r, Transform p) {
		r = new Renderable(r);
		r.setTransform(p);
		return r;
	}
	
	/**
	 * Places every hole, light and stone template into a ModelGroup and fills the lava batch.
	 * Placements are grid cells plus 1, so lights and holes span 1 to 29 inside a 30-unit tile,
	 * and stones span 1 to 15 inside one 15-unit quarter.
	 */
	private void buildGroups() {
		// Fresh containers; camera here is the field, the shared offset that every group below is
		// attached to.
		batch = new RenderableList();
		camera = new PointRotationY();
		
		lightGroup0 = new ModelGroup(backlight0.getMaterial().getTextureHandle());
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(1 + 1, 0, 0 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(22 + 1, 0, 1 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(7 + 1, 0, 2 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(14 + 1, 0, 5 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(21 + 1, 0, 8 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(3 + 1, 0, 9 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(11 + 1, 0, 13 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(27 + 1, 0, 13 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(2 + 1, 0, 18 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(18 + 1, 0, 20 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(25 + 1, 0, 23 + 1, 0));
		lightGroup0.addModelTransformed(backlight0, new PointRotationY(11 + 1, 0, 26 + 1, 0));
		// The group is flushed before its entry list is cleared, then attached to the shared
		// offset with normals off; every group below ends with this same sequence.
		lightGroup0.flushBuffers();
		lightGroup0.clearEntries();
		// Attaching the shared field rather than a new transform is what lets draw move all groups
		// with one setPosition call.
		lightGroup0.setTransform(camera);
		lightGroup0.getFlags().hasNormals = false;
		
		lightGroup1 = new ModelGroup(backlight1.getMaterial().getTextureHandle());
		lightGroup1.addModelTransformed(backlight1, new PointRotationY(10 + 1, 0, 0 + 1, 0));
		lightGroup1.addModelTransformed(backlight1, new PointRotationY(5 + 1, 0, 6 + 1, 0));
		lightGroup1.addModelTransformed(backlight1, new PointRotationY(11 + 1, 0, 8 + 1, 0));
		lightGroup1.addModelTransformed(backlight1, new PointRotationY(1 + 1, 0, 12 + 1, 0));
		lightGroup1.addModelTransformed(backlight1, new PointRotationY(14 + 1, 0, 15 + 1, 0));
		lightGroup1.addModelTransformed(backlight1, new PointRotationY(6 + 1, 0, 16 + 1, 0));
		lightGroup1.addModelTransformed(backlight1, new PointRotationY(0 + 1, 0, 25 + 1, 0));
		lightGroup1.addModelTransformed(backlight1, new PointRotationY(20 + 1, 0, 26 + 1, 0));
		lightGroup1.addModelTransformed(backlight1, new PointRotationY(7 + 1, 0, 28 + 1, 0));
		lightGroup1.flushBuffers();
		lightGroup1.clearEntries();
		lightGroup1.setTransform(camera);
		lightGroup1.getFlags().hasNormals = false;
		
		holeGroup0 = new ModelGroup(hole0.getMaterial().getTextureHandle());
		holeGroup0.addModelTransformed(hole0, new PointRotationY(26 + 1, 0, 1 + 1, 0));
		holeGroup0.addModelTransformed(hole0, new PointRotationY(12 + 1, 0, 2 + 1, 0));
		holeGroup0.addModelTransformed(hole0, new PointRotationY(1 + 1, 0, 6 + 1, 0));
		holeGroup0.addModelTransformed(hole0, new PointRotationY(16 + 1, 0, 8 + 1, 0));
		holeGroup0.addModelTransformed(hole0, new PointRotationY(24 + 1, 0, 11 + 1, 0));
		holeGroup0.addModelTransformed(hole0, new PointRotationY(7 + 1, 0, 12 + 1, 0));
		holeGroup0.addModelTransformed(hole0, new PointRotationY(20 + 1, 0, 18 + 1, 0));
		holeGroup0.addModelTransformed(hole0, new PointRotationY(4 + 1, 0, 20 + 1, 0));
		holeGroup0.addModelTransformed(hole0, new PointRotationY(13 + 1, 0, 25 + 1, 0));
		holeGroup0.addModelTransformed(hole0, new PointRotationY(27 + 1, 0, 27 + 1, 0));
		holeGroup0.flushBuffers();
		holeGroup0.clearEntries();
		holeGroup0.setTransform(camera);
		holeGroup0.getFlags().hasNormals = false;
		
		holeGroup1 = new ModelGroup(hole1.getMaterial().getTextureHandle());
		holeGroup1.addModelTransformed(hole1, new PointRotationY(6 + 1, 0, 3 + 1, 0));
		holeGroup1.addModelTransformed(hole1, new PointRotationY(1 + 1, 0, 9 + 1, 0));
		holeGroup1.addModelTransformed(hole1, new PointRotationY(13 + 1, 0, 13 + 1, 0));
		holeGroup1.addModelTransformed(hole1, new PointRotationY(24 + 1, 0, 16 + 1, 0));
		holeGroup1.addModelTransformed(hole1, new PointRotationY(7 + 1, 0, 22 + 1, 0));
		holeGroup1.addModelTransformed(hole1, new PointRotationY(18 + 1, 0, 27 + 1, 0));
		holeGroup1.flushBuffers();
		holeGroup1.clearEntries();
		holeGroup1.setTransform(camera);
		holeGroup1.getFlags().hasNormals = false;
		
		holeGroup2 = new ModelGroup(hole2.getMaterial().getTextureHandle());
		holeGroup2.addModelTransformed(hole2, new PointRotationY(9 + 1, 0, 0 + 1, 0));
		holeGroup2.addModelTransformed(hole2, new PointRotationY(18 + 1, 0, 4 + 1, 0));
		holeGroup2.addModelTransformed(hole2, new PointRotationY(10 + 1, 0, 7 + 1, 0));
		holeGroup2.addModelTransformed(hole2, new PointRotationY(24 + 1, 0, 7 + 1, 0));
		holeGroup2.addModelTransformed(hole2, new PointRotationY(4 + 1, 0, 9 + 1, 0));
		holeGroup2.addModelTransformed(hole2, new PointRotationY(17 + 1, 0, 14 + 1, 0));
		holeGroup2.addModelTransformed(hole2, new PointRotationY(9 + 1, 0, 18 + 1, 0));
		holeGroup2.addModelTransformed(hole2, new PointRotationY(15 + 1, 0, 21 + 1, 0));
		holeGroup2.addModelTransformed(hole2, new PointRotationY(26 + 1, 0, 21 + 1, 0));
		holeGroup2.addModelTransformed(hole2, new PointRotationY(1 + 1, 0, 28 + 1, 0));
		holeGroup2.flushBuffers();
		holeGroup2.clearEntries();
		holeGroup2.setTransform(camera);
		holeGroup2.getFlags().hasNormals = false;
		
		stoneGroup0 = new ModelGroup(stone0.getMaterial().getTextureHandle());
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(6 + 1, 0, 0 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(11 + 1, 0, 0 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(5 + 1, 0, 3 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(0 + 1, 0, 5 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(9 + 1, 0, 5 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(7 + 1, 0, 6 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(14 + 1, 0, 7 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(9 + 1, 0, 8 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(2 + 1, 0, 10 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(12 + 1, 0, 11 + 1, 0));
		stoneGroup0.addModelTransformed(stone0, new PointRotationY(7 + 1, 0, 13 + 1, 0));
		stoneGroup0.flushBuffers();
		stoneGroup0.clearEntries();
		stoneGroup0.setTransform(camera);
		stoneGroup0.getFlags().hasNormals = false;
		
		stoneGroup1 = new ModelGroup(stone1.getMaterial().getTextureHandle());
		stoneGroup1.addModelTransformed(stone1, new PointRotationY(2 + 1, 0, 2 + 1, 0));
		stoneGroup1.addModelTransformed(stone1, new PointRotationY(10 + 1, 0, 6 + 1, 0));
		stoneGroup1.addModelTransformed(stone1, new PointRotationY(13 + 1, 0, 12 + 1, 0));
		stoneGroup1.flushBuffers();
		stoneGroup1.clearEntries();
		stoneGroup1.setTransform(camera);
		stoneGroup1.getFlags().hasNormals = false;
		
		stoneGroup2 = new ModelGroup(stone2.getMaterial().getTextureHandle());
		stoneGroup2.addModelTransformed(stone2, new PointRotationY(13 + 1, 0, 0 + 1, 0));
		stoneGroup2.addModelTransformed(stone2, new PointRotationY(11 + 1, 0, 3 + 1, 0));
		stoneGroup2.addModelTransformed(stone2, new PointRotationY(9 + 1, 0, 7 + 1, 0));
		stoneGroup2.addModelTransformed(stone2, new PointRotationY(4 + 1, 0, 8 + 1, 0));
		// The fractional 5.75 places this stone at x 6.75, off the whole-unit grid the others use.
		stoneGroup2.addModelTransformed(stone2, new PointRotationY(5.75f + 1, 0, 11 + 1, 0));
		stoneGroup2.addModelTransformed(stone2, new PointRotationY(2 + 1, 0, 13 + 1, 0));
		stoneGroup2.flushBuffers();
		stoneGroup2.clearEntries();
		stoneGroup2.setTransform(camera);
		stoneGroup2.getFlags().hasNormals = false;
		
		stoneGroup3 = new ModelGroup(stone3.getMaterial().getTextureHandle());
		stoneGroup3.addModelTransformed(stone3, new PointRotationY(3 + 1, 0, 0 + 1, 0));
		stoneGroup3.addModelTransformed(stone3, new PointRotationY(10 + 1, 0, 2 + 1, 0));
		stoneGroup3.addModelTransformed(stone3, new PointRotationY(1 + 1, 0, 4 + 1, 0));
		stoneGroup3.addModelTransformed(stone3, new PointRotationY(5 + 1, 0, 5 + 1, 0));
		stoneGroup3.addModelTransformed(stone3, new PointRotationY(7 + 1, 0, 7 + 1, 0));
		stoneGroup3.addModelTransformed(stone3, new PointRotationY(13 + 1, 0, 8 + 1, 0));
		stoneGroup3.addModelTransformed(stone3, new PointRotationY(6 + 1, 0, 11 + 1, 0));
		stoneGroup3.addModelTransformed(stone3, new PointRotationY(0 + 1, 0, 12 + 1, 0));
		stoneGroup3.addModelTransformed(stone3, new PointRotationY(10 + 1, 0, 13 + 1, 0));
		stoneGroup3.flushBuffers();
		stoneGroup3.clearEntries();
		stoneGroup3.setTransform(camera);
		stoneGroup3.getFlags().hasNormals = false;
		
		stoneGroup4 = new ModelGroup(stone4.getMaterial().getTextureHandle());
		stoneGroup4.addModelTransformed(stone4, new PointRotationY(5 + 1, 0, 1 + 1, 0));
		stoneGroup4.addModelTransformed(stone4, new PointRotationY(14 + 1, 0, 2 + 1, 0));
		stoneGroup4.addModelTransformed(stone4, new PointRotationY(3 + 1, 0, 6 + 1, 0));
		stoneGroup4.addModelTransformed(stone4, new PointRotationY(8 + 1, 0, 10 + 1, 0));
		stoneGroup4.addModelTransformed(stone4, new PointRotationY(5 + 1, 0, 14 + 1, 0));
		stoneGroup4.flushBuffers();
		stoneGroup4.clearEntries();
		stoneGroup4.setTransform(camera);
		stoneGroup4.getFlags().hasNormals = false;
		
		stoneGroup5 = new ModelGroup(stone5.getMaterial().getTextureHandle());
		stoneGroup5.addModelTransformed(stone5, new PointRotationY(0 + 1, 0, 0 + 1, 0));
		stoneGroup5.addModelTransformed(stone5, new PointRotationY(7 + 1, 0, 3 + 1, 0));
		stoneGroup5.addModelTransformed(stone5, new PointRotationY(13 + 1, 0, 5 + 1, 0));
		// Likewise 7.25 puts this stone at x 8.25.
		stoneGroup5.addModelTransformed(stone5, new PointRotationY(7.25f + 1, 0, 7 + 1, 0));
		stoneGroup5.addModelTransformed(stone5, new PointRotationY(11 + 1, 0, 9 + 1, 0));
		stoneGroup5.addModelTransformed(stone5, new PointRotationY(5 + 1, 0, 10 + 1, 0));
		stoneGroup5.addModelTransformed(stone5, new PointRotationY(9 + 1, 0, 12 + 1, 0));
		stoneGroup5.addModelTransformed(stone5, new PointRotationY(1 + 1, 0, 13 + 1, 0));
		stoneGroup5.flushBuffers();
		stoneGroup5.clearEntries();
		stoneGroup5.setTransform(camera);
		stoneGroup5.getFlags().hasNormals = false;
		
		// Offsets that pull lava strips toward lower z. zs and zs2 are both -0.75 and zb and zb2
		// both -0.25, so top-left copies sit 0.75 and bottom-left copies 0.25 below their cell;
		// the first top-left strip lands at (1, 0.25).
		float zs = -0.75f;
		float zs2 = -0.75f;
		float zb = -0.25f;
		float zb2 = -0.25f;
		// Each lava copy goes through copyAt and then attachEmitter before joining the batch, so
		// every strip gets its own transform and effect. The batch itself gets the shared offset
		// only in draw.
		batch.addModel(attachEmitter(copyAt(lavaTopLeft, new PointRotationY(0 + 1, 0, 1 + zs, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopLeft, new PointRotationY(6 + 1, 0, 3 + zs, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopLeft, new PointRotationY(18 + 1, 0, 4 + zs, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopLeft, new PointRotationY(27 + 1, 0, 7 + zs2, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopLeft, new PointRotationY(8 + 1, 0, 8 + zs2, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopLeft, new PointRotationY(0 + 1, 0, 12 + zs2, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopLeft, new PointRotationY(25 + 1, 0, 19 + zs2, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopLeft, new PointRotationY(1 + 1, 0, 22 + zs2, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopLeft, new PointRotationY(20 + 1, 0, 24 + zs2, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomLeft, new PointRotationY(2 + 1, 0, 5 + zb, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomLeft, new PointRotationY(21 + 1, 0, 10 + zb2, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomLeft, new PointRotationY(10 + 1, 0, 13 + zb2, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomLeft, new PointRotationY(14 + 1, 0, 17 + zb2, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomLeft, new PointRotationY(6 + 1, 0, 26 + zb2, 0))));
		// Right-hand strips replace the +1 on x with -0.5. The first top-right strip sits at
		// (12.5, 1.25) and the first bottom-right at (9.5, 6.75).
		float zs3 = -0.5f;
		float zs4 = -0.75f;
		float zb4 = -0.5f;
		float zb5 = -0.25f;
		batch.addModel(attachEmitter(copyAt(lavaTopRight, new PointRotationY(13 + zs3, 0, 2 + zs4, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopRight, new PointRotationY(22 + zs3, 0, 2 + zs4, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopRight, new PointRotationY(15 + zs3, 0, 6 + zs4, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopRight, new PointRotationY(19 + zs3, 0, 14 + zs4, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopRight, new PointRotationY(4 + zs3, 0, 15 + zs4, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopRight, new PointRotationY(25 + zs3, 0, 26 + zs4, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopRight, new PointRotationY(4 + zs3, 0, 29 + zs4, 0))));
		batch.addModel(attachEmitter(copyAt(lavaTopRight, new PointRotationY(17 + zs3, 0, 30 + zs4, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomRight, new PointRotationY(10 + zb4, 0, 7 + zb5, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomRight, new PointRotationY(13 + zb4, 0, 12 + zb5, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomRight, new PointRotationY(24 + zb4, 0, 15 + zb5, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomRight, new PointRotationY(7 + zb4, 0, 18 + zb5, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomRight, new PointRotationY(13 + zb4, 0, 24 + zb5, 0))));
		batch.addModel(attachEmitter(copyAt(lavaBottomRight, new PointRotationY(27 + zb4, 0, 29 + zb5, 0))));
	}
	
	/**
	 * Renders the outer walls, then the corner quads, but only once buildWalls has created both;
	 * before that it does nothing.
	 */
	private void drawWalls(AndroidGL20 gl, Camera camera, Light light) {
		if((wallsOuter != null) && (wallsInner != null)) {
			wallsOuter.render(gl, camera, light);
			wallsInner.render(gl, camera, light);
		}
	}
	
	/**
	 * Draws the six stone groups through their flags' draw with an explicit transform instead of
	 * render, so the caller decides where the stones go. Draw calls this four times per tile,
	 * moving the offset between calls.
	 */
	private void drawGroups(AndroidGL20 gl, Camera camera, Light light, Transform pitch) {
		stoneGroup0.getFlags().draw(gl, stoneGroup0.getMaterial(), pitch, camera, light);
		stoneGroup1.getFlags().draw(gl, stoneGroup1.getMaterial(), pitch, camera, light);
		stoneGroup2.getFlags().draw(gl, stoneGroup2.getMaterial(), pitch, camera, light);
		stoneGroup3.getFlags().draw(gl, stoneGroup3.getMaterial(), pitch, camera, light);
		stoneGroup4.getFlags().draw(gl, stoneGroup4.getMaterial(), pitch, camera, light);
		stoneGroup5.getFlags().draw(gl, stoneGroup5.getMaterial(), pitch, camera, light);
	}
	
	/**
	 * Creates the templates that buildGroups copies. Every quad gets normals off and a named
	 * texture, and only the four lava strips get blending. Sizes come from defaultSize 1: hole0 is
	 * 1 * 2 * 1.6 = 3.2 square, the other holes 1.6, both lights 4.0, the left lava strips 2 by
	 * 0.5, the right ones 1 by 0.5, and the stones 0.25 or 0.5 wide.
	 */
	private void createSprites() {
		float defaultSize = 1F;
		float ratio = 1.6f;
		
		hole0 = new QuadMesh(defaultSize * 2 * ratio, defaultSize * 2 * ratio, 1, 1, null, false, true);
		hole0.getFlags().hasNormals = false;
		hole0.getMaterial().setTextureName("huntbackhole0");
		
		hole1 = new QuadMesh(defaultSize * 1 * ratio, defaultSize * 1 * ratio, 1, 1, null, false, true);
		hole1.getFlags().hasNormals = false;
		hole1.getMaterial().setTextureName("huntbackhole1");
		
		hole2 = new QuadMesh(defaultSize * 1 * ratio, defaultSize * 1 * ratio, 1, 1, null, false, true);
		hole2.getFlags().hasNormals = false;
		hole2.getMaterial().setTextureName("huntbackhole2");
		
		backlight0 = new QuadMesh(defaultSize * 2 * 2.0F, defaultSize * 2 * 2.0F, 1, 1, null, false, true);
		backlight0.getFlags().hasNormals = false;
		backlight0.getMaterial().setTextureName("huntbacklight0");
		
		backlight1 = new QuadMesh(defaultSize * 2 * 2.0F, defaultSize * 2 * 2.0F, 1, 1, null, false, true);
		backlight1.getFlags().hasNormals = false;
		backlight1.getMaterial().setTextureName("huntbacklight1");
		
		lavaBottomLeft = new QuadMesh(defaultSize * 2, defaultSize * 0.5F, 1, 1, null, false, true);
		lavaBottomLeft.getFlags().hasNormals = false;
		lavaBottomLeft.getMaterial().setTextureName("huntbacklavabl");
		lavaBottomLeft.getFlags().blendEnabled = true;
		
		lavaTopLeft = new QuadMesh(defaultSize * 2, defaultSize * 0.5F, 1, 1, null, false, true);
		lavaTopLeft.getFlags().hasNormals = false;
		lavaTopLeft.getMaterial().setTextureName("huntbacklavatl");
		lavaTopLeft.getFlags().blendEnabled = true;
		
		lavaBottomRight = new QuadMesh(defaultSize * 1, defaultSize * 0.5F, 1, 1, null, false, true);
		lavaBottomRight.getFlags().hasNormals = false;
		lavaBottomRight.getMaterial().setTextureName("huntbacklavabs");
		lavaBottomRight.getFlags().blendEnabled = true;
		
		lavaTopRight = new QuadMesh(defaultSize * 1, defaultSize * 0.5F, 1, 1, null, false, true);
		lavaTopRight.getFlags().hasNormals = false;
		lavaTopRight.getMaterial().setTextureName("huntbacklavats");
		lavaTopRight.getFlags().blendEnabled = true;
		
		stone0 = new QuadMesh(defaultSize * 0.25F, defaultSize * 0.25F, 1, 1, null, false, true);
		stone0.getFlags().hasNormals = false;
		stone0.getMaterial().setTextureName("huntbackstone0");
		
		stone1 = new QuadMesh(defaultSize * 0.5F, defaultSize * 0.5F, 1, 1, null, false, true);
		stone1.getFlags().hasNormals = false;
		stone1.getMaterial().setTextureName("huntbackstone1");
		
		stone2 = new QuadMesh(defaultSize * 0.5F, defaultSize * 0.125F, 1, 1, null, false, true);
		stone2.getFlags().hasNormals = false;
		stone2.getMaterial().setTextureName("huntbackstone2");
		
		stone3 = new QuadMesh(defaultSize * 0.5F, defaultSize * 0.25F, 1, 1, null, false, true);
		stone3.getFlags().hasNormals = false;
		stone3.getMaterial().setTextureName("huntbackstone3");
		
		stone4 = new QuadMesh(defaultSize * 0.5F, defaultSize * 0.25F, 1, 1, null, false, true);
		stone4.getFlags().hasNormals = false;
		stone4.getMaterial().setTextureName("huntbackstone4");
		
		stone5 = new QuadMesh(defaultSize * 0.5F, defaultSize * 0.25F, 1, 1, null, false, true);
		stone5.getFlags().hasNormals = false;
		stone5.getMaterial().setTextureName("huntbackstone5");
	}
	
	/**
	 * Builds the 30 by 30 backdrop quad with 30 segments per side and a batching texture, with
	 * blending on and depth testing off. Draw renders it first on each tile, before the sprites.
	 */
	private void createBackground() {
		BitmapTexture backTexture = new BitmapTexture("huntback");
		backTexture.setBatching(true);
		backdrop = new QuadMesh(30, 30, 30, 30, null, false, true);
		backdrop.getMaterial().setTexture(backTexture);
		// Draw overwrites this position for every tile, so the rotation of 0 is what lasts from
		// this starting transform.
		backdrop.setTransform(new PointRotationY(0, 0, 0, 0));
		backdrop.getFlags().depthTestEnabled = false;
		backdrop.getFlags().hasNormals = false;
		backdrop.getFlags().blendEnabled = true;
	}
	
	/**
	 * Creates the wall frame for a w by h area. Each part is built only while it is null, so later
	 * calls change nothing even if w or h differ. The outer group holds four long strips and the
	 * inner group four wallHeight squares at the corners. Both groups are shifted by (w/2 - 0.5,
	 * 0, h/2 - 0.5); for example, w = 20 and h = 10 give (9.5, 0, 4.5).
	 */
	public void buildWalls(int w, int h) {
		float wallHeight = 0.25f;
		
		if(wallsOuter == null) {
			// The wall length leaves room for the corner pieces. With w = 20, the length is (20 -
			// 0.5) * 0.99835, about 19.47. Each wall has twice its side length in segments.
			GridMesh wall = new GridMesh((w-2.0f*wallHeight)*0.99835f, wallHeight, w*2, 1,
										   w*2, 1, null, true, false, true);
			// Side walls take their length and segment count from h, just as the front and back
			// walls take theirs from w.
			GridMesh wallSide = new GridMesh((h-2.0f*wallHeight)*0.99835f, wallHeight, h*2, 1,
										   h*2, 1, null, true, false, true);
			// Strips sit 0.6 * wallHeight = 0.15 inside each edge: front and back at z = ±(h/2 -
			// 0.15), turned 180 and 0 degrees, and the sides at x = ±(w/2 - 0.15), turned 270 and
			// 90. The field is declared as SceneNode, hence the casts for the ModelGroup calls.
			wallsOuter = new ModelGroup(SectorRenderer.getSpriteIds()[0][0]);
			((ModelGroup)wallsOuter).addModelTransformed(wall, new PointRotationY(0, 0, h/2.0f-0.6f*wallHeight, 180));
			((ModelGroup)wallsOuter).addModelTransformed(wall, new PointRotationY(0, 0, -h/2.0f+0.6f*wallHeight, 0));
			((ModelGroup)wallsOuter).addModelTransformed(wallSide, new PointRotationY(w/2.0f-0.6f*wallHeight, 0, 0, 270));
			((ModelGroup)wallsOuter).addModelTransformed(wallSide, new PointRotationY(-w/2.0f+0.6f*wallHeight, 0, 0, 90));
			((ModelGroup)wallsOuter).flushBuffers();
			wallsOuter.getMaterial().setTextureByName("etcalpha");
			// The placements are symmetric about the local origin, so this offset moves the frame
			// to span roughly -0.5 to w - 0.5 in x and -0.5 to h - 0.5 in z. The inner group below
			// gets the same offset.
			wallsOuter.setTransform(new PointRotationY(w/2.0f-0.5f, 0, h/2.0f-0.5f, 0));
		}
		
		if(wallsInner == null) {
			// One wallHeight square is reused for all four corners, each placed at ±(w/2 - 0.15),
			// ±(h/2 - 0.15) with its own quarter turn.
			QuadMesh emitter = new QuadMesh(wallHeight, wallHeight, 1, 1, null, false, true);
			wallsInner = new ModelGroup(SectorRenderer.getSpriteIds()[0][1]);
			((ModelGroup)wallsInner).addModelTransformed(emitter, new PointRotationY(-w/2.0f+0.6f*wallHeight, 0, h/2.0f-0.6f*wallHeight, 0));
			((ModelGroup)wallsInner).addModelTransformed(emitter, new PointRotationY(w/2.0f-0.6f*wallHeight, 0, h/2.0f-0.6f*wallHeight, 90));
			((ModelGroup)wallsInner).addModelTransformed(emitter, new PointRotationY(-w/2.0f+0.6f*wallHeight, 0, -h/2.0f+0.6f*wallHeight, 270));
			((ModelGroup)wallsInner).addModelTransformed(emitter, new PointRotationY(w/2.0f-0.6f*wallHeight, 0, wallHeight*0.6f-h/2.0f, 180));
			((ModelGroup)wallsInner).flushBuffers();
			wallsInner.getMaterial().setTextureByName("etcalpha");
			wallsInner.setTransform(new PointRotationY(w/2.0f-0.5f, 0, h/2.0f-0.5f, 0));
		}
	}
	
	/**
	 * Tiles the backdrop and sprite groups over the area within range of the camera, then draws
	 * the walls once.
	 */
	public void draw(AndroidGL20 gl, Camera camera, Light light, Vec2 range) {
		int tileRatio = 30;
		// Visible range snapped to the 30-unit background tile grid
		int x1 = (int)(camera.position.x - range.x - (camera.position.x - range.x) % tileRatio);
		int x2 = (int)(camera.position.x + range.x - (camera.position.x + range.x) % tileRatio);
		int z1 = (int)(camera.position.z - range.y - (camera.position.z - range.y) % tileRatio);
		int z2 = (int)(camera.position.z + range.y - (camera.position.z + range.y) % tileRatio);
		
		// Both loops run one tile past x2 and z2, so the example above visits i = 0, 30, 60 and
		// 90.
		for(int i = x1; i <= (x2+tileRatio); i += tileRatio) {
			for(int k = z1; k <= (z2+tileRatio); k += tileRatio) {
				backdrop.getTransform().setPosition(i, 0, k);
				backdrop.render(gl, camera, light);
				
				// Moving the shared offset moves every attached group at once. At i - 15, group
				// coordinates 1 to 29 land at i - 14 to i + 14.
				this.camera.setPosition(i-15, 0, k-15);
				lightGroup0.render(gl, camera, light);
				lightGroup1.render(gl, camera, light);
				holeGroup0.render(gl, camera, light);
				holeGroup1.render(gl, camera, light);
				holeGroup2.render(gl, camera, light);
				// The batch was not attached in buildGroups, so it is pointed at the same offset
				// on every pass.
				batch.setTransform(this.camera);
				batch.render(gl, camera, light);
				// Stones cover a 15x15 area, repeated in each quarter of the tile
				drawGroups(gl, camera, light, this.camera);
				
				// The three translations walk the offset through the other quarters, at (+15, 0),
				// (+15, +15) and (0, +15) from the tile corner. The offset stays at the last one
				// until the next setPosition.
				this.camera.translate(Axis.X, 15);
				drawGroups(gl, camera, light, this.camera);
				
				this.camera.translate(Axis.Z, 15);
				drawGroups(gl, camera, light, this.camera);
				
				this.camera.translate(Axis.X, -15);
				drawGroups(gl, camera, light, this.camera);
			}
		}
		
		// Walls are drawn once, after all tiles, outside the tile loop.
		drawWalls(gl, camera, light);
	}
	
	/**
	 * The builders must run in this order: buildGroups reads textures from the templates that
	 * createSprites makes and passes context to each FadeEffect, so context is stored first.
	 */
	public Background(DirectionalLight light) {
		context = light;
		createBackground();
		createSprites();
		buildGroups();
	}
}
