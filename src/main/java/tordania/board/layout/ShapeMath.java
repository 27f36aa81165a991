/*
 * Gives defaults and positions for a shape chosen by an integer type code, with types 1, 7, 9, 15
 * and 99 handled specially. getDefaultScale and getDefaultRange return fixed numbers per type, and
 * setPositionByAngles writes a point into the caller's Vec3.
 */
package tordania.board.layout;

import tordania.math.Vec3;

public class ShapeMath {

	public static float getDefaultScale(int type) {
		// Types other than 7, 9 and 99, including 1 and 15, get 10.
		float shapeScale = 10.0F;
		switch(type) {
		case 7:
			shapeScale = 20.0F;
			break;
		case 9:
			shapeScale = 15.0F;
			break;
		case 99:
			shapeScale = 0.5F;
		}
		return shapeScale;
	}

	// places the point on a sphere of the given radius using degree angles (yaw around Y, pitch from the Y axis)
	public static void setPositionByAngles(int type, Vec3 position, float radius, double yaw, double pitch, float unused) {
		// The constant converts degrees to radians; cases 7, 9 and 15 and the default share one
		// formula, e.g. radius 20, yaw 0, pitch 90 gives about (0, 0, 20).
		switch(type) {
		// Ignores pitch and keeps y at half the radius: radius 10, yaw 90 gives about (10, 5, 0).
		case 1:
			position.y = 0.5F * radius;
			position.x = (float)Math.sin(yaw * 0.01745329238474369) * radius;
			position.z = (float)Math.cos(yaw * 0.01745329238474369) * radius;
			break;
		case 7:
			position.y = (float)Math.cos(pitch * 0.01745329238474369) * radius;
			position.x = (float)Math.sin(yaw * 0.01745329238474369) * (float)Math.sin(pitch * 0.01745329238474369) * radius;
			position.z = (float)Math.cos(yaw * 0.01745329238474369) * (float)Math.sin(pitch * 0.01745329238474369) * radius;
			break;
		case 9:
			position.y = (float)Math.cos(pitch * 0.01745329238474369) * radius;
			position.x = (float)Math.sin(yaw * 0.01745329238474369) * (float)Math.sin(pitch * 0.01745329238474369) * radius;
			position.z = (float)Math.cos(yaw * 0.01745329238474369) * (float)Math.sin(pitch * 0.01745329238474369) * radius;
			break;
		case 15:
			position.y = (float)Math.cos(pitch * 0.01745329238474369) * radius;
			position.x = (float)Math.sin(yaw * 0.01745329238474369) * (float)Math.sin(pitch * 0.01745329238474369) * radius;
			position.z = (float)Math.cos(yaw * 0.01745329238474369) * (float)Math.sin(pitch * 0.01745329238474369) * radius;
			break;
		// A fixed point, independent of the radius and both angles.
		case 99:
			position.x = 0.0F;
			position.y = 10.0F;
			position.z = 0.0F;
			break;
		default:
			position.y = (float)Math.cos(pitch * 0.01745329238474369) * radius;
			position.x = (float)Math.sin(yaw * 0.01745329238474369) * (float)Math.sin(pitch * 0.01745329238474369) * radius;
			position.z = (float)Math.cos(yaw * 0.01745329238474369) * (float)Math.sin(pitch * 0.01745329238474369) * radius;
		}

	}

	public static float getDefaultRange(int type) {
		// A byte holds every value used here; types without a case get 40.
		byte range = 40;
		switch(type) {
		case 1:
			range = 5;
			break;
		case 7:
			range = 48;
			break;
		case 9:
			range = 80;
			break;
		case 15:
			range = 59;
			break;
		case 99:
			range = 1;
		}

		return (float)range;
	}
}
