/*
 * Downloads a media URL to a file in the app's data directory on a background thread, then plays
 * it in an inflated player layout with a seek bar and a play/pause button. The download thread
 * fills fileName, isVideo and errorMessage and then messages postThreadHandler, whose callback
 * reads them to show an error or to start a VideoView or MediaPlayer. Once playback starts, a
 * polling thread messages a second handler every 200 ms to refresh the seek bar and button icon.
 * Callers take the layout from getMediaPlayerRL and call stop to end playback and polling.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaView {
  /**
   * Cleared only by stop; the post-download callback and the polling loop both read it, so after
   * stop no player is started and polling ends.
   */
  private boolean active = true;
  /**
   * Holds a bare name such as ubAudio plus the extension while downloading, then the absolute path
   * of the written file, which is what playback is given.
   */
  private String fileName = null;
  /**
   * Set when the type check or file setup fails; the callback then shows this text instead of a
   * player.
   */
  private String errorMessage = null;
  private RelativeLayout mediaPlayerRL = null;
  private VideoView vv = null;
  private MediaPlayer mp = null;
  /**
   * Set by the download thread only when the URL passes the video check; it selects the video or
   * audio branch in every listener and in the dialog height.
   */
  private boolean isVideo = false;
  
  public MediaView(Activity activity, String mediaUrl) {
    mediaPlayerRL = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.media_player_rl, null);
    final RelativeLayout progRL = (RelativeLayout) mediaPlayerRL.findViewById(R.id.media_player_loading_rl);
    // The loading panel stays visible until the download message arrives; the callback hides it
    // first, whatever the outcome.
    progRL.setVisibility(View.VISIBLE);
    final Activity activityFinal = activity;
    final String mediaUrlFinal = mediaUrl;
    
    // Built on the constructing thread, so its callback, and everything it sets up, runs on that
    // thread's looper rather than on the download thread.
    final Handler postThreadHandler = new Handler(new Handler.Callback() {
      
      public boolean handleMessage(Message msg) {
        progRL.setVisibility(View.GONE);
        // If stop ran during the download, nothing is played.
        if (!active) {
          return false;
        }
        
        if (errorMessage != null) {
          TextView errorTV = (TextView) mediaPlayerRL.findViewById(R.id.media_player_error_tv);
          errorTV.setText(errorMessage);
          errorTV.setVisibility(View.VISIBLE);
          return false;
        }
        
        final RelativeLayout videoRL = (RelativeLayout) mediaPlayerRL.findViewById(R.id.media_player_video_rl);
        final RelativeLayout audioRL = (RelativeLayout) mediaPlayerRL.findViewById(R.id.media_player_audio_rl);
          
        final SeekBar sk;
        final ImageButton ib;
      
        if (isVideo) {
          vv = (VideoView) mediaPlayerRL.findViewById(R.id.media_player_vv);
          videoRL.setVisibility(View.VISIBLE);
          audioRL.setVisibility(View.GONE);
          sk = (SeekBar) mediaPlayerRL.findViewById(R.id.media_video_player_sk);
          sk.setProgress(0);
          ib = (ImageButton) mediaPlayerRL.findViewById(R.id.media_video_play_pause_ib);
          vv.setVideoPath(fileName);
          vv.start();
        } else {
          mp = new MediaPlayer();
          videoRL.setVisibility(View.GONE);
          audioRL.setVisibility(View.VISIBLE);
          sk = (SeekBar) mediaPlayerRL.findViewById(R.id.media_audio_player_sk);
          sk.setProgress(0);
          ib = (ImageButton) mediaPlayerRL.findViewById(R.id.media_audio_play_pause_ib);
          // On any failure to set the source or prepare, the callback returns here, so no controls
          // are wired and no polling thread starts.
          try {
            mp.setDataSource(fileName);
            mp.prepare();
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
          } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
          } catch (IOException e) {
            e.printStackTrace();
            return false;
          }
      
          mp.start();
        }
        
        // Created inside the callback, so it runs on the same looper; each message sets the seek
        // bar max to the duration and the progress to the current position, both in milliseconds,
        // and shows pause while playing or play otherwise.
        final Handler playHandler = new Handler(new Handler.Callback() {
          
          public boolean handleMessage(Message msg) {
            if (isVideo) {
              SeekBar skFinal = (SeekBar) mediaPlayerRL.findViewById(R.id.media_video_player_sk);
              ImageButton ibFinal = (ImageButton) mediaPlayerRL.findViewById(R.id.media_video_play_pause_ib);
              skFinal.setMax(vv.getDuration());
              skFinal.setProgress(vv.getCurrentPosition());
              int imgId = vv.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
              ibFinal.setImageResource(imgId);
            } else {
              SeekBar skFinal = (SeekBar) mediaPlayerRL.findViewById(R.id.media_audio_player_sk);
              ImageButton ibFinal = (ImageButton) mediaPlayerRL.findViewById(R.id.media_audio_play_pause_ib);
              skFinal.setMax(mp.getDuration());
              skFinal.setProgress(mp.getCurrentPosition());
              int imgId = mp.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
              ibFinal.setImageResource(imgId);
            }
            return false;
          }
        });
        
        new Thread(new Runnable() {
          
          public void run() {
            while (active) {
              // Loop, waiting for the delay
              try {
                Thread.sleep(200);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              
              // Checking active again after the sleep keeps a stop during the 200 ms wait from
              // sending one more update.
              if (active) {
                // When the timer finishes, call the seek bar update handler
                playHandler.sendEmptyMessage(0);
              }
            }
          }
        }).start();
        
        sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          
          public void onStopTrackingTouch(SeekBar seekBar) { }
          
          public void onStartTrackingTouch(SeekBar seekBar) { }
          
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; the polling handler's setProgress calls report fromUser false,
            // so they do not feed back into seekTo. Progress is in milliseconds because max is the
            // duration: on a 60000 ms track, dragging to mid-bar gives 30000 and seekTo(30000).
            if (fromUser) {
              SeekBar skFinal;
              
              if (isVideo) {
                skFinal = (SeekBar) mediaPlayerRL.findViewById(R.id.media_video_player_sk);
                vv.seekTo(progress);
              } else {
                skFinal = (SeekBar) mediaPlayerRL.findViewById(R.id.media_audio_player_sk);
                mp.seekTo(progress);
              }
              skFinal.setProgress(progress);
            }
          }
        });
        
        // Toggles from the current playing state and sets the icon at once instead of waiting for
        // the next poll.
        ib.setOnClickListener(new View.OnClickListener() {
          
          public void onClick(View v) {
            ImageButton ibFinal;
            
            if (isVideo) {
              ibFinal = (ImageButton) mediaPlayerRL.findViewById(R.id.media_video_play_pause_ib);
              if (vv.isPlaying()) {
                vv.pause();
                ibFinal.setImageResource(android.R.drawable.ic_media_play);
              } else {
                vv.start();
                ibFinal.setImageResource(android.R.drawable.ic_media_pause);
              }
            } else {
              ibFinal = (ImageButton) mediaPlayerRL.findViewById(R.id.media_audio_play_pause_ib);
              if (mp.isPlaying()) {
                mp.pause();
                ibFinal.setImageResource(android.R.drawable.ic_media_play);
              } else {
                mp.start();
                ibFinal.setImageResource(android.R.drawable.ic_media_pause);
              }
            }
          }
        });
        
        return false;
      }
    });

    // The empty message is sent whether the download succeeded or set errorMessage, so the loading
    // panel is always hidden.
    new Thread(new Runnable() {
      
      public void run() {
        downloadMediaFile(activityFinal, mediaUrlFinal);
        postThreadHandler.sendEmptyMessage(0);
      }
    }).start();
  }
  
  /**
   * Picks the file name from the URL's audio or video check, recreates the file empty in the data
   * directory, streams the URL into it and records the absolute path; any setup failure leaves an
   * errorMessage and returns early.
   */
  private void downloadMediaFile(Activity activity, String url) {
    if (RecordViewClient.isAudioFile(url)) {
      fileName = "ubAudio" + RecordViewClient.getExtension(url);
    } else if (RecordViewClient.isVideoFile(url)) {
      fileName = "ubVideo" + RecordViewClient.getExtension(url);
      isVideo = true;
    } else {
      errorMessage = "Incompatible file type: " + url;
      return;
    }
    
    final File file = new File(UBActivity.getDataDir(activity), fileName);
    
    try {
      // Each media type reuses one fixed name per extension, so a file from an earlier play is
      // deleted and replaced.
      if (file.exists()) {
        file.delete();
      }
      
      file.createNewFile();
    } catch (IOException e) {
      errorMessage = "Could not create file: " + file.toString() + ", " + e.toString();
      return;
    }
    
    final FileOutputStream fos;
    
    try {
      fos = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      errorMessage = "Could not create output stream to file: " + file.toString() + ", " + e.toString();
      return;
    }
    
    PalmHelper.downloadFile(fos, url);
    
    // A close failure is ignored and the path is still recorded.
    try {
      fos.close();
    } catch (IOException e) {
    }
    
    fileName = file.getAbsolutePath();
  }
  
  public RelativeLayout getMediaPlayerRL() {
    return mediaPlayerRL;
  }
  
  /**
   * Video fills the dialog height and audio wraps its controls; before the download finishes
   * isVideo is still false, so this gives WRAP_CONTENT.
   */
  public int getPreferredDialogHeight() {
    return isVideo ? LayoutParams.FILL_PARENT : LayoutParams.WRAP_CONTENT;
  }
  
  /**
   * Clearing active also lets the polling thread exit after its current sleep; video is paused and
   * audio stopped only if playing.
   */
  public void stop() {
    active = false;
    if (vv != null && vv.isPlaying()) vv.pause();
    if (mp != null && mp.isPlaying()) mp.stop();
  }
}
