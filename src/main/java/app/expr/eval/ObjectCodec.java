/*
 * Maps persistable objects to one-byte type ids and back, so a tree of mixed objects can be
 * written to and read from a versioned stream. write picks a tag for each object: 102 for event
 * targets from version 19, 99 for plain widgets, 100 for size rules, 101 for styles, and otherwise
 * the id from typeIdOf followed by the object's own writeFields. read reads that byte and passes
 * tags 99 to 102 to their own codecs. For any other tag it builds an empty instance with
 * createById and lets it fill itself through readFields. Ids must stay paired between typeIdOf and
 * createById, or streams already written stop reading back. createForFile is a separate path that
 * picks an empty object from a file name's extension.
 */
package app.expr.eval;

import java.io.IOException;

import app.codec.DebugUtil;
import app.codec.NodeCodec;
import app.codec.CodecException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.value.BooleanValue;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.format.Style;
import app.format.StandardFormat;
import app.frame.BoundsRecord;
import app.frame.Element2;
import app.frame.FlagRecord;
import app.frame.Frame;
import app.frame.ItemGrid;
import app.frame.LayoutGroup;
import app.frame.NamedAmount;
import app.frame.PairedState;
import app.frame.RectRecord;
import app.frame.StateContainer;
import app.frame.StatusRecord;
import app.handler.EventTarget;
import app.layout.SizeRule;
import app.proto.MessageCommand;
import app.serial.ObjectSerializer;
import app.style.DefaultStyle;
import app.ui.style.AnimatedStyle;
import app.ui.style.ButtonStyle;
import app.ui.style.ComponentStyle;
import app.ui.style.ProgressBarStyle;
import app.serial.Widget;
import app.ui.widget2.MarkupPage;
import app.view.BackgroundWindow;
import app.view.BoardView;
import app.view.WidgetBase;
import Platform.Images.DecodedImage;
import stuffs.model.AccountStore;
import stuffs.model.Credentials;
import start.MainActivity;

public class ObjectCodec
{
    /**
     * Walks an instanceof chain and returns the first id that matches, so a subclass has to be
     * tested before its base: NamedAmount and Element2 extend BoundsRecord and are checked ahead
     * of it, giving 36 and 37 rather than 35. Null gives -1, and an unmatched object is logged and
     * gives -2; write stores either of these bytes with no fields after it.
     */
    private static byte typeIdOf(Persistable obj)
    {
        byte id;
        if (obj == null)
        {
            id = -1;
        } else
        {
            // A WidgetBase returns here only for the listed subtypes. Any other WidgetBase is
            // logged and then goes on to the checks below, where it can still match a later type
            // or end as -2.
            if (obj instanceof WidgetBase)
            {
                if (obj instanceof BackgroundWindow)
                {
                    return 21;
                }
                if (obj instanceof BoardView)
                {
                    return 22;
                }
                // Component styles get ids 25 to 27. A ComponentStyle outside those three is
                // logged here and then logged again by the WidgetBase message below.
                if (obj instanceof ComponentStyle)
                {
                    if (obj instanceof ProgressBarStyle)
                    {
                        return 25;
                    }
                    if (obj instanceof ButtonStyle)
                    {
                        return 26;
                    }
                    if (obj instanceof AnimatedStyle)
                    {
                        return 27;
                    }
                    String cObj = DebugUtil.describe(obj);
                    DebugUtil.logMessage("S_Number", (new StringBuilder()).append("S_Number.GetNumber[PA_Menu] cObj=").append(cObj).toString());
                }
                String cObj = DebugUtil.describe(obj);
                DebugUtil.logMessage("S_Number", (new StringBuilder()).append("S_Number.GetNumber[A_WinStart] cObj=").append(cObj).toString());
            } else
            if (obj instanceof IntValue)
            {
                return 1;
            }
            if (obj instanceof MarkupPage)
            {
                id = 3;
            } else
            if (obj instanceof DecodedImage)
            {
                id = 4;
            } else
            if (obj instanceof ValueList)
            {
                id = 5;
            } else
            if (obj instanceof Sheet)
            {
                id = 6;
            } else
            if (obj instanceof MessageCommand)
            {
                id = 7;
            } else
            if (obj instanceof StringValue)
            {
                id = 8;
            } else
            if (obj instanceof Point)
            {
                id = 9;
            } else
            if (obj instanceof IndexedList)
            {
                id = 10;
            } else
            if (obj instanceof DefaultStyle)
            {
                id = 11;
            } else
            if (obj instanceof BooleanValue)
            {
                id = 12;
            } else
            if (obj instanceof LayoutGroup)
            {
                id = 13;
            } else
            if (obj instanceof ItemGrid)
            {
                id = 17;
            } else
            {
                if (obj instanceof StateContainer)
                {
                    // The id encodes the container's type so that createById can rebuild it with
                    // the same constructor argument: type 0 gives 18, type 1 gives 30 and type 2
                    // gives 31. Any other type is logged and falls through to the later checks.
                    switch (((StateContainer)obj).type)
                    {
                    case 0: // '\0'
                        return 18;

                    case 1: // '\001'
                        return 30;

                    case 2: // '\002'
                        return 31;

                    default:
                        DebugUtil.logMessage("S_Number.class", "S_Number.GetNumber cObj=!!!!!");
                        break;
                    }
                }
                if (obj instanceof PairedState)
                {
                    id = 19;
                } else
                if (obj instanceof ByteData)
                {
                    id = 20;
                } else
                if (obj instanceof PropertyMap)
                {
                    id = 28;
                } else
                if (obj instanceof TypeKey)
                {
                    id = 29;
                } else
                if (obj instanceof AccountStore)
                {
                    id = 32;
                } else
                if (obj instanceof Credentials)
                {
                    id = 33;
                } else
                if (obj instanceof Frame)
                {
                    id = 34;
                } else
                if (obj instanceof NamedAmount)
                {
                    id = 36;
                } else
                if (obj instanceof Element2)
                {
                    id = 37;
                } else
                if (obj instanceof BoundsRecord)
                {
                    id = 35;
                } else
                if (obj instanceof RectRecord)
                {
                    id = 38;
                } else
                if (obj instanceof StatusRecord)
                {
                    id = 39;
                } else
                if (obj instanceof FlagRecord)
                {
                    id = 40;
                } else
                {
                    String cObj = DebugUtil.describe(obj);
                    DebugUtil.logMessage("S_Number.class", (new StringBuilder()).append("S_Number.GetNumber cObj=").append(cObj).toString());
                    id = -2;
                }
            }
        }
        return id;
    }

