/*
 * Pulls changes from a remote JSON feed since the last stored sync time and applies them to local
 * SQL models, one model per table name. execute takes the start time from mForceTime or from
 * default shared preferences, fetches the feed, and checks for a meta error and the required app
 * version. It then builds a SynchronizationTable for each feed table and applies each one through
 * its model before storing the new time. executeAsync runs execute in a RemoteAsyncTask and maps
 * the outcome to SyncListener callbacks.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.XMLNode;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class Synchronization extends XMLNode {
    // Constants
    public static final String 	DEFAULT_TIME 		= "19700101000000";
    /**
     * This shared-preferences key holds the time returned by the last completed run; resetTime
     * removes it. The default time is 14 digits, so a first run passes the format check in
     * execute.
     */
    public static final String 	SHARED_KEY_LAST_UPDATE 	= "sync_time";

    // Global (within thread)
    private final HashMap<String, SQLModel> mTableModels = new HashMap<String, SQLModel>();
    /**
     * Holds the tables parsed from the latest feed and is cleared at the start of each execute.
     */
    private final ArrayList<SynchronizationTable> mTables = new ArrayList<Synchronization.SynchronizationTable>();
    private final Context mContext;
    /**
     * Stores the change count the feed reports, not a count of rows actually applied.
     */
    private int mTotalRecords = 0;

    private Record mDataRoot;
    private Record mDataMeta;
    private Record mDataAppversion;
    private String mDataMessage;
    /**
     * When this is non-null, execute uses it in place of the stored time.
     */
    private String mForceTime = null;

    /**
     * defineUsedModels runs during construction, before a subclass's own field initializers.
     * Models that share a table name overwrite each other, and the last one is kept.
     */
    public Synchronization(Context context) {
        this.mContext = context;
        for (SQLModel model : this.defineUsedModels(this.mContext))
            this.mTableModels.put(model.getTable().getName(), model);

    }

    protected abstract String defineURL(Context context);
    protected abstract SQLModel[] defineUsedModels(Context context);


    /**
     * Returns the change count the feed reports. It throws MetaErrorException or
     * AppVersionException from readBasic, and a plain Exception when the time does not have
     * exactly 14 digits.
     */
    public int execute() throws MetaErrorException, AppVersionException, Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.mContext);

        this.mTotalRecords = 0;
        this.mTables.clear();
        String timeLastUpdate = null;
        if (this.mForceTime != null) {
            timeLastUpdate = this.mForceTime;
        } else {
            timeLastUpdate = settings.getString(Synchronization.SHARED_KEY_LAST_UPDATE, Synchronization.DEFAULT_TIME);
        }

        // Checking format
        timeLastUpdate = timeLastUpdate.replaceAll("[^0-9]", "");
        // Non-digits are stripped first, so a time written with dashes, spaces and colons passes
        // as long as exactly 14 digits remain; 13 or 15 digits throw.
        if (!timeLastUpdate.matches("^[0-9]{14}")){
            throw new Exception("Supplied time is not in the valid format");
        }

        // The digits go into the URL path, so the server picks which changes count as newer than
        // this time.
        String requestURL       = this.defineURL(this.mContext) + "/time:" + timeLastUpdate;
        Record data 			= new Record(RemoteContent.readJSON(requestURL, null, null, this.mContext));

        Global.debug("Synchornization: " + requestURL, Global.INFO);
        // readBasic returns null whenever it does not throw, so this branch runs on every normal
        // return.
        Exception error = this.readBasic(data);
        if (error == null) {
            // The server's time, not the device clock, becomes the start point for the next run.
            timeLastUpdate = this.mDataRoot.getRecord("sync").get("time");

            // DEBUG
            Global.debug("    Synchronized at: " + timeLastUpdate, Global.INFO);

            // Get synchronized records
            this.mTotalRecords = this.mDataRoot.getRecord("sync").getInt("changes");

            // DEBUG
            Global.debug("    Total records: " + this.mTotalRecords, Global.INFO);

            this.mDataMessage = this.mDataRoot.get("message");
            if (this.mDataMessage == null || this.mDataMessage.equals(""))
                Global.debug("    No message from the feed", Global.INFO);
            else
                Global.debug("    Message: " + this.mDataMessage, Global.INFO);

            // Getting the tables
            RecordSet tables = this.mDataRoot.getRecord("sync").getRecord("data").getRecordSet("table");
            // Each feed table becomes a SynchronizationTable, which converts its records into
            // SynchronizationRecords right away.
            for (Record table : tables) {
                SynchronizationTable synchronizationTable = new SynchronizationTable(
                        table.get("name"),
                        table.getInt("cache"),
                        table.getRecordSet("records")
                );
                this.mTables.add(synchronizationTable);
            }

            // The tables are applied next, and the new time is stored only after apply returns. If
            // a table throws, the next run asks again from the old time.
            Global.debug("-------------------", Global.INFO);

            // Synchronize
            this.apply();

            // And finally
            settings.edit().putString(Synchronization.SHARED_KEY_LAST_UPDATE, timeLastUpdate).commit();
        }

        return this.mTotalRecords;
    }

    public void setForceTime() {
        this.mForceTime = null;
    }

    /**
     * Stores the feed root and checks it in order. A meta error key throws MetaErrorException with
     * its code. Otherwise, an appversion number above the installed versionCode throws
     * AppVersionException carrying that number, the message and the force flag.
     */
    private Exception readBasic(Record data) throws NullPointerException, MetaErrorException, AppVersionException {
        this.mDataRoot = data;
        this.mDataMeta = this.mDataRoot.getRecord("meta");
        if (this.mDataMeta.getObject("error") != null) {
            throw new MetaErrorException(this.mDataMeta.getInt("error"));
        } else {
            try {
                this.mDataAppversion = this.mDataRoot.getRecord("appversion");
                // For example, a feed number of 12 against an installed versionCode of 11 throws,
                // while 11 or less passes.
                if (this.mDataAppversion.getInt("number") > this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).versionCode)
                    throw new AppVersionException(
                            this.mDataAppversion.getInt("number"),
                            this.mDataAppversion.get("message"),
                            this.mDataAppversion.getBool("force"));
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the stack trace is printed and the version check is
                // skipped.
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Tables are applied in feed order. A table with no model is logged and skipped, and execute
     * still stores the new time afterwards.
     */
    private void apply() throws InvalidKeyException, IOException {
        for (int i = 0; i < this.mTables.size(); i++) {
            SynchronizationTable table = this.mTables.get(i);
            String name = table.getName();
            SQLModel model = this.mTableModels.get(name);
            if (model != null) {
                // Executes the synchronization
                Integer total = table.synchronize(model);
                // synchronize returns null only for a null model, which the check above already
                // excludes.
                if (total != null) {
                    Log.v("Synchronization", "Table `" + name + "` synchronized a total of " + total + " records.");
                }
            } else {
                Log.w("Synchronization", "Model handler for table `" + name + "` not found.");
            }
        }
    }

    // GETTERS
    public int getTotalRecords() {
        return this.mTotalRecords;
    }

    public String getMessage() {
        // Never returns null, because an absent message becomes an empty string.
        return (this.mDataMessage != null ? this.mDataMessage : "");
    }

    public ArrayList<SynchronizationTable> getTables() {
        // Returns the live list, which the next execute clears and refills.
        return this.mTables;
    }

    /**
     *
     * CLASSES FOR THE DATA STRUCTURE
     *
     */

    public class SynchronizationRecord {
        // Constants
        public static final int INSERT 	= 1;
        public static final int UPDATE 	= 2;
        public static final int DELETE 	= 3;

        // Local
        private final Integer mId;
        private final Integer mType;
        private final Record mFields;

        /**
         * Any action other than exactly INSERT, UPDATE or DELETE, including lowercase spellings,
         * is treated as UPDATE. A null action throws NullPointerException from equals.
         */
        public SynchronizationRecord(Integer id, String action, Record fields) {
            Integer type = SynchronizationRecord.UPDATE;
            if (action.equals("INSERT")) {
                type = SynchronizationRecord.INSERT;
            } else if (action.equals("UPDATE")) {
                type = SynchronizationRecord.UPDATE;
            } else if (action.equals("DELETE")) {
                type = SynchronizationRecord.DELETE;
            }

            this.mId = id;
            this.mType = type;
            this.mFields = this.loadFields(fields);
        }

        private Record loadFields(Record input) {
            // The fields are merged onto a Record that starts with the id as a string.
            return (new Record("id", "" + this.mId)).merge(input);
        }

        /**
         * INSERT and UPDATE both save the merged fields, while DELETE passes only the id.
         * Exceptions are logged and swallowed, and a null model does nothing.
         */
        public void execute(SQLModel Model) {
            if (Model != null) {
                try {
                    switch (this.mType) {
                        case SynchronizationRecord.INSERT:
                        case SynchronizationRecord.UPDATE:
                            Model.save(this.mFields);
                            break;

                        case SynchronizationRecord.DELETE:
                            Model.delete(this.mId);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("Synchronization", e.toString() + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // Getters
        public Integer getId() {
            return this.mId;
        }
        public Integer getType() {
            return this.mType;
        }
        public Record getFields() {
            return this.mFields;
        }
    }

    /**
     * Holds one feed table's name, its cache limit and its changes, all in feed order.
     */
    public class SynchronizationTable {
        private final ArrayList<SynchronizationRecord> mRecords = new ArrayList<SynchronizationRecord>();
        private final String mName;
        /**
         * This is the row limit passed to truncateCache after syncing; 0 skips truncation.
         */
        private final Integer mCache;

        public SynchronizationTable(String name, Integer cache, RecordSet records) {
            this.mName = name;
            this.mCache = cache;

            // Records keep their feed order, which synchronize relies on when it interleaves saves
            // and deletes.
            for (Record record : records) {
                this.mRecords.add(new SynchronizationRecord(
                        record.getInt("id"),
                        record.get("type"),
                        record.getRecord("fields")));
            }
        }

        /**
         * Inserts and updates are gathered and saved in batches; the batch gathered so far is saved
         * before each delete, so changes apply in feed order.
         * Returns the number of feed records, or null without a model.
         */
        public Integer synchronize(SQLModel model) throws InvalidKeyException, IOException {
            RecordSet records 	= new RecordSet();
            Integer size 		= this.mRecords.size();
            if (model != null) {
                // For a feed order of insert 1, update 2, delete 3, insert 4, saveAll first gets
                // rows 1 and 2, then row 3 is deleted, and the final saveAll gets row 4. A leading
                // delete calls saveAll with an empty set.
                for (int i = 0; i < size; i++) {
                    SynchronizationRecord row = this.mRecords.get(i);
                    switch (row.mType) {
                        case SynchronizationRecord.INSERT:
                        case SynchronizationRecord.UPDATE:
                            records.add(row.mFields);
                            break;

                        case SynchronizationRecord.DELETE:
                            model.saveAll(records);
                            records.clear();
                            model.delete(row.mId);
                            break;
                    }
                }

                // Store the records in bulk
                model.saveAll(records);

                // And now truncate
                if (this.mCache != 0) {
                    model.truncateCache(this.mCache);
                }
            } else {
                Log.e("Synchronization", "Error in model while synchronizing table " + this.mName + ".");
                return null;
            }

            // The count covers every feed record, deletes included.
            return size;
        }

        public String getName() {
            return this.mName;
        }
        public Integer getCache() {
            return this.mCache;
        }
        public ArrayList<SynchronizationRecord> getRecords() {
            return this.mRecords;
        }
    }

    /**
     * After this call, execute sends DEFAULT_TIME again, and hasBeenCompletedAtLeastOnce returns
     * false.
     */
    public static void resetTime(Context context) {
        // Resetting the time means wiping the
        // preference known as a synchronization key
        Log.w("SYNCHRONIZATION", "Time has been reseted!");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().remove(Synchronization.SHARED_KEY_LAST_UPDATE).commit();
    }

    public static boolean hasBeenCompletedAtLeastOnce(Context context) {
        String time = PreferenceManager.getDefaultSharedPreferences(context).getString(Synchronization.SHARED_KEY_LAST_UPDATE, Synchronization.DEFAULT_TIME);
        // When the key is absent, getString hands back the same DEFAULT_TIME object, so this
        // reference comparison yields false.
        return (time != Synchronization.DEFAULT_TIME);
    }


    /**
     *
     * ASYNCHRONOUS EXECUTION
     *
     */

    public Context getContext() {
        return this.mContext;
    }

    /**
     * Runs execute in a RemoteAsyncTask and reports the result through listener. The background
     * step is padded so it lasts at least minDuration milliseconds.
     */
    public void executeAsync(Integer minDuration, SyncListener listener) {
        // This method is used to tell the execute() to execute asynchronously
        // and provide the listener deifned a set of callbacks
        RemoteAsyncTask<Void, Exception> action = new RemoteAsyncTask<Void, Exception>() {

            @Override
            protected void onPreExecute() {
                listener.onPreExecute();
            }

            @Override
            protected Exception doInBackground(Void... params) throws Exception {
                try {
                    // Buffer
                    long currentTime = System.currentTimeMillis();

                    // Process
                    Synchronization.this.execute();

                    // Check if we have time remaining and we need to
                    // wait
                    long activityTimeRemaining = minDuration.intValue() - (System.currentTimeMillis() - currentTime);
                    // For example, with a minDuration of 2000, an execute that takes 500 ms sleeps
                    // for 1500, and one that takes 2500 ms does not sleep.
                    if (activityTimeRemaining > 0) {
                        Thread.currentThread().sleep(activityTimeRemaining);
                    }
                } catch (MetaErrorException e) {
                    // The two API errors are returned as results rather than thrown, so onSuccess
                    // can route each one to its own callback.
                    return e;
                } catch (AppVersionException e) {
                    return e;
                }

                // Success
                return new Exception();
            }

            // A plain Exception marks success. Any result that is neither API error type reaches
            // onCompleted with the message and change count from execute.
            @Override
            protected void onSuccess(Exception result) {
                // Handle API errors
                if (result instanceof MetaErrorException) {
                    MetaErrorException metaError = (MetaErrorException)result;
                    listener.onError_Meta(Synchronization.this.getContext(), metaError.getCode(), metaError);
                } else if (result instanceof AppVersionException) {
                    AppVersionException versionError = (AppVersionException)result;
                    listener.onAppVersionMissmatch(
                            Synchronization.this.getContext(),
                            versionError.getVersion(),
                            versionError.getMessage(),
                            versionError.getIsForced(),
                            versionError);
                } else {
                    // Invoke the callback
                    listener.onCompleted(
                            Synchronization.this.getContext(),
                            Synchronization.this.getMessage(),
                            Synchronization.this.getTotalRecords()
                            );
                }
            }

            @Override
            protected void onError_NoNetwork() {
                listener.onError_NoNetwork(Synchronization.this.getContext());
            }

            @Override
            protected void onError_NetworkTimeout() {
                // Network timeouts are reported to the listener as unknown errors.
                listener.onError_Unknown(Synchronization.this.getContext());
            }

            @Override
            protected void onError_Unknown() {
                listener.onError_Unknown(Synchronization.this.getContext());
            }

            @Override
            protected void onCancelled() {
                // Do nothing
            }
        };
        action.execute(null, new Void[]{});
    }

    /**
     *
     * ERROR CLASSES
     *
     */

    public class MetaErrorException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * This is the error code read from the feed's meta error field.
         */
        public Integer mErrorCode;

        public MetaErrorException(Integer errorCode) {
            this.mErrorCode = errorCode;
        }

        public final Integer getCode() {
            return this.mErrorCode;
        }
    }

    /**
     * Carries the required version number, the server message and the force flag. getMessage is
     * overridden to return the server message.
     */
    public class AppVersionException extends Exception {
        private static final long serialVersionUID = 1L;
        private final boolean mForce;
        private final Integer mVersion;
        private final String mMessage;

        public AppVersionException(Integer number, String message, boolean force) {
            this.mForce 	= force;
            this.mVersion 	= number;
            this.mMessage 	= message;
        }

        @Override
        public final String getMessage() {
            return this.mMessage;
        }
        public final Integer getVersion() {
            return this.mVersion;
        }
        public final boolean getIsForced() {
            return this.mForce;
        }
    }

    /**
     * Callbacks used by executeAsync. Each error callback and onCompleted receive the
     * Synchronization's context.
     */
    public interface SyncListener {
        public void onError_NoNetwork(Context context);
        public void onError_Unknown(Context context);
        public boolean onError_Meta(Context context, int errorCode, MetaErrorException exception);
        public boolean onAppVersionMissmatch(Context context, Integer version, String message, boolean isForced, AppVersionException exception);
        public void onCompleted(Context context, String syncMessage, int records);
        public void onPreExecute();
    }



}
