/*
 * A scrollable panel that wraps a PGroup layout in a ScrollPane and keeps a list of Persistable
 * items with a selection index stored per name code. handleEvent and handleInput shift each
 * request into local coordinates, choose tool icons and call dispatch. dispatch forwards the
 * request to the superclass and the scroller, selects the item that matches a value request, sizes
 * the panel on layout-all, clips on paint and records the selection on pointer-on. readFields and
 * writeFields handle the layout, selection, visible count and items in one fixed order.
 */
package app.view;

import android.util.SparseIntArray;
import app.codec.CodecException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.value.IntValue;
import app.format.StandardFormat;
import app.game.GameMain;
import app.layout.PresetSize;
import app.layout.SizeRule;
import app.proto.ChannelSet;
import app.proto.Executable;
import app.proto.MessageCommand;
import app.ui.widget.ComboBox;
import app.serial.AlignedWidget;
import app.ui.widget2.PGroup;
import app.ui.widget2.ScrollPane;
import app.views.ViewList;

import java.io.IOException;
import java.util.Vector;

public class BoardView extends Widget {
	/**
	 * Shared by all instances and keyed by nameCode, so panels with the same name share one
	 * selection; SparseIntArray.get returns 0 for an absent key, which makes 0 the default
	 * selection.
	 */
	private static final SparseIntArray selectedIndices = new SparseIntArray();
	private int panelWidth;
	public int visibleCount = 3;
	static MessageCommand toolSpec = new MessageCommand(
		'g',ActionCodes.ACTION_UNDERSCORE_THIS,ActionCodes.ACTION_CLOSE,null);
	static Executable toolbarItem = ChannelSet.forMessage(toolSpec);

	private final PGroup layout = new PGroup();
	private final ScrollPane scroller2 = new ScrollPane(layout);
	private final Vector items = new Vector();
	public ViewList tree = new ViewList();

	public boolean locked = false;
	private final SizeRule[] iconsOn = {
		PresetSize.preset59, PresetSize.preset60
	};
	private final SizeRule[] iconsOff = {
		PresetSize.preset61, PresetSize.preset61
	};
	
	ComboBox activeMenu=null;

	// remember the selection per page
	private void saveSelection(int index){
		selectedIndices.put(nameCode,index);
	}

	/**
	 * Returns a size unit: the larger screen side divided by 75, so 1920 by 1080 gives 25.
	 */
	public static int isVisible() {
		return Math.max(
			GameMain.instance.screenWidth,
			GameMain.instance.screenHeight )/75;
	}

	/**
	 * lock indexes the two-element icon arrays, so only 0 or 1 are valid. A focused combo box in
	 * state 1 or 2 replaces the icons with combo images, scrolls by its negated isEnabled() value
	 * and returns early.
	 */
	private void applyToolIcons(int lock){
		if (ComboBox.focusedCombo != null){
			switch (ComboBox.focusedCombo.state){
			case 1:
				skin = ComboBox.bottomPressedImage;
				layout.background = null;
				layout.foreground = ComboBox.selectImage;
				scroller2.scrollOffset = - ComboBox.focusedCombo.isEnabled();
				return;
			case 2:
				skin = ComboBox.bottomImage;
				layout.background = null;
				layout.foreground = ComboBox.selectImage;
				scroller2.scrollOffset = - ComboBox.focusedCombo.isEnabled();
				return;
			default:
				break;
			}
		}
		skin = iconsOn[lock];
		layout.background = null;
		layout.foreground = iconsOff[lock];
	}

	private int getSelection(){
		return selectedIndices.get(nameCode);
	}
	
	/**
	 * Must run after layout changes its children (in the constructor and in readFields), because
	 * it re-points tree at layout.children. It also restores the saved selection and makes each
	 * child group consume events.
	 */
	private void setupLayout(){
		tree = layout.children;
		tree.setFrozen(true);
		layout.selectedIndex = getSelection();
		layout.setBounds(2,2,3,3);

		applyToolIcons(0);
		
		for (int i = 0; i < tree.getSize();i++){
			if (tree.getItem(i) instanceof PGroup){
				((PGroup)tree.getItem(i)).consumeEvents = true;
			}
		}
	}

	public BoardView(){
		setupLayout();
		
		mode = 1;
	}
	
	/**
	 * Clamps the index to the item range before saving it; with no items, a non-negative limit
	 * saves -1.
	 */
	public void setLimit(int limit){
		if (limit<0){
			saveSelection(0);
		}
		else if (limit >= items.size()){
			saveSelection(items.size()-1);
		}
		else {
			saveSelection(limit);
		}
	}

