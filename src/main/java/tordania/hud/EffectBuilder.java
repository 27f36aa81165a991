package tordania.hud;

import Platform.Browser.C_Canvas;
import app.expr.eval.PropertyMap;
import app.expr.eval.ValueList;
import app.proto.ChannelSet;
import app.ui.widget.ToggleWidget;
import errorlog.ErrorFile;

// / <summary>
// / Builds labelled widget copies that carry a message
// / </summary>
class EffectBuilder {
	// / <summary>property name shown as the label</summary>
	private String effectName;
	// _____ message data
	private int kind;
	private int level;
	private ValueList points;

	public EffectBuilder(String pname, int pkind, int plevel, ValueList ppoints) {
		effectName = pname;
		kind = pkind;
		level = plevel;
		points = ppoints;
	}

	// / <summary>
	// / Copies the widget, labels it and attaches the message with the given arguments
	// / </summary>
	public ToggleWidget buildEffect(ToggleWidget target, int ctx, int qty) {
		// Stays null when copying or labelling throws, so callers must handle a null result.
		ToggleWidget ret = null;
		try {
			ret = (ToggleWidget) PropertyMap.deepCopy(target);
			ret.setText("{" + effectName + "}");
			ValueList args = new ValueList();
			// Arguments are the stored points first, then ctx and qty, in that order.
			for (int c = 0; c < points.size(); c++)
				args.add(points.get(c));
			args.addInt(ctx);
			args.addInt(qty);
			ret.script = ChannelSet.forMessage('s', kind, level, args);
			C_Canvas.addListener(ret);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.logException(e);
		}
		return ret;
	}
}
