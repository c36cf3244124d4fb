/*
 * Both maps start empty and are package-private, so code in the same package fills them directly;
 * the class only renders them as text.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.containers.datacollector.Content;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the restored contents, and error codes with their number of occurrences.
 */
public class RestoreResult {
    Map<String, Content> contents;
    //key = error code, value = occurences
    Map<Integer, Integer> errorCounts;

    public RestoreResult() {
        this.contents = new HashMap<String, Content>();
        this.errorCounts = new HashMap<Integer, Integer>();
    }

    @Override
    public String toString() {
        // Appends each content's own text back to back with no separator, then one block per error
        // entry, so code 3 counted twice adds "[Error code : 3 count : 2]". HashMap iteration
        // leaves the order of both parts unspecified.
        StringBuilder builder = new StringBuilder("Contents : ");
        Iterator<Map.Entry<String, Content>> it = contents.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Content> entry = it.next();
            builder.append(entry.getValue().toString());
        }

        Iterator<Map.Entry<Integer, Integer>> error_it = errorCounts.entrySet().iterator();
        while (error_it.hasNext()) {
            Map.Entry<Integer, Integer> entry = error_it.next();
            builder.append("[Error code : ");
            builder.append(entry.getKey());
            builder.append(" count : ");
            builder.append(entry.getValue());
            builder.append("]");
        }

        return builder.toString();
    }
}
