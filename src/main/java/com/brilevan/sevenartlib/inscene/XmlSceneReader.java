/*
 * Turns an XML scene resource into an array of SceneElement objects and a background drawable id.
 * The caller picks the resource with setSceneResource, may toggle density scaling, then calls
 * parse and reads the results through getElements and getBackgroundResId. parse walks the
 * pull-parser events: an element tag opens a SceneElement, init sets its start values, and
 * animation tags go through readAnimation to build a LinearAnimation on the open element. At the
 * element's end tag, parse scales it and stores it, resolving drawable names through
 * getDrawableResId. Any failure makes parse return false and clears both results.
 */
package com.brilevan.sevenartlib.inscene;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//TODO: this parser doesn't check validity of element ids for collisions
public class XmlSceneReader
{
  private static final String TAG = "SceneParser";

  private static final String FRAMESET_TAG = "frameset";
  private static final String FRAME_TAG = "frame";
  
  private static final String X_ATTR = "x";
  private static final String Y_ATTR = "y";
  private static final String ALPHA_ATTR = "alpha";
  private static final String START_ON_TAP_ATTR = "startOnTap";
  private static final String REWIND_ATTR = "rewindAfter";
  private static final String REPEAT_DURATION_ATTR = "repeatPeriodDuration";
  private static final String COLOR_ATTR = "color";
 
  private final Context mContext;
  private final String mPackageName;
  private final Resources mResources;
  private final float mDensity;
  private boolean mApplyDensity;
  /**
   * Set by setSceneResource and closed at the end of every parse, so each parse needs a fresh
   * setSceneResource call first.
   */
  private XmlResourceParser mParser;
  /**
   * Null until a parse succeeds, and reset to null by a failed parse or a failed resource lookup.
   */
  private SceneElement[] mSceneElements;
  /**
   * Zero means no valid background; a successful parse always stores a non-zero id here.
   */
  private int mBackgroundBitmapResId;


  public XmlSceneReader(Context context)
  {
    mContext = context;
    mResources = mContext.getResources();
    mPackageName = mContext.getPackageName();
    mApplyDensity = true;
    // Display density factor, read once here; it is later handed to each element's
    // applyScaleFactor when scaling is on.
    mDensity = context.getResources().getDisplayMetrics().density;
  }

  /**
   * On a missing resource this also wipes any earlier results, so a bad id never leaves stale
   * elements readable; on success the old results stay until the next parse.
   */
  public void setSceneResource(int rid)
  {
    try {
      mParser = mContext.getResources().getXml(rid);
    }
    catch (Resources.NotFoundException nfe) {
      Log.d(TAG, "Failed to find resourse " + rid);
      mSceneElements = null;
      mBackgroundBitmapResId = 0;
      mParser = null;
    }
  }

  /**
   * Only read at each element's end tag, so it must be set before parse to take effect.
   */
  public void setApplyDensityScaleEnabled(boolean apply)
  {
    mApplyDensity = apply;
  }

  public boolean isApplyDensityScaleEnabled()
  {
    return mApplyDensity;
  }

  public SceneElement[] getElements() 
  { 
    return mSceneElements; 
  }
  
  public int getBackgroundResId() 
  { 
    return mBackgroundBitmapResId; 
  }

