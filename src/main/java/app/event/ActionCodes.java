/*
 * Holds the action and message codes that events carry, each the result of encode on a short name,
 * plus a few shared BooleanValue and IntValue instances. encode packs up to six characters into a
 * base-40 number, one digit per character, then shifts it by Integer.MIN_VALUE into an int; decode
 * reads the digits back out. Because encode ignores letter case and stops after six characters,
 * names that differ only in case, or only after the sixth character, get the same code and compare
 * equal. The static initializers can call encode in any order because it reads no static state.
 */
package app.event;

import app.expr.value.BooleanValue;
import app.expr.value.IntValue;

public abstract class ActionCodes {

  /**
   * The underscore is not a letter, digit, ':' or '\\', so it encodes as digit 39; "_ALL"
   * therefore gets a different code from "ALL" further down.
   */
  public static final int ACTION_UNDERSCORE_ALL = ActionCodes.encode("_ALL");

  public static final int ACTION_UNDERSCORE_VIS = ActionCodes.encode("_VIS");

  public static final int ACTION_UNDERSCORE_MOS = ActionCodes.encode("_MOS");

  /**
   * AlignedWidget and NamedWidget treat events carrying this code as addressed to the widget that
   * receives them.
   */
  public static final int ACTION_UNDERSCORE_THIS = ActionCodes.encode("_THIS");

  public static final int ACTION_UNDERSCORE_ROOT = ActionCodes.encode("_ROOT");

  public static final int ACTION_FILES = ActionCodes.encode("FILES");

  public static final int ACTION_SYSTEM = ActionCodes.encode("SYSTEM");

  public static final int ACTION_ANIM = ActionCodes.encode("ANIM");

  public static final int ACTION_MEM = ActionCodes.encode("MEM");

  public static final int ACTION_MEMQ = ActionCodes.encode("MEMQ");

  /**
   * Lower-case letters map to the same digits as upper case, so this equals encode("STYLE") and
   * decodes as "STYLE".
   */
  public static final int ACTION_STYLE = ActionCodes.encode("style");

  public static final int ACTION_SMS = ActionCodes.encode("SMS");

  /**
   * Encodes the same argument as ACTION_SMS, so both fields hold one identical value and
   * comparisons cannot tell them apart.
   */
  public static final int ACTION_SMS_2 = (ActionCodes.encode("SMS"));

  public static final int ACTION_XFILE = ActionCodes.encode("XFILE");

  /**
   * Identical in value to ACTION_MEM, since both encode "MEM".
   */
  public static final int ACTION_MEM_2 = (ActionCodes.encode("MEM"));

  public static final int ACTION_WIN = ActionCodes.encode("win");

  public static final int ACTION_APP = ActionCodes.encode("app");

  public static final int ACTION_EXIT = ActionCodes.encode("exit");

  /**
   * Digits take the values 27 to 36, so the '0' here encodes as 27, and decode returns this code
   * as "C0NVER".
   */
  public static final int ACTION_CONVER = ActionCodes.encode("c0nver");

  public static final int ACTION_TIME = ActionCodes.encode("time");

  public static final int ACTION_TEMP = ActionCodes.encode("temp");

  public static final int ACTION_NXHELP = ActionCodes.encode("nxhelp");

  public static final int ACTION_SMILES = ActionCodes.encode("smiles");

  public static final int ACTION_TEM1PL = ActionCodes.encode("tem1pl");

  public static final int ACTION_ST1TMP = ActionCodes.encode("st1tmp");

  public static final int ACTION_REF = ActionCodes.encode("ref");

  public static final int ACTION_GET = ActionCodes.encode("get");

  public static final int ACTION_GCM = ActionCodes.encode("GCM");

  public static final int ACTION_GPS = ActionCodes.encode("GPS");

  public static final int ACTION_ROLL = ActionCodes.encode("ROLL");

  public static final int ACTION_SOUND = ActionCodes.encode("SOUND");

  public static final int ACTION_SOCIAL = ActionCodes.encode("SOCIAL");

  public static final int ACTION_BIMG1 = ActionCodes.encode("bImg1");

  public static final int ACTION_BIMG2 = ActionCodes.encode("bImg2");

  public static final int ACTION_BIMG3 = ActionCodes.encode("bImg3");

