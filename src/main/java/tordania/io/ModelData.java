/*
 * Mutable holder that a model reader fills through setters and later readers query; setters keep
 * the arrays they are given, and no field is checked or derived from another.
 */
package tordania.io;

/**
 * The arrays read from one model resource: vertices, normals and texture coordinates as floats,
 * faces as 16-bit indices, the material and texture names and the animation keys.
 */
public class ModelData {
	/**
	 * Public, with no accessor, unlike the other fields.
	 */
	public boolean loop;
	private String name;
	/**
	 * Arrays stay null until set.
	 */
	private float[] vertices;
	private float[] normals;
	private float[] texCoords;
	/**
	 * char is unsigned 16-bit, so a face index can run from 0 to 65535.
	 */
	private char[] faces;
	private String materialName;
	/**
	 * Has a setter but no getter.
	 */
	private String texture;
	private float[] keys;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public float[] getVertices() {
		return vertices;
	}

	public void setVertices(float[] vertices) {
		this.vertices = vertices;
	}

	public float[] getNormals() {
		return normals;
	}

	public void setNormals(float[] normals) {
		this.normals = normals;
	}

	public float[] getTexCoords() {
		return texCoords;
	}

	public void setTexCoords(float[] texCoords) {
		this.texCoords = texCoords;
	}

	public char[] getFaces() {
		return faces;
	}

	public void setFaces(char[] faces) {
		this.faces = faces;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public void setTexture(String texture) {
		this.texture = texture;
	}

	public float[] getKeys() {
		return keys;
	}

	public void setKeys(float[] keys) {
		this.keys = keys;
	}
}
