/*
 * Drives a hunter through a timed sequence: travel along a start path, an attack exchange with a
 * dragon, then travel along a return path. The phase byte orders everything: 0 idle, 1 start path,
 * 2 deciding whether to fight, 3 fighting, 4 waiting for the return path, 5 return path, 6 done.
 * queueEffect and configure feed it records from outside. renderFrame, called once per frame,
 * dispatches on the phase and stamps lastFrameTime, so each step measures only the time since the
 * previous frame. beginEffect builds the arrow that grows and shrinks along the current path and
 * turns the hunter along it.
 */
package tordania.effect2;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.expr.eval.ClipCanvas;
import app.frame.FlagRecord;
import app.frame.RectRecord;
import app.frame.StatusRecord;
import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.hud.ArmyArrow;
import tordania.hud.DamageNumbers;
import tordania.hud.HuntDragon;
import tordania.hud.Hunter;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.math.Vec3;

public class RaceSequence {

	private HuntDragon controller;
	
	private byte phase = 0;
	private RectRecord startEffect;
	/**
	 * Set through setPendingEffect and consumed by the next runEffect call while a path is still
	 * running, which retimes that path to it.
	 */
	private RectRecord pendingEffect;
	private StatusRecord config;
	private RectRecord finishEffect;
	private ArmyArrow carMover;
	private long lastFrameTime;
	private Hunter host;
	private long finishTime;
	private long waitStart = -1L;
	/**
	 * Index of the last step whose damage was applied, so each step deals damage only once.
	 */
	private int lastStep = -1;
	private boolean isPlayer = false;
	private boolean introShown = false;
	private int stepIndex = 0;
	private FrameAnimation currentTarget = null;
	private FrameAnimation startTarget = null;
	private DamageNumbers trackView = null;
	
	public RaceSequence(Hunter host)
	{
		this.host = host;
	}
	
	/**
	 * Places the hunter beside the dragon at the narrowRange offset and registers this sequence as
	 * the dragon's listener before fighting in phase 3.
	 */
	private void beginRace()
	{
		this.host.getRenderer().getTransform().setPosition(Axis.X, controller.getTransform().getPosition(Axis.X) + Hunter.narrowRange.x);
		this.host.getRenderer().getTransform().setPosition(Axis.Z, controller.getTransform().getPosition(Axis.Z) + Hunter.narrowRange.y);
		
		this.host.getRenderer().getTransform().setRotation(Axis.Z, 0.0F);
		
		this.phase = 3;
		
		this.controller.addListener(this);
		
		this.trackView = new DamageNumbers(host, controller);
	}
	
	private void checkPlayerOwnership()
	{
		// Only ever sets the flag; nothing here clears it.
		if (this.startEffect.getLeft() == this.host.getOwner().getAnchorBattleId())
        {
          this.isPlayer = true;
        }
	}
	
	/**
	 * padX holds the path's total duration and padY the time left, which is written back on each
	 * call. The position is the destination minus the full offset times remain / padX, e.g. padX
	 * 1000 and remain 250 give ratio 0.25, three quarters of the way along. Once time runs out,
	 * the hunter stays on the destination while the arrow shrinks.
	 */
	private void runEffect(RectRecord effect)
	{
      int elapsed = (int)(GameUtil.getLastFrameTime() - this.lastFrameTime);
      int remain = effect.getPadY() - elapsed;
      
      float bottom = effect.getBottom();
      float innerLeft = effect.getInnerLeft();
      float innerTop = effect.getInnerTop();
      float innerRight = effect.getInnerRight();
      float curX;
      float curZ;
      // The destination is (innerTop, innerRight) for a start path and (bottom, innerLeft) for a
      // return path, the reverse of the endpoints chosen in beginEffect.
      if (effect.getRight() == 1)
      {
        curX = innerTop;
        curZ = innerRight;
      }
      else
      {
    	curX = bottom;
    	curZ = innerLeft;
      }
      float progress = this.carMover.getTransform().getScale(Axis.X);
      if (remain > 0)
      {
        if (progress < 1.0F)
        {
          // The arrow's x scale grows by 0.01 per unit of elapsed time, reaching full length after
          // 100 units.
          float boosted = (float)(progress + elapsed * 0.01D);
          if (boosted >= 1.0F) {
            boosted = 1.0F;
          }
          this.carMover.getTransform().setScale(Axis.X, boosted);
        }
        float dx = curX - (effect.getRight() != 1 ? innerTop : bottom);
        float dz = curZ - (effect.getRight() != 1 ? innerRight : innerLeft);
        float ratio = (float) remain / effect.getPadX();
        if (ratio < 0.0F) {
          ratio = 0.0F;
        }
        curX -= dx * ratio;
        curZ -= dz * ratio;
        if (this.pendingEffect != null)
        {
          int rest = this.pendingEffect.getPadY() - elapsed;
          // Picks a new total so that rest / total equals the current ratio, keeping the hunter in
          // place while the remaining time switches to the pending record's.
          effect.setPadding((int)(rest / ratio), rest);
          this.carMover.setFastScroll();
          this.pendingEffect = null;
        }
        else
        {
          effect.setPadding(effect.getPadX(), remain);
        }
      }
      else if (progress > 0.0F)
      {
        float reduced = (float)(progress - elapsed * 0.01D);
        // Once the arrow has shrunk away the path is over: a return path ends the sequence, and a
        // start path moves on to phase 2.
        if (reduced <= 0.0F)
        {
          this.carMover = null;
          this.host.reset();
          if (this.phase == 5)
          {
            finishRace();
            return;
          }
          this.phase = 2;
        }
        else
        {
          this.carMover.getTransform().setScale(Axis.X, reduced);
        }
      }
      this.host.getRenderer().getTransform().setPosition(Axis.X, curX);
      this.host.getRenderer().getTransform().setPosition(Axis.Z, curZ);
    }

