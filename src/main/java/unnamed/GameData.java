package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * game settings read from /set.prm, the data file readers, text and box drawing and the settings
 * record store
 */
public final class GameData
{
  //** settings of /set.prm, in the order StoryScene.loadSettings reads them
  public static int[][] baseStats = new int[4][2];   ///< per job 1..3: max HP and max MP gained a level
  public static int difficulty;
  public static int language;
  public static String[] saveNames = new String[5];
  public static String playerLayout;                 ///< sprite layout of the player
  public static int[] boxColors = { 0x000080, 0xFFFFFF, 0x8080FF };  ///< fill, border, inner line
  public static int colorNormal = 0xFFFFFF;
  public static int colorAccent = 0xFFFF00;
  public static int colorDim = 0x808080;
  public static String configName;
  public static int encounterMin = 10;               ///< fewest steps between random encounters
  public static int encounterMax = 20;               ///< most steps between random encounters
  public static int facing;
  public static int mapLeft, mapTop, mapRight, mapBottom, mapZone;
  public static int defaultDisplayTime = 20;         ///< frames a centred box stays
  public static byte tileSizeY = 24;                 ///< frame height of the player
  public static boolean isDemo;
  public static byte loadingFrames;                  ///< frames of the loading icon
  public static byte secondIconFrames;
  public static byte offsetZ;
  public static int[] flags = new int[4];
  public static int seed;
  public static int[] growth = new int[12];          ///< per job 1..3: stats 6 to 9 gained a level
  public static int gold, gems, keys;
  public static int tileSize = 16;
  public static int spriteSize = 16;
  public static int vibration;
  public static Vector encounterTable = new Vector();
  public static String[] labels = new String[18];
  public static int volume = 5;                      ///< sound level 0..9
  public static boolean smsEnabled;
  public static int msgWrap = -1;
  public static int msgLines = 3;
  public static int msgX = 0;
  public static int msgY = 200;
  public static int boxX, boxY;
  public static int transitionStyle;
  public static int tintEnabled;
  public static int cursorStyle, menuStyle;
  public static boolean dimBackground;
  public static int mapScale;

  //** state
  public static int frameDelay = 8;                  ///< game loop delay in tens of milliseconds
  public static DataInputStream dataStream;
  public static byte[] smsPaid = new byte[10];
  public static byte currentVar;
  public static String smsAddress, smsMessage;
  public static int tintLevel;
  public static int[] tint = new int[3];
  public static boolean customDialog;
  public static int encounterDelay;
  public static NumberSprite loadingIcon, secondIcon;
  public static Image promoImage;
  public static Game game;

  public static int barColor = 0x404080;
  public static int arrowColor = 0xFFFFFF;
  public static int thumbColor = 0xC0C0FF;

  private static Random rnd = new Random();

/**
 * keep the game and apply the saved sound level to its player
 */
  public static void init(boolean unused, Game g, int unused2)
  {
    game = g;
    game.audio.setVolume(volume*10);
    game.audio.setMuted(volume==0);
  }

/**
 * open a resource as dataStream (null when it is missing)
 */
  public static void openFile(String path)
  {
    InputStream is = GameData.class.getResourceAsStream(path);
    dataStream = is==null ? null : new DataInputStream(is);
  }

  public static void openFile(String name, int n)
  {
    openFile(name+n);
  }

  public static String readString(DataInputStream in) throws java.io.IOException
  {
    return in.readUTF();
  }

/**
 * @return a count and that many shorts, null for a count of 0
 */
  public static short[] readShorts(DataInputStream in) throws java.io.IOException
  {
    int n = in.readShort();
    if (n<=0) return null;
    short[] s = new short[n];
    for (int i=0; i<n; i++)
      s[i] = in.readShort();
    return s;
  }

/**
 * @return a count and that many commands (String[]), null for a count of 0
 */
  public static Object[] readArgs(DataInputStream in) throws java.io.IOException
  {
    int n = in.readShort();
    if (n<=0) return null;
    Object[] commands = new Object[n];
    for (int i=0; i<n; i++)
    {
      String[] words = new String[in.readUnsignedByte()];
      for (int j=0; j<words.length; j++)
        words[j] = in.readUTF();
      commands[i] = words;
    }
    return commands;
  }

