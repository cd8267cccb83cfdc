package app.galvatro;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_dim = 2131034138;
        public static int amber = 2131034141;
        public static int bg = 2131034148;
        public static int card = 2131034159;
        public static int cyan = 2131034175;
        public static int outline = 2131034880;
        public static int panel = 2131034881;
        public static int red = 2131034890;
        public static int surface2 = 2131034897;
        public static int text = 2131034904;
        public static int text_dim = 2131034905;
        public static int text_faint = 2131034906;
        private color() {
        }
    }

    public static final class drawable {
        public static int card_bg = 2131165313;
        public static int circle_bg = 2131165314;
        public static int dot = 2131165339;
        public static int hero_bg = 2131165342;
        public static int ic_add = 2131165343;
        public static int ic_back = 2131165345;
        public static int ic_bolt = 2131165346;
        public static int ic_check = 2131165353;
        public static int ic_delete = 2131165356;
        public static int ic_down = 2131165357;
        public static int ic_edit = 2131165358;
        public static int ic_fitness = 2131165359;
        public static int ic_flip = 2131165360;
        public static int ic_history = 2131165361;
        public static int ic_launcher_bg = 2131165363;
        public static int ic_launcher_fg = 2131165364;
        public static int ic_person = 2131165372;
        public static int ic_play = 2131165373;
        public static int ic_qr = 2131165374;
        public static int ic_remove = 2131165375;
        public static int ic_reset = 2131165376;
        public static int ic_skip = 2131165378;
        public static int ic_stop = 2131165379;
        public static int ic_timer = 2131165380;
        public static int ic_tv = 2131165381;
        public static int ic_up = 2131165382;
        public static int ic_videocam = 2131165383;
        public static int panel_bg = 2131165457;
        public static int pill_bg = 2131165458;
        public static int progress_track = 2131165459;
        public static int scan_frame = 2131165460;
        private drawable() {
        }
    }

    public static final class id {
        public static int bestLabel = 2131296343;
        public static int bestValue = 2131296344;
        public static int btnFlip = 2131296348;
        public static int btnReset = 2131296349;
        public static int btnSave = 2131296350;
        public static int btnTv = 2131296351;
        public static int btnView = 2131296352;
        public static int cue = 2131296382;
        public static int exerciseChips = 2131296425;
        public static int exerciseLabel = 2131296426;
        public static int exerciseScroll = 2131296427;
        public static int goodValue = 2131296453;
        public static int hud = 2131296464;
        public static int hudCard = 2131296465;
        public static int liveLabel = 2131296492;
        public static int liveValue = 2131296493;
        public static int overlay = 2131296585;
        public static int panel = 2131296587;
        public static int phase = 2131296599;
        public static int previewView = 2131296604;
        public static int repBars = 2131296610;
        public static int restNext = 2131296612;
        public static int restPanel = 2131296613;
        public static int restRing = 2131296614;
        public static int ring = 2131296620;
        public static int root = 2131296621;
        public static int signalChart = 2131296651;
        public static int stage = 2131296669;
        public static int stepBar = 2131296677;
        public static int tallies = 2131296696;
        public static int tempoValue = 2131296697;
        public static int timer = 2131296715;
        public static int tvBadge = 2131296734;
        public static int workoutBar = 2131296751;
        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int flip = 2131755078;
        public static int good = 2131755079;
        public static int rest_hint = 2131755188;
        public static int rest_title = 2131755189;
        public static int tempo = 2131755197;
        private string() {
        }
    }

    public static final class style {
        public static int ActionBtn = 2131820544;
        public static int Chip = 2131820835;
        public static int IconAction = 2131820837;
        public static int StatCell = 2131820951;
        public static int StatCellH = 2131820952;
        public static int StatLabel = 2131820953;
        public static int StatLabelS = 2131820954;
        public static int StatValue = 2131820955;
        public static int StatValueS = 2131820956;
        public static int Theme_GalvaTro = 2131821120;
        public static int ToggleBtn = 2131821312;
        private style() {
        }
    }
}
