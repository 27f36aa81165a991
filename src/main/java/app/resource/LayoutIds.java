/*
 * Holds integer identifiers for layouts, one public static int per layout name. Every value shares
 * the upper half 0x7f03, so all belong to one resource type, and the low 16 bits rise from 0x0000
 * to 0x0010 in the order the fields are listed.
 */
package app.resource;

public final class LayoutIds {
        /**
         * The fields are not final, so a read returns the field's current value rather than a
         * constant fixed at compile time.
         */
        public static int com_facebook_activity_layout = 0x7f030000;

        public static int com_facebook_login_fragment = 0x7f030001;

        public static int com_facebook_tooltip_bubble = 0x7f030002;

        public static int main = 0x7f030003;

        public static int messenger_button_send_blue_large = 0x7f030004;

        public static int messenger_button_send_blue_round = 0x7f030005;

        public static int messenger_button_send_blue_small = 0x7f030006;

        public static int messenger_button_send_white_large = 0x7f030007;

        public static int messenger_button_send_white_round = 0x7f030008;

        public static int messenger_button_send_white_small = 0x7f030009;

        public static int status_bar_ongoing_event_progress_bar = 0x7f03000a;

        public static int text_input_layout = 0x7f03000c;

        public static int vk_captcha_dialog = 0x7f03000d;

        public static int vk_open_auth_dialog = 0x7f03000e;

        public static int vk_share_dialog = 0x7f03000f;

        public static int wv = 0x7f030010;
    }
