/*
 * Builds a debug menu entirely in code: a ScrollView around one vertical layout, filled with
 * titled groups of buttons. The buttons can override the network status that Global reports, open
 * a database admin screen, clear logcat or upload it with a user comment, email the app's
 * signing-key hashes and device identifiers, or start uninstalling the app. __Index creates
 * mBaseLayout, so it must run before addGroup or addOption, because both append to it.
 */
package com.dalmeria.studio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.data.DBAdmin;
import com.dalmeria.studio.data.Record;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DevelopmentActivity extends DalmeriaActivity {
    /**
     * Root vertical container inside the scroll view; it stays null until __Index assigns it.
     */
    public LinearLayout mBaseLayout;

    @Override
    protected void startApplication() {
    }

    public void __Index() {
        // Setup scroll view
        ScrollView masterScrollView = new ScrollView(this);
        // A ScrollView takes only one direct child, so every group and button goes into
        // mBaseLayout rather than straight into the scroll view.
        setContentView(masterScrollView);
        // Setup base layout
        mBaseLayout = new LinearLayout(this);
        mBaseLayout.setOrientation(LinearLayout.VERTICAL);
        mBaseLayout.setPadding(20, 20, 20, 20);
        masterScrollView.addView(mBaseLayout);
        // Build group: Network controls
        ViewGroup networkOptions = addGroup("Network options");
        // Passing null clears the override, so Global.getNetworkConnection queries the system
        // again. Each network option closes this screen right after it is chosen.
        addOption(networkOptions, "Auto", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.setDebugNetworkConnection(null);
                finish();
            }
        });
        // None, Mobile and WiFi pin the status returned by Global.getNetworkConnection to a fixed
        // code. The override lives in a static field, so it holds until Auto is chosen or the
        // process ends.
        addOption(networkOptions, "None", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.setDebugNetworkConnection(Global.NETWORK_NONE);
                finish();
            }
        });
        addOption(networkOptions, "Mobile", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.setDebugNetworkConnection(Global.NETWORK_MOBILE);
                finish();
            }
        });
        addOption(networkOptions, "WiFi", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.setDebugNetworkConnection(Global.NETWORK_WIFI);
                finish();
            }
        });
        // Build group: Database administration
        ViewGroup databaseOptions = addGroup("Database adminstration");
        addOption(databaseOptions,"DbAdmin", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerAction(DBAdmin.class, "DBAdmin");
                finish();
            }
        });
        // Build group: Log options
        ViewGroup logOptions = addGroup("Info");
        addOption(logOptions,"Clear log", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean cleared = false;
                try {
                    // Runs "logcat -c" as a child process, and waitFor blocks until it exits. Only
                    // exit code 0 counts as cleared; any exception leaves cleared false.
                    cleared = Runtime.getRuntime().exec("logcat -c").waitFor() == 0;
                } catch (Exception e) {}
                // The second argument is true only on failure.
                showToast(cleared ? "Log cleared successfully" : "Error: The log could not be cleared", !cleared);
                finish();
            }
        });
        addOption(logOptions,"Send log to Vendor", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does not finish here; the screen closes only after a successful upload.
                sendLog();
            }
        });
        // Build group: Utilites
        ViewGroup utilityOptions = addGroup("Utilities");
        addOption(utilityOptions,"Device info", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.GET_SIGNATURES);
                    String keyhash = "";
                    // Each signing certificate is digested with SHA-1 and Base64-encoded, and
                    // every hash is logged. keyhash keeps only the last one, so with several
                    // signers only the last hash reaches the email.
                    for (Signature signature : info.signatures) {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        keyhash = android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT);
                        android.util.Log.e("KeyHash", keyhash);
                    }
                    String deviceKey = android.provider.Settings.Secure.getString(getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);
                    android.util.Log.e("DeviceKey", deviceKey);
                    // Stays null if the lookup throws, and the email then shows "unavailable" in
                    // its place.
                    String registrationKey = null;
                    try {
                        registrationKey = PushBroadcastReceiver.getRegistrationId(DevelopmentActivity.this);
                        android.util.Log.e("GCMKey", registrationKey);
                    } catch (Exception e) {}
                    // Plain-text ACTION_SEND wrapped in a chooser so the user picks the sending
                    // app. Any exception in this handler, such as a missing package, only prints a
                    // stack trace and gives no on-screen message.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Device keys");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "DeviceKey:\n"+deviceKey+"\n\n" +
                            "KeyHash:\n"+keyhash+"\n" +
                            "GCMKey:\n"+(registrationKey == null ? " - unavailable -" : registrationKey));
                    DevelopmentActivity.this.startActivity(Intent.createChooser(emailIntent, ""));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        addOption(utilityOptions,"Uninstall applicaiton", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes ACTION_DELETE with this app's package URI to triggerIntent.
                triggerIntent(Intent.ACTION_DELETE, "package:" + getPackageName());
            }
        });
    }

    /**
     * The before, after and always hooks do nothing on this screen, and triggerOnResume returns an
     * empty array rather than null.
     */
    @Override
    protected void afterAction() {
        return;
    }

    @Override
    protected void beforeAction() {
        return;
    }

    @Override
    protected void onAlways() {
        return;
    }

    @Override
    protected String[] triggerOnResume() {
        return new String[]{};
    }

    /**
     * Asks for an optional comment, then dumps logcat on a background task and posts it with the
     * package name, a timestamp and the comment. Only the server's success flag decides the
     * outcome.
     */
    private void sendLog(){
        // Declared final so the anonymous click listener and task can capture it. It carries the
        // typed text from the dialog click into the background work.
        final Record comment = new Record();
        // The READ_LOGS check applies only below API 14 (ICE_CREAM_SANDWICH); from 14 on, the
        // comment dialog always appears.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && checkCallingOrSelfPermission(Manifest.permission.READ_LOGS) != PackageManager.PERMISSION_GRANTED){
            showToast("Error: Not enough permissions to read the logs", true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Additional comment");
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
            builder.setView(input);
            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The text is copied on the UI thread at click time, before the task starts,
                    // so the background thread never reads the EditText.
                    comment.put("comment", input.getText().toString());
                    new RemoteAsyncTask<Void, Boolean>() {
                        // -d dumps the current buffer and exits instead of streaming, so readLine
                        // eventually reaches end of stream. -v time adds timestamps, and *:V
                        // includes every tag at verbose level.
                        final String COMMAND = "logcat -d -v time *:V";

                        @Override
                        protected void onPreExecute() {
                            // Shows a cancelable "Please wait..." dialog tied to this task before
                            // the background work begins.
                            setProgressDialog(DevelopmentActivity.this.showCancelableDialog(getTask(), "Please wait..."));
                        }

                        @Override
                        protected Boolean doInBackground(Void... voids) throws Exception {
                            // The whole dump is held in memory, with a newline appended after each
                            // line.
                            StringBuilder log = new StringBuilder();
                            Process process = Runtime.getRuntime().exec(COMMAND);
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(process.getInputStream()));
                            String oneLine;
                            try {
                                while ((oneLine = bufferedReader.readLine()) != null){
                                    log.append(oneLine);
                                    log.append("\n");
                                }
                            } finally {
                                bufferedReader.close();
                                process.destroy();
                            }
                            // Built from alternating key and value arguments. The time uses the
                            // real clock, not Global's date override, in the same pattern
                            // Global.getDateAndTime uses.
                            Record data = new Record(
                                    "package",  getPackageName(),
                                    "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                                    "comment", comment.get("comment"),
                                    "log", log.toString()
                            );
                            return RemoteContent.readJSON(
                                    "http://logs.vendor.example/json/tools/logs/__capture",
                                    null, data, DevelopmentActivity.this
                            ).getBoolean("success");
                        }

                        @Override
                        protected void onSuccess(Boolean result) {
                            // True shows a confirmation and closes the screen; false reuses the
                            // unknown-error message.
                            if(result){
                                showToast("Logs have been successfully sent to Vendor");
                                DevelopmentActivity.this.finish();
                            } else {
                                onError_Unknown();
                            }
                        }

                        @Override
                        protected void onCancelled() {
                        }

                        @Override
                        protected void onError_NoNetwork(){
                            showToast("Error: Sending logs reqires active network connection", true);
                        }

                        @Override
                        protected void onError_NetworkTimeout(){
                            showToast("Error: The server is taking to long to respond, log sending aborted", true);
                        }

                        @Override
                        protected void onError_Unknown(){
                            showToast("Error: Unknown error occured white communicating with the server", true);
                        }

                    }.execute(60);
                }
            });
            builder.show();
            showKeyboard(input);
        }
    }

    /**
     * Adds a centred title and returns its container. Groups and buttons appear in the order the
     * calls are made.
     */
    public ViewGroup addGroup(String groupName){
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        TextView tvGroupName = new TextView(this);
        tvGroupName.setGravity(Gravity.CENTER_HORIZONTAL);
        tvGroupName.setPadding(0,25,0,10);
        tvGroupName.setText(groupName);
        group.addView(tvGroupName);
        mBaseLayout.addView(group);
        return group;
    }

    /**
     * Each call appends the button to mBaseLayout in call order, so it appears below the group
     * title added just before it.
     */
    public void addOption(ViewGroup target, String optionName, View.OnClickListener onClickListener){
        Button button = new Button(this);
        button.setText(optionName);
        mBaseLayout.addView(button);
        button.setOnClickListener(onClickListener);
    }
}
