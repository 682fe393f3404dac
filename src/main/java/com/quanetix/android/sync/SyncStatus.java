/*
 * Holds the progress state of a sync run (phase count, current phase, display text and progress
 * within the phase) and forwards each change to a client Messenger as a Message whose what code
 * comes from SyncService. Every setter updates its field first and then sends, so the fields keep
 * the latest values even while no client is attached, and setClient replays them all to a newly
 * attached client. The cancel flag is stored locally and read through getCancelRequested, and
 * removeClient also uses it to choose a default result.
 */
package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

//-------------------------------------------------------------------------------------------------------------------
//  CLASS SYNCSTATUS
//-------------------------------------------------------------------------------------------------------------------

public class SyncStatus
{
    /**
     * Set by setCancelRequested and never cleared by this class; removeClient uses it to pick a
     * default result.
     */
    private boolean     cancelRequested;
    /**
     * Target of every outgoing message; null until setClient, and set back to null when a send
     * fails.
     */
    private Messenger   client;
    private int         numPhases;
    private int         curPhase;
    private String      text;
    private int         curProg;
    private int         curProgMax;

    
    //----------------------------------------------------
    //  INTERFACE COMMUNICATION
    //----------------------------------------------------
    
    public SyncStatus()
    {
        cancelRequested = false;
        client = null;
        // These defaults (one phase, phase 0, progress 0 of 1) are what a client receives if
        // setClient runs before any setter.
        numPhases = 1;
        curPhase = 0;
        curProg = 0;
        curProgMax = 1;
        text = null;
    }

    //----------------------------------------------------
    
    public void setClient(Messenger _client)
    {
        client = _client;
        
        // Replays the stored state through the normal setters so the new client starts in step; a
        // null text is sent as an empty string.
        setNumPhases(numPhases);
        setCurPhase(curPhase);
        setText( (text == null) ? "" : text );
        setProg(curProg, curProgMax);
    }
    
    //----------------------------------------------------
    
    public void removeClient()
    {
        removeClient(null);
    }
    
    //----------------------------------------------------
    
    public void removeClient(SyncService.SyncResult result)
    {
        // An explicit result takes precedence; with none given and a cancel pending, the client is
        // told set_request_cancel.
        if ( (cancelRequested) && (result == null) )
            result = SyncService.SyncResult.set_request_cancel;
        
        // The result travels as its enum ordinal in arg1, with 0 when there is none, so the
        // receiver must map ordinals back using the same enum order; 0 is also the first
        // constant's ordinal.
        int resultInt = (result == null) ? 0 : result.ordinal();
        sendMessageToClient( Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT, resultInt, 0) );
    }
    
    //----------------------------------------------------
    
    public void setNumPhases(int _numPhases)
    {
        numPhases = _numPhases;
        sendMessageToClient( Message.obtain(null, SyncService.MSG_SET_NUM_PHASES, numPhases, 0) );
    }
    
    //----------------------------------------------------
    
    public void advancePhase()
    {
        // The message carries no number, so the client has to advance its own counter in step with
        // this one.
        curPhase += 1;
        sendMessageToClient( Message.obtain(null, SyncService.MSG_ADVANCE_PHASE, 0, 0) );
    }
    
    //----------------------------------------------------
    
    public void setCurPhase(int _curPhase)
    {
        curPhase = _curPhase;
        sendMessageToClient( Message.obtain(null, SyncService.MSG_SET_PHASE, curPhase, 0) );
    }
    
    //----------------------------------------------------
    
    public void setText(String _text)
    {
        text = _text;
        
        Message msg = Message.obtain(null, SyncService.MSG_SET_SYNC_TEXT, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name(), text);
        msg.setData(bundle);
        
        sendMessageToClient(msg);
    }
    
    //----------------------------------------------------
    
    public void setProg(int _curProg, int _curProgMax)
    {
        curProg = _curProg;
        curProgMax = _curProgMax;
        
        // Both values go in the two int arguments, for example 3 of 10 gives arg1 = 3 and arg2 =
        // 10.
        sendMessageToClient( Message.obtain(null, SyncService.MSG_SET_PROGRESS_IN_PHASE, curProg, curProgMax) );
    }
    
    //----------------------------------------------------
    
    public void setCancelRequested()
    {
        cancelRequested = true;
    }
    
    //----------------------------------------------------
    
    public boolean getCancelRequested()
    {
        return cancelRequested;
    }
    
    //----------------------------------------------------
    
    private void sendMessageToClient(Message msg)
    {
        try
        {
            // With no client, send throws NullPointerException and the message is dropped; a
            // RemoteException means the client can no longer be reached, so the reference is
            // cleared and later updates are only stored until setClient is called again.
            client.send(msg);
        }
        catch (NullPointerException | RemoteException rException)
        {
            client = null;
        }
    }
    
    //----------------------------------------------------
    
    public void reportError(String message, boolean webError)
    {
        
    }
}
