/*
 * Shows a scrolling list of chat messages above an input row and handles the row's actions.
 * handleEvent does the work: it sizes the view on layout, sends typed text to the default target,
 * opens the smiley menu, and builds new messages from a template. It also passes pointer and paint
 * events to the messages and the row, and restacks the messages upwards from the row on layout or
 * when the row's eased position changes. A Tweener holds the scroll offset, and messages that
 * arrive while the user is scrolled away shift it so the visible content keeps its place. The row,
 * scrollArea, is created only in readFields, so events before that are ignored.
 */
package app.ui.widget;

import Platform.Browser.C_Canvas;
import Platform.Images.TextRenderer;
import app.anim.InstantTweener;
import app.anim.Tweener;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.game.GameMain;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.expr.eval.Point;
import app.expr.eval.PropertyMap;
import app.expr.eval.ValueList;
import app.expr.value.StringValue;
import app.format.Style;
import app.layout.BlankSize;
import app.layout.GridSize;
import app.layout.NullSize;
import app.layout.RelativeSize;
import app.layout.SizeRule;
import app.proto.ChannelSet;
import app.proto.MessageCommand;
import app.stream.RectData;
import app.serial.NamedWidget;
import app.view.BackgroundWindow;
import app.ui.widget2.MarkupPage;
import app.ui.widget2.PGroup;
import java.io.IOException;
import java.util.ArrayList;
import start.MainActivity;

/**
 * Container widget to display messages and the widgets for message composition.
 */
public class ChatView extends NamedWidget {
    /**
     * Shared by every ChatView and reset by each constructor. When true, the row eases towards
     * bottomY instead of baseY, clicks only hide the keyboard, and mouse-coded events are not
     * passed to the messages.
     */
    public static boolean collapsed = false;
    /**
     * Read in this class only when computing bottomY.
     */
    public static int messageSeq = 0;
    private int limit = 40;
    private int peerId;
    private PGroup scrollArea;
    private int roomId;
    /**
     * Scroll offset of the message list; ACTION_SETRDW glides it back to Y 0, and a current Y
     * above 10 marks the user as scrolled away.
     */
    Tweener scroller = new InstantTweener();
    ArrayList messages = new ArrayList();
    /**
     * Messages added while scrolled away; their total height is added to the scroll offset at the
     * next restack, then the list is emptied.
     */
    ArrayList pendingMessages = new ArrayList();
    /**
     * Deep-copied for each PropertyMap message, so the template itself is never filled;
     * ACTION_SETTMP replaces it.
     */
    PGroup messageTemplate = new PGroup().setText("{?name}{?msg}");
    /**
     * Row position used while collapsed, recomputed after the row handles each event.
     */
    int bottomY = 0;
    /**
     * Row position while expanded: view height minus row height; messages stack upwards from here.
     */
    int baseY = 0;
    /**
     * Eased row position, written into scrollArea.top2.
     */
    float scrollPos = 0;
    /**
     * scrollPos at the last restack, so a restack runs only on layout or after scrollPos moved.
     */
    float lastScrollPos = 0;
    SizeRule reportsBackground = new BlankSize("!smilies/backgroundReports.png");
    private BackgroundWindow smileyOverride = null;
    private PGroup customContent = null;
    /**
     * Built on the first ACTION_ADDWSM and reused for every later one.
     */
    private BackgroundWindow smileyMenu = null;
    private boolean stickyBottom = true;
    private static Integer nameKey = ActionCodes.encode("name");
    private static Integer msgKey = ActionCodes.encode("msg");

    /**
     * Starting at 0 makes the first time delta huge, so the first easing step lands the row almost
     * exactly on its target.
     */
    long lastTime = 0;

    /**
     * Set by ACTION_SETRDW and cleared once the scroller reaches Y 0; while set, arrivals are not
     * queued as pending.
     */
    boolean scrolling = false;

    /**
     * Set limit to number of messages maintained on screen.
     *
     * @param limit
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Sets the layout used for the message input row.
     *
     * @param customContent
     */
    public void setCustomContent(PGroup customContent) {
        this.customContent = customContent;
    }

    /**
     * Override the smiley menu for this view
     *
     * @param smileyOverride
     */
    public void setSmileyOverride(BackgroundWindow smileyOverride) {
        this.smileyOverride = smileyOverride;
    }

    /**
     * When set, the default input row uses a label instead of a text field.
     *
     * @param stickyBottom
     */
    public void setStickyBottom(boolean stickyBottom) {
        this.stickyBottom = stickyBottom;
    }