    private void finishRace()
    {
      this.host.getRenderer().getTransform().setPosition(Axis.X, this.finishEffect.getBottom() + Hunter.wideRange.x);
      this.host.getRenderer().getTransform().setPosition(Axis.Z, this.finishEffect.getInnerLeft() + Hunter.wideRange.y);
      this.host.reset();
      this.phase = 6;
    }
	
	/**
	 * Each hunter attack is one step, and the step advances when that attack ends; a player runs
	 * one step per entry in config values, anyone else only one step.
	 */
	private void updateRacing()
	{
		if (this.currentTarget == null)
        {
          chooseTarget();
        }
        else
        {
          if (!this.currentTarget.isActive())
          {
            this.stepIndex += 1;
            if (this.isPlayer)
            {
              if (this.stepIndex >= this.config.getValues().size())
              {
                beginFinish();
              }
              else
              {
                chooseTarget();
              }
                  
            }
            else if (this.stepIndex > 0)
            {
              beginFinish();
            }
            else
            {
              chooseTarget();
            }
          }
          else if ((this.stepIndex >= 0) && (this.lastStep < this.stepIndex) && 
            (this.currentTarget.getFrame() > this.currentTarget.getFrameCount() * 2 / 3))
          {
            // Damage lands once per step, when the attack's frame passes two thirds of its frame
            // count, e.g. after frame 8 of 12, since 12 * 2 / 3 is 8.
            applyStep();
          }
          // One-off: once the dragon's opening attack passes two thirds of the hunter's attack
          // frame count, its extent is shown on the track view.
          if ((!this.introShown) && (this.startTarget.getFrame() > this.currentTarget.getFrameCount() * 2 / 3))
          {
            this.introShown = true;
            this.trackView.addDamage(this.config.getExtent());
          }
        }
	}
	
	private void beginFinish()
	{
		
      // While the dragon's attack still runs, the finish waits up to 2000 units from the first
      // try.
      if (this.startTarget.isActive())
      {
        if (this.waitStart < 0L)
        {
          this.waitStart = GameUtil.getLastFrameTime();
          return;
        }
        else if (GameUtil.getLastFrameTime() - this.waitStart < 2000L) {
          return;
        }
      }
      this.host.reset();
      this.controller.startIdle();
      this.controller.removeListener(this);
      this.phase = 4;
	}
	
	private void applyStep()
	{
		// values must hold an entry at stepIndex even for a non-player, whose damage comes from
		// originY instead.
		FlagRecord flag = (FlagRecord) this.config.getValues().get(this.stepIndex);
        int damage;
        if (this.isPlayer) {
          damage = flag.getCount();
        } else {
          damage = this.config.getOriginY();
        }
        this.controller.damage(damage);
        this.trackView.addDamage(damage, this.isPlayer ? flag.isEnabled() : false);
        this.lastStep = this.stepIndex;
	}
	
	private void updateFinish()
	{
      // Stays in phase 4 until queueEffect supplies the return record.
      if (this.finishEffect != null)
      {
        this.phase = 5;
        
        // Time since the record was queued is taken off its remaining time; if that time has
        // already passed, it falls back to 215.
        int remain = this.finishEffect.getPadY() - (int)(GameUtil.getLastFrameTime() - this.finishTime);
        if (remain < 0) {
          remain = 215;
        }
        this.finishEffect.setPadding(this.finishEffect.getPadX(), remain);
        beginEffect(this.finishEffect);
      }
	}
	
	private void chooseTarget()
	{
		// Only the first step starts the dragon's attack, kept as startTarget for the intro and
		// finish checks.
		if (this.stepIndex == 0)
        {
          this.startTarget = this.controller.startAttack(0);
          this.currentTarget = this.host.startAttack(0);
        }
        else
        {
          this.currentTarget = this.host.startAttack(0);
        }
	}
	
	// returns the current phase of the sequence
	public byte getPhase()
	{
		return this.phase;
	}

	// stores the status record and the target the sequence works against
	public void configure(StatusRecord status, HuntDragon dragon)
	{
      this.config = status;
      this.controller = dragon;
    }

    public void setPendingEffect(RectRecord effect)
    {
      this.pendingEffect = effect;
    }

    public void drawOverlay(ClipCanvas canvas, float alpha, Vec2 origin, Vec3 pos)
    {
      if (this.trackView != null) {
        this.trackView.render(canvas, pos.x - origin.x, pos.z - origin.y, alpha);
      }
    }

