/*
 * Smoothly scrolls one content widget both ways within top and bottom margins and draws scrollbars
 * that fade out. It is steered by pointer drags, byte-coded key moves and a help barrier's target.
 * handleEvent sets itself as the event's layout and recomputes the viewport bounds from the
 * content size and margins on every event. It steps the tweener on PAINT, passes the event to the
 * content shifted by the viewport plus any centring, and then draws the bars or updates the
 * target. Stateful content decides whether the view pins to the bottom and whether short content
 * is centred; any other content uses the animate flag.
 */
package app.ui.widget2;

import app.anim.InstantTweener;
import app.anim.Tweener;
import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.expr.eval.Point;
import app.expr.value.ByteValue;
import app.format.Style;
import app.format.StandardFormat;
import app.game.HelpBarrier;
import app.serial.AlignedWidget;
import app.serial.Stateful;
import app.serial.Widget;
import app.serial.ObjectSerializer;

import java.io.IOException;

/**
 * Виджет плавной прокрутки.
 *
 */
public class ScrollPane extends AlignedWidget implements Persistable, EventListener
{
	private Widget content;
	/**
	 * A sideways shift applied only to the vertical bar while it is drawn.
	 */
	public int scrollOffset;
	Tweener viewport;
	/**
	 * Pins the view to the bottom when the content is not Stateful; it is serialized.
	 */
	public boolean animate;
	/**
	 * True while the target sits at the minimum Y. Pinning happens only while it is true, so
	 * scrolling away stops the pinning until the content stops asking for it.
	 */
	private boolean barVisible;
	/**
	 * Space kept above the content; getSmileyOverride reports it, and it also serves as the upper
	 * vertical bound.
	 */
	private int topMargin;
	/**
	 * Space kept below the content; isEnabled reports it.
	 */
	private int bottomMargin;
	/**
	 * Set by Point moves and cleared by byte moves; it picks advanceTarget or advance on PAINT.
	 */
	private boolean touchMode;
	/**
	 * -1 until the first byte move, then the line height plus 2.
	 */
	private int itemHeight;
	/**
	 * Together with lastChangeTime, tracks the last viewport position and when it changed, which
	 * drives the bar fade.
	 */
	private int lastHash;
	private long lastChangeTime;

	public ScrollPane()
	{
		this(StandardFormat.PRESET_1);
	}

	public ScrollPane(Style style)
	{
		super(style);
		scrollOffset=0;
		viewport = new InstantTweener();
		animate=false;
		barVisible=true;
		topMargin=0;
		bottomMargin=0;
		touchMode=false;
		itemHeight=-1;
		lastHash=-345352;
		lastChangeTime=0;
		super.fillHorizontal();
		super.fillVertical();
	}

	public ScrollPane(Widget content)
	{
		this(content.container);
		setContent(content);
	}

	private boolean isVisible()
	{
		// Returns false only for a canvas whose loaded page is a MarkupPage that is not innermost;
		// any other content counts as visible.
		return !(this.content instanceof CanvasWidget) || !(((CanvasWidget)this.content).getLoaded() instanceof MarkupPage) || ((MarkupPage)((CanvasWidget)this.content).getLoaded()).isInnerMost();
	}

	public void setLimit(int topMargin)
	{
		this.topMargin = topMargin;
	}

	public void setContent(Widget content)
	{
		// Swapping one canvas for another copies state from the old canvas into the new one; the
		// view then snaps to the origin.
		if((this.content instanceof CanvasWidget) && (content instanceof CanvasWidget))
			((CanvasWidget)content).copyFrom((CanvasWidget)this.content);
		this.content = content;
		viewport.snapTo(0.0F, 0.0F);
	}

    public int getSmileyOverride()
	{
		return topMargin;
	}

    public int isEnabled()
	{
		return bottomMargin;
	}

	public void setBottomMargin(int bottomMargin)
	{
		this.bottomMargin = bottomMargin;
	}

	public void scrollBy(int offset)
	{
		// Current and target Y shift together, so the move takes effect at once without easing.
		viewport.setCurrentY(viewport.getCurrentY() + offset);
		viewport.setTargetY(viewport.getTargetY() + offset);
	}

