/*
 * Holds the GL uniform and attribute locations of one shader program as plain public ints. Each
 * program's bindLocations writes the slots its GLSL uses and leaves the rest at Java's default of
 * 0.
 */
package tordania.shader2;

/**
 * The uniform and attribute locations of one shader program, one field per slot, filled by the
 * program's bindLocations and read when it draws.
 */
public class ShaderHandles {
	public int mvpMatrixLocation;
	public int modelMatrixLocation;
	public int modelViewHandle;
	public int positionHandle;
	public int normalHandle;
	public int colorHandle;
	public int texCoordHandle;
	public int textureHandle;
	public int secondTextureHandle;
	public int thirdTextureHandle;
	public int alphaTextureHandle;
	public int normalTexture;
	public int texture2;
	public int lightPositionHandle;
	public int cameraPositionHandle;
	public int bonesLocation;
	public int indexLocation;
	public int weightLocation;
}
