/*
 * Textured skinning shader: each vertex is moved by up to four bones, blended by weight, before
 * the MVP transform. Bone poses arrive as one flat float uniform array, sized from the bone count
 * given at construction, so that count must be set before defineSources builds the GLSL text.
 * bindLocations reads the linked program, so compile must run first. render uploads only the MVP
 * matrix, so u_Bones is filled separately through bonesLocation.
 */
package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.Light;
import tordania.transform.Transform;

public class SkinnedShader extends ShaderProgram {

	/**
	 * Sizes u_Bones at seven floats per bone, so 27 bones give 189 floats.
	 */
	private int boneCount = 27;

	/**
	 * Shader using 27 joints by default
	 */
	public SkinnedShader() {
		this(27);
	}

	/***
	 * Construct skinned mesh shader
	 * 
	 * @param _boneCount
	 *            how many bones the shader can have at the same time
	 */
	public SkinnedShader(int _boneCount) {
		shaderName = getClass().getSimpleName();

		// Assigned before defineSources, because the vertex source embeds boneCount * 7 as the
		// array length.
		boneCount = _boneCount;

		defineSources();

		transparent = false;
		lit = false;
		textured = true;
	}

	@Override
	protected void defineSources() {
		// linkProgram binds these by index: a_Position 0, a_Index 1, a_Weight 2, a_TexCoordinate
		// 3. Vertex data fed to these slots must follow that order.
		attributeNames = new String[] { "a_Position", "a_Index", "a_Weight",
				"a_TexCoordinate" };
		// Each bone takes seven floats: a rotation quaternion x, y, z, w, then a translation tx,
		// ty, tz. VertexTransform rotates p by the quaternion and adds the translation. a_Index
		// components select bones, so bone 3 reads u_Bones[21] to u_Bones[27], and each index must
		// be below boneCount. The four results are summed with a_Weight, so weights totalling 1
		// keep the position's scale, while p.w stays 1.
		vertexSource = "uniform float u_Bones[" + (boneCount * 7) + "];\n" +
				"uniform mat4 u_MVPMatrix;   \t\t\n" +
				"attribute vec4 a_Position;  \t\t\n" + "attribute vec4 a_Index;\t\t\t\n"
				+ "attribute vec4 a_Weight;\t\t\t\n" + "attribute vec2 a_TexCoordinate; \t\n"
				+ "varying vec2 v_TexCoordinate;\t\n" + "vec3 VertexTransform(vec3 p, int index)\t\t\t\n"
				+ "{\t\t\t\t\t\t\t\t\t\t\t\t\n" + "    int i = index * 7;\t\t\t\t\t\t\t\n"
				+ "   float x = u_Bones[i];\t\t\t\t\t\t\t\n" +
				"   float y = u_Bones[i+1];\t\t\t\t\t\t\n" +
				"   float z = u_Bones[i+2];\t\t\t\t\t\t\n" +
				"   float w = u_Bones[i+3];\t\t\t\t\t\t\n" +
				"   float tx = u_Bones[i+4];\t\t\t\t\t\t\n" +
				"   float ty = u_Bones[i+5];\t\t\t\t\t\t\n" +
				"   float tz = u_Bones[i+6];\t\t\t\t\t\t\n" +
				"   float xxzz = x*x - z*z;\t\t\t\t\t\t\n" +
				"   float wwyy = w*w - y*y;\t\t\t\t\t\t\n" +
				"   float xw2 = x*w*2.0;\t\t\t\t\t\t\t\n" +
				"   float xy2 = x*y*2.0;\t\t\t\t\t\t\t\n" +
				"   float xz2 = x*z*2.0;\t\t\t\t\t\t\t\n"
				+ "   float yw2 = y*w*2.0;\t\t\t\t\t\t\t\n" +
				"   float yz2 = y*z*2.0;\t\t\t\t\t\t\t\n"
				+ "   float zw2 = z*w*2.0;\t\t\t\t\t\t\t\n" +
				"   vec3 ret = vec3((xxzz + wwyy)*p.x + (xy2 + zw2)*p.y       + (xz2 - yw2)*p.z,\t\t\t\n"
				+ "                   (xy2 - zw2)*p.x   + (y*y+w*w-x*x-z*z)*p.y + (yz2 + xw2)*p.z,\t\t\t\n"
				+ "                   (xz2 + yw2)*p.x   + (yz2 - xw2)*p.y       + (wwyy - xxzz)*p.z);\t\t\n"
				+ "   return ret + vec3(tx, ty, tz);\t\t\t\t\n" +
				"}\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\t\t\n"
				+ "    vec4 p = vec4(0.0, 0.0, 0.0, 1.0);\t\t\t\t\t\t\t\t\t\n" +
				"\t   p.xyz = VertexTransform(a_Position.xyz, int(a_Index.x)) * a_Weight.x +\t\n"
				+ "\t   VertexTransform(a_Position.xyz, int(a_Index.y)) * a_Weight.y +\t\t\t\n"
				+ "\t   VertexTransform(a_Position.xyz, int(a_Index.z)) * a_Weight.z +\t\t\t\n"
				+ "\t   VertexTransform(a_Position.xyz, int(a_Index.w)) * a_Weight.w;\t\t\t\n"
				+ "    gl_Position = u_MVPMatrix * p;\t\t\t\t\t\t\t\t\t\t\n" +
				"}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

		fragmentSource = "\tprecision mediump float;  \t\n" +
				"uniform sampler2D u_Texture;\t\n" +
				"varying vec2 v_TexCoordinate;\n" +
				"void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\tgl_FragColor = texture2D(u_Texture, v_TexCoordinate);\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
	}

	@Override
	public void render(Transform transform, Camera cam, Light light) {
		// Apply MVP matrix
		applyTransform(transform, cam);
	}

	/**
	 * Attributes/uniforms
	 */
	@Override
	public void bindLocations() {
		handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program,
				"u_MVPMatrix");
		handles.positionHandle = GLES20.glGetAttribLocation(program,
				"a_Position");
		handles.indexLocation = GLES20
				.glGetAttribLocation(program, "a_Index");
		handles.weightLocation = GLES20.glGetAttribLocation(program,
				"a_Weight");
		handles.textureHandle = GLES20.glGetUniformLocation(program,
				"u_Texture");
		handles.texCoordHandle = GLES20.glGetAttribLocation(program,
				"a_TexCoordinate");

		// Location of the start of the flat bone array, whose boneCount * 7 floats are laid out
		// seven per bone as the vertex source reads them.
		handles.bonesLocation = GLES20.glGetUniformLocation(program,
				"u_Bones");
	}
}
