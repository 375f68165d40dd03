/*
 * Parses the envelope that MobbexHandler reads every payment API reply through: a boolean result
 * and an optional data value. Any parse failure, including a missing or unreadable result, gives
 * result false and no data, so callers need only check isResult.
 */
package com.sf.minfinit.mobbex;

import org.json.JSONObject;

public class ServerResponse {
    private boolean result;
    private Object data;
    public ServerResponse(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.result = jsonObject.getBoolean("result");
            // org.json returns data as a String, JSONObject, JSONArray, number or JSONObject.NULL;
            // a JSON null therefore comes back as JSONObject.NULL, not as null.
            if (jsonObject.has("data")){
                this.data = jsonObject.get("data");
            } else {
                this.data = null;
            }
        } catch (Exception ex){
            this.result = false;
            this.data = null;
        }
    }

    public ServerResponse(boolean result){
        this.result = result;
        this.data = null;
    }

    public boolean isResult() {
        return result;
    }

    public Object getData() {
        return data;
    }
}