    @Override
    public int getWidth() {
        return width3;
    }

    @Override
    public int getHeight() {
        return height4;
    }

    public BackgroundWindow getSmileyOverride() {
        return smileyOverride;
    }

    /**
     * Each new chat view closes the keyboard and clears the shared collapsed flag, so the row
     * starts expanded.
     */
    public ChatView(Style format) {
        super(format);
        MainActivity.instance.hideKeyboard();
        collapsed = false;
    }

    @Override
    public void handleEvent(Element2 base) {
        // scrollArea exists only after readFields; until then every event is dropped.
        if (scrollArea != null) {
            if (base.type == ActionCodes.ACTION_ALL) {

                scrollArea.handleEvent(base);

            }
            if (base.type == ActionCodes.ACTION_PAINT) {
                // Height runs from this view's top to the screen bottom less a 5-pixel margin,
                // redone on each paint as well as on layout.
                height4 = base.view.screen.getViewHeight() - top2 - 5;
            }
            if (base.code == ActionCodes.ACTION_UNDERSCORE_VIS) {
                C_Canvas.currentChat = this;
            }
            super.handleEvent(base);
            // Ends a rewind once the scroller has reached Y 0.
            if (scrolling && scroller.getCurrentY() == 0) {
                scrolling = false;
            }

            if (base.type == ActionCodes.ACTION_CSNDMS) {
                // send the typed message
                Element2.defaultView.handleEvent(new MessageCommand('g', nameCode, ActionCodes.ACTION_SETRDW, null));
                // The query is handled by the widget named nameCode and comes back with that
                // widget's value in its key.
                MessageCommand query = new MessageCommand('g', nameCode, ActionCodes.ACTION_VALUE, null);
                Element2.defaultView.handleEvent(query);
                if (query.key instanceof StringValue && !"".equals(((StringValue) query.key).getValue())) {
                    // hand the message over to the default target
                    Element2.defaultTarget.handleEvent(new Element2(peerId, roomId, query.key));
                    // clear the typed message
                    Element2.defaultView.handleEvent(new MessageCommand('g', nameCode, ActionCodes.ACTION_VALUE, new StringValue()));
                } else {
                    GameMain.instance.endBusy();
                }
            } else if (base.type == ActionCodes.ACTION_ADDWSM) {
                // The override is preferred; either way the same instance is shown on every later
                // request.
                if (smileyMenu == null) {
                    if (smileyOverride != null) {
                        smileyMenu = smileyOverride;
                    } else {
                        smileyMenu = createSmileyPanel(this);
                    }
                }
                Element2.defaultView.handleEvent(new MessageCommand('g', ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ADDDIL, smileyMenu));
            } else {
                if (smileyMenu != null) {
                    // Ties the menu to the row: with height4 600 and scrollPos 540 the offset is
                    // -60.
                    smileyMenu.offsetY = -(int) (height4 - scrollPos);
                }

                // setPosition shifts the event coordinates; the finally block undoes the shift
                // with the negated values even if a handler throws.
                base.setPosition(left2, top2);
                if (base.view != null) {
                    if (base.type == ActionCodes.ACTION_PAINT) {
                        // Paint is clipped to this view's box; the matching popClip is in the
                        // finally block.
                        base.view.screen.pushClip(0, 0, getWidth(), getHeight());
                    }
                }
                try {

                    if (base.code == nameCode) {
                        if (base.type == ActionCodes.ACTION_ADDSML) {
                            // The row handles the chosen smiley as ACTION_INSSTR; the type is
                            // restored afterwards so the caller still sees ACTION_ADDSML.
                            base.type = ActionCodes.ACTION_INSSTR;
                            scrollArea.handleEvent(base);
                            base.type = ActionCodes.ACTION_ADDSML;
                        } else if (base.type == ActionCodes.ACTION_SETTMP) {
                            if (base.value instanceof PGroup) {
                                messageTemplate = (PGroup) base.value;
                            }
                        } else if (base.type == ActionCodes.ACTION_SETRDW) {
                            // Rewind: glide back to Y 0; scrolling stays true until it arrives,
                            // which stops arrivals being queued meanwhile.
                            scroller.setTargetY(0);
                            scrolling = true;
                        } else if (base.type == ActionCodes.ACTION_ADD) {
                            // Three message forms are accepted; any other value, or an exception
                            // while filling the copy, adds nothing.
                            PGroup messageContent = null;
                            if (base.value instanceof PropertyMap) {
                                try {
                                    PropertyMap message = (PropertyMap) base.value;
                                    // Marked dirty before the template copy is filled, so the
                                    // keyed views in the copy resolve from the received map.
                                    message.setDirty(true);
                                    messageContent = (PGroup) PropertyMap.deepCopy(messageTemplate);
                                    messageContent.background = reportsBackground;
                                    messageContent.handleEvent(new Element2(base.view, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ST1TMP, message));
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                    messageContent = null;
                                }
                            } else if (base.value instanceof PGroup) {
                                // A ready-made group is added as given.
                                messageContent = (PGroup) base.value;
                            } else if (base.value instanceof ValueList) {
                                ValueList vec = (ValueList) base.value;
                                if (vec.size() >= 2) {
                                    Persistable first = vec.get(0);
                                    Persistable data = vec.get(1);
                                    // A group plus its data: the given group itself is filled, not
                                    // a copy.
                                    if (first instanceof PGroup && data instanceof PropertyMap) {

                                        messageContent = (PGroup) first;
                                        messageContent.handleEvent(new Element2(base.view, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ST1TMP, data));

                                    }
                                }
                            }

                            if (messageContent != null) {
                                // Trims before appending, so with the default limit of 40 the list
                                // holds at most 38 messages: at 38 the oldest is dropped and the
                                // new one added.
                                if (messages.size() == getLimit() - 2) {
                                    messages.remove(0);
                                }
                                messages.add(messageContent);
                                // Queue only when the user has scrolled more than 10 away and no
                                // rewind is running, so the restack can shift the offset by the
                                // new height.
                                if (!scrolling && scroller.getCurrentY() > 10) {
                                    pendingMessages.add(messageContent);
                                }
                            }
                            // Set on every ACTION_ADD, whether or not a message was accepted.
                            GameMain.stateCode = 764;
                        }
                    }
                    if (base.type == ActionCodes.ACTION_ALL) {
                        width3 = super.alignedWidthOf(base);
                        height4 = base.view.screen.getViewHeight() - top2 - 5;
                    }

                    if (base.type == ActionCodes.ACTION_PAINT) {
                        // The scroller steps once per paint.
                        scroller.advance();
                    }
                    if (base.type == ActionCodes.ACTION_MUP) {
                        scroller.reset();
                    }
                    if (base.type == ActionCodes.ACTION_MDOWN) {
                        // Setting the target to the current position halts any glide in progress.
                        scroller.setTarget(scroller.getCurrentX(), scroller.getCurrentY());
                    }
                    if (base.type == ActionCodes.ACTION_MMOVI) {
                        base.key = ActionCodes.INT_TWO;
                    }
                    if (base.type == ActionCodes.ACTION_MMOVE) {
                        // A Point with no key is added as a relative move; with key INT_ONE the
                        // target moves by half the view size minus the event position, e.g. width
                        // 400 and x 150 gives +50.
                        int x = scroller.getCurrentX();
                        int y = scroller.getCurrentY();
                        if (base.value instanceof Point) {
                            if (base.key == null) {
                                Point pos = (Point) base.value;
                                x += pos.x;
                                y += pos.y;
                            } else if (base.key == ActionCodes.INT_ONE) {
                                x += width3 / 2 - base.getAvailableWidth();
                                y += height4 / 2 - base.getAvailableHeight();

                            }
                        }
                        // A changed target is set and the event is marked with INT_TWO; an
                        // unchanged one leaves both alone.
                        if (x != scroller.getTargetX() || y != scroller.getTargetY()) {
                            scroller.setTarget(x, y);
                            base.key = ActionCodes.INT_TWO;
                        }
                    }
                    // Mouse-coded events reach the messages only above the row's top; other events
                    // always do. They are shifted by the scroll offset and by how far the row sits
                    // from baseY, then shifted back in finally.
                    if (base.code != ActionCodes.ACTION_UNDERSCORE_MOS || base.getAvailableHeight() < scrollArea.top2) {

                        int offset = scrollArea.top2 - baseY;
                        base.setPosition(scroller.getCurrentX(), scroller.getCurrentY() + offset);

                        try {
                            if (base.type == ActionCodes.ACTION_MCLICK && collapsed) {
                                MainActivity.instance.hideKeyboard();
                            } else if (!collapsed || base.code != ActionCodes.ACTION_UNDERSCORE_MOS) {
                                // Messages are visited oldest first.
                                for (int i = 0; i < messages.size(); i++) {
                                    ((PGroup) messages.get(i)).handleEvent(base);
                                }
                            }
                        } finally {
                            base.setPosition(-scroller.getCurrentX(), -scroller.getCurrentY() - offset);
                        }
                    }
                    // Every event except paint steps the ease, with a 200 ms time constant towards
                    // baseY or 100 ms towards bottomY. Example: scrollPos 0, target 400, 200 ms
                    // elapsed gives (0 + 200 * 400) / 400 = 200, half way.
                    if (base.type != ActionCodes.ACTION_PAINT) {
                        // ease the input row towards its target position
                        long currTime = System.currentTimeMillis();
                        long delta = currTime - lastTime;
                        if (!collapsed) {
                            scrollPos = (200.0F * scrollPos + delta * baseY) / (delta + 200.0F);
                        } else {
                            scrollPos = (100.0F * scrollPos + delta * bottomY) / (delta + 100.0F);
                        }
                        scrollArea.top2 = (int) scrollPos;
                        lastTime = currTime;
                    }
                    // Mouse-coded events reach the row only below its top.
                    if (base.code != ActionCodes.ACTION_UNDERSCORE_MOS || base.getAvailableHeight() > scrollArea.top2) {
                        scrollArea.handleEvent(base);
                    }
                    bottomY = messageSeq - top2 - scrollArea.getHeight() - 2;
                    // Restacks on layout or when the row has moved since the last restack.
                    if (base.type == ActionCodes.ACTION_ALL || lastScrollPos != scrollPos) {
                        lastScrollPos = scrollPos;
                        baseY = (height4 - scrollArea.getHeight());
                        if (!collapsed) {
                            // While expanded, the row is pinned to baseY at once instead of
                            // waiting for the easing.
                            scrollArea.top2 = (int) (scrollPos = baseY);
                        }
                        // stack the messages upwards from the input row
                        int y = baseY;
                        // The newest message sits directly above the row and each older one above
                        // the previous.
                        for (int idx = messages.size() - 1; idx >= 0; idx--) {
                            PGroup currMessage = ((PGroup) messages.get(idx));
                            y -= currMessage.getHeight();
                            currMessage.top2 = y;
                        }
                        // The scroll range is the overflow above the top: with baseY 500,
                        // scrollPos 500 and 800 px of messages, y ends at -300, giving a range of
                        // 300; shorter content gives a positive delta, clamped to 0, so nothing
                        // scrolls.
                        int delta = ((int) (y - (baseY - scrollPos)));
                        if (delta > 0)
                            delta = 0;
                        scroller.setBounds(0, 0, 0, -delta);
                        // New messages pushed older ones up by their height; adding that height to
                        // the offset keeps on screen what the scrolled-away user was looking at.
                        y = 0;
                        for (int i = 0; i < pendingMessages.size(); i++) {
                            y += ((PGroup) pendingMessages.get(i)).getHeight();
                        }
                        pendingMessages.clear();
                        scroller.setCurrentY(scroller.getCurrentY() + y);
                        scroller.setTargetY(scroller.getTargetY() + y);
                    }
                } finally {
                    if (base.view != null) {
                        if (base.type == ActionCodes.ACTION_PAINT) {
                            base.view.screen.popClip();
                        }
                    }
                    base.setPosition(-left2, -top2);
                }
            }
        }
    }

