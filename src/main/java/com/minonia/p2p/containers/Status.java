/*
 * Describes a transfer state as one of seven status values, plus an optional array of item
 * categories, the name of the current class and an eta. stringToStatus and statusToString map the
 * wire names to the Statuses enum and back. Each asJson form writes the status name; the full
 * forms add currentclass and eta, and a categories payload is added only when the status is
 * progress. fromJson reverses this: it reads the payload only for progress and uses an empty class
 * and eta 0 when those keys are absent.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Status implements Serializable {
    public enum Statuses {error, started, complete, cancelled, progress, userFinished, none}

    public static final String STARTED = "started";
    public static final String COMPLETE = "complete";
    public static final String PROGRESS = "progress";
    public static final String ERROR = "error";
    public static final String CANCELLED = "cancelled";
    public static final String USER_FINISHED = "userFinished";
    public static final String NONE = "none";

    static final String STATUS_KEY = "status";
    static final String PAYLOAD_KEY = "payload";
    static final String CURRENT_CLASS = "currentclass";
    static final String ETA = "eta";
    Statuses status;
    /**
     * Set only by the constructors that take an array; the String and Statuses constructors leave
     * it null.
     */
    ItemCategory[] categories;
    final String currentClass;
    final long eta;

    /**
     * Throws P2PException when status is not one of the seven wire names.
     */
    public Status(String status,
                  ItemCategory[] categories,
                  String currentClass,
                  long eta)
    throws P2PException {
        super();

        this.status = stringToStatus(status);
        this.categories = categories;
        this.currentClass = currentClass;
        this.eta = eta;
    }

    /**
     * Builds a progress status, the only kind whose categories reach the JSON output.
     */
    public Status(ItemCategory[] categories)
    throws P2PException {
        super();

        this.status = stringToStatus(PROGRESS);
        this.categories = categories;
        this.currentClass = "";
        this.eta = 0L;
    }

    public Status(String status)
    throws P2PException {
        super();
        this.status = stringToStatus(status);
        this.currentClass = "";
        this.eta = 0L;
    }

    /**
     * Takes the enum directly, so unlike the String constructors it cannot throw.
     */
    public Status(Statuses status) {
        super();
        this.status = status;
        this.currentClass = "";
        this.eta = 0L;
    }

    public long getEta() {
        return eta;
    }

    public ItemCategory[] getCategories() {
        return categories;
    }

    public Statuses getStatus() {
        return status;
    }

    public String getCurrentClass() {
        return currentClass;
    }

    /**
     * Matches exactly and case-sensitively, so "Error" or " error" throws P2PException; a null
     * argument makes compareTo throw NullPointerException before any P2PException.
     */
    public static Statuses stringToStatus(String status)
    throws P2PException {
        if (Status.ERROR.compareTo(status) == 0) {
            return Statuses.error;
        } else if (Status.STARTED.compareTo(status) == 0) {
            return Statuses.started;
        } else if (Status.COMPLETE.compareTo(status) == 0) {
            return Statuses.complete;
        } else if (Status.PROGRESS.compareTo(status) == 0) {
            return Statuses.progress;
        } else if (Status.CANCELLED.compareTo(status) == 0) {
            return Statuses.cancelled;
        } else if (Status.USER_FINISHED.compareTo(status) == 0) {
            return Statuses.userFinished;
        } else if (Status.NONE.compareTo(status) == 0) {
            return Statuses.none;
        } else {
            throw new P2PException("Invalid status");
        }
    }

    public static String statusToString(Statuses status)
    throws P2PException {
        // Each of the seven values returns inside the switch, and the throw after it is there
        // because Java requires one when the switch has no default.
        switch (status) {
            case error: return Status.ERROR;
            case started: return Status.STARTED;
            case complete: return Status.COMPLETE;
            case progress: return Status.PROGRESS;
            case cancelled: return Status.CANCELLED;
            case userFinished: return Status.USER_FINISHED;
            case none: return Status.NONE;
        }
        throw new P2PException("Invalid status");
    }

    /**
     * Gives the same output as the static asJson(Status); for any status other than progress the
     * categories are left out.
     */
    public JSONObject asJson()
    throws P2PException, JSONException {
        JSONObject jsonObject = asJson(getStatus());
        jsonObject.put(Status.CURRENT_CLASS, getCurrentClass());
        jsonObject.put(Status.ETA, getEta());
        if (getStatus() == Statuses.progress) {
            jsonObject.put(Status.PAYLOAD_KEY,
                           (new JSONHelper()).categoriesToJson(getCategories()));
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        // Catches any Exception, including P2PException and JSONException, and falls back to
        // Object.toString.
        try {
            return asJson().toString();
        } catch (Exception e) {
            return super.toString();
        }

    }

    /**
     * Writes only the status key, for example {"status":"cancelled"}, with no currentclass or eta.
     */
    public static JSONObject asJson(Statuses status)
    throws P2PException, JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(Status.STATUS_KEY, statusToString(status));
        return jsonObject;
    }

    /**
     * Builds a progress object from the categories alone; unlike the instance form it leaves out
     * currentclass and eta.
     */
    public static JSONObject asJson(ItemCategory[] categories)
    throws P2PException, JSONException {
        JSONObject jsonObject = asJson(Statuses.progress);
        jsonObject.put(Status.PAYLOAD_KEY, (new JSONHelper()).categoriesToJson(categories));
        return jsonObject;
    }

    public static JSONObject asJson(Status status)
    throws P2PException, JSONException {
        JSONObject jsonObject = asJson(status.getStatus());
        jsonObject.put(Status.CURRENT_CLASS, status.getCurrentClass());
        jsonObject.put(Status.ETA, status.getEta());

        if (status.getStatus() == Statuses.progress) {
            jsonObject.put(Status.PAYLOAD_KEY,
                           (new JSONHelper()).categoriesToJson(status.getCategories()));
        }
        return jsonObject;
    }

    public static Status fromJson(JSONObject jsonObject)
    throws P2PException, JSONException {
        // The status key is required: getString throws JSONException when it is missing, and an
        // unknown name makes the Status constructor throw P2PException.
        String statusStr = jsonObject.getString(Status.STATUS_KEY);
        Status s = new Status(statusStr);
        String currentClass = jsonObject.has(Status.CURRENT_CLASS) ? jsonObject.getString(Status.CURRENT_CLASS) : "";
        long eta = jsonObject.has(Status.ETA) ? jsonObject.getLong(Status.ETA) : 0;
        // support for eta packet and currentClass
        if (s.getStatus() == Statuses.progress) {
            // For progress the payload array is required and parsed into categories. Only this
            // branch keeps the parsed currentclass and eta; every other status returns s, which
            // has an empty class and eta 0.
            return new Status(statusStr,
                              (new JSONHelper()).categoriesFromJson(jsonObject.getJSONArray(Status.PAYLOAD_KEY)),
                              currentClass,
                              eta);
        } else {
            return s;
        }
    }
}
