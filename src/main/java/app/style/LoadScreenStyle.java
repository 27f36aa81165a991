/*
 * A nine-slot style for the loading screen. It holds two background images chosen by the shorter
 * screen side and four progress-bar images under basePath, while slots 2 to 4 stay unset. Because
 * AbstractStyle serializes only slots 1 onward, slot 0 is rebuilt by this constructor every time.
 */
package app.style;

import app.layout.BlankSize;
import app.layout.NullSize;
import app.layout.SizeRule;
import tordania.core.DisplayInfo;

public class LoadScreenStyle extends AbstractStyle {
    
  String basePath;

    /**
     * LoadScreenStyle
     * 
     * @param basePath (/ required on the end) 
     */
    public LoadScreenStyle(String basePath) {
    	super(9);

        this.basePath = basePath;
        
        // The shorter side decides the images: a 540x960 screen gives 540 and the full-size
        // images, while 480x800 gives 480 and the 512 variants.
        int screenWidth = Math.min(DisplayInfo.getWidth(), DisplayInfo.getHeight());
        
        items[0] = new BlankSize(screenWidth <= 512 ? "!fenix512.jpg" : "!fenix.jpg");
        items[1] = new BlankSize(screenWidth <= 512 ? "!LoadMap512.jpg" : "!LoadMap.jpg");
        
      
        items[7] = new NullSize(basePath + "progressBar/x0.png");
        items[8] = new NullSize(basePath + "progressBar/x1.png");
        items[5] = new NullSize(basePath + "progressBar/x2.png");
        items[6] = new NullSize(basePath + "progressBar/x3.png");
    }

    public SizeRule getLoadScreen(boolean dark) {
        SizeRule ret;
        if (dark) {
            ret = (SizeRule) items[0];
        } else {
            ret = (SizeRule) items[1];
        }
        return ret;
    }

    public SizeRule getProgressLeft() {
        return (SizeRule) items[7];
    }
    
    public SizeRule getProgressRight() {
        return (SizeRule) items[8];
    }

    public SizeRule getProgressCenter() {
        return (SizeRule) items[5];
    }

    public String getProgressFramePath(int frameId) {
        // frameId is taken modulo 9, so 10 maps to frame 1. A negative id yields a negative name
        // such as -1, because Java's % keeps the sign.
        return basePath + "progressBar/xAll/" + (frameId % 9) + ".png";
    }

    public SizeRule getProgressFill() {
        return (SizeRule) items[6];
    }    
}
