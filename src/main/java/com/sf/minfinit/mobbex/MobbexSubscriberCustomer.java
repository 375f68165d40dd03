/*
 * Customer name, identification and email nested in a subscriber record, filled by Gson.
 */
package com.sf.minfinit.mobbex;

public class MobbexSubscriberCustomer {

    public String name;
    public String identification;
    public String email;

}