  public static CommandQueue readCommands(DataInputStream in) throws java.io.IOException
  {
    Object[] steps = readArgs(in);
    return steps==null ? null : new CommandQueue(steps);
  }

/**
 * @return the number between from and to, 0 when there is none
 */
  public static int parseNumber(String s, int from, int to)
  {
    try
    {
      return Integer.parseInt(s.substring(from, to).trim());
    }
    catch (Exception e) { }
    return 0;
  }

/**
 * @return the (optionally negative) digits that start at from
 */
  public static String readNumber(String s, int from)
  {
    int i = from;
    if (i<s.length() && s.charAt(i)=='-') i++;
    while (i<s.length() && Character.isDigit(s.charAt(i))) i++;
    return i>from && s.charAt(i-1)!='-' ? s.substring(from, i) : "";
  }

/**
 * split "a,b/c" into {{"a","b"},{"c"}}
 */
  public static Object[] parseList(String s, char itemSep, char wordSep)
  {
    Vector items = split(s, itemSep);
    Object[] list = new Object[items.size()];
    for (int i=0; i<list.length; i++)
    {
      Vector words = split((String)items.elementAt(i), wordSep);
      String[] w = new String[words.size()];
      words.copyInto(w);
      list[i] = w;
    }
    return list;
  }

  private static Vector split(String s, char sep)
  {
    Vector v = new Vector();
    int start = 0, i;
    while ((i = s.indexOf(sep, start))>=0)
    {
      v.addElement(s.substring(start, i));
      start = i+1;
    }
    v.addElement(s.substring(start));
    return v;
  }

  //** text and boxes

  public static int stringWidth(String s)
  {
    return ErrorHandler.font.stringWidth(s);
  }

  public static int charWidth(char c)
  {
    return ErrorHandler.font.charWidth(c);
  }

  public static void drawString(Graphics g, String s, int x, int y)
  {
    g.setFont(ErrorHandler.font);
    g.drawString(s, x, y, Graphics.TOP|Graphics.LEFT);
  }

/**
 * @return the width of the character
 */
  public static int drawChar(Graphics g, char c, int x, int y, boolean unused)
  {
    g.setFont(ErrorHandler.font);
    g.drawChar(c, x, y, Graphics.TOP|Graphics.LEFT);
    return charWidth(c);
  }

/**
 * framed box: colors are the fill, the border and the inner line
 */
  public static void drawBox(Graphics g, int x, int y, int w, int h, int[] colors)
  {
    g.setColor(colors[0]);
    g.fillRect(x, y, w, h);
    g.setColor(colors[1]);
    g.drawRect(x, y, w-1, h-1);
    g.setColor(colors[2]);
    g.drawRect(x+2, y+2, w-5, h-5);
  }

/**
 * cover level tenths of every ten rows with the current colour (blinds)
 */
  public static void fillBox(Graphics g, int x, int y, int w, int h, int level)
  {
    if (level<=0) return;
    if (level>10) level = 10;
    for (int row=y; row<y+h; row+=10)
      g.fillRect(x, row, w, level);
  }

/**
 * triangle pointing up (dir 1) or down (dir 2) with its tip at x, y
 */
  public static void drawArrow(Graphics g, int x, int y, int w, int h, int dir)
  {
    int base = dir==1 ? y+h : y-h;
    g.fillTriangle(x, y, x-w/2, base, x+w/2, base);
  }

  public static int red(int c)   { return (c>>16)&0xFF; }
  public static int green(int c) { return (c>>8)&0xFF; }
  public static int blue(int c)  { return c&0xFF; }

  public static int random(int n)
  {
    return n<=0 ? 0 : (rnd.nextInt()>>>1)%n;
  }

/**
 * @return a number from -n to n
 */
  public static int randomSigned(int n)
  {
    return random(2*n+1)-n;
  }

/**
 * @return the experience a hero has gathered on reaching the level
 */
  public static int levelExp(int level)
  {
    return level*level*10;
  }

/**
 * @return the image, null when it is missing
 */
  public static Image createImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (Exception e) { }
    return null;
  }

/**
 * write (or read back) the sound level and the paid messages in the record store "setting"
 */
  public static void flushData(boolean write)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("setting", true);
      if (write)
      {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bs);
        out.writeByte(volume);
        out.write(smsPaid);
        byte[] b = bs.toByteArray();
        if (rs.getNumRecords()>0)
          rs.setRecord(1, b, 0, b.length);
        else
          rs.addRecord(b, 0, b.length);
      }
      else if (rs.getNumRecords()>0)
      {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        volume = in.readUnsignedByte();
        in.readFully(smsPaid);
      }
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      ErrorHandler.report(e);
    }
  }

/**
 * split a billing code "address,text" into smsAddress and smsMessage
 */
  public static void setBillingCode(String code)
  {
    int i = code.indexOf(',');
    smsAddress = i<0 ? code : code.substring(0, i);
    smsMessage = i<0 ? "" : code.substring(i+1);
  }

/**
 * @return \c true only when the message was sent
 */
  public static boolean sendSms(String address, String text)
  {
    try
    {
      MessageConnection c = (MessageConnection)Connector.open("sms://"+address);
      try
      {
        TextMessage m = (TextMessage)c.newMessage(MessageConnection.TEXT_MESSAGE);
        m.setPayloadText(text);
        c.send(m);
      }
      finally
      {
        c.close();
      }
      return true;
    }
    catch (Throwable t) { }
    return false;
  }
}
