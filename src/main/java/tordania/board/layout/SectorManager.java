/*
 * Collects layout tasks and sector update packs from callers into queues, and a background
 * LoaderThread applies them to a list of SectorRenderer objects placed on a grid. Callers set the
 * WorldScreen with setRegistry before start2, since every apply and prune step reads it. Each pack
 * either matches an existing renderer by grid position or creates one positioned relative to the
 * registry origin and zoom level. The pack then gives that renderer progress or timer values, and
 * it may end a pending pick. Pruning keeps the renderer list and the registry lists bounded, and
 * the dirty and changed flags record work that readers poll and reset.
 */
package tordania.board.layout;

import app.expr.eval.ValueList;
import app.frame.LayoutGroup;
import app.expr.value.FloatValue;
import app.expr.value.LongValue;

import errorlog.ErrorFile;

import tordania.core.Log2;
import tordania.effect.Effect;
import tordania.hud.SectorRenderer;
import tordania.math.Axis;
import tordania.math.Point3i;
import tordania.scene.WaterfallLevel;
import tordania.scene.WorldScreen;
import tordania.transform.PointRotationY;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SectorManager {

    /**
     * SectorRenderer objects, searched linearly by grid position; getSectors hands out this same
     * list.
     */
    private List sectors;
    WorldScreen registry;
    /**
     * Set by every constructor call, so the most recently built manager is the one getInstance
     * returns.
     */
    private static SectorManager instance = null;
    /**
     * Set after layout tasks load, after object pruning or by markDirty; consumeDirty reads and
     * clears it.
     */
    private boolean dirty = false;
    /**
     * Set after sector batches, old-sector pruning or reset; consumeChanged reads and clears it.
     */
    private boolean changed = false;

    /**
     * One Runnable, reused; start2 wraps it in a new Thread on each start.
     */
    private LoaderThread loaderThread = null;
    boolean running = false;
    /**
     * Read by LoaderThread: once the registry's start time is more than this many milliseconds
     * old, the loop ends.
     */
    long idleTimeoutMs = 30000;
    /**
     * LayoutGroup entries, appended by addTask and taken from the head by drainTasks.
     */
    List tasks;
    /**
     * Effect objects whose containers removeDistantObjects may take out of the registry.
     */
    private List trackedObjects;
    /**
     * Pending ValueList packs for applySingleSector, applyGridSector and applyPairSector, each
     * taken from the head by its drain method.
     */
    private List singleSectorQueue;
    private List gridSectorQueue;
    private List pairSectorQueue;

    public SectorManager() {
        this.tasks = new ArrayList();
        this.trackedObjects = new ArrayList();
        this.singleSectorQueue = new ArrayList();
        this.gridSectorQueue = new ArrayList();
        this.pairSectorQueue = new ArrayList();
        this.sectors = new ArrayList();
        this.loaderThread = new LoaderThread(this);
        instance = this;
    }

    /**
     * Returns the first renderer at this grid position after giving it the new type, the
     * registry's current sector version and the progress. It returns null when none matches, so
     * the caller creates one; the cost grows with the list size.
     */
    private SectorRenderer findSector(int sectorX, int sectorY, int sectorType, float progress) {
        for (int n = 0; n < this.sectors.size(); ++n) {
            if (((SectorRenderer) this.sectors.get(n)).isAt(sectorX, sectorY)) {
                ((SectorRenderer) this.sectors.get(n)).setSector(sectorType, this.registry.getSectorVersion());
                ((SectorRenderer) this.sectors.get(n)).setProgress(progress);
                return (SectorRenderer) this.sectors.get(n);
            }
        }
        return null;
    }

    /**
     * While the registry waits for a pending load, a renderer covering the alternate sector's cell
     * ends that wait. If the pick manager sits on that exact point, the selection is shown there
     * first.
     */
    private void processSector(SectorRenderer r) {
        // The alternate point is snapped to its cell by subtracting the remainder: with a width of
        // 16, x 37 becomes 37 - 5 = 32. Negative values snap toward zero, since Java's remainder
        // keeps the sign.
        if (this.registry.isPendingLoad()
                && r.isAt(this.registry.getAlternateSector().x - this.registry.getAlternateSector().x % SectorRenderer.getSectorWidth(), this.registry.getAlternateSector().y - this.registry.getAlternateSector().y % SectorRenderer.getSectorHeight())) {
            // Adding the origin back reverses the subtraction used when renderers are placed, so
            // both sides are compared in grid coordinates.
            if (this.registry.getPickManager().isActive()
                    && this.registry.getPickManager().getTransform().getPosition(Axis.X) + this.registry.getOrigin().x == this.registry.getAlternateSector().x
                    && this.registry.getPickManager().getTransform().getPosition(Axis.Z) + this.registry.getOrigin().y == this.registry.getAlternateSector().y) {
                this.registry.getSelectionManager().showAt(this.registry.getAlternateSector().x, this.registry.getAlternateSector().y);
            }
            // The wait for the picked cell ends even if no selection was made.
            this.registry.setActiveScene(false);
        }
    }

    /**
     * A positive load timer is applied alone, and progress stays as findSector or the caller set
     * it; zero or less applies timer counts plus progress instead.
     */
    private void applySector(SectorRenderer r, long loadTimer, float progress, long sectorTimer, int loops, int alpha) {
        if (loadTimer > 0L) {
            r.setTimer(loadTimer);
        } else {
            r.setTimerCounts(sectorTimer, loops, alpha);
            r.setProgress(progress);
        }
    }

    /**
     * Builds a manager on first use; the constructor stores itself in instance, which is what this
     * returns.
     */
    public static SectorManager getInstance() {
        if (instance == null) new SectorManager();
        return instance;
    }

    private void addSector(SectorRenderer r) {
        this.sectors.add(r);
    }

    /**
     * Pack layout: 0..3 hold the x0, y0, x1, y1 bounds; 4 types; 5 names; 6 progress. From 10
     * entries on, 7..10 hold timers, alternate timers, loops and alpha (0 when absent).
     */
    private void applyGridSector(ValueList pack) {
        ValueList sectorTypes = (ValueList) pack.get(4);
        ValueList sectorNames = (ValueList) pack.get(5);
        ValueList progress = (ValueList) pack.get(6);
        ValueList timers = null;
        ValueList alternateTimers = null;
        ValueList loops = null;
        ValueList alpha = null;
        boolean timersPresent = pack.size() >= 10;
        if (timersPresent) {
            timers = (ValueList) pack.get(7);
            alternateTimers = (ValueList) pack.get(8);
            loops = (ValueList) pack.get(9);
            alpha = (ValueList) pack.get(10);
        }

        int x0 = pack.getInteger(0);
        int y0 = pack.getInteger(1);
        int x1 = pack.getInteger(2);
        int y1 = pack.getInteger(3);
        int index = 0;

        // Bounds are inclusive and cells step by sector size, x outer and y inner, so the flat
        // lists run column by column. With size 16 and bounds 0..32 by 0..16, index 0..5 maps to
        // (0,0), (0,16), (16,0), (16,16), (32,0), (32,16).
        for (int xCursor = x0; xCursor <= x1; xCursor += SectorRenderer.getSectorWidth()) {
            for (int yCursor = y0; yCursor <= y1; yCursor += SectorRenderer.getSectorHeight()) {
                float progressValue = ((FloatValue) progress.get(index)).value;
                SectorRenderer sector = this.findSector(xCursor, yCursor, sectorTypes.getInteger(index), progressValue);
                if (sector == null) {
                    // Places a new renderer at the cell centre, shifted back by half the zoom
                    // level and by the origin. For x 32 with width 16, zoom 10 and origin x 20,
                    // that gives 32 + 8 - 5 - 20 = 15. The width is halved with integer division,
                    // and grid y becomes the Z axis.
                    PointRotationY rotation = new PointRotationY(
                            xCursor + SectorRenderer.getSectorWidth() / 2 - registry.zoomLevel / 2.0F - registry.getOrigin().x,
                            0,
                            yCursor + SectorRenderer.getSectorHeight() / 2 - registry.zoomLevel / 2.0F - registry.getOrigin().y,
                            0);
                    sector = new SectorRenderer(sectorTypes.getInteger(index), xCursor, yCursor, sectorNames.getStringValue(index), rotation, this.registry.getSectorVersion());
                    this.addSector(sector);
                }

                // Timer values apply only in portrait mode and only when timer lists are present;
                // otherwise only progress is set.
                if (WaterfallLevel.isPortrait() && timersPresent) {
                    this.applySector(sector,
                            ((LongValue) timers.get(index)).value,
                            progressValue,
                            ((LongValue) alternateTimers.get(index)).value,
                            loops.getIntValue(index),
                            alpha == null ? 0 : alpha.getInteger(index));
                } else {
                    sector.setProgress(progressValue);
                }

                this.processSector(sector);
                ++index;
            }
        }
    }

    /**
     * Pack layout: 0 holds flat x,y coordinates, 1 types, 2 names, 3 progress, and from 7 entries
     * on, 4..7 hold timers, alternate timers, loops and alpha. Pair i reads coordinates 2i and
     * 2i+1, so [0,0,16,32] gives (0,0) and (16,32).
     */
    private void applyPairSector(ValueList pack) {
        ValueList coordinates = (ValueList) pack.get(0);
        ValueList pairTypes = (ValueList) pack.get(1);
        ValueList pairNames = (ValueList) pack.get(2);
        ValueList progress = (ValueList) pack.get(3);
        ValueList timers = null;
        ValueList alternateTimers = null;
        ValueList loops = null;
        ValueList alpha = null;

        boolean timersPresent = pack.size() >= 7;
        if (timersPresent) {
            timers = (ValueList) pack.get(4);
            alternateTimers = (ValueList) pack.get(5);
            loops = (ValueList) pack.get(6);
            alpha = (ValueList) pack.get(7);
        }

        for (int index = 0; index < coordinates.size() / 2; ++index) {
            // A missing or short type list ends the whole pack, leaving later pairs unapplied.
            if (pairTypes == null || pairTypes.size() <= index || coordinates.size() <= index * 2 + 1) {
                return;
            }

            FloatValue progressValue = (FloatValue) progress.get(index);
            float value = 0.0F;
            // A null progress entry counts as 0.
            if (progressValue != null) value = progressValue.value;

            SectorRenderer sector = this.findSector(coordinates.getInteger(index * 2), coordinates.getInteger(index * 2 + 1), pairTypes.getInteger(index), value);
            if (sector == null) {
                PointRotationY rotation = new PointRotationY(
                        coordinates.getInteger(index * 2) + SectorRenderer.getSectorWidth() / 2 - registry.zoomLevel / 2.0F - registry.getOrigin().x,
                        0,
                        coordinates.getInteger(index * 2 + 1) + SectorRenderer.getSectorHeight() / 2 - registry.zoomLevel / 2.0F - registry.getOrigin().y,
                        0);
                sector = new SectorRenderer(pairTypes.getInteger(index), coordinates.getInteger(index * 2), coordinates.getInteger(index * 2 + 1), pairNames.getStringValue(index), rotation, this.registry.getSectorVersion());
                this.addSector(sector);
            }

            if (WaterfallLevel.isPortrait() && timersPresent) {
                LongValue progressTimer = (LongValue) timers.get(index);
                long timerValue = 0L;
                // A null timer becomes 0, which sends applySector to the timer-count branch.
                if (progressTimer != null) timerValue = progressTimer.value;
                this.applySector(sector,
                        timerValue,
                        value,
                        ((LongValue) alternateTimers.get(index)).value,
                        loops.getIntValue(index),
                        alpha == null ? 0 : alpha.getInteger(index));
            } else {
                sector.setProgress(value);
            }

            this.processSector(sector);
        }
    }

    /**
     * Pack layout: 0 x, 1 y, 2 type, 3 name, 4 progress, and from 8 entries on, 5 timer, 6
     * alternate timer, 7 loops and 8 alpha.
     */
    private void applySingleSector(ValueList pack) {
        int sectorX = pack.getInteger(0);
        int sectorY = pack.getInteger(1);
        float progress = ((FloatValue) pack.get(4)).value;
        SectorRenderer sector = this.findSector(sectorX, sectorY, pack.getInteger(2), progress);
        boolean timersPresent = pack.size() >= 8;
        if (sector == null) {
            PointRotationY rotation = new PointRotationY(
                    pack.getInteger(0) + SectorRenderer.getSectorWidth() / 2 - registry.zoomLevel / 2.0F - registry.getOrigin().x,
                    0,
                    pack.getInteger(1) + SectorRenderer.getSectorHeight() / 2 - registry.zoomLevel / 2.0F - registry.getOrigin().y,
                    0);
            // A new single renderer gets version 0, where the batch paths pass the registry's
            // current sector version.
            sector = new SectorRenderer(pack.getInteger(2), sectorX, sectorY, pack.getStringValue(3), rotation, 0);
            this.addSector(sector);
        }

        if (WaterfallLevel.isPortrait() && timersPresent) {
            this.applySector(sector,
                    ((LongValue) pack.get(5)).value,
                    progress,
                    ((LongValue) pack.get(6)).value,
                    pack.getIntValue(7),
                    pack.getIntValue(8));
        } else {
            sector.setProgress(progress);
        }

        this.processSector(sector);
    }

    /**
     * Loads each queued LayoutGroup from the head with its own visibility, pausing 50 ms between
     * loads. Because n rises while the list shrinks, one call handles about half the queue: of 4
     * tasks, 2 load and 2 wait for the next pass.
     */
    final void drainTasks() {
        try {
            if (!this.tasks.isEmpty()) {
                for (int n = 0; n < this.tasks.size(); ++n) {
                    this.registry.loadGroup((LayoutGroup) this.tasks.get(0), ((LayoutGroup) this.tasks.get(0)).visible);
                    // Checked again in case the list was emptied while loadGroup ran, for example
                    // through clearTasks.
                    if (!this.tasks.isEmpty()) {
                        this.tasks.remove(0);
                    }

                    Thread.sleep(50L);
                }

                this.dirty = true;
            }
        } catch (Exception e) {
            ErrorFile.logger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * Follows the same head-first, about-half-per-call pattern as drainTasks; a pack that throws
     * stays at the head and is tried again first on the next pass.
     */
    final void drainSingleSectors() {
        if (!this.singleSectorQueue.isEmpty()) {
            try {
                for (int n = 0; n < this.singleSectorQueue.size(); ++n) {
                    this.applySingleSector((ValueList) this.singleSectorQueue.get(0));
                    this.singleSectorQueue.remove(0);
                    Thread.sleep(50L);
                }

                this.changed = true;
            } catch (Exception e) {
                ErrorFile.logger.log(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * As drainSingleSectors, for grid packs.
     */
    final void drainGridSectors() {
        if (!this.gridSectorQueue.isEmpty()) {
            try {
                for (int n = 0; n < this.gridSectorQueue.size(); ++n) {
                    this.applyGridSector((ValueList) this.gridSectorQueue.get(0));
                    this.gridSectorQueue.remove(0);
                    Thread.sleep(50L);
                }

                this.changed = true;
            } catch (Exception e) {
                ErrorFile.logger.log(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * As drainSingleSectors, for pair packs.
     */
    final void drainPairSectors() {
        if (!this.pairSectorQueue.isEmpty()) {
            try {
                for (int n = 0; n < this.pairSectorQueue.size(); ++n) {
                    this.applyPairSector((ValueList) this.pairSectorQueue.get(0));
                    this.pairSectorQueue.remove(0);
                    Thread.sleep(50L);
                }

                this.changed = true;
            } catch (Exception e) {
                ErrorFile.logger.log(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only while the registry holds more than 60 sector objects. It removes up to 20 hidden
     * tracked effects whose width and height both differ from the origin's x and y, taking each
     * one's container out of the registry list and the effect out of trackedObjects.
     */
    final void removeDistantObjects() {
        if (this.registry.getSectors().size() > 60) {
            try {
                int count = 0;
                Iterator it = this.trackedObjects.iterator();
                // Removes at most 20 hidden objects away from the origin per pass
                while (it.hasNext() && count < 20) {
                    Effect item = (Effect) it.next();
                    if (item.getWidth() != this.registry.getOrigin().x && item.getHeight() != this.registry.getOrigin().y && !item.isVisible()) {
                        ++count;
                        this.registry.getSectors().remove(item.getContainer());
                        it.remove();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorFile.logger.log(e);
            }

            // Set whenever the threshold is passed, even if nothing was removed or an error
            // stopped the scan.
            this.dirty = true;
        }
    }

    /**
     * Above 325 renderers, removes old ones in two phases and counts each removal toward a cap of
     * 75. A renderer goes only when a matching entry in the registry's polar list is removed with
     * it, so renderers with no match stay.
     */
    final void clearOldSectors() {
        if (this.sectors.size() > 325) {
            Log2.log(this.getClass(), "clearOldPolaritySectors");

            try {
                int count = 0;

                float viewportX = registry.getViewSize().x;
                float viewportY = registry.getViewSize().y;
                float x0 = registry.sceneCamera.target.x;
                float y0 = registry.sceneCamera.target.z;
                List polarSectors = this.registry.getPolarSectors();
                int sectorVersion = this.registry.getSectorVersion();

                // First drop sectors whose type differs from the current version
                Iterator sectorSet = this.sectors.iterator();
                // This phase has no cap, so count can pass 75 before the check below.
                while (sectorSet.hasNext()) {
                    SectorRenderer sector = (SectorRenderer) sectorSet.next();
                    if (sector.getType() != sectorVersion) {
                        for (int i = 0; i < polarSectors.size(); ++i) {
                            if (((Point3i) polarSectors.get(i)).isAtXYZ(sector.getGridX(), sector.getGridY(), sector.getType())) {
                                polarSectors.remove(i);
                                sectorSet.remove();
                                ++count;
                                break;
                            }
                        }
                    }
                }

                // Reaching 75 in the first phase skips the viewport phase for this pass.
                if (count >= 75) {
                    this.changed = true;
                    return;
                }

                // Then drop sectors reaching outside the visible area
                sectorSet = this.sectors.iterator();
                while (sectorSet.hasNext() && count < 75) {
                    SectorRenderer sector = (SectorRenderer) sectorSet.next();
                    // The box is centred on the camera target, whose z stands for sector y, and
                    // reaches the view size each way. A sector is dropped unless it lies at least
                    // one sector size inside every edge: with target x 100, view x 50 and width
                    // 16, x 40 goes, since 40 - 16 = 24 < 50.
                    if (sector.getX() - SectorRenderer.getSectorWidth() < x0 - viewportX
                            || sector.getX() + SectorRenderer.getSectorWidth() > x0 + viewportX
                            || sector.getY() - SectorRenderer.getSectorHeight() < y0 - viewportY
                            || sector.getY() + SectorRenderer.getSectorHeight() > y0 + viewportY) {
                        for (int i = 0; i < polarSectors.size(); ++i) {
                            // Unlike the first phase, this match ignores type.
                            if (((Point3i) polarSectors.get(i)).isAtXY(sector.getGridX(), sector.getGridY())) {
                                polarSectors.remove(i);
                                ++count;
                                sectorSet.remove();
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorFile.logger.log(e);
            }

            // Set on every call above the threshold, including after an error.
            this.changed = true;
        }
    }

    /**
     * Starts the loader only when it is not already running; after it stops, a call here starts a
     * fresh Thread with the same runnable.
     */
    public void start2() {
        if (!this.running) {
            this.running = true;
            (new Thread(this.loaderThread)).start();
        }
    }

    public void addTask(LayoutGroup task) {
        this.tasks.add(task);
    }

    public void addGridBatch(ValueList pack) {
        this.gridSectorQueue.add(pack);
    }

    public void setRegistry(WorldScreen registry) {
        this.registry = registry;
    }

    public void addTrackedObject(Effect object) {
        this.trackedObjects.add(object);
    }

    public void queueSingle(ValueList pack) {
        this.singleSectorQueue.add(pack);
    }

    public void clearTasks() {
        this.tasks.clear();
    }

    public void queuePairBatch(ValueList pack) {
        this.pairSectorQueue.add(pack);
    }

    /**
     * The loader sees this at its next loop check, after the current pass ends.
     */
    public void stop() {
        this.running = false;
    }

    /**
     * Reports whether dirty was set since the last call and clears it.
     */
    public boolean consumeDirty() {
        boolean value = this.dirty;
        this.dirty = false;
        return value;
    }

    /**
     * The same read-and-clear, for changed.
     */
    public boolean consumeChanged() {
        boolean value = this.changed;
        this.changed = false;
        return value;
    }

    /**
     * Clears the renderers and the registry's polar list together, then sets changed so readers
     * refresh.
     */
    public void reset() {
        this.sectors.clear();
        this.registry.getPolarSectors().clear();
        this.changed = true;
    }

    /**
     * Returns the live list that the loader thread also changes, not a copy.
     */
    public List getSectors() {
        return this.sectors;
    }

    public List getTrackedObjects() {
        return this.trackedObjects;
    }

    public void markDirty() {
        this.dirty = true;
    }
}
