package com.taldevio.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int game_accent = 2131034206;
        public static int game_background = 2131034207;
        public static int game_card = 2131034208;
        public static int game_fire = 2131034209;
        public static int game_gold = 2131034210;
        public static int game_grass = 2131034211;
        public static int game_water = 2131034212;
        public static int purple_200 = 2131034876;
        public static int purple_500 = 2131034877;
        public static int purple_700 = 2131034878;
        public static int teal_200 = 2131034891;
        public static int teal_700 = 2131034892;
        public static int white = 2131034895;
        private color() {}
    }

    public static final class dimen {
        public static int button_padding = 2131099730;
        public static int card_padding = 2131099731;
        public static int game_cell_size = 2131099797;
        public static int text_body = 2131100439;
        public static int text_subtitle = 2131100440;
        public static int text_title = 2131100441;
        private dimen() {}
    }

    public static final class drawable {
        public static int app_icon = 2131165303;
        public static int button_background = 2131165314;
        public static int card_background = 2131165315;
        public static int diff_button_background = 2131165321;
        public static int element_card_fire = 2131165322;
        public static int element_card_grass = 2131165323;
        public static int element_card_water = 2131165324;
        public static int ic_ai = 2131165325;
        public static int ic_back = 2131165327;
        public static int ic_delete = 2131165336;
        public static int ic_dropdown = 2131165337;
        public static int ic_fire = 2131165338;
        public static int ic_grass = 2131165339;
        public static int ic_help = 2131165340;
        public static int ic_launcher = 2131165342;
        public static int ic_launcher_background = 2131165343;
        public static int ic_launcher_foreground = 2131165344;
        public static int ic_launcher_round = 2131165345;
        public static int ic_rank = 2131165353;
        public static int ic_solo = 2131165355;
        public static int ic_user = 2131165356;
        public static int ic_water = 2131165357;
        public static int item_background = 2131165358;
        public static int selected_indicator = 2131165431;
        public static int title_back = 2131165433;
        public static int title_icon = 2131165434;
        private drawable() {}
    }

    public static final class id {
        public static int aiCount1 = 2131230791;
        public static int aiCount2 = 2131230792;
        public static int aiCount3 = 2131230793;
        public static int aiCountLayout = 2131230794;
        public static int aiScoreText = 2131230795;
        public static int aiScoresLayout = 2131230796;
        public static int backBtn = 2131230813;
        public static int btnAI = 2131230825;
        public static int btnDown = 2131230826;
        public static int btnHelp = 2131230827;
        public static int btnLeft = 2131230828;
        public static int btnRank = 2131230829;
        public static int btnRight = 2131230830;
        public static int btnSolo = 2131230831;
        public static int btnUp = 2131230832;
        public static int clearBtn = 2131230850;
        public static int commentaryLayout = 2131230857;
        public static int commentaryRecyclerView = 2131230858;
        public static int commentaryText = 2131230859;
        public static int continueBtn = 2131230867;
        public static int dateText = 2131230877;
        public static int detailText = 2131230890;
        public static int diffEasy = 2131230892;
        public static int diffHard = 2131230893;
        public static int diffNormal = 2131230894;
        public static int difficultyText = 2131230895;
        public static int elementText = 2131230920;
        public static int emptyText = 2131230922;
        public static int fireCard = 2131230935;
        public static int gameOverLayout = 2131230948;
        public static int gameView = 2131230949;
        public static int grassCard = 2131230955;
        public static int highScoreText = 2131230962;
        public static int homeBtn = 2131230965;
        public static int lengthText = 2131230989;
        public static int nameText = 2131231055;
        public static int overScoreText = 2131231093;
        public static int pauseBtn = 2131231104;
        public static int pauseMask = 2131231105;
        public static int playerNameInput = 2131231109;
        public static int playerNameSpinner = 2131231110;
        public static int rankText = 2131231117;
        public static int recyclerView = 2131231120;
        public static int retryBtn = 2131231122;
        public static int scoreText = 2131231134;
        public static int startTipLayout = 2131231183;
        public static int subtitleText = 2131231192;
        public static int tab1 = 2131231194;
        public static int tab1Text = 2131231195;
        public static int tab2 = 2131231196;
        public static int tab2Text = 2131231197;
        public static int tab3 = 2131231198;
        public static int tab3Text = 2131231199;
        public static int tab4 = 2131231200;
        public static int tab4Text = 2131231201;
        public static int tipText = 2131231233;
        public static int titleText = 2131231236;
        public static int versionText = 2131231255;
        public static int waterCard = 2131231265;
        private id() {}
    }

    public static final class layout {
        public static int activity_game = 2131427356;
        public static int activity_history = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_rank = 2131427359;
        public static int activity_select = 2131427360;
        public static int bg_glow_overlay = 2131427361;
        public static int item_commentary = 2131427380;
        public static int item_history = 2131427381;
        public static int item_rank = 2131427382;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class raw {
        public static int ai_dead = 2131689472;
        public static int background_music = 2131689473;
        public static int eat = 2131689474;
        public static int player_dead = 2131689475;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        private string() {}
    }

    public static final class style {
        public static int Theme_SnakeGame = 2131821169;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        private xml() {}
    }
}
