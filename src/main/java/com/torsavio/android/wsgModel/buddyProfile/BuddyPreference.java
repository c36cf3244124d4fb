/*
 * Holds one buddy preference: whether the user is visible to buddies, whether requests are
 * allowed, and a label. Only the visibility flag can be read back here.
 */
package com.torsavio.android.wsgModel.buddyProfile;

public class BuddyPreference {

   private boolean visibleToBuddies;
   private boolean allowRequests;
   private String label;

   public final boolean getVisibleToBuddies(){
       return visibleToBuddies;
   }

   public final void setVisibleToBuddies(final boolean aVisibleToBuddies){
       this.visibleToBuddies = aVisibleToBuddies;
   }

   public final void setAllowRequests(final boolean aAllowRequests){
      this.allowRequests = aAllowRequests;
   }

   public final void setLabel(final String aLabel){
      this.label = aLabel;
   }
}
