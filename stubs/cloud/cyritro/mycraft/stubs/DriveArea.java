/*
 * Stand-in for the CloudLife web site, NOT part of the product: drive, phone and calls, alarms, updates and downloads.
 */
package cloud.cyritro.mycraft.stubs;

final class DriveArea implements Area {
    @Override
    public void register(StandInSite site) {
    }
}
