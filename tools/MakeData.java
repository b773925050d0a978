import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Writes the game's data files and blank placeholder pictures into the resource folder.
 * Run: java tools/MakeData.java src/main/resources
 */
public class MakeData
{
  static File root;
  static ByteArrayOutputStream bytes;
  static DataOutputStream out;

  public static void main(String[] args) throws Exception
  {
    root = new File(args[0]);
    settings();
    actors();
    items();
    events();
    help();
    maps();
    pictures();
    music();
  }

  static void begin()
  {
    bytes = new ByteArrayOutputStream();
    out = new DataOutputStream(bytes);
  }

  static void end(String path) throws IOException
  {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(bytes.toByteArray()); }
  }

  static void shorts(int... v) throws IOException
  {
    out.writeShort(v.length);
    for (int x : v) out.writeShort(x);
  }

  /** commands as GameData.readArgs reads them; each command is "word|word|..." */
  static void commands(String... c) throws IOException
  {
    out.writeShort(c.length);
    for (String command : c)
    {
      String[] words = command.split("\\|");
      out.writeByte(words.length);
      for (String w : words) out.writeUTF(w);
    }
  }

  /** /set.prm in the order StoryScene.loadSettings reads it */
  static void settings() throws IOException
  {
    begin();
    int[] hpMp = { 12, 8, 10, 2, 6, 4 };            // max HP, then max MP, gained a level by jobs 1..3
    for (int v : hpMp) out.writeByte(v);
    out.writeByte(0);
    out.writeByte(1);                                // difficulty
    out.writeInt(0);                                 // chapter
    out.writeByte(0);                                // language
    for (int i = 1; i <= 5; i++) out.writeUTF("存档" + i);
    out.writeUTF("4*2*2");                           // sprite layout of the player
    out.writeInt(0x101850); out.writeInt(0xFFFFFF); out.writeInt(0x6070C0);   // box colours
    out.writeInt(0xFFFFFF); out.writeInt(0xFFE040); out.writeInt(0x808080);   // text colours
    out.writeByte(0);
    out.writeUTF("rpg"); out.writeUTF(""); out.writeUTF("");
    out.writeByte(8); out.writeByte(16);             // steps between random encounters
    out.writeByte(2);
    for (int i = 0; i < 5; i++) out.writeShort(0);
    out.writeByte(20);                               // frames a centred box stays
    out.writeByte(24);                               // frame height of the player
    out.writeByte(0);
    out.writeByte(4);                                // frames of the loading icon
    out.writeByte(0); out.writeByte(0);
    for (int i = 0; i < 4; i++) out.writeInt(0);
    out.writeInt(0);
    int[] growth = { 3, 2, 1, 1,  1, 1, 3, 2,  2, 2, 2, 2 };   // stats 6..9 gained a level by jobs 1..3
    for (int v : growth) out.writeByte(v);
    out.writeInt(0); out.writeInt(0); out.writeInt(0);
    out.writeByte(16);                               // tile size
    out.writeByte(0);
    out.writeByte(0);                                // encounter table rows
    out.writeUTF("第一章　启程");
    for (int i = 1; i < 18; i++) out.writeUTF("");
    out.writeByte(5);                                // sound level
    out.writeBoolean(false);                         // sms
    for (int i = 0; i < 6; i++) out.writeShort(0);
    out.writeByte(0); out.writeByte(1); out.writeByte(0); out.writeByte(0); out.writeByte(0);
    out.writeShort(0);
    end("set.prm");
  }

  static void actor(int id, String name, int job, int icon, int... stats) throws IOException
  {
    out.writeShort(id);
    out.writeUTF(name);
    out.writeByte(job);
    shorts(icon);
    shorts(stats);
  }

  /** /property.bin: id, name, job, pictures, {level, HP, MP, stats 6..9, experience given} */
  static void actors() throws IOException
  {
    begin();
    out.writeShort(5);
    actor(1, "勇者", 1, 1, 1, 40, 10, 12, 6, 5, 5, 0);
    actor(2, "法师", 2, 2, 1, 30, 30, 8, 4, 12, 6, 0);
    actor(10, "史莱姆", 1, 10, 1, 20, 0, 8, 2, 1, 1, 12);
    actor(11, "野狼", 1, 11, 2, 30, 0, 11, 3, 2, 2, 20);
    actor(12, "魔王", 3, 12, 9, 300, 50, 40, 20, 10, 10, 200);
    end("property.bin");
  }

  static void item(int id, int kind, String name, String text, int price, int[] attributes, int useFlags, int icon, int count) throws IOException
  {
    out.writeShort(id);
    out.writeByte(kind);
    out.writeUTF(name);
    out.writeUTF(text);
    out.writeInt(price);
    shorts(attributes);
    shorts(useFlags, icon);
    out.writeShort(count);
  }

  /** /item.bin: attributes are HP restored, job, stats 6..9 added, MP restored */
  static void items() throws IOException
  {
    begin();
    out.writeShort(10);
    item(1, 0, "药草", "恢复30点生命", 10, new int[] { 30, 0, 0, 0, 0, 0, 0 }, 0, 0, 3);
    item(2, 1, "魔法水", "恢复20点魔法", 20, new int[] { 0, 0, 0, 0, 0, 0, 20 }, 0, 1, 1);
    item(3, 2, "全体药", "全体恢复20点生命", 50, new int[] { 20, 0, 0, 0, 0, 0, 0 }, 1, 2, 1);
    item(10, 10, "铁剑", "攻击+5", 100, new int[] { 0, 0, 5, 0, 0, 0, 0 }, 0, 3, 1);
    item(11, 10, "法杖", "法师专用", 80, new int[] { 0, 2, 3, 0, 2, 0, 0 }, 0, 4, 1);
    item(12, 11, "皮甲", "防御+3", 60, new int[] { 0, 0, 0, 3, 0, 0, 0 }, 0, 5, 1);
    item(13, 12, "皮帽", "防御+1", 30, new int[] { 0, 0, 0, 1, 0, 0, 0 }, 0, 6, 0);
    item(14, 13, "皮靴", "防御+1", 30, new int[] { 0, 0, 0, 1, 0, 0, 0 }, 0, 7, 0);
    item(15, 14, "护符", "全能力+2", 150, new int[] { 0, 0, 2, 2, 2, 2, 0 }, 0, 8, 0);
    item(30, 30, "旧钥匙", "村长家的钥匙", 0, new int[] { 0, 0, 0, 0, 0, 0, 0 }, 0, 9, 1);
    end("item.bin");
  }

  /** /event.bin: event 0 starts a new game */
  static void events() throws IOException
  {
    begin();
    out.writeShort(1);
    out.writeShort(0);
    commands("scene|1|5|5|2", "say|-1|醒来吧，勇者。村长有话对你说。");
    end("event.bin");
  }

  static void help() throws IOException
  {
    begin();
    StringBuilder h = new StringBuilder("游戏帮助\n\n");
    h.append("方向键：行走，在菜单中选择。\n确定键：交谈，确认，翻页。\n左软键：打开菜单，确认。\n右软键：返回。\n\n");
    h.append("在村子里和村民交谈，了解魔物的消息。\n走出村子南门便是森林，森林中随时会遇到魔物。\n");
    h.append("战斗中用方向键选择目标，确定键攻击。\n打倒全部敌人便获得经验，经验足够时升级。\n全员倒下则回到标题画面。\n\n");
    h.append("菜单中可以查看角色属性，更换装备，使用物品，查看道具。\n系统菜单中可以保存和读取进度，调整声音。\n");
    h.append("存档只能在允许的地方进行。\n\n祝你旅途愉快。");
    out.writeUTF(h.toString());
    out.writeUTF("关于\n\n角色扮演游戏\n版本 1.0.0\n\n感谢游玩。");
    end("help.bin");
  }

  static final int W = 20, H = 15;

  /** mapdata: columns, rows, a byte, then layers A, B and C */
  static void map(String path, int[][] walls, int[] gap) throws IOException
  {
    begin();
    out.writeInt(W); out.writeInt(H); out.writeByte(0);
    byte[] a = new byte[W * H], b = new byte[W * H], c = new byte[W * H];
    for (int r = 0; r < H; r++)
      for (int col = 0; col < W; col++)
      {
        a[r * W + col] = 1;
        boolean wall = r == 0 || col == 0 || r == H - 1 || col == W - 1;
        for (int[] w : walls) wall |= w[0] == col && w[1] == r;
        if (gap != null && gap[0] == col && gap[1] == r) wall = false;
        if (wall) { b[r * W + col] = 2; c[r * W + col] = 1; }
      }
    out.write(a); out.write(b); out.write(c);
    end(path);
  }

  /** walk: the steps that SerialMode takes, each a direction 0 up, 1 right, 2 down, 3 left */
  static void object(int id, String label, int col, int row, int facing, String sprite, String mode, int frameHeight, String talk, String... walk) throws IOException
  {
    out.writeByte(id);
    out.writeUTF(label);
    out.writeShort(col); out.writeShort(row);
    out.writeByte(facing); out.writeByte(0); out.writeByte(1); out.writeByte(1);
    out.writeUTF("4*2*2");
    out.writeUTF(sprite);
    out.writeUTF(mode);
    commands(walk);
    out.writeByte(2);                                // speed
    commands(talk);
    out.writeByte(frameHeight);
  }

  static void maps() throws IOException
  {
    // map 1, the village: a rock left of the start, a pen for the dog, an exit in the south wall
    int[][] walls = new int[13][];
    walls[0] = new int[] { 4, 5 };
    for (int i = 0; i < 6; i++) walls[1 + i] = new int[] { 12, 8 + i };
    for (int i = 0; i < 6; i++) walls[7 + i] = new int[] { 13 + i, 8 };
    map("mapdata1", walls, new int[] { 10, 14 });
    map("mapdata2", new int[0][], new int[] { 10, 0 });

    // scene 1: picture, map, no encounters, saving allowed, triggers, no script, objects
    begin();
    out.writeShort(1); out.writeShort(1);
    out.writeShort(0);
    out.writeBoolean(true);
    out.writeShort(2);
    out.writeShort(1); out.writeShort(7); out.writeShort(5);
    commands("say|-1|地上有一块奇怪的石板。");
    out.writeShort(1); out.writeShort(10); out.writeShort(14);
    commands("scene|2|10|1|2");
    out.writeShort(0);
    out.writeInt(5);
    object(1, "村长", 5, 7, 0, "npc", "still", 24, "say|1|勇者啊，南边的森林里有魔物出没。");
    object(2, "小狗", 15, 11, 2, "dog", "auto", 16, "say|2|汪汪！");
    object(3, "魔物", 15, 3, 2, "monster", "still", 24, "fight|1|1|2|2|10|11");
    object(4, "魔王", 17, 3, 2, "king", "still", 24, "fight|1|1|2|1|12");
    // a villager who paces the north side: west along row 1 to 3,1, then back east along row 2 to 6,2
    object(5, "村民", 12, 1, 3, "npc", "serial", 24, "say|5|今天天气真好。",
        "3", "3", "3", "3", "3", "3", "3", "3", "3", "2", "1", "1", "1");
    end("unnamed/scene1");

    // scene 2: the forest, with slimes and wolves: battle map 2, then enemy id and weight pairs
    begin();
    out.writeShort(2); out.writeShort(2);
    shorts(2, 10, 60, 11, 40);
    out.writeBoolean(false);                         // no saving in the forest
    out.writeShort(1);
    out.writeShort(1); out.writeShort(10); out.writeShort(0);
    commands("scene|1|10|13|0");
    out.writeShort(0);
    out.writeInt(0);
    end("unnamed/scene2");
  }

  static void png(String path, int w, int h, int rgb) throws IOException
  {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = img.getGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, w, h);
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    ImageIO.write(img, "png", f);
  }

  /** blank placeholders of the sizes the game loads */
  static void pictures() throws IOException
  {
    png("system/1.png", 240, 320, 0x182848);    // title
    png("system/5.png", 176, 16, 0x806040);     // 11 frames
    png("system/8.png", 16, 16, 0x806040);
    png("system/9.png", 8, 8, 0xFFE040);        // choice cursor
    png("system/10.png", 120, 12, 0x60A060);    // item icons, 12 x 12
    png("system/11.png", 77, 11, 0xFFFFFF);     // digits 0..9 and the sign, 7 x 11
    png("system/12.png", 48, 12, 0xFFE040);     // 4 frames
    png("system/14.png", 80, 14, 0x8080C0);
    png("system/15.png", 60, 40, 0x8080C0);
    png("system/16.png", 72, 12, 0xC08040);     // jobs 1..3
    png("system/18.png", 64, 16, 0xFFFFFF);     // loading icon, 4 frames
    png("system/4_1.png", 48, 48, 0xC0A080);    // head picture
    int[][] portraits = { { 1, 0x4060E0 }, { 2, 0xA040C0 }, { 10, 0x40C040 }, { 11, 0x806040 }, { 12, 0xC02020 } };
    for (int[] p : portraits) png("system/17_" + p[0] + ".png", 32, 32, p[1]);
    png("mappic/1.png", 48, 16, 0x3C8C3C);      // tiles, 16 x 16
    png("mappic/2.png", 48, 16, 0x2C5C2C);
    png("sprite/0.png", 32, 96, 0x4060E0);      // 4 directions x 2 frames, 16 x 24
    png("sprite/npc.png", 32, 96, 0xC0A080);
    png("sprite/dog.png", 32, 64, 0xE0E0E0);
    png("sprite/monster.png", 32, 96, 0x806040);
    png("sprite/king.png", 32, 96, 0xC02020);
    int[] logos = { 0x4060E0, 0x40A040, 0xC08040, 0xA040C0 };
    for (int i = 0; i < 4; i++) png("logo" + (i + 1) + ".png", 160, 80, logos[i]);   // splash, centred
    png("c.png", 40, 20, 0x6070C0);             // help and about: the back mark, bottom right
  }

  /** /music/2.mid, the jingle of effect 4: a silent track of three seconds */
  static void music() throws Exception
  {
    Sequence seq = new Sequence(Sequence.PPQ, 480);   // at the default 120 beats a minute
    seq.createTrack().add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), 6 * 480));
    File f = new File(root, "music/2.mid");
    f.getParentFile().mkdirs();
    MidiSystem.write(seq, 0, f);
  }
}
