package app.galvatro.core;

public final class R {

    private R() {
    }

    public static final class font {
        public static int persian = 2131230720;
        public static int persian_bold = 2131230721;
        public static int persian_regular = 2131230722;
        private font() {
        }
    }

    public static final class style {
        public static int GalvaTro_Lang = 2131820836;
        public static int TextAppearance_Persian_BodyLarge = 2131821074;
        public static int TextAppearance_Persian_BodyMedium = 2131821075;
        public static int TextAppearance_Persian_BodySmall = 2131821076;
        public static int TextAppearance_Persian_DisplayLarge = 2131821077;
        public static int TextAppearance_Persian_DisplayMedium = 2131821078;
        public static int TextAppearance_Persian_DisplaySmall = 2131821079;
        public static int TextAppearance_Persian_HeadlineLarge = 2131821080;
        public static int TextAppearance_Persian_HeadlineMedium = 2131821081;
        public static int TextAppearance_Persian_HeadlineSmall = 2131821082;
        public static int TextAppearance_Persian_LabelLarge = 2131821083;
        public static int TextAppearance_Persian_LabelMedium = 2131821084;
        public static int TextAppearance_Persian_LabelSmall = 2131821085;
        public static int TextAppearance_Persian_TitleLarge = 2131821086;
        public static int TextAppearance_Persian_TitleMedium = 2131821087;
        public static int TextAppearance_Persian_TitleSmall = 2131821088;
        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 2131951616;
        private xml() {
        }
    }
}
