/*
 * Wraps one private SharedPreferences file, opened in the constructor, with typed getters and
 * setters. Every write opens a new editor and commits it at once, so the value is on disk before
 * the call returns. Objects are stored by Java-serializing them, Base64-encoding the bytes and
 * saving that text under the key. getObject reverses those steps. The editor field is replaced on
 * every write and is not reused between calls.
 */
package com.sysato.singledosingpump.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class SharePreferenceUtil {
    private SharedPreferences sp = null;
    private SharedPreferences.Editor editor;
    private Context context = null;

    public SharePreferenceUtil(Context mContext, String fileName) {
        this.context = mContext;
        // MODE_PRIVATE keeps the file readable only by this app; the same fileName in another
        // instance shares the same data.
        sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * 清空数据
     */
    public void clearData() {
        // Removes every key in this file, including those written by the typed setters and by
        // putObject; the boolean result of commit is ignored.
        editor = sp.edit();
        editor.clear();
        editor.commit();
    }


    public void setStartStatus(int start_status) {
        editor = sp.edit();
        editor.putInt("start_status", start_status);
        editor.commit();
    }

    public int getStartStatus() {
        // Returns 0 when the key has never been written or after clearData.
        return sp.getInt("start_status", 0);
    }


    public void setSavePassword(boolean save_password) {
        editor = sp.edit();
        editor.putBoolean("save_password", save_password);
        editor.commit();
    }

    public boolean getSavePassword() {
        return sp.getBoolean("save_password", false);
    }

    public void putBoolean(String key, boolean value) {
        editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putString(String key, String value) {
        editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    /**
     * 保存对象
     *
     * @param key    key
     * @param object 对象
     */
    public void putObject(String key, Object object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            // The object graph must be Serializable; otherwise writeObject throws
            // NotSerializableException, an IOException caught below, and nothing is saved under
            // the key.
            oos.writeObject(object);
            //将对象进行base64编码后，保存到SharedPreferences
            String objectString = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            editor = sp.edit();
            editor.putString(key, objectString);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取对象
     *
     * @param key key
     * @return 泛型对象
     */
    public <T> T getObject(String key, Class<T> clazz) {
        // A missing key skips decoding and returns null.
        if (sp.contains(key)) {
            // The key must hold a string written by putObject; a plain string stored with
            // putString under the same key would fail to deserialize and yield null.
            String objectString = sp.getString(key, null);
            byte[] buffer = Base64.decode(objectString, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(bais);
                // clazz only fixes T and is not checked here, so a stored object of another type
                // fails with ClassCastException at the caller's assignment, not in this method.
                return (T) ois.readObject();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    bais.close();
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a missing key and for any deserialization failure caught above.
        return null;
    }
}
