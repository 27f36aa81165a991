/*
 * Slides a row of toggle widgets up into the bottom of the view, spreads them across its width,
 * and slides them back down before another group replaces them. enqueue either loads a group's
 * children or, while widgets are shown, starts a slide-out and holds the group. update moves the
 * widgets by elapsed frame time and switches mode once all have settled. showItems and hideItems
 * add or remove the widgets as canvas listeners.
 */
package tordania.scene2;

import Platform.Browser.C_Canvas;

import app.expr.eval.Element2;
import app.ui.widget.ProgressBar;
import app.ui.widget.ToggleWidget;
import app.ui.widget2.PGroup;

import tordania.camera.Camera;
import tordania.core.ContextManager;
import tordania.core.GameUtil;

import java.util.ArrayList;

class ActorScroller {
 
	private PGroup pendingTarget;

	private final ArrayList items = new ArrayList();
	
	private int areaWidth;
	private int areaHeight;
	
	private long lastTime;
	
	
	private ProgressBar mover = new ProgressBar();

	private byte mode = 0;
	private byte nextMode = 0;
	//
	// 0 Steady
	// 1 Moving into area
	// 2 Moving out of area
	// 3 Queueing Another item
	//
	
	private int spacing = 75;
	
	private float speed = 2.f;
	
	private int cachedFrame = -1;
	
	
	public ActorScroller(){

	}
	
	/**
	 * Re-reads the viewport size only when the context's size-change count has moved since the
	 * last read.
	 */
	private void updateArea(){
		if(this.cachedFrame != ContextManager.getSizeChangeCount()){
			this.areaWidth = Camera.getViewport()[2];
			this.areaHeight = Camera.getViewport()[3];
			
			this.cachedFrame = ContextManager.getSizeChangeCount();
		}
	}

	
	//
	// Alejar un componente....
	//
	public void dismiss(){
		// hideItems must run before the clear and before mode becomes 3, since it removes nothing
		// from an empty list or in mode 3.
		if(!this.items.isEmpty()){
			this.hideItems();
			
			this.items.clear();
			this.mode = 3;
		}
	}
	
	public void onSelect(int id){
		
		
	}

