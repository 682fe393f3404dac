/*
 * Bound service that runs a database sync on a background thread and lets clients follow it
 * through Messengers. A client binds, gets mMessenger's binder from onBind, and sends
 * MSG_REGISTER_CLIENT with its reply Messenger and a bundle of connection values. The first
 * registration stores those values and starts either a deck update or a full update, while later
 * ones only hand the new reply Messenger to updateStatus. Both workers build a SQLiteDB from the
 * shared fields and call syncSQLiteDBs, then post to a handler on the incoming handler's thread,
 * which clears threadStarted and detaches the client; the full update also shows a done
 * notification and stops the service. When a stored property asks for it, onCreate moves the
 * service to the foreground.
 */
package com.quanetix.android.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

//-------------------------------------------------------------------------------------------------------------------
//  SERVICE UPDATESERVICE
//-------------------------------------------------------------------------------------------------------------------

public class UpdateService extends Service
{
    public static final String  BASE_URL_APPEND                 = "cogniq";
    public static final String  BASE_URL_DB_APPEND              = "syncdb";
    public static final String  BASE_URL_USERPASS_LOGIN_APPEND  = "login/ub?";
    
    /**
     * what codes that clients send in; the handler acts on register, unregister and activity-state
     * messages, and passes any other code to Handler's default handling.
     */
    public  static final int MSG_REGISTER_CLIENT        = 1;
    public  static final int MSG_UNREGISTER_CLIENT      = 2;
    public  static final int MSG_SET_PROGRESS           = 3;
    public  static final int MSG_ACTIVITY_IS_ACTIVE     = 4;
    public  static final int MSG_FAIL                   = 5;
    
    /**
     * Used both by the foreground notification and by the done notification.
     */
    public  static final int NOTIFICATION_ID            = 13;
    
    /**
     * Shared between the handler and the full-update thread: clients attach to it, and the worker
     * polls it for completion.
     */
    private UpdateStatus        updateStatus        = new UpdateStatus();
    /**
     * Prevents a second worker from starting; it is set before a thread starts and cleared only
     * from a post-thread callback.
     */
    private boolean             threadStarted       = false;
    private String              baseUrl             = null;
    private String              customerKey         = null;
    private String              bundleProfileString = null;
    private String              dataDir             = null;
    private String              creatorId           = null;
    private boolean             isTabletMode        = false;

    //-------------------------------------------------------------------------------------------------------------------
    
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    
    //-------------------------------------------------------------------------------------------------------------------
    //  STANDARD FUNCTIONS
    //-------------------------------------------------------------------------------------------------------------------
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        PropsLoader properties = PropsLoader.getProperties(this);
        
