/*
 * Maps node objects to one-byte type codes and back, so trees of nodes can be written to and read
 * from the versioned streams. Writing calls encodeTypeId, which picks a group (simple value,
 * binary operation, widget, or other) for the low 3 bits and an id within that group for the upper
 * 5 bits, then lets the node write its own fields. Reading passes the byte to decodeNode, which
 * builds an empty instance from group and id, and then that instance reads its own fields. Each
 * encode chain must stay paired with its create switch, and readNode and writeNode use the byte 0
 * for a null node.
 */
package app.codec;

import app.codec.CodecException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ValueList;
import app.expr.ops.Add;
import app.expr.ops.AddAssignOp;
import app.expr.ops.Assign;
import app.expr.ops.BinaryOperation;
import app.expr.ops.BitAndOp;
import app.expr.ops.BitOrOp;
import app.expr.ops.BitXorOp;
import app.expr.ops.Divide;
import app.expr.ops.DivideAssign;
import app.expr.ops.EqualOp;
import app.expr.ops.GreaterOrEqual;
import app.expr.ops.GreaterThan;
import app.expr.ops.LessThanOp;
import app.expr.ops.LessThanOrEqualOp;
import app.expr.ops.LogicalAndOp;
import app.expr.ops.Multiply;
import app.expr.ops.Multiply2;
import app.expr.ops.NotEqual;
import app.expr.ops.Or;
import app.expr.ops.Power;
import app.expr.ops.Remainder;
import app.expr.ops.RemainderAssign;
import app.expr.ops.ShiftLeft;
import app.expr.ops.ShiftRight;
import app.expr.ops.Subtract;
import app.expr.ops.SubtractAssign;
import app.expr.ops.UnsignedShiftOp;
import app.expr.value.BooleanValue;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;
import app.expr.value.StringValue;
import app.expr.value.Value;
import app.format.StandardFormat;
import app.handler.EventTarget;
import app.proto.BranchNode;
import app.proto.ChannelSet;
import app.proto.ConditionLoop;
import app.proto.KeyedNode;
import app.proto.MessageCommand;
import app.proto.ObjectFactory;
import app.proto.WhileNode;
import app.overlay.FpsOverlay;
import app.overlay.MemoryOverlay;
import app.serial.Widget;
import app.ui.style.AnimatedStyle;
import app.ui.style.ButtonStyle;
import app.ui.style.ComponentStyle;
import app.ui.style.ProgressBarStyle;
import app.ui.widget.CheckChatButton;
import app.ui.widget.ComboBox;
import app.ui.widget.ProgressBar;
import app.ui.widget.ToggleWidget;
import app.ui.widget.WrappedPanel;
import app.ui.widget2.BackedLabel;
import app.ui.widget2.CanvasWidget;
import app.ui.widget2.MarkupPage;
import app.ui.widget2.PGroup;
import app.ui.widget2.ScrollPane;
import app.ui.widget2.SlotBox;
import app.ui.widget2.TabGroup;
import app.ui.widget2.TriPaneColumnLayout;
import app.ui.widget2.TriPaneRowLayout;
import app.view.BackgroundWindow;
import app.view.BoardView;
import app.view.WidgetBase;
import app.widget.Box;
import app.widget.Clock;
import app.widget.Marker;
import app.widget.Spacer;
import app.widget.TextLabel;

import java.io.IOException;

import start.MainActivity;

/**
 * Static helpers only; the four id chains and the four create switches below must give the same
 * number to the same class, or a written node comes back as a different type.
 */
public abstract class NodeCodec {
    // The type byte holds the group in its low 3 bits and the id within the group above them.
    public static int encodeTypeId(EventTarget node) throws CodecException {
        // The first matching test picks the group, so a node that is both a Value and a
        // BinaryOperation is coded as a Value. Example: IntValue has id 1, giving 1 | 1 << 3 = 9.
        if (node instanceof Value)
            return (byte)(1 | simpleTypeId((Value)node) << 3);
        if (node instanceof BinaryOperation)
            return (byte)(2 | operatorTypeIdL((BinaryOperation)node) << 3);
        // Widget ids reach 31, so the shifted value can pass 127 and the byte cast makes it
        // negative: BoardView is 3 | 27 << 3 = 219, returned as -37, which decodeNode turns back
        // with & 0xFF.
        if (node instanceof Widget)
            return (byte)(3 | operatorTypeIdK((Widget)node) << 3);
        // Anything outside the first three groups goes to group 7, and elseTypeId throws
        // CodecException when the node is none of its eight classes.
        return (byte)(7 | elseTypeId(node) << 3);
    }

