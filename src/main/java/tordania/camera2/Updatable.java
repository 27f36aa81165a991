/*
 * Single-method callback contract; implementers put their work in run.
 */
package tordania.camera2;

public interface Updatable   {

	public void run();
}
