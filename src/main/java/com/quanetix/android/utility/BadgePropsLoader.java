/*
 * Keeps per-key badge states in a properties file in the app's data directory and applies them to
 * TextViews. Each getProperties call builds a new instance that loads the file, or creates an
 * empty file when none exists, so callers see what is on disk. setBadgeStatus and removeProperty
 * write the whole table back after each change. Card badges are keyed by the card id as text and
 * hold a Status name; the other two apply methods show a badge from a value passed in, without
 * reading the table.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quanetix.android.UBActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class BadgePropsLoader extends Properties
{
    private static final String         TAG                         = "BADGE_PROPS";
    public  static final String         PROPS_FILE_NAME             = "badge.properties";
    /**
     * Replaced on every getProperties call and set to null by resetInstance.
     */
    private static BadgePropsLoader     instance                    = null;
    
    /**
     * True only when the constructor had to create the file, so callers can tell a first run from
     * a reload.
     */
    private boolean                     wasJustInitiated            = false;
    
    public static enum Status
    {
        /**
         * Stored in the file as these exact names, which getBadgeStatus parses back by string.
         */
        NEW,
        UPDATED,
        NONE
    }
    
    private BadgePropsLoader(Context context)
    {
        try
        {
            FileInputStream propsFile;
            
            String dataDir = UBActivity.getDataDir(context);

            // The data directory and the file name are joined with no separator in between, so the
            // path relies on the value from UBActivity.getDataDir ending in one.
            File f_props = new File(dataDir + PROPS_FILE_NAME);
            
            //  IF FILE EXISTS, LOAD PROPS FROM FILE
            if ( f_props.exists() )
            {
                wasJustInitiated = false;
                propsFile = new FileInputStream(dataDir + PROPS_FILE_NAME);
                DataInputStream in = new DataInputStream(propsFile);
                // load reads the stream as ISO 8859-1 text in properties-file syntax.
                load(in);
                in.close();
            }
            //  ELSE CREATE EMPTY PROPS FILE
            else
            {
                wasJustInitiated = true;
                // Writing the empty table creates the file, so the next construction takes the
                // load branch.
                save(context);
            }
        }
        catch (IOException e)
        {
            // On an IOException the instance keeps whatever was loaded before the failure.
            Log.e(TAG, e.getMessage());
        }
    }
    
    public static BadgePropsLoader getProperties(Context context)
    {
        //  ALWAYS RELOAD FROM FILE
        instance = new BadgePropsLoader(context);
        
        return instance;
    }
    
    //------------------------------------------------------------------------------------------
    
    public boolean getWasJustInitiated()
    {
        return wasJustInitiated;
    }
    
    //------------------------------------------------------------------------------------------------
    
    public void setBadgeStatus(String key, BadgePropsLoader.Status status, Context context)
    {
        // The in-memory table changes first, then save rewrites the whole file, so each call is
        // one full write.
        setProperty(key, status.name());
        save(context);
    }
    
    //------------------------------------------------------------------------------------------------
    
    public BadgePropsLoader.Status getBadgeStatus(String key, Context context)
    {
        // A missing key and any unrecognised stored text both map to NONE.
        if (containsKey(key))
        {
            String statusString = getProperty(key);
            
            switch (statusString)
            {
                case "NEW":
                    return Status.NEW;
                    
                case "UPDATED":
                    return Status.UPDATED;

                default:
                    return Status.NONE;
            }
        }
        else
            return Status.NONE;
    }

    //------------------------------------------------------------------------------------------
    
    public void save(Context context)
    {
        try
        {

            String fileName = UBActivity.getDataDir(context) + PROPS_FILE_NAME;
            File f_file = new File(fileName);

            // CREATE FILE IF IT DOESN'T EXIST
            if ( !f_file.exists() )
                f_file.createNewFile();

            // CHECK IF FILE EXISTS
            if ( f_file.exists() )
            {
                // Opening the stream truncates the file, and store then writes every entry after
                // an empty comment.
                FileOutputStream out = new FileOutputStream(fileName);
                
                //---------------------------------
                
                store(out,"");
                out.flush();
                out.close();
            }
        } 
        catch (IOException e)
        {
            Log.e(TAG, e.toString());
            Log.e(TAG, "could not save Properties file [" + PROPS_FILE_NAME + "]");
        }
    }

    //------------------------------------------------------------------------------------------
    
    public void deletePropertiesFile(Context context)
    {
        String fileName = UBActivity.getDataDir(context) + PROPS_FILE_NAME;
        File f_file = new File(fileName);

        // Only the file is removed; this instance keeps its entries in memory, and a later save
        // writes them back.
        if ( f_file.exists() )
            f_file.delete();
    }

    //------------------------------------------------------------------------------------------

    public void removeProperty(String key, Context context)
    {
        remove(key);
        save(context);
    }

    //------------------------------------------------------------------------------------------
    
    public static void resetInstance()
    {
        Log.i(TAG, "resetting instance");
        instance = null;
    }
    
    //------------------------------------------------------------------------------------------------
    
    public void applyBadge(TextView textView, int cardId, Context context)
    {
        // The card id becomes the key in decimal, so card 42 is looked up as "42".
        Status status = getBadgeStatus("" + cardId, context);
        switch (status)
        {
            case NEW:
                // The badge text is the Status name itself, NEW or UPDATED.
                textView.setText(Status.NEW.name());
                textView.setVisibility(View.VISIBLE);
                break;
    
            case UPDATED:
                textView.setText(Status.UPDATED.name());
                textView.setVisibility(View.VISIBLE);
                break;
    
            default:
                // GONE rather than INVISIBLE, so the badge takes no layout space when there is
                // nothing to show.
                textView.setVisibility(View.GONE);
                break;
        }
    }
    
    //------------------------------------------------------------------------------------------------
    
    public void applyBadgeSearchFeed(TextView textView, int badgeVal)
    {
        // Shows the count as text, so 3 gives "3"; 0 or a negative value hides the badge.
        if ( badgeVal > 0 )
        {
            textView.setText("" + badgeVal);
            textView.setVisibility(View.VISIBLE);
        }
        else
            textView.setVisibility(View.GONE);
    }
    
    //------------------------------------------------------------------------------------------------
    
    public void applyBadgeForu(TextView textView, boolean shouldShow)
    {
        if ( shouldShow )
        {
            // Shows the same UPDATED text used for card badges, controlled only by the flag.
            textView.setText(Status.UPDATED.name());
            textView.setVisibility(View.VISIBLE);
        }
        else
            textView.setVisibility(View.GONE);
    }
    
    //------------------------------------------------------------------------------------------------
}
