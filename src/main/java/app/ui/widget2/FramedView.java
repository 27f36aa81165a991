/*
 * Scrolls one content widget sideways inside an aligned box. Once a matching STFRAM event turns
 * framing on, it also draws a frame image that eases toward the selected child of a PGroup
 * content. handleEvent does all the work: pointer events steer the viewport tweener, and ALL
 * measures the content against a very wide screen and sets the horizontal range. Every other event
 * passes to the content, shifted by the viewport offset. On PAINT the frame's x and width move
 * halfway toward the selected child each time, and the left or right indicators appear when the
 * view is scrolled far enough from either end.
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
import app.expr.value.IntValue;
import app.format.Style;
import app.layout.NullSize;
import app.layout.SizeRule;
import app.serial.AlignedWidget;
import app.serial.Widget;
import app.serial.ObjectSerializer;

import java.io.IOException;

/**
 * Виджет горизонтальной прокрутки с рамкой выделения.
 *
 */
public class FramedView extends AlignedWidget
{
	/**
	 * The scrolled child, set by readFields. handleEvent uses it without a null check, so it must
	 * be present before any event arrives.
	 */
	private Widget content;
	/**
	 * Optional edge images drawn during PAINT; a null indicator is skipped.
	 */
	public SizeRule leftIndicator=null,rightIndicator=null;
	/**
	 * Holds the scroll offset: its current X and Y shift the content's positions, and its bounds
	 * are set on each ALL.
	 */
	Tweener viewport = new InstantTweener();
	SizeRule frameImage=new NullSize("!frame.png");
	/**
	 * Set only by an STFRAM event that matches the content group's nameCode; nothing here clears
	 * it.
	 */
	boolean framing=false;
	int selectedIndex=0;
	/**
	 * -1 means no jump is pending; otherwise the next framed non-ALL event scrolls to the selected
	 * child once.
	 */
	int targetIndex=-1;
	/**
	 * Content-relative x of the selected child (cp.left plus the child's x), refreshed on every
	 * framed event.
	 */
	int centerOffset=0;
	/**
	 * Smoothed frame x; each PAINT moves it halfway to centerOffset, e.g. 0 toward 100 gives 50,
	 * then 75.
	 */
	float lastX=0;
	/**
	 * Holds the selected child's width, which is the target lastH eases toward.
	 */
	int lastY=60;
	float lastH=60;

	public FramedView(Style style)
	{
		super(style);
	}

