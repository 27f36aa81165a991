/*
 * Screen-space button that points toward an anchor position as seen from a tracked camera
 * position. While the anchor is far enough away it fades in a backdrop and accepts taps. Each
 * render calls update, which adds or removes anchorOffset on the shared camera vector according to
 * world state. It then places the icon from the anchor-to-camera direction, moves the hit box
 * there and ramps fade.intensity by elapsed frame time. A touch down is claimed only while engaged
 * and inside the hit box, a release counts when TapDetector judges it a tap, and consumeRelease
 * reports each tap once. update dereferences camera, so setCamera must come before the first
 * render.
 */
package tordania.touch;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.camera2.Device;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.g.mesh.QuadMesh;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec3;
import tordania.scene.WorldScreen;
import tordania.transform.PointRotationY;

public class HomeButton implements TouchListener
{
	private float width;

	private float height;

	/**
	 * Caller's vector from setCamera; update changes it in place through the anchorOffset add and
	 * subtract and a temporary z shift.
	 */
	private Vec3 camera;

	private float maxRange;

	private float maxSpeed;

	/**
	 * Whether the anchor is far enough away to show the button; this gates drawing, touch
	 * acceptance and the fade direction.
	 */
	private boolean engaged;

	private float offsetY;

	private boolean touched;

	private boolean released;

	private boolean forceDraw;

	/**
	 * Intensity change per unit of frame time, so a full fade from 0 to 1 takes about 333 units.
	 */
	private float fadeRate;

	/**
	 * Whether anchorOffset is currently added into the camera vector; it guards against adding or
	 * subtracting the offset twice.
	 */
	private boolean attached;

	private float anchorX;

	private float anchorY;

	private Vec3 anchor;

	private Vec3 anchorOffset;

	/**
	 * Light used only for its intensity, which acts as the backdrop's fade level clamped to the
	 * range 0 to 1.
	 */
	private DirectionalLight fade;

	private int homeIconId;

	private int homeBackId;

	private QuadMesh homeIcon;

	private QuadMesh homeBack;

	private HitBox hitArea;

	private TapDetector tapDetector;

	private long lastTime;

	public HomeButton(float x, float y, Vec3 anchor)
	{
		maxRange = 3f;
		maxSpeed = 5f;
		engaged = false;
		offsetY = 0f;
		touched = false;
		released = false;
		forceDraw = false;
		fadeRate = 0.003f;
		attached = false;
		anchorX = x;
		anchorY = y;
		this.anchor = anchor;
		anchorOffset = new Vec3(0.2f, 0f, -0.2f);
		fade = new DirectionalLight();
		fade.intensity = 1f;
		homeIconId = AppContext.getTextures().getOrCreateId("homeicon");
		homeBackId = AppContext.getTextures().getOrCreateId("homeback");
		homeIcon = new QuadMesh(anchorX, anchorY, 1f, 1f, null, false, false);
		homeIcon.getFlags().depthTestEnabled = false;
		homeIcon.getFlags().blendEnabled = true;
		homeIcon.getMaterial().setTextureHandle(homeIconId);
		homeIcon.setTransform(new PointRotationY(0.5f * Device.getScreenBounds()[2], 0.5f * Device.getScreenBounds()[3], 0f, 0f));
		homeBack = new QuadMesh(anchorX, anchorY, 1f, 1f, null, false, false);
		homeBack.getFlags().depthTestEnabled = false;
		homeBack.getFlags().blendEnabled = true;
		homeBack.getMaterial().setTextureHandle(homeBackId);
		homeBack.getMaterial().setTextureByName("fa");
		homeBack.setTransform(homeIcon.getTransform());
		hitArea = new HitBox();
		hitArea.setSize(x, y);
		tapDetector = new TapDetector(x, 500L);
		// Starts the fade clock here, so the first update measures elapsed time from construction.
		lastTime = GameUtil.getLastFrameTime();
	}

