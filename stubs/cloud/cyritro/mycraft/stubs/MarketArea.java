/*
 * Stand-in for the CloudLife web site, NOT part of the product: wallet and CloudBits, market, store, skins, textures and the desktop.
 */
package cloud.cyritro.mycraft.stubs;

final class MarketArea implements Area {
    @Override
    public void register(StandInSite site) {
    }
}
