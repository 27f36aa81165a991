/*
 * Holds integer identifiers for views, one public static int per view name, all sharing the upper
 * half 0x7f0b, which keeps them apart from the 0x7f03 layout ids. The low halves span 0x0000 to
 * 0x005d and no two fields share a value. Fields are ordered by name rather than by value and are
 * not final, so each read returns the field's current value.
 */
package app.resource;

public final class ViewIds {

        /**
         * adjust_height and adjust_width hold 0x7f0b0000 and 0x7f0b0001, the two lowest values in
         * the class.
         */
        public static int adjust_height = 0x7f0b0000;

        public static int adjust_width = 0x7f0b0001;

        /**
         * Because fields are sorted by name, neighbours here need not be neighbours in value:
         * appIcon is 0x0041 while approveCellular just below is 0x0039.
         */
        public static int appIcon = 0x7f0b0041;

        public static int approveCellular = 0x7f0b0039;

        public static int attachmentLinkLayout = 0x7f0b0059;

        public static int automatic = 0x7f0b0018;

        public static int book_now = 0x7f0b0010;

        /**
         * bottom, inline, top, center, left and right take the consecutive values 0x0023 to
         * 0x0028.
         */
        public static int bottom = 0x7f0b0023;

        public static int box_count = 0x7f0b0020;

        /**
         * btnCancel (0x004b) is one above btnOk (0x004a) even though it is listed first.
         */
        public static int btnCancel = 0x7f0b004b;

        public static int btnOk = 0x7f0b004a;

        public static int button = 0x7f0b0021;

        public static int buttonRow = 0x7f0b003c;

        public static int buyButton = 0x7f0b000c;

        public static int buy_now = 0x7f0b0011;

        public static int buy_with_google = 0x7f0b0012;

        public static int cancelButton = 0x7f0b0038;

        /**
         * captcha_container 0x004c, imageView 0x004d, captchaAnswer 0x004e and progress 0x004f
         * form one consecutive run of values.
         */
        public static int captchaAnswer = 0x7f0b004e;

        public static int captcha_container = 0x7f0b004c;

        public static int center = 0x7f0b0026;

        public static int classic = 0x7f0b0014;

        /**
         * The com_facebook_ ids fill the consecutive range 0x0029 to 0x002f; the tooltip top
         * pointer is 0x002c, the text body 0x002e and the bottom pointer 0x002f.
         */
        public static int com_facebook_body_frame = 0x7f0b002b;

        public static int com_facebook_button_xout = 0x7f0b002d;

        public static int com_facebook_fragment_container = 0x7f0b0029;

        public static int com_facebook_login_activity_progress_bar = 0x7f0b002a;

        public static int com_facebook_tooltip_bubble_view_bottom_pointer = 0x7f0b002f;

        public static int com_facebook_tooltip_bubble_view_text_body = 0x7f0b002e;

        public static int com_facebook_tooltip_bubble_view_top_pointer = 0x7f0b002c;

        public static int copyUrl = 0x7f0b0050;

        public static int description = 0x7f0b0047;

        public static int display_always = 0x7f0b0019;

        public static int donate_with_google = 0x7f0b0013;

        public static int downloaderDashboard = 0x7f0b0031;

        public static int editText = 0x7f0b0048;

        public static int grayscale = 0x7f0b0015;

        /**
         * holo_dark, holo_light, production, sandbox and strict_sandbox take the consecutive
         * values 0x0007 to 0x000b.
         */
        public static int holo_dark = 0x7f0b0007;

        public static int holo_light = 0x7f0b0008;

        /**
         * none, hybrid, normal, satellite and terrain take 0x0002 to 0x0006, directly before the
         * holo_dark run.
         */
        public static int hybrid = 0x7f0b0003;

        public static int imageView = 0x7f0b004d;

        public static int imagesContainer = 0x7f0b0058;

        public static int imagesScrollView = 0x7f0b0057;

        public static int inline = 0x7f0b0024;

        public static int large = 0x7f0b001b;

        public static int left = 0x7f0b0027;

        public static int linkHost = 0x7f0b005b;

        public static int linkTitle = 0x7f0b005a;

        /**
         * match_parent and wrap_content here are ids 0x7f0b000e and 0x7f0b000f, positive values
         * distinct from the negative size constants of ViewGroup.LayoutParams, so the two kinds
         * are not interchangeable.
         */
        public static int match_parent = 0x7f0b000e;

        public static int messenger_send_button = 0x7f0b003f;

        public static int monochrome = 0x7f0b0016;

        public static int never_display = 0x7f0b001a;

        public static int none = 0x7f0b0002;

        public static int normal = 0x7f0b0004;

        public static int notificationLayout = 0x7f0b0040;

        public static int open_graph = 0x7f0b001d;

        public static int page = 0x7f0b001e;

        public static int pauseButton = 0x7f0b0037;

        public static int postContentLayout = 0x7f0b0055;

        public static int postSettingsLayout = 0x7f0b005c;

        public static int production = 0x7f0b0009;

        public static int progress = 0x7f0b004f;

        /**
         * The camelCase progress fields run from 0x0032 to 0x0036: fraction, percentage, bar,
         * average speed, then time remaining.
         */
        public static int progressAsFraction = 0x7f0b0032;

        public static int progressAsPercentage = 0x7f0b0033;

        public static int progressAverageSpeed = 0x7f0b0035;

        public static int progressBar = 0x7f0b0034;

        public static int progressTimeRemaining = 0x7f0b0036;

        /**
         * progress_bar (0x0046) is a different id from progressBar (0x0034); progress_text 0x0042,
         * title 0x0043, time_remaining 0x0044, progress_bar_frame 0x0045 and progress_bar make a
         * separate consecutive run.
         */
        public static int progress_bar = 0x7f0b0046;

        public static int progress_bar_frame = 0x7f0b0045;

        public static int progress_text = 0x7f0b0042;

        public static int resumeOverCellular = 0x7f0b003d;

        public static int right = 0x7f0b0028;

        public static int sandbox = 0x7f0b000a;

        public static int satellite = 0x7f0b0005;

        public static int selectionDetails = 0x7f0b000d;

        /**
         * topBarLayout 0x0051, sendButtonLayout 0x0052, sendProgress 0x0053 and sendButton 0x0054
         * are consecutive, and postContentLayout 0x0055 through postSettingsLayout 0x005c continue
         * the run.
         */
        public static int sendButton = 0x7f0b0054;

        public static int sendButtonLayout = 0x7f0b0052;

        public static int sendProgress = 0x7f0b0053;

        public static int shareText = 0x7f0b0056;

        public static int slide = 0x7f0b0017;

        public static int small = 0x7f0b001c;

        public static int standard = 0x7f0b0022;

        public static int statusText = 0x7f0b0030;

        public static int strict_sandbox = 0x7f0b000b;

        public static int terrain = 0x7f0b0006;

        public static int textPausedParagraph1 = 0x7f0b003a;

        public static int textPausedParagraph2 = 0x7f0b003b;

        public static int time_remaining = 0x7f0b0044;

        public static int title = 0x7f0b0043;

        public static int top = 0x7f0b0025;

        public static int topBarLayout = 0x7f0b0051;

        public static int unknown = 0x7f0b001f;

        /**
         * webView holds 0x7f0b005d, the highest value in the class.
         */
        public static int webView = 0x7f0b005d;

        public static int wifiSettingsButton = 0x7f0b003e;

        public static int wrap_content = 0x7f0b000f;
    }