    /**
     * Returns the 5-bit widget id; tests run in order and the first match wins, so a subclass must
     * be tested before any listed superclass. Ids 0, 4, 15 and 17 are used neither here nor in
     * createKOperator.
     */
    private static int operatorTypeIdK(Widget widget) throws CodecException {
        int typeId;
        // Only the listed WidgetBase and ComponentStyle subclasses return early; any other
        // WidgetBase or ComponentStyle falls through to the chain below and must match one of its
        // classes.
        if (widget instanceof WidgetBase) {
            if (widget instanceof BackgroundWindow)
                return 26;
            if (widget instanceof BoardView)
                return 27;
            if (widget instanceof ComponentStyle) {
                if (widget instanceof ProgressBarStyle)
                    return 28;
                if (widget instanceof ButtonStyle)
                    return 29;
                if (widget instanceof AnimatedStyle)
                    return 31;
            }
        }
        if (widget instanceof TextLabel) {
            typeId = 1;
        } else if (widget instanceof Box) {
            typeId = 2;
        } else if (widget instanceof Spacer) {
            typeId = 3;
        } else if (widget instanceof Marker) {
            typeId = 20;
        } else if (widget instanceof Clock) {
            typeId = 23;
        } else if (widget instanceof CheckChatButton) {
            typeId = 6;
        } else if (widget instanceof ToggleWidget) {
            typeId = 7;
        } else if (widget instanceof ComboBox) {
            typeId = 8;
        } else if (widget instanceof app.ui.widget.TextLabel) {
            typeId = 9;
        } else if (MainActivity.getGameBridge().supports(widget)) {
            typeId = 10;
        } else if (widget instanceof ProgressBar) {
            typeId = 22;
        } else if (widget instanceof TabGroup) {
            typeId = 24;
        } else if (widget instanceof BackedLabel) {
            typeId = 21;
        } else if (widget instanceof MarkupPage) {
            typeId = 25;
        } else if (widget instanceof PGroup) {
            typeId = 11;
        } else if (widget instanceof WrappedPanel) {
            typeId = 19;
        } else if (widget instanceof ScrollPane) {
            typeId = 12;
        } else if (widget instanceof SlotBox) {
            typeId = 13;
        } else if (widget instanceof CanvasWidget) {
            typeId = 5;
        } else if (widget instanceof TriPaneRowLayout) {
            typeId = 30;
        } else if (widget instanceof TriPaneColumnLayout) {
            typeId = 18;
        } else if (widget instanceof FpsOverlay) {
            typeId = 14;
        } else {
            // MemoryOverlay is the last accepted class; any other widget raises CodecException
            // carrying its class and text from DebugUtil.describe.
            if (!(widget instanceof MemoryOverlay))
                throw new CodecException("Operator Type=" + DebugUtil.describe(widget));
            typeId = 16;
        }
        return typeId;
    }

    /**
     * Returns ids 1 to 26 for binary operators, matching createLOperator. Example: Power is 2 | 26
     * << 3 = 210, which the byte cast in encodeTypeId stores as -46.
     */
    private static int operatorTypeIdL(BinaryOperation op) throws CodecException {
        int typeId;
        if (op instanceof Add) {
            typeId = 1;
        } else if (op instanceof Subtract) {
            typeId = 2;
        } else if (op instanceof Multiply) {
            typeId = 3;
        } else if (op instanceof Divide) {
            typeId = 4;
        } else if (op instanceof Remainder) {
            typeId = 5;
        } else if (op instanceof LessThanOp) {
            typeId = 6;
        } else if (op instanceof LessThanOrEqualOp) {
            typeId = 7;
        } else if (op instanceof GreaterThan) {
            typeId = 8;
        } else if (op instanceof GreaterOrEqual) {
            typeId = 9;
        } else if (op instanceof LogicalAndOp) {
            typeId = 10;
        } else if (op instanceof Or) {
            typeId = 11;
        } else if (op instanceof Assign) {
            typeId = 12;
        } else if (op instanceof NotEqual) {
            typeId = 13;
        } else if (op instanceof EqualOp) {
            typeId = 14;
        } else if (op instanceof AddAssignOp) {
            typeId = 15;
        } else if (op instanceof SubtractAssign) {
            typeId = 16;
        } else if (op instanceof Multiply2) {
            typeId = 17;
        } else if (op instanceof DivideAssign) {
            typeId = 18;
        } else if (op instanceof RemainderAssign) {
            typeId = 19;
        } else if (op instanceof BitAndOp) {
            typeId = 20;
        } else if (op instanceof BitOrOp) {
            typeId = 21;
        } else if (op instanceof BitXorOp) {
            typeId = 22;
        } else if (op instanceof ShiftLeft) {
            typeId = 23;
        } else if (op instanceof ShiftRight) {
            typeId = 24;
        } else if (op instanceof UnsignedShiftOp) {
            typeId = 25;
        } else {
            if (!(op instanceof Power))
                throw new CodecException("Operator Type=" + DebugUtil.describe(op));
            typeId = 26;
        }
        return typeId;
    }

