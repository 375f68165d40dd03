/*
 * Links one device to a subscription on the Mobbex payment API and keeps the device's payment
 * state in Firebase Realtime Database. The constructor starts three reads under the device's node:
 * a live listener on administracion/mobbex that refreshes the cached customer uid, URLs and card
 * flag, and one-shot reads of credentials and network data. The credentials read then loads the
 * shared mobbexGlobal node for the API keys and for the subscription id that matches the device
 * type. The HTTP calls to create, fetch, activate or suspend a subscriber go through one shared
 * Volley queue. They need that global data first, or they fail at once with a no-subscription
 * message. Results return through CallbackSuccess and CallbackError, and the write methods store
 * the outcome in Firebase and update the cached fields.
 */
package com.sf.minfinit.mobbex;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instances hold state that Firebase callbacks fill in asynchronously, so getters return the
 * constructor's empty values until onDataLoaded or onGlobalDataLoaded has fired.
 */
public class MobbexHandler {

    /**
     * Child key under <deviceID>/administracion that holds uid, sourceUrl, subscriberUrl and
     * medioPago; the live listener reads it and the setters below write it.
     */
    public static final String MOBBEX_ADMIN_NODE_NAME = "mobbex";
    /**
     * The payment-flag methods call it with null as their Void result.
     */
    public interface CallbackSuccess<T> {
        void onSuccess(T result);
    }
    /**
     * Receives a user-facing message in Spanish, or an empty string when the server answered but
     * its body could not be used.
     */
    public interface CallbackError {
        void onError(String error);
    }
    public interface MobbexInterfaceCC {
        void onResume();
    }
    /**
     * onDataLoaded fires on every change of the administracion node, so it can run many times;
     * onGlobalDataLoaded fires after the credentials read and the mobbexGlobal read have both
     * completed.
     */
    public interface MobbexLoadInterface {
        void onDataLoaded();
        void onGlobalDataLoaded();
    }
    private static final String TAG = "MobbexHandler";
    // The mobbex.api.url system property points the app at another payment server, such as a local one.
    private static final String API_URL = System.getProperty("mobbex.api.url", "https://api.mobbex.com");

    private String deviceID;
    private String devTypeString;
    private String icc;
    private String prestadora;
    private String mobbexUID;
    private String mobbexSourceUrl;
    private String mobbexSubscriberUrl;
    /**
     * Mirrors the medioPago child: true only when it holds the string "1".
     */
    private boolean mobbexMedioPago;
    /**
     * Empty when no subscription matches the device; hasMobbexSuscriptionAvailable gates every API
     * call on it.
     */
    private String uidSuscription;
    private String urlSuscription;

    /**
     * When true, readMobbexGlobalData selects the PRUEBA subscription and createCustomer adds
     * test:true to the request body.
     */
    private boolean isTest;
    /**
     * Sent as the x-api-key and x-access-token headers; both stay empty until readMobbexGlobalData
     * finds an api child, and each becomes null if that child lacks the key.
     */
    private String apiKey;
    private String accesToken;
    /**
     * Kept so cancelListeners can detach the live listener; it is also the base path for every
     * write of the card flag and customer data.
     */
    private DatabaseReference administracionRef;
    private ValueEventListener mobbexListener;
    /**
     * Static, so every handler shares one queue, created lazily on the first request.
     */
    private static RequestQueue requestQueue;

    /**
     * Fields are set to empty strings before the reads start, so the has* checks see empty rather
     * than null until data arrives; devTypeString stays null until the credentials read completes.
     */
    public MobbexHandler(String deviceID, MobbexLoadInterface listener){
        this.deviceID = deviceID;
        this.icc = "";
        this.prestadora = "";
        this.mobbexUID = "";
        this.mobbexSourceUrl = "";
        this.mobbexSubscriberUrl = "";
        this.mobbexMedioPago = false;
        this.uidSuscription = "";
        this.urlSuscription = "";
        this.isTest = false;
        this.apiKey = "";
        this.accesToken = "";

        doConnectToFirebase(listener);
    }

