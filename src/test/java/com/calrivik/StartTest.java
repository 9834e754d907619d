package com.calrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fragments.LoginFragment;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void loggedOutStartShowsTheLoginScreen() {
        Calrivik activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.navBar).getVisibility());
        assertFalse(activity.getActionBar().isShowing());
    }
}
