/*
 * Computes the scroll state of one track: values holds a continuous position for each of cycles +
 * 1 rows, each one above the previous, and evaluate maps each row to a target symbol and a
 * fractional row offset. A run moves through phases keyed on startTime and endTime: intro curve,
 * steady scroll, a handover where rows switch to positions anchored on cycleIndex, then the outro
 * curve. It then resets and posts a sound event. begin starts a run with a far end, start picks
 * cycleIndex and reschedules the end, and refresh re-rounds the end from the current time.
 */
package app.anim2;

import static java.lang.Math.abs;
import static java.lang.System.currentTimeMillis;
import static java.util.concurrent.TimeUnit.DAYS;

import app.event.ActionCodes;
import app.expr.value.StringValue;
import app.game.GameMain;
import app.proto.MessageCommand;

public class Track {
  AnimationSpec spec;
  Segment segment;
  float[] values;
  Output[] outputs;
  /**
   * -1 means no stop position has been chosen yet.
   */
  int cycleIndex = -1;
  float baseValue;
  /**
   * startTime 0 means idle.
   */
  long startTime = 0, endTime;
  
  public Track(AnimationSpec spec, Segment segment, int i) {
    this.spec = spec;
    this.segment = segment;
    outputs = new Output[spec.getCycles() + 1];
    for (int j = 0; j < outputs.length; ++j) outputs[j] = new Output();
    values = new float[spec.getCycles() + 1];
    values[0] = baseValue = i;
    fillValues();
  }
  
  private float fraction(float value) {
    return modulo(value, 1);
  }
  
  private float modulo(float value, int base) {
    if (value < 0) {
      // Lifts negative values by whole multiples of base before %, e.g. -0.25 with base 1 becomes
      // 0.75.
      value += (int) ((-value + base) / base) * base;
    }
    return value % base;
  }
  
  // rounds the end time up to a whole number of steps after the intro curve
  private void scheduleEnd(long instant) {
    instant -= startTime + segment.getInCurve().getPeriod();
    if (instant < 0) {
      instant = 0;
    }
    // Ceiling to whole steps, e.g. length 100 and 250 ms after the intro gives 300.
    instant += segment.getLength() - 1;
    instant /= segment.getLength();
    instant *= segment.getLength();
    instant += startTime + segment.getInCurve().getPeriod();
    endTime = instant;
  }
  
  private int indexFor(float value) {
    // The integer part, wrapped by the target count, picks the target.
    return segment.getTargets()[(int) modulo(value, segment.getTargets().length)];
  }
  
  public void fillValues() {
    for (int i = 1; i < values.length; ++i) {
      values[i] = values[i - 1] + 1;
    }
  }
  
  public void start(int i) {
    // Ignored before begin or once a stop position is set.
    if (startTime == 0 || cycleIndex != -1) {
      return;
    }
    cycleIndex = i;
    scheduleEnd(currentTimeMillis() + spec.getDuration());
  }

  public void begin() {
    if (startTime == 0) {
      startTime = currentTimeMillis();
      // Ends a week away, so the track keeps scrolling until start sets a real end.
      scheduleEnd(startTime + DAYS.toMillis(7));
    }
  }
  
  public void refresh() {
    if (startTime != 0 && cycleIndex != -1) {
      long instant = currentTimeMillis();
      // Once the end has passed, it is left fixed.
      if (instant > endTime) return;
      scheduleEnd(instant);
    }
  }
  
  public boolean isRunning() {
    return startTime != 0;
  }
  
  public Output[] evaluate() {
    if (isRunning()) {
      long instant = currentTimeMillis();
      if (instant < startTime + segment.getInCurve().getPeriod()) {
        Curve curve = segment.getInCurve();
        // E.g. 4 samples at progress 0.6 give index 2 and weight 0.4, blending samples 1 and 2;
        // before the first sample, a is 0.
        float progress = (float) (instant - startTime) / curve.getPeriod();
        int index = (int) (curve.getSamples().length * progress);
        float weight = (progress * curve.getSamples().length) % 1;
        float a = index == 0 ? 0 : curve.getSamples()[index - 1];
        float b = index == curve.getSamples().length ? curve.getSamples()[curve.getSamples().length - 1] : curve.getSamples()[index];
        values[0] = a * (1 - weight) + baseValue + b * weight;
        fillValues();
      } else if (instant < endTime) {
        Curve curve = segment.getInCurve();
        // Continues from the last intro sample at one unit per segment length.
        values[0] = baseValue + curve.getSamples()[curve.getSamples().length - 1] + (float) (instant - startTime - curve.getPeriod()) / segment.getLength();
        fillValues();
      } else if (instant < endTime + abs(segment.getLength() * values.length)) {
        Curve curve = segment.getInCurve();
        if (segment.getLength() > 0) {
          for (int i = 0; i < values.length; ++i) {
            float a = baseValue + curve.getSamples()[curve.getSamples().length - 1] + (float) (instant - startTime - curve.getPeriod()) / segment.getLength() + i;
            float b = cycleIndex + segment.getOutCurve().getSamples()[0] - values.length + (float) (instant - endTime) / segment.getLength() + i;
            // Row i switches at endTime + length * (rows - i), e.g. 4 rows and length 100: row 3
            // at +100 and row 0 at +400.
            values[i] = instant < endTime + abs(segment.getLength()) * (values.length - i) ? a : b;
          }
        } else {
          // For a negative length, rows switch in the opposite order, row 0 first at endTime +
          // |length|.
          for (int i = 0; i < values.length; ++i) {
            float a = baseValue + curve.getSamples()[curve.getSamples().length - 1] + (float) (instant - startTime - curve.getPeriod()) / segment.getLength() + i;
            float b = cycleIndex + segment.getOutCurve().getSamples()[0] + values.length + (float) (instant - endTime) / segment.getLength() + i;
            values[i] = instant < endTime + abs(segment.getLength()) * (i + 1) ? a : b;
          }
        }
      } else if (instant < endTime + abs(segment.getLength() * values.length) + segment.getOutCurve().getPeriod()) {
        Curve curve = segment.getOutCurve();
        // Measured from the end of the handover; past the last sample b is 0.
        float progress = (float) (instant - (endTime + abs(segment.getLength() * values.length))) / curve.getPeriod();
        int index = (int) (curve.getSamples().length * progress);
        float weight = (progress * curve.getSamples().length) % 1;
        float a = curve.getSamples()[index];
        float b = index >= curve.getSamples().length - 1 ? 0 : curve.getSamples()[index + 1];
        values[0] = cycleIndex + a * (1 - weight) + b * weight;
        fillValues();
      } else {
        // Returns to idle with the chosen position as the base for the next run.
        startTime = endTime = 0;
        values[0] = baseValue = cycleIndex;
        fillValues();
        cycleIndex = -1;
        GameMain.instance.eventBus.post(new MessageCommand('g', ActionCodes.ACTION_SOUND, ActionCodes.ACTION_PLAY_ALARM, new StringValue("spin_stop")));
      }
    }
    for (int i = 0; i <= spec.getCycles(); ++i) {
      float value = values[i];
      outputs[i].symbol = indexFor(value);
      // The row is the cycle position minus the fractional part of its value.
      outputs[i].row = i - fraction(value);
    }
    return outputs;
  }
}
