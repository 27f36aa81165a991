/*
 * A skill that ends unit turns and starts the player's turn when built. On apply it reports a
 * picked player by sending the owner id, the skill code and that player's cost as one event.
 */
package tordania.c.skill;

import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import tordania.battle.BattleTurnController;
import tordania.c.state.Skill;
import tordania.math.Vec2;

public class StunSkill extends Skill {

    public StunSkill(BattleTurnController owner) {
        super(owner);

        owner.endUnitTurns();
        owner.startPlayerTurn();
    }

    @Override
    public boolean apply(Vec2 location) {
        // When no player lies at the location, nothing is sent and false is returned.
        if ( owner.getStage().pickPlayer(location) ) {
            ValueList vlist = new ValueList();
            vlist.addInt(owner.getMyId());
            vlist.addInt(this.type.getCode());
            vlist.addInt(owner.getStage().getSelectedPlayer().getCost());

            Element2.defaultTarget.handleEvent(new Element2(BattleTurnController.MSG_ROOT, BattleTurnController.MSG_UNUSED, vlist));
            return true;
        }

        return false;
    }

}
