/*
 * Paints a memory panel four lines high from the JVM Runtime. It has a bar filled in proportion to
 * used heap, an outline whose width follows the resource cache's byte total, and text rows for
 * free memory, total memory and the change since the previous paint. Layout-all requests set the
 * line height, panel height and width, and later paints depend on them; until one arrives the line
 * height is 0 and the rows overlap.
 */
package app.overlay;

import app.codec.DebugUtil;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.format.Style;
import app.resourcecache.ResourceCache;
import app.serial.AlignedWidget;

public class MemoryOverlay extends AlignedWidget implements EventListener {

	Runtime runtime = Runtime.getRuntime();
	long lastFreeMemory;
	int lineHeight;
	
	public MemoryOverlay(){
		this(StandardFormat.PRESET_1);
	}
	
	public MemoryOverlay(Style base){
		super(base);
	}
	
	/**
	 * Splits a byte count into megabytes, leftover kilobytes and leftover bytes. Example:
	 * 3,150,000 gives kb 3076 and remainder 176, then mb 3 and kb 4, so "3 4 176". Negative counts
	 * give negative parts because Java division truncates toward zero.
	 */
	private String formatBytes(long bytes){

		long remainder = bytes;
		long kb = remainder / 1024;	
		remainder -=kb * 1024;
		long mb = kb / 1024;
		kb -= mb * 1024;
		return mb +" "+kb+" "+remainder+"\u0431";
	}
		
	private void drawMemory(ClipCanvas view, ResourceCache cache){

		long freeMem = runtime.freeMemory();
		long totalMem = runtime.totalMemory();
		float factor = (float) (totalMem-freeMem) / totalMem;
		
		view.setColor(0xFFFFFF);
		view.fillRectOffset(left2, top2, width3, height4);
		view.setColor(0xFF3232);
		view.fillRectOffset(left2, top2, (int)(width3 *(totalMem-freeMem) / totalMem), height4);
		view.setColor(0x000000);

		int postLoadMemoryUsed = (int)(width3 * cache.getTotalBytes()/totalMem);
		
		view.drawOutline(left2, top2, postLoadMemoryUsed, height4);
		
		view.drawTextAt(formatBytes(freeMem) + ":free", left2+1, top2,width3);
		view.drawTextAt(formatBytes(totalMem)+ ":all", left2+1, top2+lineHeight,width3);
		view.drawTextAt(formatBytes(lastFreeMemory - freeMem)+ ":changes",
			left2+1, top2+lineHeight*2,width3);
		
		// Stored after drawing so the next paint shows the difference; before the first paint it
		// is 0, so the first change row is minus the free memory.
		lastFreeMemory = freeMem;
	}
		
	@Override
	public void handleEvent(Element2 request){
		if (request.type == ActionCodes.ACTION_PAINT && request.value instanceof ClipCanvas){
			drawMemory(request.getView(), ResourceCache.instance);
		}
		else if (request.type == ActionCodes.ACTION_ALL) {
			Style style = container;
			lineHeight = ClipCanvas.getLineHeight(style);
			height4 = lineHeight*4;
			if (request.view != null) {
				width3 = request.view.screenWidth;
			}
			else{
				DebugUtil.logMessage(this, "xcP.cEB==null");
			}
		}
	}

	@Override
	public String toString(){
		return "CLASS{67}";
	}
}
