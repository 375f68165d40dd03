/*
 * Wraps an asynchronous Paho MQTT client for one broker. The constructor builds the client and
 * connect options. connect() starts a connection only when the client exists, is not yet connected
 * and the device has an active network, and failed attempts or a lost connection lead back to
 * connect(). Retries run through a Handler that posts retryConnection after a delay, with at most
 * one pending at a time. close() cancels pending retries before shutting the client down.
 */
package com.sf.minfinit.classes;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConnection  implements MqttCallback {

    // The mqtt.broker.url system property points the app at another broker, such as a local one.
    private final String brokerUrl=System.getProperty("mqtt.broker.url", "tcp://mqtt.broker.example:13579");
    private final int qos=1;
    private final String userName="MQTT_USERNAME";
    private final String password="MQTT_PASSWORD";
    /**
     * Paho reads the keep-alive interval in seconds, so 18000 is five hours between pings.
     */
    private final int keepAliveTime=18000;
    /**
     * Thirty seconds between a failed connect and the next attempt.
     */
    private final int connectionRetryTime = 1000*30;

    /**
     * In-flight QoS 1 messages are kept only in memory and are lost if the process ends.
     */
    private MemoryPersistence persistence = new MemoryPersistence();
    private MqttConnectOptions connOpts;
    private MqttAsyncClient mqttClient;
    private String clientId;
    private Context context;

    private boolean notifyDisconnectedSent=false;
    //Handler
    private Handler retryConnectionHandler, disconnectMarginHandler;
    private final int brokerDisconnectedMargin = 1000 * 20;


    public MqttConnection(Context context){
        this.context = context;


        clientId = MqttClient.generateClientId();
        try {
            // Handler() binds to the Looper of the constructing thread, so this object must be
            // built on a thread with a Looper, such as the main thread, and retries run there.
            retryConnectionHandler = new Handler();
            disconnectMarginHandler = new Handler();

            mqttClient = new MqttAsyncClient(brokerUrl, clientId, persistence);
            mqttClient.setCallback(this);
        } catch (MqttException e) {
            mqttClient = null;
            e.printStackTrace();
        }

        connOpts = new MqttConnectOptions();
        connOpts.setPassword(password.toCharArray());
        connOpts.setUserName(userName);
        // With a clean session the broker drops subscriptions on each new connection, so subscribe
        // must be called again after a reconnect.
        connOpts.setCleanSession(true);
        connOpts.setKeepAliveInterval(keepAliveTime);

    }

    public void connect()  {
        // check if connection is needed
        if(mqttClient==null || mqttClient.isConnected()) return;
        // When offline no retry is scheduled; nothing reconnects until something calls connect()
        // again.
        if(!isOnline()) return;
        try {
            // Removes any queued retry so it cannot start a second connect while this one runs.
            cancelReconnection();
            mqttClient.connect(connOpts, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (notifyDisconnectedSent) {
                        notifyDisconnectedSent=false;
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG,"onFailure connect");
                    doReconnection(connectionRetryTime);
                }
            });

        } catch (Exception e) {
            doReconnection(connectionRetryTime);
        }

    }


    public void close(){
        cancelReconnection();
        try {
            if (mqttClient!=null) {
                // A disconnect still in progress lets close finish once it ends.
                if (mqttClient.isConnected())
                    mqttClient.disconnect();
                mqttClient.close();
            }
        } catch (MqttException e) {
        }

    }

    public boolean isConnected(){
        return (mqttClient!=null && mqttClient.isConnected());
    }

    public void refresh(ConnectionProfile c){
        if(mqttClient==null) return;
        if(mqttClient.isConnected()) {
        }
        else{
        }

    }
    public void refresh(String idProfile){
        ConnectionProfileList cpl = ConnectionProfileList.getInstance(context);
        refresh(cpl.getProfileByID(idProfile)); //Refrescamos donde me encuentro
    }

    private Runnable retryConnection = MqttConnection.this::connect;

    private void doReconnection(int delay) {
        // Removing first keeps a single pending retry: two failures in a row still give one
        // attempt, timed from the last.
        retryConnectionHandler.removeCallbacks(retryConnection);
        retryConnectionHandler.postDelayed(retryConnection, delay);
    }

    private void cancelReconnection() {
        retryConnectionHandler.removeCallbacks(retryConnection);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Requires the client built by the constructor; unlike connect(), it does not check for null.
     */
    public void subscribe(String topic, String clientId, int qos,
                          IMqttActionListener actionListener) throws MqttException {
        mqttClient.subscribe(topic, qos, null, actionListener);
    }

    public void publish(String topic, String msg) throws MqttException {
        // Sends with QoS 1 and no retain flag; getBytes uses the platform default charset.
        mqttClient.publish(topic, msg.getBytes(), qos, false);
    }


    @Override
    public void connectionLost(Throwable cause) {
        // Reconnects at once, subject to the same online check as any other connect() call.
        connect();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message){

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}