    /**
     * Only the live administracion listener needs removing, since single-value reads detach after
     * one event; until it is removed, database changes keep rewriting this object's fields and
     * calling the listener.
     */
    public void cancelListeners(){
        if (this.administracionRef != null && this.mobbexListener != null){
            this.administracionRef.removeEventListener(this.mobbexListener);
        }
    }

    public String getDeviceID(){
        return this.deviceID;
    }
    public String getDevTypeString(){
        return this.devTypeString;
    }

    public String getIcc() {
        return this.icc;
    }

    public String getPrestadora() {
        return prestadora;
    }

    public String getMobbexUID() {
        return mobbexUID;
    }

    public String getMobbexSourceUrl() {
        return mobbexSourceUrl;
    }

    public String getMobbexSubscriberUrl() {
        return mobbexSubscriberUrl;
    }

    public boolean hasMobbexMedioPago() {
        return mobbexMedioPago;
    }

    /**
     * A stored customer uid means the device was registered with the payment service;
     * getCustomerData and changeCustomerState refuse to send requests without it.
     */
    public boolean hasMobbexRegisterUser(){
        return this.mobbexUID != null && !this.mobbexUID.isEmpty();
    }

    public boolean hasMobbexSuscriptionAvailable(){
        return uidSuscription != null && !uidSuscription.isEmpty();
    }

    public String getUrlSuscription() {
        return urlSuscription;
    }

