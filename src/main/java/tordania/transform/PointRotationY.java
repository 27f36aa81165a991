/*
 * Transform for objects that turn only about Y. values holds x, y, z and one angle in degrees.
 * getMatrix rebuilds lazily when dirty: it wraps the angle, translates, rotates about Y, scales,
 * then multiplies in the parent's matrix. update builds a separate 3x3 Y rotation that
 * getAuxMatrix returns. Rotation calls for X or Z throw IllegalArgumentException. Because dirty
 * clears after a rebuild, later changes to the parent only show once this transform is marked
 * dirty again.
 */
package tordania.transform;

import android.opengl.Matrix;

import tordania.math.Axis;

/**
 * PointRotationY operations in one angle. Only allows for horizontal rotations.
 * */
public class PointRotationY implements Transform{
	/**
	 * Position/rotation of the object's origin. This matrix is calculated from the <code>values</code> vector.
	 * */
	private float[] matrix;
	/**
	 * Points to the parent transformation or null. If the parent is set, its matrix is used when calculating
	 * the resulting matrix.
	 * */
	private Transform parent;
	/**
	 * Aux values for animations/physics
	 */
	private float yRotationMatrix[];
	private float scale[];
	private boolean dirty;
	/**
	 * Layout is [x, y, z, angleY].
	 */
	private float values[];
	
	public PointRotationY(){
		this(0,0,0,0);
	}

	public PointRotationY(float x, float y,float z,float r){
		dirty=true;
		matrix= new float[16];
		scale=new float[]{1,1,1};
		values= new float[4];
		values[0]=x;
		values[1]=y;
		values[2]=z;
		values[3]=r;
	}
	
	public PointRotationY(Transform t){
		dirty=true;
		matrix= new float[16];
		scale=new float[]{1,1,1};
		values= new float[4];
		// Copies only the position from t; the Y angle starts at 0.
		System.arraycopy(t.getValues(), 0, values, 0, values.length-1);
		values[3]=0;
	}
	
	@Override
	public float getPosition(Axis ax) {
		return values[ax.getIndex()];
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setScale(float)
	 */
	@Override
	public void setScale(float scale) {
		this.scale=new float[3];
		this.scale[0]=scale;
		this.scale[1]=scale;
		this.scale[2]=scale;
		dirty=true;
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setPosition(float, float, float)
	 */
	@Override
	public void setPosition(float x, float y,float z){
		values[0]=x;
		values[1]=y;
		values[2]=z;
		dirty=true;
	}
	
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#copyFrom(tordania.transform.Transform)
	 */
	@Override
	public void copyFrom(Transform p){
		dirty=true;
		
		// Copies four entries, so p must hold at least four; its slot 3 becomes this Y angle.
		System.arraycopy(p.getValues(), 0, values, 0, values.length);
	}
	
	@Override
	public void setPosition(Axis ax,float v){
		values[ax.getIndex()]=v;
		dirty=true;
	}
	
	
	@Override
	public void setPosition(float direction[]) {
		// Reads only the first three entries of direction.
		System.arraycopy(direction, 0, values, 0, 3);
		dirty=true;
	}
	
	
	@Override
	public float[] getAuxMatrix(){
		return yRotationMatrix;
	}
	
	
	@Override
	public float[] getValuesMarked(boolean modify){
		// Pass true when the caller will edit the returned array, so the next getMatrix rebuilds;
		// passing false cancels a pending rebuild.
		dirty=modify;
		return values;
	}
	
	
	@Override
	public float getRotation(Axis ax){
		if(ax!=Axis.Y)throw new IllegalArgumentException("Only Y rotations are allowed for PointRotationY class.");
		return values[3];
	}
	
	/**
	 * The matrix is row-major and the multiplier is pi/180. For r=90 the rows are (0,0,1),
	 * (0,1,0), (-1,0,0); the unset entries stay 0 in the new array.
	 */
	public void buildYRotation(float r){
		// 3x3 rotation around Y, angle given in degrees
		yRotationMatrix=new float[9];
		yRotationMatrix[0]=(float) Math.cos(r*0.017453292f);
		yRotationMatrix[0*3+2]=(float) Math.sin(r*0.017453292f);
		yRotationMatrix[1*3+1]=1;
		yRotationMatrix[2*3+0]=-(float) Math.sin(r*0.017453292f);
		yRotationMatrix[2*3+2]=(float) Math.cos(r*0.017453292f);
	}
	
	@Override
	public void setScale(float scaleX, float scaleY,float scaleZ) {
		this.scale=new float[3];
		this.scale[0]=scaleX;
		this.scale[1]=scaleY;
		this.scale[2]=scaleZ;
		dirty=true;
	}
	
	@Override
	public void setParent(Transform parent){
		this.parent=parent;
	}
	
	
	@Override
	public void setRotation(Axis ax,float r){
		if(ax!=Axis.Y)throw new IllegalArgumentException("Only Y rotations are allowed int PointRotationY");
		values[3]=r;
		dirty=true;
	}
	
	public void setValues(float[] values) {
		dirty=true;
		// Copies values.length entries, so an input longer than 4 throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(values, 0, this.values, 0, values.length);
	}
	
	@Override
	public float[] getMatrix(){
		if(dirty){
			// Filter angles from 360 to -360 to keep angular error low
			if(values[3]>=360)values[3]=values[3]-360;
			// Only one turn is removed per rebuild: 370 becomes 10, but 800 becomes 440.
			if(values[3]<=-360)values[3]=values[3]+360;
			
			// Reset matrix
			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0,values[0],values[1],values[2]);


			// Rotate around the Y axis
			if(values[3]!=0)
				Matrix.rotateM(matrix, 0,values[3], 0, 1, 0);
			
			// Cleared before scaling and parenting, which still finish in this same call.
			dirty=false;
			
			if(scale!=null && (scale[0]!=1 || scale[1]!=1 || scale[2]!=1))
				Matrix.scaleM(matrix, 0,scale[0], scale[1], scale[2]);
			

			// The clone keeps multiplyMM's input and result arrays apart, since Android's Matrix
			// leaves overlapping arrays undefined.
			if(parent!=null)Matrix.multiplyMM(matrix, 0, parent.getMatrix(), 0, matrix.clone(), 0);
		}
		
		return matrix;
	}
	
	@Override
	public float getScale(Axis ax){
		return scale[ax.getIndex()];
	}
	
	@Override
	public void translate(Axis ax,float t){
		values[ax.getIndex()]=values[ax.getIndex()]+t;

		dirty=true;
	}
	
	@Override
	public float[] getValues(){
		return values;
	}
	
	@Override
	public void update(){
		// Rebuilds only the aux matrix; the main matrix still depends on dirty.
		buildYRotation(values[3]);
	}
	
	@Override
	public void rotate(Axis ax, float angle){
		if(ax!=Axis.Y)throw new IllegalArgumentException("Only Y rotations are allowed in PointRotationY class");
		values[3]=values[3]+angle;
		dirty=true;
	}
	
	@Override
	public void setScale(Axis ax,float s){
		// Writes in place, unlike the two setScale overloads that replace the array.
		scale[ax.getIndex()]=s;
		dirty=true;
	}
	
	
	
}
