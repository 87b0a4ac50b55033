package com.cyvaren;

/**
 * Resource ids
 */
public final class R {

    private R() {}

    /**
     * String resources
     */
    public static final class string {
        private string() {}

        public static int app_name = 2131230721;
        public static int channel_service = 2131230731;
        public static int channel_service_desc = 2131230732;
        public static int channel_forwarded = 2131230729;
        public static int channel_forwarded_desc = 2131230730;
        public static int listener_service_label = 2131230740;
    }

    /**
     * Drawable resources
     */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2130968582;
    }
}
