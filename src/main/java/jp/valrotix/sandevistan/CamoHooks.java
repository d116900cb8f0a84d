/*
 * Gates mob-targeting behaviour on the "emergency_cloaking" perk. skipClear is true for players
 * without the perk. skipBlock is true when a mob re-targets a player without the perk whom it is
 * already targeting.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.event.entity.living.LivingChangeTargetEvent;
import jp.valrotix.sandevistan.progress.ProgressAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class CamoHooks {
	private CamoHooks() {
	}

	static boolean cloaking(ServerPlayer player) {
		return ProgressAttachments.get(player).hasPerk("emergency_cloaking");
	}

	public static boolean skipClear(ServerPlayer player) {
		return !cloaking(player);
	}

	public static boolean skipBlock(LivingChangeTargetEvent event) {
		return event.getNewAboutToBeSetTarget() instanceof ServerPlayer player
				&& !cloaking(player)
				&& event.getEntity() instanceof Mob mob
				&& mob.getTarget() == player;
	}
}
