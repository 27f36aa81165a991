/*
 * Abstract window base on NamedWidget using the PRESET_1 style; it adds a skin size rule, reports
 * its name code as kind, and sets itself as a request's parent.
 */
package app.view;

import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.layout.SizeRule;
import app.serial.NamedWidget;

/**
 * Widget class (window)
 *
 */
public abstract class WidgetBase extends NamedWidget {
	public SizeRule skin;
	
	public WidgetBase(){
		super(StandardFormat.PRESET_1);
	}
	
	public int getKind(){
		return this.nameCode;
	}

	public void attach(Element2 request){
		request.parent = this;
	}
	
	@Override
	public void handleEvent(Element2 request){
		super.handleEvent(request);
	}
	
}
