package ir.veldarel.demo;

public final class R {
    public static final class drawable {
        public static final int launcher = 0x7f010000;
        public static final int notification = 0x7f010001;
    }
    public static final class string {
        public static final int auth_certificate_error = 0x7f020000;
        public static final int auth_insecure_redirect = 0x7f020001;
        public static final int auth_limited = 0x7f020002;
        public static final int auth_logout_unconfirmed = 0x7f020003;
        public static final int auth_maintenance = 0x7f020004;
        public static final int auth_network_unavailable = 0x7f020005;
        public static final int auth_page_unavailable = 0x7f020006;
        public static final int auth_redirect_loop = 0x7f020007;
        public static final int auth_restricted = 0x7f020008;
        public static final int auth_retry = 0x7f020009;
        public static final int auth_role_denied = 0x7f02000a;
        public static final int auth_session_unavailable = 0x7f02000b;
        public static final int auth_social_browser = 0x7f02000c;
        public static final int auth_social_description = 0x7f02000d;
        public static final int auth_social_session_missing = 0x7f02000e;
        public static final int auth_social_title = 0x7f02000f;
        public static final int payment_browser_unavailable = 0x7f020010;
        public static final int payment_continue = 0x7f020011;
        public static final int payment_status_unavailable = 0x7f020012;
    }
}
