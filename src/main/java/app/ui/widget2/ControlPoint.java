/*
 * One serialized control point of an image group: a type id, a position and size stored as floats,
 * and a style, read by the constructor and written back by write in the same field order.
 */
package app.ui.widget2;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.format.Style;

import java.io.IOException;

class ControlPoint {
    int typeId;
    /**
     * ImageGroup.rescale multiplies these by the scaled image width and height, so they act as
     * fractions of the image.
     */
    float posX, posY, sizeX, sizeY;
    Style image;

    public ControlPoint(VersionedReader versionedInputStream) throws IOException {
        typeId = versionedInputStream.readInt();
        posX = versionedInputStream.readFloat();
        posY = versionedInputStream.readFloat();
        sizeX = versionedInputStream.readFloat();
        sizeY = versionedInputStream.readFloat();
        // Styles are stored as an index into the stream's shared table, which addFont fills
        // when writing.
        image = versionedInputStream.getFont(versionedInputStream.readVarInt());
    }

    public void write(VersionedWriter versionedOutputStream) throws IOException {
        versionedOutputStream.writeInt(typeId);
        versionedOutputStream.writeFloat(posX);
        versionedOutputStream.writeFloat(posY);
        versionedOutputStream.writeFloat(sizeX);
        versionedOutputStream.writeFloat(sizeY);
        versionedOutputStream.writeVarInt(versionedOutputStream.addFont(image));
    }
}
