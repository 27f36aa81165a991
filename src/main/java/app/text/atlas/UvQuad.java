/*
 * Sub-rectangle of a glyph given as 0..1 fractions of its left-right and top-bottom extent,
 * written as four (x, y) vertices into a FloatBuffer.
 */
package app.text.atlas;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class UvQuad {
	
	Glyph node;
	int bufferOffset;
	float leftU;
	float topV;
	float rightU;
	float bottomV;
	
	public UvQuad() {
		super();
	}
	
	public UvQuad(Glyph node, int bufferOffset, float leftU, float topV, float rightU, float bottomV) {
		this.node = node;
		this.bufferOffset = bufferOffset;
		this.leftU = leftU;
		this.topV = topV;
		this.rightU = rightU;
		this.bottomV = bottomV;
	}
	
	public void set(Glyph node, int bufferOffset, float leftU, float topV, float rightU, float bottomV) {
		this.node = node;
		this.bufferOffset = bufferOffset;
		this.leftU = leftU;
		this.topV = topV;
		this.rightU = rightU;
		this.bottomV = bottomV;
	}
	
	public void putVertices(FloatBuffer buffer) {
		// Interpolates between the node's edges: left 10, right 30, leftU 0.25 gives 15. Vertices
		// go at bufferOffset in order top-left, top-right, bottom-left, bottom-right.
		float left = node.left * (1.0f - leftU)  + node.right * leftU;
		float top = 	node.top * (1.0f - topV) +	node.bottom * topV;
		float right = node.right * rightU + node.left * (1.0f - rightU);
		float bottom = 	node.bottom * bottomV + node.top * (1.0f - bottomV);
		((Buffer) buffer).position(bufferOffset);
		buffer.put(left).put(top);
		buffer.put(right).put(top);
		buffer.put(left).put(bottom);
		buffer.put(right).put(bottom);
	}
	
	

}