  /**
   * Returns true only when the whole document was read without error and a background tag with a
   * resolvable drawable was seen; returns false at once when no parser is set.
   */
  public boolean parse()
  {
    // Parse the XML
    boolean res;
    if (mParser == null) {
      res = false;
    }
    else {
      Log.d(TAG, "Start parsing...");
      long startTime = System.currentTimeMillis();
      // Elements collect here and are only published to mSceneElements once the whole document is
      // known to be valid, so a failed parse never exposes a partial scene.
      ArrayList<SceneElement> elParseArray = new ArrayList<SceneElement>();
      int background = 0;
      try {
        int eventType = mParser.getEventType();
        boolean parseError = false;
        SceneElement currentElement = null;
        // The animation state below lives for just one START_TAG event: a tag sets it, the block
        // after the tag chain consumes it, then it is reset to ANIM_NONE and nulls.
        AnimationType anim = AnimationType.ANIM_NONE;
        String fromXAttr = null;
        String fromYAttr = null;
        String toXAttr = null;
        String toYAttr = null;
        boolean floatType = false;
        ArrayList<Integer> currentFrameSet = null;
        // Each break below leaves this loop directly; the background check after the loop still
        // runs and res becomes false.
        while (parseError == false && eventType != XmlPullParser.END_DOCUMENT) {
          if (eventType == XmlPullParser.START_TAG) {
            String tag = mParser.getName();
            if (tag.equals(BACKGROUND_TAG)) {
              background = getDrawableResId(BACKGROUND_TAG);
              if (background == 0) {
                parseError = true;
                break;
              }
            }
            else if (tag.equals(ELEMENT_TAG)) {
              // Elements may not nest; a second element tag before the first one closes is an
              // error.
              if (currentElement != null) {
                Log.d(TAG, "Current element is found, while expected to be null!");
                parseError = true;
                break;
              }
              // read attributes
              String sid = mParser.getAttributeValue(null, ID_ATTR);
              int elId;
              try {
                // A missing id attribute gives a null string, which Integer.parseInt also rejects
                // with NumberFormatException.
                elId = Integer.parseInt(sid);
              }
              catch (NumberFormatException nfe) {
                parseError = true;
                break;
              }
              int bitmapResourceId = getDrawableResId(ELEMENT_TAG);
              if (bitmapResourceId == 0) {
                parseError = true;
                break;
              }
              // add element
              currentElement = new SceneElement(elId);
              currentElement.setBitmapResource(bitmapResourceId);
            }
            else if (tag.equals(INIT_TAG)) {
              if (currentElement == null) {
                Log.d(TAG, "Current element is null, this is not great");
                parseError = true;
                break;
              }
              // Defaults used when an attribute is absent or empty: position 0,0 and alpha 255.
              int x = 0;
              int y = 0;
              int alpha = 255;
              String sstemp;
              // parse attributes
              sstemp = mParser.getAttributeValue(null, X_ATTR);
              String sx = (sstemp != null) ? sstemp : "";
              sstemp = mParser.getAttributeValue(null, Y_ATTR);
              String sy = (sstemp != null) ? sstemp : "";
              sstemp = mParser.getAttributeValue(null, ALPHA_ATTR);
              String salpha = (sstemp != null) ? sstemp : "";
              try {
                if (sx != null && sx.length() != 0) {
                  x = Integer.parseInt(sx);
                }
                if (sy != null && sy.length() != 0) {
                  y = Integer.parseInt(sy);
                }
                if (salpha != null && salpha.length() != 0) {
                  alpha = Integer.parseInt(salpha);
                }
              }
              catch (NumberFormatException nfe) {
                parseError = true;
                break;
              }
              currentElement.setInitialX(x);
              currentElement.setInitialY(y);
              // Alpha is only passed on when it differs from 255, e.g. alpha="128" calls
              // setInitialAlpha(128) while alpha="255" or no alpha calls nothing.
              if (alpha != 255) {
                currentElement.setInitialAlpha(alpha);
              }
            }
            else if (tag.equals(TRANSLATE_TAG)) {
              anim = AnimationType.ANIM_TRANSLATE;
              fromXAttr = FROM_X_ATTR;
              fromYAttr = FROM_Y_ATTR;
              toXAttr = TO_X_ATTR;
              toYAttr = TO_Y_ATTR;
            }
            else if (tag.equals(ROTATE_TAG)) {
              anim = AnimationType.ANIM_ROTATE;
              // Rotate reads a single angle pair, so fromYAttr and toYAttr stay null and
              // readAnimation builds a one-value animation.
              fromXAttr = FROM_ANGLE;
              toXAttr = TO_ANGLE;
            }
            else if (tag.equals(SCALE_TAG)) {
              anim = AnimationType.ANIM_SCALE;
              fromXAttr = FROM_SCALE;
              toXAttr = TO_SCALE;
              // Scale values are parsed as floats, e.g. fromScale="0.5"; the other animation types
              // parse integers.
              floatType = true;
            }
            else if (tag.equals(ALPHA_TAG)) {
              anim = AnimationType.ANIM_ALPHA;
              fromXAttr = FROM_ALPHA;
              toXAttr = TO_ALPHA;
            }
            else if (tag.equals(FRAMESET_TAG)) {
              anim = AnimationType.ANIM_FRAMES;
              fromXAttr = null;
              toXAttr = null;
              currentFrameSet = new ArrayList<Integer>();
            }
            else if (tag.equals(FRAME_TAG)) {
              // A frame with a missing or unknown drawable is skipped instead of failing the
              // parse.
              int curFrameResId = getDrawableResId(FRAME_TAG);
              if (curFrameResId != 0) {
                currentFrameSet.add(curFrameResId);
              }
            }
            // read the animation values and create a proper animation
            if (anim != AnimationType.ANIM_NONE) {
              if (currentElement == null) {
                Log.d(TAG, "Current element is null, this is not great");
                parseError = true;
                break;
              }
              try {
                readAnimation(anim, fromXAttr, fromYAttr, toXAttr, toYAttr, floatType, currentElement);
              }
              catch(SceneParseException e) {
                Log.d(TAG, "parse error: " + e.getMessage());
                parseError = true;
                break;
              }
              anim = AnimationType.ANIM_NONE;
              fromXAttr = null;
              fromYAttr = null;
              toXAttr = null;
              toYAttr = null;
              floatType = false;
            }
          }
          else if (eventType == XmlPullParser.END_TAG) {
            String endTag = mParser.getName();
            if (endTag.equals(FRAMESET_TAG)) {
              // nothing to do when a frame set closes
            }
            else if (endTag.equals(ELEMENT_TAG)) {
              if (mApplyDensity) {
                currentElement.applyScaleFactor(mDensity);
              }
              elParseArray.add(currentElement);
              currentElement = null;
            }
          }
          eventType = mParser.next();
        }
        // check validity
        if (background == 0) {
          Log.d(TAG, "No background tag found in scene file!");
          parseError = true;
        }
        res = !parseError;
      }
      catch (XmlPullParserException e) {
        Log.d(TAG, "Failed to parse scene xml");
        e.printStackTrace();
        res = false;
      }
      catch (IOException e) {
        Log.d(TAG, "Failed to parse scene xml (io)");
        e.printStackTrace();
        res = false;
      }
      finally {
        mParser.close();
      }

      if (res) {
        mSceneElements = new SceneElement[elParseArray.size()];
        elParseArray.toArray(mSceneElements);
        elParseArray.clear();
        mBackgroundBitmapResId = background;
      }
      else {
        mSceneElements = null;
        mBackgroundBitmapResId = 0;
        elParseArray.clear();
      }

      Log.d(TAG, "End parsing. Took " + (System.currentTimeMillis() - startTime) + " ms.");
    }
    return res;
  }

