/*
 * Fetches the zone's feed, then reposts itself on the zone's handler to repeat every 600000 ms
 * (ten minutes) until the zone is released.
 */
package app.zone;

public final class RefreshTask implements Runnable {
   public final RssZone zone;
   public final boolean force;

   public RefreshTask(RssZone zone, boolean force) {
      this.zone = zone;
      this.force = force;
   }

   @Override
   public final void run() {
      RssZone zone = this.zone;
      if(!zone.released) {
         zone.fetchFeed(this.force);
         zone.handler.postDelayed(this, 600000L);
      }

   }
}
