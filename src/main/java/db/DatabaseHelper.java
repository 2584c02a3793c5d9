/*
 * Opens the app's SQLite database as a lazily created, process-wide singleton and defines its four
 * tables: folders per user, devices per folder and user, an all-devices table per user, and
 * selected alarm ids. DeviceDao reaches the database through getInstance. An upgrade only reruns
 * the IF NOT EXISTS creates, so tables that already exist keep their rows and their old columns.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "qveye_db";
    /**
     * Opening a database stored with a lower version makes SQLiteOpenHelper call onUpgrade.
     */
    private static final int DB_VERSION = 2;
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The context passed on the first call is the one the helper keeps; later calls ignore their
     * argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS device_folder (name varchar,username varchar,primary key(name,username))");
        db.execSQL("CREATE TABLE IF NOT EXISTS device (devicename varchar , deviceid varchar ,  foldername varchar ,devicedata text,username varchar,primary key(deviceid,foldername,username))");
        db.execSQL("CREATE TABLE IF NOT EXISTS device_all(deviceId varchar,username varchar,devicedata varchar,primary key(deviceId,username))");
        db.execSQL("CREATE TABLE IF NOT EXISTS alarm_select (alarmid text)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
