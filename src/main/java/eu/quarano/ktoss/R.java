package eu.quarano.ktoss;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }
    public static final class color {
        public static int plavo = 0x7f020006;
        public static int pozadina = 0x7f020007;
        public static int priguseno = 0x7f020008;
        public static int tekst = 0x7f020009;
        public static int zeleno = 0x7f02000a;
        private color() {}
    }
    public static final class id {
        public static int javi_se = 0x7f050031;
        public static int naslov = 0x7f050034;
        public static int tekst = 0x7f050048;
        public static int utisaj = 0x7f05004d;
        private id() {}
    }
    public static final class layout {
        public static int poziv = 0x7f070009;
        private layout() {}
    }
    public static final class string {
        public static int ime = 0x7f090008;
        public static int javi_se = 0x7f090009;
        public static int utisaj = 0x7f09000b;
        public static int zove = 0x7f09000c;
        private string() {}
    }
    public static final class style {
        public static int Tema = 0x7f0a0000;
        public static int TemaPoziv = 0x7f0a0001;
        private style() {}
    }
    public static final class drawable {
        public static int ic_zvono = 0x7f040006;
        public static int ikona_lik = 0x7f040007;
        private drawable() {}
    }
}
