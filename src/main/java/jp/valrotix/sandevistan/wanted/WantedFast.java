/*
 * Removes a player's pursuit: across every server level it finds police cars, NCPD officers and
 * MaxTac operators and ships whose offender UUID is the player's, and discards each with a cloud
 * puff and extinguish sound. A second query checks one level for any live MaxTac unit still
 * chasing a given offender. Both use the shared offender lookup, which gives null for other entity
 * kinds so they never match.
 */
package jp.valrotix.sandevistan.wanted;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.MaxTacShipEntity;
import jp.valrotix.sandevistan.NcpdEntity;
import jp.valrotix.sandevistan.PoliceCarEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public final class WantedFast {

  private WantedFast() {
  }

  private static UUID offender(Entity entity) {
    if (entity instanceof PoliceCarEntity car) {
      return car.offender();
    }
    if (entity instanceof NcpdEntity officer) {
      return officer.offender();
    }
    if (entity instanceof MaxTacOperatorEntity operator) {
      return operator.offender();
    }
    if (entity instanceof MaxTacShipEntity ship) {
      return ship.offender();
    }
    return null;
  }

  public static boolean dismiss(ServerPlayer player) {
    UUID id = player.getUUID();
    for (ServerLevel level : player.server.getAllLevels()) {
      // Matches are gathered first and discarded afterwards, so no entity is removed while the
      // level's entity iteration is still running.
      List<Entity> matched = new ArrayList<>();
      for (Entity entity : level.getAllEntities()) {
        if (entity != null && id.equals(offender(entity))) {
          matched.add(entity);
        }
      }
      for (Entity entity : matched) {
        if (entity instanceof PoliceCarEntity car) {
          // The passenger list is copied because stopRiding changes it during the loop.
          for (Entity rider : List.copyOf(car.getPassengers())) {
            if (!(rider instanceof NcpdEntity)) {
              rider.stopRiding();
            }
          }
        }
        // Radius sets the horizontal particle spread at half its value: car 1.0, ship 1.5,
        // anything else 0.3.
        double radius = entity instanceof PoliceCarEntity
            ? 2.0 : entity instanceof MaxTacShipEntity ? 3.0 : 0.6;
        level.sendParticles(ParticleTypes.CLOUD, entity.getX(),
            entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
            14, radius * 0.5, entity.getBbHeight() * 0.4, radius * 0.5, 0.02);
        level.playSound(null, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
            entity.getZ(), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.5f, 1.4f);
        entity.ejectPassengers();
        entity.discard();
      }
    }
    // Returns true whether or not any entity matched.
    return true;
  }

  /**
   * Stops at the first live operator or ship whose offender matches; offender must be non-null
   * because equals is called on it.
   */
  public static boolean noMaxtac(ServerLevel level, UUID offender) {
    for (Entity entity : level.getAllEntities()) {
      if ((entity instanceof MaxTacOperatorEntity || entity instanceof MaxTacShipEntity)
          && entity.isAlive() && offender.equals(offender(entity))) {
        return false;
      }
    }
    return true;
  }
}
