/*
 * Carries one buddy user's profile, presence and bookkeeping values as plain settable fields, with
 * getters for only some of them. Nothing here checks or links the values. The user is identified
 * by userId, buddyUserId and wsgId, and resultCode is stored separately from the profile fields by
 * whoever fills the object.
 */
package com.torsavio.android.wsgModel.buddyProfile;

public class BuddyUser {

   private String mobileNumber;
   private String firstName;
   private String lastName;
   private String nickname;
   private String emailAddress;
   private String avatarUrl;
   /**
    * Presence is kept as a plain int next to the free-form statusText, with no range enforced
    * here.
    */
   private int presenceStatus;
   private String statusText;
   private String status;
   private String userId;
   private String buddyUserId;
   /**
    * The WSG id of the contact this buddy is linked to.
    */
   private String wsgId;
   /**
    * Creation and modification times are kept as raw strings with no date parsing, and they can
    * only be set, not read.
    */
   private String created;
   private String modified;
   /**
    * Stays 0 until setResultCode is called, so a zero can also mean that no code was stored.
    */
   private int resultCode;

   public final String getStatus() {
       return status;
   }

   public final void setStatus(final String aStatus) {
       this.status = aStatus;
   }

   public final void setUserId(final String aUserId) {
       this.userId = aUserId;
   }

   public final String getBuddyUserId() {
       return buddyUserId;
   }

   public final void setBuddyUserId(final String aBuddyUserId) {
       this.buddyUserId = aBuddyUserId;
   }

   public final String getWsgId() {
       return wsgId;
   }

   public final void setWsgId(final String aWsgId) {
       this.wsgId = aWsgId;
   }

   public final void setCreated(final String aCreated) {
       this.created = aCreated;
   }

   public final void setModified(final String aModified) {
       this.modified = aModified;
   }

   /**
    * The WSG status code of a modify request for this buddy, 4000 when it succeeded.
    */
   public final int getResultCode() {
       return resultCode;
   }

   public final void setResultCode(final int aResultCode) {
       this.resultCode = aResultCode;
   }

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
