/*
 * Parallel arrays indexed by model number describe each street car. All five arrays hold 24
 * entries, so any index that valid accepts can be read from every array. count and valid are the
 * bounds checks, and the two strings are persistent-data keys stored on the player.
 */
package jp.valrotix.sandevistan.extra;

/**
 * Street-car catalogue: ids, prices, hit points, speeds and seat counts.
 * The array index is the car's model number.
 */
public final class Cars {
    private Cars() {}

    public static final String[] IDS = {
        "thrax_jefferson", "galena_g240", "quartz_ecl_r275", "galena_gecko",
        "colby_little_mule", "makigai_maimai", "villefort_cortes", "villefort_alvarado",
        "mahir_supron", "quadra_type66", "colby_cx410_butte", "thorton_mackinaw",
        "colby_c240t", "mizutani_shion", "shion_coyote", "type66_javelina",
        "quadra_turbo_r740", "columbus_v340f", "chevillon_emperor", "type66_avenger",
        "herrera_outlaw", "rayfield_caliburn", "type66_cthulhu", "rayfield_aerondight"
    };
    /**
     * Prices are stored as long, unlike the float hit points and speeds.
     */
    public static final long[]  PRICE = {
        17000, 13000, 29000, 21000, 49000, 14000, 37000, 62000,
        16000, 58000, 43000, 128000, 39000, 75000, 115000, 73000,
        129000, 19000, 32000, 55000, 62000, 157000, 76000, 225000
    };
    public static final float[] HP    = {
        1100, 700, 800, 900, 2000, 500, 1100, 1400, 1200, 1000, 1600, 2500,
        1100, 900, 1500, 1400, 950, 1300, 1800, 1100, 1000, 1000, 1700, 1200
    };
    public static final float[] SPEED = {
        0.55f, 0.50f, 0.68f, 0.60f, 0.58f, 0.45f, 0.60f, 0.62f, 0.45f, 0.70f, 0.55f, 0.60f,
        0.60f, 0.78f, 0.72f, 0.68f, 0.85f, 0.48f, 0.52f, 0.72f, 0.80f, 0.92f, 0.70f, 0.95f
    };
    /** Seat count per model. */
    public static final int[] SEATS = {
        4, 4, 2, 2, 2, 2, 4, 4, 4, 2, 2, 4,
        4, 2, 2, 2, 2, 4, 4, 2, 2, 2, 2, 2
    };
    /**
     * Persistent-data key naming the cars a player owns; this class only supplies the name.
     */
    public static final String OWNED = "sandevistan.cars_owned";
    /** Persistent-data key of the selected car model. */
    public static final String SELECTED = "sandevistan.car_model";

    public static int count() { return IDS.length; }
    /**
     * The model -1, which CarKeyItem passes when no car was ever chosen, fails this check.
     */
    public static boolean valid(int i) { return i >= 0 && i < IDS.length; }
}
