/*
 * Drives the battle's turns as a small state machine. update, called once per frame by the stage,
 * moves between states, while onMessage and onTap only record incoming data or player picks for
 * update to act on. setupIds chooses who starts. On the player's turn a tap selects a player unit,
 * and a second tap selects an enemy and sends an attack message through Element2.defaultTarget;
 * the state returns to idle once the attacker has no order left. Idle waits for a result id naming
 * whose turn is next, or for a win or loss signal, and enemy attacks arrive as messages applied in
 * the enemy-wait state. Once a skill mode is set, taps go to the input handler instead.
 */
package tordania.battle;

import Platform.map.ParticleLayer;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.c.state.ActionType;
import tordania.c.state.TurnBanner;
import tordania.camera.PerspectiveCamera;
import tordania.core.Log2;
import tordania.light.Light;
import tordania.math.Vec2;

public class BattleTurnController {

	/**
	 * Message codes sent or received by this controller; MSG_ROOT is the target used when sending.
	 */
	public static final int MSG_ROOT = ActionCodes.encode("ARN");

	public static final int MSG_ENEMY_ATTACK = ActionCodes.encode("ARNTAT");

	public static final int MSG_ANSWER = ActionCodes.encode("ARNCFT");

	public static final int MSG_TURN = ActionCodes.encode("ARNWIN");
	
	public static final int MSG_ENEMY_SKILL = ActionCodes.encode("ARNLUS");
	
	public static final int MSG_UNUSED = ActionCodes.encode("ARNUSK");
	
	public static final int MSG_CONFIRM_USE_SKILL = ActionCodes.encode("ARNCUS");

	private static final int STATE_TURN_NONE = 0;
	
	private static final int STATE_ENEMY_TURN_START = 1;

	private static final int STATE_ENEMY_TURN_WAIT = 2;

	private static final int STATE_YOUR_TURN_START = 3;

	/**
	 * State 4 has no constant here; update sets it after starting the player's turn, and onTap
	 * waits in it for the first pick.
	 */
	private static final int STATE_USING_SOLIDER = 7;

	private static final int STATE_WAITING_FOR_ATTACK_ANSWER = 8;

	private static final int STATE_WIN = 9;

	private static final int STATE_LOST = 10;

	private BattleStage stage;

	private int myId;
	private int enemyId;

	/**
	 * Id of the side whose turn comes next, or -1 when none is pending. Answers and attack results
	 * set it, and STATE_TURN_NONE consumes it.
	 */
	private int pendingResult = -1;

	private ValueList pendingAttack;
	private ValueList pendingEnemyAttack;

	private byte state = STATE_TURN_NONE;
	private int lastAnswerCode = -1;

	/**
	 * -1 until a turn message arrives; 0 leads to STATE_LOST and 1 to STATE_WIN.
	 */
	private int turnSignal = -1;
	
	private BattleInputHandler inputHandler;
	
	private TurnBanner effects;

	public BattleTurnController(BattleStage stage) {

		this.stage = stage;
		
		inputHandler = new BattleInputHandler(this);
		
		float w = this.stage.scene.getBounds().x*0.75f;
		
		this.effects = new TurnBanner();

	}

	/**
	 * Expects a list with the next-turn id at 0, the attacker's side id and cost at 2–3, the
	 * target's side id and cost at 4–5, the target's health after the hit at 6, and then one
	 * selectable flag per player slot from 7. A side counts as mine only when its id equals myId.
	 * The attacker's setAbility is called only if the locally predicted health equals the reported
	 * one. Flags apply only when both units were found; for example, a 0 at index 8 makes player
	 * slot 1 unselectable.
	 */
	private void applyAttackResult(ValueList data) {

		pendingResult = data.getIntValue(0);

		int attackerId = data.getIntValue(2);
		int attackerPos = data.getIntValue(3);
		int targetId = data.getIntValue(4);
		int targetPos = data.getIntValue(5);

		boolean attackerMine = attackerId == myId;
		boolean targetMine = targetId == myId;

		Unit attacker = stage.getUnit(attackerMine, attackerPos);
		Unit target = stage.getUnit(targetMine, targetPos);

		if (attacker != null && target != null) {

			int targetHealth = data.getIntValue(6);

			int predictedHealth = target.healthAfterAttack(attacker);

			if (predictedHealth == targetHealth) {
				attacker.setAbility(target.getPosition());
			}

			for (int i = 0; i < stage.unitCount; i++) {
				if (stage.getPlayerUnit(i) != null) {
					stage.getPlayerUnit(i).setSelectable(data.getIntValue(7+i) != 0);
				}
			}

		}

	}

