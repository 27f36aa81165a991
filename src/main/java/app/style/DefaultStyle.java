/*
 * Builds the built-in style that StyleManager installs in slot 0 when nothing was stored there. It
 * fills fixed slot numbers with three kinds of entry: SimpleFormat text formats, image-backed size
 * rules built from paths starting with "!", and plain IntValue numbers. Any slot not assigned here
 * stays null, and getters such as getImage or getMainElement log and return null for it. The slot
 * numbers are the indexes the AbstractStyle getters take, so moving an entry changes what a lookup
 * at that index returns.
 */
package app.style;

import app.expr.value.IntValue;
import app.format.SimpleFormat;
import app.layout.GridSize;
import app.layout.IgnoredSize;
import app.layout.MaxSizeVariant;
import app.layout.NamedSize;
import app.layout.NullSize;

public class DefaultStyle extends FormatResolver {
  /**
   * Slot 0 is never assigned; readFields and writeFields skip it as well.
   */
  public DefaultStyle() {
		// Slots 1 to 13 use the eight-argument form. Slot 8 differs from its neighbours only in a
		// true second flag, and slots 12 and 13 only in a true fourth flag.
		items[1] = new SimpleFormat  ("georgia.ttf",false,false,false,false,2099716,(byte)0,(byte)0);
    items[2] = new SimpleFormat  ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)2);
    items[3] = new SimpleFormat  ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)2);
    items[4] = new SimpleFormat  ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)1);
    items[5] = new SimpleFormat  ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)1);
    items[6] = new SimpleFormat  ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)0);
    items[7] = new SimpleFormat  ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)0);
    items[8] = new SimpleFormat  ("georgia.ttf",true,false,false,false,4135182,(byte)0,(byte)0);
    items[9] = new SimpleFormat  ("georgia.ttf",false,false,false,false,16777215,(byte)0,(byte)0);
    items[10] = new SimpleFormat ("georgia.ttf",false,false,false,false,12334266,(byte)0,(byte)0);
    items[11] = new SimpleFormat ("georgia.ttf",false,false,false,false,16711680,(byte)0,(byte)0);
    items[12] = new SimpleFormat ("georgia.ttf",false,false,true,false,7733248,(byte)0,(byte)0);
    // This call passes one more int argument than slot 12, so it resolves to a different
    // SimpleFormat overload.
    items[13] = new SimpleFormat ("georgia.ttf",false,false,true,false,16777215,7733248,(byte)0,(byte)0);

    // Apart from slots 55 and 56, the formats in this group and the next append two more byte
    // arguments and so use the longer overload.
    items[55] = new SimpleFormat ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)0);
    items[62] = new SimpleFormat ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)0,(byte)4,(byte)4);
    items[56] = new SimpleFormat ("georgia.ttf",false,false,false,false,16777215,(byte)0,(byte)0);
    items[63] = new SimpleFormat ("georgia.ttf",false,false,false,false,16777215,(byte)0,(byte)0,(byte)4,(byte)4);
    items[64] = new SimpleFormat ("georgia.ttf",false,false,false,false,16776888,(byte)0,(byte)0,(byte)2,(byte)1);
    items[57] = new SimpleFormat ("georgia.ttf",false,false,false,false,16776888,(byte)0,(byte)0,(byte)4,(byte)4);
    items[58] = new SimpleFormat ("georgia.ttf",false,false,false,false,16248771,(byte)2,(byte)0,(byte)4,(byte)4);

    items[65] = new SimpleFormat ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)0,(byte)0,(byte)4);
    items[66] = new SimpleFormat ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)0,(byte)4,(byte)4);
    items[67] = new SimpleFormat ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)0,(byte)4,(byte)4);
    items[68] = new SimpleFormat ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)0,(byte)3,(byte)3);
    items[71] = new SimpleFormat ("georgia.ttf",false,false,false,false,16777215,(byte)2,(byte)0,(byte)3,(byte)3);


    // NullSize entries take only a path. The GridSize entries further down add a hex int followed
    // by four more ints.
    items[54] = new NullSize("!Style/delim.png");
    items[16] = new NullSize("!Style/Button/a1.png");
    items[17] = new NullSize("!Style/Button/a2.png");
    items[18] = new NullSize("!Style/Button/a3.png");

    items[72] = new GridSize("!Style/ButtonMenu/a1.png",0x999966,2,2,9,10);
    items[73] = new GridSize("!Style/ButtonMenu/a2.png",0xCCCC99,2,2,9,10);
    items[74] = new GridSize("!Style/ButtonMenu/a3.png",0x666633,2,2,9,10);

    items[19] = new NullSize("!Style/TextBox/a1.png");
    items[20] = new NullSize("!Style/TextBox/a2.png");

    // Slot 22 is the same object as slot 21, and slot 23 the same object as slot 16, so anything
    // done to one of these instances shows in both slots.
    items[21] = new MaxSizeVariant(new IgnoredSize("!Style/ComboBox/ZZZa1.png"),new IgnoredSize("!Style/ComboBox/a1.png"));
    items[22] = items[21];
    items[23] = items[16];

    items[24] = new GridSize("!Style/CheckBox/a1.png",0xEDEAE8,18,8,8,8);
    items[25] = new GridSize("!Style/CheckBox/a2.png",0xDFECEA,18,8,8,8);
    items[26] = new GridSize("!Style/CheckBox/a3.png",0xEEEBE9,18,8,8,8);

    // Slots 27 and 28 are built directly as NamedSize, the type countCheckBoxes looks for.
    items[27] = new NamedSize("!Style/CheckBox/a4.png");
    items[28] = new NamedSize("!Style/CheckBox/a5.png");
    items[69] = new NullSize("!Style/ProgressBar/a0.png");
    items[70] = new NullSize("!Style/ProgressBar/a1.png");

    items[59] = new GridSize("!Style/ListBox/a1.png",0xEEEBE9,2,2,2,2);
    items[60] = new GridSize("!Style/ListBox/a2.png",0xEEEBE9,2,2,2,2);
    items[61] = new GridSize("!Style/ListBox/a3.png",0xEEEBE9,2,2,2,2);

    items[31] = new NullSize("!Style/Menu/Top.png");
    items[32] = new GridSize("!Style/Menu/TopX.png",0x999966,5,5,9,7);
    items[33] = new GridSize("!Style/Menu/Bottom.png",0x999966,3,3,9,9);
    items[34] = new GridSize("!Style/Menu/BottomX.png",0x999966,5,5,9,7);

    // Slots 43 to 53 hold IntValue entries that getIntOrDefault returns as raw ints. Slot 51 is
    // left unset, so getIntOrDefault(51, d) returns d.
    items[52] = new IntValue(0x956848);
    items[43] = new IntValue(0xFAECE0);
    items[53] = new IntValue(0x02);
    items[48] = new IntValue(0xE3BD6B);
    items[49] = new IntValue(0x903D1D);
    items[44] = new IntValue(0xB18443);
    items[47] = new IntValue(0xE3B34C);
    items[46] = new IntValue(0xC5883B);
    items[45] = new IntValue(0xA25627);
    items[50] = new IntValue(0x000000);
  }
}