	private void update()
	{
		long now = GameUtil.getLastFrameTime();
		// The offset is removed when WorldScreen's state becomes non-zero and added back when it
		// returns to 0, keeping attached in step with the camera vector.
		if (attached && (WorldScreen.getInstance().handleStateChange() != 0))
		{
			attached = false;
			camera.subtract(anchorOffset);
		}
		if (!attached && (WorldScreen.getInstance().handleStateChange() == 0))
		{
			attached = true;
			camera.add(anchorOffset);
		}
		// Pixels per world unit, since the screen width spans 2*maxRange units; for example, width
		// 1080 with maxRange 3 gives 180.
		float ratio = width / (maxRange * 2f);
		// Shifts camera.z by offsetY converted to world units so the direction is measured from
		// the shifted point; the change is undone below because the vector is shared.
		camera.z += offsetY / ratio;
		// If anchor and camera coincide, distance is 0 and px and pz become NaN.
		float distance = Vec3.distance(anchor, camera);
		float speed = distance * ratio;
		float x = Math.abs(anchor.x - camera.x);
		float y = Math.abs(anchor.z - camera.z);
		float px = x / distance;
		float pz = y / distance;
		// The button is never engaged in state 1 or while paused in state 0. Otherwise it engages
		// beyond 90% of min(maxRange, maxSpeed), for example 0.9*3 = 2.7 units with the defaults,
		// and the icon is then pinned at 45% of the smaller screen side from the center.
		if (((WorldScreen.getInstance().handleStateChange() == 0) && WorldScreen.getInstance().isPaused())
				|| (WorldScreen.getInstance().handleStateChange() == 1))
			engaged = false;
		else
			if (distance > Math.min(maxRange, maxSpeed) * 0.9f)
			{
				engaged = true;
				speed = Math.min(width, height) * 0.45f;
			} else
				engaged = false;
		// Place the icon on screen in the anchor's direction from the camera
		px = anchor.x > camera.x ? (0.5f * width) - (px * speed) : (speed * px) + (0.5f * width);
		// offsetY is added in both branches, so after resize the icon sits a tenth of the viewport
		// height lower.
		pz = anchor.z > camera.z ? (speed * pz) + (0.5f * height) + offsetY : (0.5f * height) - (speed * pz)
				+ offsetY;
		camera.z -= offsetY / ratio;
		homeIcon.getTransform().setPosition(Axis.X, px);
		homeIcon.getTransform().setPosition(Axis.Y, pz);
		hitArea.setCenter(px, pz);
		// The fade moves toward 1 while engaged and toward 0 otherwise, scaled by elapsed time and
		// clamped; for example, 100 elapsed units change the intensity by 0.3.
		if (engaged && fade.intensity < 1f)
		{
			fade.intensity += fadeRate * (now - lastTime);
			if (fade.intensity > 1f)
				fade.intensity = 1f;
		} else
			if (!engaged && fade.intensity > 0f)
			{
				fade.intensity -= fadeRate * (now - lastTime);
				if (fade.intensity < 0f)
					fade.intensity = 0f;
			}
		lastTime = now;
	}

	@Override
	public void resize()
	{
		int[] viewport = Camera.getViewport();
		width = viewport[2];
		height = viewport[3];
		// Negative by a tenth of the viewport height, and also used in update as the temporary
		// camera z shift.
		offsetY = -0.1f * height;
	}

	public void setSpeedLimits(float range, float speed)
	{
		maxRange = range;
		maxSpeed = speed;
	}

	@Override
	public void render(AndroidGL20 gl, Camera camera, Light ambient)
	{
		update();
		// Drawn only while engaged, unless forced; onTouchDown accepts touches only while
		// engaged.
		if (forceDraw || engaged)
		{
			// Switches to source-alpha blending for the two quads, then leaves the blend function
			// at ONE, ONE_MINUS_SRC_ALPHA when done.
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			// The backdrop is lit by fade, so its brightness follows the fade level; drawing is
			// skipped once the backdrop has fully faded.
			if (fade.intensity > 0f)
				homeBack.render(gl, camera, fade);
			homeIcon.render(gl, camera, ambient);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
	}

	public void setCamera(Vec3 pos)
	{
		// Stores a reference to pos, and if already attached adds anchorOffset to it at once, so
		// the caller's vector is changed.
		camera = pos;
		if (attached)
			camera.add(anchorOffset);
	}

	public void setForceDraw(boolean value)
	{
		forceDraw = value;
	}

	@Override
	public void dispose()
	{
		homeIcon.update();
	}

	@Override
	public boolean onTouchDown(float x, float y)
	{
		// Claims the touch only while engaged and inside the hit box, starting tap timing there;
		// touched then gates drag tracking.
		boolean res = false;
		if (!engaged)
			res = false;
		else
		{
			touched = hitArea.contains(x, y);
			if (touched)
				tapDetector.begin(x, y);
			res = touched;
		}
		return res;
	}

	public boolean consumeRelease()
	{
		// Read-and-clear: returns true once for a completed tap, then false until the next tap.
		boolean released = this.released;
		this.released = false;
		return released;
	}

	@Override
	public boolean onTouchDrag(float x, float y)
	{
		if (touched)
			tapDetector.track(x, y);
		return false;
	}

	@Override
	public void onTouchUp(float x, float y)
	{
		// Overwritten on every up, so an unconsumed tap is lost if another up arrives before
		// consumeRelease.
		released = tapDetector.isTap();
		touched = false;
	}
}
