package Platform.Browser;

import Platform.map.MapScreen;

/**
 * Runnable that selects a fixed tile index on the map screen when it runs. The handler it
 * stores is not used in run.
 */
class ScreenIndexRunnable implements Runnable {
    final DefaultBrowserHandler handler;
    final int index;

    ScreenIndexRunnable(DefaultBrowserHandler handler, int index) {
        this.handler = handler;
        this.index = index;
    }

    @Override // java.lang.Runnable
    public void run() {
        MapScreen.sendSelect(this.index);
    }
}
