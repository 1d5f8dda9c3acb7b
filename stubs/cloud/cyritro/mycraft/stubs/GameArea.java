/*
 * Stand-in for the CloudLife web site, NOT part of the product: the game world (?page=cloudlife), prefs, build mode, NPCs, realms, start menu, worlds and land.
 */
package cloud.cyritro.mycraft.stubs;

final class GameArea implements Area {
    @Override
    public void register(StandInSite site) {
    }
}
