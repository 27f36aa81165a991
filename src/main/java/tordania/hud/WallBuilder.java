/*
 * Assembles a square enclosure by loading each wall part model once and adding it to one group
 * many times. A new PointRotationY pose is set before each add, so every addModel call has to take
 * the pose current at that moment. Parts mostly sit on the sides at ±w/2, turned ±90 on the x
 * sides and 0 or 180 on the z sides, and each corner is cut diagonally by pieces turned ±45.
 * Finally the group is merged, uploaded and cleared, and its mesh and material become this
 * renderable's.
 */
package tordania.hud;

import tordania.core.AppContext;
import tordania.effect.ModelGroup;
import tordania.effect.Renderable;
import tordania.io.ModelLoader;
import tordania.texture.CompressedTexture;
import tordania.transform.PointRotationY;

/**
 * Wall model assembled from the single wall parts
 */
public class WallBuilder extends Renderable {
	public WallBuilder() {
		// A single compressed texture is registered, and the group is created with its id.
		CompressedTexture texWall = new CompressedTexture("wall", false, 10);
		final ModelGroup wallGroup = new ModelGroup(AppContext.getTextures().addMaterial(texWall));
		ModelLoader lib = new ModelLoader();
		// Each side runs along x = ±18.3 or z = ±18.3. Going out from a side's middle, the offsets
		// are 0 for the middle piece, 2.1 big tower, 3.8 angle, 5.5 tower, 7.2 wall, 8.7 tower,
		// 10.4 wall, 11.9 tower, 13 wall, and then the cut corner.
		final float w = 36.6f;
		// One gate piece goes in the middle of the x = -18.3 side and one in the middle of the z =
		// 18.3 side.
		Renderable wallGates = lib.loadModel("wallgates", false);
		wallGates.setTransform(new PointRotationY(-w/2, 0, 0, 90f));
		wallGroup.addModel(wallGates);
		wallGates.setTransform(new PointRotationY(0, 0, w/2, 0f));
		wallGroup.addModel(wallGates);
		
		// Center pieces fill the middle of the two remaining sides, z = -18.3 and x = 18.3, so
		// each side has exactly one middle piece.
		Renderable wallCenter = lib.loadModel("wallcenter", false);
		wallCenter.setTransform(new PointRotationY(0, 0, -w/2, 0f));
		wallGroup.addModel(wallCenter);
		wallCenter.setTransform(new PointRotationY(w/2, 0, 0, 90f));
		wallGroup.addModel(wallCenter);
		
		// Big towers flank each middle piece at ±2.1 along the side, two per side and eight in
		// all.
		Renderable wallTowerBig = lib.loadModel("walltowerbig", false);
		final float angle = 90f;
		final float tbigW = 2.1f;
		wallTowerBig.setTransform(new PointRotationY(-w/2, 0, tbigW, angle));
		wallGroup.addModel(wallTowerBig);
		wallTowerBig.setTransform(new PointRotationY(-w/2, 0, -tbigW, angle));
		wallGroup.addModel(wallTowerBig);
		wallTowerBig.setTransform(new PointRotationY(tbigW, 0, w/2, 0f));
		wallGroup.addModel(wallTowerBig);
		wallTowerBig.setTransform(new PointRotationY(-tbigW, 0, w/2, 0f));
		wallGroup.addModel(wallTowerBig);
		wallTowerBig.setTransform(new PointRotationY(tbigW, 0, -w/2, 0f));
		wallGroup.addModel(wallTowerBig);
		wallTowerBig.setTransform(new PointRotationY(-tbigW, 0, -w/2, 0f));
		wallGroup.addModel(wallTowerBig);
		wallTowerBig.setTransform(new PointRotationY(w / 2, 0, tbigW, angle));
		wallGroup.addModel(wallTowerBig);
		wallTowerBig.setTransform(new PointRotationY(w / 2, 0, -tbigW, angle));
		wallGroup.addModel(wallTowerBig);
		
		// Angle pieces go at ±3.8 along each side. The two on one side get opposite turns (-90 and
		// 90, or 0 and 180), so they mirror each other.
		final Renderable wallAngle = lib.loadModel("wallangle", false);
		final float wAngleW = 3.8f;
		wallAngle.setTransform(new PointRotationY(-w/2, 0, wAngleW, -90f));
		wallGroup.addModel(wallAngle);
		wallAngle.setTransform(new PointRotationY(-w/2, 0, -wAngleW, angle));
		wallGroup.addModel(wallAngle);
		wallAngle.setTransform(new PointRotationY(w/2, 0, wAngleW, -90f));
		wallGroup.addModel(wallAngle);
		wallAngle.setTransform(new PointRotationY(w/2, 0, -wAngleW, angle));
		wallGroup.addModel(wallAngle);
		wallAngle.setTransform(new PointRotationY(wAngleW, 0, -w/2, 0f));
		wallGroup.addModel(wallAngle);
		wallAngle.setTransform(new PointRotationY(-wAngleW, 0, -w/2, 180f));
		wallGroup.addModel(wallAngle);
		wallAngle.setTransform(new PointRotationY(wAngleW, 0, w/2, 0f));
		wallGroup.addModel(wallAngle);
		wallAngle.setTransform(new PointRotationY(-wAngleW, 0, w/2, 180f));
		wallGroup.addModel(wallAngle);
		
		// Small towers go in rows of eight, one at +offset and one at -offset on each side; this
		// first row uses 5.5.
		Renderable wallTowerSmall = lib.loadModel("walltowersmall", false);
		final float tsmallW = 5.5f;
		wallTowerSmall.setTransform(new PointRotationY(-w/2, 0, tsmallW, angle));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-w/2, 0, -tsmallW, angle));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(w / 2, 0, tsmallW, angle));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(w / 2, 0, -tsmallW, angle));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(tsmallW, 0, -w/2, 0f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-tsmallW, 0, -w/2, 0f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(tsmallW, 0, w/2, 0f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-tsmallW, 0, w/2, 0f));
		wallGroup.addModel(wallTowerSmall);
		
		// The second tower row sits 3.2 further out, at ±8.7.
		final float tsmallW2 = 8.7f;
		wallTowerSmall.setTransform(new PointRotationY(-w/2, 0, tsmallW2, angle));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-w/2, 0, -tsmallW2, angle));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(w / 2, 0, tsmallW2, angle));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(w / 2, 0, -tsmallW2, angle));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(tsmallW2, 0, -w/2, 0f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-tsmallW2, 0, -w/2, 0f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(tsmallW2, 0, w/2, 0f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-tsmallW2, 0, w/2, 0f));
		wallGroup.addModel(wallTowerSmall);
		
		// The negative value lets the next eight lines place mirrored pairs. These are at ±11.9
		// along the z sides turned ±23, and along the x sides turned ±67, since 90 - 23 = 67.
		float tsmallw3 = -11.9f;
		wallTowerSmall.setTransform(new PointRotationY(tsmallw3, 0, -w/2, 23f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(tsmallw3, 0, w/2, -23f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-tsmallw3, 0, -w/2, -23f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-tsmallw3, 0, w/2, 23f));
		wallGroup.addModel(wallTowerSmall);
		
		wallTowerSmall.setTransform(new PointRotationY(-w/2, 0, tsmallw3, 67f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-w/2, 0, -tsmallw3, -67f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(w/2, 0, tsmallw3, -67f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(w/2, 0, -tsmallw3, 67f));
		wallGroup.addModel(wallTowerSmall);
		
		// towers on the cut corners
		final float cornerW = 14.25f;
		// Corner towers sit 14.25 along a side and 2.2 in from it. At the corner (-18.3, -18.3)
		// that gives (-14.25, -16.1) and (-16.1, -14.25).
		final float cornerInset = 2.2f;
		// The same sign rule holds for every corner piece: +45 at the (-,-) and (+,+) corners and
		// -45 at the other two.
		wallTowerSmall.setTransform(new PointRotationY(-cornerW, 0, -w/2+cornerInset, 45f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-w/2+cornerInset, 0, -cornerW, 45f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(cornerW, 0, -w/2+cornerInset, -45f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(w/2-cornerInset, 0, -cornerW, -45f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-cornerW, 0, w/2-cornerInset, -45f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(-w/2+cornerInset, 0, cornerW, -45f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(cornerW, 0, w/2-cornerInset, 45f));
		wallGroup.addModel(wallTowerSmall);
		wallTowerSmall.setTransform(new PointRotationY(w/2-cornerInset, 0, cornerW, 45f));
		wallGroup.addModel(wallTowerSmall);
		
		// Plain wall pieces fill the gaps between tower rows: ±7.2 lies between the 5.5 and 8.7
		// towers.
		Renderable wallSmall = lib.loadModel("wallsmall", false);
		float sw = 7.2f;
		wallSmall.setTransform(new PointRotationY(-w/2, 0, sw, angle));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-w/2, 0, -sw, angle));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(w / 2, 0, sw, angle));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(w / 2, 0, -sw, angle));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(sw, 0, -w/2, 0f));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-sw, 0, -w/2, 0f));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(sw, 0, w/2, 0f));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-sw, 0, w/2, 0f));
		wallGroup.addModel(wallSmall);
		
		// The second row at ±10.4 lies between the 8.7 and 11.9 towers.
		sw = 10.4f;
		wallSmall.setTransform(new PointRotationY(-w/2, 0, sw, angle));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-w/2, 0, -sw, angle));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(w / 2, 0, sw, angle));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(w / 2, 0, -sw, angle));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(sw, 0, -w/2, 0f));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-sw, 0, -w/2, 0f));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(sw, 0, w/2, 0f));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-sw, 0, w/2, 0f));
		wallGroup.addModel(wallSmall);
		
		// wall pieces on the cut corners
		sw = 13.0f;
		// Each cut corner gets three pieces. For (-18.3, -18.3) they land at (-13, -17.2), (-17.2,
		// -13) and (-15.13, -15.13), all with x + z near -30.2, so they line up on one diagonal.
		final float RAD45 = 45f;
		final float swInset = 1.1f;
		final float cornerSw = 3.17f;
		wallSmall.setTransform(new PointRotationY(-sw, 0, -w/2+swInset, RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-w/2+swInset, 0, -sw, RAD45));
		wallGroup.addModel(wallSmall);
		// This middle piece sits on the corner diagonal itself, 18.3 - 3.17 = 15.13 from the
		// centre on both axes.
		wallSmall.setTransform(new PointRotationY(-w/2+cornerSw, 0, -w/2+cornerSw, RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(sw, 0, -w/2+swInset, -RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(w/2-swInset, 0, -sw, -RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(w/2-cornerSw, 0, -w/2+cornerSw, -RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-sw, 0, w/2-swInset, -RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-w/2+swInset, 0, sw, -RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(-w/2+cornerSw, 0, w/2-cornerSw, -RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(sw, 0, w/2-swInset, RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(w/2-swInset, 0, sw, RAD45));
		wallGroup.addModel(wallSmall);
		wallSmall.setTransform(new PointRotationY(w/2-cornerSw, 0, w/2-cornerSw, RAD45));
		wallGroup.addModel(wallSmall);
		
		// Merges the 80 placed copies (2 gates, 2 centers, 8 big towers, 8 angles, 32 small towers
		// and 28 wall pieces) and uploads the result before the entries are cleared.
		wallGroup.flushBuffers();
		wallGroup.getFlags().uploadBuffers(wallGroup.getMaterial());
		wallGroup.clearEntries();
		
		// From here on the renderable draws the merged mesh and material.
		mesh = wallGroup.getFlags();
		// The wall group is opaque, so it is drawn without blending.
		mesh.blendEnabled = false;
		state = wallGroup.getMaterial();
	}
}
