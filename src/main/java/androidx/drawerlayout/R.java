package androidx.drawerlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int drawerLayoutStyle = 2130837661;
        public static final int elevation = 2130837667;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int def_drawer_elevation = 2131034229;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] DrawerLayout = {2130837667};
        public static final int DrawerLayout_elevation = 0;
    }
}
