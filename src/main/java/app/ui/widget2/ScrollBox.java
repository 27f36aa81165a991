/*
 * Scrolls one content widget up and down inside an aligned box and draws top and bottom indicators
 * when scrolled away from either end. Every PAINT first sets the viewport's vertical range from
 * the box and content heights, then steps the tweener. Pointer events set the target, ALL sizes
 * the box, and other events pass to the content shifted by the viewport offset. A pointer drag
 * that moves the target marks the event key INT_TWO.
 */
package app.ui.widget2;

import app.anim.InstantTweener;
import app.anim.Tweener;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Bounds;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Point;
import app.format.Style;
import app.layout.SizeRule;
import app.serial.AlignedWidget;
import app.serial.Widget;
import app.serial.ObjectSerializer;

import java.io.IOException;

/**
 * Виджет прокрутки.
 *
 */
public class ScrollBox extends AlignedWidget
{
	private Widget content;
	public SizeRule topIndicator=null;
	public SizeRule bottomIndicator=null;
	Tweener viewport = new InstantTweener();

	public ScrollBox(Style style)
	{
		super(style);
	}

	@Override
	public synchronized void handleEvent(Element2 e)
	{
		Runnable restoreState=null;
		if(e.type== ActionCodes.ACTION_PAINT)
		{
			// The lowest Y is the box height minus the content height, e.g. 200 and 500 give -300;
			// content shorter than the box gives 0, so it cannot scroll.
			int offsetY= height4 - content.getHeight();
            if(offsetY>0) offsetY=0;
            viewport.setBounds(0, offsetY, 0, 0);
		}
		try
		{
			restoreState=e.createScroller(this);
			if(e.type== ActionCodes.ACTION_MMOVI) e.key= ActionCodes.INT_TWO;
			else if(e.type== ActionCodes.ACTION_MUP) viewport.reset();
			else if(e.type== ActionCodes.ACTION_MDOWN) viewport.setTarget(viewport.getCurrentX(), viewport.getCurrentY());
			else if(e.type== ActionCodes.ACTION_MMOVE)
			{
				if(e.value instanceof Point)
				{
					int x=viewport.getCurrentX(),y=viewport.getCurrentY();
					if(e.key==null)
					{
						Point p=(Point)e.value;
						x+=p.x;
						y+=p.y;
					}
					if(x!=viewport.getTargetX() || y!=viewport.getTargetY())
					{
						viewport.setTarget(x,y);
						// Marks the event as taken by this scroll through the INT_TWO key.
						e.key= ActionCodes.INT_TWO;
					}
				}
			}
            if(e.type== ActionCodes.ACTION_PAINT) viewport.advanceTarget();
			if(e.type== ActionCodes.ACTION_ALL)
			{
				if(e.view!=null)
				{
	    			content.handleEvent(e);
	    			width3=alignedWidthOf(e);
	    			if(content.getWidth()<width3)
	    				width3=content.getWidth();
	    			// A vertical-start box takes its height from the event tag minus its top and
	    			// 5; any other box uses the aligned height.
	    			if(isVerticalStart())
	    				height4=e.tag-top2-5;
	    			else
	    				height4=alignedHeightOf(e);
				}
			}
			else
			{
	    		// Shifts the content by the viewport for its handling, then applies the opposite
	    		// shift.
	    		e.setPosition(viewport.getCurrentX(), viewport.getCurrentY());
	    		content.handleEvent(e);
	    		e.setPosition(-viewport.getCurrentX(), -viewport.getCurrentY());
			}
			if(e.type== ActionCodes.ACTION_PAINT)
			{
	    		// The top indicator shows once scrolled down past a twentieth of the height, e.g.
	    		// a height of 200 needs Y below -10; it is drawn across the full width at its max
	    		// size.
	    		if(topIndicator!=null&&viewport.getCurrentY()<-height4/20)
	    		{
	    			int bottomHeight = topIndicator.maxSize(e.view.screen.resolver);
					e.view.screen.drawElementAtLayout(topIndicator,
		    				new Bounds(0, 0, width3, bottomHeight));
	    		}
	    		// The bottom indicator shows while more than a twentieth of the height is left
	    		// before the minimum Y.
	    		if(bottomIndicator!=null&&viewport.getCurrentY()>viewport.getMinY()+height4/20)
	    		{
	    			int bottomHeight = bottomIndicator.maxSize(e.view.screen.resolver);
	    			e.view.screen.drawElementAtLayout(bottomIndicator,
	    					new Bounds(0, height4-bottomHeight, width3, bottomHeight));
	    		}
			}
		}
		finally
		{
			if(restoreState!=null) restoreState.run();
		}
	}

	@Override
	public void readFields(VersionedReader in) throws IOException
	{
		// Same order as writeFields: super fields, content, then the top and bottom indicators.
		super.readFields(in);
		content=ObjectSerializer.read(in, container);
		topIndicator=(SizeRule)ObjectCodec.read(in);
		bottomIndicator=(SizeRule)ObjectCodec.read(in);
	}

	@Override
	public void writeFields(VersionedWriter out) throws IOException
	{
		super.writeFields(out);
		ObjectSerializer.write(out, content);
		ObjectCodec.write(out,topIndicator);
		ObjectCodec.write(out,bottomIndicator);
	}
}
