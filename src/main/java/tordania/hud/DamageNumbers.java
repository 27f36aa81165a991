/*
 * Collects damage popups as FadingText entries built from a value and a transform's X and Z
 * position, and draws them in the order they were added whenever render is called. addDamage(int)
 * anchors at the owner hunter's renderer transform, offset by -0.5 in Z, and uses the normal font.
 * addDamage(int, boolean) anchors at the target's transform and uses the crit font when the flag
 * is true. Both fonts get the same margins, border and 0.6 scale in the constructor.
 */
package tordania.hud;

import java.util.ArrayList;
import java.util.List;

import app.format.BorderStyle;
import app.format.SimpleFormat;
import app.expr.eval.ClipCanvas;
import tordania.core.Log2;
import tordania.math.Axis;
import tordania.transform.Transform;

/**
 * Floating damage numbers shown over the hunter and its target.
 */
public class DamageNumbers {
	public final SimpleFormat critFont = new SimpleFormat("bold.otf",false, false, false, false, 0xD10000,1, (byte) 0, (byte) 0);
	public final SimpleFormat normalFont;
	private List popups;
	private Hunter owner;
	private HuntDragon target;
	
	public DamageNumbers(Hunter owner, HuntDragon target){
		this.critFont.indent = 0;
		this.critFont.marginLeft = 2;
		this.critFont.marginRight = 2;
		this.critFont.borderType = BorderStyle.NORMAL;
		this.critFont.scale = 0.6f;
		normalFont = new SimpleFormat("bold.otf",false, false, false, false, 0xDDDD00,1, (byte) 0, (byte) 0);
		this.normalFont.indent = 0;
		this.normalFont.marginLeft = 2;
		this.normalFont.marginRight = 2;
		this.normalFont.borderType = BorderStyle.NORMAL;
		this.normalFont.scale = 0.6f;
		
		this.popups = new ArrayList();
		this.owner = owner;
		this.target = target;
	}
	
	/**
	 * Builds the label text so that a positive value gets a leading minus: 25 becomes "-25", 0
	 * stays "0" and -5 stays "-5". The last flag selects critFont when true and normalFont
	 * otherwise, and height is y minus 0.5.
	 */
	private void addDamageAt(int value,Transform transform, float left,float top,boolean left2, boolean normal)
	{
		//Make value a string here
		float x = left + transform.getPosition(Axis.X), y= top + transform.getPosition(Axis.Z) ;
		float height = y - 0.5f;
		String expString = "";
		if( value > 0 )
			expString += "-";
		expString += value;
		FadingText t = new FadingText(expString,x, x, y, height, left2, normal? this.critFont : this.normalFont);
		Log2.log(getClass(), "add damage "+value +" "+ x+" "+y );
		this.popups.add(t);
	}

	public void addDamage(int value)
	{
		addDamageAt(value, this.owner.getRenderer().getTransform(), 0, -0.5f, false, false);
	}
	
	public void addDamage(int value, boolean crit)
	{
		addDamageAt(value, this.target.getTransform(), 0, 0f, true, crit);
	}
	
	public void render(ClipCanvas canvas,float l,float t,float zoom)
	{
		if( !this.popups.isEmpty() )
		{
			for(int i=0;i < popups.size();i++){
				FadingText text = (FadingText) popups.get(i);
				text.draw(canvas,l,t,zoom);
			}	
		}
		
	}
}