        // The value must be exactly the string true; a missing property falls back to false.
        String startInForegroundProp = properties.getProperty( PropsLoader.Property.start_update_in_foreground, "false" );
        if ( startInForegroundProp.equals("true") )
        {
            //  if this flag has been set, remove it now
            //  for next application start
            properties.remove( PropsLoader.Property.start_update_in_foreground );
            properties.save(this);
            
            //  create notification and move service to foreground
            Notification notification = UBActivity.createNotif(this, R.drawable.img_notification_sync, getString(R.string.app_name) + " " + getString(R.string.update),
                    getString(R.string.app_name) + " " + getString(R.string.updating), UBActivity.IntentExtraField.sync_notification.name(), true);
            // Keeps the service running at foreground priority, with the notification shown under
            // NOTIFICATION_ID.
            startForeground(NOTIFICATION_ID, notification);
        }
    }
    
    //============================================================================================================

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i("jjj", "onBind");
        // Every bind returns the same Messenger, so all clients talk to one IncomingHandler.
        return mMessenger.getBinder();
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    //  HANDLER FOR INCOMING MESSAGES FROM CLIENTS
    //-------------------------------------------------------------------------------------------------------------------

    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.i("jjj", "msg.what: " + msg.what);
            
            switch (msg.what)
            {
                case MSG_REGISTER_CLIENT:
                    Log.i("jjj", "UpdateService MSG_REGISTER_CLIENT");
                    // The reply Messenger is attached on every registration, including while a
                    // worker runs, so a client that reconnects receives progress from the running
                    // thread.
                    updateStatus.setClient(msg.replyTo);
                    
                    //  GET THE BUNDLED DATA FROM THE MESSAGE
                    Bundle bundle = msg.getData();
                    
                    //  IF WE HAVEN'T STARTED THREAD, GET BUNDLED DATA AND START
                    //  THREAD, ELSE IGNORE (WE KEEP UPDATE THREAD CONNECTED TO
                    //  INSTANCE OF UPDATE ACTIVITY).
                    if( !threadStarted )
                    {
                        //  SET FIELDS FROM BUNDLE DATA
                        customerKey         = bundle.getString( UpdateServiceConnection.BundleValues.CUSTOMER_KEY.name() );
                        // Any key missing from the bundle leaves its field null; getData returns
                        // an empty Bundle when the message carried none.
                        creatorId           = bundle.getString( UpdateServiceConnection.BundleValues.CREATOR_ID.name() );
                        dataDir             = bundle.getString( UpdateServiceConnection.BundleValues.DATA_DIR.name() );
                        baseUrl             = bundle.getString( UpdateServiceConnection.BundleValues.BASE_URL.name() );
                        // Set on the handler thread before either worker exists, so a register
                        // message handled in the meantime skips this block.
                        threadStarted = true;

                        //  START NEW THREAD
                        if ( bundle.getString( UpdateServiceConnection.BundleValues.UPDATE_DECKS.name() ) != null )
                        {
                            // Only the presence of an UPDATE_DECKS string matters, not its value;
                            // the deck path does not pass updateStatus to SQLiteDB and leaves the
                            // service running after it ends.
                            Log.i("jjj", "updating decks: " + baseUrl);
                            // This Handler is built on the incoming handler's thread, so its
                            // callback runs there after the worker posts, not on the worker
                            // thread.
                            startDeckUpdateThread( new Handler(new Handler.Callback()
                            {
                                @Override
                                public boolean handleMessage(Message msg)
                                {
                                    // Clearing the flag lets the next registration start a fresh
                                    // update.
                                    threadStarted = false;
                                    updateStatus.removeClient();
                                    
                                    // Returning false lets the Handler's own handleMessage run as
                                    // well.
                                    return false;
                                }
                            }) );
                        }
                        else
                        {
                            startUpdateThread( new Handler(new Handler.Callback()
                            {
                                @Override
                                public boolean handleMessage(Message msg)
                                {
                                    // Ends the service's started state after the full update;
                                    // clients that are still bound keep it alive until they
                                    // unbind.
                                    UpdateService.this.stopSelf();
                                    threadStarted = false;
                                    updateStatus.removeClient();
                                    
                                    return false;
                                }
                            }) );
                        }
                    }
                break;
    
                case MSG_UNREGISTER_CLIENT:
                    // Detaches the client from updateStatus without touching the worker, which
                    // keeps running.
                    updateStatus.removeClient();
                break;
                
                case MSG_ACTIVITY_IS_ACTIVE:
                    // Only arg1 == 1 means active; any other value, including the default 0, means
                    // inactive.
                    boolean activityIsActive = ( (msg.arg1 == 1) ) ? true : false;
                    updateStatus.setActivityIsActive(activityIsActive);
                break;
    
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    //  FINISH NOTIFICATION
    //-------------------------------------------------------------------------------------------------------------------
    
    private void doneNotification()
    {
        // Called from the full-update worker thread once updateStatus reports that all threads are
        // done.
        UBActivity.sendNotif(this, NOTIFICATION_ID, R.drawable.img_notification_done_syncing, getString(R.string.app_name) + " " + getString(R.string.update),
                getString(R.string.app_name) + " " + getString(R.string.is_done_updating), UBActivity.IntentExtraField.sync_notification.name(), true);
    }
    
    //----------------------------------------------------
    
    private void startDeckUpdateThread(final Handler postThreadHandler)
    {
        // Captured so that the anonymous Runnable can pass the service to SQLiteDB.
        final UpdateService     service = this;
        
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                // Receives null in the position where the full update passes updateStatus.
                SQLiteDB sqliteDb = new SQLiteDB(baseUrl, dataDir, customerKey, creatorId, service, null);
                sqliteDb.syncSQLiteDBs();
                
                // The null check lets a caller start the worker without a completion callback; the
                // empty Message only signals that the work is finished.
                if ( postThreadHandler != null )
                    postThreadHandler.sendMessage( new Message() );
            }
        }).start();
    }

    //----------------------------------------------------
    //  START UPDATE THREAD
    //----------------------------------------------------
    
    private void startUpdateThread(final Handler postThreadHandler)
    {
        SyncNotes.getSyncNotes(this);
        final UpdateService     service = this;
        
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                Log.i("jjj", "update service thread started");
                Log.i("jjj", " baseUrl: " + baseUrl);
                Log.i("jjj", " dataDir: " + dataDir);
                Log.i("jjj", " creatorId: " + creatorId);

                SQLiteDB sqliteDb = new SQLiteDB(baseUrl, dataDir, customerKey, creatorId, service, updateStatus);
                // After syncSQLiteDBs returns, the worker still waits until updateStatus reports
                // that all threads are done.
                sqliteDb.syncSQLiteDBs();
                
                // Polls every 100 ms; an interrupt is only printed and polling continues, so the
                // loop ends only when getAllThreadsDone returns true.
                do
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException interruptedException)
                    {
                        interruptedException.printStackTrace();
                    }
                }
                while ( !updateStatus.getAllThreadsDone() );
                
                // The done notification is sent before the callback, so it appears even though the
                // callback then stops the service.
                doneNotification();
                if ( postThreadHandler != null )
                    postThreadHandler.sendMessage( new Message() );
            }
        }).start();
    }
    
    //-------------------------------------------------------------------------------------------------------------------
}
