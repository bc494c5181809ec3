/*
 * Runs a background request loop for the game client. Callers start a request with setRequestType,
 * add command tokens through the append methods and call requestUpdate. Once markReady has been
 * called, run() signs the text and opens a TCP connection. It sends the text with Java object
 * serialization, waits for an authentication reply, uploads any payload objects and reads one or
 * more replies for each command token it finds. Replies come through the connection object, which
 * holds the input stream opened here and hands each object over in receivedObject; the download
 * methods request the next object and poll for it under slots of the shared GameTimer. Results
 * land in fields and in the "StoredInfo" preferences, and each exchange ends with a what=1 message
 * to the Handler whose "trigger" string is the request text on success or a FAIL_ variant, while
 * stop, stopAndWait, pause, shutdown and restart steer the worker through the volatile started,
 * stopping and closing flags.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.DataFormatException;

/**
 * run() executes on the Thread created in startThread, while stop, restart and the append methods
 * act on the same fields from the caller's thread.
 */
public class ServerThread implements Runnable
{
    /**
     * Reads one float[] reply and stores its first five values under the hunger, maxhunger, rage,
     * maxrage and hungerexpbonus keys. Like every single-object download below it loops: a reply
     * of the wrong Java type throws ClassCastException, which is caught so the loop waits for the
     * next object. Any other exception, a failed wait, a set stopping flag or the expiry of timer
     * slot 1 (armed by run before the call) ends it. The result is downloadOk, which run also
     * reads afterwards.
     */
    private boolean downloadMood()
    {
        // downloadOk is a shared field; clearing it first keeps a true left by an earlier download
        // from ending this loop at once or being reported as this download's result.
        downloadOk = false;
        do
        {
            try
            {
                // False means the wait timed out, was stopped, or a keep-alive ping failed;
                // breaking leaves downloadOk false and the failure propagates to run.
                if(waitForResponse() == false)
                {
                    break;
                }
    
                // An array with fewer than five elements throws ArrayIndexOutOfBoundsException
                // below, which the general catch turns into a failed download rather than a retry.
                moodValues = (float[])connection.receivedObject;
                prefsEditor.putFloat("hunger", moodValues[0]);
                prefsEditor.putFloat("maxhunger", moodValues[1]);
                prefsEditor.putFloat("rage", moodValues[2]);
                prefsEditor.putFloat("maxrage", moodValues[3]);
                prefsEditor.putFloat("hungerexpbonus", moodValues[4]);
                // commit writes the preferences synchronously on this worker thread, so the values
                // are stored before run posts its completion message.
                prefsEditor.commit();
                downloadOk = true;
                // Sets entry 7 of the static StartScreen.requestFlags array only after the values
                // are committed.
                StartScreen.requestFlags[7] = true;
            }
            catch(ClassCastException ex)
            {
                // Wrong reply type: swallowed, so the do-while asks for another object while time
                // remains.
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                // Any other failure ends the loop immediately with downloadOk still false.
                break; 
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);    
        return downloadOk;
    }
    
    /**
     * Receives a compressed reply, inflates it to JSON text and parses it into npcMap, keyed by
     * string with int[] values. Uses the same retry loop as downloadMood; a reply that is not a
     * byte[] makes readCompressedString throw ClassCastException and so triggers a retry.
     */
    private boolean downloadNpcMap()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {

                    break;
                }
                
                // readCompressedString casts receivedObject to byte[] and inflates it; corrupt
                // data throws DataFormatException, which ends the loop as a failure.
                String received = readCompressedString();
                // The anonymous TypeToken subclass keeps the generic type HashMap<String, int[]>
                // so Gson builds int arrays for the values instead of generic lists.
                npcMap = new Gson().fromJson(received, new TypeToken<HashMap<String, int[]>>(){}.getType());
                
                DebugLog.logVerbose("npcMapIn recieved", "Success");
                downloadOk = true;
                
                DebugLog.logVerbose("NPCMap Downloaded", "true");
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break; 
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);    
        return downloadOk;
    }

    /**
     * Sets up both object streams on the freshly connected socket. The ObjectOutputStream
     * constructor writes a stream header, and the ObjectInputStream constructor blocks until it
     * reads the peer's header. Opening the input first on both ends would therefore leave each
     * side waiting for the other.
     */
    private void openStreams() throws IOException
    {
        this.outputStream = new ObjectOutputStream(tcpSocket.getOutputStream());
        // Pushes the serialization header to the server before this thread blocks on the server's
        // header below.
        outputStream.flush();
        // The input stream is stored on connection rather than in this class, because replies are
        // read on that receiving side and handed over through connection.receivedObject.
        connection.inputStream = new ObjectInputStream(tcpSocket.getInputStream())
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                // Every class descriptor in the stream, including the superclass descriptors of
                // received objects, passes through this check before any class is loaded; anything
                // isExpectedClass does not accept aborts the read with InvalidClassException.
                if(!isExpectedClass(desc.getName()))
                {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
            {
                // Dynamic proxy descriptors are refused outright, whatever interfaces they list.
                throw new InvalidClassException("Proxy", "Unexpected class in stream");
            }
        };
    }
    
    // The server only sends strings, boxed numbers and arrays of these or of primitives
    private static boolean isExpectedClass(String name)
    {
        // Array descriptor names start with one '[' per dimension, so those are stripped to find
        // the element type. Example: "[[I" becomes "I", and "[Ljava.lang.String;" becomes
        // "Ljava.lang.String;".
        String component = name;
        while(component.startsWith("["))
        {
            component = component.substring(1);
        }
        // A shorter component means at least one '[' was removed, so name described an array;
        // plain class names skip this block and must match a case below exactly.
        if(component.length() != name.length())
        {
            // A single remaining character is a primitive element code, so "[B" (byte[]) and "[[I"
            // (int[][]) pass, while an unknown letter fails.
            if(component.length() == 1)
            {
                return "ZBCSIJFD".indexOf(component.charAt(0)) >= 0;
            }
            // Object-array element types are written as L followed by the class name and ';', so
            // anything else in that position is rejected.
            if(!component.startsWith("L") || !component.endsWith(";"))
            {
                return false;
            }
            // Drops the leading L and trailing ';', so "Ljava.lang.String;" becomes
            // "java.lang.String" for the switch.
            component = component.substring(1, component.length() - 1);
        }
        switch(component)
        {
            case "java.lang.String":
            // Number is listed because deserializing a boxed Integer, Float or other number also
            // resolves its serializable superclass Number.
            case "java.lang.Number":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Short":
            case "java.lang.Byte":
            case "java.lang.Float":
            case "java.lang.Double":
            case "java.lang.Boolean":
            case "java.lang.Character":
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Reads a String reply as the player name, stores it under "name" and sets request flag 8;
     * same retry loop as downloadMood.
     */
    private boolean downloadName()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                playerName = (String)connection.receivedObject;
                prefsEditor.putString("name", playerName);
                prefsEditor.commit();
                downloadOk = true;
                StartScreen.requestFlags[8] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);    
        return downloadOk;
    }
    
    /**
     * Keeps a String reply in statusResult without persisting it; run only looks at whether this
     * download succeeded.
     */
    private boolean downloadStatus()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }       
                statusResult = (String)connection.receivedObject;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);    
        return downloadOk;
    }
    
    /**
     * Reads a String reply into concedeResult for the _pvpresponse command; nothing is persisted.
     */
    private boolean downloadPvpResponse()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                concedeResult = (String)connection.receivedObject;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);    
        return downloadOk;
    }
    
    /**
     * Downloads the compressed page-name list, falls back to a default list when it has no '#'
     * separator, saves it under "pagenames" and sets request flag 2.
     */
    private boolean downloadPageNames()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }

                // Overwrites the pageNames field that appendUpdatePageNames fills for upload; run
                // sends that upload before any download, so the outgoing text has already left by
                // then.
                pageNames = readCompressedString();
                

                // An empty or separator-less reply is replaced with the labels #01 through #99,
                // the same list initializeDefaults stores.
                if(!pageNames.contains("#"))
                {
                    pageNames = "#01#02#03#04#05#06#07#08#09#10#11#12#13#14#15#16#17#18#19#20#21#22#23#24#25#26#27#28#29#30#31#32#33#34#35#36#37#38#39#40#41#42#43#44#45#46#47#48#49#50#51#52#53#54#55#56#57#58#59#60#61#62#63#64#65#66#67#68#69#70#71#72#73#74#75#76#77#78#79#80#81#82#83#84#85#86#87#88#89#90#91#92#93#94#95#96#97#98#99";
                }
                
                prefsEditor.putString("pagenames", pageNames);
                prefsEditor.commit();                
                
                downloadOk = true;
                StartScreen.requestFlags[2] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);    
        return downloadOk;
    }
    
    /**
     * Writes a "PING" string and reports only whether the write succeeded; no reply is awaited
     * here. waitForResponse calls it each time timer slot 5 runs out, so an IOException on a dead
     * socket ends that wait early.
     */
    private boolean pingServer()
    {
        try
        {
           sendRequestObject("PING");
           return true;
        }
        catch(IOException ex)
        {
            DebugLog.logVerbose("Connection Seems dead!", "Couldnt WriteObject");
            ex.printStackTrace();
            
        }
        return false;
    }
    
    /**
     * Reads a String into passCodeResult; run afterwards marks the request as a server failure
     * when it contains "ERROR".
     */
    private boolean downloadPassCode()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                passCodeResult = (String)connection.receivedObject;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);    
        return downloadOk;
    }
    
    /**
     * Flattens the rectangular visited-hex grid row by row into one int[] and writes it as a
     * single object. Example: in a 3x4 grid, element [2][1] goes to index 2*4+1 = 9. The grid
     * needs at least one row, and every row is read with row 0's length.
     */
    private boolean sendHexesVisited(int[][] sendHexesVisited)
    {
        boolean sent = false;
        int [] intArray = new int[sendHexesVisited.length * sendHexesVisited[0].length]; 
        for(int i = 0; i < sendHexesVisited.length; i++)
        {
            for(int j = 0; j < sendHexesVisited[0].length; j++)
            { 
                intArray[(i * sendHexesVisited[0].length) + j] = sendHexesVisited[i][j];
            }
        }
        try 
        {
            outputStream.writeObject(intArray);
            outputStream.flush(); 
            // reset clears the stream's table of already written objects, so a later write sends
            // full contents instead of a back-reference to an earlier object.
            outputStream.reset(); 
            sent = true;
        }
        catch(IOException ex) 
        { 
            // Failure is only logged here; run turns the false return into ok = false.
            DebugLog.logVerbose("Error ", "FAILED TO SEND HEXAGONSVISITED"); 
        }
        return sent;
    }
    
    /**
     * Reads an int[] of at least five values and pushes them to the five StartScreen trackers,
     * then sets request flag 14; downloadPurchase repeats the same mapping as its second stage.
     */
    private boolean downloadPayables()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }

                int[] data = (int[])connection.receivedObject;
        
                StartScreen.alphaTracker.setInt(data[0]);
                StartScreen.scaleTracker.setInt(data[1]);
                StartScreen.offsetTracker.setInt(data[2]);
                StartScreen.rotationTracker.setInt(data[3]);
                StartScreen.colorTracker.setInt(data[4]);
                downloadOk = true;
                StartScreen.requestFlags[14] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);  
        
        return downloadOk;
    }
    
    /**
     * Reads a float[4]: action, movement and battle points are cast to int, which truncates (12.9
     * becomes 12), while stat points stay a float. Sets request flag 9.
     */
    private boolean downloadPoints()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
        
        
                pointValues = (float[])connection.receivedObject;
                prefsEditor.putInt("actionpoints", (int)pointValues[0]);
                prefsEditor.putInt("movementpoints", (int)pointValues[1]);
                prefsEditor.putInt("battlepoints", (int)pointValues[2]);
                prefsEditor.putFloat("statpoints", pointValues[3]);
                prefsEditor.commit();
                downloadOk = true;
                StartScreen.requestFlags[9] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);    
        return downloadOk;
    }

    /**
     * Parses an "x:y" reply into the position Point and keeps the raw text under "position".
     * Example: "120:45" gives x 120 and y 45.
     */
    private boolean downloadPosition()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }         
                String pos = (String)connection.receivedObject;
                // Without a ':' indexOf returns -1 and substring throws, and a non-numeric part
                // throws NumberFormatException; both end the loop as a failure.
                position.x = (Integer.valueOf(pos.substring(0, pos.indexOf(":"))));
                position.y = (Integer.valueOf(pos.substring(pos.indexOf(":") + 1)));
                prefsEditor.putString("position", pos);
                prefsEditor.commit();
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);  
        return downloadOk;
    }
  
    /**
     * Two-stage download: first a String[][] of purchase results, then the int[] tracker values.
     * The done flags remember which stage comes next, so a ClassCastException repeats only the
     * current stage. breakLoop, not downloadOk, ends the loop after stage two, and downloadOk
     * turns true only when both stages have arrived.
     */
    private boolean downloadPurchase()
    {
        downloadOk = false;
        boolean done[] = new boolean[5];
        for(int i = 0; i < 5; i++)
        {
            done[i] = false;
        }
        boolean breakLoop = false;
        do
        {
            try
            {
                if(done[0] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    purchaseResults = (String[][])connection.receivedObject;
                    
                    UserDataStore userData = new UserDataStore();
                    
                    // Each row is read as [purchase id, status]; rows whose status is "added" are
                    // recorded in pendingpurchases.txt with the value "0".
                    for(int i = 0; i < purchaseResults.length; i++)
                    {
                        String debugStr = "";
                        
                        // String.valueOf turns a null status into "null", so such a row is logged
                        // as not added instead of throwing.
                        if(String.valueOf(purchaseResults[i][1]).equals("added"))
                        {
                            userData.saveEntryToFile(context, String.valueOf(purchaseResults[i][0]), "0", "pendingpurchases.txt");
                            debugStr = "Purchase added by server";
                        }
                        else
                        {
                            debugStr = "Purchase not added properly, results: " + purchaseResults[i][1];
                        }
                        DebugLog.logVerbose("DEVLOG", debugStr);
                    }
                    
                    done[0] = true;
                }
                else if(done[1] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }

                    int[] data = (int[])connection.receivedObject;
            
                    StartScreen.alphaTracker.setInt(data[0]);
                    StartScreen.scaleTracker.setInt(data[1]);
                    StartScreen.offsetTracker.setInt(data[2]);
                    StartScreen.rotationTracker.setInt(data[3]);
                    StartScreen.colorTracker.setInt(data[4]);
                    downloadOk = true;
                    done[1] = true;
                    breakLoop = true;
                }
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(breakLoop == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads a boxed Integer as the race id, stores it under "race" and sets request flag 13.
     */
    private boolean downloadRace()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                // Casting the Object to int unboxes an Integer; any other type throws
                // ClassCastException and the loop waits for another object.
                raceId = (int)connection.receivedObject;
                prefsEditor.putInt("race", raceId);
                prefsEditor.commit();
                downloadOk = true;
                StartScreen.requestFlags[13] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads a String into registerResult; run logs it and treats text containing "ERROR" as a
     * server failure.
     */
    private boolean downloadRegister()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                registerResult = (String)connection.receivedObject;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads an int[] of resources; only element 0 is persisted, under "gold".
     */
    private boolean downloadResources()
    {
        downloadOk = false;
        do
        {
            try
            {        
                if(waitForResponse() == false)
                {
                    break;
                }
                resources = (int[])connection.receivedObject;
                prefsEditor.putInt("gold", resources[0]);
                prefsEditor.commit();
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Parses a colon-separated score string into the 3x3 scores table and persists it. Text up to
     * the first ':' is skipped, and every field, the last one included, must end with ':'.
     */
    private boolean downloadScores()
    {
        downloadOk = false;
        do
        {
            try
            {        
                if(waitForResponse() == false)
                {
                    break;
                }
                        
                String scoreString = (String)connection.receivedObject;
                // nextIs is the first character after the opening ':' and after is the ':' that
                // closes the current field.
                int nextIs = scoreString.indexOf(":", 0) + 1;
                int after = scoreString.indexOf(":", nextIs);
                // Fills row by row with value, holder and nation. Example:
                // "s:10:a:X:20:b:Y:30:c:Z:" gives scores[0] = {"10","a","X"}, scores[1] =
                // {"20","b","Y"} and scores[2] = {"30","c","Z"}.
                for(int i = 0; i < scores.length; i++)
                {
                    for(int j = 0; j < scores[0].length; j++)
                    {
                        scores[i][j] = scoreString.substring(nextIs, after);
                        nextIs = after + 1;
                        // When no ':' follows, after becomes -1 and the next substring throws,
                        // failing the download; nine fields therefore need ten colons.
                        after = scoreString.indexOf(":", nextIs);   
                    }
                }
        
                // Rows map to the personal, national and world records; column 0 must parse as an
                // int or the download fails.
                prefsEditor.putInt("personalscore1", Integer.valueOf(scores[0][0]));
                prefsEditor.putString("personalscore1holder", scores[0][1]);
                prefsEditor.putString("personalscore1nation", scores[0][2]);
                prefsEditor.putInt("nationalscore1", Integer.valueOf(scores[1][0]));
                prefsEditor.putString("nationalscore1holder", scores[1][1]);
                prefsEditor.putString("nationalscore1nation", scores[1][2]);
                prefsEditor.putInt("worldscore1", Integer.valueOf(scores[2][0]));
                prefsEditor.putString("worldscore1holder", scores[2][1]);
                prefsEditor.putString("worldscore1nation", scores[2][2]);
                prefsEditor.commit();
                downloadOk = true; 
                StartScreen.requestFlags[11] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads a String into serverMessage for the _servervalidation command.
     */
    private boolean downloadServerValidation()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                serverMessage = (String)connection.receivedObject;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads a float[] of 21 stats and stores each under the stat name kept in preference keys
     * statlist1 to statlist21, then stores dragonpower and sets request flag 10.
     */
    private boolean downloadStats()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }              
    
                // Overwrites statValues, the same field appendUpdateStats fills for upload; run
                // uploads it before any download, so the outgoing values are already sent.
                statValues = (float[])connection.receivedObject;
                // Stat i (1-based) takes array element i-1. A missing statlist key falls back to
                // the name "not found", so several missing names would all write that one key, and
                // the last one would win.
                for(int i=1;i<22;i++)
                {
                    String statType =  prefs.getString("statlist" + String.valueOf(i), "not found");
                    prefsEditor.putFloat(statType, statValues[i-1]);
                    
                    // dragonpower is the sum of elements 0, 7 and 14, e.g. 3 + 5 + 2 = 10.
                    prefsEditor.putFloat("dragonpower", (statValues[0] + statValues[7] + statValues[14]));
                }
    
                prefsEditor.commit();
                downloadOk = true;
                StartScreen.requestFlags[10] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads a plain, uncompressed JSON String, parses it into trainResults and keeps the raw JSON
     * under "trainresults".
     */
    private boolean downloadTrainResults()
    {
        downloadOk = false;
        do
        {
            try
            {         
                if(waitForResponse() == false)
                {
                    break;
                }  
                
                String received = (String)connection.receivedObject;
                trainResults = new Gson().fromJson(received, new TypeToken<HashMap<String, int[]>>(){}.getType());
                prefsEditor.putString("trainresults", received);
                prefsEditor.commit();
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads a String[] with one status per update slot. Any "ERROR" entry clears success, which
     * makes run report FAIL_server even though the download itself counts as succeeded. Indices 1
     * to 11 are logged with the update command each one belongs to.
     */
    private boolean downloadUpdateResults()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }        
                        
                // errors keeps this array after the method returns; run scans it for "NOTALLOWED"
                // entries when building the completion message.
                errors = (String[])connection.receivedObject;

                for(int i = 0; i < errors.length; i++)
                {
                    // String.valueOf guards null entries, which compare as "null".
                    if(String.valueOf(errors[i]).equals("ERROR"))
                    {
                        success = false;
                    
                        if(i == 0)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - NOT USED");
                        }
                        if(i == 1)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updatename result");
                        }
                        if(i == 2)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updaterace result");
                        }
                        if(i == 3)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updatestats result");
                        }
                        if(i == 4)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updateappearance results");
                        }
                        if(i == 5)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updateitems results");
                        }
                        if(i == 6)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updatereplaceeffect results");
                        }
                        if(i == 7)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updateitemnotes results");
                        }
                        if(i == 8)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updatepagenames results");
                        }
                        if(i == 9)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updatespendap results");
                        }
                        if(i == 10)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updatechallengeable results");
                        }
                        if(i == 11)
                        {
                            DebugLog.logVerbose("Error ", "Server FAILED to update - updateconcede results");
                        }
                    }
                }
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Closes output, input and socket, waits briefly for busy to clear, then drops the references
     * and marks the connection idle. With no socket it does nothing, leaving connectionIdle as it
     * was.
     */
    private void closeConnection()
    {
        try
        {
            if(tcpSocket != null)
            {
                // Closing the input stream held on connection and the socket also unblocks the
                // receiving side if it is waiting in a read, since reads on a closed socket throw.
                if(outputStream != null)
                {
                    outputStream.close();
                }
                if(connection.inputStream != null)
                {
                    connection.inputStream.close();
                }
                if(tcpSocket != null)
                {
                    tcpSocket.close();
                }
                // Polls busy every 10 ms for at most 500 ms (50 rounds); the references are
                // cleared afterwards even if busy is still set.
                int timeToWait = 500;
                
                while(busy && timeToWait > 0)
                {
                    timeToWait -= 10;
                    SystemClock.sleep(10);
                } 
                outputStream = null;
                connection.inputStream = null;
                tcpSocket = null;
                
                // stopAndWait polls connectionIdle, so setting it here lets a pending stop
                // continue.
                connectionIdle = true;
            }
        }
        catch(IOException ex) 
        {  
            // An IOException from any close skips the rest, so the references stay set and
            // connectionIdle is not set to true.
            ex.printStackTrace(); 
        }
    }
    
    /**
     * Reads a JSON String into effects (String keys, float[] values), keeps the raw JSON under
     * "activeeffects" and sets request flag 15.
     */
    private boolean downloadActiveEffects()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                   
                    break;
                }
                
                String received = (String)connection.receivedObject;
                effects = new Gson().fromJson(received, new TypeToken<HashMap<String, float[]>>(){}.getType());
                prefsEditor.putString("activeeffects", received);
                prefsEditor.commit();
                downloadOk = true;          
                StartScreen.requestFlags[15] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Connects and opens the object streams unless a stop is in progress. closing is checked again
     * after connectToHost, which can block, so a stop arriving meanwhile skips opening streams.
     * Returns true only when both steps succeed.
     */
    private boolean connectAndOpen() 
    {
        try
        {
            if(closing)
            {
                return false;
            }
            if(connectToHost() == false)
            {
                return false;
            }
            if(closing)
            {
                return false;
            }
            openStreams();
            return true;
        }
        catch(EOFException ex) 
        { 
            // EOFException means the server closed the socket while the input stream was reading
            // its header; busy is cleared so closeConnection does not wait on it.
            busy = false;
            DebugLog.logVerbose("Error", "Client terminated the connection"); 
        }
        catch (IOException ex) 
        {
            // Other I/O failures, such as a refused connection, also clear busy and report
            // failure.
            busy = false;
            ex.printStackTrace(); 
        } 
        return false;
    }
    
    /**
     * Reads an int[2][5]: row 0 goes to the pattern keys and row 1 to the skin keys, each as type,
     * ...bri, ...con, ...sat and ...hue in that order; sets request flag 12.
     */
    private boolean downloadAppearance()
    {
        downloadOk = false;
        do
        {
            try
            {
              if(waitForResponse() == false)
              {
                  break;
              }
                
              appearance = (int[][])connection.receivedObject;
              prefsEditor.putInt("patterntype", appearance[0][0]);
              prefsEditor.putInt("patterncolorbri", appearance[0][1]);
              prefsEditor.putInt("patterncolorcon", appearance[0][2]);
              prefsEditor.putInt("patterncolorsat", appearance[0][3]);
              prefsEditor.putInt("patterncolorhue", appearance[0][4]);
              prefsEditor.putInt("skintype", appearance[1][0]);
              prefsEditor.putInt("skincolorbri", appearance[1][1]);
              prefsEditor.putInt("skincolorcon", appearance[1][2]);
              prefsEditor.putInt("skincolorsat", appearance[1][3]);
              prefsEditor.putInt("skincolorhue", appearance[1][4]);
              prefsEditor.commit();
              downloadOk = true;
              StartScreen.requestFlags[12] = true;
          }
          catch(ClassCastException ex)
          {
              ex.printStackTrace();
          }
          catch(Exception ex)
          {
              ex.printStackTrace();
              break;
          }
      }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
      return downloadOk;
    }
    
    /**
     * Opens a socket to the cached server address on port 60172. If no address is cached yet it
     * resolves server and stores it in StartScreen.serverAddress, but still returns false, so the
     * connection is only made on a later request.
     */
    private boolean connectToHost() throws IOException 
    {
        if(StartScreen.serverAddress != null)
        {
            // connectionIdle is cleared before connecting, so stopAndWait waits for
            // closeConnection once a socket may exist.
            connectionIdle = false;
            tcpSocket = new Socket(StartScreen.serverAddress, 60172);
            // serverPort (9000 by default) is the read timeout in milliseconds: a blocking read on
            // this socket throws SocketTimeoutException after that long without data.
            tcpSocket.setSoTimeout(serverPort);
            return true;
        }
        try
        {
            // getByName does a blocking name lookup on the worker thread; on failure the cache
            // stays empty, so the next request tries again.
            StartScreen.serverAddress = InetAddress.getByName(server);
        }
        catch(UnknownHostException ex)
        {
            DebugLog.logVerbose("Get Ip adress failed", "Doesn't find host");
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Reads a String into challengeResult; run compares it with "opponentchallenged" or "accept"
     * depending on the arena choice.
     */
    private boolean downloadArenaStatus()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                challengeResult = (String)connection.receivedObject;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Requests one object from the receiving side and waits for it, using two timer slots. Slot 1
     * is the overall deadline that run arms for the whole download. Slot 5 is rearmed here at 0.5,
     * so a PING is written each time it runs out with no reply yet. Returns
     * connection.readComplete and sets clientBroken when nothing was read.
     */
    private boolean waitForResponse()
    {
        // Setting readRequested asks the receiving side for the next object; the loop below waits
        // until it is cleared.
        connection.readRequested = true;
        
        waitTimer.setTimer(5, 0.5f);
        
        // connection.readRequested is cleared by the receiving thread when an object has arrived.
        while(connection.readRequested && stopping == false)
        {
            // Slot 1 is never rearmed here, so retries within one download and all stages of a
            // multi-stage download share one deadline.
            if(waitTimer.isExpired(1))
            {
                DebugLog.logVerbose("DL timeout Reached: ", "timeout Reached");
                break;
            }
            // A failed ping means the socket can no longer be written, so the wait ends instead of
            // running to the deadline.
            if(waitTimer.isExpired(5))
            {
                if(pingServer() == false)
                {
                    break;
                }
                else
                {
                    waitTimer.setTimer(5, 0.5f);
                }
            }
            // Polls every 25 ms.
            SystemClock.sleep(25);
        }
        
        if(connection.readComplete == false)
        {
            // clientBroken selects the FAIL_client_broken trigger in run when the request ends
            // without a successful download.
            clientBroken = true;
        }
        
        return connection.readComplete;
    }
    
    /**
     * Six-stage download of a battle, read in this fixed order: int[][] battle data, JSON player
     * dragon data, JSON effect stats, a description string, a boxed int race value and a float[]
     * of dragon stats. done[i] marks completed stages so a wrong-type reply retries only the
     * current stage; downloadOk becomes true only with the last stage.
     */
    private boolean downloadBattleData()
    {
        downloadOk = false;
        boolean done[] = new boolean[6];
        for(int i = 0; i < 6; i++)
        {
            done[i] = false;
        }
        boolean breakLoop = false;
        
        // One Gson instance and one HashMap<String, String[]> type are built up front and reused
        // for both JSON stages.
        Gson loader = new Gson();
        Type type = new TypeToken<HashMap<String, String[]>>(){}.getType();
      
        do
        {
            try
            {
                if(done[0] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    battleData = (int[][])connection.receivedObject;
                    done[0] = true;
                }
                else if(done[1] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    playerDragonData = loader.fromJson((String)connection.receivedObject, type);
                    done[1] = true;
                }
                else if(done[2] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    effectStats = loader.fromJson((String)connection.receivedObject, type);
                    done[2] = true;
                }
                else if(done[3] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    battleDesc = (String)connection.receivedObject;
                    done[3] = true;
                }
                else if(done[4] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    raceValue = (int)connection.receivedObject;
                    done[4] = true;
                }
                else if(done[5] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    dragonStats = (float[])connection.receivedObject;
                    downloadOk = true;
                    done[5] = true;
                    breakLoop = true;
                }
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(breakLoop == false && !waitTimer.isExpired(1) && !stopping);   
        
       return downloadOk;
    }
    
    /**
     * Authentication variant of waitForResponse: it requests an object and polls every 25 ms until
     * it arrives or slot 1 expires, without pings, without checking stopping and without setting
     * clientBroken.
     */
    private boolean waitForConnection()
    {
        connection.readRequested = true;
        
        while(connection.readRequested && !waitTimer.isExpired(1))
        {
            SystemClock.sleep(25);
        }
        return connection.readComplete;
    }
    
    /**
     * Reads a boxed Integer battle id, stores it under "battleid" and sets request flag 6.
     */
    private boolean downloadBattleId()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                battleId = (int)connection.receivedObject; 
                prefsEditor.putInt("battleid", battleId);
                prefsEditor.commit();
                downloadOk = true;
                StartScreen.requestFlags[6] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads a String into downloadBattleResult; run downloads the full battle data only when it
     * contains "ok".
     */
    private boolean downloadBattleMessage()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                downloadBattleResult = (String)connection.receivedObject;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
       return downloadOk;
    }
    
    /**
     * Four-stage download of a battle turn: turn log string, JSON player dragon data, JSON effect
     * stats and a float[] of dragon stats. If the turn log contains "requestlater" the download
     * ends successfully after the first stage and the other stages are not read.
     */
    private boolean downloadBattleTurn()
    {
        downloadOk = false;
        boolean done[] = new boolean[6];
        for(int i = 0; i < 6; i++)
        {
            done[i] = false;
        }
        boolean breakLoop = false;
        
        Gson loader = new Gson();
        Type type = new TypeToken<HashMap<String, String[]>>(){}.getType();
        do
        {
            try
            {
                if(done[0] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    turnLog = (String)connection.receivedObject;
                    done[0] = true;
                }
                else if(done[1] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    playerDragonData = loader.fromJson((String)connection.receivedObject, type);
                    done[1] = true;
                }
                else if(done[2] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    effectStats = loader.fromJson((String)connection.receivedObject, type);
                    done[2] = true;
                }
                else if(done[3] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    dragonStats = (float[])connection.receivedObject;
                    downloadOk = true;
                    done[3] = true;
                    breakLoop = true;
                }
                
                // This check runs only after a stage finished without throwing, and stage 0 always
                // runs first, so it always sees this call's turn log rather than one left from an
                // earlier turn.
                if(String.valueOf(turnLog).contains("requestlater"))
                {
                    downloadOk = true;
                    breakLoop = true;
                }
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(breakLoop == false && !waitTimer.isExpired(1) && !stopping);   
       return downloadOk;
    }
    
    /**
     * Reads an int[3]: nonzero values mean true for challengeable and pvpChallenged, and the third
     * value is the rank. Example: {1, 0, 7} gives true, false and 7.
     */
    private boolean downloadChallengeable()
    {
        downloadOk = false;
        do
        {
            try
            {    
                if(waitForResponse() == false)
                {
                    break;
                }
                int[] challengeableValues = (int[])connection.receivedObject;
                challengeable = (challengeableValues[0] == 0) ? false : true;
                pvpChallenged = (challengeableValues[1] == 0) ? false : true;
                challengeRank = challengeableValues[2];
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads the pvp monitor reply String into pvpLog.
     */
    private boolean downloadPvpStatus()
    {
        downloadOk = false;
        // run inspects pvpLog for _CHALLENGED, _REPLENISHED and other markers even when this
        // download fails, so clearing it first keeps an earlier log from firing those
        // notifications again.
        pvpLog = "";
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                pvpLog = (String)connection.receivedObject;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Handles the reply to _create and _login requests, of the form userId:dragonId:secret. The
     * user id and a key made by hashing the secret with a fixed suffix are saved through
     * UserDataStore. The request number and game-log-viewed counters restart at "0", and the
     * dragon id goes to preferences. Example: "42:7:xyz" stores user id "42" and dragon id 7.
     */
    private boolean downloadCredentials()
    {
        downloadOk = false;
        // Cleared first so a failed download never leaves an earlier response in place.
        loginResponse = "";
        do
        {
            try
            {        
                if(waitForResponse() == false)
                {
                    break;
                }
                
                loginResponse = (String)connection.receivedObject;
                // An "ERROR" reply ends the loop at once with downloadOk false, which run reports
                // as a client failure.
                if(String.valueOf(loginResponse).equals("ERROR"))
                {
                    DebugLog.logVerbose("FAIL: ", "Server failed to create user or dragon / or failed to login");
                    break;
                }
                else
                {
                    UserDataStore userData = new UserDataStore();
                    // nextIs points just after the first ':' and after at the second; a reply
                    // without a second ':' makes substring throw and fails the download.
                    int nextIs = loginResponse.indexOf(":") + 1;
                    int after = loginResponse.indexOf(":", nextIs);
                    String newUserId = loginResponse.substring(0, nextIs-1);
                    dragonIdStr = loginResponse.substring(nextIs, after);
                    // Only the hash is kept; the text after the second ':' is not stored itself.
                    String newUserKey = Md5Util.md5(loginResponse.substring(after + 1) + "SALT_PLACEHOLDER");
                
                    userData.saveEntry(context, "userid", newUserId);
                    userData.saveEntry(context, "userkey", newUserKey);
                    // The request counter restarts at 0 for the new credentials;
                    // buildRequestPrefix signs later requests with it.
                    userData.saveEntry(context, "requestnumber", "0");
                    userData.saveEntry(context, "gamelogviewed", "0");
                    prefsEditor.putInt("dragonid", Integer.valueOf(dragonIdStr));
                    prefsEditor.commit();
                    downloadOk = true;
                }
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads a float[]: element 0 is the light radius, stored as "lightradius". Element 2 is
     * rounded and turned into a string, e.g. 3.0 gives "3", and the name Elements.getElementName
     * returns for it is stored as "element".
     */
    private boolean downloadDragonData()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
               
                dragonValues = (float[])connection.receivedObject;
                lightRadius = dragonValues[0];
                prefsEditor.putFloat("lightradius", lightRadius);
                prefsEditor.putString("element", String.valueOf(Elements.getElementName(String.valueOf(Math.round(dragonValues[2])))));
                prefsEditor.commit();
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    // Replaces the type codes in layer 1 with randomly rolled variants
    private byte[][][] randomizeMap(byte[][][] tempMapData)
    {
        Random generator = new Random();
        // Walks every cell, using row 0's length for all rows, so the map is treated as
        // rectangular (600x600 from downloadWorldMap). Layer 1 value 1 becomes a negative rolled
        // variant, layer 1 values above 50 get a rolled ore variant, and other cells are left
        // unchanged.
        for(int i = 0; i < tempMapData.length; i++)
        {
            for(int j = 0; j < tempMapData[0].length; j++)
            {
                if(tempMapData[i][j][1] == 1)
                {
                    // The level is the first decimal digit of the absolute layer 0 value, e.g. -37
                    // gives "37" and so level 3, while 5 gives level 5.
                    int dragonLevel = Integer.valueOf(String.valueOf(Math.abs(tempMapData[i][j][0])).substring(0, 1));
                    // A roll in 1..100, compared against the cumulative thresholds below.
                    int randomValue = generator.nextInt(100) + 1;
                    int[] threshold = new int[6];
                    // threshold[1] to threshold[4] are the percentage widths of variants 1 to 4,
                    // and anything above their sum gives variant 5. For level 3 (25, 25, 25, 8),
                    // rolls 1-25 give 1, 26-50 give 2, 51-75 give 3, 76-83 give 4 and 84-100 give
                    // 5.
                    if(dragonLevel == 1)
                    {
                      threshold[1] = 30;
                      threshold[2] = 30;
                      threshold[3] = 25;
                      threshold[4] = 2;
                      threshold[5] = 13;
                    }
                    else if(dragonLevel == 2)
                    {
                      threshold[1] = 25;
                      threshold[2] = 20;
                      threshold[3] = 15;
                      threshold[4] = 20;
                      threshold[5] = 20;
                    }
                    else if(dragonLevel == 3)
                    {
                      threshold[1] = 25;
                      threshold[2] = 25;
                      threshold[3] = 25;
                      threshold[4] = 8;
                      threshold[5] = 17;
                    }
                    else if(dragonLevel == 4)
                    {
                      threshold[1] = 30;
                      threshold[2] = 30;
                      threshold[3] = 20;
                      threshold[4] = 6;
                      threshold[5] = 14;
                    }
                    else if(dragonLevel == 5)
                    {
                      threshold[1] = 30;
                      threshold[2] = 28;
                      threshold[3] = 28;
                      threshold[4] = 11;
                      threshold[5] = 3;
                    }
                    
                    // A level outside 1..5, such as 0 from a layer 0 value of 0, leaves every
                    // threshold at 0, so the roll always yields variant 5.
                    int npcNumber = 5;
                    if(randomValue <= threshold[1])
                    {
                        npcNumber = 1;
                    }
                    else if(randomValue <= threshold[1] + threshold[2])
                    {
                        npcNumber = 2;
                    }
                    else if(randomValue <= threshold[1] + threshold[2] + threshold[3])
                    {
                        npcNumber = 3;
                    }
                    else if(randomValue <= threshold[1] + threshold[2] + threshold[3] + threshold[4])
                    {
                        npcNumber = 4;
                    }
                 
                    // Stored negated, e.g. variant 2 becomes -2; such a cell is neither 1 nor
                    // above 50, so a second pass over the same map leaves it alone.
                    tempMapData[i][j][1] = (byte)(npcNumber * -1);
                }
                else if(tempMapData[i][j][1] > 50)
                {
                    int oreLevel = Integer.valueOf(String.valueOf(Math.abs(tempMapData[i][j][0])).substring(0, 1));
                    int randomValue = generator.nextInt(100) + 1;
                    int[] threshold = new int[6];
                    // Ore rolls: 1-34 give variant 1, 35-67 give 2, and 68-100 keep the default 3.
                    threshold[1] = 34;
                    threshold[2] = 33;
                    threshold[3] = 33;
                    threshold[4] = 0;
                    threshold[5] = 0;
                    
                    int newOre = 3;
                    
                    if(randomValue <= threshold[1])
                    {
                        newOre = 1;
                    }
                    else if(randomValue <= threshold[1] + threshold[2])
                    {
                        newOre = 2;
                    }
                    
                    // Elements.withOreVariant combines the existing code with the rolled variant,
                    // and its result is narrowed back to a byte.
                    tempMapData[i][j][1] = (byte)(Elements.withOreVariant(tempMapData[i][j][1], newOre));
                }
            }
        }
        return tempMapData;
    }
    
    /**
     * Reads the dragon id as a String, keeps it in dragonIdStr and stores its integer value under
     * "dragonid"; non-numeric text throws NumberFormatException and fails the download.
     */
    private boolean downloadDragonId()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                dragonIdStr = (String)connection.receivedObject;
                prefsEditor.putInt("dragonid", Integer.valueOf(dragonIdStr));
                prefsEditor.commit();
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Reads an int[2] of current and needed experience, copies both into expValues, stores them as
     * floats and sets request flag 0.
     */
    private boolean downloadExp()
    {
        downloadOk = false;
        do
        {
            try
            {
    
                if(waitForResponse() == false)
                {
                    break;
                }
        
                int[] expData = (int[])connection.receivedObject;
                expValues[0] = expData[0];
                expValues[1] = expData[1];
                prefsEditor.putFloat("currentexp", expValues[0]);
                prefsEditor.putFloat("expneeded", expValues[1]);
                prefsEditor.commit();
                StartScreen.requestFlags[0] = true;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
            
       return downloadOk;
    }
    
    /**
     * Reads a String[] into feedResults for the _feed command.
     */
    private boolean downloadFeedResults()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                
                feedResults = (String[])connection.receivedObject;
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Two-stage download: the compressed food map JSON, then a trailing String that is read and
     * discarded. downloadOk is already true after the first stage, so a timeout on the trailing
     * message still reports success.
     */
    private boolean downloadFoodMap()
    {
        downloadOk = false;
        boolean done[] = new boolean[5];
        for(int i = 0; i < 5; i++)
        {
            done[i] = false;
        }
        boolean breakLoop = false;
        do
        {
            try
            {
                if(done[0] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    String received = readCompressedString();
                    foodMap = new Gson().fromJson(received, new TypeToken<HashMap<String, int[]>>(){}.getType()); 
                    
                    DebugLog.logVerbose("foodMapIn recieved", "Success");
                    downloadOk = true;
                    DebugLog.logVerbose("FoodMap Downloaded", "true");
                    done[0] = true;
                }
                else if(done[1] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    String mapMessage = (String)connection.receivedObject;
                    done[1] = true;
                    breakLoop = true;
                }
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break; 
            }
          }while(breakLoop == false && !waitTimer.isExpired(1) && !stopping);
       return downloadOk;
    }
    
    /**
     * Writes the full request string as one object after recording the request number it was
     * signed with. Returns false without writing when a stop is in progress, and clears busy when
     * the write fails.
     */
    private boolean sendRequest(String request)
    {
        boolean sent = false;
        try
        {
            if(closing)
            {
                return false;
            }
            // responseNumber keeps the number buildRequestPrefix signed with, so run can update
            // the stored counter after authentication even if requestNumber changes later.
            responseNumber = String.valueOf(requestNumber); 
            outputStream.writeObject(request);
            outputStream.flush(); 
            outputStream.reset(); 
            sent = true;
        }
        catch(IOException ex) 
        { 
            busy = false;
            DebugLog.logVerbose("Error ", "CANT SEND MESSAGE"); 
        }
        return sent;
    }
    
    /**
     * Reads compressed JSON into the String[][] npcRows; run then takes the first cell of the
     * first row as the new StartScreen.lastGameLogId.
     */
    private boolean downloadPvpLog()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                String received = readCompressedString();
                npcRows = new Gson().fromJson(received, new TypeToken<String[][]>(){}.getType());
                DebugLog.logVerbose("npcMapIn recieved", "Success");
                downloadOk = true;
                DebugLog.logVerbose("NPCMap Downloaded", "true");
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break; 
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Returns the instance to its constructed, not-started state: flags cleared, pending arena
     * message dropped and messageId back to its initial 12. context becomes null, so it must be
     * set again before any method that reads it, such as restart or buildRequestPrefix.
     */
    private void resetState()
    {
        context = null;
        started = false;
        running = false;
        ready = false;
        
        arenaMessage = null;
        messageId = 12;
        arenaBundle = null;
    }
    
    /**
     * Downloads the game manual. The received text is either "0", meaning the copy saved in
     * gamemanual.txt is current, or the full manual JSON, which is parsed and saved to that file
     * along with its version. Either way the parsed manual is published to
     * StartScreen.stringArrayCache. Sets request flag 16.
     */
    private boolean downloadManual()
    {
        downloadOk = false;
        String manualVersion = "";
        do
        {
            try
            {                
                if(waitForResponse() == false)
                {
                    break;
                }
                
                manualVersion = readCompressedString();
                downloadOk = true;
                StartScreen.requestFlags[16] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);
        
        // Runs only after a successful download; on failure manual and the cache keep their
        // previous values.
        if(downloadOk)
        {
            UserDataStore userData = new UserDataStore();
            Type type = new TypeToken<HashMap<String, String[]>>(){}.getType();
            Gson loader = new Gson();
            
            if(String.valueOf(manualVersion).equals("0"))
            {
                DebugLog.logVerbose("Not Downloaded", "Up to date, loading locally");
                manual = loader.fromJson(userData.loadEntryFromFile(context, "gamemanual", "gamemanual.txt"), type);
            }
            else
            {
                manual = loader.fromJson(manualVersion, type);
                userData.saveEntryToFile(context, "gamemanual", manualVersion, "gamemanual.txt");
                // The first element of the manual's own "version" entry is stored as
                // gamemanualversion.
                userData.saveEntry(context, "gamemanualversion", manual.get("version")[0]);
            }
            
            StartScreen.stringArrayCache = manual;
        }
        return downloadOk;
    }
    
    /**
     * Two-stage download: a status String, then the String[][] table. A status of "ERROR" ends the
     * download as failed, and run also treats a status containing "ERROR" as a server failure.
     */
    private boolean downloadHallOfFame()
    {
        downloadOk = false;
        boolean done[] = new boolean[5];
        for(int i = 0; i < 5; i++)
        {
            done[i] = false;
        }
        boolean breakLoop = false;
        do
        {
            try
            {
                if(done[0] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    hallOfFameResult = (String)connection.receivedObject;
                    if(String.valueOf(hallOfFameResult).equals("ERROR"))
                    {
                        break;
                    }
                    done[0] = true;
                }
                else if(done[1] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                             
                    hallOfFame = (String[][])connection.receivedObject;
                    downloadOk = true;
                    done[1] = true;
                    breakLoop = true;
                }
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break; 
            }
          }while(breakLoop == false && !waitTimer.isExpired(1) && !stopping);
    
       return downloadOk;
    }
   
    /**
     * Creates a new Thread for this Runnable on each call; restart calls it only when no live
     * worker thread remains.
     */
    private void startThread()
    {
       started = true; 
       DebugLog.logVerbose("ServerThread Resumed!", "True");
       thread = new Thread(this);
       thread.start();
    }
    
    /**
     * Three-stage download after a movement request: int[] movement data, int[] explore data, then
     * a trailing String that is discarded. downloadOk turns true with the explore data, so losing
     * only the trailing message still counts as success.
     */
    private boolean downloadMovement()
    {
        downloadOk = false;
        boolean done[] = new boolean[5];
        for(int i = 0; i < 5; i++)
        {
            done[i] = false;
        }
        boolean breakLoop = false;
        do
        {
            try
            { 
                if(done[0] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    movementData = (int[])connection.receivedObject;
                    done[0] = true;
                }
                
                else if(done[1] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    exploreData = (int[])connection.receivedObject;
                    downloadOk = true;
                    done[1] = true; 
                }
                else if(done[2] == false)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    
                    String mapMessage = (String)connection.receivedObject;
                    done[2] = true;
                    breakLoop = true;
                }
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break; 
            }
          }while(breakLoop == false && !waitTimer.isExpired(1) && !stopping);   
       return downloadOk;
    }
    
    /**
     * Writes the end-of-turn marker that run sends on an open connection after each request. With
     * no output stream nothing is written, but true is still returned.
     */
    private boolean sendEndOfTurn(String request)
    {
        try 
        { 
            if(outputStream != null)
            {
                outputStream.writeObject(request);
                outputStream.flush(); 
                outputStream.reset(); 
            }
            return true;
        }
        catch(IOException ex) 
        { 
            DebugLog.logVerbose("Error ", "CANT SEND MESSAGE"); 
        }
        return false;
    }
    
    /**
     * Reads an int[] with free slots at index 0 and total slots at index 1, stores both and sets
     * request flag 1.
     */
    private boolean downloadInventorySlots()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                inventorySlots = (int[])connection.receivedObject;
                prefsEditor.putInt("inventoryslotsfree", inventorySlots[0]);
                prefsEditor.putInt("inventoryslotstotal", inventorySlots[1]);
                prefsEditor.commit();
                downloadOk = true;
                StartScreen.requestFlags[1] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
          }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Adds a pvp monitor command that carries a chat message; e.g. lastGameLogId 15 and message
     * "hi" add "_pvpmonitor:_gamelog:15:_newchatmessage:hi:". The message goes in raw, and ':' is
     * the field separator of the request string.
     */
    private void appendPvpLogMessage(String message)
    {
        requestBuffer += "_pvpmonitor:_gamelog:" + String.valueOf(StartScreen.lastGameLogId) + ":_newchatmessage:" + message + ":";
    }
    
    /**
     * Writes one payload object and flushes; shared by the String uploads in run and by
     * pingServer. Unlike sendRequest it passes IOException to the caller.
     */
    private void sendRequestObject(String request) throws IOException
    {
        outputStream.writeObject(request);
        outputStream.flush(); 
        outputStream.reset();
    }
    
    /**
     * Downloads the compressed item notes, stores them as "itemnotes1" and sets request flag 3.
     */
    private boolean downloadItemNotes()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
              
                // Replaces the itemNotes field that appendUpdateItemNotes fills for upload; in run
                // that upload happens before this download.
                itemNotes = readCompressedString();
                prefsEditor.putString("itemnotes1", itemNotes);
                prefsEditor.commit();
                downloadOk = true;
                StartScreen.requestFlags[3] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
          }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
  
    /**
     * Writes a float[] payload; run uses it for the stats upload.
     */
    private void writeFloats(float[] data) throws IOException
    {
        outputStream.writeObject(data);
        outputStream.flush(); 
        outputStream.reset(); 
    }
    
    /**
     * Reads the int[][] inventory, replacing the inventory field that appendUpdateItems and
     * appendFeed fill for upload.
     */
    private boolean downloadItems()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }

                
                inventory = (int[][])connection.receivedObject;
            
                downloadOk = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
          }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
 
    /**
     * Writes a String[] payload; run uses it for fed food and purchases.
     */
    private void writeStrings(String[] data) throws IOException
    {
        outputStream.writeObject(data);
        outputStream.flush(); 
        outputStream.reset(); 
    }
    
    /**
     * Reads a boxed Integer level, stores it under "level" and sets request flag 4.
     */
    private boolean downloadLevel()
    {
        downloadOk = false;
        do
        {
            try
            {
                if(waitForResponse() == false)
                {
                    break;
                }
                
                level = (int)connection.receivedObject;
                prefsEditor.putInt("level", level);
                prefsEditor.commit();
                
                downloadOk = true;
                StartScreen.requestFlags[4] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
          }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Writes an int[][] payload; run uses it for inventory and appearance.
     */
    private void writeInts(int[][] data) throws IOException
    {
        outputStream.writeObject(data);
        outputStream.flush(); 
        outputStream.reset(); 
    }
    
    /**
     * Downloads the world map. With worldMode 1 three replies are read in order: compressed layer
     * 0, compressed layer 1, then the compressed walkable run-length string; any other mode reads
     * only the walkable string. Once complete, mapData passes through randomizeMap, and in mode 1
     * the result is saved as JSON to data.txt and mapdownloaded is set to "true".
     */
    private boolean downloadWorldMap()
    {
        downloadOk = false;
        // The part flags are fields reset per call; they pick the next stage across loop passes,
        // all under one slot 1 deadline.
        part1Done = false;
        part2Done = false;
        do
        {
            try
            { 
                if(Boolean.valueOf(part1Done).equals(false)  && worldMode == 1)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    }
                    mapPart1 = readBytes();
                
                    // Each part holds 600 x 600 = 360000 bytes in row order, and cell [i][j] takes
                    // index i*600 + j, e.g. [2][5] takes 1205; a shorter part throws and fails the
                    // download.
                    for(int i = 0; i < 600; i++)
                    {
                        for(int j = 0; j < 600; j++)
                        {
                           mapData[i][j][0] = mapPart1[(i * 600) + j]; 
                        }
                    }
                    part1Done = true;
                    DebugLog.logVerbose("Part1 Downloaded", "true");
                }
                else if(Boolean.valueOf(part1Done).equals(true)  && Boolean.valueOf(part2Done).equals(false) && worldMode == 1)
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    } 
               
                    mapPart2 = readBytes();
                    for(int i = 0; i < 600; i++)
                    {
                        for(int j = 0; j < 600; j++)
                        {
                            mapData[i][j][1] = mapPart2[(i * 600) + j]; 
                        }
                    }
                    part2Done = true;
                    DebugLog.logVerbose("Part2 Downloaded", "true");
                }
                else
                {
                    if(waitForResponse() == false)
                    {
                        break;
                    } 
               
                    // Run-length encoded: ":count:flag" fills count cells, any other character fills one cell
                    String walkableData = readCompressedString();
                    boolean walkable = false;
                    int x = 0;
                    int y = 0;
                    
                    // Example: "10:3:01" marks one walkable cell, one blocked cell, three blocked
                    // cells from the run, then one walkable cell, six cells in all. Any character
                    // other than '1' or ':' counts as blocked.
                    while(walkableData.length() > 0)
                    {
                        char character = walkableData.charAt(0);
                        walkableData = walkableData.substring(1);
                        if(character == ':')
                        {
                            int nextTo = walkableData.indexOf(":");
                            // The count runs up to the next ':' and the single character after
                            // that ':' is the flag; parsing resumes just after the flag.
                            int amountToFill = Integer.valueOf(walkableData.substring(0, nextTo));
                            walkable = (walkableData.charAt(nextTo + 1) == '1') ? true : false;
                            walkableData = walkableData.substring(nextTo + 2);
                            for(int i = 0; i < amountToFill; i++)
                            {
                                mapWalkable[x][y] = walkable;
                                y++;
                                // Cells fill along y first and wrap to the next x after
                                // mapWalkable.length cells, so the string runs through the grid
                                // row by row; more than 600 x 600 cells throws and fails the
                                // download.
                                if(y == mapWalkable.length)
                                {
                                    x++;
                                    y = 0;
                                }
                            }
                        }
                        else
                        {
                            walkable = (character == '1') ? true : false;
                            mapWalkable[x][y] = walkable;
                            y++;
                            if(y == mapWalkable.length)
                            {
                                x++;
                                y = 0;
                            }
                        }
                    }
                    downloadOk = true;
                }
                
                // downloadOk is set only in the walkable stage, so randomization and saving run
                // once, after all stages; in modes other than 1 this randomizes the map already
                // held in mapData.
                if(downloadOk)
                {
                    mapData = randomizeMap(mapData);
                }
               
                if(worldMode == 1 && downloadOk)
                {
                    UserDataStore userData = new UserDataStore();
                    String json = new Gson().toJson(mapData);
                    // The saved copy holds the rolled variants rather than the raw server codes,
                    // because randomizeMap ran first.
                    userData.saveEntryToFile(context, "map", json, "data.txt"); 
                    userData.saveEntry(context, "mapdownloaded", "true");
                }
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
          }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
       
       return downloadOk;
    }
    
    /**
     * Reads the server's answer to the request. Returns true only for "AUTHENTICATION_SUCCESS".
     * "AUTHENTICATION_FAILED" or any reply longer than 20 characters returns false, and a shorter
     * unrecognized reply makes it wait for another object until slot 1 expires.
     */
    private boolean authenticate()
    {
        // Preset so that when no reply arrives, authResult reads AUTHENTICATION_FAILTODOWNLOAD,
        // which run does not treat as a rejection.
        authResult = "AUTHENTICATION_FAILTODOWNLOAD";
        // resultCode never changes, so only the returns, a break, slot 1 expiry or the stopping
        // check in the loop condition end the loop.
        int resultCode = 0;
        do
        {
            try
            {   
                if(waitForConnection() == false)
                {
                    break;
                }
              
                authResult = (String)connection.receivedObject;
              
                if(String.valueOf(authResult).equals("AUTHENTICATION_SUCCESS"))
                {
                    return true;
                }
                else if(String.valueOf(authResult).equals("AUTHENTICATION_FAILED"))
                {
                    return false;
                }
                else if(authResult.length() > 20)
                {
                    return false;
                }
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
          }while(resultCode == 0 && !waitTimer.isExpired(1) && !stopping);   
        return false;
    }
    
    /**
     * Reads a boxed Integer maturity and derives the feed slot count: 6 for maturity 2, 8 for 3 or
     * more, and 4 otherwise, so 0 and 1 also give 4. Sets request flag 5.
     */
    private boolean downloadMaturity()
    {
        downloadOk = false;
        do
        {
            try
            {
                 if(waitForResponse() == false)
                 {
                     break;
                 }
                 
                 maturity = (int)connection.receivedObject;
                 prefsEditor.putInt("maturity", maturity);
           
                 int numberOfSlots = 4;
                 if(maturity == 2)
                 {
                     numberOfSlots = 6;
                 }
                 if(maturity >= 3)
                 {
                     numberOfSlots = 8;
                 }
                 prefsEditor.putInt("feedslots", numberOfSlots);
                 prefsEditor.commit();
                 downloadOk = true;
                StartScreen.requestFlags[5] = true;
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                break;
            }
        }while(downloadOk == false && !waitTimer.isExpired(1) && !stopping);   
        return downloadOk;
    }
    
    /**
     * Every append method adds a "_command:" token with its arguments to requestBuffer. run later
     * finds commands with contains() over the whole text, so a token also fires when it occurs
     * inside a longer token or inside argument text.
     */
    public void appendPosition()
    {
        requestBuffer += "_position:";
    }
    
    /**
     * Arms timer slot 3 with delay. When it expires, run cancels it and clears moodPending; if b
     * was true, run then calls requestUpdate, which queues one more request. With b false the
     * expiry only clears moodPending.
     */
    public void setUpdateWithDelay(float delay,boolean b)
    {
        updateFlag = b;
        waitTimer.setTimer(3, delay);
    }
       
    
    /**
     * Adds a purchase command with the device's ANDROID_ID, or "NOIDFOUND" when none is available,
     * and keeps the purchase strings that run uploads with writeStrings after authentication.
     */
    public void requestPurchase(String[] jsonResult)
    {
        String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if(deviceId == null)
        {
            deviceId = "NOIDFOUND";
        }
        
        requestBuffer += "_purchase:" + deviceId + ":";
        purchases = jsonResult; 
    }
    
    public void appendRace()
    {
        requestBuffer += "_race:";
    }
    
    /**
     * First start only: restarts the wait timer and the receiving side and sets started, but
     * creates no worker thread; restart does that.
     */
    public void start3()
    {
        DebugLog.logVerbose("ServerThread", "start called");
        if(started == false)
        {
            waitTimer.start2();
            connection.restart();
            started = true;
        }
    }

    /**
     * Values are joined with ':' unescaped, so a ':' inside the name or the JSON adds an extra
     * field for the server.
     */
    public void appendRegister(String dragoname, String gender, String json, String androidId)
    {
        requestBuffer = (requestBuffer + "_register")+":"+dragoname+":"+gender+":"+json+":"+androidId+":";
    }

    /**
     * Sets stopping so waits end, stops receiving, and gives the worker thread 50 ms to finish.
     * The reference is kept while the thread is still running, so restart reuses it.
     */
    public void stop()
    {
        closing = true;
        boolean deletedThread =false;
        // Repeats the whole sequence if the join is interrupted.
        while(!deletedThread)
        {
            try
            {
                stopping = true;
                connection.stopTimer();
                // Clearing moodPending lets the next requestUpdate queue a request again.
                moodPending = false;
                if(thread != null && thread.isAlive())
                {
                    thread.join(50);
                    if(!thread.isAlive()) thread = null;
                }
                deletedThread= true;
                // stopping stays true after this; restart, or a completed cancelRequest in run,
                // clears it, and until then every wait ends at once.
                closing = false;
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void appendResources()
    {
        requestBuffer += "_resources:";
    }

    /**
     * started false lets run's loop end after its current pass; the timer is paused before the
     * thread is stopped.
     */
    public void pause()
    {
        started = false;
        waitTimer.pause();
        stop();
    }

    public void appendScores()
    {
        requestBuffer += "_scores:";
    }
    
    /**
     * Adds the configured locale's country code; if reading it throws a RuntimeException, for
     * example when StartScreen.appResources is null, the token is left out.
     */
    public void appendNationality()
    {
        try
        {
            requestBuffer += "_nationality:" + StartScreen.appResources.getConfiguration().locale.getCountry() + ":";
        }
        catch(RuntimeException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The JSON goes in raw between colons.
     */
    public void appendServerValidation(String json)
    {
        requestBuffer += "_servervalidation:" + json + ":";
    }

    public void appendStats()
    {
        requestBuffer += "_stats:";
    }

    public void appendStatusMonitor()
    {
        requestBuffer += "_statusmonitor:";
    }

    /**
     * Keeps tempScores for the upload that run sends after authentication; the _train token then
     * also triggers downloadTrainResults.
     */
    public void appendTrain(String json, String tempScores)
    {
        requestBuffer += "_train:" + json + ":";
        trainScores = tempScores;
    }

    /**
     * The array is uploaded with writeInts after authentication; the token also contains
     * _appearance and _update, so run then downloads the appearance and the update results.
     */
    public void appendUpdateAppearance(int[][] jsonResult)
    {
        appearance = jsonResult;
        requestBuffer += "_updateappearance:";
    }
    
    public void appendUpdateChallengeable(int isAllowed, int notAllowedReason)
    {
        requestBuffer += "_updatechallengeable:" + String.valueOf(isAllowed) + ":" + String.valueOf(notAllowedReason) + ":";
    }

    /**
     * Carries no arguments; run matches it only through the generic _update check.
     */
    public void prepareConcede()
    {
        requestBuffer += "_updateconcede:";
    }

    /**
     * The JSON is uploaded as a separate String after authentication; because the token contains
     * _itemnotes, run then also downloads the item notes, which replace itemNotes.
     */
    public void appendUpdateItemNotes(String json)
    {
        requestBuffer += "_updateitemnotes:"; 
        itemNotes = json;
    }

    /**
     * Keeps the inventory array for upload; the token contains _items and _update, so run then
     * downloads the inventory and the update results.
     */
    public void appendUpdateItems(int[][] jsonResult, int numberOfBags)
    {
        inventory = jsonResult;
        requestBuffer += "_updateitems:" + String.valueOf(numberOfBags) + ":";
    }

    /**
     * The name goes in raw; the token contains _name, so downloadName also runs.
     */
    public void appendUpdateName(String string)
    {
        requestBuffer += "_updatename:" + string + ":";
    }

    /**
     * Same pattern as appendUpdateItemNotes: the page names are uploaded, then downloadPageNames
     * runs because the token contains _pagenames.
     */
    public void appendUpdatePageNames(String json)
    {
        requestBuffer += "_updatepagenames:"; 
        pageNames = json;
    }

    public void appendUpdateRace(int i)
    {
        requestBuffer += "_updaterace:" + String.valueOf(i) + ":";
    }

    /**
     * Generic form: appendRaw("points") adds "_points:", the same text appendPoints adds.
     */
    public void appendRaw(String command)
    {
        requestBuffer += "_" + command + ":";
    }

    public void appendUpdateReplaceEffects(String itemFlag)
    {
        // Flags of 3 characters or fewer add nothing, e.g. "abc" is ignored while "abcd" is sent.
        if(itemFlag.length() > 3)
        {
            requestBuffer += "_updatereplaceeffects:" + itemFlag + ":";
        }
    }

    public void appendActiveEffects()
    {
        requestBuffer += "_activeeffects:";
    }

    public void appendUpdateSpendAp(int ap)
    {
        requestBuffer += "_updatespendap:" + String.valueOf(ap) + ":";
    }

    public void appendAppearance()
    {
        requestBuffer += "_appearance:";
    }

    /**
     * statValues is also the field downloadStats fills; the token contains _stats, so after the
     * upload run downloads the stats into it.
     */
    public void appendUpdateStats(float[] jsonResult)
    {
        statValues = jsonResult;
        requestBuffer += "_updatestats:";
    }

    /**
     * Builds "_arena:part:mode:choiceId:target:", with "_pvpchallenge" inserted after "_arena"
     * when target is not empty; a null target is not empty and appears as "null". run reads a
     * field back out of this text with MessageParser to choose between choice 1 and choice 2
     * handling.
     */
    public void appendArena(int part, int mode, int choiceId, String target)
    {
     
        requestBuffer += "_arena";
        if(!String.valueOf(target).equals(""))
        {
            requestBuffer += "_pvpchallenge";
        }
        requestBuffer += ":" + String.valueOf(part) + ":" + String.valueOf(mode) + ":" + String.valueOf(choiceId) + ":" + target + ":";
    }

    /**
     * worldMode decides in downloadWorldMap whether both map layers are downloaded (mode 1) or
     * only the walkable data.
     */
    public void appendWorldMap(int type, int worldMapMode)
    {
        worldMode = worldMapMode;
        requestBuffer += "_worldmap:" + String.valueOf(type) + ":" + String.valueOf(worldMapMode) + ":";
    }

    public void appendBattleId()
    {
        requestBuffer += "_battleid:";
    }
    
    /**
     * Builds the prefix that run puts before the command tokens, signed with a UTC date stamp in
     * month, four-digit year, day order, so signatures change when the UTC day changes. Alpha and
     * Dragon hash the stamp with a fixed suffix. Login hashes the login name into the signature
     * and adds device id and country. Request signs the stored user key with a request number, and
     * any other requestType leaves the prefix empty.
     */
    public void buildRequestPrefix()
    {
        requestPrefix = "";
        Calendar calendar = Calendar.getInstance();
        String monthYearDay = "MMyyyydd";
        SimpleDateFormat sdf = new SimpleDateFormat(monthYearDay);
        // Formatting in UTC keeps the stamp independent of the device's time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ts = sdf.format(calendar.getTime());
        if(String.valueOf(requestType).equals("Alpha"))
        {
            requestPrefix = String.valueOf(Md5Util.md5(String.valueOf(ts) + "SALT_PLACEHOLDER")) + "_alphaaccess";
        }
        else if(String.valueOf(requestType).equals("Dragon"))
        {
            requestPrefix = Md5Util.md5(String.valueOf(ts) + "SALT_PLACEHOLDER");
        }
        else if(String.valueOf(requestType).equals("Login"))
        {
            // loginUser goes in readable in front of the signature, while loginName only enters
            // hashed, first on its own and then together with the stamp and suffix.
            requestPrefix = loginUser + ":" + Md5Util.md5(Md5Util.md5(String.valueOf(loginName)) + String.valueOf(ts) + "SALT_PLACEHOLDER") + "_login";
            String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if(deviceId != null)
            {
                requestPrefix += ":" + deviceId + ":";
            }
            else
            {
                requestPrefix += ":NOIDFOUND:";
            }
            requestPrefix += String.valueOf(StartScreen.appResources.getConfiguration().locale.getCountry()) + ":";
        }
        else if(String.valueOf(requestType).equals("Request"))
        {
            UserDataStore userData = new UserDataStore();
            String userId = userData.loadEntry(context, "userid");
            String userKey = userData.loadEntry(context, "userkey");
            // A missing user id is sent as "0".
            if(String.valueOf(userId).equals(""))
            {
                userId = "0";
            }
            // defaultRetries is 0 unless the previous Request was rejected; in that case the
            // stored counter is used as is, or "0" when none is stored.
            if(defaultRetries < 1)
            {
                requestNumber = userData.loadEntry(context, "requestnumber");
                if(String.valueOf(requestNumber).equals(""))
                {
                    requestNumber = "0";
                }
                else
                {
                    requestNumber = String.valueOf(Integer.valueOf(requestNumber) + defaultRetries);
                }
            }
            else
            {
                // After a rejection run stored the rejected number in requestBase, and each retry
                // adds defaultRetries. Example: stored 41 rejected gives base 41, retry 1 sends
                // 42, and a second rejection sends 43. If StartScreen.lastRequestNumber has moved
                // past the base, e.g. to 50, the base jumps to 50 and the retry count restarts at
                // 1, giving 51.
                if(StartScreen.lastRequestNumber > requestBase)
                {
                    requestBase = StartScreen.lastRequestNumber;
                    defaultRetries = 1;
                }
                requestNumber = String.valueOf(requestBase + defaultRetries);
            } 
            // The signature covers the user key, the request number and the date stamp.
            requestPrefix = String.valueOf(userId) + ":" + Md5Util.md5(String.valueOf(userKey) + requestNumber + String.valueOf(ts)) + "_defaultrequest";
        } 
    }
    
    /**
     * Adds the retrigger text, then the battle turn token with house id, skill name and opponent;
     * no ':' follows the opponent.
     */
    public void appendBattleTurn(int houseId, String name, String opponent, int movement, String retrigger)
    {
        requestBuffer += retrigger + "_battleturn:_TURN:" + String.valueOf(houseId) + ":_SKILL:" + name + ":" + opponent;
    }
    
    /**
     * Full teardown: sets stopping so waits end, then waits up to 1500 ms (150 rounds of 10 ms)
     * for closeConnection to mark the connection idle. It then halts the receiving side, gives the
     * worker thread 50 ms to end and resets the state, and the loop repeats this sequence if the
     * join is interrupted.
     */
    public void stopAndWait()
    {
        closing = true; 
        boolean deletedThread =false;
        while(!deletedThread)
        {
            try
            {
                stopping = true;
                int timeToWait = 1500;
                
                while(!connectionIdle && timeToWait > 0)
                {
                    timeToWait -= 10;
                    SystemClock.sleep(10);
                } 
                
                connection.halt();
                if(thread != null && thread.isAlive())
                {
                    thread.join(50);
                    if(!thread.isAlive()) thread = null;
                }
                // resetState also clears context, so this instance needs it set again before
                // reuse.
                resetState();
                DebugLog.logVerbose("ServerThread CLOSED!", "true");
            
                deletedThread = true;
                closing = false;
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    public void appendGetChallengeable()
    {
        requestBuffer += "_challengeable:";
    }
    
    /**
     * Adds the create-dragon token with the ANDROID_ID (or "NOIDFOUND"), the country code and the
     * client version. The token contains _create, so run reads the new credentials with
     * downloadCredentials.
     */
    public void createDragon(int clientVersion)
    {
        
        String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            
        if(deviceId != null)
        {
            requestBuffer += "_createdragon:" + String.valueOf(deviceId) + ":";
        }
        else
        {
            requestBuffer += "_createdragon:NOIDFOUND:";
        }
        requestBuffer += "_nationality:" + String.valueOf(StartScreen.appResources.getConfiguration().locale.getCountry()) + ":";
        requestBuffer += "_clientversion:" + String.valueOf(clientVersion) + ":"; 
        
        DebugLog.logVerbose("ANDROID_ID: ", deviceId);
    }
    
    public void appendDownloadBattle()
    {
        requestBuffer += "_downloadbattle:";
    }
    
    public void appendDragonData()
    {
        requestBuffer += "_dragondata:";
    }
    
    /**
     * Dragon id request plus client version in one token; run downloads the id through its
     * _dragonid check.
     */
    public void appendDragonId(int clientVersion)
    {
        requestBuffer += "_dragonid:_clientversion:" + String.valueOf(clientVersion) + ":";
    }
    
    public void appendExp()
    {
        requestBuffer += "_exp:";
    }
    
    /**
     * Queues a request only when none is marked pending. run does not clear moodPending when it
     * finishes a request; only stop, setResumed(false) or the expiry of timer slot 3 clear it, so
     * calls in between are ignored.
     */
    public void requestUpdate()
    {
        if(!moodPending)
        {
            pendingRequest = moodPending = true;
        }
    }

    /**
     * method is sent in the token; after authentication run uploads the inventory and then the fed
     * food strings, and downloadFeedResults reads the reply.
     */
    public void appendFeed(int[][] inventoryUpdate, String[] foodFed, int method)
    {
        requestBuffer += "_feed:" + String.valueOf(method) + ":";
        feedItems = foodFed;
        inventory = inventoryUpdate;
    }

    /**
     * Halts the wait timer, pauses the receiving side and clears started, so run's loop ends after
     * its current pass.
     */
    public void stopTimer()
    {
        waitTimer.stopAndWait();
        connection.pause();
        started = false;
    }
    
    /**
     * Wraps coordinates onto the map before sending. Values past the last cell wrap by modulo,
     * e.g. 605 becomes 5 on a 600 map; negatives are shifted by one map width only, so -3 becomes
     * 597 but -605 becomes -5.
     */
    public void appendFoodMap(int method, int x, int y)
    {
        foodPoint.x = x;
        foodPoint.y = y;
        // Logs the requested values before wrapping.
        DebugLog.logVerbose("Request food for xy: ", String.valueOf(foodPoint.x) + ":" + String.valueOf(foodPoint.y));
        
        if(x > mapSize - 1)
        {
            foodPoint.x = x % mapSize;
        }
        else if(x < 0)
        {
            foodPoint.x = (mapSize + x);
        }
        if(y > mapSize - 1) 
        {
            foodPoint.y = y % mapSize;
        }
        else if(y < 0)
        {
            foodPoint.y = (mapSize + y);
        }
        requestBuffer += "_foodmap:" + String.valueOf(method) + ":" + String.valueOf(foodPoint.x) + ":" + String.valueOf(foodPoint.y) + ":";
    }
    
    /**
     * Returns foodMap whether or not it is empty; the empty case is only logged.
     */
    public HashMap<String, int[]> getUserMap()
    {
        if(!foodMap.isEmpty())
        {
            return foodMap;
        }
        else
        {
            DebugLog.logVerbose("ERROR: ", "No downloaded map found");
        }
        return foodMap; 
    }
    
    /**
     * An empty stored version is sent as "0".
     */
    public void appendGameManual(String manualVersion)
    {
        if(String.valueOf(manualVersion).equals(""))
        {
            manualVersion = "0";
        }
        requestBuffer += "_gamemanual:" + manualVersion + ":";
    }
    
    /**
     * Returns npcMap whether or not it is empty; the empty case is only logged.
     */
    public HashMap<String, int[]> getNpcMap()
    {
        if(!npcMap.isEmpty())
        {
            return npcMap;
        }
        else
        {
            DebugLog.logVerbose("ERROR: ", "No downloaded npc map found");
        }
        return npcMap; 
    }
    
    /**
     * Pre-sizes hallOfFame as 9 rows of methodId entries; downloadHallOfFame later replaces the
     * whole array. A negative methodId throws NegativeArraySizeException here.
     */
    public void appendHallOfFame(int methodId)
    {
        hallOfFame = new String[9][methodId];
        requestBuffer += "_halloffame:" + String.valueOf(methodId) + ":";
    }

    /**
     * When mapData is null, a new empty 60 x 60 map with two layers is created, kept in mapData
     * and returned, so later calls return that same array.
     */
    public byte[][][] getMapData()
    {
        if(mapData != null)
        {
            return mapData;
        }
        else
        {
            DebugLog.logVerbose("ERROR: ", "No downloaded map found");
        }
        mapData = new byte[60][60][2];
        
        return mapData; 
    }

    public void appendInventorySlots()
    {
        requestBuffer += "_inventoryslots:";
    }
  
    /**
     * run processes queued requests only once ready is true; the constructor and resetState set it
     * to false.
     */
    public void markReady()
    {
        ready = true;
    }
    
    /**
     * Writes first-run defaults into preferences. Most of the work builds itemeffects0: starting
     * from labels #000 to #099, each of the sixteen labels #001 to #016 gets four codes from e001
     * to e008 inserted right after it. Eight codes with eight uses each cover the 64 picks.
     */
    public void initializeDefaults()
    {
        String[] inventoryPageNames;
        String[] itemNotesTest;
        String[] defaultActiveEffects;
        inventoryPageNames = new String[10];
        itemNotesTest = new String[10];
        defaultActiveEffects = new String[10];
        itemNotesTest[0] = "#100000#199999";
        defaultActiveEffects[0] = "#000#001#002#003#004#005#006#007#008#009#010#011#012#013#014#015#016#017#018#019#020#021#022#023#024#025#026#027#028#029#030#031#032#033#034#035#036#037#038#039#040#041#042#043#044#045#046#047#048#049#050#051#052#053#054#055#056#057#058#059#060#061#062#063#064#065#066#067#068#069#070#071#072#073#074#075#076#077#078#079#080#081#082#083#084#085#086#087#088#089#090#091#092#093#094#095#096#097#098#099";

        Random generator = new Random();
        int[] arrayOfLetters = new int[9];
        
        // Indexes 1 to 8 stand for the eight codes, each starting with 8 remaining uses.
        for(int i = 1; i <= 8; i++)
        {
            arrayOfLetters[i] = 8;
        }
        
        // numberOfA tracks the highest remaining use count among the codes.
        int numberOfA = 8;
        String itemEffectsNumberOfPositions = defaultActiveEffects[0];
        
        for(int j = 1; j <= 16; j++) 
        {
            String defaultSlotId = "";
            int slotNr[] = new int[5];
            
            for(int i = 1; i <= 4; i++)
            {
                slotNr[i] = -1;
            }
            int slotIdNumber = 1;
            
            while(slotIdNumber <= 4)
            {
                // The first pick comes from 1..7; rerolls use 1..8.
                int letterNumber = generator.nextInt(7) + 1;
                
                // A pick is rerolled until its code still has uses, has the highest remaining
                // count and is not already in this slot, so codes are used evenly and never twice
                // in one slot.
                while(Integer.valueOf(arrayOfLetters[letterNumber]).intValue() < 1 || !(arrayOfLetters[letterNumber] == numberOfA) || 
                        Integer.valueOf(letterNumber).equals(slotNr[1]) || 
                        Integer.valueOf(letterNumber).equals(slotNr[2]) || 
                        Integer.valueOf(letterNumber).equals(slotNr[3]) || 
                        Integer.valueOf(letterNumber).equals(slotNr[4])) 
                {
                    letterNumber = generator.nextInt(8) + 1;
                }
                
                slotNr[slotIdNumber] = letterNumber;
                // Example: picks 5, 2, 7 and 1 build "e005e002e007e001".
                defaultSlotId += "e00" + String.valueOf(slotNr[slotIdNumber]);
                arrayOfLetters[slotNr[slotIdNumber]] = arrayOfLetters[slotNr[slotIdNumber]]-1;
                numberOfA = 0;
                
                // Recomputes the highest remaining count after this use.
                for(int i = 1; i <= 8; i++) 
                {
                    if(arrayOfLetters[i] > numberOfA)
                    {
                        numberOfA = arrayOfLetters[i];
                    }
                }
                slotIdNumber++;
            }
            
            String string = "";
            // Labels have three digits: "#009" for 9, "#012" for 12.
            if(j >= 10)
            {
                string = "#0" + String.valueOf(j);
            }
            else
            {
                string = "#00" + String.valueOf(j);
            }
            
            // Inserts after the four-character label, e.g. "#003" followed by that slot's codes
            // and then "#004".
            int numberOfPositions = itemEffectsNumberOfPositions.indexOf(string);
            numberOfPositions += 4;
            
            String begin = itemEffectsNumberOfPositions.substring(0,numberOfPositions);
            String end = itemEffectsNumberOfPositions.substring(numberOfPositions);
            itemEffectsNumberOfPositions = begin + defaultSlotId + end;
        }
        defaultActiveEffects[0] = itemEffectsNumberOfPositions;
        
        // Sets every stat named by statlist1 to statlist21 to 1.
        for(int i=1;i<22;i++)
        {
            String statType =  prefs.getString("statlist" + String.valueOf(i), "not found");
            prefsEditor.putFloat(statType, 1);
        }
        prefsEditor.putInt("dragonage", 1);
        prefsEditor.putInt("bagslots", 545);
        prefsEditor.putInt("actionpoints", 50);
        prefsEditor.putInt("movementpoints", 10);
        prefsEditor.putString("init", "done");
        prefsEditor.putString("itemnotes1", itemNotesTest[0]);
        prefsEditor.putString("itemeffects0", defaultActiveEffects[0]);
        prefsEditor.putString("pagenames", "#01#02#03#04#05#06#07#08#09#10#11#12#13#14#15#16#17#18#19#20#21#22#23#24#25#26#27#28#29#30#31#32#33#34#35#36#37#38#39#40#41#42#43#44#45#46#47#48#49#50#51#52#53#54#55#56#57#58#59#60#61#62#63#64#65#66#67#68#69#70#71#72#73#74#75#76#77#78#79#80#81#82#83#84#85#86#87#88#89#90#91#92#93#94#95#96#97#98#99");
        prefsEditor.putString("activeEffects", "#000#001#002#003#004#005#006#007#008#009#010#011#012#013#014#015#016#017#018#019#020#021#022#023#024#025#026#027#028#029#030#031#032#033#034#035#036#037#038#039#040#041#042#043#044#045#046#047#048#049#050#051#052#053#054#055#056#057#058#059#060#061#062#063#064#065#066#067#068#069#070#071#072#073#074#075#076#077#078#079#080#081#082#083#084#085#086#087#088#089#090#091#092#093#094#095#096#097#098#099");
        
        // inventoryPageNames entries are never assigned, so each inventorypage1 to inventorypage9
        // gets null, which Android's Editor treats like remove.
        for(int i=1;i<10;i++)
        {
            prefsEditor.putString("inventorypage" + String.valueOf(i), inventoryPageNames[i]); 
        }
      
        prefsEditor.commit();
    }
    
    public void appendItemNotes()
    {
        requestBuffer += "_itemnotes:";
    } 

    /**
     * Starts a new request: clears the buffer and sets the signing mode used by
     * buildRequestPrefix, so it has to come before the append calls.
     */
    public void setRequestType(String requestType1)
    {
        requestBuffer = "";
        requestType = String.valueOf(requestType1);
    }

    public void appendItems()
    {
        requestBuffer += "_items:";
    }

    public void appendLevel()
    {
        requestBuffer += "_level:";
    }

    /**
     * notifyEnabled false keeps run from posting further messages to the handler; then the timer
     * is halted and stopAndWait tears down the rest.
     */
    public void shutdown()
    {
        notifyEnabled = started = false;
        waitTimer.halt();
        stopAndWait();
    }

    public void appendMaturity()
    {
        requestBuffer += "_maturity:";
    }

    /**
     * Casts the current reply to byte[] and inflates it with Codec. A wrong type throws
     * ClassCastException, which the download loops treat as a retry, and bad data throws
     * DataFormatException, which they treat as failure.
     */
    public byte[] readBytes() throws IOException, DataFormatException
    {
        byte[] compressed = (byte[])connection.receivedObject;
        byte[] result = Codec.inflate(compressed);
        return result;    
    }

    public void appendMood()
    {
        requestBuffer += "_mood:";
    }

    /**
     * Same as readBytes, but decoded to text by Codec.inflateToString.
     */
    public String readCompressedString() throws IOException, DataFormatException
    {
        byte[] compressed = (byte[])connection.receivedObject;
        String result = Codec.inflateToString(compressed);
        return result;    
    }

    /**
     * movementPending stays true until downloadMovement succeeds. The grid is uploaded after
     * authentication, and the token text "_exploreaction" contains "_exp", so run also downloads
     * experience after the movement data.
     */
    public void appendMovement(int[][] data, int direction, int exploreAction)
    {
        movementPending = true;
        hexesVisited = data;
        requestBuffer += "_movement:" + String.valueOf(direction) + ":_exploreaction:" + String.valueOf(exploreAction) + ":";
    }

    public void appendNpcMap(int methodId)
    {
        requestBuffer += "_npcmap:" + String.valueOf(methodId) + ":";
    }
    
    public void appendName()
    {
        requestBuffer += "_name:";
    }

    /**
     * Resumes after stop or pause: sets started and notifyEnabled, clears stopping and restarts
     * the timer and receiving side. If the worker thread is still alive it keeps looping, since
     * started is true again, and no new thread is made. Otherwise the old thread is joined and
     * dropped and a new one is started.
     */
    public void restart()
    {
        started = true; 
        notifyEnabled = true;
        UserDataStore userData = new UserDataStore();
        // requestNumber is reloaded here, though buildRequestPrefix sets it again for every
        // Request.
        requestNumber = userData.loadEntry(context, "requestnumber");
        stopping = false;
        
        if(waitTimer != null)
        waitTimer.start2();
        
        if(connection != null)
        connection.restart();
        
        if(thread != null)
        {
            if(thread.isAlive())
            {
                return;
            } 
            boolean deletedThread = false;
            
            while(!deletedThread)
            {
                try
                {
                    thread.join(50);
                    thread = null;
                    deletedThread = true;
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        startThread();
    }

    /**
     * Worker loop: every 50 ms, if ready and a request is pending, it runs one full exchange. It
     * builds and sends the signed request, authenticates, uploads payloads and downloads replies
     * for each command token in a fixed order, then sends "EoT", closes and posts the outcome to
     * the handler. It also fires the delayed update of timer slot 3, and the loop ends when
     * started is cleared.
     */
    @Override
    public void run()
    {
        running = true; 
        
        while(started)
        {
            // Boolean.valueOf only reboxes ready; the request runs when ready and pendingRequest
            // are both true.
            if(Boolean.valueOf(ready) && pendingRequest)
            {
                // Per-request results: ok gates each later step, success can be cleared by
                // server-side errors, and downloadOk ends up holding the result of the last
                // download that ran.
                ok = true;
                success = true;
                // pendingRequest is cleared at once, so it can be set again while this exchange
                // runs.
                pendingRequest = false;
                downloadOk = false;
                
                // Built before joining with the buffer; in Request mode this also picks the
                // request number.
                buildRequestPrefix(); 
                
                
                // busy covers the connect, send and upload phase; closeConnection waits up to 500
                // ms for it to clear.
                busy = true;
                
                clientBroken = false;
                errors = new String[0];
                
                // From here requestBuffer holds prefix plus tokens; the contains checks and the
                // completion trigger use this combined text, so prefix parts such as _login or
                // _defaultrequest are matched too.
                requestBuffer = String.valueOf(requestPrefix) + String.valueOf(requestBuffer);
                
                if(connectAndOpen() == true)
                {  
                    if(sendRequest(requestBuffer) == true)
                    {
                        // Slot 1 bounds the wait for the authentication reply.
                        waitTimer.setTimer(1, 3.5f);
                        
                        ok = authenticate();
                        DebugLog.logVerbose("->", authResult + "(AUTHRESULT)");
                      
                        // For a successful Request exchange, a number above
                        // StartScreen.lastRequestNumber becomes the new last number and the stored
                        // counter moves one past it. Example: a first try with stored 41 saves 42;
                        // a retry that sent 43 saves 44.
                        if(String.valueOf(authResult).equals("AUTHENTICATION_SUCCESS") && requestBuffer.contains("_defaultrequest")) 
                        {                             
                            if(Integer.valueOf(responseNumber).intValue() > StartScreen.lastRequestNumber) 
                            {
                                StartScreen.lastRequestNumber = Integer.valueOf(responseNumber);
                                UserDataStore userData = new UserDataStore();
                                String storedNumber = responseNumber;
                                         
                                if(defaultRetries < 1)
                                {
                                        storedNumber = userData.loadEntry(context, "requestnumber");
                                }  
                                        userData.saveEntry(context, "requestnumber", String.valueOf(Integer.valueOf(storedNumber) + 1)); 
                            }
                                // Any success resets the retry count, so the next build reads the
                                // stored counter again.
                                defaultRetries = 0;
                        } 
                        else if(String.valueOf(authResult).equals("AUTHENTICATION_FAILED") && requestBuffer.contains("_defaultrequest")) 
                        {   
                                // A rejection remembers the rejected number on the first retry and
                                // raises the retry count, so buildRequestPrefix signs the next
                                // attempt with a higher number.
                                if(defaultRetries < 1)
                                {  
                                        requestBase = Integer.valueOf(responseNumber);
                                }                                          
                                        defaultRetries++;
                        }
                        
                        // Uploads follow in this fixed order, each gated on ok; a failed write
                        // clears ok, which skips the remaining uploads and all downloads.
                        boolean finished = false;
                        
                        if(requestBuffer.contains("_updatestats"))
                        {
                            if(ok == true) 
                            {
                                try 
                                { 
                                    writeFloats(statValues); 
                                    finished = true;
                                }
                                catch(IOException ex)
                                { 
                                    ok = false;
                                    finished = false;
                                    DebugLog.logVerbose("Error ", "FAILED TO SEND STATS"); 
                                }
                            }
                        }
                        if(requestBuffer.contains("_updateitems"))
                        {
                            if(ok == true) 
                            {
                                try 
                                { 
                                    writeInts(inventory); 
                                    finished = true;
                                }
                                catch(IOException ex) 
                                { 
                                    ok = false; 
                                    DebugLog.logVerbose("Error ", "FAILED TO SEND INVENTORY (updateItems)"); 
                                }
                            }
                        }
                        if(requestBuffer.contains("_updateappearance"))
                        {
                            if(ok == true) 
                            { 
                                try 
                                {
                                    writeInts(appearance); 
                                    finished = true;
                                }
                                catch(IOException ex) 
                                { 
                                    ok = false;
                                    DebugLog.logVerbose("Error ", "FAILED TO SEND APPEARANCE"); 
                                }
                            }
                        }
                        if(requestBuffer.contains("_train"))
                        {
                            if(ok == true) 
                            {
                                try 
                                { 
                                    sendRequestObject(trainScores);
                                    finished = true;
                                }
                                catch(IOException ex)
                                { 
                                    ok = false;
                                    DebugLog.logVerbose("Error ", "FAILED TO SEND SCORE"); 
                                }
                            }
                        }
                        if(requestBuffer.contains("_movement"))
                        {
                            if(ok == true) 
                            {
                                if(sendHexesVisited(hexesVisited) == true)
                                    finished = true;
                                else
                                    ok = false;
                            }
                        }
                        if(requestBuffer.contains("_feed"))
                        {
                            if(ok == true)
                            {
                                for(int i = 0; i < feedItems.length; i++)
                                {
                                    DebugLog.logVerbose("", String.valueOf(feedItems[i]));
                                }
                                try
                                {
                                    writeInts(inventory);
                                    writeStrings(feedItems);
                                    finished = true;
                                }
                                catch(IOException ex)
                                {
                                    ok = false;
                                    DebugLog.logVerbose("Error ", "FAILED TO SEND INVENTORY or FoodFed (Feed)");
                                }
                            }
                        }
                        if(requestBuffer.contains("_updateitemnotes"))
                        {
                            if(ok == true) 
                            { 
                                try 
                                { 
                                    sendRequestObject(itemNotes);
                                    finished = true;
                                }
                                catch(IOException ex) 
                                { 
                                    ok = false; 
                                    DebugLog.logVerbose("Error ", "FAILED TO SEND ITEMNOTES"); 
                                }
                            }
                        }
                        if(requestBuffer.contains("_updatepagenames"))
                        {
                            if(ok == true) 
                            { 
                                try 
                                { 
                                    sendRequestObject(pageNames);
                                    finished = true;
                                }
                                catch(IOException ex)
                                { 
                                    ok = false; 
                                    DebugLog.logVerbose("Error ", "FAILED TO SEND PAGENAMES"); 
                                }
                            }
                        }
                        // The else pairs only with this purchase check, so finished ends true for
                        // every request except one whose purchase upload threw; the values set by
                        // the earlier upload blocks are overwritten.
                        if(requestBuffer.contains("_purchase") && ok)
                        {
                            try
                            {
                                writeStrings(purchases); 
                                finished = true;
                            }
                            catch(IOException ex)
                            { 
                                ok = false; 
                                DebugLog.logVerbose("Error ", "FAILED TO SEND PURCHASES"); 
                            }
                        }
                        else
                        {
                            finished = true;
                        }
                        // Sending is over, so closeConnection no longer needs to wait.
                        busy = false;
                        
                        // Downloads run in the order of these checks, which is the order the
                        // replies are read from the stream; each is gated on ok, so the first
                        // failure skips the rest, and each arms slot 1 with its own limit first.
                        if(finished)
                        {
                            if(requestBuffer.contains("_worldmap"))
                            {
                                if(ok)
                                {
                                    // The world map gets 15 on slot 1, shared by all of its
                                    // stages.
                                    waitTimer.setTimer(1, 15f);
                                    ok = downloadWorldMap();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - worldmap");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_position"))
                            {
                                if(ok)
                                {
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadPosition();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - position");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_movement"))
                            {
                                if(ok)
                                {
                                  waitTimer.setTimer(1, 6.0f);
                                  ok = downloadMovement();
                                  if(ok == true)
                                  {
                                      // movementPending is cleared only when the movement download
                                      // succeeds.
                                      movementPending = false;
                                  }
                                  if(ok == false)
                                  {
                                      DebugLog.logVerbose("Error ", "Download FAILED - movement");
                                  }
                                }
                            }
                            if(requestBuffer.contains("_foodmap"))
                            {
                                if(ok)
                                {
                                    waitTimer.setTimer(1, 13.0f);
                                    ok = downloadFoodMap();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - foodmap");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_npcmap"))
                            {
                                if(ok)
                                {
                                    waitTimer.setTimer(1, 13.0f);
                                    ok = downloadNpcMap();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - npcmap");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_dragonid"))
                            {
                                if(ok)
                                {   
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadDragonId();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - dragonid");
                                    }
                                }  
                            }
                            // Also matches _updatename, so the name is downloaded after a name
                            // update.
                            if(requestBuffer.contains("_name"))
                            {
                               if(ok)
                               {
                                   waitTimer.setTimer(1, 6.0f);
                                   ok = downloadName();
                                   if(ok == false)
                                   {
                                       DebugLog.logVerbose("Error ", "Download FAILED - name");
                                   }
                               } 
                            }
                            if(requestBuffer.contains("_maturity"))
                            {
                               if(ok)
                               {   
                                   waitTimer.setTimer(1, 6.0f);
                                   ok = downloadMaturity();
                                   if(ok == false)
                                   {
                                       DebugLog.logVerbose("Error ", "Download FAILED - maturity");
                                   }
                               }
                            }
                            if(requestBuffer.contains("_battleid"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadBattleId();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - battleid");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_level"))
                            {
                                if(ok)
                                {  
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadLevel();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - level");
                                    }
                                }
                            }
                            // Also matches the _exploreaction text of a movement request.
                            if(requestBuffer.contains("_exp"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadExp();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - exp");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_inventoryslots"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadInventorySlots();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - inventoryslots");
                                    }
                                }
                            }
                            // Also matches _updateitems, so the inventory is downloaded after an
                            // items upload.
                            if(requestBuffer.contains("_items"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 8.0f);
                                    ok = downloadItems();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - inventoryslots");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_resources"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadResources();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - resources");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_dragondata"))
                            {
                                if(ok)
                                {  
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadDragonData();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - dragondata");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_points"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadPoints();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - points");
                                    }
                                }
                            }
                            // Also matches _updatestats, so the stats are downloaded after a stats
                            // upload.
                            if(requestBuffer.contains("_stats"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadStats();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - stats");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_mood"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadMood();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - mood");
                                    }
                                } 
                            }
                            if(requestBuffer.contains("_scores"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadScores();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - scores");
                                    }
                                }
                            }
                            // Also matches _updatepagenames.
                            if(requestBuffer.contains("_pagenames"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 8.0f);
                                    ok = downloadPageNames();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - pagenames");
                                    }
                                }
                            }
                            // Also matches _updateitemnotes.
                            if(requestBuffer.contains("_itemnotes"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 11f);
                                    ok = downloadItemNotes();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - itemnotes");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_feed"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 8.0f);
                                    ok = downloadFeedResults();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - feedResults");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_activeeffects"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 11f);
                                    ok = downloadActiveEffects();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - activeeffects");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_gamemanual"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 13.0f);
                                    ok = downloadManual();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - game manual");
                                    }
                                }
                            }
                            // Also matches _updaterace.
                            if(requestBuffer.contains("_race"))
                            {
                               if(ok)
                                { 
                                    waitTimer.setTimer(1, 6f);
                                    ok = downloadRace();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - Race");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_payables"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadPayables();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - Payables");
                                    }
                                }
                            }
                            // Also matches _updateappearance.
                            if(requestBuffer.contains("_appearance"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6f);
                                    ok = downloadAppearance();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - Appearance");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_train"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6f);
                                    ok = downloadTrainResults();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - TrainResults");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_passcode"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6f);
                                    ok = downloadPassCode();
                                    // A passcode reply containing "ERROR" marks a server failure
                                    // even though the download succeeded.
                                    if(String.valueOf(passCodeResult).contains("ERROR"))
                                    {
                                        success = false;
                                    }
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - PassCode");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_register"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 8f);
                                    ok = downloadRegister();
                                    DebugLog.logVerbose("serverregistered:", registerResult);
                                    if(String.valueOf(registerResult).contains("ERROR"))
                                    {
                                        success = false;
                                    }
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - Register");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_halloffame")) 
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 10.0f);
                                    ok = downloadHallOfFame();
                                    if(String.valueOf(hallOfFameResult).contains("ERROR"))
                                    {
                                        success = false;
                                    }
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - Hall of Fame");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_servervalidation"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadServerValidation();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - Server Validation");
                                    }
                                }
                            }
                            // Also matches _updatechallengeable.
                            if(requestBuffer.contains("_challengeable"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadChallengeable();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - Challengeable");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_pvpmonitor"))
                            {
                                if(ok)
                                {
                                    waitTimer.setTimer(1, 6f);
                                    ok = downloadPvpStatus();
                                    // These checks run whether or not the download succeeded;
                                    // downloadPvpStatus clears pvpLog first, so a failed download
                                    // leaves nothing to match.
                                    if(String.valueOf(pvpLog).contains("_CHALLENGED"))
                                    {
                                        PvpNotifier.notifyChallenge(context, pvpLog);
                                    }
                                    if(String.valueOf(pvpLog).contains("_REPLENISHED"))
                                    {
                                        PvpNotifier.notifyPoints(context, pvpLog);
                                    }
                                    if(String.valueOf(pvpLog).contains("_PVPARENASTATUS"))
                                    {
                                        // A field that MessageParser reads after the
                                        // _PVPARENASTATUS marker is parsed as an int into
                                        // StartScreen.lastProgress.
                                        StartScreen.lastProgress = Integer.valueOf(MessageParser.getField(pvpLog, "_PVPARENASTATUS", 0));
                                    }
                                    if(String.valueOf(pvpLog).contains("_NEWLOGS"))
                                    {
                                        // _NEWLOGS announces a further compressed log reply, read
                                        // right away; the first cell of its first row becomes the
                                        // last seen game log id.
                                        if(downloadPvpLog())
                                        {
                                            StartScreen.lastGameLogId = Integer.valueOf(npcRows[0][0]);
                                        }
                                    }
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - pvp monitor");
                                    } 
                                }
                            }  
                            if(requestBuffer.contains("_pvpresponse")) 
                            {
                                 if(ok)
                                 { 
                                     waitTimer.setTimer(1, 6f);
                                     ok = downloadPvpResponse();
                                     if(ok == false)
                                     {
                                         DebugLog.logVerbose("Error ", "Download FAILED - pvp response result");
                                     }
                                 }                                  
                            }
                            if(requestBuffer.contains("_arena"))
                            {
                                if(ok)
                                {
                                    // Choice 1 waits for the challenge answer and notifies on
                                    // "opponentchallenged"; choice 2 reads the answer and, on
                                    // "accept", notifies and then downloads the battle data in the
                                    // same exchange.
                                    int choice = Integer.valueOf(MessageParser.getField(requestBuffer, "_arena", 2));
                                    if(choice == 1)
                                    {
                                        waitTimer.setTimer(1, 8.0f);
                                        ok = downloadArenaStatus();
                                        if(ok)
                                        {
                                            if(String.valueOf(challengeResult).equals("opponentchallenged"))
                                            {
                                                messageId++;
                                                // Each posted message takes the next messageId.
                                                Message message = handler.obtainMessage(messageId);
                                                Bundle bundle = new Bundle();
                                                // Intermediate notice marked with _ONGOING_response;
                                                // the request's final message is still posted after
                                                // the connection closes.
                                                bundle.putString("trigger", "_ONGOING_response" + requestBuffer);
                                                message.setData(bundle);
                                                message.what = 1;
                                                if(notifyEnabled)
                                                {
                                                    handler.sendMessage(message);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            DebugLog.logVerbose("Error ", "Download FAILED - ArenaPart1");
                                        }
                                    } 
                                    else if(choice == 2)
                                    {
                                        waitTimer.setTimer(1, 8.0f);
                                        ok = downloadArenaStatus();
                                        if(ok == false)
                                        {
                                            DebugLog.logVerbose("Error ", "Download FAILED - ArenaPart2");
                                        }
                                        else
                                        {
                                            if(String.valueOf(challengeResult).equals("accept"))
                                            {
                                                messageId++;
                                                // The message and bundle stay in arenaMessage and
                                                // arenaBundle until resetState clears them.
                                                arenaMessage = handler.obtainMessage(messageId);
                                                arenaBundle = new Bundle();
                                                arenaBundle.putString("trigger", "_ONGOING_response" + requestBuffer);
                                                arenaMessage.setData(arenaBundle);
                                                arenaMessage.what = 1;
                                                if(notifyEnabled)
                                                {
                                                    handler.sendMessage(arenaMessage);
                                                }
                                
                                                // The battle data gets a fresh limit of 15 on slot 1
                                                // after the accept answer.
                                                waitTimer.setTimer(1, 15f);
                                                ok = downloadBattleData();
                                                if(ok == false)
                                                {
                                                    DebugLog.logVerbose("Error ", "Download FAILED - ArenaPart3");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if(requestBuffer.contains("_downloadbattle"))
                            {
                                if(ok)
                                {  
                                    waitTimer.setTimer(1, 8.0f);
                                    // Cleared so the "ok" check below never sees an earlier
                                    // battle's reply.
                                    downloadBattleResult = "";
                                    ok = downloadBattleMessage();
                                    if(ok)
                                    {
                                        // Only a reply containing "ok" is followed by the battle
                                        // data.
                                        if(downloadBattleResult.contains("ok"))
                                        {
                                            waitTimer.setTimer(1, 15f);
                                            ok = downloadBattleData();
                                            if(ok == false)
                                            {
                                                DebugLog.logVerbose("Error ", "Download FAILED - BattleData");
                                            }
                                        }
                                    }
                                    else
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - BattleDataFirstMessage");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_statusmonitor"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6f);
                                    ok = downloadStatus();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - concedemonitor");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_battleturn"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 8.0f);
                                    ok = downloadBattleTurn();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - battleturn");
                                    }
                                }
                            }
                            if(requestBuffer.contains("_purchase"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 6.0f);
                                    ok = downloadPurchase();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - purchaseresults");
                                    }
                                }
                            }
                            // Matches _createdragon from createDragon.
                            if(requestBuffer.contains("_create"))
                            {
                                if(ok)
                                {  
                                    waitTimer.setTimer(1, 10f);
                                    ok = downloadCredentials();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - Create");
                                    }
                                }
                            }
                            // Matched through the Login prefix that buildRequestPrefix adds.
                            if(requestBuffer.contains("_login"))
                            {
                                if(ok)
                                {  
                                    waitTimer.setTimer(1, 8f);
                                    ok = downloadCredentials();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - Credentials");
                                    }
                                }
                            }
                            // Matches every _update... token, so one update-results reply follows
                            // all the other downloads of such a request.
                            if(requestBuffer.contains("_update"))
                            {
                                if(ok)
                                { 
                                    waitTimer.setTimer(1, 8.0f);
                                    ok = downloadUpdateResults();
                                    if(ok == false)
                                    {
                                        DebugLog.logVerbose("Error ", "Download FAILED - UpdateResults");
                                    }
                                }
                            }
                            // A server-reported error turns ok false; the completion message below
                            // is chosen from downloadOk and success.
                            if(success == false)
                            {
                                ok = false;
                            }
                        }
                        else
                        {
                            // Reached only when a purchase upload failed; nothing is downloaded.
                            DebugLog.logVerbose("Request ", "Failed... Trying again");
                        }
                    }
                    
                    // Sent whenever the connection was opened, even if the request itself could
                    // not be sent.
                    sendEndOfTurn("EoT");
                }
                else
                {
                    // No connection was made, so nothing was sent and only busy needs clearing.
                    busy = false;
                }
                closeConnection();
                
                messageId++;
                Message message = handler.obtainMessage(messageId);
                Bundle bundle = new Bundle();
                // Trigger text: the combined request on success. When no download succeeded it is
                // FAIL_authentication after a rejection, FAIL_client_broken when a wait read
                // nothing, otherwise FAIL_client; FAIL_server covers downloads that succeeded
                // while success was cleared. A request without any download keeps downloadOk false
                // and so reports a FAIL trigger.
                if(downloadOk && success)
                {
                    bundle.putString("trigger", String.valueOf(requestBuffer));
                    DebugLog.logVerbose("Download finished ", "Sending message to mainclass"); 
                }
                else
                {
                    if(!downloadOk)
                    {
                        if(String.valueOf(authResult).equals("AUTHENTICATION_FAILED"))
                        {
                            bundle.putString("trigger", "FAIL_authentication" + String.valueOf(requestBuffer));
                        }
                        else if(clientBroken)
                        {
                            bundle.putString("trigger", "FAIL_client_broken" + String.valueOf(requestBuffer));
                        }
                        else
                        {
                            bundle.putString("trigger", "FAIL_client" + String.valueOf(requestBuffer));
                        }
                    }
                    else if(success == true)
                    {
                        bundle.putString("trigger", "x");
                    }
                    else
                    {
                        bundle.putString("trigger", "FAIL_server" + String.valueOf(requestBuffer));
                    }
                }
                // Each "NOTALLOWED" entry in this request's update results prepends its index.
                // errors is cleared at the start of each request.
                for(int i = 0; i < errors.length; i++)
                {
                    // Example: errors {"OK", "NOTALLOWED", "OK", "NOTALLOWED"} turn trigger T into
                    // "NOTALLOWED:3NOTALLOWED:1T", since each match is prepended in index order.
                    if(String.valueOf(errors[i]).equals("NOTALLOWED"))
                    {
                        bundle.putString("trigger", "NOTALLOWED:" + String.valueOf(i) + bundle.getString("trigger"));
                    }
                }
                
                // cancelRequest lets run clear the stopping flag that ended this request, so the
                // next request is not cut short.
                if(cancelRequest)
                {
                    stopping = false;
                    cancelRequest = false;
                }
                
                message.setData(bundle);
                message.what = 1;    
                // With notifyEnabled false, as after shutdown, the outcome is built but not
                // posted.
                if(notifyEnabled)
                {
                    handler.sendMessage(message);
                }
            }
            // Timer slot 3 is the delayed update armed by setUpdateWithDelay.
            if(waitTimer.isExpired(3))
            {
                waitTimer.cancel(3);
                moodPending = false;
                if(updateFlag)
                {
                    requestUpdate();
                }
            }
            // Poll interval of the worker loop.
            SystemClock.sleep(50);
        }
        running = false;
    }
    
    public void appendPvpMonitor()
    {
        requestBuffer += "_pvpmonitor:";
    }
    
    /**
     * Sends a queued game-log chat message once and then clears it; without one it asks for the
     * game log from StartScreen.lastGameLogId.
     */
    public void appendPvpLogTurn()
    {
        if(!String.valueOf(pendingGameLog).equals(""))
        {
            appendPvpLogMessage(pendingGameLog);
            pendingGameLog = "";
        }
        else
        {
            requestBuffer += "_pvpmonitor:_gamelog:" + String.valueOf(StartScreen.lastGameLogId) + ":";
        }
    }
    
    /**
     * pvpResponse (1 unless changed) goes after the given result.
     */
    public void appendPvpResponse(String declineResult)
    {
        requestBuffer += "_pvpresponse:" + declineResult + ":" + String.valueOf(pvpResponse) + ":";
    }
    
    public void appendPageNames()
    {
        requestBuffer += "_pagenames:";
    }

    /**
     * The page number and code go in raw; run reads the passcode reply and treats "ERROR" in it as
     * a server failure.
     */
    public void appendPassCode(String pageNumber, String code)
    {
        requestBuffer += "_passcode:" + pageNumber + ":" + code + ":";
    }

    public void appendPayables()
    {
        requestBuffer += "_payables:";
    }

    public void appendPoints()
    {
        requestBuffer += "_points:";
    }
    
    /**
     * Sets moodPending directly: true blocks requestUpdate, false lets it queue again.
     */
    public void setResumed(boolean bool)
    {
        moodPending = bool;
    }
    
    /**
     * Timer with numbered slots: slot 1 is the download deadline, slot 3 the delayed update and
     * slot 5 the keep-alive ping interval.
     */
    GameTimer waitTimer;
    /**
     * Receives the what=1 messages with a "trigger" string that run posts.
     */
    Handler handler;
    /**
     * Socket of the current exchange; null between requests once closeConnection has succeeded.
     */
    Socket tcpSocket;
    ObjectOutputStream outputStream;
    private String server;
    /**
     * Passed to setSoTimeout as the socket read timeout in milliseconds; connectToHost uses its
     * own port number.
     */
    int serverPort;
    String[] feedItems;
    /**
     * Map width and height, used to size the map buffers and to wrap food-map coordinates.
     */
    int mapSize;
    String[] purchases;
    int[][] hexesVisited;
    int[][] battleData;
    /**
     * Both the upload source for _updateappearance and the download target of downloadAppearance.
     */
    int[][] appearance;
    int[] movementData;
    int[] exploreData;
    String[][] purchaseResults;
    String registerResult;
    String passCodeResult;
    String serverMessage;
    /**
     * Upload source for _updateitems and _feed, replaced by downloadItems.
     */
    int[][] inventory;
    int[] resources;
    int[] inventorySlots;
    String hallOfFameResult;
    String turnLog;
    String dragonIdStr;
    /**
     * Per-slot update statuses from downloadUpdateResults; replaced with an empty array at the
     * start of each request.
     */
    String[] errors;
    HashMap<String, float[]> effects;
    HashMap<String, int[]> foodMap;
    HashMap<String, int[]> npcMap;
    HashMap<String, int[]> trainResults;
    HashMap<String, String[]> playerDragonData;
    HashMap<String,String[]> effectStats;
    HashMap<String, String[]> manual;
    /**
     * 3x3 score strings: rows personal, national and world; columns value, holder and nation.
     */
    String[][] scores;
    String[][] npcRows;
    String[][] hallOfFame;
    /**
     * Two layers per cell, indexed [row][column][layer]; the two world map parts fill layer 0 and
     * layer 1.
     */
    byte[][][] mapData;
    /**
     * Walkable flag per cell, decoded from the run-length string.
     */
    boolean[][] mapWalkable;
    String[] feedResults;
    String pvpLog;
    String challengeResult;
    String downloadBattleResult;
    int battleId;
    int level;
    int maturity;
    int raceId;
    String playerName;
    boolean challengeable;
    boolean pvpChallenged;
    int challengeRank;
    float lightRadius;
    String loginResponse;
    String concedeResult;
    String statusResult;
    float[] pointValues;
    /**
     * One editor shared by all downloads; each download commits its own changes.
     */
    SharedPreferences.Editor prefsEditor;
    private String requestPrefix;
    SharedPreferences prefs;
    Context context;
    volatile String loginName;
    volatile String loginUser;
    Point foodPoint; 
    Point position;
    SimpleDateFormat dateFormat;
    /**
     * Stage flags of downloadWorldMap, compared through Boolean.equals.
     */
    Boolean part1Done;
    Boolean part2Done;
    byte[] mapPart1;
    byte[] mapPart2;
    
    /**
     * Result of the last download that ran; run uses it to choose the completion trigger.
     */
    Boolean downloadOk;
    
    /**
     * True while the worker loop should keep going.
     */
    volatile Boolean started;
    
    /**
     * Set by stop and stopAndWait to end waits and download loops early; cleared by restart or
     * after a cancelled request.
     */
    volatile boolean stopping;
    /**
     * While true, requestUpdate does nothing.
     */
    volatile Boolean moodPending;
    /**
     * Set by requestUpdate and consumed by run.
     */
    volatile Boolean pendingRequest;
    /**
     * Upload source for _updatestats and download target of downloadStats.
     */
    float[] statValues;
    /**
     * Whether the slot 3 expiry queues another request.
     */
    volatile Boolean updateFlag;
    /**
     * When set, run clears stopping after finishing the current request.
     */
    volatile Boolean cancelRequest;
    /**
     * True while stop or stopAndWait runs; makes connectAndOpen and sendRequest give up.
     */
    volatile boolean closing;
    /**
     * Set when a wait ended without reading an object; selects FAIL_client_broken.
     */
    volatile boolean clientBroken;
    String trainScores;
    
    /**
     * Count of consecutive rejected Request attempts; 0 after a success.
     */
    int defaultRetries;
    /**
     * Request number of the first rejected attempt; retries add defaultRetries to it.
     */
    int requestBase;
    float[] dragonStats;
    String battleDesc;
    int raceValue;
    Date lastUpdate;
    
    /**
     * 1 downloads both map layers plus walkable data; other values download only the walkable
     * data.
     */
    int worldMode;
    /**
     * Worker thread; null until restart starts one, and again once a finished thread has been
     * joined.
     */
    Thread thread;
    
    /**
     * Command tokens of the next request; after run prefixes it, the full request text.
     */
    String requestBuffer;
    volatile String requestType; // "Request", "Alpha", "Login" or "Dragon"; selects how buildRequestPrefix signs the request
    /**
     * True when no socket is open; cleared in connectToHost and set again by closeConnection.
     */
    volatile boolean connectionIdle;
    /**
     * Receiving side: holds the input stream, the read request and completion flags, and the last
     * received object.
     */
    TimerThread connection;
    float[] dragonValues;
    float[] moodValues;
    int[] expValues;
    /**
     * Upload text for _updateitemnotes, replaced by downloaded notes.
     */
    String itemNotes;
    /**
     * Upload text for _updatepagenames, replaced by downloaded names.
     */
    String pageNames;
    /**
     * Request number signed by buildRequestPrefix, as a decimal string.
     */
    String requestNumber;
    /**
     * Copy of requestNumber taken when the request is sent and used after authentication.
     */
    String responseNumber;
    /**
     * Chat text queued for the next appendPvpLogTurn.
     */
    String pendingGameLog;
    String declineText;
    int pvpResponse;
    Message arenaMessage;
    /**
     * Incremented for every handler message.
     */
    int messageId;
    Bundle arenaBundle;
    String macAddress;
    /**
     * When false, run builds completion messages but does not post them.
     */
    volatile Boolean notifyEnabled;
    /**
     * Set by markReady; run ignores pending requests until then.
     */
    volatile Boolean ready;
    /**
     * True while run's loop executes.
     */
    volatile Boolean running;
    /**
     * True from appendMovement until a movement download succeeds.
     */
    volatile boolean movementPending;
    /**
     * True during connect, send and upload.
     */
    volatile boolean busy;
    /**
     * Last authentication reply, or AUTHENTICATION_FAILTODOWNLOAD when none arrived.
     */
    String authResult;
    /**
     * Gate for each step of the current exchange.
     */
    Boolean ok;
    /**
     * Cleared when the server reports an error in an otherwise completed download.
     */
    Boolean success;
    
    /**
     * Sets every field to its initial value, opens the "StoredInfo" preferences and creates the
     * timer and the receiving side; no thread is started, and ready stays false until markReady.
     */
    public ServerThread(Context context, Handler handler)
    {
        super();
        
        running = false;
        thread = null;
        movementPending = false;
        started = false;
        notifyEnabled = false;
        ready = false;
        connectionIdle = true;
        ok = success = true;
        busy = false;
        foodPoint = new Point();
        position = new Point(0, 0);
        part1Done = false;
        part2Done = false;
        downloadOk = false;
        stopping = false;
        moodPending = false;
        pendingRequest = false;
        updateFlag = false;
        cancelRequest = false;
        closing = false;
        clientBroken = false;
        // Host name only; connectToHost resolves it on first use and caches the address.
        server = "gameserver.example";
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        feedResults = new String[3]; 
        purchaseResults = new String[1][2];
        requestType = "Request";
        requestPrefix = "";
        requestBuffer = "";
        trainScores = "";
        loginName = "";
        loginUser = "";
        mapSize = 600;
        defaultRetries = 0;
        requestBase = 0;
        raceValue = 0;
        worldMode = 0;
        serverPort = 9000;
        requestNumber = "0";
        responseNumber = "0";
        pendingGameLog = "";
        declineText = "decline";
        pvpResponse = 1;
        battleDesc = "";
        passCodeResult = "NONE";
        registerResult = "NONE";
        challengeResult = "No response from server?";
        concedeResult = "ERROR";
        statusResult = "ERROR";
        pvpLog = "ERROR";
        turnLog = "ERROR";
        raceId = 1;
        battleId = 0;
        movementData = new int[20];
        exploreData = new int[3];
        // Map buffers sized mapSize x mapSize, which is 360000 cells for 600.
        mapPart1 = new byte[mapSize * mapSize];
        mapPart2 = new byte[mapSize * mapSize];
        mapData = new byte[mapSize][mapSize][2];
        mapWalkable = new boolean[mapSize][mapSize];
        foodMap = new HashMap<String, int[]>();
        npcMap = new HashMap<String,int[]>();
        playerName = "NONE";
        loginResponse = "";
        authResult = "";
        level = 0;
        maturity = 0;
        challengeable = false;
        pvpChallenged = false;
        challengeRank = 0;
        lightRadius = (float) 2.0;
        expValues = new int[2];
        inventorySlots = new int[4];
        resources = new int[3];
        scores = new String[3][3];
        npcRows = new String[1][1];
        hallOfFameResult = "1";
        dragonIdStr = "ERROR";
        downloadBattleResult = "";
        statValues = new float[21];
        pointValues = new float[4];
        moodValues = new float[6];
        itemNotes = "";
        pageNames = "";
        effects = new HashMap<String, float[]>();
        manual = new HashMap<String, String[]>();
        playerDragonData = new HashMap<String,String[]>();
        effectStats = new HashMap<String,String[]>();
        serverMessage = "";
        // Twenty null entries until the first request replaces the array.
        errors = new String[20];
        inventory = new int[99][12];
        dragonStats = new float[4];
        arenaMessage = null;
        // The same starting value that resetState restores.
        messageId = 12;
        arenaBundle = null;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // Within this class the MAC address is read once and only logged.
        macAddress = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        
        DebugLog.logVerbose("MAC: ", String.valueOf(macAddress));
        
        this.context = context;
        this.handler = handler;
        
        // Private preferences file used by every preference read and write in this class.
        prefs = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        
        waitTimer = new GameTimer();
        
        connection = new TimerThread();
        
        // Clears the buffer and selects Request signing.
        setRequestType("Request"); 
        ready = false;
        running = false;
        DebugLog.logVerbose("ServerThread called", "true"); 
    }  
}