	@Override
	public synchronized void handleEvent(Element2 e)
	{
		// The superclass handles the event first, before any viewport shift is applied.
		super.handleEvent(e);
		if(e.type== ActionCodes.ACTION_STFRAM)
		{
			// An IntValue payload sets both the selection and the pending jump to the same index.
			if((content instanceof PGroup)&&(e.code==((PGroup)content).nameCode))
			{
				framing=true;
				if(e.value instanceof IntValue)
					targetIndex=selectedIndex=((IntValue)e.value).value;
			}
		}
		Runnable restoreState=null;
		try
		{
			// Whatever Runnable this returns is run in the outer finally, so it runs even if a
			// child throws.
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
					// The target is updated only when the new position differs from it.
					if(x!=viewport.getTargetX() || y!=viewport.getTargetY()) viewport.setTarget(x,y);
				}
			}
            // Each PAINT steps the tweener toward its target before anything is drawn.
            if(e.type== ActionCodes.ACTION_PAINT) viewport.advanceTarget();
			if(e.type== ActionCodes.ACTION_ALL)
			{
				if(e.view!=null)
				{
					// The screen width is widened only for the content's ALL pass, so its layout
					// is not limited by the real screen, and then restored.
					int w=e.view.screenWidth;
	    			e.view.screenWidth=900000000;
	    			content.handleEvent(e);
	    			e.view.screenWidth=w;
	    			// The visible width is the aligned width capped at the content width; a view
	    			// of 300 with content of 800 gives a first bound of -500, letting the content
	    			// slide left by up to 500.
	    			width3=alignedWidthOf(e);
	    			if(content.getWidth()<width3)
	    				width3=content.getWidth();
	    			height4=content.getHeight();
	    			viewport.setBounds(width3-content.getWidth(), 0, 0, 0);
				}
			}
			else
			{
	    		// The content sees positions shifted by the viewport, and the finally below
	    		// applies the opposite shift.
	    		e.setPosition(viewport.getCurrentX(), viewport.getCurrentY());
	    		try
	    		{
	        		if(framing)
	        		{
		    			// On pointer down the selection becomes the last child whose left edge
		    			// lies before the available width, e.g. edges 0, 100, 200 and width 150
		    			// select index 1; if no edge matches, it stays 0.
		    			if(e.type== ActionCodes.ACTION_MDOWN)
		    			{
		    				if(content instanceof PGroup)
		    				{
		        				PGroup cp=(PGroup)content;
			    				int contentItemCount=cp.children.getSize();
			    				selectedIndex=0;
			    				for(int x=0;x<contentItemCount;x++)
			    				{
			    					Widget wEnd=cp.children.getItem(x);
				    				if(e.getAvailableWidth()>cp.left+wEnd.getX())
				    					selectedIndex=x;
			    				}
			    				if(selectedIndex>=contentItemCount)
			    				{
			    					selectedIndex=contentItemCount-1;
			    					if(selectedIndex<0) selectedIndex=0;
			    				}
		    				}
		    			}
	        			if(content instanceof PGroup)
	        			{
	        				PGroup cp=(PGroup)content;
		    				int contentItemCount=cp.children.getSize();
		    				// Clamps an index from STFRAM that is past the last child; an empty
		    				// group leaves 0, and the following check then skips the frame update.
		    				if(selectedIndex>=contentItemCount)
		    				{
		    					selectedIndex=contentItemCount-1;
		    					if(selectedIndex<0) selectedIndex=0;
		    				}
		    				if(selectedIndex<contentItemCount)
		    				{
		    					Widget wEnd=cp.children.getItem(selectedIndex);
		    					centerOffset=cp.left+wEnd.getX();
		    					// A pending jump scrolls the viewport target to the child's x once
		    					// and is then cleared.
		    					if(targetIndex!=-1)
		    					{
		    						viewport.setTarget(centerOffset, 0);
		    						targetIndex=-1;
		    					}
		    					lastY=wEnd.getWidth();
		    				}
	        			}
	        		}
		    		content.handleEvent(e);
		    		if(framing)
		    		{
		    			if(e.type== ActionCodes.ACTION_PAINT)
		    			{
		    				// Frame x and width ease toward their targets by averaging on each
		    				// PAINT.
		    				lastX=(lastX+centerOffset)/2;
		    				lastH=(lastH+lastY)/2;
		        			// The frame is drawn after the content, so it lies on top and spans
		        			// the full height4.
		        			e.view.screen.drawElementAt(frameImage, (int)lastX, 0, (int)lastH, height4);
		    			}
		    		}
	    		}
	    		finally { e.setPosition(-viewport.getCurrentX(), -viewport.getCurrentY()); }
			}
			if(e.type== ActionCodes.ACTION_PAINT)
			{
	    		// The left indicator shows once the view is scrolled past a twentieth of the
	    		// width, e.g. a width of 300 needs a current X below -15; the right indicator
	    		// shows while more than that remains before the minimum X.
	    		if(leftIndicator!=null&&viewport.getCurrentX()<-width3/20)
	    			e.view.screen.drawElementAtLayout(leftIndicator,
	    					new Bounds(0, 0, leftIndicator.minSize(e.view.screen.resolver), height4));
	    		if(rightIndicator!=null&&viewport.getCurrentX()>viewport.getMinX()+width3/20)
	    		{
	    			int w=rightIndicator.minSize(e.view.screen.resolver);
	    			e.view.screen.drawElementAtLayout(rightIndicator,
	    					new Bounds(width3-w, 0, w, height4));
	    		}
			}
		}
		finally
		{
			// Runs the restorer from createScroller whatever happened above.
			if(restoreState!=null) restoreState.run();
		}
	}

	@Override
	public void readFields(VersionedReader in) throws IOException
	{
		// Reads super fields, content, then the left and right indicators, in the same order as
		// writeFields.
		super.readFields(in);
		content=ObjectSerializer.read(in, container);
		leftIndicator=(SizeRule)ObjectCodec.read(in);
		rightIndicator=(SizeRule)ObjectCodec.read(in);
	}

	@Override
	public void writeFields(VersionedWriter out) throws IOException
	{
		super.writeFields(out);
		ObjectSerializer.write(out, content);
		ObjectCodec.write(out,leftIndicator);
		ObjectCodec.write(out,rightIndicator);
	}
}
