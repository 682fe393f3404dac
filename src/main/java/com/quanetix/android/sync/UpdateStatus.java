/*
 * Relays download progress from UpdateService's worker threads to a bound client through a
 * Messenger. It also counts threads, to cap how many run at once and to tell when all are done.
 * The expected order is setThreadsLeftToComplete with the number of downloads first. Then each
 * download makes a registerThread call that returned true, followed by exactly one
 * unregisterThread. Progress and the end message go to whichever client setClient last stored.
 */
package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

//-------------------------------------------------------------------------------------------------------------------
//  CLASS UPDATESTATUS
//-------------------------------------------------------------------------------------------------------------------

public class UpdateStatus
{
    /**
     * Reports per-category download progress of UpdateService to one bound client and gates how
     * many download threads run at once. Download threads call in concurrently, so the methods
     * that touch shared state are synchronized.
     */
    private static final int MAX_THREADS = 2;

    private Messenger   client;
    private boolean     activityIsActive;
    /**
     * Downloads not yet finished. It is set once up front and lowered by each unregisterThread.
     */
    private int         threadsLeftToComplete;
    /**
     * Threads currently holding a slot. registerThread never raises it above MAX_THREADS.
     */
    private int         threadsRunning;


    //----------------------------------------------------
    //  INTERFACE COMMUNICATION
    //----------------------------------------------------

    public UpdateStatus()
    {
        client = null;
        activityIsActive = false;
        threadsLeftToComplete = 0;
        threadsRunning = 0;
    }

    //----------------------------------------------------

    public synchronized void setClient(Messenger _client)
    {
        // Replacing the client redirects all later messages, and null drops them until a new
        // client is set.
        client = _client;
    }

    //----------------------------------------------------

    public synchronized void removeClient()
    {
        // Message code 2 tells the client the update has ended.
        sendMessageToClient( Message.obtain(null, UpdateService.MSG_UNREGISTER_CLIENT, 0, 0) );
    }

    //----------------------------------------------------

    public synchronized void setActivityIsActive(boolean _activityIsActive)
    {
        activityIsActive = _activityIsActive;
    }

    //----------------------------------------------------

    public synchronized boolean getActivityIsActive()
    {
        return activityIsActive;
    }

    //----------------------------------------------------

    public synchronized void setThreadsLeftToComplete(int _threadsLeftToComplete)
    {
        threadsLeftToComplete = _threadsLeftToComplete;
    }

    //----------------------------------------------------

    /**
     * Returns true and counts the thread in when fewer than MAX_THREADS are running; the caller
     * retries later on false.
     */
    public synchronized boolean registerThread()
    {
        // With MAX_THREADS at 2, a third caller gets false while two are running and must ask
        // again after one unregisters.
        if (threadsRunning >= MAX_THREADS)
            return false;
        threadsRunning++;
        return true;
    }

    //----------------------------------------------------

    public synchronized void unregisterThread()
    {
        // Both counters drop together, so a thread should call this once, and only after
        // registerThread returned true; otherwise threadsRunning can fall below zero.
        threadsRunning--;
        threadsLeftToComplete--;
    }

    //----------------------------------------------------

    /**
     * True when no registered thread is still running and none is left to start, which includes
     * the case where nothing was registered at all.
     */
    public synchronized boolean getAllThreadsDone()
    {
        // Example: after setThreadsLeftToComplete(3), this stays false until three threads have
        // unregistered. Called before setThreadsLeftToComplete, it is already true.
        return threadsRunning <= 0 && threadsLeftToComplete <= 0;
    }

    //----------------------------------------------------

    public synchronized void setProg(int catCode, int percent)
    {
        // Code 3 carries the percent in arg1 and the category code in the Bundle.
        Message msg = Message.obtain(null, UpdateService.MSG_SET_PROGRESS, percent, 0);
        // The category code travels in the Bundle under the enum constant's name, so the client
        // reads it with that same key.
        Bundle bundle = new Bundle();
        bundle.putInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name(), catCode);
        msg.setData(bundle);

        sendMessageToClient(msg);
    }

    //----------------------------------------------------

    private void sendMessageToClient(Message msg)
    {
        // Without a client, messages are dropped. This runs under the caller's lock, since only
        // synchronized methods call it.
        if (client == null)
            return;
        try
        {
            client.send(msg);
        }
        catch (RemoteException rException)
        {
            // After a failed send the client is dropped, so later messages are skipped until
            // setClient is called again.
            client = null;
        }
    }
}
