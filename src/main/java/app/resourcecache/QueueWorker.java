/*
 * Runs forever on its own thread, draining ResourceCache.queuedNames from the front while holding
 * that list's monitor. A head name is removed only once checkStored returns true for it, and each
 * pass ends with a 30 ms pause.
 */
package app.resourcecache;

import app.codec.DebugUtil;

final class QueueWorker implements Runnable {
    QueueWorker() {
    }

    @Override
    public void run() {
        while (true) {
            try {
                Object lock = ResourceCache.queuedNames;
                synchronized (lock) {
                    while (ResourceCache.queuedNames.size() > 0) {
                        // A false result leaves the head in place and ends this pass, so later
                        // names wait until the head name succeeds.
                        if (!ResourceCache.checkStored((String) ResourceCache.queuedNames.get(0), true)) break;
                        ResourceCache.queuedNames.remove(0);
                    }
                }
                Thread.sleep(30);
            }
            catch (Exception e) {
                // An Exception thrown by the check or the sleep is logged and the loop carries on.
                DebugUtil.logErrorWithMessage(this, e, "Ошибка в постепенной загрузке");
            }
        }
    }
}
