/*
 * Lays out one content widget inside the largest box with a fixed width-to-height ratio that fits
 * this widget's aligned size, then centres the content in it. Layout events (ACTION_ALL) pass the
 * content a temporarily reduced view size; all other events are forwarded with the position
 * shifted by this widget's offset. Serialization stores the ratio, a font-table index for the
 * content's container and then the content itself.
 */
package app.ui.widget2;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.Style;
import app.serial.ObjectSerializer;
import app.serial.Widget;
import app.serial.NamedWidget;

import java.io.IOException;

public class RatioBox extends NamedWidget {
  public RatioBox(Style Style) {
    super(Style);
  }

  @Override
  public void handleEvent(Element2 Element2) {
    super.handleEvent(Element2);
    if (Element2.type == ActionCodes.ACTION_ALL) {
      width3 = alignedWidthOf(Element2);
      this.height4 = alignedHeightOf(Element2);
      int height = this.height4;
      // The ratio is width over height. E.g. height 200 and ratio 1.5 give width 300; with width3
      // 240 that is too wide, so the width becomes 240 and the height 240 / 1.5 = 160.
      int i = (int) (this.height4 * ratio);
      // Shrink to fit the width while keeping the ratio.
      if (i > width3) {
        i = width3;
        height = (int) (width3 * (1.0F / ratio));
      }
      // The caller's view size is saved and restored in finally, so it survives a content widget
      // that throws.
      int savedWidth = Element2.view.screenWidth;
      int savedHeight = Element2.view.screenHeight;
      Element2.view.screenWidth = i;
      Element2.view.screenHeight = height;
      try {
        content.handleEvent(Element2);
      } finally {
        Element2.view.screenWidth = savedWidth;
        Element2.view.screenHeight = savedHeight;
      }
      // Centring uses the content's own reported size, which can be smaller than the box it was
      // given.
      content.left2 = (width3 - content.getWidth()) / 2;
      content.top2 = (this.height4 - content.getHeight()) / 2;
    } else {
      Element2.setPosition(left2, top2);
      try {
        content.handleEvent(Element2);
      } finally {
        Element2.setPosition(-left2, -top2);
      }
    }
  }

  float ratio;
  Widget content;

  @Override
  public void readFields(VersionedReader reader) throws IOException {
    super.readFields(reader);
    ratio = reader.readFloat();
    // The var-int is an index into the reader's font table; the field order matches writeFields:
    // ratio, index, content.
    content = ObjectSerializer.readOrDefault(reader, reader.getFont(reader.readVarInt()));
  }

  @Override
  public void writeFields(VersionedWriter writer) throws IOException {
    super.writeFields(writer);
    writer.writeFloat(ratio);
    // content must be non-null here, because its container is registered in the writer's font
    // table before the content is written.
    writer.writeVarInt(writer.addFont(content.container));
    ObjectSerializer.write(writer, content);
  }

}