    /**
     * Builds an empty node from a type byte, accepting either the signed value from readByte or
     * the 0 to 255 form. Groups 0, 4, 5 and 6 have no case and end in CodecException, which is how
     * readNodeAny rejects a 0 byte.
     */
    public static EventTarget decodeNode(int typeId) throws CodecException {
        // The mask matters for the shift, not the group: -37 >>> 3 would give 536870907, while
        // (-37 & 0xFF) >>> 3 = 219 >>> 3 = 27.
        if (typeId < 0)
            typeId &= 0xFF;
        // Example: 219 & 7 = 3 selects the widget group, and 219 >>> 3 = 27 selects BoardView.
        switch (typeId & 7) {
            case 1:
                return createSimpleData(typeId >>> 3);
            case 2:
                return createLOperator(typeId >>> 3);
            case 3:
                return createKOperator(typeId >>> 3);
            case 7:
                return createElse(typeId >>> 3);
        }
        throw new CodecException("NewOperatorID=" + (typeId >>> 3) + " gr=" + (typeId & 0x7));
    }

    /**
     * Returns ids 1 to 8 for group 7, paired with createElse; for example BranchNode is 7 | 8 << 3
     * = 71.
     */
    private static int elseTypeId(EventTarget node) throws CodecException {
        int typeId;
        if (node instanceof MessageCommand) {
            typeId = 1;
        } else if (node instanceof ValueList) {
            typeId = 2;
        } else if (node instanceof ChannelSet) {
            typeId = 3;
        } else if (node instanceof ObjectFactory) {
            typeId = 4;
        } else if (node instanceof app.proto.KeyedNode) {
            typeId = 5;
        } else if (node instanceof ConditionLoop) {
            typeId = 6;
        } else if (node instanceof WhileNode) {
            typeId = 7;
        } else {
            if (!(node instanceof BranchNode))
                throw new CodecException("Else Type=" + DebugUtil.describe(node));
            typeId = 8;
        }
        return typeId;
    }

    /**
     * Ids 1 to 7 mirror simpleTypeId; the order of the cases has no effect on the match.
     */
    private static Value createSimpleData(int typeId) throws CodecException {
        switch (typeId) {
            case 2:
                return new ByteValue();
            case 1:
                return new IntValue();
            case 3:
                return new ShortValue();
            case 4:
                return new LongValue();
            case 5:
                return new FloatValue();
            case 6:
                return new BooleanValue();
            case 7:
                return new StringValue();
        }
        throw new CodecException("SimpleData ID=" + typeId);
    }

    /**
     * StringValue, id 7, encodes as 1 | 7 << 3 = 57, the largest simple value byte, so this group
     * never turns negative in the byte cast.
     */
    private static int simpleTypeId(Value value) throws CodecException {
        int typeId;
        if (value instanceof IntValue) {
            typeId = 1;
        } else if (value instanceof ByteValue) {
            typeId = 2;
        } else if (value instanceof ShortValue) {
            typeId = 3;
        } else if (value instanceof LongValue) {
            typeId = 4;
        } else if (value instanceof FloatValue) {
            typeId = 5;
        } else if (value instanceof BooleanValue) {
            typeId = 6;
        } else {
            if (!(value instanceof StringValue))
                throw new CodecException("SimpleData Type=" + DebugUtil.describe(value));
            typeId = 7;
        }
        return typeId;
    }

