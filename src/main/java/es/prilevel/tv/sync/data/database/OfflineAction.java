/*
 * Holds one user action queued offline, stored as one row of the offline_action table.
 */
package es.prilevel.tv.sync.data.database;

import java.util.Date;

public class OfflineAction {
   public int ActionId;

   public Date Date;

   public String ItemId;

   public String ServerId;

   public Long PositionTicks = null;

   public int Type;

   public String UserId;
}
