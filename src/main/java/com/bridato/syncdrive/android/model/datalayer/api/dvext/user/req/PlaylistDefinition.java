/*
 * Holds a playlist's definition as plain fields: name, title, subtitle, paths, uid, date, and
 * three string lists for tags, labels and keywords. Each accessor reads or assigns its field
 * directly, with no checks or copying. A getter returns the live list, so a caller's changes show
 * up in this object. Subtitle has a setter but no getter here.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaylistDefinition {
    private String name;
    private String title;
    private String subtitle;
    private List<Path> paths;
    private String uid;
    private Date date;
    /**
     * The tags, labels and keywords lists start empty, so their getters return a non-null list
     * until a setter stores null. Paths has no such default and is null until set.
     */
    private List<String> tags = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private List<String> keywords = new ArrayList<>();

    public final Date getDate() {
        return date;
    }

    public final void setDate(final Date date1) {
        date = date1;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name1) {
        name = name1;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(final String title1) {
        title = title1;
    }

    public final void setSubtitle(final String subtitle1) {
        subtitle = subtitle1;
    }

    public final List<Path> getPaths() {
        return paths;
    }

    public final void setPaths(final List<Path> paths1) {
        paths = paths1;
    }

    public final String getUid() {
        return uid;
    }

    public final void setUid(final String uid1) {
        uid = uid1;
    }

    public final List<String> getTags() {
        return tags;
    }

    public final void setTags(final List<String> tags1) {
        tags = tags1;
    }

    public final List<String> getLabels() {
        return labels;
    }

    public final void setLabels(final List<String> labels1) {
        labels = labels1;
    }

    public final List<String> getKeywords() {
        return keywords;
    }

    public final void setKeywords(final List<String> keywords1) {
        keywords = keywords1;
    }
}
