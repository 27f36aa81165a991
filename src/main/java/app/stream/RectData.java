/*
 * Stores two SizeRule references with spacing and offset values, and reads or writes them in a
 * versioned format. From version 35 both rules are written; earlier versions carry a single rule
 * that is shared by both fields.
 */
package app.stream;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;
import app.layout.SizeRule;

import java.io.IOException;

public class RectData {

  public int spacingX;

  public int spacingY;

  public int offsetX;

  public int offsetY;

  public SizeRule secondaryRef;

  public SizeRule primaryRef;

  public RectData(SizeRule xcPrimRef, int xiSpaceX, int xiSpaceY,
      int xiOffsetX, int xiOffsetY) {
    // These defaults are overwritten by the arguments a few lines below.
    spacingX = 4;
    spacingY = 4;
    offsetX = 0;
    offsetY = 0;
    // Both rules start as the same object.
    secondaryRef = xcPrimRef;
    primaryRef = xcPrimRef;
    spacingX = xiSpaceX;
    spacingY = xiSpaceY;
    offsetX = xiOffsetX;
    offsetY = xiOffsetY;
  }

  public RectData(VersionedReader reader) throws IOException {
    spacingX = 4;
    spacingY = 4;
    offsetX = 0;
    offsetY = 0;
    readFrom(reader);
  }

  public void readFrom(VersionedReader reader) throws IOException {
    if (reader.version >= 35) {
      primaryRef = (SizeRule) ObjectCodec.read(reader);
      secondaryRef = (SizeRule) ObjectCodec.read(reader);
    } else {
      primaryRef = secondaryRef = (SizeRule) ObjectCodec.read(reader);
    }
    // Four ints, in the same order writeTo emits them.
    spacingX = reader.readInt();
    spacingY = reader.readInt();
    offsetX = reader.readInt();
    offsetY = reader.readInt();
  }

  public void writeTo(VersionedWriter writer) throws IOException {
    if (writer.version >= 35) {
      ObjectCodec.write(writer, primaryRef);
      ObjectCodec.write(writer, secondaryRef);
    } else {
      ObjectCodec.write(writer, primaryRef);
    }
    writer.writeInt(spacingX);
    writer.writeInt(spacingY);
    writer.writeInt(offsetX);
    writer.writeInt(offsetY);
  }
}
