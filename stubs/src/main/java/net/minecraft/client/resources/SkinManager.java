package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's {@code SkinManager}: no skins are downloaded, so every profile has its default skin. */
public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return DefaultPlayerSkin.get(profile.getId());
    }
}
