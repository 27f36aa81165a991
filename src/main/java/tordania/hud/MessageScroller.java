package tordania.hud;

import Platform.Browser.C_Canvas;

import java.util.ArrayList;

import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.game.GameMain;
import app.proto.Executable;
import app.ui.widget.ToggleWidget;
import app.ui.widget2.PGroup;
import errorlog.ErrorFile;
import tordania.camera.Camera;
import tordania.core.ContextManager;
import tordania.core.GameUtil;

/**
 * A region on the screen where messages are shown as widgets that scroll
 * into and out of view.
 */
public class MessageScroller {

	private ToggleWidget bubble;
	/**
	 * Rest position on the vertical axis; recomputed on every prepare.
	 */
	private int restX;//Y position when stopped
	private int screenWidth,scrollLength;
	private long lastTime;
	/**
	 * Modes: 1 scrolling in, 0 resting, 2 scrolling out, 3 idle; nextMode is taken once every item
	 * reaches its target.
	 */
	private byte mode = 3, nextMode=0;
	//Every item in the list must have the same size to keep the items equidistant
	private boolean laidOut=false;
	/**
	 * Replaced with three quarters of the first item's height once layout runs.
	 */
	private int spacing = 75;
	private float speed =  2f;
	private boolean active = false;
	private ValueList pending = null;
	private int screenState=-1;
	private ArrayList items = new ArrayList();
	
	public MessageScroller(){
	}
		
	private void layoutItems()
	{
		// Waits until the first widget has a measured width, since positions before that would be
		// off.
		if( this.laidOut || items.isEmpty() || ((ToggleWidget) items.get(0)).getWidth() == 0 )
		{
			//Do it once manually.
			return;
		}
		
		int size = items.size();
		//Horizontal layout
		for(int i = 0;i < size; i++)
		{
			// Splits the screen width into size+1 equal gaps and centres item i on gap line i+1:
			// width 800 with 3 items puts centres at 200, 400 and 600.
			int x = ((i+1) * (scrollLength / (size + 1)) ) - ((ToggleWidget) items.get(i)).getWidth()/2;
			((ToggleWidget) items.get(i)).left2 = x;
			((ToggleWidget) items.get(i)).top2 = screenWidth + spacing * i;
		}
		spacing = (int) (((ToggleWidget) items.get(0)).height * 0.75f);
		laidOut = true;
	}
	
	private void updateLayout()
	{
		// Only redone when the screen version changes, such as after rotation or resize.
		if( this.screenState != ContextManager.getSizeChangeCount() ){
			this.scrollLength = Camera.getViewport()[2];
			this.screenWidth = Camera.getViewport()[3];
			// Speed scales with the larger side so scrolling takes the same time on any screen:
			// 1200 px gives 2 px per ms.
			this.speed = Math.max(scrollLength, screenWidth) * 0.25f / 150;
			if( !items.isEmpty() && this.active ){
				
				//Align with top of the nav buttons
				if(GameMain.instance != null && GameMain.instance.getInset() > 0 )
					this.restX = screenWidth - GameMain.instance.getInset() - ((ToggleWidget) items.get(0)).height;
				else
					this.restX = screenWidth * 3 / 4;
				
				int size = items.size();
				//Horizontal layout
				for(int i = 0;i < size; i++)
				{
					int x = ((i+1) * (scrollLength / (size + 1)) ) - ((ToggleWidget) items.get(i)).getWidth()/2;
					((ToggleWidget) items.get(i)).left2 = x;
					((ToggleWidget) items.get(i)).top2 = restX;
				}
			}
			this.screenState = ContextManager.getSizeChangeCount();
		}
	}
	
	public void clear()
	{
		if( !items.isEmpty() )
		{
			for(int i=0; i < items.size(); i++)
			{
					C_Canvas.removeListener( (PGroup) items.get(i));
			}
			items.clear();
		}
		this.pending = null;
	}
	
	/**
	 * list holds alternating label and script values; one widget is created
	 * for each pair.
	 */
	public void showMessages(ValueList list)
	{
		// New messages are built only while idle; otherwise the list is kept and shown after the
		// current ones scroll out.
		if( this.mode == 3 )
		{
			try
			{
				clear();
				int size = list.size();
				// Odd-sized lists would read past the end for the last script and end in the catch
				// below.
				for(int i = 0; i < size ; i+=2)
				{
					//Add all.
					ToggleWidget widget = (ToggleWidget) app.expr.eval.PropertyMap.deepCopy(this.bubble);
					
					widget.setText("{" + list.getStringValue(i) + "}" );
					widget.script = (Executable) list.get(i +1);
					
					this.items.add(widget);
					
					C_Canvas.addListener(widget);
					
				}
				
				start();
			}				
			catch(Exception e)
			{
				e.printStackTrace();
				ErrorFile.logger.logError(e);
			}
		}
		else
		{
			// A scroll-out already running is not restarted.
			if( this.mode != 2 )
				scrollOut();
			//Last message waiting, discard others
			pending = list;
		}
	}
	
