/*
 * Gives an aligned widget an optional name code and an optional script. handleEvent answers
 * "script" and "name" requests addressed to the widget's name or to ACTION_UNDERSCORE_THIS,
 * storing new values and reporting the current ones in the event's key. Every other event goes to
 * the script, if one is set. The name and script are persisted after the alignment fields, behind
 * a flag byte.
 */
package app.serial;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.value.StringValue;
import app.format.Style;
import app.proto.ChannelSet;
import app.proto.Executable;

import java.io.IOException;

public abstract class NamedWidget extends AlignedWidget implements EventListener {

  /**
   * The name as an ActionCodes code; ACTION_EMPTY means unnamed, and only other values are written
   * out.
   */
  public int nameCode;

  public Executable script;

  public NamedWidget(final Style context) {
    super(context);
    nameCode = ActionCodes.ACTION_EMPTY;
    script = null;
  }

  /**
   * Writes only the inherited fields, without the flag byte, script or name, so data written this
   * way must be read back with readBase.
   */
  public void writeBase(VersionedWriter xiStream) throws IOException {
    super.writeFields(xiStream);
  }

  @Override
  public void handleEvent(final Element2 xiEvent) {
    super.handleEvent(xiEvent);

    // "script" and "name" requests addressed to this widget
    if ((xiEvent.code == nameCode)
        || (xiEvent.code == ActionCodes.ACTION_UNDERSCORE_THIS)) {
      if (xiEvent.type == ActionCodes.ACTION_SCRIPT) {
        if (xiEvent.value instanceof ChannelSet) {
          script = (ChannelSet) xiEvent.value;
        }
        // Sets the key even when the value was not a ChannelSet, so a request without a value just
        // reports the current script, which may be null.
        xiEvent.key = script;
        return;
      } else if (xiEvent.type == ActionCodes.ACTION_NAME) {
        if (xiEvent.value instanceof StringValue) {
          // The name goes through encode, so it is cut to six characters and reported in upper
          // case: "button1" comes back as "BUTTON".
          nameCode = ActionCodes.encode(((StringValue) xiEvent.value).value);
        }
        xiEvent.key = new StringValue(ActionCodes.decode(nameCode));
        return;
      }
    }

    // all unprocessed events fall here:
    // pass event to script, if any
    if (script != null) {
      script.handleEvent(xiEvent);
    }
  }

  @Override
  public void readFields(final VersionedReader xiStream) throws IOException {

    super.readFields(xiStream);

    // Bit 1 means a ChannelSet script follows and bit 2 means an int name code follows, in the
    // same order writeFields emits them.
    byte flag = xiStream.readByte();
    if ((flag & 1) > 0) {
      script = new ChannelSet();
      ((ChannelSet) script).readFields(xiStream);
    } else {
      script = null;
    }
    if ((flag & 2) > 0) {
      nameCode = xiStream.readInt();
    } else {
      nameCode = ActionCodes.ACTION_EMPTY;
    }

  }

  @Override
  public void writeFields(final VersionedWriter xiStream) throws IOException {

    super.writeFields(xiStream);

    byte flag = 0;
    // Only a ChannelSet script is written, so a script of any other Executable type reads back as
    // null.
    if ((this.script != null) && (this.script instanceof ChannelSet)) {
      flag = (byte) (flag | 1);
    }
    if (nameCode != ActionCodes.ACTION_EMPTY) {
      flag = (byte) (flag | 2);
    }
    xiStream.writeByte(flag);

    if ((this.script != null) && (this.script instanceof ChannelSet)) {
      ((ChannelSet) this.script).writeFields(xiStream);
    }
    if (nameCode != ActionCodes.ACTION_EMPTY) {
      xiStream.writeInt(nameCode);
    }
  }

  public void readBase(VersionedReader xiStream) throws IOException {
    super.readFields(xiStream);
  }
}
