/*
 * Plain holder for a customer's name, dni, email, phone and uid.
 */
package com.sf.minfinit.mobbex;

public class MobbexCustomer {
    public String name;
    public String dni;
    public String email;
    public String phone;
    public String uid;

    public MobbexCustomer() {
        // default constructor
    }

}
