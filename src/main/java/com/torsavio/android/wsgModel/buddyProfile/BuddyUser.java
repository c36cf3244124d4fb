package com.torsavio.android.wsgModel.buddyProfile;

/**
 * Plain holder for one buddy's profile fields; only presence status, names and mobile number have
 * getters.
 */
public class BuddyUser {

   private String mobileNumber;
   private String firstName;
   private String lastName;
   private String nickname;
   private String emailAddress;
   private String avatarUrl;
   /**
    * Stored as a raw int; this class puts no range on it.
    */
   private int presenceStatus;
   private String statusText;

   public final int getPresenceStatus() {
       return presenceStatus;
   }

   public final void setPresenceStatus(final int aPresenceStatus) {
       this.presenceStatus = aPresenceStatus;
   }

   public final void setStatusText(final String aStatusText) {
       this.statusText = aStatusText;
   }

   public final void setEmailAddress(final String aEmailAddress) {
       this.emailAddress = aEmailAddress;
   }

   public final void setAvatarUrl(final String aAvatarUrl) {
      this.avatarUrl = aAvatarUrl;
   }

   public final void setNickname(final String aNickname) {
       this.nickname = aNickname;
   }

   public final String getFirstName() {
       return firstName;
   }

   public final void setFirstName(final String aFirstName) {
       this.firstName = aFirstName;
   }

   public final String getLastName() {
       return lastName;
   }

   public final void setLastName(String aLastName) {
       this.lastName = aLastName;
   }

   public final String getMobileNumber() {
       return mobileNumber;
   }

   public final void setMobileNumber(final String aMobileNumber) {
       this.mobileNumber = aMobileNumber;
   }
}
