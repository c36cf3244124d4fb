/*
 * Holds the two lists a content query can return, contents and challenges; each stays null until
 * set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import java.util.ArrayList;

/**
 * Answer of a content query: the matching contents, or the challenges to answer first.
 */
public class ContentsResponse {

    private ArrayList<ContentResponse> contents;
    private ArrayList<ContentChallenge> challenges;

    public final ArrayList<ContentResponse> getContents() {
        return contents;
    }

    public final void setContents(ArrayList<ContentResponse> contents) {
        this.contents = contents;
    }

    public final ArrayList<ContentChallenge> getChallenges() {
        return challenges;
    }

    /**
     * The setter is named setContentChallenges while the getter is getChallenges, so code that
     * pairs them by name must use these exact names.
     */
    public final void setContentChallenges(ArrayList<ContentChallenge> challenges) {
        this.challenges = challenges;
    }
}