    /**
     * Returns a fresh, unfilled instance for an id, and the caller must then call readFields. -1
     * gives null, and -2 logs and gives null, because write uses -2 for an unknown object. Ids in
     * neither switch, such as 0, 2, 16, 23, 24, anything below -2 or anything above 40, reach the
     * exception. Ids 14 and 15 build ProgressBarStyle and ButtonStyle, though typeIdOf emits 25
     * and 26 for those types.
     */
    private static Persistable createById(byte id)
        throws CodecException
    {
        Persistable obj = null;
        if (id <= 0)
        {
            switch (id)
            {
            case -2: 
                DebugUtil.logMessage("S_Number", "\u041E\u0448\u0438\u0431\u043A\u0430 \u043D\u0430 \u0434\u0440\u0443\u0433\u043E\u0439 \u0441\u0442\u043E\u0440\u043E\u043D\u0435!");
                return obj;

            case -1: 
                return obj;
            }
        } else
        if (id <= 20)
        {
            switch (id)
            {
            case 1: // '\001'
                obj = new IntValue();
                break;

            case 3: // '\003'
                obj = new MarkupPage();
                break;

            case 4: // '\004'
                obj = new DecodedImage();
                break;

            case 5: // '\005'
                obj = new ValueList();
                break;

            case 6: // '\006'
                obj = new Sheet();
                break;

            case 7: // '\007'
                obj = new MessageCommand();
                break;

            case 8: // '\b'
                obj = new StringValue();
                break;

            case 9: // '\t'
                obj = new Point();
                break;

            case 10: // '\n'
                obj = new IndexedList();
                break;

            case 11: // '\013'
                obj = new DefaultStyle();
                break;

            case 12: // '\f'
                obj = new BooleanValue();
                break;

            case 13: // '\r'
                obj = new LayoutGroup();
                break;

            case 14: // '\016'
                obj = new ProgressBarStyle();
                break;

            case 15: // '\017'
                obj = new ButtonStyle();
                break;

            case 17: // '\021'
                obj = new ItemGrid();
                break;

            case 18: // '\022'
                obj = new StateContainer((byte)0);
                break;

            case 19: // '\023'
                obj = new PairedState();
                break;

            case 20: // '\024'
                obj = new ByteData();
                break;

            case 16: // '\020'
            default:
                break;
            }
        } else
        if (id <= 40)
        {
            switch (id)
            {
            case 21: // '\025'
                obj = new BackgroundWindow();
                break;

            case 22: // '\026'
                obj = new BoardView();
                break;

            case 25: // '\031'
                obj = new ProgressBarStyle();
                break;

            case 26: // '\032'
                obj = new ButtonStyle();
                break;

            case 27: // '\033'
                obj = new AnimatedStyle();
                break;

            case 28: // '\034'
                obj = new PropertyMap();
                break;

            case 29: // '\035'
                obj = new TypeKey();
                break;

            case 30: // '\036'
                obj = new StateContainer((byte)1);
                break;

            case 31: // '\037'
                obj = new StateContainer((byte)2);
                break;

            case 32: // ' '
                obj = new AccountStore();
                break;

            case 33: // '!'
                obj = new Credentials();
                break;

            case 34: // '"'
                obj = new Frame();
                break;

            case 35: // '#'
                obj = new BoundsRecord();
                break;

            case 36: // '$'
                obj = new NamedAmount();
                break;

            case 37: // '%'
                obj = new Element2();
                break;

            case 38: // '&'
                obj = new RectRecord();
                break;

            case 39: // '\''
                obj = new StatusRecord();
                break;

            case 40: // '('
                obj = new FlagRecord();
                break;
            }
        }
        // Every id without a known type ends here
        if (obj == null)
            throw new CodecException((new StringBuilder()).append("S_Number.GetData ID=").append(id).toString());
        return obj;
    }

