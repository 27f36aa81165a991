/*
 * Paints an animated celebration: a burst of coin sprites thrown from a point two-thirds down the
 * widget, a fan of wheel images rocking on a short cycle, and a cycling win banner. A layout event
 * stores the widget size for later paints. Each paint advances every particle by the time since
 * the previous paint, kept in startTime, before drawing it. Particle positions and velocities live
 * in parallel arrays indexed by particle, and serialization reads and writes only the superclass
 * fields.
 */
package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.format.Style;
import app.layout.FloatBoxSize;
import app.layout.NamedSize;
import app.resourcecache.ResourceCache;
import app.serial.AlignedWidget;
import Platform.Images.DecodedImage;

import java.io.IOException;
import java.util.Random;

public class ParticleBackdrop extends AlignedWidget {
    @Override
    public void readFields(VersionedReader in) throws IOException {
        super.readFields(in);
    }

    @Override
    public void writeFields(VersionedWriter out) throws IOException {
        super.writeFields(out);
    }

    private static Random random = new Random();
    /**
     * The four arrays are sized once from this value when the object is built, so changing it
     * later would index past their ends.
     */
    int particleCount = 100;
    float[] offsetX = new float[particleCount];
    float[] offsetY = new float[particleCount];

    float[] velocityX = new float[particleCount];
    float[] velocityY = new float[particleCount];

    /**
     * Eight entries name the same image with bounds stepping by 0.125 from 0 to 1. The paint step
     * picks one per particle by time.
     */
    NamedSize[]moneySprites = new NamedSize[] {
        new FloatBoxSize("!Style/Win/money.png",0F,0F,0.125F,1F),
        new FloatBoxSize("!Style/Win/money.png",0.125F,0F,0.25F,1F),
        new FloatBoxSize("!Style/Win/money.png",0.25F,0F,0.375F,1F),
        new FloatBoxSize("!Style/Win/money.png",0.375F,0F,0.5F,1F),
        new FloatBoxSize("!Style/Win/money.png",0.5F,0F,0.625F,1F),
        new FloatBoxSize("!Style/Win/money.png",0.625F,0F,0.75F,1F),
        new FloatBoxSize("!Style/Win/money.png",0.75F,0F,0.875F,1F),
        new FloatBoxSize("!Style/Win/money.png",0.875F,0F,1F,1F),
    };

    String[]wheelFrames = new String[] {
            "!Style/Win/w0.png",
            "!Style/Win/w1.png",
            "!Style/Win/w2.png",
            "!Style/Win/w3.png",
            "!Style/Win/w4.png",
            "!Style/Win/w5.png",
    };
    String[]winFrames = new String[] {
            "!Style/Win/win0.png",
            "!Style/Win/win1.png",
            "!Style/Win/win2.png",
            "!Style/Win/win3.png",
            "!Style/Win/win4.png",
            "!Style/Win/win5.png",
            "!Style/Win/win6.png",
            "!Style/Win/win7.png",
    };

    long startTime = System.currentTimeMillis();

    public ParticleBackdrop() {
        super(StandardFormat.PRESET_1);
        fillHorizontal();
        fillVertical();
    }

    public ParticleBackdrop(Style style) {
        super(style);
        getSmileyOverride();
    }

    /**
     * Restarts the burst by returning every particle to the origin with a horizontal speed in
     * [-0.5, 0.5) and an upward speed in (-1, 0]. The Style constructor calls it and the
     * no-argument constructor does not, which leaves all velocities at zero there.
     */
    void getSmileyOverride() {
        for (int i = 0; i < particleCount; i++) {
            velocityX[i] = random.nextFloat()-0.5F;
            velocityY[i] = -random.nextFloat();
            offsetX[i] = 0F;
            offsetY[i] = 0F;
        }
    }

