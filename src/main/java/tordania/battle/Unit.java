/*
 * Represents one battle unit as a scene node built around a single quad body. The unit also
 * carries a selection marker on a shared mesh, a health bar, an optional skull marker and an
 * optional running motion held in ability. Combat subtracts the other unit's damage against this
 * unit's type, either for real in applyAttack or as a preview in updateSkull that grows or shrinks
 * the skull. setMaxHealth creates the health bar, so it must run before render or applyAttack,
 * which use the bar without a null check.
 */
package tordania.battle;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.expr.eval.Element2;
import tordania.c.state.HealthBar;
import tordania.c.state.MeleeCombatAnimation;
import tordania.c.state.UnitType;
import tordania.camera.Camera;
import tordania.core.Log2;
import tordania.culling.CullVolume;
import tordania.effect.Renderable;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.FadeEffect;
import tordania.effect2.LinearSweep;
import tordania.effect2.Motion;
import tordania.g.mesh.QuadMesh;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class Unit implements SceneNode {
    protected UnitType unitType;
    protected int footmanDamage;
    protected int horsemanDamage;
    protected int otherDamage;
    protected int health;
    protected int maxHealth;
    protected int position;
    protected HealthBar healthBar;
    /**
     * Set by setLocation and cleared by render once the health bar and selection marker have been
     * moved to the body's new position.
     */
    protected boolean positionChanged = false;
    private boolean selectable = true;
    /**
     * Most SceneNode calls are forwarded to this body quad, which is one battle cell in size.
     */
    protected SceneNode body = new QuadMesh(BattleStage.CELL_SIZE.x, BattleStage.CELL_SIZE.y, 1,
            1, null, false, true);
    private Renderable selectionIndicator;
    protected boolean ally;
    protected int cost;

    public Unit(boolean ally) {
        body.getFlags().depthTestEnabled = false;
        body.setTransform(new PointRotationY());

        // The selection quad is static and built only by the first Unit constructed; later units
        // wrap the same mesh in their own Renderable.
        if (selectionModel == null) {
            selectionModel = new QuadMesh(BattleStage.CELL_SIZE.x * 0.8f, BattleStage.CELL_SIZE.x
                    * 0.4f, 1, 1, null, false, true);
            selectionModel.getFlags().depthTestEnabled = false;
            selectionModel.getFlags().clearHostCopies();
            selectionModel.getMaterial().setTextureByName("faone");
        }
        // The FadeEffect attached here becomes the render listener that drawSelection casts back
        // to FadeEffect; the marker starts hidden until updateSelection shows it.
        selectionIndicator = new Renderable(selectionModel, true);
        selectionIndicator.setTransform(new PointRotationY());
        selectionIndicator.attach(new FadeEffect(null, 0.3f, 1.1f, 0.6f, 0.0015f));
        selectionIndicator.getMaterial().setVisible(false);
        if (!ally) {
            // enemy units get their texture mirrored horizontally
            body.getFlags().texCoords.data[0] = 1;
            body.getFlags().texCoords.data[2] = 0;
            body.getFlags().texCoords.data[4] = 1;
            body.getFlags().texCoords.data[6] = 0;
            body.getFlags().texCoords.setPosition(0);
            body.getFlags().texCoords.copyData();
            body.getFlags().texCoords.setPosition(0);
            selectionIndicator.getMaterial().setTextureName("aselectattack");
        } else {
            selectionIndicator.getMaterial().setTextureName("aselectmy");
        }

        this.ally = ally;
        // Every unit starts at 100 health, while maxHealth stays 0 until setMaxHealth.
        health = 100;

    }

    /**
     * Shared skull mesh, built lazily by the first updateSkull call that predicts a killing hit.
     */
    private static QuadMesh skullModel;

    private void updateHealthBarPosition() {
        // Keeps the bar at the body's X and Y and shifts it by -0.575 cell widths on Z, for
        // example -57.5 with a cell width of 100.
        healthBar.setPosition(body.getTransform().getPosition(Axis.X),
                body.getTransform().getPosition(Axis.Y),
                body.getTransform().getPosition(Axis.Z) - BattleStage.CELL_SIZE.x * 0.575f);
    }

    private static QuadMesh selectionModel;

    private void updateSelectionPosition() {
        // Places the marker 0.45 cell widths along +Z from the body, on the opposite side from the
        // health bar.
        selectionIndicator
                .getTransform()
                .setPosition(body.getTransform().getPosition(Axis.X),
                        body.getTransform().getPosition(Axis.Y),
                        body.getTransform().getPosition(Axis.Z) + BattleStage.CELL_SIZE.x * 0.45f);
    }

    public int getCost() {
        return cost;
    }

    public int getDamageAgainst(UnitType type) {
        // Any type other than FOOTMAN or HORSEMAN, null included, falls through to otherDamage.
        return type == UnitType.FOOTMAN ? footmanDamage : type == UnitType.HORSEMAN ? horsemanDamage
                : otherDamage;
    }

    public void setUnitType(int type) {
        // The stored type decides which of the other unit's three damage values is used against
        // this unit.
        unitType = UnitType.fromCode(type);
    }

    public void setDamage(int footman, int horseman, int other) {
        footmanDamage = footman;
        horsemanDamage = horseman;
        otherDamage = other;
    }

    public void draw(Element2 root, float z, Vec2 color, Vec3 fontSize) {
        if (healthBar != null) {
            healthBar.drawValue(root, z, color, fontSize);
        }
    }

    public void drawSelection(AndroidGL20 gl, Camera camera, Light light) {
        if (selectionIndicator.getMaterial().isVisible()) {
            ((FadeEffect) selectionIndicator.getRenderListener()).setTarget((DirectionalLight) light);
            selectionIndicator.render(gl, camera, light);

        }
    }

    @Override
    public void attach(CullVolume effect) {
        body.attach(effect);
    }

    public void applyAttack(Unit attacked) {
        // Health takes the clamped result, so it never drops below 0, and reaching exactly 0 swaps
        // the body texture.
        health = healthAfterAttack(attacked);
        if (health == 0) {
            body.getMaterial().setTextureName("pr25");
        }
        healthBar.setValue(health);
    }

    @Override
    public void attach(Motion effect) {
        body.attach(effect);
    }

    public void setLocation(Transform transform) {
        // Copies every transform value but only flags the change, so the bar and marker catch up
        // on the next render.
        body.getTransform().setValues(transform.getValues());
        positionChanged = true;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public int healthAfterAttack(Unit attacked) {
        // Example: health 100 and the argument's damage of 30 against this unit's type gives 70; a
        // damage of 120 would give -20, which is clamped to 0. Health itself is left unchanged
        // here.
        int remaining = health - attacked.getDamageAgainst(unitType);
        return remaining < 0 ? 0 : remaining;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    protected Motion ability;

    @Override
    public void render(AndroidGL20 gl, Camera camera, Light light) {
        // apply advances the motion on the body transform; once it returns false the motion is
        // dropped, which also makes hasOrder return false.
        if (ability != null && !ability.apply(body.getTransform())) {
            ability = null;
        }
        if (positionChanged) {
            updateHealthBarPosition();
            updateSelectionPosition();
            positionChanged = false;
        }
        body.render(gl, camera, light);
        // A skull whose shrinking sweep has brought its X scale to 0 or below is hidden, yet still
        // rendered for this frame.
        if (skull != null) {
            if (skull.getMaterial().isVisible()
                    && skull.getTransform().getScale(Axis.X) <= 0) {
                skull.getMaterial().setVisible(false);
            }
            skull.render(gl, camera, light);
        }
        healthBar.render(gl, camera, light);

    }

    @Override
    public void setTransform(Transform transform) {
        // Unlike setLocation, only the position is copied, and the bar and marker follow at once.
        body.getTransform().setPosition(transform.getValues());
        updateHealthBarPosition();
        updateSelectionPosition();
    }

    public boolean hasOrder() {
        return ability != null;
    }

    public void updateSelection() {
        // Dead or unselectable units never show the marker; hiding it again is left to
        // hideSelection.
        if (selectable && health > 0) {
            selectionIndicator.getMaterial().setVisible(true);
        }
    }

    public void setHealth(int health) {
        this.health = health;
        if (healthBar != null) {
            healthBar.setValue(health);
        }
    }

    protected SceneNode skull;

    public void updateSkull(Unit attacker) {
        // Only previews a hit on a living unit and leaves health unchanged.
        if (health > 0) {

            int newHealth = health - attacker.getDamageAgainst(unitType);
            // A hit that would bring health to 0 or below grows the skull from scale 0 to 1 in
            // small steps; otherwise a visible skull shrinks back quickly.
            if (newHealth <= 0) {
                if (skullModel == null) {
                    skullModel = new QuadMesh(BattleStage.CELL_SIZE.x * 0.6f, BattleStage.CELL_SIZE.y * 0.6f, 1, 1,
                            null, false, true);
                    skullModel.getFlags().depthTestEnabled = false;
                    skullModel.getFlags().clearHostCopies();
                }
                // One skull per unit, created on the first predicted kill and reused afterwards.
                if (skull == null) {
                    skull = new Renderable(skullModel, true);
                    skull.getMaterial().setTextureName("skull");
                    // The skull's rotation transform is built from the body's transform so that it
                    // sits on the unit.
                    skull.setTransform(new PointRotationY(body.getTransform()));
                }
                Log2.log(getClass(), "show skull" + " " + position);
                skull.attach(new LinearSweep(0, 1, 0.001f));
                skull.getMaterial().setVisible(true);
            } else {
                if (skull != null && skull.getMaterial().isVisible()) {
                    skull.attach(new LinearSweep(skull.getTransform().getScale(Axis.X), 0, 0.1f));

                }
            }
        }
    }

    public void hideSelection() {
        selectionIndicator.getMaterial().setVisible(false);
    }

    public void setMaxHealth(int maxHealth) {
        this.maxHealth = maxHealth;
        // Each call builds a new bar from the current health, replacing any earlier one.
        healthBar = new HealthBar(BattleStage.CELL_SIZE.x * 0.75f, BattleStage.CELL_SIZE.x * 0.15f,
                health, maxHealth);
    }

    public void moveSkull() {
        if (skull != null && skull.getMaterial().isVisible()) {
            skull.attach(new LinearSweep(skull.getTransform().getScale(Axis.X), 0, 0.1f));
        }
    }

    public void setPosition(int position) {
        // The slot index is mapped to world coordinates from the player or enemy table depending
        // on ally, then applied through setTransform.
        this.position = position;
        if (ally) {
            setTransform(CharacterPositions.getPlayerPosition(position));
        } else {
            setTransform(CharacterPositions.getEnemyPosition(position));
        }
    }

    public void setAbility(int unitType) {
        // Replaces any running motion; render then advances it each frame until it reports
        // completion.
        ability = new MeleeCombatAnimation(this, unitType);
    }

    public boolean isAlive() {
        return health > 0;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isAlly() {
        return ally;
    }

    public int getPosition() {
        Log2.log(getClass(), "return position " + position);
        return position;
    }

    @Override
    public MeshRenderer getFlags() {
        return body.getFlags();
    }

    @Override
    public RenderState getMaterial() {
        return body.getMaterial();
    }

    @Override
    public void update() {
        body.update();
    }

    @Override
    public Transform getTransform() {
        return body.getTransform();
    }

}
