/*
 * Holds four process-wide shader program instances created when the class loads. clearAll links
 * each one again and then resets the shared state.
 */
package app.state;

import app.shader.ShaderProgram;
import app.shader.programs.ColorProgram;
import app.shader.programs.PointProgram;
import app.shader.programs.TextureAlphaProgram;
import app.shader.programs.TextureProgram;

public abstract class Caches {
  public static final TextureProgram pageCache = new TextureProgram();
  public static final TextureAlphaProgram stringCache = new TextureAlphaProgram();
  public static final ColorProgram bitmapCache = new ColorProgram();
  public static final PointProgram tileCache = new PointProgram();
  
  public static void clearAll() {
    pageCache.link();
    stringCache.link();
    bitmapCache.link();
    tileCache.link();
    
    clearSharedState();
  }
  
  /**
   * Resets the SharedState slot and the ShaderProgram current state without linking again.
   */
  public static void clearSharedState() {
    SharedState.reset();
    ShaderProgram.clearCurrent();
  }
}