    /**
     * Builds the default input row (smiley button, input widget, send button) when none is given.
     *
     * @param useLabel whether a text label is used as the input widget instead of a text field
     * @return the given layout, or the newly built one
     */
    public static PGroup createChatTemplate(PGroup messageLayout, BackgroundWindow emoticons, boolean useLabel, ChatView view) {
        // A supplied layout is returned unchanged; otherwise a three-tile row is built whose
        // smiley and send actions carry the types this view's handleEvent acts on.
        if (messageLayout == null) {
            ChannelSet insertEmoji = ChannelSet.forMessage(new MessageCommand('g', view.nameCode, ActionCodes.ACTION_ADDWSM, null));
            ChannelSet clear = ChannelSet.forMessage(new MessageCommand('g', ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_CLOSE, null));
            ChannelSet sendMessage = ChannelSet.forMessage(new MessageCommand('g', view.nameCode, ActionCodes.ACTION_CSNDMS, null));
            // The toggle fires insertEmoji when turned on and clear, sent to all widgets, when
            // turned off.
            StyledWidget menu = new StyledWidget()
                    .addChild(new RelativeSize("!chat/smile_button.png").setFraction(0.11518716F))
                    .addChildDefault(new RelativeSize("!chat/smile_button_active.png").setFraction(0.11518716F))
                    .setDisabledImage(new RelativeSize("!chat/close_button.png").setFraction(0.11518716F))
                    .setHoverImage(new RelativeSize("!chat/close_button_active.png").setFraction(0.11518716F))
                    .setOnOverlay(insertEmoji)
                    .setOffOverlay(clear);
            ToggleWidget send = new ToggleWidget("", sendMessage);
            send.normalImage = new RelativeSize("!chat/tosend_button.png").setFraction(0.11518716F);
            send.hoverImage = menu.hoverImage = new RelativeSize("!chat/tosend_button_active.png").setFraction(0.11518716F);
            NamedWidget edit;
            if (useLabel) {
                // Either input widget is named with view.nameCode, the name the send branch
                // queries for the typed text and then clears.
                edit = new TextLabel(view.nameCode);
            } else {
                edit = new TextField(view.nameCode);
            }
            if (edit instanceof TextLabel) {
                ((TextLabel) edit).normalBackground = new NullSize("!chat/input.png");
                ((TextLabel) edit).highlightBackground = new NullSize("!chat/input_active.png");
            } else {
                ((TextField) edit).idleImage = new NullSize("!chat/input.png");
                ((TextField) edit).activeImage = new NullSize("!chat/input_active.png");
            }
            messageLayout = new PGroup()
                    .setTileLayout("-#-")
                    .addChild(menu)
                    .addChild(edit)
                    .addChild(send);
            messageLayout.top = 12;
            messageLayout.background = new NullSize("!chat/bg_chat.png");
        }
        return messageLayout;
    }

