/*
 * Starts MainActivity and finishes itself at once, so it never remains in the back stack.
 */
package com.TelriBex.FileOpsPro;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Left empty so that back does nothing while this screen is showing.
     */
    @Override
    public void onBackPressed()
    {
        //Locks you on splash, when back clicked
    }
}
