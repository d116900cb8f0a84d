package jp.valrotix.sandevistan;

/**
 * A cyberware implant as an item: it does nothing in the hand and is installed at a surgery
 * table. Its tooltip shows one grey line per key, in the order given.
 */
public class CyberwareTokenItem extends DescribedItem {
    public CyberwareTokenItem(Properties properties, String... tooltipKeys) {
        super(properties, tooltipKeys);
    }
}
