/*
 * showError starts this activity with the message as an extra. onCreate puts the message into the
 * text view, and the close button finishes the activity.
 */
package com.zenrivo.easysquare.usecases.error;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrivo.easysquare.R;

/**
 * Shows an error message (e.g. an action that could not be run) until the user closes it.
 */
public class ErrorActivity extends AppCompatActivity {

    private static final String EXTRA_MESSAGE = "e_msg";

    public static void showError(Context context, String message) {
        Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", ErrorActivity.class.getName());
        intent.putExtra(EXTRA_MESSAGE, message);
        // Starting an activity from a context that is not an Activity, such as the application or
        // a service, needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        TextView message = findViewById(R.id.error_message);
        message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        Button close = findViewById(R.id.error_close);
        close.setOnClickListener(v -> finish());
    }
}
