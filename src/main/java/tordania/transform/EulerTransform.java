package tordania.transform;

import android.opengl.Matrix;

import tordania.math.Axis;
import tordania.math.RotationOrder;

/**
 * <p>
 * Used for position and rotation(euler) transformations on objects. It creates a transformation matrix
 * for each object from the position, the euler rotations in the chosen order and the scale.
 * If a parent is set, its matrix is multiplied in as well.
 * */
public class EulerTransform implements Transform{
	/**
	 * Position/rotation of the object's origin. This matrix is calculated from the <code>values</code> vector.
	 * */
	public float[] matrix= new float[16];
	private final float[] tmpMatrix= new float[16];
	/**
	 * Points to the parent transformation/null. If the parent is set, its matrix is used when calculating
	 * the resulting matrix.
	 * */
	private Transform parent;
	/**
	 * Never assigned here, so getAuxMatrix returns null.
	 */
	private float auxValues[]; // Aux values for animations/physics
	private float scale[]=new float[]{1,1,1};
	private boolean dirty=true;
	/**
	 * Layout: x, y, z, then rotations about X, Y, Z in degrees.
	 */
	public float values[];
	/**
	 * Defines the rotation order.
	 * */
	public RotationOrder rotationOrder=RotationOrder.XYZ;
	
