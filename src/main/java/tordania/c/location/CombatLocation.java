/*
 * Builds the battle scene's backdrop from a back wall and a ground quad, both drawn without depth
 * testing. The most recently constructed location is kept in a static field, which
 * createTestCharacters hands out, constructing one on first use.
 */
package tordania.c.location;

import tordania.battle.BattleStage;
import tordania.core.AppContext;
import tordania.core.Log2;
import tordania.g.mesh.QuadMesh;
import tordania.transform.PointRotationY;

public class CombatLocation extends BattleStage {
    /**
     * Set by every constructor call, so a second construction replaces the location earlier
     * callers received.
     */
    private static CombatLocation instance;

    public CombatLocation() {
        super();
        Log2.trace(getClass(), "Combat location start");

        instance = this;
        requestedState = 8;

        // the back wall sits 2 units deeper, so it is enlarged to keep its apparent size
        float scale = scene.getCamera().position.y / (scene.getCamera().position.y - 2.0f);

        // With a camera height of 10, scale is 10 / 8 = 1.25, giving a 25 by 6.25 wall.
        QuadMesh backWall = new QuadMesh(20 * scale, 5 * scale, 1.0f, 1.0f, null, false, true);
        backWall.getFlags().depthTestEnabled = false;
        // The third coordinate is half of the 5 * scale side, so it moves with the enlargement.
        backWall.setTransform(new PointRotationY(0, -2.0f, -5 * scale * 0.5f, 0));
        backWall.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acampback"));
        this.addObject(backWall);

        QuadMesh ground = new QuadMesh(20, 10, 1.0f, 1.0f, null, false, true);
        ground.getFlags().depthTestEnabled = false;
        ground.setTransform(new PointRotationY(0, 0, 0, 0));
        ground.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acampbase"));
        ground.getMaterial().setTextureByName("etcalpha");
        this.addObject(ground);

        Log2.debug(getClass(), "Combat location created");
    }

    /**
     * Returns the existing location, or constructs one first; the constructor itself stores the
     * instance.
     */
    public static CombatLocation createTestCharacters() {
        if (instance == null)
            new CombatLocation();

        return instance;
    }
}