	//Moves the items towards their target position and forwards the event to them
	public void render(Element2 re)
	{
		prepare(re);

		if( active && re.view != null && re.view.pending != null)
		{
			updateLayout();
			long now = GameUtil.getLastFrameTime();
			float delta = now - lastTime ;
			
			layoutItems();
			if( items.size() > 0 )
			{
				ClipCanvas canvas = re.getView();
				if( canvas != null )
				{
					
					float left = canvas.getOffsetX(), top = canvas.getOffsetY();
					canvas.translate(-left, -top);
					int count = 0;
					try{
						for(int i = 0 ;i < items.size(); i++){
							//Skip disabled widgets
							if( ((ToggleWidget) items.get(i)).top2 != 0 )
							{
								if( mode == 1 )
								{
									// Moving up: count grows when an item has reached the rest
									// position, clamped so it never passes it.
									if( ((ToggleWidget) items.get(i)).top2 > this.restX )
									{
										((ToggleWidget) items.get(i)).top2 = (int) (((ToggleWidget) items.get(i)).top2 - speed * delta );
										//Stop the items with an over-shoot at the exact position
										if( ((ToggleWidget) items.get(i)).top2 < this.restX )
										{
											((ToggleWidget) items.get(i)).top2 = restX;
											count++;
										}
									}
									else
									{
										count++;
									}
								}
								else if( mode == 2 )
								{
									// Moving down: each item's target is below the screen by
									// spacing times the number of items after it, so they leave in
									// order.
									if( ((ToggleWidget) items.get(i)).top2 < this.screenWidth + spacing * (items.size()-i-1) )
									{
										//Spacing should be maintained here though!!
										if( i == 0 || ((ToggleWidget) items.get(i -1)).top2 >= (this.screenWidth + spacing * (i)) ||
												((ToggleWidget) items.get(i -1)).top2 - (((ToggleWidget) items.get(i)).top2 ) >= spacing )
										{
										((ToggleWidget) items.get(i)).top2 = (int) (((ToggleWidget) items.get(i)).top2 + speed * delta );
										}
										if( ((ToggleWidget) items.get(i)).top2 > this.screenWidth + spacing * (items.size()-i-1) )
										{
											((ToggleWidget) items.get(i)).top2 = this.screenWidth + spacing * (items.size()-i-1);
											count++;
										}
									}
									else
										count++;
								}
								else if( mode == 0 )
								{
									((ToggleWidget) items.get(i)).top2 = restX;
								}
								((ToggleWidget) items.get(i)).left2 = ((i+1) * (scrollLength / (items.size() + 1)) ) - ((ToggleWidget) items.get(i)).getWidth()/2;
								((ToggleWidget) items.get(i)).handleEvent(re);							
							}
						}				
					}
					finally{
						// The canvas offset is always restored, even if an item throws.
						canvas.translate(left, top);	
					}
					//All items reached their target position
					if( count == items.size() )
					{
						// Going to 3 ends the cycle; waiting messages are then shown, else the
						// scroller stops.
						this.mode = nextMode;
						
						if( this.mode == 3 )
						{
							if( this.pending != null )
							{
								showMessages(pending);
							}
							else
								active = false;
						}
					}
					
					lastTime = now;
				}
			}
		}
	}

	public void setBubble(ToggleWidget bubble) {
		this.bubble = bubble;
	}

	/**
	 * Forwards the event to the widgets and updates their rest position.
	 * @param re
	 */
	public void prepare(Element2 re)
	{
		if( re.type == ActionCodes.ACTION_ALL )
		{
			if( !items.isEmpty() ){
				for(int i = 0; i < items.size(); i++)
				{
					((ToggleWidget) items.get(i)).handleEvent(re);
				}
			}
		}
		if( GameMain.instance != null ){
			//Update the rest position when nav buttons are used
			if( GameMain.instance.getInset() > 0 && items.size() > 0)
				this.restX = screenWidth - GameMain.instance.getInset() - ((ToggleWidget) items.get(0)).height;//Y position when stopped
			else
				this.restX = screenWidth * 3 / 4;
		}
		else
			this.restX = screenWidth * 3 / 4;
	}
	
	/**
	 *  Scrolls the messages into view.
	 */
	public void start(){
		// Also starts when only pending messages exist.
		if( !items.isEmpty() || pending != null )
		{
			this.laidOut=false;
			this.updateLayout();
			active =true;
			this.mode = 1;
			this.nextMode = 0;
			lastTime = GameUtil.getLastFrameTime();
		}
	}
	
	/**
	 * Scrolls the messages out of view.
	 */
	public void scrollOut(){
		// Does nothing while idle, so an empty scroller never enters mode 2.
		if( mode != 3 )
		{
			this.updateLayout();
			this.mode = 2;
			this.nextMode = 3;
			lastTime = GameUtil.getLastFrameTime();
		}
	}
	
	/** Removes all widgets and stops scrolling*/
	public void reset(){
		clear();
		this.mode = 3;
		this.nextMode = 3;
		active =false;
	}
	
	//Add all items to the rendering pipeline again
	public void drawItems()
	{
		if( mode != 3 && !this.items.isEmpty() )
		{
			for(int i = 0; i < items.size(); i++)
			{
				//Simply add it to be drawn
				C_Canvas.addListener((PGroup) items.get(i));
			}
		}
	}
}
