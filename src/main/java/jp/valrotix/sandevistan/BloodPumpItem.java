package jp.valrotix.sandevistan;

/**
 * The Blood Pump implant. Installed, its key runs {@link BloodPumpAbility#activate}; the item
 * itself only carries the equip, cost and effect tooltip lines.
 */
public class BloodPumpItem extends CyberwareTokenItem {
    public BloodPumpItem(Properties properties) {
        super(properties.stacksTo(1), "tooltip.sandevistan.blood_pump.equip",
                "tooltip.sandevistan.blood_pump.cost", "tooltip.sandevistan.blood_pump.effect");
    }
}
