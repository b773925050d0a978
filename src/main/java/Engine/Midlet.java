package Engine;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ErrorHandler;

/**
 * bootstrapper
 */
public class Midlet extends MIDlet
{
  public static ErrorHandler canvas;    ///< main canvas of application
  public static Midlet instance;        ///< main entry point of application

/**
 * ctor
 */
  public Midlet()
  {
    instance = this;
  }

/**
 * create the main canvas and set the screen
 */
  protected void startApp()
  {
    // The display has no current screen only on first start; a resume after pauseApp keeps the
    // existing canvas and only notifies it.
    if (Display.getDisplay(this).getCurrent() == null)
    {
      canvas = null;
      canvas = new ErrorHandler(this);
      Display.getDisplay(this).setCurrent(canvas);
      canvas.start();
    }
    else if (canvas != null)
    {
      canvas.showNotify();
    }
  }

/**
 * pause the application
 */
  protected void pauseApp()
  {
    if (canvas!=null)
      canvas.hideNotify();
  }

/**
 * destroy the application (same as exit)
 *
 * @param unconditional  should destroy be forced
 */
  protected void destroyApp(boolean unconditional)
  {
    exitApp();
  }

/**
 * return the value of given property
 *
 * @param key  property to read
 * @return the property value
 */
  public final String getSetting(String key)
  {
    try
    {
      String value = null;
      Date date = new Date();
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      int y = cal.get(Calendar.YEAR);
      int m = cal.get(Calendar.MONTH)+1;
      // the "S"-prefixed code property is read in every month except November 2007
      if ((y==2007 && m==12) || y>2007 || y<2007 || (y==2007 && m<11))
      {
        if (key.indexOf("-Code")!=-1)
          value = getAppProperty("S"+key);
      }
      // Falls back to the plain key when the key has no "-Code" part or the prefixed property is
      // absent.
      if (value == null)
        value = getAppProperty(key);
      return value;
    }
    catch (Exception e) 
    {
      // A null key throws above; the exception goes to ErrorHandler.report and null is returned.
      ErrorHandler.report(e); 
    }
    return null;
  }

/**
 * closes the application
 */
  public static final void exitApp()
  {
    // Both fields are cleared after use, so a second call, such as destroyApp after exitApp, does
    // nothing more.
    if (canvas != null) 
    {
      canvas.destroy();
      canvas = null;
    }
    if (instance != null) 
    {
      instance.notifyDestroyed();
      instance = null;
    }
  }

}
