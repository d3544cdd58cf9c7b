/*
 * Trampoline activity. It starts the class named in the "_activity" extra and forwards all extras,
 * or calls startApplication when that extra is absent; either way it finishes itself at once. An
 * unknown class name ends it through finish with a message.
 */
package com.dalmeria.studio;

import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.ekapija.bih.AppActivity;

public class Dispatcher extends AppActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the superclass's onCreate
        // runs.
        mSkipTriggerAction = true;
        super.onCreate(savedInstanceState);
        try {
            resetApplication = false;
            if(mIntent.getStringExtra("_activity") == null){
                startApplication();
                finish();
            } else {
                Intent activityIntent = new Intent(
                        Dispatcher.this, Class.forName(mIntent.getStringExtra("_activity"))
                );
                activityIntent.putExtras(getIntent().getExtras());
                startActivity(activityIntent);
                finish();
            }
        } catch (ClassNotFoundException e) {
            finish("Dalmeria Studio: Requested activity class not found!");
            e.printStackTrace();
        }
    }
}
