package jp.valrotix.sandevistan.progress;

import standin.Host;

/** The shared host with its player alive, at full health, at the origin (other tests may leave him elsewhere). */
public final class PlayerReady {
    private PlayerReady() {}

    public static Host host() {
        Host host = Host.shared();
        if (!host.player.isAlive()) host.run("respawn");
        host.run("tp 0.5 0 0.5");
        host.player.setHealth(host.player.getMaxHealth());
        return host;
    }
}