    /**
     * Reads the tag byte written by write and returns the rebuilt object. Tags 99 to 102 go to
     * their own readers, which consume the rest of the object. For every other tag, the instance
     * from createById reads its fields in the order its writeFields wrote them. Tags -1 and -2
     * return null with nothing more read, so a null field round-trips as a single byte.
     */
    public static Persistable read(VersionedReader reader)
        throws IOException
    {
        Persistable obj = null;
        byte id = reader.readByte();
        if (id == 99)
            obj = ObjectSerializer.read(reader, StandardFormat.PRESET_1);
        else
        if (id == 100)
            obj = SizeRule.read(reader);
        else
        if (id == 101)
            obj = Style.readStyle(reader);
        else
        if (id == 102)
            obj = NodeCodec.readNodeAny(reader);
        else
        if ((obj = createById(id)) != null)
            obj.readFields(reader);
        return obj;
    }

    /**
     * Picks an empty object by the last four characters of the name, compared without case. It
     * logs and returns null when the name has four characters or fewer, or when the extension is
     * not listed. Both .png and .jpg give DecodedImage, and .map asks the game bridge to build the
     * map object. Only four-character endings match, so a name ending in .html or .jpeg returns
     * null.
     */
    public static Persistable createForFile(String name)
    {
        Persistable obj = null;
        // A name of exactly four characters, such as ".png", is rejected here because nothing
        // stands before the extension.
        if (name.length() > 4)
        {
            // This takes the last four characters of the name, for example "a.png" with length 5
            // gives offset 1.
            String extension = name.substring(name.length() - 4);
            if (extension.equalsIgnoreCase(".png"))
                obj = new DecodedImage();
            else
            if (extension.equalsIgnoreCase(".jpg"))
                obj = new DecodedImage();
            else
            if (extension.equalsIgnoreCase(".anm"))
                obj = new ProjectFile();
            else
            if (extension.equalsIgnoreCase(".htm"))
                obj = new MarkupPage();
            else
            if (extension.equalsIgnoreCase(".map"))
                obj = MainActivity.getGameBridge().createMap(StandardFormat.PRESET_1);
            else
                DebugUtil.logMessage("S_Number.class", (new StringBuilder()).append("\u041D\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043D\u043E\u0435 \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043D\u0438\u0435 \u0444\u0430\u0439\u043B\u0430(").append(name).append(")").toString());
        } else
        {
            DebugUtil.logMessage("S_Number.class", (new StringBuilder()).append("\u0421\u043B\u0438\u0448\u043A\u043E\u043C \u043A\u043E\u0440\u043E\u0442\u043A\u043E\u0435 \u0438\u043C\u044F. \u041E\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043D\u0438\u0435 \u0444\u0430\u0439\u043B\u0430.(").append(name).append(")").toString());
        }
        return obj;
    }

    /**
     * When an object fits several tests, their order decides the tag. From version 19 an
     * EventTarget always takes 102, even if it is also a Widget or a Style; before version 19 it
     * goes on to the later tests. Widgets take 99 only when they are neither MarkupPage nor
     * WidgetBase, since those have ids of their own in typeIdOf. Each branch must match a branch
     * in read that consumes exactly the bytes written here.
     */
    public static void write(VersionedWriter writer, Persistable obj)
        throws IOException
    {
        if (writer.version >= 19 && (obj instanceof EventTarget))
        {
            writer.writeByte((byte)102);
            NodeCodec.writeNodeAny(writer, (EventTarget)obj);
        } else
        if ((obj instanceof Widget) && !(obj instanceof MarkupPage) && !(obj instanceof WidgetBase))
        {
            writer.writeByte((byte)99);
            ObjectSerializer.write(writer, (Widget)obj);
        } else
        if (obj instanceof SizeRule)
        {
            writer.writeByte((byte)100);
            ((SizeRule)obj).write(writer);
        } else
        if (obj instanceof Style)
        {
            writer.writeByte((byte)101);
            ((Style)obj).writeWithType(writer);
        } else
        {
            // A negative id is written with no fields after it: -1 for null, -2 for an unknown
            // type. read answers either one with null.
            byte id = typeIdOf(obj);
            writer.writeByte(id);
            if (id >= 0 && obj != null)
                obj.writeFields(writer);
        }
    }

    @Override
    public String toString()
    {
        return "CLASS{41}";
    }
}
