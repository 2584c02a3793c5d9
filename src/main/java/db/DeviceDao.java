/*
 * Reads and writes the device database for the user AppSettings reports: folders, devices stored
 * as Java-serialized DeviceInfo bytes, an all-devices table and selected alarm ids. Every method
 * goes through getDatabase, which opens the DatabaseHelper database once and caches the handle
 * until close clears it. Device rows are keyed by device id, folder and user, so one device can
 * sit in several folders. saveDevices and deleteDevices wrap their per-device calls in one
 * transaction on that shared handle. Most queries filter by the current user, but deleteDeviceById
 * and the alarm methods ignore the user, and deleteFolder takes the user as an argument.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.play.model.DeviceFolder;
import app.play.model.DeviceInfo;

import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作类
 */
public class DeviceDao {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DeviceDao instance;
    private Context context;
    private SQLiteDatabase database;

    private DeviceDao(Context context) {
        this.context = context;
    }

    /**
     * Keeps the first caller's context. The lock is DatabaseHelper.class, the same lock
     * DatabaseHelper.getInstance uses.
     */
    public static DeviceDao getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DeviceDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Removes the device from the folder named in the DeviceInfo, for the current user. It returns
     * the number of rows deleted, which is 0 or 1 because those three columns form the primary
     * key.
     */
    public int deleteDevice(DeviceInfo deviceInfo) {
        String deviceid = deviceInfo.getDeviceId();
        String folderName = deviceInfo.getFolderName();
        String username = AppSettings.getInstance(context).getUsername();
        SQLiteDatabase db = getDatabase();
        return db.delete("device", "deviceid=? and foldername=? and username=?", new String[]{deviceid, folderName, username});
    }

    /**
     * Unlike deleteDevice, this matches on device id alone, so the device is removed from every
     * folder of every user.
     */
    public void deleteDeviceById(DeviceInfo deviceInfo) {
        String deviceid = deviceInfo.getDeviceId();
        SQLiteDatabase db = getDatabase();
        db.execSQL("delete from device where deviceid=?", new Object[]{deviceid});
    }

