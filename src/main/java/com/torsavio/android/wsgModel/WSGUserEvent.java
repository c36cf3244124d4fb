/*
 * Describes one user event: its ID, user ID, type, status message, result code and
 * terms-of-service acceptance flag, date and version. Setters fill the fields, and toString builds
 * a one-line text of all of them by reusing a single StringBuilder held in the object, created on
 * the first call and emptied at the start of each later one.
 */
package com.torsavio.android.wsgModel;

@SuppressWarnings("UnusedDeclaration")
public class WSGUserEvent {

    private String eventId;
    private String tosAcceptedVersion;
    private String userId;
    private String tosAcceptedDate;
    private boolean tosAccepted;
    private String type;
    private String statusMsg;
    private int resultCode;
    /**
     * Created lazily by toString and kept for reuse, so an event that is never printed never
     * allocates it.
     */
    private StringBuilder eventBuilder = null;

    public final void setEventId(final String eventId) {
        this.eventId = eventId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public final void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getType() {
        return type;
    }

    public final void setTosAcceptedDate(String tosAcceptedDate) {
        this.tosAcceptedDate = tosAcceptedDate;
    }

    public final void setTosAcceptedVersion(String tosAcceptedVersion) {
        this.tosAcceptedVersion = tosAcceptedVersion;
    }

    public final boolean isTosAccepted() {
        return tosAccepted;
    }

    public final void setTosAccepted(boolean tosAccepted) {
        this.tosAccepted = tosAccepted;
    }

    @Override
    public String toString() {
        if (null == eventBuilder) {
            eventBuilder = new StringBuilder();
        }

        // Clearing the earlier text is needed because the builder is reused; without it a second
        // call would return the old text followed by the new.
        if (eventBuilder.length() > 0 ) {
            eventBuilder.delete(0, eventBuilder.length());
        }

        // Null strings are appended as the text null, and tosAccepted as true or false.
        eventBuilder.append("eventid : ")
                .append(eventId)
                .append(" userid ")
                .append(userId)
                .append(" resultCode : ")
                .append(resultCode)
                .append(" statusMsg : ")
                .append(statusMsg)
                .append(" type : ")
                .append(type)
                .append(" mTOSAcceptedDate : ")
                .append(tosAcceptedDate)
                .append(" mTOSAcceptedVersion : ")
                .append(tosAcceptedVersion)
                .append(" isTOSAccepted : ")
                .append(tosAccepted);
        return eventBuilder.toString();
    }

}