	@Override
	public void handleEvent(Element2 e)
	{
		// With no content, events are ignored completely, including layout.
		if(content==null) return;
		// The previous layout is saved and restored in the finally, so the content sees this pane
		// as the event's layout while outer code gets its own value back.
		ScrollPane layoutOverride = e.layout;
		e.layout = this;
		Runnable restoreState=e.createScroller(this);
		try
		{
    		// While the help barrier blocks and the pane is visible, each PAINT lowers the target
    		// Y by half of off. off is the barrier's target bottom minus ten elevenths of the
    		// usable height, e.g. usable 220 and bottom 300 give off 100 and a drop of 50.
    		if((e.type== ActionCodes.ACTION_PAINT)&&(HelpBarrier.instance.isBlocking())&&(isVisible()))
    		{
        		float h2=getSmileyOverride(),h3=isEnabled();
        		float h1=getHeight()-h2-h3;
    			float off=HelpBarrier.instance.getTargetBottom()-HelpBarrier.instance.getTargetTop()>h1/3?
    					(HelpBarrier.instance.getTargetBottom()-h1*10/11):
    						(HelpBarrier.instance.getTargetBottom()-h1*10/11);
    			viewport.setTarget(viewport.getTargetX(), viewport.getTargetY()-off/2);
    		}

            //если содержимое — "холст"
            if(content instanceof CanvasWidget && ((CanvasWidget)content).changed)
            {
                //если холст был изменён
                ((CanvasWidget)content).changed = false;
                //возвращаемся в начало холста
                viewport.snapTo(0.0F, 0.0F);
            }
    		// Short content leaves spare width and height in offsetX and offsetY. With a usable
    		// height of 400 and topMargin 10, content of 1000 gives vertical bounds from -590 to
    		// 10, while content of 300 pins both at 10.
    		int contentWidth=content.getWidth(),contentHeight=content.getHeight();
    		int width=width3;
    		int height=height4-topMargin-bottomMargin;
			int offsetX=contentWidth<width?width-contentWidth:0;
			int offsetY=contentHeight<height?height-contentHeight:0;
			int topX=0;
			viewport.setBounds(width-offsetX-contentWidth,height-offsetY-contentHeight+topMargin, 0, topMargin);
			boolean enabled,visible;
			// Stateful content reports whether to pin and whether to centre; for any other
			// content, pinning follows animate and there is no centring.
			if(content instanceof Stateful)
			{
				enabled=((Stateful)content).isEnabled();
				visible=((Stateful)content).isVisible();
			}
			else
			{
				enabled=animate;
				visible=false;
			}
			if(enabled)
			{
				// Keeps the view at the minimum Y while pinning is on and the user has not
				// scrolled away.
				if(barVisible) viewport.setBothY(viewport.getMinY());
			}
			else
				barVisible = true;
			// Centring shifts short content down by half its spare height, e.g. 100 spare gives
			// 50.
			if(visible) topX=offsetY/2;
			if(e.type== ActionCodes.ACTION_MMOVE)
			{
				if(e.value instanceof Point) touchMode=true;
				else if(e.value instanceof ByteValue) touchMode=false;
			}
			// M2DOWN snaps to the minimum Y and RELOD snaps to the origin.
			if(e.type== ActionCodes.ACTION_M2DOWN) viewport.snapTo(0, viewport.getMinY());
			if(e.type== ActionCodes.ACTION_RELOD) viewport.snapTo(0, 0);

            if(e.type== ActionCodes.ACTION_PAINT)
            {
                // Pointer-driven scrolling steps with advanceTarget; key-driven scrolling steps
                // with advance.
                if (touchMode) viewport.advanceTarget();
                else viewport.advance();
            }

    		e.setPosition(viewport.getCurrentX()+0, viewport.getCurrentY()+topX);
    		try
    		{
    			// On ALL the pane sizes itself, then presents the width and the height less both
    			// margins to the content through moveBy, whose returned Runnable undoes that.
    			if(e.type== ActionCodes.ACTION_ALL)
	    		{
    				width3=alignedWidthOf(e);
    				height4=alignedHeightOf(e);
	    			Runnable r=e.moveBy(width3, height4 - topMargin - bottomMargin);
	    			try
	    			{
		    			content.handleEvent(e);
	    			}
	    			finally { r.run(); }
	    		}
	    		else content.handleEvent(e);
    		}
    		finally { e.setPosition(-viewport.getCurrentX()-0, -viewport.getCurrentY()-topX); }
    		if(e.type== ActionCodes.ACTION_PAINT)
    		{
       			// The XOR of the offsets changes when the viewport moves, and the time of the last
       			// change drives the fade.
       			int hash=viewport.getCurrentX()^viewport.getCurrentY();
    			if(hash!=lastHash)
    			{
    				lastChangeTime=System.currentTimeMillis();
    				lastHash=hash;
    			}
    			ClipCanvas canvas=e.getView();
    			// Bars stay opaque until 545 ms after the last move and reach 0 at 800 ms, e.g.
    			// 600 ms gives an alpha of 200.
    			int alpha=800-(int)(System.currentTimeMillis()-lastChangeTime);
    			if(alpha>255) alpha=255;
    			if(alpha<0) alpha=0;
    			if(alpha>0 && !isVisible()) alpha=0;
    			canvas.setAlpha(alpha);
    			// The thumb height is the usable height times scale, plus 1, e.g. usable 400 and
    			// content 1000 give scale 0.4 and a thumb of 161; a Y offset of -300 puts it at
    			// topMargin plus 120.
    			if(content.getHeight()>height4)
    			{
    				int x=width3-5;
                    float scale = (float) height / (float) contentHeight;
                    int eH = (int) (scale * (float) height) + 1;
                    int eY = topMargin + (int) (scale * (float) (-viewport.getCurrentY()));
    				if(eH<2) eH=2;
    				// Only the vertical bar is shifted by scrollOffset, and the finally undoes the
    				// shift.
    				canvas.translate(scrollOffset, 0);
    				try
    				{
        				// Colors come from the resolver by index, falling back to the shown
        				// defaults: the track, the inner track, the thumb, then three one-pixel
        				// lines along the thumb.
        				canvas.setColor(e.view.screen.resolver.getIntOrDefault(44, 0));
        				canvas.fillRectOffset(x, 0, 5, height4);
        				canvas.setColor(e.view.screen.resolver.getIntOrDefault(48, 3342336));
        				canvas.fillRectOffset(x+1, 1, 3, height4-2);
        				canvas.setColor(e.view.screen.resolver.getIntOrDefault(49, 2230016));
        				canvas.fillRectOffset(x, eY, 5, eH);
        				canvas.setColor(e.view.screen.resolver.getIntOrDefault(47, 6697728));
        				canvas.drawBox(x+1, eY+1, x+1, eY+eH-2);
        				canvas.setColor(e.view.screen.resolver.getIntOrDefault(46, 5316096));
        				canvas.drawBox(x+2, eY+1, x+2, eY+eH-2);
        				canvas.setColor(e.view.screen.resolver.getIntOrDefault(45, 3671296));
        				canvas.drawBox(x+3, eY+1, x+3, eY+eH-2);
    				}
    				finally { canvas.translate(-scrollOffset, 0); }
    			}
    			// The horizontal bar is a 5-pixel strip along the bottom edge, sized from width3
    			// in the same way as the vertical bar.
    			if(content.getWidth()>width3)
    			{
    				int y=height4-5+0;
                    float scale = (float) width3 / (float) (content.getWidth());
    				int eW=(int)(scale*width3)+1;
    				int eX=(int)(scale*(-viewport.getCurrentX()));
    				if(eW<2) eW=2;
    				canvas.setColor(e.view.screen.resolver.getIntOrDefault(44, 0));
    				canvas.fillRectOffset(0, y, width3, 5);
    				canvas.setColor(e.view.screen.resolver.getIntOrDefault(48, 3342336));
    				canvas.fillRectOffset(1, y+1, width3-2, 3);
    				canvas.setColor(e.view.screen.resolver.getIntOrDefault(49, 2230016));
    				canvas.fillRectOffset(eX, y, eW, 5);
    				canvas.setColor(e.view.screen.resolver.getIntOrDefault(47, 6697728));
    				canvas.drawBox(eX+1, y+1, eX+eW-2, y+1);
    				canvas.setColor(e.view.screen.resolver.getIntOrDefault(46, 5316096));
    				canvas.drawBox(eX+1, y+2, eX+eW-2, y+2);
    				canvas.setColor(e.view.screen.resolver.getIntOrDefault(45, 3671296));
    				canvas.drawBox(eX+1, y+3, eX+eW-2, y+3);
    			}
    			// Resets the alpha so later drawing is opaque.
    			canvas.setAlpha(255);
    		}
    		else if(e.type== ActionCodes.ACTION_MUP)
    		{
    			viewport.reset();
    		}
    		else if(e.type== ActionCodes.ACTION_MDOWN)
    		{
    			viewport.setTarget(viewport.getCurrentX(), viewport.getCurrentY());
    		}
            else if (e.type == ActionCodes.ACTION_MMOVE && isVisible())
            {
                // Moves are handled only while the pane is visible and start from the current
                // position.
                int x = this.viewport.getCurrentX();
                int y = this.viewport.getCurrentY();
                if (e.value instanceof Point)
                {
                    if (e.key == null)
                    {
                        Point p = (Point) e.value;
                        x += p.x;
                        y += p.y;
                    } else if (e.key == ActionCodes.INT_ONE)
                    {
                        // With key INT_ONE the view moves by half its size minus the event's
                        // available size, e.g. height4 400 and an available height of 150 add 50
                        // to Y.
                        y += height4 / 2 - e.getAvailableHeight();
                        x += width3 / 2 - e.getAvailableWidth();
                    }
                }
                else if(e.value instanceof ByteValue)
                {
                    if (itemHeight == -1)
                        itemHeight = ClipCanvas.getLineHeight(container) + 2;
                    // The payload's bits are read as: 16 for vertical, 1 forward, 2 backward, 4
                    // one step forward and 8 one step back. For example, 17 moves down by height4,
                    // and a single step can combine with a page move.
                    byte index = ((ByteValue) e.value).value;
                    boolean vertical = ((index & 16) > 0);
                    boolean forward = ((index & 1) > 0);
                    boolean backward = ((index & 2) > 0);
                    boolean singleForward = ((index & 4) > 0);
                    boolean singleBackward = ((index & 8) > 0);
                    if (e.key == null)
                    {
                        if(singleForward) y += itemHeight;
                        else if(singleBackward) y -= itemHeight;
                        if (vertical)
                        {
                            if (forward) y += height4;
                            else if (backward) y -= height4;
                        } else
                        {
                            if (forward) x += width3 / 2;
                            else if (backward) x -= width3 / 2;
                        }
                    }
                    else
                    {
                        //если ключом передана точка
                        if(e.key instanceof Point)
                        {
                            //берем координату точки, вокруг которой происходит отрисовка (центральная по экрану по вертикали)
                            int centerY = y + height4 / 2;
                            //координата стрелки в текущем фрейме
                            int arrowPos = ((Point) e.key).y - e.getY();

                            centerY-=arrowPos;

                            // Single steps apply only on the side the arrow lies on: with height4
                            // 400 and the arrow 150 into the frame, centerY ends 50 below y, so a
                            // forward step is taken.
                            if(singleForward && centerY > y) y += itemHeight;
                            else if(singleBackward && centerY < y) y -= itemHeight;
                        }
                    }
                } else {
                    // With any other payload, x and y stay at the current position, which still
                    // becomes the target if it differs from it.
                    DebugUtil.logMessage(this, "Неверный параметр:" + DebugUtil.describe(e.value));
                }
                if (x != this.viewport.getTargetX() || y != this.viewport.getTargetY())
                {
                    this.viewport.setTarget(x, y);
                    // barVisible stays true only when the new target is the minimum Y, and the
                    // INT_TWO key marks the event as taken.
                    this.barVisible = (this.viewport.getMinY() == this.viewport.getTargetY());
                    e.key = ActionCodes.INT_TWO;
                }
            }
		}
		finally
		{
			// Restores the scroller state and the outer layout.
			if(restoreState!=null) restoreState.run();
			e.layout = layoutOverride;
		}
	}

	@Override
	public void readFields(VersionedReader in) throws IOException
	{
		super.readFields(in);
		animate=in.readBoolean();
		// setContent also resets the viewport; the order matches writeFields: super fields,
		// animate, then content.
		setContent(ObjectSerializer.read(in, container));
	}

	@Override
	public void writeFields(VersionedWriter out) throws IOException
	{
		super.writeFields(out);
		out.writeBoolean(animate);
		ObjectSerializer.write(out, content);
	}

	@Override
	public String toString()	{
		return "CLASS{42}";
	}
}
