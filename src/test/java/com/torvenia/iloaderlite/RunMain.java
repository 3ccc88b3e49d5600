/*
 * Starts the Facebook server, brings Main through its full setup lifecycle and prints its visible
 * text.
 */
package com.torvenia.iloaderlite;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, {@code mvn -q test -Dtest=RunMain}: Robolectric is the app's host here. Starts
 * the Facebook stand-in, creates the launcher Main and prints the text its screen shows. The name
 * keeps the default test run from picking it up.
 */
@RunWith(RobolectricTestRunner.class)
public class RunMain {

    @Test
    public void run() {
        facebook.FacebookServer.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        print(main.getWindow().getDecorView());
    }

    /**
     * The walk goes depth-first with children in index order. A view that is not visible is
     * skipped along with all its children. Buttons are TextViews, so their labels print too.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
