package app.lanranex.personal;

public final class R {
    private R() {}
    public static final class drawable { public static int ic_pocket = 2130771968; private drawable() {} }
    public static final class xml { public static int network_security_config = 2130837504; private xml() {} }
}
