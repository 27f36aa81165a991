/*
 * Runnable that passes a waterfall level's waterfall and freshly updated alpha to MainActivity's
 * updateWaterfall.
 */
package tordania.scene;

import start.MainActivity;

class WaterfallLevelTask implements Runnable {
    final WaterfallLevel level;

    WaterfallLevelTask(WaterfallLevel level) {
        this.level = level;
    }


    @Override
    public void run() {
        MainActivity.instance.updateWaterfall(this.level.waterfall, this.level.updateAlpha());
    }
}
