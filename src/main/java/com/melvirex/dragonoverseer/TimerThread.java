/*
 * Runs a background loop that, every 30 ms while active, makes one readObject call on inputStream
 * whenever readRequested is set. The result goes into receivedObject, and readComplete is set on
 * success. readRequested is cleared after each attempt, so a cleared readRequested with
 * readComplete still false means the read failed. resume and restart start a worker thread; pause,
 * stopTimer and halt clear active, so the loop exits after its current pass.
 */
package com.melvirex.dragonoverseer;

import android.os.SystemClock;

import java.io.ObjectInputStream;
import java.net.SocketTimeoutException;

/*
Background worker that reads an object from the input stream whenever a read is requested.
*/
public class TimerThread implements Runnable{
    ObjectInputStream inputStream;
    Object receivedObject;
    volatile Boolean running,active;
    Thread worker;
    /**
     * Reset to -1 and false by the constructor and by clearState.
     */
    long[] timestamps;
    boolean[] flags;
    /**
     * Shared between the worker and calling threads; readComplete is true only after a read
     * attempt succeeded.
     */
    volatile boolean readRequested,readComplete;
    public TimerThread(){
        running = false;
        worker = null;
        active = false;
        timestamps = new long[30];
        flags = new boolean[30];
        readRequested = false;
        readComplete = false;
        for(int i = 0; i < timestamps.length; i++){
            timestamps[i] = -1;
            flags[i] = false;
        }

        DebugLog.logVerbose("Timer constructor called","true");

    }

    /**
     * active is set before the thread starts, so the loop condition holds on its first check.
     */
    private void spawnThread(){
        active = true;
        worker = new Thread(this);
        worker.start();

    }
    /**
     * Waits at most 50 ms. A worker still blocked in readObject stays alive and stays referenced,
     * so restart can reuse it. An interrupt repeats the wait.
     */
    public void stopAndJoin(){
        boolean retry = false;
        while(!retry){
            try {
                if(worker != null){
                    worker.join(50);
                    if(!worker.isAlive()) worker = null;
                }
                clearState();
                retry = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void pause(){
        // Only clears active; the worker exits after its current sleep and any read already in
        // progress.
        active = false;

    }
    public void stopTimer(){
        readRequested = false;
        readComplete = false;
        active = false;
        // Flags are cleared before joining, so a read the worker has not yet started is dropped.
        stopAndJoin();
    }
    public void onStopped(){
        // hook called from halt()
    }

    /**
     * Also clears active, so calling this stops the loop after its current pass.
     */
    public void clearState(){
        active = false;
        for(int i = 0; i < timestamps.length; i++){
            timestamps[i] = -1;
            flags[i] = false;

        }
        readRequested = false;
        readComplete = false;

    }

    public void restart(){
        boolean retry = false;
        // Flags are cleared first, so a request made before the restart is never served.
        readRequested = false;
        readComplete = false;
        if(worker != null){
            // a worker that stopAndJoin kept (still in its read) is reused, not doubled
            if(worker.isAlive()) { active = true; return; }
            while(!retry){
                try {
                    worker.join(50);
                    // The old worker is dropped after one 50 ms wait; it has already left its
                    // loop, because isAlive was false.
                    worker = null;
                    retry = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        spawnThread();
    }

    public void resume(){
        DebugLog.logVerbose("Timer","start called");

        // A new thread starts only when none is alive; a live worker just has active set again.
        if(worker == null || !worker.isAlive()) {
            spawnThread();
        } else if(!active) {
            active = true;
        }
    }

    public void joinWorker(){
        boolean retry = false;
        while(!retry){
            try {
                if(worker != null) {
                    worker.join(50);
                    if(!worker.isAlive()) worker = null;
                }
                retry = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The order is: stop the loop, run the hook, drop pending flags, then wait up to 50 ms for the
     * worker.
     */
    public void halt(){
        active = false;
        onStopped();
        readRequested = false;
        readComplete = false;
        joinWorker();
    }
    @Override
    public void run() {
        running = true;
        while (active) {
            // active is checked only between passes, so a stop takes effect after the current
            // sleep and read.
            SystemClock.sleep(30);

            if(readRequested){
                readComplete = false;
                try {
                    // With no stream set, the request is still marked complete and receivedObject
                    // keeps its previous value.
                    if(inputStream != null) {
                        receivedObject = new Object();
                        receivedObject = (Object) inputStream.readObject();
                    }
                    readComplete = true;
                } catch (SocketTimeoutException e) {
                    DebugLog.logVerbose("Reading Timeout ", "Reading passed SO Timeout");
                } catch (Exception e) {
                }
                readRequested = false;
            }

        }
        running = false;
    }
}
