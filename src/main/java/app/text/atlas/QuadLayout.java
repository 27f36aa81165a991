/*
 * Holds up to four UvQuads sharing one NinePatchNode and rescales their fractional bounds when
 * that node's size differs from the atlasWidth × atlasHeight the fractions were computed against.
 */
package app.text.atlas;

public class QuadLayout {

	private final UvQuad leftQuad;
	private final UvQuad rightQuad;
	private final UvQuad topQuad;
	private final UvQuad bottomQuad;
	private final NinePatchNode ninePatch;
	private final int atlasWidth;
	private final int atlasHeight;

	public QuadLayout(UvQuad leftQuad, UvQuad rightQuad, UvQuad topQuad, 
			UvQuad bottomQuad, NinePatchNode ninePatch, int atlasWidth, int atlasHeight) {
		this.leftQuad = leftQuad;
		this.rightQuad = rightQuad;
		this.topQuad = topQuad;
		this.bottomQuad = bottomQuad;
		this.ninePatch = ninePatch;
		this.atlasWidth = atlasWidth;
		this.atlasHeight = atlasHeight;
	}
	
	/**
	 * Rescales the quads' UV fractions to the nine-patch's current width
	 * and height, keeping the right and bottom insets at the edges.
	 */
	public void normalize() {
		int left = ninePatch.insets.minStart;
		int right = ninePatch.insets.minEnd;
		int top = ninePatch.insets.maxStart;
		int bottom = ninePatch.insets.maxEnd;
		
		// Each call multiplies the current fractions again, so normalize expects them still
		// relative to atlasWidth × atlasHeight; null quads are skipped.
		float widthRatio = (float)atlasWidth / (float)ninePatch.width;
		float heightRatio = (float)atlasHeight / (float)ninePatch.height;
		
		float rightEdge = (float)(atlasWidth - right) / (float) ninePatch.width;
		float bottomEdge = (float)(atlasHeight - bottom) / (float) ninePatch.height;
		
		float abounceRightNext = (float)(ninePatch.width - right) / (float) ninePatch.width;
		float abounceBottomNext = (float) (ninePatch.height - bottom) / (float) ninePatch.height; 
		
		// The Prev offsets shift a scaled fraction so it keeps its distance from the right or
		// bottom inset. Example: atlasWidth 40, width 80, right 10 give ratio 0.5, rightEdge
		// 0.375, abounceRightNext 0.875 and abounceRightPrev 0.5.
		float abounceRightPrev = abounceRightNext - rightEdge;
		float abounceBottomPrev = abounceBottomNext - bottomEdge;
		
		
		if (leftQuad != null) {
			leftQuad.leftU 		= leftQuad.leftU * widthRatio;
			leftQuad.topV 		= leftQuad.topV * heightRatio;
			leftQuad.rightU 	= Math.min(rightEdge, leftQuad.rightU * widthRatio);
			leftQuad.bottomV 	= Math.min(bottomEdge, leftQuad.bottomV * heightRatio); 
		}
		
		if (rightQuad != null) {
			// With those numbers a leftU of 0.8 becomes max(0.875, 0.4 + 0.5) = 0.9, while a
			// leftQuad rightU of 0.9 is capped at min(0.375, 0.45) = 0.375.
			rightQuad.leftU 	= Math.max(abounceRightNext, rightQuad.leftU * widthRatio + abounceRightPrev);
			rightQuad.topV 		= rightQuad.topV * heightRatio;
			rightQuad.rightU 	= rightQuad.rightU;
			rightQuad.bottomV 	= Math.min(bottomEdge, rightQuad.bottomV * heightRatio);
		}
		
		if (topQuad != null) {
			topQuad.leftU 		= topQuad.leftU * widthRatio;
			// topQuad's topV is anchored to the bottom inset the same way, while its horizontal
			// bounds follow the left-side rules.
			topQuad.topV 		= Math.max(abounceBottomNext, topQuad.topV * heightRatio + abounceBottomPrev);
			topQuad.rightU 		= Math.min(rightEdge, topQuad.rightU * widthRatio);
			topQuad.bottomV 	= topQuad.bottomV;
		}
		
		if (bottomQuad != null) {
			bottomQuad.leftU 	= Math.max(abounceRightNext, bottomQuad.leftU * widthRatio + abounceRightPrev);
			bottomQuad.topV 	= Math.max(abounceBottomNext, bottomQuad.topV  * heightRatio + abounceBottomPrev);
			bottomQuad.rightU 	= bottomQuad.rightU;
			bottomQuad.bottomV 	= bottomQuad.bottomV;			
		}
		
		
	}
	
	
	
}