    @Override
    public void handleEvent(Element2 event) {
        super.handleEvent(event);
        // Layout pass: stores the aligned size that every later paint uses.
        if (event.type == ActionCodes.ACTION_ALL) {
            width3 = super.alignedWidthOf(event);
            height4 = super.alignedHeightOf(event);
        }
        if (event.type == ActionCodes.ACTION_PAINT) {
            float x = width3 / 2;
            float y = height4 * 2/3;
            long curTime = System.currentTimeMillis();
            // Shifts drawing to the widget's origin. The finally block shifts back by the same
            // amount even if drawing throws.
            event.setPosition(left2,top2);
            try {
                ClipCanvas cliprenderer = event.getView();
                // Only particle 0 is checked: once it is 2500 units below the origin, all
                // particles restart.
                if(offsetY[0]>2500F){
                    getSmileyOverride();
                }
                // Sprite size is a twentieth of the smaller side, for example 20 for a 400 by 600
                // widget. Motion scales with it, so 30 ms since the last paint gives timeDelta 30
                // * 20 / 15 = 40.
                int moneySize = (int)(Math.min(width3,height4)/20F);
                float timeDelta = (curTime-startTime)*moneySize/15F;
                for (int i = 0; i < particleCount; i++) {
                    // Frames advance every 80 ms, and each particle is offset by 5 ms times its
                    // index so neighbours are out of step. The modulo keeps the index within the
                    // eight sprites.
                    int spriteNum = (int)(((curTime+(5*i))/(80L))%(long)moneySprites.length);

                    // Velocity changes before position: with timeDelta 40 the downward speed grows
                    // by about 0.027 this paint, and the position then moves by the new velocity.
                    velocityY[i] += timeDelta/1500F;
                    offsetX[i] += timeDelta*velocityX[i];
                    offsetY[i] += timeDelta*velocityY[i];
                    cliprenderer.drawElementAt(moneySprites[spriteNum],
                            (int)(x+offsetX[i]),(int)(y+offsetY[i]),moneySize,moneySize);
                }
                DecodedImage wheelOrig1 = ResourceCache.instance.getImage(wheelFrames[0],true);
                // Fraction of a 600 ms cycle, turned into an angle in radians on the next line.
                float wheelShake = ((float)(System.currentTimeMillis()%600L))/600F;
                float wheelPos = wheelShake * 6.2831855F;
                if(wheelOrig1!=null){
                    float wheelScale = Math.min(width3,height4);
                    float wheelImageH = wheelOrig1.getX()*wheelScale/600F;
                    float wheelImageW = wheelOrig1.getY()*wheelScale/600F;
                    // The six wheel frames fan from -pi/2 to pi/2 in steps of pi/5. Each rocks by
                    // the sine of the shared angle plus 0.3 radians per index, so the fan ripples
                    // rather than moving as one. The image size is scaled by the smaller widget
                    // side over 600.
                    for(int i = 0; i < wheelFrames.length; i++){
                        float wheelShakeI = (float)Math.sin(wheelPos+(0.3*i));
                        float wheelRot = (float)((-Math.PI/2.0)+(Math.PI*i/((double)wheelFrames.length-1.0)));
                        float sinAngle = (float)Math.cos(wheelRot);
                        float cosAngle = (float)Math.sin(wheelRot);
                        DecodedImage wheelBuf = ResourceCache.instance.getImage(wheelFrames[i],true);
                        float ptX = x-(cosAngle*wheelShakeI*wheelImageH);
                        float ptY = y-(wheelShakeI*sinAngle*wheelImageH);
                        // The eight coordinates are four x,y pairs around ptX and ptY, built from
                        // the scaled sizes times the two angle terms, so the drawn image turns
                        // with wheelRot.
                        cliprenderer.drawStringFloat(wheelFrames[i], wheelBuf,
                                ptX-wheelImageH*sinAngle-wheelImageW*cosAngle, ptY+wheelImageH*cosAngle-wheelImageW*sinAngle,
                                ptX+wheelImageH*sinAngle-wheelImageW*cosAngle, ptY-wheelImageH*cosAngle-wheelImageW*sinAngle,
                                ptX-wheelImageH*sinAngle, ptY+wheelImageH*cosAngle,
                                ptX+wheelImageH*sinAngle, ptY-wheelImageH*cosAngle
                                );
                    }
                }
                // The banner frame changes every 90 ms across the eight win images.
                int wheelSplit = (int)((System.currentTimeMillis()/90L)%(long)winFrames.length);
                float winX = x;
                wheelOrig1 = ResourceCache.instance.getImage(winFrames[wheelSplit],true);
                for(int i =0; i < winFrames.length; i++) {
                    if (i!=wheelSplit)
                        ResourceCache.instance.getImage(winFrames[wheelSplit],true);
                }
                if(wheelOrig1!=null){
                    float wheelScale = Math.min(width3,height4);
                    float wheelImageW = wheelOrig1.getX()*wheelScale/900F;
                    float wheelImageH   = wheelOrig1.getY()*wheelScale/900F;
                    // The banner is scaled by the smaller side over 900 and centered on x, with
                    // its bottom edge a third of its height below y.
                    float winY = y+(wheelImageH/3F);
                    cliprenderer.drawStringFloat(winFrames[wheelSplit], wheelOrig1,
                            winX-(wheelImageW/2),winY-wheelImageH,
                            winX+(wheelImageW/2),winY-wheelImageH,
                            winX-(wheelImageW/2),winY,
                            winX+(wheelImageW/2),winY);
                }
            } finally {
                // Resetting here, even after a failure, makes the next paint's timeDelta cover
                // only the time since this paint.
                startTime = curTime;
                event.setPosition(-left2,-top2);
            }
        }
    }
}