	/**
	 * Mouse requests return before dispatch, so the pointer-on branch in dispatch is reached only
	 * through handleEvent.
	 */
	public void handleInput(Element2 request){
		if (request.type == ActionCodes.ACTION_MON
			|| request.type == ActionCodes.ACTION_MDOWN
			|| request.type == ActionCodes.ACTION_MMOVE
			|| request.type == ActionCodes.ACTION_MUP
			|| request.type == ActionCodes.ACTION_MCLICK 
		){
			return;
		}
		// Shifts the request into this widget's coordinates; the finally block undoes the shift
		// even if dispatch throws.
		request.setPosition(left2, top2);
		try {
			if (request.type == ActionCodes.ACTION_PAINT){
				applyToolIcons(0);
			}
			if (request.type == ActionCodes.ACTION_ALL){
				panelWidth = request.view.screenWidth;
			}
			dispatch(request);
		}
		finally {
			request.setPosition(-left2, -top2);
		}
	}

	/**
	 * Only combo states 1 and 2 act. Each child group, the scroller limit and margin, and the
	 * layout size all take half of isVisible(), which is 12 on a 1920 by 1080 screen.
	 */
	public void setCustomContent(ComboBox request) {
		switch (request.state ){
		case 1:
		case 2:
			int max = tree.getSize();
			int defaultValue = isVisible()/2;
			for (int i=0;i<max;i++){
				app.serial.Widget w = tree.getItem(i);
				if ( w instanceof PGroup) {
					PGroup icon = (PGroup)w;
					icon.setTop(defaultValue);
					icon.setHeight(defaultValue);
				}
			}
			scroller2.setLimit(defaultValue);
			scroller2.setBottomMargin(defaultValue);
			layout.setBounds(request.getSmileyOverride(), request.isEnabled(), defaultValue, defaultValue);
		}
	}

	/**
	 * The stored combo is used by the next dispatch that has a view, and that dispatch clears it.
	 */
	public void loadWithMenu(VersionedReader request, ComboBox Selbutton) throws IOException{
		this.readFields(request);
		activeMenu = Selbutton;
	}
	
    public app.serial.Widget getSmileyOverride(){
    	return tree.getItem(getSelection());
    }
    
	@Override
	public void handleEvent(Element2 request){
		super.attach(request);
		request.setPosition(left2, top2);
		try {
			if (request.type == ActionCodes.ACTION_PAINT){
				applyToolIcons(1);
			}
			// Unless the panel is locked, it takes half the screen width here, while handleInput
			// takes the full width.
			if (request.type == ActionCodes.ACTION_ALL && !locked){
				panelWidth = (int)(request.view.screenWidth * .5d);
			}
			dispatch(request);
			// A click whose selected child is not a combo box sends the command in toolSpec to the
			// default view.
			if (request.type == ActionCodes.ACTION_MCLICK
				&& !(tree.getItem(getSelection()) instanceof ComboBox) ){
				Element2.defaultView.handleEvent(toolSpec);
			}
		}
		finally {
			request.setPosition(-left2, -top2);
		}
		// Runs after the position is restored. A click on the panel with this name code whose
		// selected item is IntValue 7 starts a DelayedRefresh thread.
		if (request.type == ActionCodes.ACTION_MCLICK
			&& this.nameCode == ActionCodes.encode("GT1LS")
		){
			Object item = items.isEmpty() ? null : items.elementAt(getSelection());
			if (item instanceof IntValue && ((IntValue)item).value==7){
				new Thread(new DelayedRefresh(this)).start();
			}
		}
	}
	
	@Override
	public void readFields(VersionedReader s) throws IOException {
		try {
			super.readFields(s);
			layout.readFields(s);
			setupLayout();
			saveSelection(s.readInt());
			visibleCount = s.readByte();
			items.removeAllElements();
			int max = s.readInt();
			for (int i = 0;i<max;++i){
				Persistable key = ObjectCodec.read(s);
				if (key!=null){
					items.addElement(key);
				}
				else {
					throw new CodecException("vPrimitiveKey["+i+"]==null");
				}
			}
		}
		catch (IOException e){
			isEnabled();
			throw e;
		}
	}

	@Override
	public void writeFields(VersionedWriter s) throws IOException {
		super.writeFields(s);
		layout.writeFields(s);
		s.writeInt(getSelection());
		s.writeByte(visibleCount);
		s.writeInt(items.size());
		for (int i = 0; i < items.size();i++){
			ObjectCodec.write(s, (Persistable)items.elementAt(i));
		}
	}
	
