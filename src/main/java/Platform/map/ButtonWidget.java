/*
 * A button whose click sends one of two values, picked by where the click lands. A click left of
 * half the widget's width runs holdAction, which sends speed; any other click runs tapAction,
 * which sends level. With mode 0 the value comes back into this widget's own handleEvent as an
 * ACTION_UNDERSCORE_ALL event. Any other mode is sent to Element2.defaultTarget as that event
 * type. The three ints are serialized after the superclass fields, in the same order both ways.
 */
package Platform.map;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.event.ActionCodes;
import app.format.Style;
import app.serial.NamedWidget;
import tordania.camera2.Updatable;
import app.state.Caches;

import java.io.IOException;

/**
 * Button Widget
 * 
 *
 */
public class ButtonWidget extends NamedWidget {
	int mode=0,speed = 0,level = 0; //mode: 0 = handled by this widget, otherwise the event type sent to the default target
	
	public ButtonWidget(Style b) {
		super(b);
	}

	@Override
	public synchronized void handleEvent(Element2 event) {
		super.handleEvent(event);

		if(event.type == ActionCodes.ACTION_MMOVI) {
			event.key = ActionCodes.INT_TWO;
		} else if(event.type == ActionCodes.ACTION_MON) {
		} else if(event.type == ActionCodes.ACTION_PAINT) {
			// Moves to the widget's origin before clearing shared state, and the negated call
			// below moves back.
			event.setPosition(left2,top2);
			Caches.clearSharedState();
			event.setPosition(-left2,-top2);
		} else if(event.type==ActionCodes.ACTION_ALL) {
			if(event.view != null) {
				// Height is two thirds of the aligned height, multiplied first to keep precision:
				// 91 gives 182/3 = 60.
				width3 = alignedWidthOf(event);
				height4 = alignedHeightOf(event)*2/3;
			}
		} else if(event.type == ActionCodes.ACTION_MCLICK) {
			// left half sends the speed value, right half the level value
			if(event.getAvailableWidth() < width3/2)
				holdAction.run();
			else tapAction.run();
		}
	}
	
	private Updatable tapAction = new Updatable() {

		public void run() {
			// This calls back into handleEvent while the click handler still holds the monitor,
			// which works because Java locks are reentrant.
			if(mode==0)handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL,level,null));
			else Element2.defaultTarget.handleEvent(new Element2(mode,level,null));
		}
		
	};
	
	private Updatable holdAction = new Updatable() {

		public void run() {
			if(mode==0)handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL,speed,null));
			else Element2.defaultTarget.handleEvent(new Element2(mode,speed,null));
		}
		
	};

	@Override
	public void readFields(VersionedReader i) throws IOException {
		super.readFields(i);
		// Must match the order in writeFields, or every later field is read shifted.
		mode = i.readVarInt();
		speed = i.readVarInt();
		level = i.readVarInt();
	}
	
	@Override
	public void writeFields(VersionedWriter o) throws IOException {
		super.writeFields(o);
		o.writeVarInt(mode);
		o.writeVarInt(speed);
		o.writeVarInt(level);
	}
}
