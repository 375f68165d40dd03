/*
 * Subscriber record from the payment API, built by Gson from the get-subscriber reply. The active
 * payment source is kept untyped, and getCreditCard turns it into a MobbexCreditCard by
 * serializing it again. hasCreditCard counts a card as present only when that conversion succeeds
 * and the card's name is non-empty.
 */
package com.sf.minfinit.mobbex;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import org.json.JSONObject;

public class MobbexSubscriber {
    public String uid;
    public String status;
    public String reference;
    public String created;

    /**
     * Typed as Object, so Gson fills it with a LinkedTreeMap when the JSON holds an object here.
     */
    public Object activeSource;

    public MobbexSubscriberCustomer customerData;

    public boolean hasCreditCard(){
        MobbexCreditCard creditCard = getCreditCard();
        return (creditCard != null && creditCard.name != null && !creditCard.name.isEmpty());
    }

    /**
     * Returns null when activeSource is null, of another type, or fails to convert; conversion
     * errors are printed, not thrown.
     */
    public MobbexCreditCard getCreditCard(){
            if (this.activeSource != null){
                if (this.activeSource instanceof JSONObject){
                    try {
                        String jsonString = ((JSONObject) this.activeSource).toString();
                        Gson gson = new Gson();
                        return gson.fromJson(jsonString, MobbexCreditCard.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (this.activeSource instanceof LinkedTreeMap){
                    try {
                        Gson gson = new Gson();
                        String jsonString = gson.toJsonTree(this.activeSource).getAsJsonObject().toString();
                        return gson.fromJson(jsonString, MobbexCreditCard.class);
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        return null;
    }
}
