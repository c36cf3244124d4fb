/*
 * Collects one page of buddy users together with a paging cursor and a total count. The users list
 * starts empty, and addUser appends to the same list that getUsers returns.
 */
package com.torsavio.android.wsgModel.buddyProfile;

import java.util.ArrayList;
import java.util.List;

public class BuddyUsers {

   private String cursor;
   private List<BuddyUser> users = new ArrayList<BuddyUser>();
   private int totalCount;

   public final void setCursor(final String aCursor) {
       this.cursor = aCursor;
   }

   public final List<BuddyUser> getUsers() {
       return users;
   }

   public final void addUser(BuddyUser aUser) {
       users.add(aUser);
   }

   public final void setTotalCount(int aTotalCount) {
     this.totalCount = aTotalCount;
   }
}