	public void drawMover(AndroidGL20 gl, Camera camera, Light light)
	{
      if (this.carMover != null) {
        this.carMover.render(gl, camera, light);
      }
    }
	
	public ArmyArrow getCarMover()
	{
		return this.carMover;
	}
	
	public void queueEffect(RectRecord effect)
    {
      // getRight() == 1 marks a start path, which begins at once; any other record is a return
      // path, which starts at once only if no start path came, and otherwise waits for phase 4.
      if (effect != null) {
    	if (effect.getRight() == 1)
        {
          this.startEffect = effect;
          checkPlayerOwnership();
          beginEffect(this.startEffect);
        }
        else
        {
          this.finishEffect = effect;
          this.finishTime = GameUtil.getLastFrameTime();
          if (this.startEffect == null)
          {
            if (this.finishEffect.getLeft() == this.host.getOwner().getAnchorBattleId()) {
              this.isPlayer = true;
            }
            this.phase = 5;
            beginEffect(this.finishEffect);
          }
        }
      }
    }
    
    public void renderFrame(AndroidGL20 gl, Camera camera, Light light)
    {
      // Phase 0 does nothing, not even the time stamp, so the first runEffect measures from the
      // stamp set in beginEffect.
      if (this.phase != 0)
      {
        if (this.phase == 3) {
          this.host.getRenderer().getTransform().setScale(Axis.X, 2.0F);
        } else {
          this.host.getRenderer().getTransform().setScale(Axis.X, 1.0F);
        }
        if (this.phase == 1)
        {
          runEffect(this.startEffect);
        }
        else if (this.phase == 2)
        {
          // Without configure the sequence waits in phase 2; a negative originX skips the fight.
          if (this.config != null) {
            if (this.config.getOriginX() < 0)
            {
              this.host.reset();
              this.phase = 4;
            }
            else if ((this.controller != null) && (!this.controller.isFinished()))
            {
              beginRace();
            }
            else
            {
              this.phase = 4;
            }
          }
        }
        else if (this.phase == 3) {
          updateRacing();
        } else if (this.phase == 4) {
          updateFinish();
        } else if (this.phase == 5)
        {
          if ((this.controller != null) && (this.controller.isFinished())) {
            // Runs on every phase-5 frame while the controller is finished; getHp() is the
            // dragon's id, and the queue ignores a dragon already in it.
            this.host.getOwner().queueFight(this.controller.getHp());
          }
          runEffect(this.finishEffect);
        }
        // Must stay last: runEffect uses the gap since this stamp as its per-frame delta.
        this.lastFrameTime = GameUtil.getLastFrameTime();
      }
    }
	
	public void beginEffect(RectRecord effect)
	{
		this.lastFrameTime = GameUtil.getLastFrameTime();
	      
	    float x0;
	    float z0;
	    float x1;
	    float z1;
	    
	    if (effect.getRight() == 1)
	    {
	      x0 = effect.getBottom();
	      z0 = effect.getInnerLeft();
	      x1 = effect.getInnerTop();
	      z1 = effect.getInnerRight();
	    }
	    else
	    {
	      x0 = effect.getInnerTop();
	      z0 = effect.getInnerRight();
	      x1 = effect.getBottom();
	      z1 = effect.getInnerLeft();
	    }
	    float length = GameUtil.distance2D(x0, z0, x1, z1);
	    ArmyArrow arrow = new ArmyArrow(length - 0.5F, 0.2F);
	    arrow.orientBetween(x0, z0, x1, z1);
	    arrow.getTransform().setScale(Axis.X, 0.0F);
	    if (!this.isPlayer) {
	      arrow.useSecondaryTexture();
	    }
	    this.carMover = arrow;
	    // Heading toward smaller x flips the hunter 180 degrees about z and turns off culling, so
	    // its mirrored face still draws.
	    if (x0 > x1)
	    {
	      this.host.getRenderer().getTransform().setRotation(Axis.Z, 180.0F);
	      this.host.getRenderer().getFlags().cullDisabled = true;
	    }
	    else
	    {
	      this.host.getRenderer().getTransform().setRotation(Axis.Z, 0.0F);
	      this.host.getRenderer().getFlags().cullDisabled = false;
	    }
	    // Folds the arrow's y rotation into 0 to 180 and picks one of five 45-degree sectors, e.g.
	    // 90 gives 2, and 200 folds to 20, giving 4.
	    float angle = Math.abs(arrow.getTransform().getRotation(Axis.Y));
	    if (angle > 180.0F) {
	      angle -= 180.0F;
	    }
	    
	    int direction;
	    if (angle < 23.0F) {
	      direction = 4;
	    } else if (angle < 68.0F) {
	      direction = 3;
	    } else if (angle < 113.0F) {
	      direction = 2;
	    } else if (angle < 158.0F) {
	      direction = 1;
	    } else {
	      direction = 0;
	    }
	    this.host.startHunt(direction);
	    // Return paths keep the phase already set to 5 by queueEffect or updateFinish.
	    if (effect.getRight() == 1) {
	      this.phase = 1;
	    }
	}
}
