package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int cardBackgroundColor = 2130837591;
        public static final int cardCornerRadius = 2130837592;
        public static final int cardElevation = 2130837593;
        public static final int cardMaxElevation = 2130837594;
        public static final int cardPreventCornerOverlap = 2130837595;
        public static final int cardUseCompatPadding = 2130837596;
        public static final int cardViewStyle = 2130837597;
        public static final int contentPadding = 2130837633;
        public static final int contentPaddingBottom = 2130837634;
        public static final int contentPaddingLeft = 2130837635;
        public static final int contentPaddingRight = 2130837636;
        public static final int contentPaddingTop = 2130837637;
    }

    public static final class color {
        private color() {
        }

        public static final int cardview_dark_background = 2130968622;
        public static final int cardview_light_background = 2130968623;
        public static final int cardview_shadow_end_color = 2130968624;
        public static final int cardview_shadow_start_color = 2130968625;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int cardview_compat_inset_shadow = 2131034206;
        public static final int cardview_default_elevation = 2131034207;
        public static final int cardview_default_radius = 2131034208;
    }

    public static final class style {
        private style() {
        }

        public static final int Base_CardView = 2131492875;
        public static final int CardView = 2131493026;
        public static final int CardView_Dark = 2131493027;
        public static final int CardView_Light = 2131493028;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] CardView = {16843071, 16843072, 2130837591, 2130837592, 2130837593, 2130837594, 2130837595, 2130837596, 2130837633, 2130837634, 2130837635, 2130837636, 2130837637};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
    }
}
