/*
 * Lists the built-in shader kinds. getId returns the ordinal, so None is 0, PointShader 6 and
 * PerVertexTexturedShader 11, and reordering or inserting constants changes the ids.
 */
package tordania.shader2;

/**
 * The built-in shader types. Each id is below 51, so it cannot collide with the ids ShaderManager
 * hands out to named programs.
 */
public enum ShaderType {
	None,
	PerPixelTexturedShader,
	PerPixelTexturedColoredShader,
	PerVertexColoredShaderNoLight,
	PerPixelTexturedShaderNoLight,
	SkeletonTexturedShader,
	PointShader,
	CubemapShader,
	WaterShader,
	WaterShaderLighted,
	BumpmapShader,
	PerVertexTexturedShader;

	public int getId() {
		return ordinal();
	}
}