    /**
     * Each case returns a fresh, empty instance of the class that operatorTypeIdK maps to the same
     * id; readFields fills it afterwards.
     */
    private static Widget createKOperator(int typeId) throws CodecException {
        switch (typeId) {
            case 1:
                return new TextLabel();
            case 2:
                return new Box();
            case 3:
                return new Spacer();
            case 20:
                return new Marker();
            case 23:
                return new Clock();
            case 6:
                return new CheckChatButton();
            case 7:
                return new ToggleWidget();
            case 8:
                return new ComboBox();
            case 9:
                return new app.ui.widget.TextLabel();
            case 10:
                // Id 10 is built by the game bridge, with the same StandardFormat.PRESET_1
                // argument that SlotBox receives at id 13.
                return MainActivity.getGameBridge().createWidget(StandardFormat.PRESET_1);
            case 22:
                return new ProgressBar();
            case 24:
                return new TabGroup();
            case 21:
                return new BackedLabel();
            case 25:
                return new MarkupPage();
            case 11:
                return new PGroup();
            case 19:
                return new WrappedPanel();
            case 12:
                return new ScrollPane();
            case 13:
                return new SlotBox(StandardFormat.PRESET_1);
            case 30:
                return new TriPaneRowLayout();
            case 18:
                return new TriPaneColumnLayout();
            case 5:
                return new CanvasWidget();
            case 14:
                return new FpsOverlay();
            case 16:
                return new MemoryOverlay();
            case 26:
                return new BackgroundWindow();
            case 27:
                return new BoardView();
            case 28:
                return new ProgressBarStyle();
            case 29:
                return new ButtonStyle();
            case 31:
                return new AnimatedStyle();
        }
        throw new CodecException("Operator ID=" + typeId);
    }

    /**
     * Ids 1 to 26 mirror operatorTypeIdL.
     */
    private static BinaryOperation createLOperator(int typeId) throws CodecException {
        switch (typeId) {
            case 1:
                return new Add();
            case 2:
                return new Subtract();
            case 3:
                return new Multiply();
            case 4:
                return new Divide();
            case 5:
                return new Remainder();
            case 6:
                return new LessThanOp();
            case 7:
                return new LessThanOrEqualOp();
            case 8:
                return new GreaterThan();
            case 9:
                return new GreaterOrEqual();
            case 10:
                return new LogicalAndOp();
            case 11:
                return new Or();
            case 12:
                return new Assign();
            case 13:
                return new NotEqual();
            case 14:
                return new EqualOp();
            case 15:
                return new AddAssignOp();
            case 16:
                return new SubtractAssign();
            case 17:
                return new Multiply2();
            case 18:
                return new DivideAssign();
            case 19:
                return new RemainderAssign();
            case 20:
                return new BitAndOp();
            case 21:
                return new BitOrOp();
            case 22:
                return new BitXorOp();
            case 23:
                return new ShiftLeft();
            case 24:
            // Ids 24 and 34 both give ShiftRight, while operatorTypeIdL only ever writes 24.
            case 34:
                return new ShiftRight();
            case 25:
                return new UnsignedShiftOp();
            case 26:
                return new Power();
        }
        throw new CodecException("Operator ID=" + typeId);
    }

    /**
     * Ids 1 to 8 mirror elseTypeId; KeyedNode here is the same app.proto class that elseTypeId
     * names in full.
     */
    private static EventTarget createElse(int typeId) throws CodecException {
        switch (typeId) {
            case 1:
                return new MessageCommand();
            case 2:
                return new ValueList();
            case 3:
                return new ChannelSet();
            case 4:
                return new ObjectFactory();
            case 5:
                return new KeyedNode();
            case 6:
                return new ConditionLoop();
            case 7:
                return new WhileNode();
            case 8:
                return new BranchNode();
        }
        throw new CodecException("Operator ID=" + typeId);
    }

    /**
     * For positions that always hold a node: a 0 byte is group 0, so decodeNode throws
     * CodecException rather than returning null.
     */
    public static EventTarget readNodeAny(VersionedReader r) throws IOException {
        EventTarget op = decodeNode(r.readByte());
        // The node reads its fields straight after its type byte, so readFields must consume
        // exactly what writeFields wrote, or every later node in the stream is read from the wrong
        // place.
        op.readFields(r);
        return op;
    }

    public static void writeNodeAny(VersionedWriter w, EventTarget op) throws IOException {
        // encodeTypeId is evaluated before writeByte runs, so an unsupported node throws before
        // anything reaches the stream.
        w.writeByte(encodeTypeId(op));
        op.writeFields(w);
    }

    /**
     * Counterpart of writeNode: a 0 byte stands for null and no fields follow it. No real node
     * encodes to 0, because groups 1, 2, 3 and 7 all set low bits.
     */
    public static EventTarget readNode(VersionedReader r) throws IOException {
        // The signed byte, for example -37, goes to decodeNode, which masks it back to 219.
        byte typeId = r.readByte();
        if (typeId == 0)
            return null;
        EventTarget op = decodeNode(typeId);
        op.readFields(r);
        return op;
    }

    /**
     * Writes 0 for null so readNode can restore it; data written here must be read with readNode,
     * because readNodeAny throws on that 0.
     */
    public static void writeNode(VersionedWriter w, EventTarget node) throws IOException {
        if (node == null) {
            w.writeByte(0);
        } else {
            writeNodeAny(w, node);
        }
    }
}
