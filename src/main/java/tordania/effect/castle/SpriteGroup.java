/*
 * Groups sprites that move and change animation state together. Each sprite is paired by index
 * with a transform in targets, which gives its base position. moveSprites offsets every sprite
 * from its paired target by velocity times time, and setState and allInState set or test one
 * animation state across the whole group. Both lists are raw and are cast on access, so sprites
 * must hold FrameAnimation objects and targets must hold Transform objects, with targets at least
 * as long as sprites.
 */
package tordania.effect.castle;

import tordania.core.GameUtil;
import tordania.hud.FrameAnimation;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.transform.Transform;

import java.util.List;

class SpriteGroup {
	public List sprites;
	public byte state = 0;
	public float time = 0.0f;
	public float gravity = 0.0000385f;

	public Vec2 velocity;
	public List targets;
	
	//===============TIMING============================
		public long lastUpdate;
	//=================================================

	// ============CONSTRUCTOR========================================
	public SpriteGroup(List sprites, List targets, Vec2 velocity) {
		this.sprites = sprites;
		this.velocity = velocity;
		this.targets = targets;
		lastUpdate = GameUtil.getLastFrameTime();
	}
	// ================SET STATE======================================

	public void setState(byte newState) {
		for (int j = 0; j < sprites.size(); j++) {
			((FrameAnimation) sprites.get(j)).setAnimationState(newState);
		}
	}

	// ============================================================================
	public void moveSprites(float time) {
		// velocity.x drives world X and velocity.y drives world Z, and Y is left alone. For
		// example, target X 2, velocity.x 0.01 and time 100 give X = 2 + 0.01 * 100 = 3.
		for (int j = 0; j < sprites.size(); j++) {
			((FrameAnimation) sprites.get(j)).getTransform().setPosition(Axis.X, ((Transform)targets.get(j)).getPosition(Axis.X) + velocity.x * time);
			((FrameAnimation) sprites.get(j)).getTransform().setPosition(Axis.Z, ((Transform)targets.get(j)).getPosition(Axis.Z) + velocity.y * time);
		}
	}

	// ============================================================================
	public boolean allInState(byte state) {
		// An empty group counts as being in every state.
		for (int j = 0; j < sprites.size(); j++) {
			if (((FrameAnimation) sprites.get(j)).getAnimationState() != state) {
				return false;
			}
		}

		return true;
	}
	// ===========================END=================================================

}
