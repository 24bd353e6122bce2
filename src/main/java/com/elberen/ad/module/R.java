package com.elberen.ad.module;

public final class R {
    public static final class layout {
        public static final int activity_main = 2131492903;
    }

    public static final class id {
        public static final int action_settings = 2131296313;
    }

    public static final class menu {
        public static final int main = 2131558400;
    }
}
