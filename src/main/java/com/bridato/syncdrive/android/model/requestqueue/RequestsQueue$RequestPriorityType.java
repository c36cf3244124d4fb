package com.bridato.syncdrive.android.model.requestqueue;

/**
 * define a set of predefined priority running mode
 * 
 * {@link RequestsQueue$RequestPriorityType#TIMESTAMP}: the requests were run in the
 * sequence as they comes, will give NO priority changes
 * {@link RequestsQueue$RequestPriorityType#PREDEFINED}: allow pre-defined order
 */
public enum RequestsQueue$RequestPriorityType {

    /**
     * Requests of this type are started on arrival without a selection pass in dispatch.
     */
    TIMESTAMP,
    PREDEFINED,
}
