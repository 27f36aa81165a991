/*
 * Maps screen ids to AnimationTrack transitions in a static registry shared by every instance,
 * together with a static enabled flag. getTransition returns the fixed disabled track while
 * transitions are off. Otherwise it returns the track registered for the screen, or the default
 * one. handle either registers a track built from a parameter list or sets the flag.
 */
package app.store;

import app.animation.AnimationTrack;
import app.event.ActionCodes;
import app.expr.eval.ValueList;
import app.expr.value.BooleanValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.math.Vector3;

import java.util.HashMap;

public class TransitionRegistry extends Handler2 {
    public final static int addKey = ActionCodes.encode("add");
    public final static int enableKey = ActionCodes.encode("enable");
    private final static HashMap registry = new HashMap();
    private static boolean enabled = true;
    /**
     * Used for every screen with no registered track while transitions are enabled.
     */
    private static AnimationTrack defaultTransition = new AnimationTrack(
                new Vector3(1f / 2, 1f, 0),
		0.4f,
		new Vector3(1, 0, 0),
		-90,
		new Vector3(0, 0.6f, 0),
		0f,
		200);
    /**
     * Returned for every screen while disabled, regardless of what the registry holds.
     */
    private final static AnimationTrack disabledTransition = new AnimationTrack(
                new Vector3(0, 0, 0),
		1f,
		new Vector3(1, 0, 0),
		0,
		new Vector3(0, 0, 0),
		0f,
		200);
    
    public TransitionRegistry(int toast) {
        super(toast);
        new app.expr.eval.Element2(ActionCodes.ACTION_ANIM, enableKey, new BooleanValue(false));
    }   
    
    public static AnimationTrack getTransition(int screenId) {
        AnimationTrack ret;
        if (!enabled) {
            ret = disabledTransition;
        } else {
            // screenId is autoboxed to Integer, which matches the keys put by handle.
            ret = (AnimationTrack) registry.get(screenId);
            if (ret == null) {
                ret = defaultTransition;
            }
        }
        return ret;
    }
    
    @Override
    public void handle(app.expr.eval.Element2 e) {
        if (e.type == addKey) {
            // the list carries 14 entries: 13 track parameters followed by the screen id
            if (e.value instanceof ValueList && ((ValueList) e.value).size() >= 14) {
                ValueList params = (ValueList) e.value;
                // Entry 13 is the screen id. Entries 0 to 11 must be FloatValue and entry 12 a
                // LongValue, or a cast throws ClassCastException out of handle. Entries beyond
                // index 13 are ignored.
                int screenId = ((IntValue) params.get(13)).value;
                AnimationTrack transition = new AnimationTrack(
                        new Vector3(((FloatValue) params.get( 0)).value,
                                    ((FloatValue) params.get( 1)).value,
                                    ((FloatValue) params.get( 2)).value),
                        ((FloatValue) params.get( 3)).value,
		        new Vector3(((FloatValue) params.get( 4)).value,
                                    ((FloatValue) params.get( 5)).value,
                                    ((FloatValue) params.get( 6)).value),
                        ((FloatValue) params.get( 7)).value,
		        new Vector3(((FloatValue) params.get( 8)).value,
                                    ((FloatValue) params.get( 9)).value,
                                    ((FloatValue) params.get(10)).value),
		        ((FloatValue) params.get(11)).value,
		        ((LongValue)  params.get(12)).value);
                // A later add for the same screen replaces the earlier track.
                registry.put(screenId, transition);
            }
        } else if (e.type == enableKey) {
            // The value must be a BooleanValue; null or any other type throws.
            enabled = ((BooleanValue) e.value).value;
        }
    }
    
}
