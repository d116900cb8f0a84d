/*
 * On server-side entity tick events, restores an AdamSmasherEntity's fixed state: it clears both
 * hands, grants the allied advancement to an online owner when tamed, and resets base armor and
 * attack damage if they changed. Client ticks and other entities return early.
 */
package jp.valrotix.sandevistan;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

/**
 * Adam Smasherの状態を毎tick再適用する。
 * 手持ちアイテムを外し、手懐けた主人に進捗を付与し、鎧値50・攻撃力100を維持する。
 */
public final class AdamArmor {
    private AdamArmor() {}

    public static boolean skipKeep(EntityTickEvent.Post event) {
        if (event.getEntity().level().isClientSide) return true; // サーバ側のみ
        if (!(event.getEntity() instanceof AdamSmasherEntity adam)) return true;
        if (!adam.getMainHandItem().isEmpty()) adam.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        if (!adam.getOffhandItem().isEmpty()) adam.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // Only the first matching online owner is credited, and the check repeats on every tick
        // while the entity stays tamed.
        if (adam.isTamed() && adam.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                if (adam.isOwnedBy(player)) {
                    CyberwareAdvancements.onAdamSmasherAllied(player);
                    break;
                }
            }
        }
        var armor = adam.getAttribute(Attributes.ARMOR);
        // Base values are written only when they differ; armor comes from EnemyBuffs, while attack
        // damage is fixed at 100.
        if (armor != null && armor.getBaseValue() != EnemyBuffs.ADAM_ARMOR) armor.setBaseValue(EnemyBuffs.ADAM_ARMOR);
        var attackDamage = adam.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null && attackDamage.getBaseValue() != 100) attackDamage.setBaseValue(100);
        return true;
    }
}
