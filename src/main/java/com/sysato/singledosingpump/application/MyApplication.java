/*
 * Stores the application context in a static field when the process starts and creates one shared
 * BleManager from it. getInstance lazily creates and hands out a single static BluetoothService,
 * so callers share one instance. The process name is read from /proc during startup, though
 * instant never uses the result.
 */
package com.sysato.singledosingpump.application;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.sysato.singledosingpump.service.BluetoothService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MyApplication extends Application{
    /**
     * Stays null until the first getInstance call creates it.
     */
    public static BluetoothService bluetoothService = null;
    public static BleManager bleManager;

    private static Context context;
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before instant(), because the BleManager is built from this context.
        context = getApplicationContext();

        instant();
    }

    private void instant() {
        if(bleManager == null){
            bleManager = new BleManager(context);
        }
        String processName = getProcessName(android.os.Process.myPid());
    }

    public static BluetoothService getInstance(){
        if(bluetoothService == null){
            bluetoothService = new BluetoothService();
        }
        return bluetoothService;
    }

    public static Context getContext(){
        return context;
    }


    /**
     * Returns the first line of /proc/<pid>/cmdline, trimmed when it is non-empty, or null if
     * opening or reading fails.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only when the try block threw, because a successful read returns earlier.
        return null;
    }
}
