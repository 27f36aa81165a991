/*
 * Steps an attacking unit through a melee round, one stage per apply call. The unit slides from
 * its own slot to the opposing slot chosen by side, hits the unit there once, slides back, and
 * then reports inactive. The Transform argument is unused, and the unit's location is set from a
 * private position that the mover updates.
 */
package tordania.c.state;

import tordania.battle.CharacterPositions;
import tordania.battle.Unit;
import tordania.c.location.CombatLocation;
import tordania.effect2.Motion;
import tordania.effect2.MoveTo;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class MeleeCombatAnimation implements Motion {

    private static final byte STATE_NONE = 0;
    private static final byte STATE_PERFORM = 1;
    private static final byte STATE_RETURN = 2;
    private static final byte STATE_DONE = 3;

    private byte state;
    private Unit unit;
    private int side;
    private PointRotationY position;
    private MoveTo mover;

    public MeleeCombatAnimation(Unit unit, int side) {
        this.state = STATE_NONE;
        this.unit = unit;
        this.side = side;
        position = new PointRotationY(CharacterPositions.getPosition(unit.isAlly(), unit.getPosition()));
        // The outbound target is the opposing side's slot at index side; the return target is
        // built later from the unit's own slot.
        mover = new MoveTo(CharacterPositions.getPosition(!unit.isAlly(), side), 250);
    }

    @Override
    public boolean isActive() {
        return state != STATE_DONE;
    }

    @Override
    public boolean apply(Transform value) {
        switch (state) {
            case STATE_NONE:
                if (!mover.apply(position)) {
                    state = STATE_PERFORM;
                    mover = null;
                }
                unit.setLocation(position);
                break;

            case STATE_PERFORM:
                // Runs in exactly one frame, fetching the shared combat location (constructing it
                // if absent) and applying this unit's attack to the opposing unit.
                CombatLocation.createTestCharacters().getUnitAt(!unit.isAlly(), side).applyAttack(unit);

                state = STATE_RETURN;
                mover = new MoveTo(CharacterPositions.getPosition(unit.isAlly(), unit.getPosition()), 250);
                break;

            case STATE_RETURN:
                if (!mover.apply(position)) {
                    state = STATE_DONE;
                    mover = null;
                }
                unit.setLocation(position);
                break;

            default:
                break;
        }

        return isActive();
    }
}