	public void update(Element2 msg){
		this.updateArea();
		
		if(items.isEmpty()){
			return;
		}
		
		if(msg.view == null || msg.view.screen == null){
			//
			// Listen to touch events ...
			//
			for(int i=0; i<items.size(); i++){
				((ToggleWidget)items.get(i)).handleEvent(msg);
			}
				
		}else{
		
			long curr = GameUtil.getLastFrameTime();
			float offsetX = msg.view.screen.getTravelX();
			float offsetY = msg.view.screen.getTravelY();
			// Undoes the screen's travel while widgets are positioned and handed the event; the
			// finally block restores it even if a widget throws.
			msg.view.screen.translate(-offsetX, -offsetY);
	
			int settled = 0;
			try{
					
				//
				// Ordenar menu ...
				//
				int panelCenter = this.areaHeight - ((ToggleWidget)items.get(0)).height;
				float deltaT = curr - lastTime;
				this.spacing = (int)(0.75f * ((ToggleWidget)items.get(0)).height);
				
				int size = items.size();
				
				// Each pass also centres widget i at (i+1) * (areaWidth/(size+1)), using integer
				// division: width 1000 with 3 widgets gives centres 250, 500 and 750.
				for(int i=0; i<size; i++){
					// During the slide-in, each widget below the rest line rises by speed *
					// deltaT, e.g. 2 * 16 = 32. It waits while the next widget is also below and
					// less than spacing ahead, so the widgets arrive staggered.
					if(this.mode == 1){
						//
						// Elements must keep at least the spacing between them ...
						//
						if(((ToggleWidget)items.get(i)).top2 > panelCenter){
							if(i != size - 1 && ((ToggleWidget)items.get(i)).top2 - ((ToggleWidget)items.get(i+1)).top2 < this.spacing
									&& ((ToggleWidget)items.get(i+1)).top2 > panelCenter){
								// Prevent movement ...
							}else{
								((ToggleWidget)items.get(i)).top2 -= this.speed * deltaT;
							}
							if(((ToggleWidget)items.get(i)).top2 < panelCenter){
								((ToggleWidget)items.get(i)).top2 = panelCenter;
								settled++;
							}
						}else{
							settled++;
						}
		
					}else if(this.mode == 2){
						//
						// Elements must keep at least the spacing between them ...
						//
						if(((ToggleWidget)items.get(i)).top2 < this.areaHeight + this.spacing * (items.size() - i - 1)){
							// Prevent movement on very top items
							if(i != 0 && ((ToggleWidget)items.get(i-1)).top2 < this.areaHeight + this.spacing * (i)
									&& ((ToggleWidget)items.get(i-1)).top2 - ((ToggleWidget)items.get(i)).top2 < this.spacing){
								// Prevent movement
							}else{
								((ToggleWidget)items.get(i)).top2 += this.speed * deltaT;
							}
							if(((ToggleWidget)items.get(i)).top2 > this.areaHeight + this.spacing * (items.size() - i - 1)){
								((ToggleWidget)items.get(i)).top2 = this.areaHeight + this.spacing * (items.size() - i - 1);
								settled++;
							}
						}else{
							settled++;
						}
		
					}else if(mode == 0){
						((ToggleWidget)items.get(i)).top2 = panelCenter;
					}
		
		
					((ToggleWidget)items.get(i)).left2 = (i+1) * (this.areaWidth/(size+1)) - ((ToggleWidget)items.get(i)).getWidth()/2;
					((ToggleWidget)items.get(i)).handleEvent(msg);
				}
			}finally{
				msg.view.screen.translate(offsetX, offsetY);
			}
			
			// Steady mode never counts a widget as settled, so only a finished slide switches the
			// mode.
			if(settled == items.size()) {
				
				// Listeners are removed while mode is still 2. Once mode is 3, clearing the list
				// makes enqueue load the pending group as a new slide-in.
				if(this.nextMode == 3 && this.pendingTarget != null){
					this.hideItems();
				}
				this.mode = this.nextMode;
				
				if(this.mode == 3 && this.pendingTarget != null){
					// Clean elements when neessary
					
					this.items.clear();
					this.enqueue(this.pendingTarget);
				}
			}
			
			this.lastTime = curr;
		}
	}
	
	//
	// Aparecer un componente
	//
	public void enqueue(PGroup target){
		
		if(!this.items.isEmpty()){
			this.mode = 2;
			this.nextMode = 3;
			this.pendingTarget = target;
		}else{
			for(int i=0; i<target.children.getSize(); i++){
				if(target.children.getItem(i) != null){
					ToggleWidget item = (ToggleWidget)target.children.getItem(i);
					this.items.add(item);
					// Widgets start below the area, at 1.2 times its height, e.g. 1200 for an area
					// 1000 high.
					item.top2 = (int)(areaHeight * 1.2f);
				}
			}
		
			// Keeps the first deltaT from counting time that passed before the widgets appeared.
			this.lastTime = GameUtil.getLastFrameTime();
			//
			// Change mode and show popup ....
			//
			this.mode = 1;
			this.nextMode = 0;
		
			this.showItems();
		}
	}
	
	//
	// Shortcuts
	//
	public void showItems(){
		
		if(this.mode != 3 && !items.isEmpty()){
			for(int i=0; i<items.size(); i++){
				C_Canvas.addListener((PGroup)items.get(i));
			}
		}
	}
	
	public void hideItems(){

		if(this.mode != 3 && !items.isEmpty()) {
			for(int i=0; i<items.size(); i++){
				C_Canvas.removeListener((PGroup)items.get(i));
			}
		}
	}
	
	public int getCount(){
		return items.size();
	}
}
