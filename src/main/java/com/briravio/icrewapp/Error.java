/*
 * Shows a static error screen by inflating the error layout when the activity is created.
 */
package com.briravio.icrewapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Error extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error);
    }
}
