package ir.garvalix.reader;

public final class R {
    public static final class attr {}

    public static final class drawable {
        public static final int eitaa_logo = 2130837504;
        public static final int home_ornate_plaque = 2130837505;
        public static final int home_ornate_plaque_1 = 2130837519;
        public static final int home_study_cartouche = 2130837506;
        public static final int home_study_cartouche_1 = 2130837520;
        public static final int hyperweb_logo = 2130837507;
        public static final int ic_launcher = 2130837508;
        public static final int launcher_icon = 2130837509;
        public static final int launcher_icon_background = 2130837510;
        public static final int mushaf_emerald_leather = 2130837511;
        public static final int mushaf_walnut_stand = 2130837512;
        public static final int ramze_book_editorial = 2130837513;
        public static final int ramze_book_icon = 2130837514;
        public static final int ramze_home_hero = 2130837515;
        public static final int ramze_rehal_hero = 2130837516;
        public static final int study_hero = 2130837517;
        public static final int study_hero_wide_v2 = 2130837518;
    }

    public static final class string {
        public static final int full_edition_app_name = 2130903040;
    }
}