  /**
   * With no characters the loop adds nothing, so this is exactly Integer.MIN_VALUE, and decode
   * turns it back into an empty string; NamedWidget uses it to mean that a widget has no name.
   */
  public static final int ACTION_EMPTY = ActionCodes.encode("");

  public static final int ACTION_TOINT = ActionCodes.encode("toint");

  public static final int ACTION_TOFLOT = ActionCodes.encode("toflot");

  public static final int ACTION_TOSTR = ActionCodes.encode("tostr");

  public static final int ACTION_ARIND = ActionCodes.encode("arind");

  public static final int ACTION_ARINDM = ActionCodes.encode("arindm");

  public static final int ACTION_ARINDF = ActionCodes.encode("arindf");

  public static final int ACTION_CONSOL = ActionCodes.encode("consol");

  public static final int ACTION_ADSMSG = ActionCodes.encode("adsmsg");

  public static final int ACTION_RESMSG = ActionCodes.encode("resmsg");

  public static final int ACTION_ADHELP = ActionCodes.encode("AdHelp");

  public static final int ACTION_RUN = ActionCodes.encode("RUN");

  public static final int ACTION_RUNI = ActionCodes.encode("RUNI");

  public static final int ACTION_RUNG = ActionCodes.encode("RUNG");

  public static final int ACTION_INPTXT = ActionCodes.encode("INPTXT");

  public static final int ACTION_NWHOST = ActionCodes.encode("NWHOST");

  public static final int ACTION_SHG = ActionCodes.encode("SHG");

  public static final int ACTION_SHS = ActionCodes.encode("SHS");

  public static final int ACTION_CAMERA = ActionCodes.encode("CAMERA");

  public static final int ACTION_FILEX = ActionCodes.encode("FILEX");

  public static final int ACTION_MAP3D = ActionCodes.encode("MAP3D");

  public static final int ACTION_SMENU = ActionCodes.encode("SMENU");

  public static final int ACTION_ADDSML = ActionCodes.encode("ADDSML");

  public static final int ACTION_ADDWSM = ActionCodes.encode("ADDWSM");

  public static final int ACTION_CSNDMS = ActionCodes.encode("CSNDMS");

  public static final int ACTION_SETTMP = ActionCodes.encode("settmp");

  public static final int ACTION_SETRDW = ActionCodes.encode("setrdw");

  public static final int ACTION_ADDDIL = ActionCodes.encode("ADDDIL");

  public static final int ACTION_ADDDIX = ActionCodes.encode("ADDDIX");

  public static final int ACTION_CLOSE = ActionCodes.encode("CLOSE");

  public static final int ACTION_CLOSX = ActionCodes.encode("CLOSX");

  public static final int ACTION_CLOSD = ActionCodes.encode("CLOSD");

  public static final int ACTION_HIST0 = ActionCodes.encode("HIST0");

  public static final int ACTION_HIST1 = ActionCodes.encode("HIST1");

  public static final int ACTION_HISTR = ActionCodes.encode("HISTR");

  public static final int ACTION_HISMAX = ActionCodes.encode("HISMAX");

  public static final int ACTION_PAINT = ActionCodes.encode("PAINT");

  public static final int ACTION_FPAINT = ActionCodes.encode("FPAINT");

  public static final int ACTION_ALL = ActionCodes.encode("ALL");

  // mouse messages
  public static final int ACTION_MDOWN = ActionCodes.encode("MDOWN");

  public static final int ACTION_MUP = ActionCodes.encode("MUP");

  public static final int ACTION_MCLICK = ActionCodes.encode("MCLICK");

  public static final int ACTION_SCALE = ActionCodes.encode("SCALE");

  public static final int ACTION_SCALET = ActionCodes.encode("SCALET");

  public static final int ACTION_MON = ActionCodes.encode("MON");

  public static final int ACTION_MMOVE = ActionCodes.encode("MMOVE");

  public static final int ACTION_MMOVI = ActionCodes.encode("MMOVI");

  public static final int ACTION_MSNRS = ActionCodes.encode("MSNRS");

  public static final int ACTION_PGSET = ActionCodes.encode("PGSET");

  public static final int ACTION_PGNEXT = ActionCodes.encode("PGNEXT");

  public static final int ACTION_PREVIO = ActionCodes.encode("PREVIO");

  public static final int ACTION_RESB2S = ActionCodes.encode("resb2s");

