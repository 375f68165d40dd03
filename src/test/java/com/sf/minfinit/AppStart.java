/*
 * Launches GoogleSignInActivity under Robolectric while a local payment API server listens at the
 * URL in the mobbex.api.url system property, then prints an indented outline of the visible views
 * under the content root. print walks the view tree depth first and adds two spaces of indent for
 * each level.
 */
package com.sf.minfinit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import paymentapi.PaymentApiServer;

/**
 * Starts the app in its host, Robolectric, beside the payment server stand-in, and prints what the
 * launcher screen shows.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // try-with-resources closes the server once printing ends, even if the activity fails to
        // start.
        try (PaymentApiServer payments = PaymentApiServer.start(System.getProperty("mobbex.api.url"))) {
            Activity activity = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getClass().getSimpleName();
        // EditText is tested before TextView because it is a TextView subclass; it prints its hint
        // in brackets, followed by its text.
        if (view instanceof EditText) {
            System.out.println(indent + name + " [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof TextView) {
            System.out.println(indent + name + " \"" + ((TextView) view).getText() + "\"");
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + name + " (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
