package androidx.cardview;

public final class R {

    public static final class attr {
        public static final int cardBackgroundColor = 2130903181;
        public static final int cardCornerRadius = 2130903182;
        public static final int cardElevation = 2130903183;
        public static final int cardMaxElevation = 2130903185;
        public static final int cardPreventCornerOverlap = 2130903186;
        public static final int cardUseCompatPadding = 2130903187;
        public static final int cardViewStyle;
        public static final int contentPadding = 2130903282;
        public static final int contentPaddingBottom = 2130903283;
        public static final int contentPaddingLeft = 2130903285;
        public static final int contentPaddingRight = 2130903286;
        public static final int contentPaddingTop = 2130903288;

        private attr() {
        }

        static {
            cardViewStyle = 2130903188;
        }
    }

    public static final class color {
        public static final int cardview_dark_background;
        public static final int cardview_light_background;
        public static final int cardview_shadow_end_color;
        public static final int cardview_shadow_start_color;

        private color() {
        }

        static {
            cardview_light_background = 2131034174;
            cardview_dark_background = 2131034173;
            cardview_shadow_start_color = 2131034176;
            cardview_shadow_end_color = 2131034175;
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow;
        public static final int cardview_default_elevation = 2131099735;
        public static final int cardview_default_radius = 2131099736;

        private dimen() {
        }

        static {
            cardview_compat_inset_shadow = 2131099734;
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131886097;
        public static final int CardView;
        public static final int CardView_Dark = 2131886315;
        public static final int CardView_Light = 2131886316;

        private style() {
        }

        static {
            CardView = 2131886314;
        }
    }

    public static final class styleable {
        public static final int[] CardView;
        public static final int CardView_android_minHeight;
        public static final int CardView_android_minWidth;
        public static final int CardView_cardBackgroundColor;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;

        private styleable() {
        }

        static {
            CardView_android_minWidth = 0;
            CardView_android_minHeight = 1;
            CardView_cardBackgroundColor = 2;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;
            CardView = new int[]{16843071, 16843072, 2130903181, 2130903182, 2130903183, 2130903185, 2130903186, 2130903187, 2130903282, 2130903283, 2130903285, 2130903286, 2130903288};
        }
    }

    private R() {
    }
}
