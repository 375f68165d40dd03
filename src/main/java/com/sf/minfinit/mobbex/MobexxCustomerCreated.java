/*
 * Gson target for the create-subscriber reply; setMobbexDataFirebase saves uid and both URLs.
 */
package com.sf.minfinit.mobbex;

public class MobexxCustomerCreated {
    public MobbexSuscription subscription;
    public String uid;
    public String sourceUrl;
    public String reference;
    public String subscriberUrl;
}