  public static final int ACTION_STFRAM = ActionCodes.encode("stFram");

  public static final int ACTION_ADD = ActionCodes.encode("add");

  public static final int ACTION_IS = ActionCodes.encode("is");

  // array (string) control messages
  public static final int ACTION_DEL = ActionCodes.encode("del");

  public static final int ACTION_DELALL = ActionCodes.encode("delAll");

  public static final int ACTION_DEF = ActionCodes.encode("def");

  public static final int ACTION_INSSTR = ActionCodes.encode("insStr");

  // array (numeric) control messages
  public static final int ACTION_MAX = ActionCodes.encode("max");

  public static final int ACTION_MIN = ActionCodes.encode("min");

  public static final int ACTION_TEXT = ActionCodes.encode("text");

  public static final int ACTION_SCRIPT = ActionCodes.encode("script");

  public static final int ACTION_NAME = ActionCodes.encode("name");

  // menu messages
  public static final int ACTION_MENUUP = ActionCodes.encode("menuUp");

  public static final int ACTION_MENUDN = ActionCodes.encode("menuDn");

  public static final int ACTION_WPERC = ActionCodes.encode("wPerc");

  public static final int ACTION_HPERC = ActionCodes.encode("hPerc");

  public static final int ACTION_ALIGN = ActionCodes.encode("align");

  public static final int ACTION_LOSFOC = ActionCodes.encode("LosFoc");

  public static final int ACTION_VALUE0 = ActionCodes.encode("value0");

  public static final int ACTION_VALUE1 = ActionCodes.encode("value1");

  public static final int ACTION_VALUE2 = ActionCodes.encode("value2");

  public static final int ACTION_VALUE = ActionCodes.encode("value");

  public static final int ACTION_VRA3U = ActionCodes.encode("vra3u");

  /**
   * Encodes to the same value as ACTION_ADDLIN because letter case is dropped.
   */
  public static final int ACTION_ADDLIN_LOWER = ActionCodes.encode("addlin");

  public static final int ACTION_INFOIN = ActionCodes.encode("INFOIN");

  public static final int ACTION_RELOAD = ActionCodes.encode("RELOAD");

  public static final int ACTION_RELOD = ActionCodes.encode("RELOD");

  public static final int ACTION_M2DOWN = ActionCodes.encode("M2DOWN");

  public static final int ACTION_CHANG = ActionCodes.encode("CHANG");

  /**
   * Only the first six characters count, so this is the code of "curRes", and any name starting
   * with those six letters matches it.
   */
  public static final int ACTION_CURRESET = ActionCodes.encode("curReset");

  public static final int ACTION_GETFIL = ActionCodes.encode("GETFIL");

  public static final int ACTION_SETFIL = ActionCodes.encode("SETFIL");

  public static final int ACTION_SETDIR = ActionCodes.encode("SETDIR");

  public static final int ACTION_MPOS = ActionCodes.encode("MPOS");

  public static final int ACTION_SL = ActionCodes.encode("SL");

  public static final int ACTION_SR = ActionCodes.encode("SR");

  public static final int ACTION_EXCEP = ActionCodes.encode("EXCEP");

  public static final int ACTION_ADDLIN = ActionCodes.encode("ADDLIN");

  public static final int ACTION_CONSER = ActionCodes.encode("CONSER");

  // keyboard events
  public static final int ACTION_KEY0 = ActionCodes.encode("KEY0");

  public static final int ACTION_KEY1 = ActionCodes.encode("KEY1");

  public static final int ACTION_KEY2 = ActionCodes.encode("KEY2");

  public static final int ACTION_KEY3 = ActionCodes.encode("KEY3");

  public static final int ACTION_KEY4 = ActionCodes.encode("KEY4");

  public static final int ACTION_KEY5 = ActionCodes.encode("KEY5");

  public static final int ACTION_KEY6 = ActionCodes.encode("KEY6");

  public static final int ACTION_KEY7 = ActionCodes.encode("KEY7");

  public static final int ACTION_KEY8 = ActionCodes.encode("KEY8");

  public static final int ACTION_KEY9 = ActionCodes.encode("KEY9");

  public static final int ACTION_KEYST = ActionCodes.encode("KEYST");

  public static final int ACTION_KEYSH = ActionCodes.encode("KEYSH");

  public static final int ACTION_LEFT = ActionCodes.encode("LEFT");

