package com.quanetix.android.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Handle showing a long click animation after tapping or pressing and
 * holding on a certain view.
 *
 */
public class LongClickContainer {
  /**
   * A press has to last this long before the fade begins. A release within this window counts as a
   * short click.
   */
  private static final long MS_TIL_LONG_PRESS_ANIM = 150;
  /**
   * The alpha climbs by 5 per step from 0 toward 255, which takes 51 steps. At 5 ms a step the
   * fade lasts about 255 ms, plus the 150 ms wait.
   */
  private static final int ALPHA_CHANGE_INCREMENT = 5;
  /**
   * The colour is given without an alpha byte. Only its red, green and blue parts are used, and
   * the alpha comes from the fade.
   */
  private static final int DEFAULT_COLOR = 0xE77A26; 
  private static final int DEFAULT_MAX_ALPHA = 255; 
  private static final int START_ALPHA = 0; 
  private static final FadeTime DEFAULT_FADE_TIME = FadeTime.short_time;
  public enum FadeTime {short_time, medium_time, long_time};
  
  /**
   * These fields are written by the UI thread and by the worker thread, so they are volatile.
   */
  private volatile boolean pressedDown = false;
  private volatile boolean longClicked = false;
  private volatile int curFadeBGColorAlpha = START_ALPHA;
  
  public LongClickContainer(final View view, final ViewGroup behindVG, final Handler longClickHandler) {
    // The value -1 means "not set". With no click colour there is no click flash, and with no
    // gradient the solid DEFAULT_COLOR is used.
    init(view, behindVG, longClickHandler, -1, -1, -1, false);
  }

  /**
   * Set up listener for touch events to the first argument view whose feedback
   * is drawn on some other view (behindVG).
   * 
   * Placing <code>touchedView</code> in front of <code>behindVG</code> is left to
   * the layout of the calling code.
   * 
   * If a click happens, behindVG briefly shows clickColor and then reverts back.
   * 
   * If pressed at least MS_TIL_LONG_PRESS_ANIM ms, start the fade animation; once it
   * finishes the long click handler gets a message.
   * 
   * @param touchedView
   * @param behindVG
   * @param longClickHandler
   */
  public LongClickContainer(final View touchedView, final ViewGroup behindVG,
                            final Handler longClickHandler, final int clickColor,
                            final int gradientTopColor, final int gradientBottomColor,
                            final boolean itemHighlighted) {
    init(touchedView, behindVG, longClickHandler, clickColor, gradientTopColor, gradientBottomColor,
      itemHighlighted);
  }
  
  private void init(final View touchedView, final ViewGroup behindVG,
                    final Handler longClickHandler, final int clickColor,
                    final int gradientTopColor, final int gradientBottomColor,
                    final boolean itemHighlighted) {
    
    // The background is captured once at setup and is what gets restored after a click or fade. A
    // background changed later would be overwritten.
    final Drawable origBG = behindVG.getBackground();
    final Handler uiHandler = new Handler();
    
    // Resets the fade alpha and restores the original background unless the item
    // is highlighted.
    final Runnable uiRunnableFinal = new Runnable() {
      public void run() {
        curFadeBGColorAlpha = START_ALPHA;
        // Highlighted items keep the last fade or click colour instead of reverting.
        if (!itemHighlighted) {
          behindVG.setBackgroundDrawable(origBG);
        }
      }
    };

    // Fires after a short click on another background color then reverts back the the
    // original background.
    final Runnable uiRunnableClickOn = new Runnable() {
      public void run() {
        // When clickColor is -1 the final runnable is never posted from here, so the alpha reset
        // happens only through the worker thread.
        if (clickColor != -1) {
          behindVG.setBackgroundColor(clickColor);
          final int CLICK_DELAY = 100;
          uiHandler.postDelayed(uiRunnableFinal, CLICK_DELAY);
        }        
      }
    };

    
    // Posted repeatedly while the view stays pressed, raising the background alpha.
    final Runnable uiRunnableLongClicking = new Runnable() {
      public void run() {
        // This guard stops the alpha going over 255. It matters because posted runs can queue up
        // after the worker loop has already ended.
        if (curFadeBGColorAlpha < DEFAULT_MAX_ALPHA) {
          curFadeBGColorAlpha += ALPHA_CHANGE_INCREMENT;
          
          if (gradientTopColor != -1) {
            int topColor = Color.argb(curFadeBGColorAlpha, Color.red(gradientTopColor), 
                                      Color.green(gradientTopColor), Color.blue(gradientTopColor));
            int bottomColor = Color.argb(curFadeBGColorAlpha, Color.red(gradientBottomColor), 
                                         Color.green(gradientBottomColor), Color.blue(gradientBottomColor));
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                      new int[] {topColor,bottomColor});
            behindVG.setBackgroundDrawable(gd);
          } else {
            behindVG.setBackgroundColor(Color.argb(curFadeBGColorAlpha, Color.red(DEFAULT_COLOR), 
                                      Color.green(DEFAULT_COLOR), Color.blue(DEFAULT_COLOR)));
          }
        }
      }
    };

