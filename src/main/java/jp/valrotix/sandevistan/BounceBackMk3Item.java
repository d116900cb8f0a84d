package jp.valrotix.sandevistan;

/**
 * Bounce Back Mk.3, used like the MaxDoc through {@link MedicalSystem#useInventoryMedical}, which
 * heals 25% of max health and starts {@link BounceBackAbility} for it.
 */
public class BounceBackMk3Item extends MaxDocItem {
    public BounceBackMk3Item(Properties properties) {
        super(properties);
    }
}
