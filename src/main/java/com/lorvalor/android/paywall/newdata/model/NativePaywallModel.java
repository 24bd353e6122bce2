/*
 * Reads the native paywall's heading, message, sign-in text, fine print and two parallel offers
 * from one JSON object into public string fields. Each offer has a label, price, summary, button
 * text, button color and SKU.
 */
package com.lorvalor.android.paywall.newdata.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Texts, prices and SKUs of the native paywall offers, from the paywall config. */
public class NativePaywallModel {
    public String heading, message, signInText, finePrint;
    public String offer1Label, offer1Price, offer1Summary, offer1ButtonText, offer1ButtonColor, offer1SKU;
    public String offer2Label, offer2Price, offer2Summary, offer2ButtonText, offer2ButtonColor, offer2SKU;

    /**
     * Each field comes from the key of the same name. An absent key or a JSON null leaves the
     * field null; keys not listed here are ignored.
     */
    public static NativePaywallModel fromJSONObject(JSONObject json) throws JSONException {
        NativePaywallModel m = new NativePaywallModel();
        m.heading = str(json, "heading");
        m.message = str(json, "message");
        m.signInText = str(json, "signInText");
        m.finePrint = str(json, "finePrint");
        m.offer1Label = str(json, "offer1Label");
        m.offer1Price = str(json, "offer1Price");
        m.offer1Summary = str(json, "offer1Summary");
        m.offer1ButtonText = str(json, "offer1ButtonText");
        m.offer1ButtonColor = str(json, "offer1ButtonColor");
        m.offer1SKU = str(json, "offer1SKU");
        m.offer2Label = str(json, "offer2Label");
        m.offer2Price = str(json, "offer2Price");
        m.offer2Summary = str(json, "offer2Summary");
        m.offer2ButtonText = str(json, "offer2ButtonText");
        m.offer2ButtonColor = str(json, "offer2ButtonColor");
        m.offer2SKU = str(json, "offer2SKU");
        return m;
    }

    /**
     * isNull is true both for a missing key and for JSON null, so getString is reached only when a
     * non-null value is present.
     */
    private static String str(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }
}