	/**
	 * Creates a new empty transform. Uses the origin as default position
	 * */
	public EulerTransform(){
		values= new float[]{0,0,0,0,0,0};
	}
	/**
	 * Creates a new transform with the given values.
	 * */
	public EulerTransform(float x, float y,float z,float rx,float ry,float rz){
		values= new float[]{x,y,z,rx,ry,rz};
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#getPosition(tordania.math.Axis)
	 */
	@Override
	public float getPosition(Axis ax){
		return values[ax.getIndex()];
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setScale(float)
	 */
	@Override
	public void setScale(float scale) {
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
	public void copyFrom(Transform t){
		// Copies only the first four values (position and X rotation), so the Y and Z rotations
		// keep their own values.
		System.arraycopy(t.getValues(), 0, values, 0, values.length-2);
		dirty=true;
	}
	
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setPosition(tordania.math.Axis, float)
	 */
	@Override
	public void setPosition(Axis ax,float v){
		values[ax.getIndex()]=v;
		dirty=true;
	}
	
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setPosition(float[])
	 */
	@Override
	public void setPosition(float direction[]) {
		values[0]=direction[0];
		values[1]=direction[1];
		values[2]=direction[2];
		dirty=true;
	}
	

	/* (non-Javadoc)
	 * @see tordania.transform.Transform#getAuxMatrix()
	 */
	@Override
	public float[] getAuxMatrix(){
		return auxValues;
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#getValuesMarked(boolean)
	 */
	@Override
	public float[] getValuesMarked(boolean modify){
		dirty=modify;
		return values;
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#getRotation(tordania.math.Axis)
	 */
	@Override
	public float getRotation(Axis ax){
		return values[ax.getIndex()+3];
	}
	
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setScale(float, float, float)
	 */
	@Override
	public void setScale(float x, float y,float z) {
		scale[0]=x;
		scale[1]=y;
		scale[2]=z;
		dirty=true;
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setParent(tordania.transform.Transform)
	 */
	public void setParent(Transform parent){
		this.parent=parent;
	}
	
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setRotation(tordania.math.Axis, float)
	 */
	public void setRotation(Axis ax,float r){
		values[ax.getIndex()+3]=r;
		dirty=true;
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setValues(float[])
	 */
	@Override
	public void setValues(float[] values) {
		// The length comes from the argument, so an array longer than 6 throws, and dirty is not
		// set.
		System.arraycopy(values, 0, this.values, 0, values.length);
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#getMatrix()
	 */
	@Override
	public float[] getMatrix(){
		// dirty is never cleared here, so the matrix is rebuilt on every call once it has been
		// set.
		if(dirty){
			
			// Filter angles from 360 to -360 to keep angular error low
			for(int a=3;a<6;a++){
				// A single step: 720 becomes 360, not 0; values only need to stay within this
				// range, not be normalised.
				if(values[a]>=360)values[a]=values[a]-360;
				if(values[a]<=-360)values[a]=values[a]+360;
			}
			
			// Reset matrix
			Matrix.setIdentityM(matrix, 0);
			Matrix.translateM(matrix, 0,values[0],values[1],values[2]);


			// Rotate in the configured order
			switch(rotationOrder){
				case XYZ:
					Matrix.rotateM(matrix, 0,values[3], 1, 0, 0);
					Matrix.rotateM(matrix, 0,values[4], 0, 1, 0);
					Matrix.rotateM(matrix, 0,values[5], 0, 0, 1);
					break;
				case XZY:
					Matrix.rotateM(matrix, 0,values[3], 1, 0, 0);
					Matrix.rotateM(matrix, 0,values[5], 0, 0, 1);
					Matrix.rotateM(matrix, 0,values[4], 0, 1, 0);
					break;
				case YZX:
					Matrix.rotateM(matrix, 0,values[4], 0, 1, 0);
					Matrix.rotateM(matrix, 0,values[5], 0, 0, 1);
					Matrix.rotateM(matrix, 0,values[3], 1, 0, 0);
					break;
				case YXZ:
					Matrix.rotateM(matrix, 0,values[4], 0, 1, 0);
					Matrix.rotateM(matrix, 0,values[3], 1, 0, 0);
					Matrix.rotateM(matrix, 0,values[5], 0, 0, 1);
					break;
				case ZXY:			
					Matrix.rotateM(matrix, 0,values[5], 0, 0, 1);
					Matrix.rotateM(matrix, 0,values[3], 1, 0, 0);
					Matrix.rotateM(matrix, 0,values[4], 0, 1, 0);
					break;
				case ZYX:					
					Matrix.rotateM(matrix, 0,values[5], 0, 0, 1);
					Matrix.rotateM(matrix, 0,values[4], 0, 1, 0);
					Matrix.rotateM(matrix, 0,values[3], 1, 0, 0);
					break;
				default:
					Matrix.rotateM(matrix, 0,values[3], 1, 0, 0);
					Matrix.rotateM(matrix, 0,values[4], 0, 1, 0);
					Matrix.rotateM(matrix, 0,values[5], 0, 0, 1);
					break;

			}

			// Skips the multiply for unit scale, the common case.
			if(scale[0]!=1 || scale[1]!=1 || scale[2]!=1)
				Matrix.scaleM(matrix, 0,scale[0], scale[1], scale[2]);
			

			if(parent!=null){
				// The parent goes on the left, so local transforms apply first and then the
				// parent's.
				System.arraycopy(matrix, 0, tmpMatrix, 0, 16);
				Matrix.multiplyMM(matrix, 0, parent.getMatrix(), 0, tmpMatrix, 0);
			}
		}
		
		return matrix;
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#getScale(tordania.math.Axis)
	 */
	@Override
	public float getScale(Axis ax){
		return scale[ax.getIndex()];
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#translate(tordania.math.Axis, float)
	 */
	public void translate(Axis ax,float t){
		values[ax.getIndex()]=values[ax.getIndex()]+t;
		
		dirty=true;
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#getValues()
	 */
	@Override
	public float[] getValues(){
		return values;
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#update()
	 */
	@Override
	public void update(){
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#rotate(tordania.math.Axis, float)
	 */
	@Override
	public void rotate(Axis ax, float angle){

			values[ax.getIndex()+3]=values[ax.getIndex()+3]+angle;

		dirty=true;
	}
	
	/* (non-Javadoc)
	 * @see tordania.transform.Transform#setScale(tordania.math.Axis, float)
	 */
	public void setScale(Axis ax,float scale){
		this.scale[ax.getIndex()]=scale;
		dirty=true;
	}

}
