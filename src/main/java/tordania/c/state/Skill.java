/*
 * Base skill bound to a turn controller: type is STUN on every instance, and apply returns false
 * unless a subclass overrides it.
 */
package tordania.c.state;

import tordania.battle.BattleTurnController;
import tordania.math.Vec2;

public class Skill {
    public final SkillType type = SkillType.STUN;
    protected BattleTurnController owner;

    public Skill(BattleTurnController owner) {
        this.owner = owner;
    }

    public boolean apply(Vec2 location) {
        return false;
    }
}
