/*
 * Contract for placing an object: position, rotation and scale per axis, an optional parent, a raw
 * values array, an aux matrix and a composed 4x4 matrix from getMatrix.
 */
package tordania.transform;

import tordania.math.Axis;

/**
 * Object transformation using vectors.
 * 
 */
public interface Transform {
	
	public float getPosition(Axis ax);

	public void setScale(float scale);

	public void setPosition(float x, float y, float z);

	public void copyFrom(Transform transform);

	public void setPosition(Axis ax, float value);
	
	public void setPosition(float[] direction);

	/**
	 * In PointRotationY this is a 3x3 Y rotation that update builds.
	 */
	public float[] getAuxMatrix();

	/**
	 * mark tells whether the caller will change the returned array; both implementations store it
	 * as their rebuild flag.
	 */
	public float[] getValuesMarked(boolean mark);

	public float getRotation(Axis ax);

	public void setScale(float scaleX, float scaleY, float scaleZ);

	public void setParent(Transform transform);

	public void setRotation(Axis ax, float value);

	public void setValues(float[] values);

	/**
	 * Returns the composite matrix to move between this object's space and it's
	 * parent's space.
	 * */
	public float[] getMatrix();

	public float getScale(Axis ax);

	public void translate(Axis ax, float offset);

	/**
	 * Both implementations return their live array, not a copy.
	 */
	public float[] getValues();
	
	/**
	 * EulerTransform does nothing here; PointRotationY rebuilds its aux matrix.
	 */
	public void update();

	public void rotate(Axis ax, float degrees);
	
	public void setScale(Axis ax, float scale);

}
