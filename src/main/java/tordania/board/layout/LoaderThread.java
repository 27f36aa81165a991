/*
 * Runs a SectorManager's background work: each pass drains its task and sector queues in a fixed
 * order, prunes tracked objects and old sectors, lets the WorldScreen update its viewport from the
 * camera target, then sleeps 100 ms.
 */
package tordania.board.layout;

class LoaderThread implements Runnable {

    final SectorManager owner;

    public LoaderThread(SectorManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        while (this.owner.running) {
            try {
                this.owner.drainTasks();
                this.owner.drainSingleSectors();
                this.owner.drainGridSectors();
                this.owner.drainPairSectors();
                this.owner.removeDistantObjects();
                this.owner.clearOldSectors();
                this.owner.registry.checkDelayedLoad();
                this.owner.registry.updateViewport(owner.registry.sceneCamera.target);
                this.owner.registry.flushSectorAdds();
                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
            }

            // Stop once the registry has been idle longer than the timeout
            if (this.owner.registry != null && System.currentTimeMillis() - this.owner.registry.getStartTime() > this.owner.idleTimeoutMs) {
                this.owner.running = false;
            }
        }

        // Tasks still queued at exit are dropped.
        this.owner.tasks.clear();
    }
}
