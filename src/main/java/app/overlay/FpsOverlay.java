/*
 * Draws a small frames-per-second box when a paint request carries a canvas, and takes the screen
 * width on a layout-all request. Each paint blends the latest frame interval into a running
 * average. The shown number only changes once the sample timer passes 500, which keeps it
 * readable.
 */
package app.overlay;

import app.codec.DebugUtil;
import app.codec.Stopwatch;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.format.SimpleFormat;
import app.format.StandardFormat;
import app.format.Style;
import app.serial.AlignedWidget;

public class FpsOverlay extends AlignedWidget implements EventListener {

	private float smoothedValue = 40;
	private float displayValue = 40;
	
	private Stopwatch frameTimer = new Stopwatch();
	private Stopwatch sampleTimer = new Stopwatch();
	
	SimpleFormat textPaint = new SimpleFormat(false,false,false,false,0xFF0000, (byte)  0x00, (byte)  0x00);
		
	public FpsOverlay(){
		this(StandardFormat.PRESET_1);
	}
		
	public FpsOverlay(Style container){
		super(container);
		width3 = 90;
		height4 = ClipCanvas.getLineHeight(container);
	}
		
	private void drawFps(ClipCanvas view){
		try {
			view.setColor(0x00FF00);
			view.fillRectOffset(left2,top2,width3,height4);
			view.setColor(0xAAAAAA);
			view.drawOutline(left2,top2,width3,height4);
			view.setColor(0);
			// Half the old value and half the new rate; the +1 keeps the divisor non-zero.
			// Example: old 40 and elapsed 19 give 1000/20 = 50, so 40*0.5 + 50*0.5 = 45.
			smoothedValue = smoothedValue * 0.5f + 1000f / (frameTimer.getElapsed() + 1) * 0.5f;
			if (sampleTimer.getElapsed() > 500) {
				displayValue = smoothedValue;
				sampleTimer.recordLap();
			}
			view.setStyle(textPaint);
			view.drawTextAt(" " + Float.toString(displayValue), left2+1,top2,width3);
			// Lapping last means the next paint measures from the end of this one.
			frameTimer.recordLap();		
		}
		catch (Exception e){
			DebugUtil.logError(this, e);
		}
	}
	
	@Override
	public void handleEvent(Element2 request){
		if (request.type == ActionCodes.ACTION_PAINT && request.value instanceof ClipCanvas){
			drawFps(request.getView());
		}
		else if (request.type == ActionCodes.ACTION_ALL && request.view != null) {
			width3 = request.view.screenWidth;
		}
	}


	@Override
	public String toString(){
		return "CLASS{52}";
	}
}
