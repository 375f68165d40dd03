/*
 * Subscription reference nested in a created-subscriber reply, holding only its uid.
 */
package com.sf.minfinit.mobbex;

public class MobbexSuscription {
    public String uid;
}
