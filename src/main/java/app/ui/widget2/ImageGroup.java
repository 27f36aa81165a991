/*
 * Draws one image scaled to the view's screen width with its aspect ratio kept, and lays over it a
 * set of shapes built from serialized control points. A layout event records the screen width, and
 * any event then rescales when the scaled width differs, which also moves and sizes every shape.
 * Paint events draw the image, and events then reach the shapes in list order.
 */
package app.ui.widget2;

import Platform.Images.DecodedImage;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.resourcecache.ResourceCache;
import app.serial.Widget;

import java.io.IOException;
import java.util.ArrayList;

public class ImageGroup extends Widget {

    public String imagePath;

    int kind;
    /**
     * points and shapes are parallel lists: shape i is built from point i and positioned by it.
     */
    ArrayList points = new ArrayList();
    ArrayList shapes = new ArrayList();
    int baseWidth =0, scaledWidth =0, scaledHeight =0;
    boolean dirty = false;

    public ImageGroup() {
        this(StandardFormat.PRESET_1);
    }

    public ImageGroup(Style style) {
        super( style);
    }

    /**
     * Scales each point's fractions by the given size: posX 0.5 with x 400 gives a shape x of 200.
     */
    private void rescale(float x, float y) {
        for ( int i=0; i< points.size(); i++ ) {
            ControlPoint controlPoint = (ControlPoint)points.get(i);
            Shape shape = (Shape) shapes.get(i);
            shape.setX( (int)(controlPoint.posX *x) );
            shape.setY( (int)(controlPoint.posY *y) );
            shape.setWidth2( (int)(controlPoint.sizeX *x) );
            shape.setHeight2( (int)(controlPoint.sizeY *y) );
        }
        dirty = true;
    }

    @Override
    public int getWidth() {
        return scaledWidth;
    }

    @Override
    public int getHeight() {
        return scaledHeight;
    }

    public void handleEvent(Element2 element2) {
        super.handleEvent(element2);

        // handle onSize
        Element2 element =element2;
        if ( element.type==ActionCodes.ACTION_ALL ) {
            baseWidth =element.view.screenWidth;
        }
        // Runs on every event, not only on layout, so while the image is not yet loaded or
        // baseWidth is 0 the scaling is tried again on later events.
        if ( scaledWidth !=baseWidth ) {
            DecodedImage image2 = ResourceCache.instance.getImage(imagePath, true);
            if (image2 != null && baseWidth>0) {
                int oldWidth = image2.getX();
                int oldHeight = image2.getY();
                int newWidth = baseWidth;
                // Height follows the aspect ratio using integer division: a 200 by 100 image at
                // baseWidth 400 becomes 400 by 200.
                int newHeight = oldHeight * baseWidth / oldWidth;
                scaledWidth = newWidth;
                scaledHeight = newHeight;
                rescale(scaledWidth, scaledHeight);
                GameMain.stateCode = 8949;
            }
        }

        // handle onPaint
        if ( element.type==ActionCodes.ACTION_PAINT && scaledWidth !=0 && scaledHeight !=0 ) {
            DecodedImage image2 = ResourceCache.instance.getImage(imagePath, true);
            // When the image is missing this returns before the shape loop, so the shapes are not
            // painted either.
            if ( image2==null ) {
                return; // not yet loaded
            }
            element.view.screen.drawStringRect( imagePath, image2, left2, top2, scaledWidth, scaledHeight);
        }
        for ( int i=0; i< shapes.size(); i++ ) {
            Shape shape = (Shape) shapes.get(i);
            shape.handleEvent( element );
        }
    }

    // --     IO     --
    public void readFields(VersionedReader versionedInputStream) throws IOException {
        imagePath = versionedInputStream.readString();
        kind =versionedInputStream.readInt();
        int count = versionedInputStream.readVarInt();
        // Shapes are rebuilt from the full points list, each from its point's type id and style
        // and the group's kind.
        for ( int i=0; i< count; i++ ) {
            points.add(new ControlPoint(versionedInputStream));
        }
        shapes.clear();
        for ( int i=0; i< points.size(); i++ ) {
            ControlPoint point = (ControlPoint)points.get(i);
            shapes.add( new Shape(point.typeId, kind, point.image) );
        }
    }

    public void writeFields(VersionedWriter versionedOutputStream) throws IOException {
        versionedOutputStream.writeString(imagePath);
        versionedOutputStream.writeInt(kind);
        versionedOutputStream.writeVarInt( points.size() );
        for ( int i=0; i< points.size(); i++ ) {
            ControlPoint point = (ControlPoint)points.get(i);
            point.write( versionedOutputStream );
        }
    }
}
