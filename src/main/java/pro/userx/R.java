package pro.userx;

public final class R {
    private R() {}
    public static final class raw {
        private raw() {}
        public static int all=0;
        public static int console=0;
    }

}
