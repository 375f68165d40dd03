/*
 * Holds a credit card's name, which toString returns directly.
 */
package com.sf.minfinit.mobbex;

public class MobbexCreditCard {
    public String name;

    public MobbexCreditCard() {
        // default constructor
    }

    @Override
    public String toString() {
        return name;
    }
}
