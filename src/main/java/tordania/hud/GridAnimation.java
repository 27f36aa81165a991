/*
 * Animates a single quad by swapping in precomputed texture-coordinate buffers, one for each cell
 * of a grid on an atlas. Callers first set the texture and its size with setTextureInfo, then call
 * buildFrames once for each row. Each cell's buffer is a copy of the quad's base coordinates,
 * placed on the atlas and uploaded. render steps through the columns of the current row on a fixed
 * interval, looping, and re-uploads all buffers when the context reset count no longer matches the
 * sprite's.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.culling.CullVolume;
import tordania.effect.Renderable;
import tordania.effect2.Motion;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.graphics.buffer.TextureCoordinateBuffer;
import tordania.light.Light;
import tordania.material.AtlasPacker;
import tordania.transform.Transform;

/**
 * Sprite sheet animation controller that supports regular grid only.
 */ 
public class GridAnimation implements SceneNode{
	
	private TextureCoordinateBuffer[][] frames;
	private AtlasPacker texture;
	private int column = 0 ,row = 0;
	/**
	 * Clock units between column steps. render advances at most one column per call and restarts
	 * the wait from now, so lost time is not caught up.
	 */
	private float frameInterval = 100;
	private long lastTime =0;
	private int width=0,height = 0;
	
	private Renderable sprite;
	private int rowCount;
	
	public GridAnimation(float width, float height, int rows)
	{
		sprite = new QuadMesh(width, height, 1, 1, null, false, true);
		sprite.getFlags().depthTestEnabled = false;
		this.rowCount = rows;
	}
	
	//Unbinds the atlas packer.
	public void reset()
	{
		this.texture = null;
	}
	
	public void setRow(int row)
	{
		// The column is left as it is, so the new row must have at least column+1 cells before the
		// next render.
		this.row = row;
	}
	
	public void setCell(int row, int column){
		sprite.getFlags().texCoords = frames[row][column];
		this.row = row; this.column= column;
		lastTime = GameUtil.getLastFrameTime();
	}
	
	public void setTextureInfo(int textureId, int width, int height)
	{
		sprite.getMaterial().setTextureHandle(textureId);
		this.width = width; this.height = height;
	}
	
	public void buildFrames(int row,int colCount,int width,int height){
		
		// Sized from the constructor's row count, so row must be below it; rows not yet built stay
		// null.
		if( this.frames == null )
			this.frames = new TextureCoordinateBuffer[rowCount][];
		
		// Created from the size given to setTextureInfo only on first use, so that call must come
		// first. reset drops it so the next build makes a new one.
		if( this.texture == null )
			this.texture = new AtlasPacker(this.width, this.height);
					
		//Precompute texture domain offsets
		frames[row] = new TextureCoordinateBuffer[colCount];
		int bufferSize = sprite.getFlags().texCoords.count; 
		for(int i=0;i<colCount;i++)
		{
			frames[row][i] = new TextureCoordinateBuffer(bufferSize);
			//Copy texture coordinates from base sprite
			frames[row][i].data = new float[bufferSize];
			System.arraycopy(sprite.getFlags().texCoords.data, 0,frames[row][i].data, 0, bufferSize);
			//Place sprite on atlas offsets
			this.texture.placeQuad(frames[row][i].data, height,width);
			frames[row][i].allocate();
			frames[row][i].copyData();
			frames[row][i].releaseData();
		}
		lastTime = GameUtil.getLastFrameTime();
	}
	
	@Override
	public void attach(CullVolume cullVolume) 
	{
		sprite.attach(cullVolume);
	}
	
	@Override
	public void attach(Motion motion)
	{
		sprite.attach(motion);
	}

	public int getColumn() {
		return column;
	}

	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) 
	{
		// When the sprite's last context id differs from the reset count, update re-uploads the
		// sprite and every built cell before drawing.
		if( sprite.getFlags().getLastContextId() != ContextManager.getResetCount() )
			this.update();
		long now = GameUtil.getLastFrameTime();
		if( now - lastTime >= frameInterval)
		{
			column++;
			//Looping animations
			if( column >= frames[row].length)
				column = 0;
			lastTime = now;
		}
		
		sprite.getFlags().texCoords = frames[row][column];
		sprite.render(gl, camera, light);
	}

	@Override
	public void setTransform(Transform transform) {
		this.sprite.setTransform(transform);
	}
	public int getRow() {
		return row;
	}
	@Override
	public MeshRenderer getFlags() {
		return sprite.getFlags();
	}
	@Override
	public RenderState getMaterial() {
		return sprite.getMaterial();
	}
	@Override
	public void update() {
		
		sprite.update();
		// Rows below rowCount that were never built are still null and are skipped.
		for(int i=0; i < this.frames.length;i++)
		{
			if( this.frames[i] == null )
				continue;
			for(int j=0;j < this.frames[i].length;j++)
			{
				this.frames[i][j].upload();
			}
		}
	}

	@Override
	public Transform getTransform() 
	{
		return this.sprite.getTransform();
	}
}