  public static final int ACTION_RIGHT = ActionCodes.encode("RIGHT");

  public static final int ACTION_UP = ActionCodes.encode("UP");

  public static final int ACTION_DOWN = ActionCodes.encode("DOWN");

  // shared value constants
  public static final BooleanValue BOOL_TRUE_1 = new BooleanValue(true);

  /**
   * Each BooleanValue constant is its own object, so == between BOOL_TRUE_1, BOOL_TRUE_2 and
   * BOOL_TRUE_3 is false even though all three hold true.
   */
  public static final BooleanValue BOOL_TRUE_2 = new BooleanValue(true);

  public static final IntValue INT_ONE = new IntValue(1);

  /**
   * Widget puts this instance in the event key when a move event's value passes its container's
   * isApplicable check.
   */
  public static final IntValue INT_TWO = new IntValue(2);

  public static final BooleanValue BOOL_FALSE = new BooleanValue(false);

  public static final BooleanValue BOOL_TRUE_3 = new BooleanValue(true);

  public static final int ACTION_GCMID = ActionCodes.encode("GCMID");

  public static final int ACTION_GCMNID = ActionCodes.encode("GCMNID");

  public static final int ACTION_GCMUID = ActionCodes.encode("GCMUID");

  /**
   * Cut to "GPS_CO"; the other names below that are longer than six characters also encode only
   * their first six, so PLAY_MUSIC, PLAY_SOUND and PLAY_ALARM become "PLAY_M", "PLAY_S" and
   * "PLAY_A", which still differ.
   */
  public static final int ACTION_GPS_COORDS = ActionCodes
      .encode("GPS_COORDS");

  public static final int ACTION_ROLL_UP = ActionCodes.encode("ROLL_UP");

  public static final int ACTION_NOTIFICATE = ActionCodes
      .encode("NOTIFICATE");

  public static final int ACTION_PLAY_MUSIC = ActionCodes
      .encode("PLAY_MUSIC");

  public static final int ACTION_PLAY_SOUND = ActionCodes
      .encode("PLAY_SOUND");

  public static final int ACTION_STOP_SOUND = ActionCodes
      .encode("STOP_SOUND");

  public static final int ACTION_PLAY_ALARM = ActionCodes
      .encode("PLAY_ALARM");

  public static final int ACTION_STOPBM = ActionCodes.encode("STOPBM");

  public static final int ACTION_STARTBM = ActionCodes.encode("STARTBM");

  public static final int ACTION_VOICE = ActionCodes.encode("VOICE");

  public static final int ACTION_R_V = ActionCodes.encode("R_V");

  public static final int ACTION_P_V = ActionCodes.encode("P_V");

  public static final int ACTION_S_V = ActionCodes.encode("S_V");

  public static final int ACTION_D_V = ActionCodes.encode("D_V");

  public static final int ACTION_SE_V = ActionCodes.encode("SE_V");

  public static final int ACTION_G_V = ActionCodes.encode("G_V");

  public static final int ACTION_PV_V = ActionCodes.encode("PV_V");

  public static final int ACTION_SOC_PO = ActionCodes.encode("SOC_PO");

  public static final int ACTION_SOCRES = ActionCodes.encode("SOCRES");

  public static final int ACTION_PROMOT = ActionCodes.encode("PROMOT");

  public static final int ACTION_PROMDI = ActionCodes.encode("PROMDI");

  public static final int ACTION_PROMPA = ActionCodes.encode("PROMPA");

  public static final int ACTION_PROMUP = ActionCodes.encode("PROMUP");

  public static final int ACTION_PROMEX = ActionCodes.encode("PROMEX");

  public static final int ACTION_PROMCL = ActionCodes.encode("PROMCL");

  public static final int ACTION_PROMMC = ActionCodes.encode("PROMMC");

  public static final int ACTION_MRVG = ActionCodes.encode("mrvg");

  public static final int ACTION_INTRM2 = ActionCodes.encode("intrm2");

  public static final int ACTION_MRVP = ActionCodes.encode("mrvp");

  /**
   * Same value as ACTION_MRVG.
   */
  public static final int ACTION_MRVG_2 = (ActionCodes.encode("mrvg"));

  public static final int ACTION_ASMSG = ActionCodes.encode("asmsg");

  /**
   * Same value as ACTION_ASMSG.
   */
  public static final int ACTION_ASMSG_2 = (ActionCodes.encode("asmsg"));