    /*
     * Fired when user pressed down (ACTION_DOWN or ACTION_MOVE)
     *  1) Start a new thread that waits MS_TIL_LONG_PRESS_ANIM ms checking if the press ends first
     *  2) Fade in the background, then post a message to handler telling a long click just happened
     *  3) Call haptic feedback
     */
    touchedView.setOnTouchListener(new View.OnTouchListener() {
      
      public boolean onTouch(final View v, MotionEvent event) {
        // Catch all ACTION_DOWN and ACTION_MOVE events
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
          // If we didn't fire this message already, then fire it now
          if (!pressedDown) {
            // This flag is set before the thread starts, so repeated ACTION_MOVE events don't
            // start more threads for the same press.
            pressedDown = true;
            
            // Create thread, waits MS_TIL_LONG_PRESS_ANIM ms and sees if it should fire
            new Thread(new Runnable() {
              
              public void run() {
                boolean redrawBackOn = true; 
                try {
                  // Wait for MS_TIL_LONG_PRESS_ANIM
                  long endTime = System.currentTimeMillis() + MS_TIL_LONG_PRESS_ANIM;
                  
                  // This is a busy-wait that polls pressedDown. A release inside 150 ms skips the
                  // restore, because uiRunnableClickOn handles the short-click visuals.
                  while (endTime > System.currentTimeMillis()) {
                    // Exit this method without redrawing if released
                    if (!pressedDown) {
                      redrawBackOn = false;
                      return;  
                    }
                  }
                  
                  // Slowly increase opacity of the background
                  while (curFadeBGColorAlpha < DEFAULT_MAX_ALPHA) {
                    // If we no longer are pressing down, then exit this method
                    if (!pressedDown) {
                      return;
                    }
                    
                    // Busy-wait between steps so drawing can take place
                    long fadeTime = getFadeTime(DEFAULT_FADE_TIME);
                    endTime = System.currentTimeMillis() + fadeTime;
                    while (endTime > System.currentTimeMillis()) ;
                    
                    // Draw to screen
                    uiHandler.post(uiRunnableLongClicking);
                  }

                  // Notify the long click handler once the animation is finished
                  longClickHandler.sendEmptyMessage(0);
                  // This stops the ACTION_UP that follows from also counting as a click.
                  longClicked = true;
                  v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                } catch (Exception ex) {
                } finally {
                  // This runs after a completed fade, after a release during the fade, and after
                  // any exception, so the background returns to normal.
                  if (redrawBackOn) {
                    uiHandler.post(uiRunnableFinal);
                  }
                }
              }
              
              /**
               * Return time to wait for each step of the fade process.
               */
              private long getFadeTime(FadeTime fadeTime) {
                switch(fadeTime) {
                case short_time:
                  return 5;
                case long_time:
                  return 15;
                default:
                  return 10;
                }
              }
            }).start();
          }

          // Down and move events are consumed, so the view's own click handling never sees them.
          // performClick below stands in for it.
          return true;
        } else {
          // A tap counts as a click only if the press was seen and no long click finished. Any
          // other up or cancel event just resets both flags.
          if (event.getAction() == MotionEvent.ACTION_UP && pressedDown && !longClicked) {
            uiHandler.post(uiRunnableClickOn); 
            touchedView.performClick();
          }
          
          longClicked = false;
          pressedDown = false;
        }
        return false;
      }
    });
      
  }

}
