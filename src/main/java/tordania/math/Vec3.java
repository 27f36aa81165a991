/*
 * Mutable float 3-vector. Its static helpers return new values, while its instance methods change
 * this vector in place.
 */
package tordania.math;

import java.io.Serializable;

/**
 * Three component vector class.
 * 
 * 
 */
public class Vec3 implements Serializable {
	public float x = 0.0f;
	public float y = 0.0f;
	public float z = 0.0f;

	public Vec3() {}
	
	public Vec3(float x, float y, float z) {
	    this.x = x;
	    this.y = y;
	    this.z = z;
	}
	
	public static Vec3 difference(Vec3 v1, Vec3 v2) {
		return new Vec3(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
	}
	
	public static float dot(Vec3 v1, Vec3 v2) {
		return v1.x * v2.x + v1.y * v2.y + v2.z * v1.z;
	}
	
	/**
	 * Computes Euclidean distance directly, without allocating a difference vector.
	 */
	public static float distance(Vec3 v1, Vec3 v2) {
		return (float)Math.sqrt((v1.x - v2.x) * (v1.x - v2.x) +
				(v1.y - v2.y) * (v1.y - v2.y) + (v1.z - v2.z) *
				(v1.z - v2.z));
	}
	
	public float length() {
		return (float)Math.sqrt(x * x + y * y + z * z);
	}
	
	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vec3 v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}
	
	/**
	 * Reads only indexes 0 to 2; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void set(float[] vector) {
		this.x = vector[0];
		this.y = vector[1];
		this.z = vector[2];
	}

	public Vec3 copy() {
		return new Vec3(x, y, z);
	}

	public void add(Vec3 v) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
	}

	public void subtract(Vec3 v) {
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
	}

	/**
	 * Returns a new three-element array on each call, so callers may keep or change it.
	 */
	public float[] toArray() {
		float[] vec = { x, y, z };
		return vec;
	}

	/**
	 * Returns a fresh Vec3 through copy rather than Object.clone, so no CloneNotSupportedException
	 * can arise.
	 */
	@Override
	public Object clone() {
		return this.copy();
	}
	
	/**
	 * Converts a vec to a string.
	 * 
	 * Format: x,y,z
	 */
	@Override
	public String toString() {
		// E.g. (1, 2.5, 0) gives 1.0,2.5,0.0; the leading empty string forces string
		// concatenation.
		return "" + x + "," + y + "," + z;
	}
}
