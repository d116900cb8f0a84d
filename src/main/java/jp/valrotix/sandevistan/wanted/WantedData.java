/*
 * Immutable wanted state made of the star level, accumulated points, ticks spent unseen, ticks
 * waited at max stars, and whether MAX-TAC was sent. Every change returns a new record that
 * callers must store back. tickEscape adds 10 per call, which matches the director's 10-tick
 * cadence.
 */
package jp.valrotix.sandevistan.wanted;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record WantedData(int stars, int points, int hiddenTicks, int fiveStarTicks, boolean maxtac) {
    public static final WantedData CLEAR = new WantedData(0, 0, 0, 0, false);
    /**
     * Decoding rejects stars outside 0 to 5. The last two fields may be absent, in which case they
     * read as 0 and false.
     */
    public static final Codec<WantedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 5).fieldOf("stars").forGetter(WantedData::stars),
            Codec.INT.fieldOf("points").forGetter(WantedData::points),
            Codec.INT.fieldOf("hidden_ticks").forGetter(WantedData::hiddenTicks),
            Codec.INT.optionalFieldOf("five_star_ticks", 0).forGetter(WantedData::fiveStarTicks),
            Codec.BOOL.optionalFieldOf("maxtac", false).forGetter(WantedData::maxtac)
    ).apply(i, WantedData::new));

    public boolean wanted() { return stars > 0; }
    public boolean blinking() { return stars > 0 && hiddenTicks >= WantedRules.escapeBlinkTicks(); }

    public WantedData addPoints(int add) {
        int next = points + add;
        // Points never lower the star level: with 3 stars and a starsFor(next) of 1, the result
        // keeps 3. Any new offence also resets hiddenTicks to 0.
        return new WantedData(Math.max(stars, WantedRules.starsFor(next)), next, 0, fiveStarTicks, maxtac);
    }

    public WantedData withStars(int value) {
        int clamped = Math.max(0, Math.min(value, WantedRules.MAX_STARS));
        if (clamped == 0) return CLEAR;
        return new WantedData(clamped, WantedRules.pointsFor(clamped), 0, 0, maxtac && clamped == WantedRules.MAX_STARS);
    }

    public WantedData tickEscape(boolean policeVisible) {
        if (!wanted()) return this;
        if (policeVisible) return new WantedData(stars, points, 0, fiveStarTicks, maxtac);
        int hidden = hiddenTicks + 10;
        // Escape runs in two phases: after escapeBlinkTicks unseen the level blinks, and after
        // escapeClearTicks more it clears entirely.
        if (hidden >= WantedRules.escapeBlinkTicks() + WantedRules.escapeClearTicks()) return CLEAR;
        return new WantedData(stars, points, hidden, fiveStarTicks, maxtac);
    }

    public WantedData withFiveStarTicks(int ticks) { return new WantedData(stars, points, hiddenTicks, ticks, maxtac); }
    public WantedData withMaxtac(boolean value) { return new WantedData(stars, points, hiddenTicks, 0, value); }
}
