/*
 * Stand-in for the CloudLife web site, NOT part of the product: chat, groups and mail.
 */
package cloud.cyritro.mycraft.stubs;

final class ChatMailArea implements Area {
    @Override
    public void register(StandInSite site) {
    }
}
