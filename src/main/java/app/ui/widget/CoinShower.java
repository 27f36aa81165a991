/*
 * Animates a burst of coin sprites spiralling out from an origin inside the widget, and asks the
 * default view to close once, about five seconds after the reset. Per-coin state sits in parallel
 * arrays. getSmileyOverride seeds them and restarts the clock, layout events record the size, and
 * each paint advances and draws the released coins by the wall-clock gap since the previous paint.
 */
package app.ui.widget;

import static app.event.ActionCodes.*;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.format.Style;
import app.layout.FloatBoxSize;
import app.layout.NamedSize;
import app.serial.AlignedWidget;
import java.io.IOException;

public class CoinShower extends AlignedWidget {
	private static java.util.Random random = new java.util.Random();
	long startTime;

	int particleCount = 100;
	float[] offsetX = new float[particleCount];
	float[] offsetY = new float[particleCount];
	float[] radius = new float[particleCount];
	float[] angle = new float[particleCount];
	float[] speed = new float[particleCount];
	float[] spin = new float[particleCount];
	float originX = 0.5f;
	float originY = 0.5f;
	float spreadScale = 1;
	float gravity = 0;
	NamedSize[] coinFrames = {
			new FloatBoxSize("!Style/Win/money.png", 0.000f, 0, 0.125F, 1),
			new FloatBoxSize("!Style/Win/money.png", 0.125f, 0, 0.250F, 1),
			new FloatBoxSize("!Style/Win/money.png", 0.250f, 0, 0.375F, 1),
			new FloatBoxSize("!Style/Win/money.png", 0.375f, 0, 0.500F, 1),
			new FloatBoxSize("!Style/Win/money.png", 0.500f, 0, 0.625F, 1),
			new FloatBoxSize("!Style/Win/money.png", 0.625f, 0, 0.750F, 1),
			new FloatBoxSize("!Style/Win/money.png", 0.750f, 0, 0.875F, 1),
			new FloatBoxSize("!Style/Win/money.png", 0.875f, 0, 1, 1), };
	long lastFrameTime = System.currentTimeMillis();

	public CoinShower(Style fmt) {
		super(fmt);
		getSmileyOverride();
	}

	/**
	 * Gives each coin a random direction in [0, 2π) and a speed between 0.9 and about 1.043,
	 * clears its motion, and restarts the release and close clock.
	 */
	void getSmileyOverride() {
		startTime = System.currentTimeMillis();
		for (int i = 0; i < particleCount; i++) {
			this.angle[i] = random.nextFloat() * ((float) Math.PI) * 2;
			speed[i] = 0.9F + random.nextFloat() / 7f;
			radius[i] = 0;
			offsetX[i] = 0;
			offsetY[i] = 0;
			spin[i] = 0;
		}
	}

	/**
	 * This constructor also performs the reset, so the clock starts now.
	 */
	public CoinShower() {
		super(StandardFormat.PRESET_1);
		this.fillHorizontal();
		this.fillVertical();
		getSmileyOverride();
	}

	boolean timeoutFired = false;

	@Override
	public void handleEvent(Element2 e1) {
		super.handleEvent(e1);

		if (e1.type == ACTION_ALL) {
			width3 = super.alignedWidthOf(e1);
			height4 = super.alignedHeightOf(e1);
		}
		if (e1.type == ACTION_PAINT) {
			float cx = width3 * originX;
			float cy = height4 * originY;
			long now = System.currentTimeMillis();
			e1.setPosition(left2, top2);
			try {
				ClipCanvas s2 = e1.getView();
				// timeoutFired makes the close request go out only once, on the first paint after
				// 5000 ms.
				if (System.currentTimeMillis() - startTime > 5000 && !timeoutFired) {
					timeoutFired = true;
					Element2.defaultView.handleEvent(new Element2(ACTION_UNDERSCORE_ALL, ACTION_CLOSE, null));
				}
				int coinSize = (int) (Math.min(width3, height4) / 20.0f);
				// Step size scales with the frame gap and the coin size: a 30 ms gap with 20 px
				// coins gives 30 × 20 / 90 ≈ 6.7.
				float elapsedTime = ((now - lastFrameTime)) * (coinSize) / (90f - 0);
				// one more coin is released every 20 ms
				for (int i = Math.max(0,
						this.particleCount - (int) (System.currentTimeMillis() - startTime) / 20); i < particleCount; i++) {
					// Each coin moves to the next of the eight frames every 80 ms, offset by 5 ms
					// per index so neighbours are out of step.
					int nextD = (int) (((5 * i + (now)) / 80) % this.coinFrames.length);
					// With the defaults (spreadScale 1, originX 0.5, gravity 0, originY 0.5),
					// offsetX grows and offsetY shrinks by half the speed-scaled step.
					this.offsetX[i] += (this.spreadScale - this.originX) * speed[i] * elapsedTime;
					this.offsetY[i] += (this.gravity - this.originY) * speed[i] * elapsedTime;
					this.radius[i] = (float) (this.radius[i] + 0.9 * elapsedTime);
					if (radius[i] > coinSize * 1)
						radius[i] = coinSize * 1;
					this.angle[i] = (float) (this.angle[i] + 0.01 * elapsedTime);
					this.spin[i] = (float) (this.spin[i] - 0.0035 * elapsedTime);
					// Draw position is the centre plus drift, a circle of the capped radius at
					// angle, and a circle five times wider at spin, which turns the other way.
					s2.drawElementAt(this.coinFrames[nextD], (int) (offsetX[i] + cx
							+ this.radius[i] * Math.cos(this.angle[i]) + this.radius[i] * 5
									* Math.cos(this.spin[i]))
							, (int) (offsetY[i] + cy
									+ this.radius[i] * Math.sin(this.angle[i])
									+ this.radius[i] * 5 * Math.sin(this.spin[i])),
							coinSize, coinSize);

				}
			} finally {
				// Recording now even when drawing throws keeps the next step from covering a stale
				// gap, and the translation is undone likewise.
				lastFrameTime = now;
				e1.setPosition(-left2, -top2);
			}
		}
	}

	@Override
	public void readFields(VersionedReader f1) throws IOException {
		super.readFields(f1);
		originX = f1.readFloat();
		originY = f1.readFloat();
		spreadScale = f1.readFloat();
		gravity = f1.readFloat();
	}

	@Override
	public void writeFields(VersionedWriter f1) throws IOException {
		super.writeFields(f1);
		f1.writeFloat(originX);
		f1.writeFloat(originY);
		f1.writeFloat(spreadScale);
		f1.writeFloat(gravity);
	}
}