  public static final int ACTION_MSHOWD = ActionCodes.encode("mshowd");

  public static final int ACTION_MSHOWU = ActionCodes.encode("mshowU");

  public static final int ACTION_SAACLR = ActionCodes.encode("saaclr");

  public static final int ACTION_OPEN = ActionCodes.encode("OPEN");

  public static final int ACTION_AMON_PLACEHOLDER = ActionCodes.encode("AMON");

  public static final int ACTION_PICK_IMAGE = ActionCodes.encode("PICK_IMAGE");

  public static final int ACTION_CAPTURE_IMAGE = ActionCodes.encode("CAPTURE_IMAGE");

  public static final int ACTION_SET_CONTENT = ActionCodes.encode("SET_CONTENT");

  public static final int ACTION_INVALIDATE = ActionCodes.encode("INVALIDATE");

  /**
   * Unlike the fields above, the SCR codes are not final, so other code can reassign them, and
   * comparisons use whatever value they hold at that moment.
   */
  public static int ACTION_SCR = ActionCodes.encode("SCR");

  public static int ACTION_SCRSOP = ActionCodes.encode("SCRSOP");

  public static int ACTION_SCRSOL = ActionCodes.encode("SCRSOL");

  public static int ACTION_SCRSOF = ActionCodes.encode("SCRSOF");

  /** Packs the first six characters of s in base 40 into an int. */
  public static final int encode(String s) {
    // Sums digit*40^i in a long; six digits of at most 39 give at most 40^6-1 = 4,095,999,999,
    // which is beyond int range until the offset is added.
    long code = 0;
    // Place value of the current character, multiplied by 40 after each one, so the first
    // character is the least significant digit.
    long shift = 1;
    for (int i = 0; i < s.length() && i < 6; i++, shift *= 40) {
      int c = s.charAt(i);
      // Letters map to 1..26 in either case, e.g. 'm' and 'M' both give 13; no character maps to
      // 0, so a zero digit can only mean the end of a code.
      if ((97 <= c) && (c <= 122)) {
        c = (((c - 97) + 1));
      } else if ((65 <= c) && (c <= 90)) {
        c = (((c - 65) + 1));
      } else if ((48 <= c) && (c <= 57)) {
        c = ((c - 48) + 27);
      } else {
        // ':' gives 37, '\\' gives 38, and every other character, including '_', '-' and space,
        // shares 39, so those characters collapse together.
        c = (((c == ':') ? 37 : ((c == '\\') ? 38 : 39)));
      }
      // Worked example for "MEM": 13 + 5*40 + 13*1600 = 21013.
      code = ((code + (c * shift)));
    }
    // Adding Integer.MIN_VALUE maps 0..4,095,999,999 onto -2,147,483,648..1,948,516,351, so the
    // cast never wraps; "MEM" becomes -2,147,462,635.
    code += Integer.MIN_VALUE;
    return ((int) code);
  }

  /** Reverses encode; letters come back in upper case. */
  public static final String decode(int i) {
    char c;
    // Undoes the offset; the long keeps the result non-negative for every int, in the range
    // 0..4,294,967,295.
    long code = ((long) i - Integer.MIN_VALUE);
    String s = "";
    do {
      // A remaining value of 0 means there are no more characters, so an input of
      // Integer.MIN_VALUE returns the empty string at once.
      if (code == 0) {
        break;
      }
      // Takes the least significant digit first, in the same order encode used: 21013 gives 13,
      // then 525 gives 5, then 13 gives 13, spelling "MEM".
      c = (((char) (code % 40)));
      code /= 40;
      // encode never produces a zero digit, so if an arbitrary int contains one the string simply
      // ends there.
      if (c == 0) {
        break;
      }
      if ((1 <= c) && (c <= 26)) {
        c = (char) (c + 65 - 1);
      } else if ((27 <= c) && (c <= 36)) {
        c = (char) (c + 48 - 27);
      } else if (c == 37) {
        c = ':';
      } else if (c == 38) {
        c = '\\';
      } else if (c == 39) {
        // Digit 39 always comes back as '_', whichever character was encoded to it.
        c = '_';
      }
      // Appends in the order the digits are read, so the first encoded character comes out first.
      s += (((char) c));
    } while (true);
    return s;
  }

}
