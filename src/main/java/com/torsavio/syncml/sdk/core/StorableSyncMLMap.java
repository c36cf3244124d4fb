/*
 * Wraps a SyncMLMap as a Storable and writes it to, or rebuilds it from, a data stream in one
 * fixed layout: source, target, an item count, then the source and target of each item. Every
 * string goes through writeString and readString, which put a presence flag before the text so
 * that null values survive the round trip. readFrom must read exactly what writeTo produced, in
 * the same order.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.Storable;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A Map command not yet acknowledged by the server, kept in settings storage so a resumed session
 * can send it: source, target and the id pairs of its items.
 */
class StorableSyncMLMap implements Storable {
    private SyncMLMap map;

    StorableSyncMLMap(SyncMLMap map) {
        this.map = map;
    }

    SyncMLMap getMap() {
        return map;
    }

    @Override
    public Storable copy() {
        // The copy wraps the same SyncMLMap object rather than duplicating it.
        return new StorableSyncMLMap(map);
    }

    @Override
    public void readFrom(DataInputStream in) throws SettingsStorageException {
        try {
            SyncMLMap read = new SyncMLMap();
            read.setSource(readString(in));
            read.setTarget(readString(in));
            // A zero or negative count reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                SyncMLMapItem item = new SyncMLMapItem();
                item.setSource(readString(in));
                item.setTarget(readString(in));
                read.addItem(item);
            }
            // The field is replaced only after the whole map has been read, so a failed read keeps
            // the previous map.
            map = read;
        } catch (IOException e) {
            throw new SettingsStorageException("failed to read map", e);
        }
    }

    @Override
    public void writeTo(DataOutputStream out) throws SettingsStorageException {
        if (map == null) {
            throw new SettingsStorageException("no map to store");
        }
        try {
            writeString(out, map.getSource());
            writeString(out, map.getTarget());
            // The count is written before the items because readFrom needs it to know how many
            // pairs follow.
            out.writeInt(map.getItems().size());
            for (Enumeration e = map.getItems().elements(); e.hasMoreElements();) {
                SyncMLMapItem item = (SyncMLMapItem) e.nextElement();
                writeString(out, item.getSource());
                writeString(out, item.getTarget());
            }
            out.flush();
        } catch (IOException e) {
            throw new SettingsStorageException("failed to write map", e);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // A null value is written as a lone false; "A" is written as true, then writeUTF's
        // two-byte length, then the byte.
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }
}
