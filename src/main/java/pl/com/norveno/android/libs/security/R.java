package pl.com.norveno.android.libs.security;

public final class R {
    public static final class string {
        public static final int app_name=0x7f060061;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200ea;
    }
}