	/**
	 * Empty (null) slots are skipped, as BattleStage allows for them.
	 */
	private void setAllTargets() {

		for (int i = 0; i < stage.unitCount; i++) {

			if (stage.getEnemyUnit(i) != null) {
				// Each enemy's skull is updated against the currently selected player, which is
				// null if none is selected.
				stage.getEnemyUnit(i).updateSkull(stage.getSelectedPlayer());
			}

		}

	}

	private void resetUnitsForTurn() {
		for (int i = 0; i < stage.unitCount; i++) {
			if (stage.getPlayerUnit(i) != null) {
				stage.getPlayerUnit(i).moveSkull();
			}
			if (stage.getEnemyUnit(i) != null) {
				stage.getEnemyUnit(i).moveSkull();
			}
		}
	}

	public void update() {

		switch (state) {

		case STATE_TURN_NONE:
		{
			// Both checks run each frame. The pending result is checked last, so when it is set it
			// chooses the next state over a win or loss set just above.
			if (turnSignal == 0) {
				state = STATE_LOST;
			}
			else if (turnSignal == 1) {
				state = STATE_WIN;
			}
			
			if (pendingResult >= 0) {
				
				if (pendingResult == myId) {
					state = STATE_YOUR_TURN_START;
				}
				else {
					state = STATE_ENEMY_TURN_START;
				}
				
				pendingResult = -1;
			}
		}
		break;
		
		case STATE_ENEMY_TURN_START:
		{
			Log2.debug(getClass(), "STATE_ENEMY_TURN_START");
			lastAnswerCode = -1;
			state = STATE_ENEMY_TURN_WAIT;
		}
		break;
		case STATE_ENEMY_TURN_WAIT:
		{
			// Polls each frame until onMessage stores an enemy attack, then applies it once and
			// returns to idle to wait for the next turn id.
			if (pendingEnemyAttack != null) {
				Log2.debug(getClass(), "ENEMY ATTACK");
				applyAttackResult(pendingEnemyAttack);
				pendingEnemyAttack = null;
				state = STATE_TURN_NONE;
			}
		}
		break;

		case STATE_YOUR_TURN_START:
		{
			Log2.debug(getClass(), "STATE_YOUR_TURN_START");
			// Refreshes each player unit's selection and shows the turn banner once, then waits in
			// state 4 for taps.
			startPlayerTurn();
			effects.showYourTurn();
			state = 4;
		}
		break;

		case STATE_WIN:
		{
			// Win and lost have no exit, so their banner call repeats every frame.
			effects.showWin();
		}
		break;

		case STATE_LOST:
		{
			effects.showLost();
		}
		break;

		case STATE_WAITING_FOR_ATTACK_ANSWER:
		{
			// Returns to idle only after both a player and an enemy are selected and the attacker
			// has no order left; selection, cursors and skulls are then reset.
			if (stage.getSelectedPlayerIndex() >= 0 && stage.getSelectedEnemyIndex() >= 0) {
				if (!stage.getSelectedPlayer().hasOrder()) {
					stage.handleStateChange();
					stage.clearCursors();
					resetUnitsForTurn();
					state = STATE_TURN_NONE;
				}
			}
			
			// The sent attack list is dropped on every frame spent in this state.
			pendingAttack = null;
			
		}
		break;
		

		
		}

	}

	public void setupIds(ParticleLayer particle) {

		// Reads our id from int 1 and the opponent's from int 2. The player starts when int 3 is
		// 0; any other value starts the enemy's turn.
		myId = particle.getInt(1);
		enemyId = particle.getInt(2);

		if (particle.getInt(3) == 0) {
			state = STATE_YOUR_TURN_START;
		}
		else {
			state = STATE_ENEMY_TURN_START;
		}

		Log2.debug(getClass(), "my id "+myId+", enemy id "+enemyId);

	}