  /**
   * Reads the from/to attributes named by the caller plus the shared timing attributes of the
   * current tag, builds a LinearAnimation and attaches it to elem by type. Throws
   * SceneParseException on malformed numbers.
   */
  private void readAnimation(AnimationType type, String fromXAttr, String fromYAttr, String toXAttr, String toYAttr, boolean floatType, SceneElement elem)
      throws SceneParseException
  {
    String fromX = null;
    String toX = null;
    String fromY = null;
    String toY = null;
    // An axis is read only when both its from and to attribute names are given; for a frameset
    // both are null, so no values are read.
    if (fromXAttr != null && toXAttr != null) {
      fromX = mParser.getAttributeValue(null, fromXAttr);
      toX = mParser.getAttributeValue(null, toXAttr);
    }
    if (fromYAttr != null && toYAttr != null) {
      fromY = mParser.getAttributeValue(null, fromYAttr);
      toY = mParser.getAttributeValue(null, toYAttr);
    }
    
    String sStartOnTap = mParser.getAttributeValue(null, START_ON_TAP_ATTR);
    // Boolean.parseBoolean gives false for a missing attribute, so startOnTap defaults to false.
    boolean startOnTap = Boolean.parseBoolean(sStartOnTap);
    String direction = mParser.getAttributeValue(null, DIRECTION_ATTR);
    String sDuration = mParser.getAttributeValue(null, DURATION_ATTR);
    String sStartOffset = mParser.getAttributeValue(null, START_OFFSET_ATTR);
    String sRepeatPeriodDuration = mParser.getAttributeValue(null, REPEAT_DURATION_ATTR);
    String sRewindAfter = mParser.getAttributeValue(null, REWIND_ATTR);
  
    // Float.MIN_VALUE marks a value not given in the XML, so a missing fromY or toY can be told
    // apart from a real 0.
    float fromx = Float.MIN_VALUE;
    float fromy = Float.MIN_VALUE;
    float tox = Float.MIN_VALUE;
    float toy = Float.MIN_VALUE;
    int duration = 0;
    int startOffset = 0;
    int repeatPeriodDuration = 0;
    // -1 means no rewind time; only values above zero reach setRewindStartTime.
    int rewindAfter = -1;
    try {
      if (fromX != null && fromX.length() != 0) {
        if (floatType) {
          fromx = Float.parseFloat(fromX);
        }
        else {
          fromx = Integer.parseInt(fromX);
        }
      }
      if (fromY != null && fromY.length() != 0) {
        if (floatType) {
          fromy = Float.parseFloat(fromY);
        }
        else {
          fromy = Integer.parseInt(fromY);
        }
      }
      if (toX != null && toX.length() != 0) {
        if (floatType) {
          tox = Float.parseFloat(toX);
        }
        else {
          tox = Integer.parseInt(toX);
        }
      }
      if (toY != null && toY.length() != 0) {
        if (floatType) {
          toy = Float.parseFloat(toY);
        }
        else {
          toy = Integer.parseInt(toY);
        }
      }
      if (sDuration != null && sDuration.length() != 0) {
        duration = Integer.parseInt(sDuration);
      }
      if (sStartOffset != null && sStartOffset.length() != 0) {
        startOffset = Integer.parseInt(sStartOffset);
      }
      if (sRepeatPeriodDuration != null && sRepeatPeriodDuration.length() != 0) {
        repeatPeriodDuration = Integer.parseInt(sRepeatPeriodDuration);
      }
      if (sRewindAfter != null && sRewindAfter.length() != 0) {
        rewindAfter = Integer.parseInt(sRewindAfter);
      }
    }
    catch (NumberFormatException e) {
      throw new SceneParseException("failed to parse from/to values");
    }
  
    // create and associate the animation
    SceneElement.LinearAnimation anim = new SceneElement.LinearAnimation();
    anim.setDuration(duration);
    float[] fromVal = null;
    float[] toVal = null;
    // A second value pair is used only when both Y values are present, e.g. translate fromX=0
    // toX=100 fromY=10 toY=20 gives arrays {0,10} and {100,20} with effective count 2, while a
    // rotate gives single-value arrays.
    if (fromy == Float.MIN_VALUE || toy == Float.MIN_VALUE) {
      fromVal = new float[1];
      toVal = new float[1];
      fromVal[0] = fromx;
      toVal[0] = tox;
    }
    else {
      anim.setEffectiveValuesCount(2);
      fromVal = new float[2];
      toVal = new float[2];
      fromVal[0] = fromx;
      fromVal[1] = fromy;
      toVal[0] = tox;
      toVal[1] = toy;
    }
    try {
      anim.setValuesRange(fromVal, toVal);
      anim.setStartOffset(startOffset);
      anim.setRepeatPeriodDuration(repeatPeriodDuration);
      if (rewindAfter > 0) {
        anim.setRewindStartTime(rewindAfter);
      }
    }
    catch (IllegalArgumentException e) {
      // Prefixes the element id to the message so a bad value in a scene file can be traced to its
      // element.
      throw new IllegalArgumentException("element id=" + elem.getId() + ": " + e.getMessage());
    }
    // ANIM_FRAMES and ANIM_NONE fall to the default branch, so they attach nothing to the element.
    switch (type) {
      case ANIM_TRANSLATE:
        elem.setPositionAnimation(anim);
        break;
      case ANIM_ROTATE:
        elem.setRotateAnimation(anim);
        break;
      case ANIM_SCALE:
        elem.setScaleAnimation(anim);
        break;
      case ANIM_ALPHA:
        elem.setAlphaAnimation(anim);
        break;
      default:
        break;
    }
  }

