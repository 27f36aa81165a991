/*
 * Routes battle taps to a skill once one is chosen: setMode with id 0 installs a StunSkill bound
 * to the controller, and from then on handleTouch forwards each ground coordinate to it.
 */
package tordania.battle;

import tordania.c.skill.StunSkill;
import tordania.c.state.Skill;
import tordania.math.Vec2;

public class BattleInputHandler {

	private Skill currentMode;
	private BattleTurnController controller;
	
	private boolean active = false;
	
	public BattleInputHandler(BattleTurnController controller) {
		this.controller = controller;
	}
	
	public void setMode(int skillId) {
		
		// Ids other than 0 leave the current mode as it was.
		switch (skillId) {
		
		case 0:
			currentMode = new StunSkill(controller);
			active = true;
		break;
		
		}
		
	}
	
	public void handleTouch(Vec2 coord) {
		if (isActive()) {
			currentMode.apply(coord);
		}
	}
	
	public boolean isActive() {
		return currentMode != null;
	}
	
}
