/*
 * A unit with its own projectile quad, sized 0.8 by 0.4 of the cell width and textured by the
 * given handle, which RangedAttackAnimation aims and moves.
 */
package tordania.c.unit;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.battle.BattleStage;
import tordania.battle.Unit;
import tordania.c.state.RangedAttackAnimation;
import tordania.camera.Camera;
import tordania.graphics.buffer.SceneNode;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.transform.PointRotationY;

public class RangedUnit extends Unit {
    protected SceneNode animation;

    public RangedUnit(boolean ally, int texture) {
        super(ally);
        animation = new QuadMesh(BattleStage.CELL_SIZE.x * 0.8f, BattleStage.CELL_SIZE.x * 0.4f, 1.0f, 1.0f, null, false, true);
        animation.getFlags().depthTestEnabled = false;
        animation.setTransform(new PointRotationY());
        animation.getMaterial().setTextureHandle(texture);
    }

    @Override
    public void render(AndroidGL20 g, Camera c, Light l) {
        super.render(g, c, l);
        // The projectile is drawn only once an ability has been set.
        if (ability != null) animation.render(g, c, l);
    }

    @Override
    public void setAbility(int position) {
        // Each call replaces the previous ability, and the animation's constructor immediately
        // moves and rotates the shared quad toward slot position.
        ability = new RangedAttackAnimation(this, position, this.animation);
    }
}
