package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

/** Stand-in for Minecraft's {@code PlayerInfo}: a listed player, with the default skin. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile.getId());
    }
}
