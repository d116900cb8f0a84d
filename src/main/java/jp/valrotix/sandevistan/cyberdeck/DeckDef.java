package jp.valrotix.sandevistan.cyberdeck;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * A cyberdeck definition, decoded from data.
 */
public record DeckDef(
        /** item id, e.g. {@code tetratronik_ripper_mk4}. */
        String id,
        String nameJa,
        String nameEn,
        /** Maker label. */
        String maker,
        /** Rarity tier label. */
        String tier,
        int ram,
        /** Chip-slot count. */
        int slots,
        double cooldownMult,
        double ramRegen,
        String effectJa,
        /** Capacity cost shown in the tooltip; 0 = none. */
        int capacityCost,
        /** Buffer size shown in the tooltip; 0 = none. */
        int buffer,
        /** Passive entries listed in the item tooltip. */
        List<String> passives,
        /** Multiplier on upload time. 1.0 = normal. */
        double uploadMult,
        /** Flat RAM discount for ultimate hacks. 0 = no discount. */
        int ultimateRamDiscount,
        /** Ultimate spread. 0 = none. */
        int ultimateSpread
) {
    /**
     * id, name_ja, name_en, ram and slots are required; decoding fails without them. Field order
     * must match the record constructor, since apply calls DeckDef::new. The group already holds
     * 16 fields, the most RecordCodecBuilder.group accepts. This codec also defines the network
     * table format in DeckNetwork.
     */
    public static final Codec<DeckDef> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(DeckDef::id),
            Codec.STRING.fieldOf("name_ja").forGetter(DeckDef::nameJa),
            Codec.STRING.fieldOf("name_en").forGetter(DeckDef::nameEn),
            // optional fields fall back to their defaults
            Codec.STRING.optionalFieldOf("maker", "militech").forGetter(DeckDef::maker),
            Codec.STRING.optionalFieldOf("tier", "common").forGetter(DeckDef::tier),
            Codec.INT.fieldOf("ram").forGetter(DeckDef::ram),
            Codec.INT.fieldOf("slots").forGetter(DeckDef::slots),
            Codec.DOUBLE.optionalFieldOf("cooldown_mult", 1.0).forGetter(DeckDef::cooldownMult),
            Codec.DOUBLE.optionalFieldOf("ram_regen", 1.0).forGetter(DeckDef::ramRegen),
            Codec.STRING.optionalFieldOf("effect_ja", "").forGetter(DeckDef::effectJa),
            Codec.INT.optionalFieldOf("capacity_cost", 0).forGetter(DeckDef::capacityCost),
            Codec.INT.optionalFieldOf("buffer", 0).forGetter(DeckDef::buffer),
            Codec.STRING.listOf().optionalFieldOf("passives", List.of()).forGetter(DeckDef::passives),
            Codec.DOUBLE.optionalFieldOf("upload_mult", 1.0).forGetter(DeckDef::uploadMult),
            Codec.INT.optionalFieldOf("ultimate_ram_discount", 0).forGetter(DeckDef::ultimateRamDiscount),
            Codec.INT.optionalFieldOf("ultimate_spread", 0).forGetter(DeckDef::ultimateSpread)
    ).apply(i, DeckDef::new));
}
