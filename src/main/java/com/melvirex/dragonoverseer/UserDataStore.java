/*
 * Keeps string entries in app-private text files, either userData.txt or a named file. Each entry
 * is "£", then the key, the value and a closing "£", so a file reads like "£gold50££lvl3£". Saving
 * reads the whole file, cuts out the first entry starting with the key, appends the new entry and
 * rewrites the file. Loading finds that first entry and returns the text up to its closing "£".
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class UserDataStore {
    //---------------------------------------------------------------

    public void saveEntry(Context C, String k, String v) {

        String s = readUserData(C);
        if (s.contains("£" + k)) {
            //we have data
            int t = s.indexOf("£" + k);
            int u = s.indexOf("£", t + 1);
            s = s.substring(0, t) + s.substring(u + 1);

        }
        // Keys and values are stored unescaped, so neither may contain "£"; an entry that is saved
        // again moves to the end of the file.
        s = s + "£" + k + v + "£";
        writeUserData(s, C);
    }

    public void saveEntryToFile(Context C, String k, String v,String filename) {

        String s = readFile(C,filename);
        if (s.contains("£" + k)) {
            //we have data
            int t = s.indexOf("£" + k);
            int u = s.indexOf("£", t + 1);
            s = s.substring(0, t) + s.substring(u + 1);

        }
        s = s + "£" + k + v + "£";
        writeFile(s, C, filename);
    }

    public String loadEntry(Context C, String k) {
        String s = readUserData(C);
        String v = "";
        if (s.contains("£" + k)) {
            //we have data
            int t = s.indexOf("£" + k) + k.length() + 1;
            int u = s.indexOf("£", t);
            return s.substring(t, u);
        }
        return v;
    }

    public String loadEntryFromFile(Context C, String k,String filename) {
        String s = readFile(C,filename);
        String v = "";
        if (s.contains("£" + k)) {
            //we have data
            int t = s.indexOf("£" + k) + k.length() + 1;
            int u = s.indexOf("£", t);
            return s.substring(t, u);
        }
        return v;
    }

//=================================================================
//=================================================================

    public String readUserData(Context C) {

        // Lines are joined with no separator, so line breaks inside values are lost; a missing or
        // unreadable file is logged and gives an empty string.
        String ret = "";
        try {
            InputStream inputStream = C.openFileInput("userData.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Follows the same reading and failure rules as readUserData, for any file name in app
     * storage.
     */
    public String readFile(Context C,String filename) {

        String ret = "";
        try {
            InputStream inputStream = C.openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public void writeUserData(String data, Context C) {

        OutputStreamWriter outputStreamWriter = null;
        try {
            // MODE_PRIVATE replaces the file's whole content with data on every call.
            outputStreamWriter = new OutputStreamWriter(C.openFileOutput("userData.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } finally {
            // Closes again in case write threw before the close above; closing a writer that is
            // already closed has no effect.
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void writeFile(String data, Context C,String filename) {

        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(C.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
