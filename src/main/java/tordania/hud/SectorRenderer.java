/*
 * Draws one map sector in two layers: world-space geometry through GL (border strips, corner
 * pieces, a fill quad, an icon quad, decor sprites and side icons) and screen-space HUD text
 * (name, countdown, split progress bar and counts). The meshes, fonts, texture handles and layout
 * templates are static and built once, while each instance wraps them in its own Renderables.
 * loadSizeConfig should run before the first constructor, because the shared meshes take
 * sectorWidth and sectorHeight as they are at that moment. loadSize must supply the PGroup
 * templates before any build*Text call. renderSector and drawSector choose their output from
 * WorldScreen's handleStateChange value (0, 1 or 2) and its focus flag. setProgress, setTimer and
 * setTimerCounts change the overlay data, set needsRedraw and drop the cached template copies so
 * that the next overlay pass rebuilds them.
 */
package tordania.hud;

import Platform.Browser.C_Canvas;

import android.opengl.GLES20;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.PropertyMap;
import app.expr.eval.ValueList;
import app.event.ActionCodes;
import app.format.BorderStyle;
import app.format.SimpleFormat;
import app.ui.widget2.PGroup;
import app.widget.Countdown;
import app.ui.widget.ProgressBarSplit;
import errorlog.ErrorFile;
import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.culling.CullVolume;
import tordania.culling.RectCullVolume;
import tordania.effect.Effect;
import tordania.effect.ModelGroup;
import tordania.effect.Renderable;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.g.mesh.GridMesh;
import tordania.g.mesh.QuadMesh;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.scene.WaterfallLevel;
import tordania.scene.WorldScreen;
import tordania.texture.CompressedTexture;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class SectorRenderer implements SceneNode
{
	/**
	 * Layout templates set by loadSize: the bar template is deep-copied by buildTimerText, the
	 * timer template by buildCounterText and the province template by buildProvinceText.
	 */
	private static PGroup barTemplate;
	private static PGroup timerTemplate, provinceTemplate;
	
	/**
	 * Removes every registered material handle from the texture registry and skips rows that were
	 * never filled. The array and its handles are kept, and reloadTextures walks the same array.
	 */
	public static void releaseTextures(){
		if (spriteIds==null)
			return;
		
		for (int i=0;i<spriteIds.length;i++){
			if (spriteIds[i]==null)
				continue;
			
			for (int j=0;j<spriteIds[i].length;j++){
				AppContext.getTextures().removeMaterial(spriteIds[i][j]);
			}
		}
	}
	/**
	 * The three side icons are static and shared by every instance, so the last call here decides
	 * their shader for whichever sector renders them next.
	 */
	private void setIconAlpha(int alpha){
		leftIcon.getMaterial().shaderId = alpha;
		rightIcon.getMaterial().shaderId = alpha;
		centerIcon.getMaterial().shaderId = alpha;
	}
	/**
	 * The canvas is enabled only for this one drawString, and the finally block turns it off again
	 * even if drawing throws. A null canvas draws nothing.
	 */
	private void drawLabel(ClipCanvas g, SimpleFormat font, String label, int x, int y)
	{
		if (g==null)
			return;
		g.enabled = true;
		try
		{
			g.setTarget(font);
			g.drawString(label, x, y);
		}finally
		{
			g.enabled = false;
		}
	}
	/**
	 * Expects the list in the order bar, timer, province. The casts are unchecked, so an element
	 * of another type throws ClassCastException.
	 */
	public static void loadSize(ValueList params){
		barTemplate = ((PGroup)params.get(0));

		timerTemplate = ((PGroup)params.get(1));

		provinceTemplate = ((PGroup)params.get(2));
	}

	/**
	 * Screen-space HUD. In scene type 0 it draws the name (or the province template) at the top,
	 * followed by either the countdown or the counters. In other scene types, portrait lays
	 * everything out in the strip right of a margin, and landscape draws two labels at the left
	 * and right eighths of the screen.
	 */
	private void drawOverlay(Element2 aEv){
		//screen space
		SimpleFormat font = prepareFont();
		
		if(WorldScreen.getInstance().getSceneType() == 0)
		{
			// Centres the name in the viewport width, e.g. a 1080 px viewport and a 200 px label
			// give x = 440. The y position is 2% of the screen height, e.g. 38 on a 1920 px
			// screen.
			int sectorNameX  = (Camera.getViewport()[2] - ClipCanvas.measureText(font,sectorName))/2;
			int sectorNameY = (int) (C_Canvas.screenSize.y*0.02F);
			ClipCanvas g =aEv.view.screen;
			
			// In landscape, provinceText is non-null only if an earlier portrait pass built it, so
			// the plain label is drawn otherwise.
			if(WaterfallLevel.isPortrait())
			{
				buildProvinceText(font);
			}
			
			if(provinceText == null)
			{
				drawLabel(g, font, sectorName, sectorNameX, sectorNameY);
			}
			else{
				// Centres the template copy horizontally and puts it above the middle by half the
				// screen width. On a 1080x1920 screen with 60 px text: 960 - 540 - 30 = 390.
				provinceText.left2  = (C_Canvas.screenSize.x - provinceText.getWidth() )/2;
				provinceText.top2 = C_Canvas.screenSize.y/2-C_Canvas.screenSize.x/2 - provinceText.height4/2;
				provinceText.handleEvent(aEv);
			}
			
			// setTimer sets timerSource and setProgress clears it, so a running countdown takes
			// priority over the counters.
			if (timerSource != null)
			{
				if(WaterfallLevel.isPortrait())
				{
					buildTimerText();
				}
				if(timerBar == null){
					drawTimer(aEv,sectorNameX, sectorNameY);
				}else{
					
					// A bar narrower than the screen is laid out again at full screen width before
					// it is centred.
					if(timerBar.getWidth() < C_Canvas.screenSize.x)
						drawAnchored(aEv, timerBar, C_Canvas.screenSize.x);
					timerBar.left2 = (C_Canvas.screenSize.x - timerBar.getWidth())/2;
					timerBar.top2 = 0;
					timerBar.handleEvent(aEv);
				}
			} else if ((WaterfallLevel.isPortrait() && ( leftCount > 0 || rightCount > 0) ) || ( !WaterfallLevel.isPortrait() && sectorIndex != 0)  )
			{
				if(WaterfallLevel.isPortrait())
				{
					buildCounterText();
				}
				
				if(timerCounter == null ){
					drawProgressBar(aEv,sectorNameX,sectorNameY);
				}else
				{
					if(timerCounter.getWidth() < C_Canvas.screenSize.x)
						drawAnchored(aEv, timerCounter,C_Canvas.screenSize.x);
					
					timerCounter.left2= (C_Canvas.screenSize.x-timerCounter.getWidth())/2;
					timerCounter.top2 = 0;
					timerCounter.handleEvent(aEv);
				}
				
			}
		}else{
			
			if(WaterfallLevel.isPortrait())
			{
				// Converts 1.2 sector widths from world units to pixels, using screen width
				// divided by twice the view width. With width 20, a 1080 px screen and view x 60:
				// 24 * 1080 / 120 = 216 px margin, which leaves widthPx = 864.
				int marginLeft = (int) ((getSectorWidth() * 1.2F ) * C_Canvas.screenSize.x/(WorldScreen.getInstance().getViewSize().x * 2.0F));
				int widthPx  = C_Canvas.screenSize.x-marginLeft;
				
				buildProvinceText(font);
				if(provinceText != null)
				{
					provinceText.left2 = ( widthPx - provinceText.getWidth()  )/2 + marginLeft;
					provinceText.top2 = 0 ;
					provinceText.handleEvent(aEv);
				}
				if(timerSource != null )
				{
					if(WaterfallLevel.isPortrait())
					{
						buildTimerText();
					}
					if(timerBar != null)
					{
						// In this layout a group is laid out again only when it is wider than the
						// space right of the margin, which narrows it to widthPx.
						if(timerBar.getWidth() > widthPx){
							drawAnchored(aEv, timerBar, widthPx);
						}
						timerBar.left2 =marginLeft+ (widthPx - timerBar.getWidth()) /2;
						// centred between the province text and 45% of the screen height
						if(provinceText != null){
							timerBar.top2 = provinceText.getHeight() + ((int) (C_Canvas.screenSize.y * 0.45F) - provinceText.getHeight() - timerBar.getHeight() )/2; 
							// Example: screen 1920 gives a band of 864 px; with province height
							// 100 and bar height 80 the bar sits at 100 + (864 - 100 - 80) / 2 =
							// 442. The clamp keeps a bar that is taller than the band from rising
							// into the province text.
							if(timerBar.top2 < provinceText.getHeight())
								timerBar.top2 = provinceText.getHeight();
						}
						else
							timerBar.top2 = 0;
						timerBar.handleEvent(aEv);
					}
				}else if(leftCount > 0 || rightCount > 0)
				{
					
					if(WaterfallLevel.isPortrait())
					{
						buildCounterText();
					}

					if(timerCounter != null)
					{
						if(timerCounter.getWidth() > widthPx)
							drawAnchored(aEv,timerCounter, widthPx);
						timerCounter.left2 =marginLeft+ (widthPx - timerCounter.getWidth()) /2;
						if(provinceText != null){
							// Same centring and clamp as the timer bar, applied to the counter
							// group.
							timerCounter.top2 = provinceText.getHeight() + ( (int) (C_Canvas.screenSize.y * 0.45F) - provinceText.getHeight() - timerCounter.getHeight() )/2;
							if(timerCounter.top2 < provinceText.getHeight())
								timerCounter.top2 = provinceText.getHeight();
						}else{
							timerCounter.top2 = 0;
						}
						timerCounter.handleEvent(aEv);
					}
				}
			}else if((WaterfallLevel.isPortrait() || sectorIndex != 0) && leftLabel != null && rightLabel != null)
			{
				// The fonts are static, so this scale also applies to the measurements below and
				// to every other sector until it is changed again.
				setTextScale(1.5F);
				
				int x1 = ClipCanvas.measureText(boldFontBlue, leftLabel);
				int x2 = ClipCanvas.measureText(boldFontRed, rightLabel);
				// The labels are centred on 1/8 and 7/8 of the viewport width, e.g. 1280 px gives
				// 160 - x1/2 and 1120 - x2/2. They are raised above mid-height by 1.5 *
				// Effect.getSpeed().
				int x1s = (int)( (float)Camera.getViewport()[2]*0.125F-(float)x1*0.5F);
				int y = Camera.getViewport()[3]/2 - (int)(Effect.getSpeed()*1.5F);
				
				ClipCanvas g = aEv.view.screen;
				
				// For type indexes other than 0 and 2 the two labels trade sides: rightLabel is
				// drawn blue on the left and leftLabel red on the right.
				if(WorldScreen.getInstance().getTypeIndex() != 2 && WorldScreen.getInstance().getTypeIndex() != 0 ){
					drawLabel(g,boldFontBlue,rightLabel,x1s,y);
					
					x1s = (int)( (float)Camera.getViewport()[2]*0.875F-(float)x2*0.5F);
					drawLabel(g,boldFontRed,leftLabel,x1s,y);
				}else{
					drawLabel(g,boldFontBlue,leftLabel,x1s,y);
					
					x1s = (int)( (float)Camera.getViewport()[2]*0.875F-(float)x2*0.5F);
					drawLabel(g,boldFontRed,rightLabel,x1s,y);
				}
			}
		}
	}
	
	
	
	/**
	 * Places the name at the sector's projected screen position. The font is chosen by sectorIndex
	 * and given scale 0.45 on the shared static instance.
	 */
	private void drawLabelAt(Element2 aEv,
			float scale, Vec2 offset, Vec3 scnCtr)
	{	
		SimpleFormat font;
		if (sectorIndex==0){
			font = boldFontGray;
			font.scale = 0.45F;
		}
		else
			if (sectorIndex==1){
				font = boldFontRed;
				font.scale = 0.45F;
			}
			else{
				font = boldFontBlue;
				font.scale = 0.45F;
			}
		
		int x2 = ClipCanvas.measureText(font, sectorName);
		// Example: centerX 30, scene centre x 20, offset 5, scale 10 and text width 100 give (30 -
		// 20 + 5) * 10 - 50 = 100. The y value uses a point a quarter of the sector height toward
		// -Z.
		int x = (int)((centerX-scnCtr.x+offset.x)*scale-x2/2);
		int y = (int)((centerY-scnCtr.z+offset.y-sectorHeight*0.25F)*scale);

		// Draws only if some part of the text lies inside the viewport horizontally, y is below
		// the viewport top edge, and y clears Effect.getSpeed().
		if (x<Camera.getViewport()[2] && y<Camera.getViewport()[3] && 
				!(x2+x<=0) && !(y-Effect.getSpeed()<=0)){
			ClipCanvas g = aEv.getView();
			if (g!=null)
				drawLabel(g,font,sectorName,x,y);
		}
	}
	
	/**
	 * Runs only when the bar exists and the state is 1, or the state is 0 while focused. On the
	 * first paint after a data change, the event is switched to ACTION_ALL so the bar is laid out
	 * at 70% of the viewport width, e.g. 700 px on 1000. The event is then switched back to PAINT
	 * so the final handleEvent call paints it.
	 */
	private void drawProgressBar(Element2 aEv,
			int x, int y)
	{
		if (progressBar!=null 
				&& (WorldScreen.getInstance().handleStateChange()==1 || 
					(WorldScreen.getInstance().handleStateChange()==0 && WorldScreen.getInstance().isFocused())))//screen-space
		{
			if (needsRedraw && aEv.type==ActionCodes.ACTION_PAINT)
			{
				aEv.type=ActionCodes.ACTION_ALL;
				progressBar.setHorizontalPixels((int)(Camera.getViewport()[2]*0.7F));
				progressBar.handleEvent(aEv);
				progressBar.left2 = (Camera.getViewport()[2]/2-progressBar.width3/2);
				progressBar.top2 = y + (int)(Effect.getSpeed()*1.35F);

				aEv.type=ActionCodes.ACTION_PAINT;

				needsRedraw=false;
			}
			progressBar.handleEvent(aEv);
		}
	}
	/**
	 * Uses the same trick as drawProgressBar: a paint with needsRedraw set is first run as an
	 * ACTION_ALL layout and then continues as a paint. A real ACTION_ALL event only lays out and
	 * returns without painting.
	 */
	private void drawTimer(Element2 aEv,
			int x, int y)
	{
		boolean newUpdate = false;
		if (needsRedraw && aEv.type==ActionCodes.ACTION_PAINT)
		{
			newUpdate=true;
			aEv.type=ActionCodes.ACTION_ALL;
		}

		if (aEv.type==ActionCodes.ACTION_ALL)
		{
			timerSource.handleEvent(aEv);
			needsRedraw=false;
			
			if (newUpdate){
				aEv.type=ActionCodes.ACTION_PAINT;
			}else{
				return;
			}
		}

		if (aEv.type==ActionCodes.ACTION_PAINT){
			int ox1= aEv.view.screen.getTravelX();//screen-space;
			int oy1= aEv.view.screen.getTravelY();//screen-space;

			// Cancels the canvas's current travel offset so the timer lands at absolute screen
			// coordinates. The finally block puts the offset back even if painting throws.
			aEv.view.screen.translate((float)-ox1,(float)-oy1);//screen-space
			try
			{
				timerSource.left2= (Camera.getViewport()[2]-timerSource.getWidth())/2;
				// The countdown sits one of its own heights below the given y and is centred in
				// the viewport width.
				timerSource.top2=y+ timerSource.getHeight();
				timerSource.handleEvent(aEv);
			}finally
			{
				aEv.view.screen.translate((float)ox1,(float)oy1);//screen-space
			}
		}
	}
	
	/**
	 * Forces a layout of the group at the given pixel width. On a PAINT event the type is switched
	 * to ACTION_ALL and back, so the caller's next handleEvent still paints. Other event types are
	 * ignored.
	 */
	private void drawAnchored(Element2 aEv, PGroup group, int width){
		
		if ((aEv.type==ActionCodes.ACTION_ALL) || (aEv.type == ActionCodes.ACTION_PAINT))
		{
			group.setHorizontalPixels(width);
			
			if(aEv.type == ActionCodes.ACTION_ALL)
			{
				group.handleEvent(aEv);
			}else{
				aEv.type = ActionCodes.ACTION_ALL;
				group.handleEvent(aEv);
				aEv.type = ActionCodes.ACTION_PAINT;
			}
		}
	}
	
	/**
	 * Static and shared by every instance: once another sector builds its province text, this
	 * instance's copy no longer matches and is rebuilt on its next call.
	 */
	private static PGroup lastProvinceCache;
	private void buildProvinceText(SimpleFormat font){
		if(provinceText == null || provinceText != lastProvinceCache)
		{
			// The namespace maps "provc" to a group that holds the sector name in the given font,
			// and it is handed to the fresh template copy inside an Element2 event.
			PropertyMap namespace = new PropertyMap();
			PGroup sectorText = new PGroup();
			sectorText.addTextWithStyle((sectorName), font);
			namespace.put("provc", sectorText);
			try
			{
				// A failed deep copy is printed and logged rather than thrown, and provinceText
				// keeps its earlier value.
				provinceText= (PGroup)PropertyMap.deepCopy(provinceTemplate);
			} catch (Exception e) {
				e.printStackTrace(); ErrorFile.logger.log(e);
			}
			
			
			provinceText.handleEvent(
					new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ST1TMP,namespace));
			
			
			lastProvinceCache = provinceText;
		}
		
		
	}
	/**
	 * One row per sector index, each holding four texture handles in a fixed order: border,
	 * corner, fill ("secpol") and icon ("secicon"). The constructor and setSector read them as
	 * [id][0..3].
	 */
	private static int[][]spriteIds;
	private static Renderable leftIcon, rightIcon, centerIcon;
	/**
	 * Draws the decor sprite twice, on opposite sides, and only when highlighted. Scene type 0
	 * places it along Z at rotations 0 and 180, other scenes along X at 90 and 270. With height 20
	 * and decorHeight 5 the offset is 20 * 1.175 / 2 + 2.5 = 14.25 from the centre.
	 */
	private void renderDecor(AndroidGL20 aGL, Camera camera,DirectionalLight aLight, boolean highlight){
		if(highlight)
		{	
			if(WorldScreen.getInstance().getSceneType() == 0)
			{
				decorSprite.getTransform().setPosition(centerX, 0, centerY - sectorHeight*1.175F*0.5F - decorHeight*0.5F);
				decorSprite.getTransform().setRotation(Axis.Y, 0);
				decorSprite.render(aGL, camera, aLight);
				decorSprite.getTransform().setPosition(centerX, 0, centerY + sectorHeight*1.175F*0.5F + decorHeight*0.5F);
				decorSprite.getTransform().setRotation(Axis.Y, 180);
				decorSprite.render(aGL, camera, aLight);
			}else
			{
				decorSprite.getTransform().setPosition(centerX - sectorWidth*1.175F*0.5F - decorHeight*0.5F, 0, centerY);
				decorSprite.getTransform().setRotation(Axis.Y, 90);
				decorSprite.render(aGL, camera, aLight);
				decorSprite.getTransform().setPosition(centerX + sectorWidth*1.175F*0.5F + decorHeight*0.5F, 0, centerY);
				
				decorSprite.getTransform().setRotation(Axis.Y, 270);
				decorSprite.render(aGL, camera, aLight);
			}
		}
	}
	/**
	 * Landscape only. One shared transform per icon is moved and then rendered, so the order of
	 * setPosition before render matters.
	 */
	private void renderIcons(AndroidGL20 aGL, Camera camera,DirectionalLight aLight, boolean highlight, Vec2 center){
		if(!WaterfallLevel.isPortrait())
		{
			if(WorldScreen.getInstance().getSceneType() == 0)
			{
				if(sectorIndex != 0 ){
					
					// Turns the HUD name block's pixel height into world units along Z. On a 1080
					// px screen with a 40 px line height: 21.6 + 54 + 22 = 97.6 px, ratio about
					// 0.09, and with center.y 15 that gives newY = centerY - 15 + 2.7.
					float tempHeight =   (C_Canvas.screenSize.y*0.02F +  labelHeight*1.35F + 22)   ; 
					float ratio = tempHeight/Camera.getViewport()[3];
					 
					float newY = centerY-center.y + (ratio* center.y*2);
					// Type indexes 0 and 2 put rightIcon on the -X edge and leftIcon on the +X
					// edge; other types do the reverse.
					if(WorldScreen.getInstance().getTypeIndex() == 2 || WorldScreen.getInstance().getTypeIndex() == 0 )	
					{
						rightIcon.getTransform().setPosition(centerX-sectorWidth*0.5F, 0,  newY);
						leftIcon.getTransform().setPosition(centerX+sectorWidth*0.5F, 0, newY);
						
					} else{
						rightIcon.getTransform().setPosition(centerX+sectorWidth*0.5F, 0,   newY);
						leftIcon.getTransform().setPosition(centerX-sectorWidth*0.5F, 0, newY);
					}
					
					leftIcon.getTransform().setScale(0.25F);
					rightIcon.getTransform().setScale(0.25F);
					leftIcon.render(aGL, camera, aLight);
					rightIcon.render(aGL, camera, aLight);
				}
			}else
			{float ratio = (Effect.getSpeed()*1.5F/Camera.getViewport()[3])  *center.y *2;
				
				// The neutral sector draws the single centre icon twice, moving its one transform
				// between the two renders.
				if (sectorIndex==0){
					centerIcon.getTransform().setScale(0.65F);
					centerIcon.getTransform().setPosition(centerX-center.x*0.75F, 0, 
							centerY-sectorWidth*0.45F*0.35F - ratio);
					centerIcon.render(aGL, camera, aLight);
					centerIcon.getTransform().setPosition(centerX+center.x*0.75F, 0,
							centerY-sectorWidth*0.45F*0.35F - ratio);
					centerIcon.render(aGL, camera, aLight);
				} else {
					if(WorldScreen.getInstance().getTypeIndex() == 2 || WorldScreen.getInstance().getTypeIndex() == 0 ){
						rightIcon.getTransform().setPosition(centerX-center.x*0.75F, 0, 
								centerY-sectorWidth*0.45F*0.35F - ratio);
						leftIcon.getTransform().setPosition(centerX+center.x*0.75F, 0,
								centerY-sectorWidth*0.45F*0.35F - ratio);
					}else{
						rightIcon.getTransform().setPosition(centerX+center.x*0.75F, 0, 
								centerY-sectorWidth*0.45F*0.35F - ratio);
						leftIcon.getTransform().setPosition(centerX-center.x*0.75F, 0,
								centerY-sectorWidth*0.45F*0.35F - ratio);
					}
					
					
					leftIcon.getTransform().setScale(0.65F);
					rightIcon.getTransform().setScale(0.65F);
					leftIcon.render(aGL, camera, aLight);
					rightIcon.render(aGL, camera, aLight);
				}
			}
			
		}
	}
	/**
	 * Per-instance wrappers around the shared meshes: ringTop uses the border strips, ringBottom
	 * the corners, fillRing the fill quad and iconRing the icon quad.
	 */
	private Renderable ringBottom, ringTop, fillRing, iconRing;
	/**
	 * The three static fonts differ only in the colour value passed here. Their scale field is
	 * changed at run time by setTextScale and drawLabelAt.
	 */
	public static final SimpleFormat boldFontRed;
	static{
		boldFontRed = new SimpleFormat("bold.otf", true, false, false, false, 0xD10000, 1, (byte)0, (byte)0);
		boldFontRed.marginLeft=0;
		boldFontRed.marginRight=0;
		boldFontRed.indent=0xFFFFFF;
		boldFontRed.borderType=BorderStyle.NORMAL;
		boldFontRed.borderWidth=1;
		boldFontRed.indent=0xFFFFFF;
	}
	public static final SimpleFormat boldFontBlue;
	static{
		boldFontBlue = new SimpleFormat("bold.otf", true, false, false, false, 0x164BBF, 1, (byte)0, (byte)0);
		boldFontBlue.marginLeft=0;
		boldFontBlue.marginRight=0;
		boldFontBlue.indent=0xFFFFFF;
		boldFontBlue.borderType=BorderStyle.NORMAL;
		boldFontBlue.borderWidth=1;
		boldFontBlue.indent=0xFFFFFF;
	}
	public static final SimpleFormat boldFontGray;
	static{
		boldFontGray = new SimpleFormat("bold.otf", true, false, false, false, 0x7B7B7B, 1, (byte)0, (byte)0);
		boldFontGray.marginLeft=0;
		boldFontGray.marginRight=0;
		boldFontGray.indent=0xFFFFFF;
		boldFontGray.borderType=BorderStyle.NORMAL;
		boldFontGray.borderWidth=1;
		boldFontGray.indent=0xFFFFFF;
	}
	
	/**
	 * Built by the first constructor at the sizes current then, and reused by every later
	 * instance.
	 */
	private static QuadMesh decorSprite, iconSprite, fillSprite;
	
	private static PGroup  lastTimerCache;
	/**
	 * Computed once when the class loads, from the gray font at its scale at that time.
	 */
	public static final float labelHeight = ClipCanvas.getLineHeight(boldFontGray);
	private static ModelGroup cornerRing, borderRing;

	/**
	 * Set once loadSizeConfig receives a non-null list; nothing here resets it.
	 */
	private static boolean sizeKnown=false;

	/**
	 * Registers four compressed textures for each of the three rows. It does this only while the
	 * array is null, so repeated calls do nothing.
	 */
	private static void initSpriteIds(){
		if (spriteIds == null){
			
			spriteIds = new int[3][];
			for(int i = 0; i < spriteIds.length;i++)
			{
				if(spriteIds[i] == null)
				{
					spriteIds[i] = new int[]{
						AppContext.getTextures().addMaterial(new CompressedTexture("border"+i,true, 7 ).enableAssets() ),
						AppContext.getTextures().addMaterial(new CompressedTexture("bordercorner"+i,true, 7 ).enableAssets() ),
						AppContext.getTextures().addMaterial(new CompressedTexture("secpol"+i,true, 10).enableAssets() ),
						AppContext.getTextures().addMaterial(new CompressedTexture("secicon"+i,true, 9).enableAssets() )
					};
				}
			}
		}
	}
	private static int sectorWidth=20, sectorHeight=20;
	//--------------------------------//
	public static void loadSizeConfig(ValueList aValueList){

		// A null list leaves the sizes and sizeKnown as they were. Width is read from index 0 and
		// height from index 1.
		if(aValueList != null)
		{
			sectorWidth = aValueList.getInteger(0);
			sectorHeight = aValueList.getInteger(1);
			Log.v("", "got sector size "+sectorWidth+", "+sectorHeight);
			sizeKnown=true;
		}	

	}
	/**
	 * -1 means the war icon texture is not registered yet. setSector or setTimerCounts registers
	 * it on first need, and all instances then share the handle.
	 */
	private static int warIconId;
	static{
		warIconId=-1;
	}
	
	/**
	 * Taken from the static sizes at construction, e.g. 20 gives height 5 and width 22. The shared
	 * decorSprite uses the values of the instance that created it.
	 */
	private float decorHeight = sectorHeight*0.25F,
			decorWidth =  sectorWidth*1.1F;
	/**
	 * Lazily registers all textures on first access.
	 */
	public static int[][] getSpriteIds(){
		if (spriteIds==null)
			initSpriteIds();
		return spriteIds;
	}
	public static boolean isSizeKnown(){
		return sizeKnown;
	}
	/**
	 * World X and Z of the sector centre, written by setTransform and updatePosition.
	 */
	private float centerX, centerY;
	/**
	 * aRatio is a percentage. Clearing timerSource hands the overlay from the countdown to the
	 * progress bar or counters. A neutral sector with no counts drops the bar and both labels and
	 * returns without marking a redraw.
	 */
	public void setProgress(float aRatio)
	{
		timerSource=null;
		if((sectorIndex == 0 && (leftCount <= 0 && rightCount <= 0)))
		{
			progressBar = null;
			leftLabel=null;
			rightLabel=null;
		}else{
			if(sectorIndex == 2)
			{
				
				// For index 2 at 30: the labels read 30% and 70% and the fill is 0.3. Index 1 at
				// 30 gives right 30%, left 70% and fill 0.7. The int cast truncates, so 33.7 gives
				// 33% and 67%.
				int leftProgress = (int)aRatio, rightProgress = 100 - (int)aRatio;
				if(progressBar == null )
					progressBar = new ProgressBarSplit(true,aRatio/100F);
				else
					progressBar.ratio=aRatio/100F;
				
				leftLabel = leftProgress + "%";
				rightLabel = rightProgress + "%";
				
			}else if(sectorIndex == 1)
			{
				int rightProgress = (int)aRatio, leftProgress = 100 - (int)aRatio;
				if(progressBar == null )
					progressBar = new ProgressBarSplit(true,1F - aRatio/100F);
				else
					progressBar.ratio=1F - aRatio/100F;
				rightLabel = rightProgress + "%";
				leftLabel = leftProgress + "%";
			}else if(WaterfallLevel.isPortrait())
			{
				if(progressBar == null )
					progressBar = new ProgressBarSplit(true,aRatio/100F);
				else
					progressBar.ratio=aRatio/100F;
			}
			
			// Type 1 swaps sides, so the fill is inverted. This applies only when one of the
			// branches above has set progressBar.
			if(progressBar != null && WorldScreen.getInstance().getTypeIndex() == 1)
			{
				// Example: index 2 at 30 first sets 0.3, and type 1 turns it into 0.7.
				progressBar.ratio = 1F - progressBar.ratio;
				progressBar.reversed = false;
			}
			
			// Marks the layout stale and drops the template copies so the next overlay pass
			// rebuilds them around the new bar.
			needsRedraw=true;
			resetTimer();
		}
	}
	/**
	 * Exact match on the grid coordinates given at construction.
	 */
	public boolean isAt(int x, int y){
		return gridX==x && gridY==y;
	}
	public int getType(){
		return sectorType;
	}

	/**
	 * Re-targets this renderer to another sector index. It recomputes the centre from the grid and
	 * the current origin, registers that row's textures if missing, and re-textures the rings. For
	 * index 0 without counts, iconRing keeps whatever texture it had before.
	 */
	public void setSector(int id, int type){
		
		this.sectorIndex = id;
		sectorType=type;
		
		updatePosition();
		
		if(spriteIds[sectorIndex] == null)
		{
			spriteIds[sectorIndex] = new int[]{
					AppContext.getTextures().addMaterial(new CompressedTexture("border"+sectorIndex,true, 7 ).enableAssets() ),
					AppContext.getTextures().addMaterial(new CompressedTexture("bordercorner"+sectorIndex,true, 7 ).enableAssets() ),
					AppContext.getTextures().addMaterial(new CompressedTexture("secpol"+sectorIndex,true, 10).enableAssets() ),
					AppContext.getTextures().addMaterial(new CompressedTexture("secicon"+sectorIndex,true, 9).enableAssets() )
				};
		}
		
		ringTop.getMaterial().setTextureHandle(spriteIds[id][0]);
		ringBottom.getMaterial().setTextureHandle(spriteIds[id][1]);
		fillRing.getMaterial().setTextureHandle(spriteIds[id][2]);
		if(sectorIndex == 0)
			{
				if(leftCount > 0 || rightCount > 0)
				{
					if(warIconId == -1)
						warIconId = AppContext.getTextures()
							.addMaterial(new CompressedTexture("seciconwar",true,9).enableAssets());
					iconRing.getMaterial().setTextureHandle(warIconId);
				}
			}else {
				iconRing.getMaterial().setTextureHandle(spriteIds[id][3]);
			}

	}


	public int getSectorIndex() {
		return sectorIndex;
	}

	/**
	 * Shader ids looked up by name once per instance; renderSector assigns them as material
	 * shaders.
	 */
	private int etcAlphaColor = AppContext.getShaders().getShaderId("etcalpha");

	private int etcFaColor = AppContext.getShaders().getShaderId("etcfa");

	private int etcFafColor = AppContext.getShaders().getShaderId("etcfaf");



	public static int getSectorWidth() {
		return sectorWidth;
	}

	public static int getSectorHeight() {
		return sectorHeight;
	}
	
	/**
	 * Loads every registered handle again without changing the handles, so existing materials keep
	 * working.
	 */
	public static void reloadTextures()
	{
		if(spriteIds == null) return;
		for(int i = 0; i < spriteIds.length;i++)
		{
			if(spriteIds[i] == null) continue;
			for(int j = 0; j < spriteIds[i].length;j++)
			{
				AppContext.getTextures().loadMaterial(spriteIds[i][j]);
			}
		}
		
	}

	/**
	 * Clearing these makes buildCounterText and buildTimerText build fresh template copies on
	 * their next call.
	 */
	private void resetTimer() {
		timerCounter = null;
		timerBar = null;
		
	}
	private PGroup timerCounter, timerBar, provinceText;
	/**
	 * Fills the timer template with "prcn1", "progr", "prcn2" and "timer". Type 1 swaps the fonts
	 * and the label texts, but prcn1 always shows leftCount. Example: counts 3 and 5 under type 1
	 * give leftLabel "5", rightLabel "3", and prcn1 "3" in red.
	 */
	private void buildCounterText(){
		
		if(timerCounter  == null || timerCounter != lastTimerCache)
		{
			PropertyMap namespace = new PropertyMap();
			
			boolean verticalFlip1 = WorldScreen.getInstance().getTypeIndex() == 1;
			leftLabel = "" + (verticalFlip1 ? rightCount : leftCount );
			rightLabel = "" + (verticalFlip1 ? leftCount : rightCount);
			
			PGroup prcn1 = new PGroup();
			prcn1.addTextWithStyle("" + leftCount, verticalFlip1 ? boldFontRed : boldFontBlue );
			prcn1.setBounds(0,0,0,0);
			namespace.put("prcn1", prcn1);
			PGroup progr = new PGroup();
			progr.addChild(progressBar);
			
			
			namespace.put("progr", progr);
			
			PGroup prcn2 = new PGroup();
			prcn2.addTextWithStyle("" + rightCount, verticalFlip1 ? boldFontBlue : boldFontRed );
			prcn2.setBounds(0,0,0,0);
			namespace.put("prcn2", prcn2);
			
			
			PGroup timeLabel = new PGroup();
			// The countdown built by setTimerCounts, distinct from timerSource.
			timeLabel.addChild(rightTimerSource );
			namespace.put("timer", timeLabel);
			
			try
			{
				timerCounter = (PGroup)PropertyMap.deepCopy(timerTemplate);
			} catch (Exception e) {
				e.printStackTrace(); ErrorFile.logger.log(e);
			}
			
			
			timerCounter.handleEvent(
					new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ST1TMP,namespace));
			lastTimerCache = timerCounter;

		}		
	}
	private static PGroup lastTimerRefCache;
	/**
	 * Builds the bar template around timerSource under the name "timer". Unlike the other
	 * builders, the namespace event here is sent inside the try, so its failure is logged as well.
	 */
	private void buildTimerText(){
		
		if(timerBar  == null || lastTimerRefCache != timerBar)
		{
			PropertyMap namespace = new PropertyMap();
			PGroup timeLabel = new PGroup();
			timeLabel.addChild(timerSource );
			namespace.put("timer", timeLabel);
			
			try
			{
				timerBar = (PGroup)PropertyMap.deepCopy(barTemplate);
				timerBar.handleEvent(
						new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ST1TMP,namespace));


			} catch (Exception e) {
				e.printStackTrace(); ErrorFile.logger.log(e);
			}
			
			
			
			lastTimerRefCache = timerBar;

		}		
	}

	/**
	 * Starts a new countdown in the font of the sector's index (1 red, 2 blue, otherwise gray).
	 * drawOverlay then prefers it over the counters.
	 */
	public void setTimer(long l) {
		
		timerSource= new Countdown(l);
		if(sectorIndex == 1)
			timerSource.container = boldFontRed;
		else if (sectorIndex==2)
			timerSource.container = boldFontBlue;
		else 
			timerSource.container = boldFontGray;
		needsRedraw=true;
		resetTimer();
	}
	
	private long timerValue;
	private int leftCount, rightCount;
	private Countdown rightTimerSource;
	
	/**
	 * A negative time is clamped to 0 for the countdown only. The war icon test uses the raw
	 * argument, e.g. time -5 with both counts 0 leaves the icon as it was.
	 */
	public void setTimerCounts(long time, int prcnt1, int prcnt2) {
		this.timerValue = time;
		if(timerValue < 0)
			timerValue = 0;
		
		rightTimerSource = new Countdown(timerValue);
		
		this.leftCount = prcnt1;
		this.rightCount = prcnt2;
		
		if(time > 0 || prcnt1 > 0 || prcnt2 > 0 )
		{
			if(warIconId == -1)
				warIconId = AppContext.getTextures()
					.addMaterial(new CompressedTexture("seciconwar",true,9).enableAssets());
			iconRing.getMaterial().setTextureHandle(warIconId);
		}
		resetTimer();
	}
	
	/**
	 * -1 until the constructor sets it.
	 */
	private int sectorType = -1;
	private Vec3 worldPos;
	
	private ProgressBarSplit progressBar;
	
	private Countdown timerSource;
	/**
	 * Starts true so the first paint lays the overlay out.
	 */
	private boolean needsRedraw = true;
	/**
	 * Skipped during transitions and when the centre has drifted more than one sector size from
	 * its grid position relative to the origin. Only paint, all and MCLICK events on a named,
	 * unfocused screen go on: state 2 draws the projected name and state 1 the HUD overlay.
	 */
	public void drawSector(Element2 aEv, float scale, Vec2 center, Vec3 scnCtr, float cullLen)
	{
		if (WorldScreen.getInstance().isTransitioning())
			return;
		if (!(Math.abs(centerX-(gridX-WorldScreen.getInstance().getOrigin().x)) > sectorWidth ||
			Math.abs(centerY-(gridY-WorldScreen.getInstance().getOrigin().y)) > sectorHeight))
		{
			if(((aEv.type==ActionCodes.ACTION_PAINT || aEv.type==ActionCodes.ACTION_ALL)  || 
				aEv.type==ActionCodes.ACTION_MCLICK) && 
				sectorName!=null &&
				!WorldScreen.getInstance().isFocused())
			{
				
				if(WorldScreen.getInstance().handleStateChange() == 2)
				{
					drawLabelAt(aEv,scale,center,scnCtr);
				}else if (WorldScreen.getInstance().handleStateChange()==1)
				{
					
					drawOverlay(aEv);
				}
			}
		}
	}
	
	/**
	 * Draws only when the camera hit test and the same drift check pass. Alpha blending is
	 * switched on for the parts and the GL_ONE source factor is restored at the end. State 0 draws
	 * the rings, state 1 the highlight, fill and icons, and state 2 the fill and icon. Any other
	 * state draws nothing.
	 */
	public void renderSector(AndroidGL20 aGL, Camera camera,
			DirectionalLight aLight, Vec2 center, boolean highlight){

		if (hitArea.containsPointOffset(camera,center) &&
				!(Math.abs(centerX-(gridX-WorldScreen.getInstance().getOrigin().x)) > sectorWidth ||
				Math.abs(centerY-(gridY-WorldScreen.getInstance().getOrigin().y)) > sectorHeight)){
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			
			switch(WorldScreen.getInstance().handleStateChange())
			{
				case 0:
					ringTop.render(aGL, camera, aLight);
					ringBottom.render(aGL, camera, aLight);
					if(WorldScreen.getInstance().isFocused())
					{
						if(highlight)
							fillRing.getTransform().setScale(1.2F );
						else 
							fillRing.getTransform().setScale(1f);
						
						decorSprite.getMaterial().shaderId = etcFafColor;
						renderDecor(aGL, camera, aLight, highlight);
						
						fillRing.getMaterial().shaderId = etcFafColor;
						fillRing.render(aGL, camera, aLight);
					}
					break;
				case 1:
					if(WorldScreen.getInstance().isFocused())
					{
						if(WorldScreen.getInstance().getFocusMode()==0)
						{
							if(highlight)
							{
								decorSprite.getMaterial().shaderId = etcFafColor;
								renderDecor(aGL, camera, aLight, highlight);

								setIconAlpha(etcFafColor);
								renderIcons(aGL, camera, aLight, highlight, center);

								// Scale shrinks as the light brightens: intensity 1 gives 1.0 and
								// intensity 0 gives 1.2.
								fillRing.getTransform().setScale(1.2F-aLight.intensity*0.2F);

								fillRing.getMaterial().shaderId = etcAlphaColor;

							}else 
							{	
								fillRing.getTransform().setScale(1F);
								fillRing.getMaterial().shaderId = etcFaColor;
							}
							fillRing.render(aGL, camera, aLight);

							iconRing.getMaterial().shaderId = etcFaColor;
							iconRing.render(aGL, camera, aLight);
						}else
						{
							if(highlight)
							{

								decorSprite.getMaterial().shaderId = etcFafColor;
								renderDecor(aGL, camera, aLight, highlight);

								setIconAlpha(etcFafColor);
								renderIcons(aGL, camera, aLight, highlight, center);

								fillRing.getTransform().setScale(1.2F-aLight.intensity*0.2F);
								fillRing.getMaterial().shaderId = etcFafColor;

								fillRing.render(aGL, camera, aLight);

							}else{
								ringTop.render(aGL,camera,aLight);
								ringBottom.render(aGL,camera,aLight);
							}
						}
					}else if(!WorldScreen.getInstance().isTransitioning()){
						decorSprite.getMaterial().shaderId = etcAlphaColor;
						renderDecor(aGL, camera, aLight, highlight);

						// Grows the fill to at least 1.2 and never shrinks it here.
						if(fillRing.getTransform().getScale(Axis.X) < 1.2f)
						{
							fillRing.getTransform().setScale(1.2F);
						}
						fillRing.getMaterial().shaderId = etcAlphaColor;
						fillRing.render(aGL, camera, aLight);
						setIconAlpha(etcAlphaColor);
						renderIcons(aGL, camera, aLight, highlight, center);
						
						
					}else
					{
						// fades and scales the fill by the camera target's distance from the sector
						float alpha = Vec3.distance(Vec3.difference(camera.target,WorldScreen.getInstance().getCameraOffset()), worldPos);
						// Example: distance 5 with width 20 gives alpha 0.75 and scale 1.1. A
						// distance of one width or more gives alpha at or below 0 and scale at or
						// below 0.8. The light's intensity is borrowed for this one render and
						// then restored.
						alpha = 1f - alpha/getSectorWidth();
						float al3 =  aLight.intensity;
						aLight.intensity = alpha;
						fillRing.getTransform().setScale(0.8F+0.4F*alpha);
						
						fillRing.getMaterial().shaderId = etcFaColor;
						fillRing.render(aGL, camera, aLight);
						aLight.intensity = al3;
					}
					break;
				case 2:
					if(WorldScreen.getInstance().isFocused())
					{
						decorSprite.getMaterial().shaderId = etcFafColor;
						renderDecor(aGL, camera, aLight, highlight);
						
						
						if(highlight)
						{
							// Intensity 0.5 gives scale 1.1.
							fillRing.getTransform().setScale(1F + (1f-aLight.intensity)*0.2F );
							iconRing.getMaterial().shaderId = etcAlphaColor;
						}
						else 
						{
							fillRing.getTransform().setScale(1f);
							fillRing.getMaterial().shaderId = etcFaColor;
						}
						
						fillRing.render(aGL, camera, aLight);
						iconRing.getMaterial().shaderId = etcFaColor;
						iconRing.render(aGL, camera, aLight);	
					}else{
						
						if(fillRing.getTransform().getScale(Axis.X)!=1f){
							fillRing.getTransform().setScale(1f);
						}
						
						fillRing.getMaterial().shaderId = etcAlphaColor;
						fillRing.render(aGL, camera, aLight);
						iconRing.getMaterial().shaderId = etcAlphaColor;
						iconRing.render(aGL, camera, aLight);	
					}
					break;
				default:
					break;
			}
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
	



	/**
	 * Fixed at 1, so the border width comes out as 0.25 world units.
	 */
	private float scale = 1.0F;
	private String sectorName=null;
	/**
	 * -20 until the constructor supplies grid coordinates.
	 */
	private int gridX=-20, gridY=-20, sectorIndex;
	public int getGridX(){ return gridX; }
	public int getGridY(){ return gridY; }
	/**
	 * Rectangle of the sector size around the centre, used by the render hit tests; updatePosition
	 * moves it.
	 */
	private RectCullVolume hitArea;

	
	/**
	 * initSpriteIds must run before any spriteIds[id] access. Shared meshes are created only while
	 * null, and the per-instance renderables must exist before the closing setTransform call,
	 * which writes to them.
	 */
	public SectorRenderer(int id, int xx, int yy, String aName, Transform aPos, int type)
	{
		sectorType=type;
		initSpriteIds();
		
		sectorName = aName;
		float aScale=scale;
		float borderWidth = aScale/4;
		
		this.sectorIndex = id;
		
		if (borderRing==null)
		{
			// Each border strip spans its side less both corners, and is scaled slightly under
			// that so neighbouring strips don't overlap. The width strip is placed on the Z sides
			// and the height strip on the X sides, each rotated to face its side.
			GridMesh borderSprite = new GridMesh(
					aScale*(sectorWidth-2.0F*borderWidth)*0.99835F,
					borderWidth,
					sectorWidth*2, 1, sectorWidth*2, 1,
					null,
					true,  false, true);
			GridMesh borderSide = new GridMesh(
					aScale*(sectorHeight-2.0F*borderWidth)*0.99835F,
					borderWidth,
					sectorHeight*2, 1, sectorHeight*2, 1,
					null,
					true,  false, true);
			
			borderRing = new ModelGroup(spriteIds[id][0]);
			
			// Each strip is inset from the edge by 0.6 border widths, e.g. height 20 gives z = 10
			// - 0.15 = 9.85.
			borderRing.addModelTransformed(borderSprite,new PointRotationY(0,0,sectorHeight/2.0F-0.6F*borderWidth,180));
			borderRing.addModelTransformed(borderSprite,new PointRotationY(0,0,-sectorHeight/2.0F+0.6F*borderWidth,0));
			borderRing.addModelTransformed(borderSide,new PointRotationY(sectorWidth/2.0F-0.6F*borderWidth,0,0,270));
			borderRing.addModelTransformed(borderSide,new PointRotationY(-sectorWidth/2.0F+0.6F*borderWidth,0,0,90));
			borderRing.flushBuffers();
		}
		
		// One corner quad is placed at each of the four corners with the same inset. They are
		// rotated 0, 90, 270 and 180 so each one faces its own corner.
		if (cornerRing==null){
			QuadMesh cornerSprite = 
					new QuadMesh(
					(borderWidth),borderWidth,
					1,1,null,false,true);
			cornerRing = new ModelGroup(spriteIds[id][1]);
			cornerRing.addModelTransformed(cornerSprite, new PointRotationY(-sectorWidth/2.0F + 0.6F*borderWidth,
					0f, sectorHeight/2.0F - 0.6F*borderWidth, 0));
			
			cornerRing.addModelTransformed(cornerSprite, new PointRotationY(sectorWidth/2.0F - 0.6F*borderWidth,
					0f, sectorHeight/2.0F - 0.6F*borderWidth, 90));
			cornerRing.addModelTransformed(cornerSprite, new PointRotationY(-sectorWidth/2.0F + 0.6F*borderWidth,
					0f, -sectorHeight/2.0F + 0.6F*borderWidth, 270));
			cornerRing.addModelTransformed(cornerSprite, new PointRotationY(sectorWidth/2.0F - 0.6F*borderWidth,
					0f, -sectorHeight/2.0F + 0.6F*borderWidth, 180));	
			cornerRing.flushBuffers();
		}
		

		ringTop = new Renderable(borderRing, true);
		ringBottom = new Renderable(cornerRing, true);
		ringBottom.getMaterial().setTextureHandle(spriteIds[id][1]);
		ringTop.getMaterial().setTextureHandle(spriteIds[id][0]);

		ringTop.getFlags().depthTestEnabled=false;
		ringBottom.getFlags().depthTestEnabled=false;
		ringBottom.getMaterial().setTextureByName("etcfa");
		ringTop.getMaterial().setTextureByName("etcfa");

		// The hit rectangle uses the transform's X and Z and the full sector size.
		hitArea = new RectCullVolume(
		        aPos.getPosition(Axis.X),
		        aPos.getPosition(Axis.Z),
		        sectorWidth, sectorHeight);





		if (fillSprite==null){
			fillSprite = new QuadMesh(
					sectorWidth, sectorHeight,
					1,1,null,false, true);
		}

		fillRing = new Renderable(fillSprite, true);
		fillRing.getFlags().depthTestEnabled = false;

		fillRing.getMaterial().setTextureHandle(spriteIds[id][2]);

		if (iconSprite==null){
			iconSprite = new QuadMesh(
					sectorWidth*0.45F, sectorHeight*0.45F,
					1,1,null,false, true);
		}

		iconRing = new Renderable(iconSprite, true);
		iconRing.getFlags().depthTestEnabled = false;
		iconRing.getMaterial().setTextureHandle(spriteIds[id][3]);

		// The side icons take the icon textures of rows 1, 2 and 0, and are created once for all
		// instances.
		if (leftIcon==null){
			leftIcon = new Renderable(iconSprite, true);
			leftIcon.getFlags().depthTestEnabled = false;
			leftIcon.getMaterial().setTextureHandle(spriteIds[1][3]);
			leftIcon.setTransform(new PointRotationY());
		}
		if (rightIcon==null){
			rightIcon = new Renderable(iconSprite, true);
			rightIcon.getFlags().depthTestEnabled = false;
			rightIcon.getMaterial().setTextureHandle(spriteIds[2][3]);
			rightIcon.setTransform(new PointRotationY());
		}
		if (centerIcon==null){
			centerIcon = new Renderable(iconSprite, true);
			centerIcon.getFlags().depthTestEnabled = false;
			centerIcon.getMaterial().setTextureHandle(spriteIds[0][3]);
			centerIcon.setTransform(new PointRotationY());
		}
		gridX = xx;
		gridY = yy;
		if (decorSprite==null){
			decorSprite =
					new QuadMesh(decorWidth, decorHeight,
							1,1,null,false, true);
			decorSprite.getFlags().depthTestEnabled=false;
			decorSprite.getMaterial().setTexture(new CompressedTexture("secdecor", true, 11).enableAssets());
			decorSprite.setTransform(new PointRotationY(0,0,0,0));
		}
		// Must run last, because it sets the transforms on ringTop, ringBottom, fillRing and
		// iconRing.
		setTransform(aPos);
	}
	@Override
	public void attach(Motion aAnimation) {
	}

	@Override
	public void attach(CullVolume aCullVol) {
	}

	@Override
	@Deprecated
	public void render(AndroidGL20 aGL, Camera camera, Light aLight) 
	{
		// Draws only the border and corner rings with alpha blending, and only while the camera is
		// inside the hit rectangle.
		if (hitArea.containsPoint(camera)){
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			ringTop.render(aGL, camera, aLight);
			ringBottom.render(aGL, camera, aLight);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
	}

	/**
	 * Both rings receive the given transform object itself, while the fill and icon get
	 * PointRotationY objects built from it. The icon is moved along +Z by 0.2025 sector heights,
	 * e.g. 4.05 for height 20.
	 */
	@Override
	public void setTransform(Transform aTm) {
		centerX = aTm.getPosition(Axis.X);
		centerY = aTm.getPosition(Axis.Z);
		
		worldPos = new Vec3(centerX, 0F, centerY);
		
		ringBottom.setTransform(aTm);
		
		ringTop.setTransform(aTm);
		
		fillRing.setTransform(new PointRotationY(aTm));
		
		PointRotationY rotTr =new PointRotationY(aTm);
		rotTr.translate(Axis.Z, sectorHeight*0.45F*0.45F);
		
		iconRing.setTransform(rotTr);
	}

	@Override
	public MeshRenderer getFlags() { return null;}

	@Override
	public RenderState getMaterial() {
		return null;
	}

	/**
	 * Only the two ring renderables are updated.
	 */
	@Override
	public void update() {
		ringTop.update();
		ringBottom.update();
	}

	@Override
	public Transform getTransform() {
		return null;
	}
	
	public float getX(){
		return centerX;
	}
	public float getY(){
		return centerY;
	}
	
	/**
	 * Example: grid x 40, origin 10, width 20, zoom 4 gives 40 - 10 + 10 - 2 = 38. sectorWidth / 2
	 * is integer division, so width 21 adds 10.
	 */
	private void updatePosition() {
		centerX = gridX-WorldScreen.getInstance().getOrigin().x + sectorWidth/2 - WorldScreen.getInstance().zoomLevel/2F;
		centerY = gridY-WorldScreen.getInstance().getOrigin().y + sectorHeight/2 - WorldScreen.getInstance().zoomLevel/2f;
		
		hitArea.setPosition(centerX, centerY);
		
		ringBottom.getTransform().setPosition(centerX, 0f, centerY);
		fillRing.getTransform().setPosition(centerX, 0f, centerY);
		
		PointRotationY rotTr =new PointRotationY(centerX, 0f, centerY, 0f);
		rotTr.translate(Axis.Z, sectorHeight*0.45F*0.45F);
		
		iconRing.setTransform(rotTr);
	}

	/**
	 * Index 0 gets gray, 1 gets red and any other index gets blue.
	 */
	private SimpleFormat pickFontForType() {
		SimpleFormat font;
		if(sectorIndex == 0)
			font = boldFontGray;
		else if(sectorIndex == 1)
			font = boldFontRed;
		else
		{
			font = boldFontBlue;
		}
		return font;
	}

	/**
	 * Sets the shared scale by scene and orientation: scene 0 uses 1.0 in portrait and 1.35 in
	 * landscape; other scenes use 0.85 in portrait and 1.5 in landscape. In that last case it
	 * returns null, since that path picks its fonts itself.
	 */
	private SimpleFormat prepareFont() {
		SimpleFormat font;
		if(WorldScreen.getInstance().getSceneType() == 0)
		{
			if(WaterfallLevel.isPortrait())
			{	
				setTextScale(1.0F);
				font = pickFontForType();
			}else{
				setTextScale(1.35F);
				font = pickFontForType();
			}
		}else
		{
			if(WaterfallLevel.isPortrait())
			{
				setTextScale(0.85F);
				font = pickFontForType();
			
			}else
			{
				setTextScale(1.5F);
				font = null;
			}
		}
		return font;
	}
	/**
	 * Changes the static fonts, so every sector's text is affected.
	 */
	private void setTextScale(float f){
		boldFontGray.scale = f;
		boldFontRed.scale = f;
		boldFontBlue.scale = f;
	}
	
	/**
	 * Filled with percent strings by setProgress or with count strings by buildCounterText. The
	 * landscape overlay draws them only when both are non-null.
	 */
	private String leftLabel=null;
	private String rightLabel=null;
	
	public String getName(){
		return sectorName;
	}
}