  /**
   * Resolves the tag's drawable attribute by resource name in the app's own package, e.g.
   * drawable="sky" looks up a drawable named sky. Returns 0 when the attribute is missing, empty
   * or names no drawable; callers treat 0 as failure except for frame tags.
   */
  private int getDrawableResId(String tag)
  {
    // read element attributes
    String sbitmaprid = mParser.getAttributeValue(null, DRAWABLE_ATTR);
    int id;
    if (sbitmaprid == null || sbitmaprid.length() == 0) {
      Log.d(TAG, "No drawable specified for \"" + tag + "\" tag");
      id = 0;
    }
    else {
      id = mResources.getIdentifier(sbitmaprid, "drawable", mPackageName);
      if (id == 0) {
        Log.d(TAG, "Invalid drawable name for \"" + tag + "\" tag");
      }
    }
    return id;
  }
  
  private static final String ELEMENT_TAG = "element";
  private static final String BACKGROUND_TAG = "background";
  private static final String DRAWABLE_ATTR = "drawable";
  private static final String DIRECTION_ATTR = "direction";
  private static final String DURATION_ATTR = "duration";
  private static final String START_OFFSET_ATTR = "startOffset";
  private static final String TRANSLATE_TAG = "translate";
  private static final String ROTATE_TAG = "rotate";
  private static final String ALPHA_TAG = "alpha";
  private static final String SCALE_TAG = "scale";
  private static final String HINT_TAG = "hint";
  private static final String TEXT_POS_Y_ATTR = "textYPos";
  private static final String SHOW_HINT_VISIBLE_ATTR = "snowHintVisible";
  private static final String FROM_X_ATTR = "fromX";
  private static final String TO_X_ATTR = "toX";
  private static final String FROM_Y_ATTR = "fromY";
  private static final String TO_Y_ATTR = "toY";
  private static final String FROM_ALPHA = "fromAlpha";
  private static final String TO_ALPHA = "toAlpha";
  private static final String FROM_ANGLE = "fromAngle";
  private static final String TO_ANGLE = "toAngle";
  private static final String FROM_SCALE = "fromScale";
  private static final String TO_SCALE = "toScale";
  private static final String EFF_RECT_ATTR = "effectiveRect";
  private static final String ID_ATTR = "id";
  private static final String INIT_TAG = "init";

  /**
   * Selects which SceneElement setter readAnimation uses; ANIM_NONE means no animation is pending
   * for the current tag.
   */
  public enum AnimationType
  {
    ANIM_NONE,
    ANIM_TRANSLATE,
    ANIM_ROTATE,
    ANIM_SCALE,
    ANIM_ALPHA,
    ANIM_FRAMES
  }

  /**
   * Checked exception for number errors inside readAnimation; parse catches it, logs the message
   * and returns false.
   */
  private static final class SceneParseException extends Exception
  {
    public SceneParseException(String msg)
    {
      super(msg);
    }
  }
}
