/*
 * Gson target for the get-subscriber reply; MobbexHandler reads only subscriber.
 */
package com.sf.minfinit.mobbex;

public class MobbexSuscriberResponse {
    public String url;
    public MobbexSubscriber subscriber;

}