    /**
     * Columns 0 and 1 are name and username, in the order device_folder declares them.
     */
    public List<DeviceFolder> listFolders() {
        String user = AppSettings.getInstance(context).getUsername();
        List<DeviceFolder> folders = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery("select * from device_folder where username=?", new String[]{user});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                DeviceFolder folder = new DeviceFolder(cursor.getString(0), cursor.getString(1));
                folders.add(folder);
            }
        }
        cursor.close();
        return folders;
    }

    /**
     * A null folder makes queryDevices return all of the user's devices across folders, so a
     * device saved in two folders comes back twice.
     */
    public List<DeviceInfo> listDevices(String username) {
        return queryDevices(username, null);
    }

    /**
     * Returns null when the current user has no folder of that name.
     */
    public DeviceFolder findFolder(String foldername) {
        String user = AppSettings.getInstance(context).getUsername();
        DeviceFolder deviceFolder = null;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery("select * from device_folder where name=? and username=?", new String[]{foldername, user});
        if (cursor != null && cursor.moveToFirst()) {
            deviceFolder = new DeviceFolder(cursor.getString(0), cursor.getString(1));
        }
        if (cursor != null) {
            cursor.close();
        }
        return deviceFolder;
    }

    /**
     * Returns how many device rows were removed; the folder row itself stays, and deleteFolder
     * removes it.
     */
    public int deleteDevicesInFolder(String folderName) {
        String user = AppSettings.getInstance(context).getUsername();
        SQLiteDatabase db = getDatabase();
        return db.delete("device", "username=? and foldername=?", new String[]{user, folderName});
    }

    /**
     * alarm_select has no key, so every row with this id is removed.
     */
    public void deleteAlarm(String alarmId) {
        SQLiteDatabase db = getDatabase();
        db.execSQL("delete from alarm_select where alarmid=?", new Object[]{alarmId});
    }

    /**
     * A null or empty folder name lists every folder's devices for that user.
     */
    public List<DeviceInfo> queryDevices(String username, String foldername) {
        List<DeviceInfo> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        Cursor cursor;
        if (!TextUtils.isEmpty(foldername)) {
            cursor = db.rawQuery("select * from device where username=? and foldername=?", new String[]{username, foldername});
        } else {
            cursor = db.rawQuery("select * from device where username=?", new String[]{username});
        }
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A row that cannot be read back is skipped; the rows after it are still read.
                    try {
                        // The bytes are a DeviceInfo as saveDevice serialized it. A row whose
                        // bytes do not deserialize, or hold another type, throws and is skipped.
                        byte[] deviceData = cursor.getBlob(cursor.getColumnIndex("devicedata"));
                        ByteArrayInputStream byteInput = new ByteArrayInputStream(deviceData);
                        ObjectInputStream objectInput = new ObjectInputStream(byteInput);
                        DeviceInfo deviceInfo = (DeviceInfo) objectInput.readObject();
                        // The row's folder replaces whatever folder name was serialized with the
                        // object, because the same object can be saved under several folders.
                        deviceInfo.setFolderName(cursor.getString(cursor.getColumnIndex("foldername")));
                        objectInput.close();
                        list.add(deviceInfo);
                        byteInput.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Logger.info("DbService finally ");

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }


    /**
     * Serializes the whole DeviceInfo into devicedata. "replace into" overwrites the row with the
     * same deviceid, folder and user. On a serialization or write error the exception is printed,
     * nothing is written, and it is thrown on as an IllegalStateException.
     */
    public void saveDevice(DeviceInfo deviceInfo, String foldername) {
        ByteArrayOutputStream byteOutput;
        byte[] buffer = null;
        ObjectOutputStream objectOutput;
        byteOutput = new ByteArrayOutputStream();
        try {
            objectOutput = new ObjectOutputStream(byteOutput);
            objectOutput.writeObject(deviceInfo);
            objectOutput.flush();
            buffer = byteOutput.toByteArray();
            objectOutput.close();
            byteOutput.close();
            SQLiteDatabase db = getDatabase();
            // Values are bound in column order: name, id, the folder argument, serialized bytes,
            // and the current user from AppSettings.
            db.execSQL("replace into device (devicename,deviceid,foldername,devicedata,username) values(?,?,?,?,?)", new Object[]{deviceInfo.getDevicename(), deviceInfo.getDeviceId(), foldername, buffer, AppSettings.getInstance(context).getUsername()});
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * getReadableDatabase returns a writable database unless the storage cannot be written. All
     * inserts, deletes and transactions in this class use this one cached handle.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null) {
            database = DatabaseHelper.getInstance(context).getReadableDatabase();
        }
        return database;
    }

    /**
     * Returns the id when a row matches (the last one if there are duplicates), or null when none
     * does.
     */
    public String findAlarm(String alarmId) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery("select * from alarm_select where alarmid=?", new String[]{alarmId});
        String id = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                id = cursor.getString(0);
            }
            if (cursor != null)
                cursor.close();
        }
        return id;
    }

    /**
     * Works like saveDevice but writes to device_all, keyed by device id and user. Unlike
     * saveDevice, a failure is only printed and the method returns normally.
     */
    public void saveDeviceAll(DeviceInfo deviceAll) {
        ByteArrayOutputStream arrayOutputStream;
        byte[] buffer = null;
        ObjectOutputStream objectOutputStream;
        arrayOutputStream = new ByteArrayOutputStream();
        try {
            objectOutputStream = new ObjectOutputStream(arrayOutputStream);
            objectOutputStream.writeObject(deviceAll);
            objectOutputStream.flush();
            buffer = arrayOutputStream.toByteArray();
            objectOutputStream.close();
            arrayOutputStream.close();
            SQLiteDatabase db = getDatabase();
            db.execSQL("replace into device_all (deviceid,devicedata,username) values(?,?,?)", new Object[]{deviceAll.getDeviceId(), buffer, AppSettings.getInstance(context).getUsername()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts only when findFolder finds no folder of that name for the current user. It returns 1
     * after an insert and 0 when the folder already existed.
     */
    public int addFolder(String foldername) {
        DeviceFolder deviceFolder = findFolder(foldername);
        int inserted = 0;
        if (deviceFolder == null) {
            SQLiteDatabase db = getDatabase();
            db.execSQL("insert into device_folder (name,username) values(?,?)", new Object[]{foldername, AppSettings.getInstance(context).getUsername()});
            inserted = 1;
        }

        return inserted;
    }

    /**
     * 批量存储设备列表
     *
     * @param deviceList 设备列表
     * @return 是否存成功
     */
    public boolean saveDevices(List<DeviceInfo> deviceList, String folder ) {
        // saveDevice gets this same cached handle from getDatabase, so its writes join this
        // transaction.
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();

        try {
            // A device that saveDevice cannot write ends the batch: nothing commits and false is
            // returned.
            for (DeviceInfo deviceInfo : deviceList) {
                this.saveDevice(deviceInfo, folder);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. The early return in
            // catch still passes through here, so the batch is rolled back.
            database.endTransaction();
        }

        return true;
    }


    /**
     * 清理所有报警记录
     */
    public void clearAlarms() {
        // Removes every alarm row, with no user filter.
        SQLiteDatabase db = getDatabase();
        db.execSQL("delete from alarm_select ");
    }

    /**
     * 批量删除
     *
     * @param deviceList 设备列表
     * @return 是否删除成功
     */
    public boolean deleteDevices(List<DeviceInfo> deviceList) {
        // Follows the same transaction pattern as saveDevices. Each device is removed from every
        // folder of every user through deleteDeviceById.
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();

        try {
            for (DeviceInfo deviceInfo : deviceList) {
                this.deleteDeviceById(deviceInfo);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * The folder's device rows are left in place; deleteDevicesInFolder removes them.
     */
    public int deleteFolder(String foldername, String username) {
        return getDatabase().delete("device_folder", "username=? and name=?", new String[]{username, foldername});
    }

    /**
     * 增加一条报警记录
     *
     * @param alarmID 报警id
     */
    public void addAlarm(String alarmID) {
        // With no key on alarm_select, adding the same id twice stores two rows. findAlarm still
        // finds the id, and deleteAlarm removes both rows.
        getDatabase().execSQL("insert into alarm_select (alarmid) values(?)", new Object[]{alarmID});
    }


    /**
     * Clears the cached handle so that the next getDatabase call opens the database again through
     * DatabaseHelper.
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
