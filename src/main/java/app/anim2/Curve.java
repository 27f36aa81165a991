/*
 * A sampled curve spanning a period in milliseconds, read by Track for intro and outro motion.
 */
package app.anim2;

import java.util.Arrays;

public class Curve {
  private long period;
  private float[] samples;
  
  public Curve(long period, float... samples) {
    this.period = period;
    this.samples = samples;
  }
  
  public Curve trimmed() {
    if (samples.length > 0) {
      // Drops the last sample and one sample's span, e.g. period 1000 with 4 samples becomes 750
      // with 3.
      return new Curve(period - period / samples.length, Arrays.copyOf(samples, samples.length - 1));
    } else {
      return this;
    }
  }
  
  public long getPeriod() {
    return period;
  }
  
  public float[] getSamples() {
    return samples;
  }
}