	public void isEnabled(){
		layout.clearChildren();
		items.removeAllElements();
	}

	/**
	 * On the first call with a view after loadWithMenu, a highlighted menu tints each child group
	 * whose first child uses the PRESET_1 text colour; the menu is then dropped.
	 */
	private void dispatch(Element2 request){
		int iState=0;
		if (activeMenu != null && request.view != null) {
			if (activeMenu.isHighlighted(GameMain.instance.screen.resolver) && tree != null) {
				ViewList children;
				for (int i=0;i<tree.getSize();i++) {
					app.serial.Widget w = tree.getItem(i);
					if (w instanceof PGroup && (children=((PGroup)w).children)!=null && children.getSize()>0 &&
					ClipCanvas.getHandle(children.getItem(0).container).colorText ==
					ClipCanvas.getHandle(StandardFormat.PRESET_1).colorText) {
						((PGroup)w).pushModifierRecursive(0xFFE9B9);
					}
				}
			}
			activeMenu = null;
		}
		// Superclass handling is skipped while the selected child is a combo box.
		if (!(tree.getItem(getSelection()) instanceof ComboBox)) {
			// try inner object
			super.handleEvent(request);
		}
		if ((request.code == nameCode
				|| request.code == ActionCodes.ACTION_UNDERSCORE_THIS ) && request.type == ActionCodes.ACTION_VALUE) {
			if (request.value instanceof Persistable){
				Persistable itemVal = (Persistable)request.value;
				// The loop has no break, so when several items are equal the last match becomes
				// the selection.
				for (int i = 0; i < items.size(); i++){
					if (items.elementAt(i).equals(itemVal)){
						setLimit(i);
					}
				}
			}
			// The reply key is the selected item even when nothing matched.
			if (!items.isEmpty()){
				request.key = items.elementAt(getSelection());
			}
		}
		if (request.type == ActionCodes.ACTION_ALL){
			// The Runnable returned by moveBy runs in the finally block to restore the request.
			Runnable runnable = request.moveBy(panelWidth,request.view.screenHeight);
			try {
				scroller2.width3 = this.width3 = panelWidth;
				scroller2.handleEvent(request);

				height4 = 7;

				// Replaces the loaded count. The loop only touches existing children, so height
				// ends as the last child's top plus its height plus 6.
				visibleCount = 40;
				for (int i=0; i < visibleCount;i++){
					if (i<tree.getSize()) {
						AlignedWidget widget = ((AlignedWidget)tree.getItem(i));
						int top2 = widget.top2;
						height4 = top2 + widget.height4 + 6;
					}
				}
				// Caps the height at half the screen height minus 10, so a screen height of 800
				// gives 390.
				if (height4 > request.view.screenHeight/2 - 10){
					height4 = request.view.screenHeight/2 - 10;
				}
				scroller2.height4 = height4;
			}
			finally {
				runnable.run();
			}
		}
		else {
			if (request.type == ActionCodes.ACTION_PAINT){
				if (skin!=null){
					request.view.screen.drawElementIn(skin,this);
				}
				// The clip starts at twice layout.top and is shortened by twice layout's top plus
				// height; popClip in the finally block keeps push and pop paired.
				request.view.screen.pushClip(0,layout.top*2,width3,height4 - (layout.top+layout.height)*2);
			}
			// handle child inner actions
			try {
				scroller2.handleEvent(request);
			}
			finally {
				if (request.type == ActionCodes.ACTION_PAINT){
					request.view.screen.popClip();
				}
			}
		}
		// A pointer-on request adopts the layout's selected child, mapping -1 to 0, and saves it
		// under this name code.
		if (request.type == ActionCodes.ACTION_MON){
			iState = layout.children.getSelected();
			if (iState==-1){
				iState = 0;
			}
			layout.selectedIndex = iState;
			saveSelection(iState);
		}
	}

	/**
	 * The panel has no left or right neighbour and no arrange or relayout work; it is always
	 * focusable and enabled, and its scale is 1.
	 */
	@Override
	public app.serial.Widget getLeft(){
		return null;
	}

	@Override
	public app.serial.Widget getRight2(){
		return null;
	}

	@Override
	public void arrange(){
	}

	@Override
	public void relayout(){
	}

	@Override
	public boolean isFocusable(){
		return true;
	}

	@Override
	public boolean isEnabled2(){
		return true;
	}

	@Override
	public float getScale(){
		return 1f;
	}

	@Override
	public String toString(){
		return "CLASS{13}";
	}

}
