/*
 * Wraps one vCard text so it can travel as JSON, held in a one-field object under the key "VCard".
 * Arrays of cards go out through toJSON and come back through fromJson. fromInputStream reads a
 * whole stream as a JSON array of such objects.
 */
package com.minonia.p2p.containers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCard implements Serializable {
    static final String NAME = "VCard";
    private final String card;

    public VCard(String card) {
        super();
        this.card = card;
    }

    public String getVCard() {
        return card;
    }

    /**
     * The VCard key is required; getString throws JSONException when it is absent.
     */
    public VCard(JSONObject jsonObject)
    throws JSONException {
        this.card = jsonObject.getString(NAME);
    }

    public JSONObject asJson()
    throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(VCard.NAME, card);
        return jsonObject;
    }

    @Override
    public String toString() {
        try {
            return asJson().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    public static JSONArray toJSON(VCard[] cards)
    throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (VCard card : cards) {
            jsonArray.put(card.asJson());
        }
        return jsonArray;
    }

    public static VCard[] fromInputStream(InputStream in)
    throws IOException, JSONException {
        StringBuilder stringBuilder = new StringBuilder();
        // InputStreamReader uses the platform default charset. readLine strips line terminators
        // and the lines are joined with nothing between them, which leaves the JSON intact because
        // line breaks inside JSON strings are escaped.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        return fromJson(new JSONArray(stringBuilder.toString()));
    }

    /**
     * Every element must be an object holding the VCard key; otherwise getJSONObject or getString
     * throws JSONException and no array is returned.
     */
    public static VCard[] fromJson(JSONArray jsonArray)
    throws JSONException {
        VCard[] cards = new VCard[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            cards[i] = new VCard(jsonArray.getJSONObject(i));
        }
        return cards;
    }
}
