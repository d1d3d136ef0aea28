package com.fenrotor.battlesquad.resources;

public final class R {

    public static final class drawable {
        public static final int app_icon_noti = 0x7f020001;
    }

    public static final class mipmap {
        public static final int app_icon = 0x7f030000;
    }

    public static final class xml {
        public static final int file_path = 0x7f040000;
    }

    public static final class string {

        // Application Names.
        public static final int app_name = 0x7f060000;

        // Permission check messages
        public static final int txt_check_permission_phone_state = 0x7f060001;
        public static final int txt_check_permission_account = 0x7f060002;
        public static final int txt_check_permission_cloud = 0x7f060003;
        public static final int txt_check_permission_storage_movie = 0x7f060004;
        public static final int txt_check_permission_storage = 0x7f060005;

        // Certificate checkup
        public static final int txt_certificate_error = 0x7f060006;
        public static final int txt_certificate_untrusted = 0x7f060007;
        public static final int txt_certificate_expired = 0x7f060008;
        public static final int txt_certificate_mismatched = 0x7f060009;
        public static final int txt_certificate_valid = 0x7f06000a;
        public static final int txt_certificate_message = 0x7f06000b;
        public static final int txt_certificate_title = 0x7f06000c;
        public static final int txt_certificate_ok = 0x7f06000d;
        public static final int txt_certificate_cancel = 0x7f06000e;
    }
}
