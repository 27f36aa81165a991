package tordania.core;

import android.opengl.Matrix;

import app.event.ActionCodes;
import tordania.graphics.buffer.TextureCoordinateBuffer;

public class GameUtil {

    static {
        errorlog.ErrorFile.setFileNamePrefix("GOKRU");
        tordania.graphics.buffer.SpriteCatalog.setLowDetail(true);
        tordania.scene.WaterfallLevel.setPortrait(true);
    }

    static {
        stuffs.billing.BillingManager.setEnabled(true);
    }

    static {
        app.widget.Countdown.abbreviate = false;
        com.sdk.config.SdkConfig.debug = false;
        com.sdk.config.SdkConfig.packageName = "com.example.game";
    }

    /**
     * Event keys are computed once, when the class loads.
     */
    public static final int tpjKey = ActionCodes.encode("TPJ");

    public static final int tpjUidKey = ActionCodes.encode("TPJUID");

    public static final int ccbKey = ActionCodes.encode("CCB");

    public static final int ccbGuiKey = ActionCodes.encode("CCBGUI");

    private static long deltaTime;
    /**
     * Set when the class loads, so the first measured delta counts from class initialization,
     * capped below.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    private static boolean running = true;
    private static boolean timingEnabled = true;
    private static float[] identityMatrix = null;


    /**
     * Clamp float limit.
     *
     * @param min    the min
     * @param max    the max
     * @param number the number
     * @return clamped value
     */
    public static float clampFloat(float min, float max, float number) {
        // min equal to max is allowed and always returns that value. min above max throws.
        if (min > max) {
            throw new IllegalArgumentException(min + " !<= " + max);
        } else {
            return number < min ? min : (number > max ? max : number);
        }
    }

    /**
     * Distance 2 d.
     *
     * @param x       first x
     * @param z       first z
     * @param neighbx second x
     * @param neighbz second z
     * @return euclidean distance
     */
    public static float distance2D(float x, float z, float neighbx, float neighbz) {
        return (float) Math.sqrt((neighbx - x) * (neighbx - x) + (neighbz - z) * (neighbz - z));
    }

    /**
     * Offset of a block index along one axis, centered on the total size.
     *
     * @param ind    the block index
     * @param blocks the block count
     * @param height the total size
     * @param check  the size added to the centering
     * @return axis offset value
     */
    public static float tileOffset(int ind, int blocks, float height, float check) {
        // For example, ind 1, blocks 4, height 8 and check 2 give 0.25 * 8 - 4 + 1 = -1.
        return ind / (float) blocks * height - height * 0.5F + check * 0.5F;
    }

    /**
     * Clamp int limit.
     *
     * @param min    the min
     * @param max    the max
     * @param number the number
     * @return clamped value
     */
    public static int clampInt(int min, int max, int number) {
        if (min <= max) {
            return number < min ? min : (number > max ? max : number);
        } else {
            throw new IllegalArgumentException(min + " !<= " + max);
        }
    }

    /**
     * Time between the last two frames in milliseconds, capped at 100.
     *
     * @return delta time
     */
    public static long getDeltaTime() {
        return deltaTime;
    }


    /**
     * Create tile grid texture buffer [ ].
     *
     * @param blockWidth        the block width
     * @param blockHeight       the block height
     * @param blocksHorizontal  the blocks horizontal
     * @param blocksVertical    the blocks vertical
     * @param totalSpriteLevels the number of buffers to create
     * @return tiled texture buffer
     */
    public static TextureCoordinateBuffer[] createTileGrid(float blockWidth, float blockHeight, int blocksHorizontal, int blocksVertical, int totalSpriteLevels) {
        // Slots whose index is never reached by the loops stay null.
        TextureCoordinateBuffer[] texs = new TextureCoordinateBuffer[totalSpriteLevels];

        for (int row = 0; row < blocksVertical; ++row) {
            for (int col = 0; col < blocksHorizontal; ++col) {
                // Indices at or past totalSpriteLevels end the current row. Later rows still run
                // and break again.
                int ind = row * blocksHorizontal + col;
                if (ind >= texs.length) {
                    break;
                }

                // Four u,v corners of one cell, laid out in the order the buffer consumer expects.
                TextureCoordinateBuffer b = texs[ind] = new TextureCoordinateBuffer(
                        new float[]{col * blockWidth, (row + 1) * blockHeight, (col + 1) * blockWidth, row * blockHeight,
                                col * blockWidth, row * blockHeight, (col + 1) * blockWidth, (row + 1) * blockHeight
                        });
                // The position is reset before copying and again after, so the buffer reads from
                // the start. The client-side data is then released.
                b.allocate();
                b.setPosition(0);
                b.copyData();
                b.setPosition(0);
                b.releaseData();
            }
        }
        return texs;
    }


    /**
     * Is running boolean.
     *
     * @return running state
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Update delta time.
     */
    public static void updateDeltaTime() {
        if (timingEnabled) {
            deltaTime = System.currentTimeMillis() - lastFrameTime;
            // Capping at 100 ms keeps a long stall from producing a huge step. For example, a 250
            // ms gap reports 100.
            if (deltaTime > 100) deltaTime = 100;
            lastFrameTime = System.currentTimeMillis();
        } else deltaTime = 0L;
    }

    /**
     * Gets last frame time.
     *
     * @return time of the last frame update in milliseconds
     */
    public static long getLastFrameTime() {
        return lastFrameTime;
    }

    /**
     * Lazily created shared 4x4 identity matrix.
     *
     * @return identity matrix
     */
    public static float[] getIdentityMatrix() {
        // One shared array is created on first call. Callers must not write to it, or every user
        // sees the change.
        if (identityMatrix == null) {
            identityMatrix = new float[16];
            Matrix.setIdentityM(identityMatrix, 0);
        }
        return identityMatrix;
    }


    /**
     * Is timing enabled boolean.
     *
     * @return timing enabled
     */
    public static boolean isTimingEnabled() {
        return timingEnabled;
    }

}