	public void onMessage(Element2 msg) {

		if (msg.type == MSG_ANSWER) {

			ValueList cl = (ValueList) msg.value;
			// Answer values are the next-turn id, which update acts on while idle, followed by a
			// result code where 0 means success.
			pendingResult = cl.getIntValue(0);
			lastAnswerCode = cl.getIntValue(1);

			if (lastAnswerCode == 0) {
				Log2.debug(getClass(), "ANSWER = SUCCESS");
			}
			else {
				Log2.debug(getClass(), "ANSWER = FAIL");
			}

		}
		else if (msg.type == MSG_ENEMY_ATTACK) {
			// Stored as is and applied by update in STATE_ENEMY_TURN_WAIT; a second message
			// arriving before then replaces the first.
			pendingEnemyAttack = (ValueList) msg.value;
		}
		else if (msg.type == MSG_TURN) {
			ValueList cl = (ValueList) msg.value;
			turnSignal = cl.getIntValue(0);
		}
		else if (msg.type == MSG_UNUSED) {
			ValueList cl = (ValueList) msg.value;
			int index = cl.getIntValue(0);
			int status = cl.getIntValue(1);
		}
		else if (msg.type == MSG_ENEMY_SKILL) {
			ValueList cl = (ValueList) msg.value;
			int skillId = cl.getIntValue(0);
			// Setting a skill mode makes onTap route every later tap to the input handler.
			inputHandler.setMode(skillId);
		}
		else if (msg.type == MSG_CONFIRM_USE_SKILL) {
			ValueList cl = (ValueList) msg.value;
			int answerCode = cl.getIntValue(0);
			if (answerCode == 0) {
				Log2.debug(getClass(), "MSG_CONFIRM_USE_SKILL = SUCCESS");
			}
			else {
				Log2.debug(getClass(), "MSG_CONFIRM_USE_SKILL = FAIL");
			}
		}


	}
	
	public void draw(AndroidGL20 gl, PerspectiveCamera camera, Light light) {
		effects.render(gl, camera, light);
	}

	public void onTap(Vec2 coord) {

		
		if (inputHandler.isActive()) {
			inputHandler.handleTouch(coord);
		}
		else {
			if (state == 4) {
				
				if (stage.pickPlayer(coord)) {
					state = STATE_USING_SOLIDER;
					setAllTargets();
					resetEnemyTurn();
				}
				
			}
			else if (state == STATE_USING_SOLIDER) {

				// An enemy hit takes precedence; otherwise the tap may pick a different player
				// unit instead.
				if (stage.pickEnemy(coord)) {

					state = STATE_WAITING_FOR_ATTACK_ANSWER;

					// The sent list carries the attack type, both side ids, both units' costs and
					// the locally predicted target health.
					pendingAttack = new ValueList();
					pendingAttack.addInt( ActionType.ATTACK.getValue() );
					pendingAttack.addInt(myId);
					pendingAttack.addInt(stage.getSelectedPlayer().getCost());
					pendingAttack.addInt(enemyId);
					pendingAttack.addInt(stage.getSelectedEnemy().getCost());
					pendingAttack.addInt(stage.getSelectedEnemy().healthAfterAttack(stage.getSelectedPlayer()));

					/* message to the other player */

					Element2.defaultTarget.handleEvent(new Element2(MSG_ROOT, MSG_ENEMY_ATTACK, pendingAttack));

					// All selection markers are hidden while the controller waits for the answer.
					endUnitTurns();

				}
				else if (stage.pickPlayer(coord)) {
					setAllTargets();
				}
			}
		}
	}

	public int getMyId() {
		return myId;
	}

	public BattleStage getStage() {
		return stage;
	}

	public void startPlayerTurn() {
		for (int i = 0; i < stage.unitCount; i++) {
			if (stage.getPlayerUnit(i)!= null) {
				stage.getPlayerUnit(i).updateSelection();
			}
		}
	}

	public void resetEnemyTurn() {
		for (int i = 0; i < stage.unitCount; i++) {
			if (stage.getEnemyUnit(i)!= null) {
				stage.getEnemyUnit(i).updateSelection();
			}
		}
	}

	public void endUnitTurns() {
		for (int i = 0; i < stage.unitCount; i++) {
			if (stage.getPlayerUnit(i)!= null) {
				stage.getPlayerUnit(i).hideSelection();
			}
			if (stage.getEnemyUnit(i)!= null) {
				stage.getEnemyUnit(i).hideSelection();
			}
		}
	}

}