    public static BackgroundWindow createSmileyPanel(ChatView view) {
        MarkupPage page = new MarkupPage();
        {
            // One entry per icon name; each sends ACTION_ADDSML with a one-character string whose
            // code is a fixed base plus the icon index, so icons map to consecutive characters.
            for (int i = 0; i < TextRenderer.iconNames.length; i++) {
                ChannelSet addIcon = ChannelSet.forMessage(new MessageCommand('g', view.nameCode, ActionCodes.ACTION_ADDSML, new StringValue("" + (char) (62881 + i))));
                addIcon.setPriority((byte) 0);
                page.addScript("{" + TextRenderer.iconNames[i] + "}", addIcon);
            }
        }
        BackgroundWindow ret = new BackgroundWindow(page);
        ret.setVerticalPercent(33);
        ret.mode = 3;
        ret.background = new RectData(
                new GridSize("!chat/smile_bubble.png", 0, 50, 12, 12, 50),
                12, 12, 12, 50
        );

        ret.flags = 8;
        return ret;
    }

    @Override
    public void readFields(VersionedReader buffer_) throws IOException {
        super.readFields(buffer_);
        // Read order must match writeFields exactly: limit, peerId, roomId, the flag byte, then
        // the optional blocks in bit order.
        setLimit(buffer_.readVarInt());
        peerId = buffer_.readInt();
        roomId = buffer_.readInt();
        byte flags = buffer_.readByte();
        // Bit 1 marks a custom row, bit 2 a smiley override, bit 4 stickyBottom; e.g. 6 means an
        // override and a label input but no custom row.
        if ((flags & 1) > 0) {
            setCustomContent(new PGroup(container));
            isEnabled().readFields(buffer_);
        }
        if ((flags & 2) > 0) {
            setSmileyOverride(new BackgroundWindow());
            getSmileyOverride().readFields(buffer_);
        }
        setStickyBottom((flags & 4) > 0);

        // Built last, once all settings are known; without a custom row the default one uses a
        // label when stickyBottom is set.
        scrollArea = createChatTemplate(isEnabled(), getSmileyOverride(), isVisible(), this);
    }

    @Override
    public void writeFields(VersionedWriter buffer_) throws IOException {
        super.writeFields(buffer_);
        buffer_.writeVarInt(getLimit());
        buffer_.writeInt(peerId);
        buffer_.writeInt(roomId);
        // Flags come from the same getters tested below, so each optional block is written exactly
        // when its bit is set.
        byte flags = (byte) (
                (isEnabled() != null ? 1 : 0)
                        | (getSmileyOverride() != null ? 2 : 0)
                        | (isVisible() ? 4 : 0));
        buffer_.writeByte(flags);
        if (isEnabled() != null) {
            isEnabled().writeFields(buffer_);
        }
        if (getSmileyOverride() != null) {
            getSmileyOverride().writeFields(buffer_);
        }
    }

    /**
     * @return the layout used for the message input row, or null.
     */
    public PGroup isEnabled() {
        return customContent;
    }

    /**
     * @return value of stickyBottom field.
     */
    public boolean isVisible() {
        return stickyBottom;
    }

    public int getLimit() {
        return limit;
    }
}
