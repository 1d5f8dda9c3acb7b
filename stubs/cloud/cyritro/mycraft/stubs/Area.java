/*
 * Stand-in for the CloudLife web site, NOT part of the product: the list of its request areas.
 */
package cloud.cyritro.mycraft.stubs;

/** One group of the site's requests; each registers its handlers on the site at start. */
interface Area {
    void register(StandInSite site);

    Area[] ALL = {new GameArea(), new MarketArea(), new ChatMailArea(), new DriveArea()};
}
