/*
 * Client side of the UpdateService binding: once bound, it registers a view's Messenger as the
 * reply target and hands over the values the service needs to start its update. The constructor
 * values are sent as string extras keyed by BundleValues names, and the service reads them back
 * with the same keys. After connecting, it also reports whether the activity is active, and
 * setActivityIsActive can send that state again later; disconnection sends an unregister message.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quanetix.android.MainActivity;

public class UpdateServiceConnection implements ServiceConnection
{
    /**
     * Null until onServiceConnected; setActivityIsActive checks it before sending anything.
     */
    private Messenger   messengerToService  = null;
    /**
     * Becomes replyTo, so updates from the service go to the view's handler, not to this object.
     */
    private Messenger   messengerToView     = null;
    private String      custKey             = null;
    private String      creatorId           = null;
    private String      dataDir             = null;
    private String      baseUrl             = null;

    /**
     * The constants are used through name() as bundle keys, so renaming one changes the key for
     * sender and receiver at once.
     */
    public static enum BundleValues {
        NULL,
        CUSTOMER_KEY,
        CREATOR_ID,
        DATA_DIR,
        BASE_URL,
        UPDATE_DECKS,
        CAT_CODE_BACK;
    }
    
    //------------------------------------------------------------------------------------------------------

    public UpdateServiceConnection
    (
        Messenger   messengerToView,
        String      _customerKey,
        String      _creatorId,
        String      _dataDir,
        String      _baseUrl
    )
    {
        this.messengerToView    = messengerToView;
        this.custKey            = _customerKey;
        this.creatorId          = _creatorId;
        this.dataDir            = _dataDir;
        this.baseUrl            = _baseUrl;
    }
    
    //------------------------------------------------------------------------------------------------------

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) 
    {
        // This is called when the connection with the service has been
        // established; wrap the binder in a Messenger to talk to the service.
        messengerToService = new Messenger(service);

        try
        {
            Message msg = Message.obtain(null, UpdateService.MSG_REGISTER_CLIENT);
            
            //  PUT DATA NECESSARY TO START THREAD IN BUNDLE
            Bundle bundle = new Bundle();
            // No UPDATE_DECKS entry is added, so UpdateService takes its full-update path for
            // registrations sent from here.
            bundle.putString(BundleValues.CUSTOMER_KEY.name(), custKey);
            bundle.putString(BundleValues.CREATOR_ID.name(), creatorId);
            bundle.putString(BundleValues.DATA_DIR.name(), dataDir);
            bundle.putString(BundleValues.BASE_URL.name(), baseUrl);
            
            //  PUT BUNDLE IN MESSAGE
            msg.setData(bundle);
            
            msg.replyTo = messengerToView;
            
            messengerToService.send(msg);
            
            // Sent right after registering, so the service gets the activity's current state from
            // the static MainActivity flag.
            setActivityIsActive( MainActivity.activityIsActive );
        }
        catch (RemoteException rException) { }
    }
    
    //------------------------------------------------------------------------------------------------------

    @Override
    public void onServiceDisconnected(ComponentName className) 
    {
        try 
        {
            Message msg = Message.obtain(null, UpdateService.MSG_UNREGISTER_CLIENT);
            // If the service cannot be reached, the exception is only printed.
            messengerToService.send(msg);
        } 
        catch (RemoteException rException)
        {
            rException.printStackTrace();
        }
    }
    
    //------------------------------------------------------------------------------------------------------

    public void setActivityIsActive( boolean activityIsActive )
    {
        if ( messengerToService != null )
        {
            try 
            {
                Message msg = Message.obtain(null, UpdateService.MSG_ACTIVITY_IS_ACTIVE);
                // true is sent as 1 and false as 0, which matches the service's arg1 == 1 test.
                msg.arg1 = activityIsActive ? 1 : 0; 
                messengerToService.send(msg);
            } 
            catch (RemoteException rException)
            {
                rException.printStackTrace();
            }
        }
    }
    
    //------------------------------------------------------------------------------------------------------
}