    /**
     * The three reads run in parallel with no order among them, except that the mobbexGlobal read
     * starts only inside the credentials callback.
     */
    private void doConnectToFirebase(MobbexLoadInterface listener){
        FirebaseDatabase firebaseRef = FirebaseDatabase.getInstance();

        this.administracionRef = firebaseRef.getReference(this.deviceID + "/administracion");
        this.mobbexListener = this.administracionRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing mobbex child leaves the cached values as they were, and so does each
                // missing field, so a field deleted in the database is not cleared here.
                if (dataSnapshot.hasChild(MOBBEX_ADMIN_NODE_NAME)){
                    DataSnapshot mobbex = dataSnapshot.child(MOBBEX_ADMIN_NODE_NAME);
                    if (mobbex.hasChild("uid")){
                        mobbexUID = mobbex.child("/uid").getValue(String.class);
                    }
                    if (mobbex.hasChild("sourceUrl")){
                        mobbexSourceUrl = mobbex.child("/sourceUrl").getValue(String.class);
                    }
                    if (mobbex.hasChild("subscriberUrl")){
                        mobbexSubscriberUrl = mobbex.child("/subscriberUrl").getValue(String.class);
                    }
                    if (mobbex.hasChild("medioPago")){
                        String data = mobbex.child("/medioPago").getValue(String.class);
                        // Any other value, including null, means no card.
                        mobbexMedioPago = data != null && data.equals("1");
                    }
                }

                // Called even when the node has no mobbex child, so callers still learn that the
                // read finished.
                if (listener != null){
                    listener.onDataLoaded();
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                // On a read error only a log line is written and no listener method runs.
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        firebaseRef.getReference(this.deviceID + "/config/credentials").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Null if the child is missing, which later yields no subscription outside test
                // mode.
                devTypeString = dataSnapshot.child("/devType").getValue(String.class);
                // Runs only after devTypeString is set, because the per-device subscription is
                // looked up under a child named by that value.
                readMobbexGlobalData(listener);
            }
            @Override
            public void onCancelled(DatabaseError error) {
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        firebaseRef.getReference(this.deviceID + "/config/network").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Used only in the registration entry written by addMobbexLogRegistracion; each
                // becomes null if its child is missing.
                icc = dataSnapshot.child("/gprs_icc").getValue(String.class);
                prestadora = dataSnapshot.child("/gprs_operadora").getValue(String.class);
            }
            @Override
            public void onCancelled(DatabaseError error) {
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    /**
     * Loads the API keys and picks the subscription: the PRUEBA child of suscripciones in test
     * mode, or otherwise the suscripcionId and suscripcionUrl children under the node named by the
     * device type.
     */
    private void readMobbexGlobalData(MobbexLoadInterface listener){
        FirebaseDatabase.getInstance().getReference("mobbexGlobal").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("api")) {
                    DataSnapshot api = dataSnapshot.child("api");
                    apiKey = api.child("/x-api-key").getValue(String.class);
                    accesToken = api.child("/x-access-token").getValue(String.class);
                }

                // Reset first so that, when no subscription is found, both are empty, which
                // hasMobbexSuscriptionAvailable reads as none available.
                uidSuscription = "";
                urlSuscription = "";
                if (isTest){
                    if (dataSnapshot.hasChild("suscripciones")) {
                        DataSnapshot suscrip = dataSnapshot.child("suscripciones");
                        if (suscrip.hasChild("PRUEBA")) {
                            uidSuscription = suscrip.child("PRUEBA").getValue(String.class);
                            urlSuscription = "https://vendor.example/chip/";
                        }
                    }
                } else {
                    // A null or empty device type, or a device type with no child of that name,
                    // leaves both values empty; a child without suscripcionUrl leaves the URL
                    // empty even if an id was found.
                    if (devTypeString != null && !devTypeString.isEmpty() && dataSnapshot.hasChild(devTypeString)) {
                        DataSnapshot deviceData = dataSnapshot.child(devTypeString);
                        if (deviceData.hasChild("suscripcionId")) {
                            uidSuscription = deviceData.child("suscripcionId").getValue(String.class);
                        }
                        if (deviceData.hasChild("suscripcionUrl")) {
                            urlSuscription = deviceData.child("suscripcionUrl").getValue(String.class);
                        }
                    }
                }

                if (listener != null){
                    listener.onGlobalDataLoaded();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Failed to read value.", databaseError.toException());
            }
        });
    }

    /**
     * Stores the result of createCustomer: it caches the new uid and URLs, resets the card flag to
     * false and writes all four values. The cached fields change before the write, so they keep
     * the new values even if the write fails; the live listener then delivers the written values
     * back.
     */
    public void setMobbexDataFirebase(MobexxCustomerCreated customerResponse, CallbackSuccess<MobexxCustomerCreated> onSuccess, CallbackError onFail){
        this.mobbexUID = customerResponse.uid;
        this.mobbexSourceUrl = customerResponse.sourceUrl;
        this.mobbexSubscriberUrl = customerResponse.subscriberUrl;
        this.mobbexMedioPago = false;
        DatabaseReference refMobbex = this.administracionRef.child(MOBBEX_ADMIN_NODE_NAME);

        Map<String, String> data = new HashMap<>();
        data.put("uid", this.mobbexUID);
        data.put("medioPago", this.mobbexMedioPago ? "1" : "0");
        data.put("sourceUrl", this.mobbexSourceUrl);
        data.put("subscriberUrl", this.mobbexSubscriberUrl);
        // setValue replaces the whole mobbex node, dropping any other children it held; the first
        // listener receives the failure and the second the success.
        refMobbex.setValue(data).addOnFailureListener(e -> {
            Log.e(TAG, "DATA NOT SAVED" + e.getMessage());
            if (onFail != null){
                onFail.onError("Error a guardar los datos");
            }
        }).addOnSuccessListener(v -> {
            Log.d(TAG, "DATA SAVED");
            if (onSuccess != null){
                onSuccess.onSuccess(customerResponse);
            }
        });
    }

    /**
     * Writes medioPago only when the subscriber's card state differs from the cached flag, and
     * reports success at once without writing when they match. Example: cached false and a card
     * present means "1" is written, the flag becomes true and a registration entry is added;
     * onFail runs only if the flag write fails.
     */
    public void setMobbexCustomerPaymentInfoFirebase(MobbexSubscriber subscriber, CallbackSuccess<Void> onSuccess, CallbackError onFail){
        boolean creditCard = subscriber.hasCreditCard();
        if (creditCard != this.mobbexMedioPago) {
            DatabaseReference refMobbexMedioPago = this.administracionRef.child(MOBBEX_ADMIN_NODE_NAME).child("medioPago");

            refMobbexMedioPago.setValue(creditCard ? "1" : "0").addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "MEDIO PAGO NOT SAVED" + e.getMessage());
                    if (onFail != null){
                        onFail.onError("Error a guardar los datos");
                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.d(TAG, "MEDIO PAGO SAVED");
                    // Same value as creditCard above, since the subscriber object is re-read.
                    mobbexMedioPago = subscriber.hasCreditCard();
                    addMobbexLogRegistracion(subscriber, onSuccess);
                }
            });
        } else {
            if (onSuccess != null){
                onSuccess.onSuccess(null);
            }
        }
    }

    /**
     * Writes one entry per device per month, keyed by year-month and then device id, so a second
     * registration in the same month overwrites the first. When no card is present or the device
     * id is empty, nothing is written and onSuccess runs at once.
     */
    private void addMobbexLogRegistracion(MobbexSubscriber subscriber, CallbackSuccess<Void> onSuccess){
        if (subscriber.hasCreditCard() && this.deviceID != null && !this.deviceID.isEmpty()) {
            Calendar date = Calendar.getInstance();
            // Both strings come from the same Calendar instance, so the month key and the stored
            // timestamp always agree; the es-AR locale sets the AM/PM marker text.
            String fecha = new SimpleDateFormat("yyyy-MM", new Locale("es", "AR")).format(date.getTime());
            String fechaStr = new SimpleDateFormat("d-M-yyyy, h:mm:ss a", new Locale("es", "AR")).format(date.getTime());

            DatabaseReference ref = FirebaseDatabase.getInstance().getReference("mobbexRegistraciones/" + fecha + "/" + this.deviceID);
            Map<String, String> data = new HashMap<>();
            data.put("id", this.deviceID);
            data.put("modelo", this.devTypeString);
            data.put("icc", this.icc);
            data.put("operadora", this.prestadora);
            data.put("suscriptorNombre", subscriber.customerData.name);
            data.put("fecha", fechaStr);
            data.put("medioDePago", subscriber.getCreditCard().toString());
            ref.setValue(data).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failed log write still reports success with null, because the card flag
                    // was already saved; the entry is not written again.
                    Log.e(TAG, "LOG NOT SAVED" + e.getMessage());
                    if (onSuccess != null){
                        onSuccess.onSuccess(null);
                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.d(TAG, "LOG SAVED");
                    if (onSuccess != null){
                        onSuccess.onSuccess(v);
                    }
                }
            });
        } else if (onSuccess != null) {
            // Nothing to log, as when the card was removed: the flag itself was saved.
            onSuccess.onSuccess(null);
        }
    }

    /**
     * Sets medioPago to "0" without checking the cached flag or calling the payment API; the
     * cached flag changes only after the write succeeds.
     */
    public void deleteMobbexCustomerPaymentInfoFirebase(CallbackSuccess<Void> onSuccess, CallbackError onFail){
        DatabaseReference refMobbexMedioPago = this.administracionRef.child(MOBBEX_ADMIN_NODE_NAME).child("medioPago");

        refMobbexMedioPago.setValue("0").addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "MEDIO PAGO NOT REMOVED" + e.getMessage());
                if (onFail != null){
                    onFail.onError("Error a guardar los datos");
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                mobbexMedioPago = false;
                Log.d(TAG, "MEDIO PAGO REMOVED");
                if (onSuccess != null){
                    onSuccess.onSuccess(null);
                }
            }
        });
    }

    /**
     * When the server answered, this returns its body decoded with the charset from its headers,
     * except that 403 becomes a fixed access-denied message. Without a response, as on a timeout
     * or no network, or when decoding throws, it returns a generic communication-error message.
     */
    private String processVolleyError(VolleyError error){
        String errorData;
        if (error.networkResponse != null){
            try {
                errorData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                if (error.networkResponse.statusCode == 403 ){
                    errorData = "Acceso denegado";
                }
            } catch (Exception ex){
                errorData = "Error al comunicarse con el servidor";
            }
        } else {
            errorData = "Error al comunicarse con el servidor";
        }
        return errorData;
    }

    /**
     * Registers the customer as a subscriber of the device's subscription and passes the parsed
     * reply to onSuccess. Without an available subscription it fails at once and sends nothing.
     */
    public void createCustomer(Context context, MobbexCustomer customerData, String reference, CallbackSuccess<MobexxCustomerCreated> onSuccess, CallbackError onFail){
        if (this.hasMobbexSuscriptionAvailable()) {
            String url = MessageFormat.format(API_URL + "/p/subscriptions/{0}/subscriber", this.uidSuscription);
            Calendar calendar = Calendar.getInstance();
            // The start date is six days from today. Example: on day 28 of a 30-day month it rolls
            // to day 4 of the next month, which is sent as day 4 with MONTH plus one, because
            // Calendar.MONTH counts from 0.
            calendar.add(Calendar.DATE, 6);

            JsonObject jsonObject = new JsonObject();
            JsonObject customer = new JsonObject();
            customer.addProperty("name", customerData.name);
            customer.addProperty("identification", customerData.dni);
            customer.addProperty("email", customerData.email);
            customer.addProperty("phone", customerData.phone);
            JsonObject startDate = new JsonObject();
            startDate.addProperty("day", calendar.get(Calendar.DAY_OF_MONTH));
            startDate.addProperty("month", calendar.get(Calendar.MONTH) + 1);

            jsonObject.add("customer", customer);
            jsonObject.add("startDate", startDate);
            jsonObject.addProperty("reference", reference);
            if (this.isTest) {
                jsonObject.addProperty("test", true);
            }
            // Final so the anonymous request's getBody can reach it.
            final String data = jsonObject.toString();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // ServerResponse turns an unparseable body into result false, so malformed
                    // replies end in the empty-message failure branch.
                    ServerResponse serverResponse = new ServerResponse(response);
                    if (serverResponse.isResult()){
                        if (serverResponse.getData() == null){
                            if (onFail != null){
                                onFail.onError("");
                            }
                        } else {
                            try {
                                String jsonStr;
                                // data comes as JSON text or as a parsed object; both are turned
                                // into a string for Gson, and any other type fails.
                                if (serverResponse.getData() instanceof String){
                                    jsonStr = (String)serverResponse.getData();
                                } else if (serverResponse.getData() instanceof JSONObject){
                                    jsonStr = ((JSONObject) serverResponse.getData()).toString();
                                } else {
                                    if (onFail != null){
                                        onFail.onError("");
                                    }
                                    return;
                                }
                                // Gson ignores reply fields that MobexxCustomerCreated lacks, and
                                // a parse error falls to the catch below.
                                MobexxCustomerCreated customerCreated = new Gson().fromJson(jsonStr, MobexxCustomerCreated.class);
                                if (onSuccess != null){
                                    onSuccess.onSuccess(customerCreated);
                                }
                            } catch (Exception ex){
                                if (onFail != null){
                                    onFail.onError("");
                                }
                            }
                        }
                    } else {
                        if (onFail != null){
                            onFail.onError("");
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (onFail != null){
                        onFail.onError(processVolleyError(error));
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getMarshallHeaders();
                }
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    return data.getBytes();
                }
            };

            // The retry policy takes this value as the initial timeout in milliseconds, allows one
            // retry and keeps the same timeout for it.
            int SOCKET_TIMEOUT = 0;
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f));
            RequestQueue requestQueue = getRequestQueue(context);
            requestQueue.add(stringRequest);
        } else {
            if (onFail != null){
                onFail.onError("No se encontró la suscripción para su equipo");
            }
        }
    }

    /**
     * Needs both an available subscription and a stored customer uid; otherwise it fails at once
     * with a message and sends no request. onSuccess receives the reply's subscriber object, which
     * is null if the body lacks one.
     */
    public void getCustomerData(Context context, CallbackSuccess<MobbexSubscriber> onSuccess, CallbackError onFail){
        if (this.hasMobbexSuscriptionAvailable()){
            if (this.hasMobbexRegisterUser()){
                String url = MessageFormat.format(API_URL + "/p/subscriptions/{0}/subscriber/{1}", this.uidSuscription, this.mobbexUID);

                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ServerResponse serverResponse = new ServerResponse(response);
                        if (serverResponse.isResult()){
                            if (serverResponse.getData() == null){
                                if (onFail != null){
                                    onFail.onError("");
                                }
                            } else {
                                try {
                                    String jsonStr;
                                    if (serverResponse.getData() instanceof String){
                                        jsonStr = (String)serverResponse.getData();
                                    } else if (serverResponse.getData() instanceof JSONObject){
                                        jsonStr = ((JSONObject) serverResponse.getData()).toString();
                                    } else {
                                        if (onFail != null){
                                            onFail.onError("");
                                        }
                                        return;
                                    }
                                    MobbexSuscriberResponse customerResponse = new Gson().fromJson(jsonStr, MobbexSuscriberResponse.class);
                                    if (onSuccess != null){
                                        onSuccess.onSuccess(customerResponse.subscriber);
                                    }
                                } catch (Exception ex){
                                    if (onFail != null){
                                        onFail.onError("");
                                    }
                                }
                            }
                        } else {
                            if (onFail != null){
                                onFail.onError("");
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (onFail != null){
                            onFail.onError(processVolleyError(error));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getMarshallHeaders();
                    }
                };

                int SOCKET_TIMEOUT = 0;
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f));
                RequestQueue requestQueue = getRequestQueue(context);
                requestQueue.add(stringRequest);
            } else {
                if (onFail != null){
                    onFail.onError("No se encuentra registrado para pagos");
                }
            }
        } else {
            if (onFail != null){
                onFail.onError("No se encontró la suscripción para su equipo");
            }
        }
    }

    /**
     * A true activate selects the activate action and false selects suspend; a null activate
     * throws NullPointerException when unboxed in the ternary.
     */
    public void changeCustomerState(Context context, Boolean activate, CallbackSuccess<Void> onSuccess, CallbackError onFail){
        if (this.hasMobbexSuscriptionAvailable()){
            if (this.hasMobbexRegisterUser()){
                String url = MessageFormat.format(API_URL + "/p/subscriptions/{0}/subscriber/{1}/action/{2}",
                        this.uidSuscription, this.mobbexUID, activate ? "activate" : "suspend");

                // Success means only that the body parsed with result true; any data in the reply
                // is ignored.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ServerResponse serverResponse = new ServerResponse(response);
                        if (serverResponse.isResult()) {
                            if (onSuccess != null){
                                onSuccess.onSuccess(null);
                            }
                        } else {
                            if (onFail != null){
                                onFail.onError("");
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (onFail != null){
                            onFail.onError(processVolleyError(error));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getMarshallHeaders();
                    }
                };

                int SOCKET_TIMEOUT = 0;
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f));
                RequestQueue requestQueue = getRequestQueue(context);
                requestQueue.add(stringRequest);
            } else {
                if (onFail != null){
                    onFail.onError("No se encuentra registrado para pagos");
                }
            }
        } else {
            if (onFail != null){
                onFail.onError("No se encontró la suscripción para su equipo");
            }
        }
    }

    /**
     * One queue, and its worker threads, serves every request of the app.
     */
    private static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Built for each request, so it carries whatever keys readMobbexGlobalData last loaded, which
     * are empty strings if it has not run yet.
     */
    private Map<String, String> getMarshallHeaders(){
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        params.put("x-api-key", this.apiKey);
        params.put("x-access-token", this.accesToken);
        return params;
    }
}
