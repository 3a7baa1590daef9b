package app.galterio;

/**
 * This build's settings: the receiving numbers as typed. Pay cleans and checks them; a build or a
 * test may set other ones, as YbDrive.LIST_BASE is set.
 */
final class Cfg {

    static String SWISH = "070-174 06 05";
    static String VIPPS = "070-174 06 06";

    private Cfg() {}

    static String swishRaw() { return SWISH; }

    static String vippsRaw() { return VIPPS; }
}
