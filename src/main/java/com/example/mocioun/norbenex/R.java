package com.example.mocioun.norbenex;

public final class R {
    public static final class string {
        public static final int analytics_version = 2131623962;
        public static final int app_name = 2131623963;
        public static final int dummyString = 2131624006;
    }
}
