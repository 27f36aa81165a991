/*
 * Aims and flies a projectile quad from a ranged unit to the opposing slot chosen by side, then
 * applies the attack once and finishes, with no return leg. The constructor sets the quad's Y
 * rotation from the X and Z gap between shooter and target. Each apply call then either moves the
 * quad one step or performs the hit.
 */
package tordania.c.state;

import tordania.battle.CharacterPositions;
import tordania.battle.Unit;
import tordania.c.location.CombatLocation;
import tordania.core.Log2;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.Motion;
import tordania.effect2.MoveTo;
import tordania.math.Axis;
import tordania.math.Vec3;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class RangedAttackAnimation implements Motion {
    private static final byte STATE_NONE = 0;
    private static final byte STATE_PERFORM = 1;
    private static final byte STATE_DONE = 2;

    private byte state;
    private Unit unit;
    private int side;
    private SceneNode animation;
    private PointRotationY position;
    private MoveTo mover;

    public RangedAttackAnimation(Unit unit, int side, SceneNode animation) {
        this.state = STATE_NONE;
        this.unit = unit;
        this.side = side;
        this.animation = animation;
        animation.getTransform().setPosition(unit.getTransform().getValues());

        Log2.debug(getClass(), "CombatRangedAnimation " + unit.getPosition() + " " + side);

        float x1 = unit.getTransform().getPosition(Axis.X);
        float x2 = CharacterPositions.getPosition(!unit.isAlly(), side).getPosition(Axis.X);

        float angle;

        // When both sides share the same slot index, facing is straight along X: 0 when the target
        // lies at larger X, else 180.
        if ( unit.getPosition() == side ) {
            angle = (x1 < x2) ? 0 : 180;

            Log2.debug(getClass(), "0 angle " + angle);

        } else {
            float z1 = unit.getTransform().getPosition(Axis.Z);
            float z2 = CharacterPositions.getPosition(!unit.isAlly(), side).getPosition(Axis.Z);

            if ( x1 < x2 ) {
                // The angle is asin of the Z gap over the XZ distance, in degrees; shooter (0,0)
                // and target (3,4) give d = 5 and asin 0.8 = 53.13, and z1 < z2 makes it 360 -
                // 53.13 = 306.87.
                float d = Vec3.distance( new Vec3(x1, 0, z1), new Vec3(x2, 0, z2) );
                if ( z1 < z2 )
                    angle = 360 - ((float) (Math.asin( (z2 - z1) / d) ) * (360 / (float) (Math.PI * 2)));
                else
                    angle = (float) (Math.asin( (z1 - z2) / d) ) * (360 / (float) (Math.PI * 2));

                Log2.debug(getClass(), "1 angle " + angle);

            } else {
                // Divides the signed Z gap by the X gap; the sign of the Z gap sets the turn
                // direction, mirroring the branch above.
                float v = (z2 - z1);
                v /= (x1 - x2);

                // Shooter (3,0) and target (0,3) give v = 3 / 3 = 1, atan 45 and angle 225; equal
                // X with a nonzero Z gap makes v infinite, giving 270 or 90.
                angle = 180 + (float) Math.atan( v ) * (360 / (float) (Math.PI * 2));

                Log2.debug(getClass(), "2 angle " + angle);
            }
        }

        animation.getTransform().setRotation(Axis.Y, angle);

        position = new PointRotationY(CharacterPositions.getPosition(unit.isAlly(), unit.getPosition()));
        mover = new MoveTo(CharacterPositions.getPosition(!unit.isAlly(), side), 350);

        Log2.debug(getClass(), "STATE_SHOOTING");
    }

    @Override
    public boolean isActive() {
        return state != STATE_DONE;
    }

    @Override
    public boolean apply(Transform value) {
        switch (state) {
            case STATE_NONE:
                // Moves the projectile, not the unit; the attack waits until the mover reports
                // arrival.
                if (!mover.apply(position)) {
                    state = STATE_PERFORM;
                    mover = null;

                    Log2.debug(getClass(), "STATE_ATTACKING");
                }
                animation.getTransform().setPosition(position.getValues());
                break;

            case STATE_PERFORM:
                // The hit is applied in a single frame to the opposing unit at slot side, then the
                // animation is done.
                CombatLocation.createTestCharacters().getUnitAt(!unit.isAlly(), side).applyAttack(unit);

                state = STATE_DONE;
                Log2.debug(getClass(), "STATE_DONE");
                break;

            default:
                break;
        }

        return isActive();
    }
}
