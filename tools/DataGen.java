// DataGen: writes every data file of the game (placeholder art, texts, tables, scripts, maps) into
// src/main/assets, in the layouts that the game's own readers read. Run from the repo root:
//     java tools/DataGen.java
// It only encodes: encrypted files are made by the inverse of ResourceUtil's decrypt step, and the
// verified text carries the MD5 digest that ResourceUtil.loadVerifiedText checks.

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

public class DataGen {

    static final File OUT = new File("src/main/assets");

    /**
     * Order matters. titleAnims and World.write register images and animation sets. They must run
     * before images() writes the image bank and before anims() checks every set's images against
     * it.
     */
    public static void main(String[] args) throws Exception {
        // Set before any AWT class is used, so the drawing works without a display.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        texts();
        font();
        splash();
        titleArt();
        controls();
        sms();
        links();
        titleAnims();
        World.write();
        images();
        anims();
    }

    // ------------------------------------------------------------------ bytes

    /** A big-endian byte buffer; str() is ByteReader.readString's layout (s16 length + UTF-8). */
    static final class Bytes extends DataOutputStream {
        Bytes() {
            super(new ByteArrayOutputStream());
        }

        /**
         * Only the low 8 bits are kept, so b(-1) and b(0xFF) both write 0xFF; s() likewise keeps
         * the low 16 bits.
         */
        Bytes b(int v) throws IOException {
            writeByte(v);
            return this;
        }

        Bytes s(int v) throws IOException {
            writeShort(v);
            return this;
        }

        Bytes i(int v) throws IOException {
            writeInt(v);
            return this;
        }

        Bytes z(boolean v) throws IOException {
            writeBoolean(v);
            return this;
        }

        /**
         * writeUTF writes modified UTF-8 after an unsigned 16-bit byte count, and throws
         * UTFDataFormatException above 65535 bytes.
         */
        Bytes str(String v) throws IOException {
            writeUTF(v);
            return this;
        }

        Bytes raw(byte[] v) throws IOException {
            write(v);
            return this;
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void save(String name, byte[] data) throws IOException {
        Files.write(new File(OUT, name).toPath(), data);
    }

    /**
     * ResourceUtil.readDecryptedBlock's input: length (low byte first), then the text in 8-byte
     * blocks of two big-endian ints; the inverse of its decrypt step for the given mixFirst.
     */
    static byte[] block(byte[] plain, boolean mixFirst) throws IOException {
        // The length goes into two bytes, so 65535 is the limit.
        if (plain.length > 0xFFFF) {
            throw new IOException("block too long: " + plain.length);
        }
        // Zero padding up to whole 8-byte blocks: 13 bytes give n = 16 and an 18-byte result.
        int n = (plain.length + 7) / 8 * 8;
        ByteBuffer in = ByteBuffer.wrap(java.util.Arrays.copyOf(plain, n));
        ByteBuffer out = ByteBuffer.allocate(n + 2);
        // Only the length is low byte first (13 gives 0x0D 0x00); the blocks after it are
        // big-endian, ByteBuffer's default.
        out.put((byte) plain.length).put((byte) (plain.length >> 8));
        for (int i = 0; i < n; i += 8) {
            int p1 = in.getInt(i);
            int p2 = in.getInt(i + 4);
            int c1;
            int c2;
            // Undone by p2 = c2 ^ 0x1244FD19, then p1 = c1 ^ 0x76F74372 ^ c2.
            if (mixFirst) {
                c2 = p2 ^ 0x1244FD19;
                c1 = p1 ^ 0x76F74372 ^ c2;
            } else {
                // Undone by p1 = c1 ^ 0x76F74372, then p2 = c2 ^ 0x1244FD19 ^ c1.
                c1 = p1 ^ 0x76F74372;
                c2 = p2 ^ 0x1244FD19 ^ c1;
            }
            out.putInt(c1).putInt(c2);
        }
        return out.array();
    }

    /** The layout of ResourceUtil.decryptResource: two skipped bytes, then a block. */
    static byte[] wrapped(byte[] plain) throws IOException {
        // s(0) writes the two bytes that are skipped before the block.
        return new Bytes().s(0).raw(block(plain, false)).bytes();
    }

    /** loadVerifiedText: wrapped text, then its hex MD5 with the first and last characters swapped. */
    static byte[] verified(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (byte d : MessageDigest.getInstance("MD5").digest(plain)) {
            // Lowercase hex, two digits per byte, so 32 characters for the 16-byte digest.
            hex.append(String.format("%02x", d & 0xFF));
        }
        // A hex that starts with 3 and ends with c is stored starting with c and ending with 3.
        char first = hex.charAt(0);
        hex.setCharAt(0, hex.charAt(31));
        hex.setCharAt(31, first);
        // The 32 ASCII characters follow the wrapped block directly, with no length of their own.
        return new Bytes().raw(wrapped(plain)).raw(hex.toString().getBytes(StandardCharsets.US_ASCII)).bytes();
    }

    /** An encrypted PNG (*.fs, splash logos): one block with mixFirst. */
    static byte[] encryptedPng(byte[] png) throws IOException {
        return block(png, true);
    }

    /** A pack archive (PackArchive): index NAME.idx and one page NAME0.pkg. */
    static final class Pack {
        /**
         * Insertion order is index order; putting a name again replaces its data but keeps its
         * first position.
         */
        final Map<String, byte[]> entries = new LinkedHashMap<>();

        void put(String name, byte[] data) {
            entries.put(name, data);
        }

        void write(String name) throws IOException {
            Bytes idx = new Bytes().s(entries.size());
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            // Keyed by array identity. The same array object put under several names is written
            // once, and all of those names point at its offset. Equal arrays that are separate
            // objects are written twice.
            Map<byte[], Integer> written = new java.util.IdentityHashMap<>();
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                Integer at = written.get(e.getValue());
                if (at == null) {
                    at = page.size();
                    written.put(e.getValue(), at);
                    page.write(e.getValue());
                }
                // Index entry: UTF name, s32 length, s32 offset in the page.
                idx.str(e.getKey()).i(e.getValue().length).i(at);
            }
            save(name + ".idx", idx.bytes());
            save(name + "0.pkg", page.toByteArray());
        }
    }

    // ------------------------------------------------------------------ art

    static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;

    static byte[] png(int w, int h, Consumer<Graphics2D> paint) throws IOException {
        // ARGB leaves every pixel the painter does not touch transparent.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        paint.accept(g);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** One solid shape: 'r' rectangle, 'o' circle/ellipse, '<' '>' triangles; with an optional word. */
    static byte[] shape(int w, int h, char kind, int argb, String word, int wordColor) throws IOException {
        return png(w, h, g -> {
            fillShape(g, kind, 0, 0, w, h, argb);
            if (word != null) {
                word(g, word, 0, 0, w, h, wordColor);
            }
        });
    }

    static byte[] shape(int w, int h, char kind, int argb) throws IOException {
        return shape(w, h, kind, argb, null, 0);
    }

    static void fillShape(Graphics2D g, char kind, int x, int y, int w, int h, int argb) {
        // The top byte is alpha, so 0x80 there draws half transparent.
        g.setColor(new Color(argb, true));
        switch (kind) {
        case 'o':
            g.fillOval(x, y, w, h);
            break;
        case '>':
            g.fillPolygon(new Polygon(new int[] { x, x + w, x }, new int[] { y, y + h / 2, y + h }, 3));
            break;
        case '<':
            g.fillPolygon(new Polygon(new int[] { x + w, x, x + w }, new int[] { y, y + h / 2, y + h }, 3));
            break;
        case 'f': // a frame: the outline of a rectangle, 2 px wide
            g.setStroke(new BasicStroke(2));
            // Inset by 1 so that the 2 px stroke, centred on the path, stays inside w x h.
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            break;
        // Any other kind, 'r' included, is a filled rectangle.
        default:
            g.fillRect(x, y, w, h);
        }
    }

    /** A word centred in the box, in the largest Dialog size (up to 12) that fits. */
    static void word(Graphics2D g, String text, int x, int y, int w, int h, int argb) {
        // Sizes 12 down to 7 are tried. A word too wide or too tall even at 7 is still drawn at 7.
        int size = 12;
        Font f;
        do {
            f = new Font(Font.DIALOG, Font.BOLD, size);
            g.setFont(f);
            size--;
        } while (size > 6 && (g.getFontMetrics().stringWidth(text) > w - 2 || g.getFontMetrics().getAscent() > h));
        var m = g.getFontMetrics();
        g.setColor(new Color(argb, true));
        // The baseline puts the ascent-to-descent span in the middle: h 16, ascent 12 and descent
        // 3 give y + 12.
        g.drawString(text, x + (w - m.stringWidth(text)) / 2, y + (h + m.getAscent() - m.getDescent()) / 2);
    }

    // ------------------------------------------------------------------ txt.dat

    /** Text table entries (TextTable ids). World.texts adds the in-game ones. */
    static final TreeMap<Integer, String> TEXT = new TreeMap<>();

    static {
        TEXT.put(30, "返回");
        TEXT.put(65, "魂购买");
        TEXT.put(66, "VIP特权");
        TEXT.put(67, "重置技能");
        TEXT.put(68, "提升10级");
        TEXT.put(69, "获得20000金币");
        TEXT.put(74, "确定");
        TEXT.put(76, "请稍候...");
        TEXT.put(77, "是");
        TEXT.put(78, "否");
        TEXT.put(79, "确定");
        TEXT.put(81, "取消");
        TEXT.put(82, "购买成功");
        TEXT.put(84, "技能点+20");
        TEXT.put(85, "重置技能点");
        TEXT.put(86, "等级+10");
        TEXT.put(87, "最强佣兵");
        TEXT.put(91, "音量");
        TEXT.put(103, "更多游戏");
        TEXT.put(107, "点击继续");
        TEXT.put(115, "提示:按5键或点攻击按钮攻击");
        TEXT.put(116, "提示:按1、3、7、9键使用技能");
        TEXT.put(117, "提示:怒气满时按*键进入狂暴");
        TEXT.put(118, "提示:按#键切换武器");
        TEXT.put(119, "提示:生命过低时自动使用药品");
        TEXT.put(131, "是否开启音乐?");
    }

    /** TextTable: s16 N, then an N-byte block of {s16 C; C chars; s16 K; K x (key, offset, length)}. */
    static void texts() throws IOException {
        StringBuilder pool = new StringBuilder();
        Bytes table = new Bytes().s(TEXT.size());
        // TreeMap order, so the table lists ids ascending.
        for (Map.Entry<Integer, String> e : TEXT.entrySet()) {
            // Offsets and lengths count chars: 30 "返回" is (0, 2), 65 "魂购买" is (2, 3). Equal texts,
            // as at 74 and 79, are stored twice.
            table.s(e.getKey()).s(pool.length()).s(e.getValue().length());
            pool.append(e.getValue());
        }
        Bytes plain = new Bytes().s(pool.length());
        // writeChars writes two big-endian bytes per char, so the pool takes twice its s16 char
        // count in bytes.
        plain.writeChars(pool.toString());
        plain.raw(table.bytes());
        byte[] enc = block(plain.bytes(), false);
        // The block's length is written as s16 below, so it must stay within Short.MAX_VALUE.
        if (enc.length > Short.MAX_VALUE) {
            throw new IOException("txt.dat too long");
        }
        save("txt.dat", new Bytes().s(enc.length).raw(enc).bytes());
    }

    /**
     * BitmapFont header with no glyphs: wide cells 12x12 (18 bytes), narrow 6x12 (9 bytes). Every
     * character is then drawn with the platform font at those advances.
     */
    static void font() throws IOException {
        // A cell's byte count is its bits over 8: 12 x 12 / 8 = 18 and 6 x 12 / 8 = 9.
        save("font.dat", new Bytes().s(0).b(12).b(12).s(18).b(6).b(12).s(9).i(0).bytes());
    }

    // ------------------------------------------------------------------ start and title

    /** Help and about: the two parts after the logo list in logofree.fs (Game.configHead/configTail). */
    static final String HELP = "方向键或2、4、6、8:移动&5键或确定键:攻击、对话&1、3、7、9键:使用技能&*键:怒气满时进入狂暴"
            + "&#键:切换武器(双刀/拳刃/长矛)&左软键:打开菜单&菜单:物品、技能、状态、成就、排行、地图&存档:找向导&右软键:返回"
            + "&生命过低时自动使用药品&击败敌人获得魂与金币&魂可用于雇佣佣兵"
            + "&触屏:左下摇杆移动&触屏:右下按钮攻击&触屏:右上按钮切换武器";
    static final String ABOUT = "动作角色扮演游戏&版本 2.0&平台:Android&屏幕:480×272 横屏&操作:按键与触屏"
            + "&存档:3个存档位与1个自动存档&音量:5级,在\"声音\"中调节&图片:占位素材&声音:占位素材"
            + "&数据:由 tools/DataGen.java 生成&更多游戏:标题画面右下角&分享:标题画面右上角&退出:标题菜单\"退出\"&感谢游玩!";

    static void splash() throws Exception {
        save("logo.fs", encryptedPng(shape(120, 60, 'r', 0xFF203060, "LOGO", WHITE)));
        // The three parts are joined with ';', so HELP and ABOUT must not contain one. "logo.fs"
        // names the file written just above.
        save("logofree.fs", verified("logo.fs;" + HELP + ";" + ABOUT));
    }

    static void titleArt() throws IOException {
        save("bigmap.png", shape(480, 272, 'r', 0xFF2E5A3A));
        save("xiafangtiao.png", shape(140, 20, 'r', 0xFF6B4A2A));
        save("jianbian.png", shape(8, 36, 'r', 0xFF3A2E5A));
        save("xuanxiangkuang.png", shape(120, 32, 'r', 0xFF5A3A1E));
        save("zhubiaoti.fs", encryptedPng(shape(220, 56, 'r', 0xFFB08A30, "ACTION RPG", BLACK)));
    }

    /** The 17 touch-control images of BattleControls; a pressed/active state is brighter. */
    static void controls() throws IOException {
        save("daquan.png", shape(120, 120, 'o', 0x806080C0));
        save("daquan0.png", shape(120, 120, 'o', 0x60808080));
        save("yuandian.png", shape(40, 40, 'o', 0xE060A0FF));
        save("yuandian0.png", shape(40, 40, 'o', 0xA0A0A0A0));
        save("tubiao22X22.png", shape(22, 22, 'r', 0xFFC0A040, "I", BLACK));
        save("gongji_an.png", shape(64, 64, 'o', 0xC0A02020, "ATK", WHITE));
        save("gongji_liang.png", shape(64, 64, 'o', 0xF0FF6060, "ATK", BLACK));
        save("wuqiweixuanzhong.png", shape(30, 30, 'r', 0xC0404040));
        save("wuqixuanzhongkuang.png", shape(36, 36, 'r', 0xFFE0C040));
        save("dazhaojian.png", shape(48, 48, 'o', 0xD08030C0, "RAGE", WHITE));
        save("jian_an.png", shape(14, 14, 'r', 0xFF806060, "S", WHITE));
        save("quantao_an.png", shape(14, 14, 'r', 0xFF608060, "G", WHITE));
        save("qiang_an.png", shape(14, 14, 'r', 0xFF606080, "P", WHITE));
        save("jian_xuanzhong.png", shape(20, 20, 'r', 0xFFE04040, "S", WHITE));
        save("quantao_xuanzhong.png", shape(20, 20, 'r', 0xFF40B040, "G", WHITE));
        save("qiang_xuanzhong.png", shape(20, 20, 'r', 0xFF4060E0, "P", WHITE));
        save("jinengkuang.png", shape(56, 36, 'r', 0x80303030));
    }

    /** sms.fs: s16 pages, s16 chapters, per page name, address, text, width, height, no second entry. */
    static void sms() throws IOException {
        String[] names = { "开启全部剧情", "获得20000金币", "原地复活", "VIP特权", "重置技能", "提升10级", "最强佣兵" };
        // s16 page count, then a chapter count of 1.
        Bytes b = new Bytes().s(names.length).s(1);
        for (int i = 0; i < names.length; i++) {
            // Addresses run from "00000" to "00006"; width and height are 1; false means no second
            // entry.
            b.str(names[i]).str("0000" + i).str("购买" + names[i]).s(1).s(1).z(false);
        }
        save("sms.fs", wrapped(b.bytes()));
    }

    /** 1.link: pages {u16 png length, png, UTF name, UTF text}, s16, then the named images 0-3.png. */
    static void links() throws IOException {
        int[] colours = { 0xFF306090, 0xFF903060 };
        // The page count here is one byte, unlike the s16 counts elsewhere.
        Bytes b = new Bytes().b(colours.length);
        for (int i = 0; i < colours.length; i++) {
            byte[] page = shape(160, 96, 'r', colours[i], "GAME " + (i + 1), WHITE);
            // The PNG length goes into 16 bits, so a page image must stay within 65535 bytes.
            b.s(page.length).raw(page).str("精彩游戏" + (i + 1)).str("更多游戏" + (i + 1));
        }
        b.s(0);
        Object[][] named = {
            { "0.png", shape(40, 20, 'r', 0xFFE08020, "MORE", BLACK) },
            { "1.png", shape(20, 30, '<', 0xFFFFFFFF) },
            { "2.png", png(10, 20, g -> {
                fillShape(g, 'o', 0, 0, 10, 10, 0xFFFFFFFF);
                fillShape(g, 'o', 0, 10, 10, 10, 0xFF606060);
            }) },
            { "3.png", shape(20, 4, 'r', 0xFF808080) },
        };
        // Again a one-byte count.
        b.b(named.length);
        for (Object[] n : named) {
            byte[] png = (byte[]) n[1];
            b.str((String) n[0]).s(png.length).raw(png);
        }
        save("1.link", wrapped(b.bytes()));
    }

    // ------------------------------------------------------------------ image bank

    /** ImageBank ids -> PNG, all in the image pack under "i<id>.png". */
    static final TreeMap<Integer, byte[]> IMAGES = new TreeMap<>();

    static void image(int id, byte[] png) {
        // images(), titleAnims() and worldImages() share one id space. A repeated id would
        // silently replace an image, so it throws instead.
        if (IMAGES.put(id, png) != null) {
            throw new IllegalStateException("image id used twice: " + id);
        }
    }

    static final String[] MENU = { "NEW GAME", "CONTINUE", "SOUND", "HELP", "ABOUT", "EXIT" };

    /** images.dat: s16 N, N x {s16 id, UTF name, UTF path ""}; the pack holds each name. */
    static void images() throws IOException {
        image(77, shape(24, 8, 'o', 0x80000000));
        image(95, shape(8, 6, 'r', 0xFFC0C0C0));
        image(96, shape(6, 12, 'r', 0xFF808080));
        // Six rows of 16 px, one per MENU entry: 6 x 16 = 96 is the image height, and c needs one
        // colour per entry.
        image(132, png(80, 96, g -> {
            int[] c = { 0xFF2060A0, 0xFF208040, 0xFF806020, 0xFF606060, 0xFF603080, 0xFFA02020 };
            for (int i = 0; i < MENU.length; i++) {
                fillShape(g, 'r', 0, i * 16, 80, 16, c[i]);
                word(g, MENU[i], 0, i * 16, 80, 16, WHITE);
            }
        }));
        image(134, shape(16, 16, '>', 0xFFD0B040));
        image(202, shape(8, 8, 'r', 0xFFD0B040));
        image(203, shape(10, 18, 'f', 0xFFE0E0E0));
        // TreeMap order: ids ascending in images.dat and in the pack.
        Bytes dat = new Bytes().s(IMAGES.size());
        Pack pack = new Pack();
        for (Map.Entry<Integer, byte[]> e : IMAGES.entrySet()) {
            String name = "i" + e.getKey() + ".png";
            // The path is always empty; the name is the pack entry.
            dat.s(e.getKey()).str(name).str("");
            pack.put(name, e.getValue());
        }
        save("images.dat", dat.bytes());
        pack.write("image");
    }

    // ------------------------------------------------------------------ animation sets

    /** One frame: image index in the set, image rect, body box, attack box (l,t,r,b), ticks. */
    static final class Frame {
        final int image, dx, dy, w, h, ticks;
        final int[] hit, atk;

        Frame(int image, int dx, int dy, int w, int h, int[] hit, int[] atk, int ticks) {
            this.image = image;
            this.dx = dx;
            this.dy = dy;
            this.w = w;
            this.h = h;
            this.hit = hit;
            this.atk = atk;
            this.ticks = ticks;
        }
    }

    static final int[] NONE = { 0, 0, 0, 0 };

    /** A frame whose image of w x h stands on the origin (feet), centred; no boxes. */
    static Frame still(int image, int w, int h) {
        // 12 x 16 gives dx -6 and dy -16, so the image's bottom centre sits on the origin.
        return new Frame(image, -w / 2, -h, w, h, NONE, NONE, 1);
    }

    /** A frame whose image of w x h is centred on the origin; no boxes. */
    static Frame centred(int image, int w, int h, int ticks) {
        return new Frame(image, -w / 2, -h / 2, w, h, NONE, NONE, ticks);
    }

    static final class Anim {
        final int[] imageIds;
        final List<Frame[]> seqs = new ArrayList<>();

        Anim(int... imageIds) {
            this.imageIds = imageIds;
        }

        Anim seq(Frame... frames) {
            seqs.add(frames);
            return this;
        }
    }

    static final TreeMap<Integer, Anim> ANIMS = new TreeMap<>();

    static Anim anim(int id, int... imageIds) {
        Anim a = new Anim(imageIds);
        if (ANIMS.put(id, a) != null) {
            throw new IllegalStateException("anim id used twice: " + id);
        }
        return a;
    }

    /** Title sets: 36 (triggers 0-4, arrows 5 right and 6 left), 40, 42, 97, 98, 99; 120 cursor. */
    static void titleAnims() throws IOException {
        image(10, shape(16, 20, '>', 0xFFFFE060));
        image(11, shape(16, 20, '<', 0xFFFFE060));
        image(12, shape(12, 16, 'r', 0xFFFFC000, "!", BLACK));
        image(13, shape(24, 24, 'o', 0xFFFF8030));
        image(14, shape(22, 22, 'f', 0xFFFFFF60));
        Anim a = anim(36, 10, 11, 12);
        for (int s = 0; s < 5; s++) {
            a.seq(still(2, 12, 16));
        }
        a.seq(new Frame(0, -8, -24, 16, 20, NONE, NONE, 1));
        a.seq(new Frame(1, -8, -24, 16, 20, NONE, NONE, 1));
        anim(40, 12).seq(still(0, 12, 16));
        anim(42, 12).seq(still(0, 12, 16));
        anim(97, 13).seq(still(0, 24, 24));
        anim(98, 13).seq(still(0, 24, 24));
        anim(99, 13).seq(still(0, 24, 24));
        anim(120, 14).seq(centred(0, 22, 22, 1));
    }

    /** anim.idx/anim0.pkg: entry "index" (s16 N, per id s8 count + s16 image ids) and "anim<id>". */
    static void anims() throws IOException {
        Pack pack = new Pack();
        // The index covers every id from 0 to the highest: with 120 the highest, 121 entries.
        int n = ANIMS.lastKey() + 1;
        Bytes index = new Bytes().s(n);
        for (int id = 0; id < n; id++) {
            Anim a = ANIMS.get(id);
            if (a == null) {
                // An id with no set gets a count of 0.
                index.b(0);
                continue;
            }
            index.b(a.imageIds.length);
            for (int img : a.imageIds) {
                // Every image must already be registered, which main ensures by running this last.
                if (!IMAGES.containsKey(img)) {
                    throw new IllegalStateException("anim " + id + " uses missing image " + img);
                }
                index.s(img);
            }
        }
        pack.put("index", index.bytes());
        for (Map.Entry<Integer, Anim> e : ANIMS.entrySet()) {
            Bytes b = new Bytes().b(e.getValue().seqs.size());
            for (Frame[] seq : e.getValue().seqs) {
                b.b(seq.length);
                for (Frame f : seq) {
                    // Each frame takes 26 bytes: 1 image byte, 4 s16 for the rect, 4 for the body
                    // box, 4 for the attack box, and 1 ticks byte.
                    b.b(f.image).s(f.dx).s(f.dy).s(f.w).s(f.h);
                    for (int v : f.hit) {
                        b.s(v);
                    }
                    for (int v : f.atk) {
                        b.s(v);
                    }
                    b.b(f.ticks);
                }
            }
            pack.put("anim" + e.getKey(), b.bytes());
        }
        pack.write("anim");
    }

    // ------------------------------------------------------------------ the game's content (issue 10)

    /** A script entry (ScriptInterpreter.loadScript): s16 n, n opcodes, n s16 offsets, s32 length, arguments. */
    static final class Script {
        final List<Integer> ops = new ArrayList<>();
        final List<Integer> offsets = new ArrayList<>();
        final ByteArrayOutputStream args = new ByteArrayOutputStream();

        Script op(int code, Bytes a) throws IOException {
            ops.add(code);
            // The offset is where this op's arguments start. An op without arguments gets the same
            // offset as the op after it.
            offsets.add(args.size());
            args.write(a.bytes());
            return this;
        }

        Script op(int code) throws IOException {
            return op(code, a());
        }

        byte[] bytes() throws IOException {
            // Offsets are s16, so the arguments must stay within Short.MAX_VALUE.
            if (args.size() > Short.MAX_VALUE) {
                throw new IOException("script too long");
            }
            Bytes b = new Bytes().s(ops.size());
            for (int o : ops) {
                b.b(o);
            }
            for (int o : offsets) {
                b.s(o);
            }
            return b.i(args.size()).raw(args.toByteArray()).bytes();
        }
    }

    static Bytes a() {
        return new Bytes();
    }

    /** Condition operands (format-condition.md): a script variable, a constant, a quest, an item count. */
    static Bytes var(String name) throws IOException {
        // A tag comes first: 0 s32 constant, 1 variable name, 3 quest started, 5 quest done, 6
        // item id and count byte.
        return a().b(1).str(name);
    }

    static Bytes num(int n) throws IOException {
        return a().b(0).i(n);
    }

    static Bytes questDone(int id) throws IOException {
        return a().b(5).s(id);
    }

    static Bytes questStarted(int id) throws IOException {
        return a().b(3).s(id);
    }

    static Bytes hasItem(int id, int count) throws IOException {
        return a().b(6).s(id).b(count);
    }

    /** IF / ELSEIF argument: u8 op (1 ==, 2 !=, 3 <, 4 <=, 5 >, 6 >=), operand A, operand B. */
    static Bytes cond(int op, Bytes left, Bytes right) throws IOException {
        return a().b(op).raw(left.bytes()).raw(right.bytes());
    }

    /** Behavior.read, simple kind: bool true, s8 speed left/right, s8 speed up/down, s16 set, s16 seq left, s16 0, s16 seq right. */
    static Bytes simple(int speedH, int speedV, int set, int seqLeft, int seqRight) throws IOException {
        // The s16 0 sits between the two sequences; the one set applies to both.
        return a().z(true).b(speedH).b(speedV).s(set).s(seqLeft).s(0).s(seqRight);
    }

    /**
     * Behavior.read, multi-step kind (MapAttributes): one step per (seqLeft, seqRight) pair of
     * `frames` frames each, no movement, frame types -1 (no sound) and 7 (done) on the last frame.
     */
    static Bytes steps(int set, int frames, int[][] seqs) throws IOException {
        Bytes b = a().z(false).b(seqs.length);
        for (int[] s : seqs) {
            b.s(set).s(s[0]);
        }
        b.b(seqs.length);
        for (int[] s : seqs) {
            b.s(set).s(s[1]);
        }
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < seqs.length; i++) {
                // Per side: the first frame of each step, then the total. With 2 steps of 2
                // frames: 0, 2, then 4.
                b.s(i * frames);
            }
            b.s(seqs.length * frames);
            for (int i = 0; i < seqs.length * frames; i++) {
                // The frame type goes in the top 16 bits. A step's last frame gets 7 << 16 =
                // 0x00070000, every other frame 0xFFFF0000, whose top half is -1 as a signed
                // short.
                int type = i % frames == frames - 1 ? 7 : 0xFFFF;
                b.i(type << 16);
            }
        }
        return b;
    }

    /** Item.readFrom record. Categories: 0 consumable, 10 quest item, 1/6/7 weapons, 2/3 armour, 5 no slot. */
    static Bytes item(int id, int icon, int category, int price, int level, int quality, String name, String text,
            int... ops) throws IOException {
        // Layout: s16 icon, u8 category, s16 id, s32 price, s16 level, u8 quality, a zero byte,
        // UTF name, UTF text, s16 op count, then s16 ops.
        Bytes b = a().s(icon).b(category).s(id).i(price).s(level).b(quality).b(0).str(name).str(text).s(ops.length);
        for (int o : ops) {
            b.s(o);
        }
        return b;
    }

    static final class World {
        static final String HERO = "主角";
        /** Animation sets of the world. */
        static final int HERO_SET = 100, ENEMY_SET = 101, NPC_SET = 102, MERC_SET = 103;

        static void write() throws Exception {
            worldImages();
            worldAnims();
            items();
            roles();
            maps();
            scripts();
            tables();
            audio();
        }

        static void worldImages() throws IOException {
            // Colour 0 is fully transparent: image 1 is an empty 1 x 1 pixel for set 0.
            image(1, shape(1, 1, 'r', 0));
            image(20, shape(16, 32, 'r', 0xFF3050C0, "H", WHITE));
            image(21, shape(16, 32, 'r', 0xFF5070E0, "H", WHITE));
            image(22, shape(16, 32, 'r', 0xFFE07070, "H", WHITE));
            image(23, shape(20, 36, 'r', 0xFF9030C0, "H", WHITE));
            image(24, shape(40, 32, 'r', 0xFFF08020, "HIT", BLACK));
            image(25, shape(56, 36, 'r', 0xFFF0E040, "SKILL", BLACK));
            // Weapon skins (item op 18 puts one in the hero's swing slot; Hero.updateWeaponEffects frees the others).
            image(48, shape(40, 32, 'r', 0xFFF08020, "BLADE", BLACK));
            image(71, shape(40, 32, 'r', 0xFF40C0F0, "FIST", BLACK));
            image(54, shape(40, 32, 'r', 0xFFC0F040, "SPEAR", BLACK));
            image(30, shape(16, 28, 'r', 0xFF802020, "E", WHITE));
            image(31, shape(36, 28, 'r', 0xFFD03030, "HIT", WHITE));
            image(32, shape(24, 8, 'r', 0xFF606060));
            image(35, shape(16, 32, 'r', 0xFF208040, "NPC", WHITE));
            image(36, shape(16, 32, 'r', 0xFF20A0A0, "M", WHITE));
            image(40, shape(32, 32, 'o', 0x80FFE040));
            image(41, shape(12, 12, 'o', 0xFFFFFFA0));
            image(42, shape(16, 16, 'o', 0xFFFFFFFF, "!", BLACK));
            image(43, shape(28, 12, 'r', 0xFF40C040, "UP", WHITE));
            // Tileset: column 0 floor, column 1 wall.
            image(50, png(32, 16, g -> {
                fillShape(g, 'r', 0, 0, 16, 16, 0xFF4A7A3A);
                fillShape(g, 'r', 16, 0, 16, 16, 0xFF6A5A4A);
            }));
            image(60, shape(240, 150, 'r', 0xFF3A6A8A, "WORLD MAP", WHITE));
            // Item icons: 16x16 cells, 8 across, 12 down (status marks at (2,7) (2,11) (3,6) (4,6) (5,6)).
            image(111, png(128, 192, g -> {
                // 96 = 8 x 12 cells; i * 37 % 96 spreads the hues of neighbouring cells apart.
                for (int i = 0; i < 96; i++) {
                    int c = Color.HSBtoRGB((i * 37 % 96) / 96f, 0.7f, 0.9f);
                    fillShape(g, i % 3 == 0 ? 'o' : 'r', i % 8 * 16 + 2, i / 8 * 16 + 2, 12, 12, c);
                }
            }));
            // Skill icons: 16x16 cells, 7 across, one row per weapon type.
            image(91, png(112, 48, g -> {
                int[] c = { 0xFFE04040, 0xFF40B040, 0xFF4060E0 };
                for (int i = 0; i < 21; i++) {
                    fillShape(g, 'o', i % 7 * 16 + 1, i / 7 * 16 + 1, 14, 14, c[i / 7]);
                    // Each row is numbered 1 to 7.
                    word(g, String.valueOf(i % 7 + 1), i % 7 * 16, i / 7 * 16, 16, 16, WHITE);
                }
            }));
        }

        static int[] box(int l, int t, int r, int b) {
            return new int[] { l, t, r, b };
        }

        /** A frame of an actor standing on its feet: image w x h centred above the origin, body box, optional attack box. */
        static Frame body(int image, int w, int h, int dx, int[] atk, int ticks) {
            // The body box is always 16 wide, from -8 to 8, and as tall as the image.
            return new Frame(image, dx, -h, w, h, box(-8, -h, 8, 0), atk, ticks);
        }

        static void worldAnims() throws IOException {
            anim(0, 1).seq(still(0, 1, 1));
            // Hero: 0/1 stand, 2/3 walk, 4-7 the two attack steps, 8/9 rage, 10/11 hurt, 12/13 skill;
            // images 4 and 5 are the weapon-skin slots.
            Anim h = anim(HERO_SET, 20, 21, 22, 23, 24, 25);
            h.seq(body(0, 16, 32, -8, NONE, 1)).seq(body(0, 16, 32, -8, NONE, 1));
            h.seq(body(1, 16, 32, -8, NONE, 2), body(0, 16, 32, -8, NONE, 2));
            h.seq(body(1, 16, 32, -8, NONE, 2), body(0, 16, 32, -8, NONE, 2));
            // Sequences 4-7. In each pair the first faces left (attack box left of the feet) and
            // the second faces right. roles() uses them as steps {4, 5} and {6, 7}.
            for (int step = 0; step < 2; step++) {
                // Frame image 4 is the set's fifth id, 24, the swing slot.
                h.seq(body(0, 16, 32, -8, NONE, 1), body(4, 40, 32, -32, box(-44, -28, -4, 8), 2));
                h.seq(body(0, 16, 32, -8, NONE, 1), body(4, 40, 32, -8, box(4, -28, 44, 8), 2));
            }
            h.seq(body(3, 20, 36, -10, NONE, 4)).seq(body(3, 20, 36, -10, NONE, 4));
            h.seq(body(2, 16, 32, -8, NONE, 3)).seq(body(2, 16, 32, -8, NONE, 3));
            h.seq(body(3, 20, 36, -10, NONE, 1), body(5, 56, 36, -56, box(-60, -32, 0, 10), 3));
            h.seq(body(3, 20, 36, -10, NONE, 1), body(5, 56, 36, 0, box(0, -32, 60, 10), 3));
            // Enemy: 0/1 stand, 2/3 walk, 4/5 attack, 6/7 hurt, 8 dead.
            Anim e = anim(ENEMY_SET, 30, 31, 32);
            e.seq(body(0, 16, 28, -8, NONE, 1)).seq(body(0, 16, 28, -8, NONE, 1));
            e.seq(body(0, 16, 28, -8, NONE, 2)).seq(body(0, 16, 28, -8, NONE, 2));
            e.seq(body(0, 16, 28, -8, NONE, 3), body(1, 36, 28, -28, box(-36, -24, -4, 8), 3));
            e.seq(body(0, 16, 28, -8, NONE, 3), body(1, 36, 28, -8, box(4, -24, 36, 8), 3));
            e.seq(body(0, 16, 28, -8, NONE, 3)).seq(body(0, 16, 28, -8, NONE, 3));
            // Sequence 8, dead: image 32 lying flat, for 6 ticks.
            e.seq(new Frame(2, -12, -8, 24, 8, NONE, NONE, 6));
            // Villagers (talk only, no body box) and the companion.
            Anim n = anim(NPC_SET, 35);
            n.seq(new Frame(0, -8, -32, 16, 32, NONE, NONE, 1)).seq(new Frame(0, -8, -32, 16, 32, NONE, NONE, 1));
            // Image 1 of this set is 24, the same image as the hero's swing.
            Anim m = anim(MERC_SET, 36, 24);
            m.seq(body(0, 16, 32, -8, NONE, 1)).seq(body(0, 16, 32, -8, NONE, 1));
            m.seq(body(0, 16, 32, -8, NONE, 2)).seq(body(0, 16, 32, -8, NONE, 2));
            m.seq(body(0, 16, 32, -8, NONE, 2), body(1, 40, 32, -32, box(-40, -28, -4, 8), 3));
            m.seq(body(0, 16, 32, -8, NONE, 2), body(1, 40, 32, -8, box(4, -28, 40, 8), 3));
            // Effects: every sequence the code asks for, a few frames of one plain shape.
            int[][] effects = { { 33, 2 }, { 35, 2 }, { 38, 2 }, { 47, 8 }, { 57, 2 }, { 61, 4 }, { 65, 2 }, { 73, 2 }, { 88, 1 } };
            for (int[] fx : effects) {
                Anim a = anim(fx[0], fx[0] == 88 ? 41 : 40);
                for (int s = 0; s < fx[1]; s++) {
                    int size = fx[0] == 88 ? 12 : 32;
                    a.seq(new Frame(0, -size / 2, -size, size, size, NONE, NONE, 2),
                            new Frame(0, -size / 2, -size - 2, size, size, NONE, NONE, 2));
                }
            }
            // Set 78 rises from -48 to -56 over its two frames.
            anim(78, 43).seq(new Frame(0, -14, -48, 28, 12, NONE, NONE, 3), new Frame(0, -14, -56, 28, 12, NONE, NONE, 3));
            // Emotes and status marks (GamePanel: 7 burning, 1/2 marks, 8 leader, 9 elite).
            Anim emote = anim(34, 42);
            for (int s = 0; s < 10; s++) {
                Frame[] f = new Frame[4];
                for (int i = 0; i < 4; i++) {
                    // Odd frames sit 1 px higher, giving a small bob.
                    f[i] = new Frame(0, -8, -16 - (i & 1), 16, 16, NONE, NONE, 2);
                }
                emote.seq(f);
            }
        }

        /** /item.dat: s16 count, Item records (Game.initData). */
        static void items() throws IOException {
            List<byte[]> all = new ArrayList<>();
            for (int i = 0; i < 16; i++) {
                // i = 2 gives icon 10, quality 2, name 幸运药3 and ops 8, 60. Every third item
                // starting at i = 0 gets icon 0.
                all.add(item(i, i % 3 == 0 ? 0 : 8 + i, 0, 10, 1, i % 5, "幸运药" + (i + 1), "恢复生命" + (i + 1) * 20, 8, (i + 1) * 20).bytes());
            }
            // Each weapon ends with op 18 and a skin image (48, 71 or 54), all registered in
            // worldImages.
            all.add(item(95, 1, 1, 100, 1, 0, "铁双刀", "普通的双刀", 4, 10, 18, 48).bytes());
            all.add(item(96, 1, 1, 500, 5, 1, "精钢双刀", "锋利的双刀", 4, 25, 18, 48).bytes());
            all.add(item(97, 1, 1, 5000, 30, 3, "神兵双刀", "30级才能装备", 4, 80, 18, 48).bytes());
            all.add(item(98, 2, 6, 100, 1, 0, "铁拳刃", "普通的拳刃", 4, 12, 18, 71).bytes());
            all.add(item(99, 2, 6, 500, 5, 1, "精钢拳刃", "锋利的拳刃", 4, 28, 18, 71).bytes());
            all.add(item(100, 3, 7, 100, 1, 0, "铁长矛", "普通的长矛", 4, 11, 18, 54).bytes());
            all.add(item(101, 3, 7, 500, 5, 1, "精钢长矛", "锋利的长矛", 4, 26, 18, 54).bytes());
            all.add(item(102, 4, 2, 80, 1, 0, "布甲", "普通的护甲", 7, 5).bytes());
            all.add(item(103, 4, 2, 400, 5, 1, "皮甲", "结实的护甲", 7, 12).bytes());
            // The set: two pieces share set id 1 (op 16) and give a bonus per equipped piece count (op 11).
            all.add(item(104, 5, 2, 800, 1, 2, "勇者之铠", "勇者套装", 7, 8, 16, 1, 11, 1, 4, 5, -1, 2, 6, 100, -1).bytes());
            all.add(item(105, 5, 3, 800, 1, 2, "勇者之盔", "勇者套装", 7, 6, 16, 1, 11, 1, 4, 5, -1, 2, 6, 100, -1).bytes());
            all.add(item(106, 6, 3, 60, 1, 0, "布帽", "普通的帽子", 7, 3).bytes());
            all.add(item(200, 7, 10, 0, 1, 0, "草药", "村长要的草药").bytes());
            all.add(item(316, 0, 0, 50, 1, 0, "小血瓶", "恢复100生命", 8, 100).bytes());
            all.add(item(317, 0, 0, 150, 1, 1, "中血瓶", "恢复300生命", 8, 300).bytes());
            all.add(item(318, 0, 0, 400, 1, 2, "大血瓶", "恢复全部生命", 9).bytes());
            for (int i = 0; i < 5; i++) {
                // Ids 400-404, each giving its own id after op 17.
                all.add(item(400 + i, 9, 5, 0, 1, 0, "秘籍" + (i + 1), "快捷技能" + (i + 1), 17, 400 + i).bytes());
            }
            Bytes b = new Bytes().s(all.size());
            for (byte[] r : all) {
                b.raw(r);
            }
            // The talk1 shop and the roleItem drops use ids 316-318, 95, 97, 98, 100, 104 and 105,
            // all written here.
            save("item.dat", b.bytes());
        }

        /** role.idx/role0.pkg: role0 the hero, role1 the bandit, role2 villagers, role4 the companion. */
        static void roles() throws IOException {
            Pack pack = new Pack();
            // Hero: 11 behaviours per weapon form (state 0 attack, 1 walk, 2 stand, 3 rage, 4 hurt,
            // 5 special, 6-10 skill actions), three forms alike; then 7 skills per form.
            Bytes hero = new Bytes().s(0).b(33);
            for (int form = 0; form < 3; form++) {
                // The attack steps are hero sequences 4/5 and 6/7, 2 frames each.
                hero.raw(steps(HERO_SET, 2, new int[][] { { 4, 5 }, { 6, 7 } }).bytes());
                hero.raw(simple(4, 3, HERO_SET, 2, 3).bytes());
                hero.raw(simple(0, 0, HERO_SET, 0, 1).bytes());
                hero.raw(simple(0, 0, HERO_SET, 8, 9).bytes());
                hero.raw(simple(0, 0, HERO_SET, 10, 11).bytes());
                for (int s = 5; s <= 10; s++) {
                    hero.raw(simple(0, 0, HERO_SET, 12, 13).bytes());
                }
            }
            String[] forms = { "双刀", "拳刃", "长矛" };
            // 21 = 3 forms x 7 skills. Skill ids are form * 7 + k, so the spear's third skill is
            // 16.
            hero.b(21);
            for (int form = 0; form < 3; form++) {
                for (int k = 0; k < 7; k++) {
                    hero.s(form * 7 + k).str(forms[form] + "技" + (k + 1));
                    if (k < 4) {
                        // Castable: params kind 0, max level 3, -, then per level (behaviour 6+k, damage).
                        hero.str("。").b(3 + k % 2).b(9).i(0).i(3).i(0);
                        for (int lv = 1; lv <= 3; lv++) {
                            // Damage is 20 * lv + 10 * k: k = 1 at level 3 gives 70.
                            hero.i(6 + k).i(20 * lv + 10 * k);
                        }
                    } else {
                        // Passive: kind 1, per level (effect type, percent).
                        hero.str("。").b(0).b(9).i(1).i(3).i(0);
                        for (int lv = 1; lv <= 3; lv++) {
                            // k 4 gives type 0, k 5 type 1, k 6 type 6; the percent is 10, 20 and
                            // 30 by level.
                            hero.i(k == 4 ? 0 : k == 5 ? 1 : 6).i(10 * lv);
                        }
                    }
                    hero.b(1).s(k).b(0);
                }
            }
            pack.put("role0", hero.bytes());
            // Bandit: walks (AI), hurt, dies; attacks within 40 px (it stops 30 px from the hero), chases within 200 px.
            Bytes bandit = new Bytes().b(1).str("山贼").z(false).z(false).z(true).z(false).z(false).z(false).b(7);
            bandit.raw(simple(2, 2, ENEMY_SET, 2, 3).bytes());
            bandit.raw(simple(0, 0, ENEMY_SET, 0, 1).bytes());
            bandit.raw(simple(0, 0, ENEMY_SET, 6, 7).bytes());
            bandit.raw(simple(0, 0, ENEMY_SET, 8, 8).bytes());
            bandit.raw(simple(0, 0, 0, 0, 0).bytes());
            bandit.raw(simple(0, 0, 0, 0, 0).bytes());
            bandit.raw(simple(0, 0, ENEMY_SET, 4, 5).bytes());
            bandit.b(2);
            // task: conditions [distance 0..40], actions [attack with motion 5+1, wait 800 ms]
            bandit.b(1).b(0).b(2).b(1).b(3).b(1).b(0).b(2).b(0).b(1).b(2).s(0).s(40).b(2).s(1).s(800);
            // task: conditions [distance 0..200], actions [chase]
            bandit.b(1).b(0).b(1).b(0).b(1).b(0).b(1).b(0).b(2).s(0).s(200).b(1).s(0);
            bandit.b(9).s(10).s(10).s(-10).s(-8).s(10).s(8).s(-1).s(1).s(0);
            pack.put("role1", bandit.bytes());
            // Villager: stands, talks; cannot be hit.
            Bytes villager = new Bytes().b(2).str("村民").z(false).z(false).z(false).z(false).z(false).z(false).b(7);
            villager.raw(simple(0, 0, NPC_SET, 0, 1).bytes());
            villager.raw(simple(0, 0, NPC_SET, 0, 1).bytes());
            for (int i = 2; i < 7; i++) {
                villager.raw(simple(0, 0, 0, 0, 0).bytes());
            }
            villager.b(0).b(6).s(10).s(10).s(-10).s(-8).s(10).s(8);
            byte[] villagerBytes = villager.bytes();
            // villagerBytes is one array, so Pack stores it once for role2 and for every template
            // below.
            pack.put("role2", villagerBytes);
            // Templates Hero.init reads ahead (summons that no skill here calls): plain villagers.
            for (int id : new int[] { 11, 53, 93, 94, 95, 96, 97, 98 }) {
                pack.put("role" + id, villagerBytes);
            }
            // Companion (Mercenary(4, slot 0)): motions 0 attack, 1 walk, 2 stand, 3 stance.
            Bytes merc = new Bytes().b(4).str("佣兵").z(false).z(false).z(false).z(false).z(false).z(false).b(7);
            merc.raw(simple(0, 0, MERC_SET, 4, 5).bytes());
            merc.raw(simple(3, 2, MERC_SET, 2, 3).bytes());
            merc.raw(simple(0, 0, MERC_SET, 0, 1).bytes());
            merc.raw(simple(0, 0, MERC_SET, 0, 1).bytes());
            for (int i = 4; i < 7; i++) {
                merc.raw(simple(0, 0, 0, 0, 0).bytes());
            }
            merc.b(0).b(2).s(10).s(10);
            pack.put("role4", merc.bytes());
            pack.write("role");
            // /roleItem (hard mode drops): the bandit, levels 1-99, 50 % small potion, 20 % iron sword.
            Bytes table = new Bytes().s(1).s(99).b(2).b(50).s(316).b(20).s(95);
            // Prefixed with its own length: the table is 11 bytes.
            save("roleItem", new Bytes().s(1).s(1).s(table.bytes().length).raw(table.bytes()).bytes());
            // /stat.dat (Role.statTable): rows of soul, soul/lvl, HP, HP/lvl, attack, atk/lvl, defence, def/lvl, gold, gold/lvl.
            int[][] rows = { { 30, 5, 60, 20, 12, 3, 2, 1, 10, 5 }, { 60, 10, 200, 40, 20, 5, 5, 2, 30, 10 } };
            // s16 rows, s16 columns, then the values row by row as s32.
            Bytes stat = new Bytes().s(rows.length).s(rows[0].length);
            for (int[] r : rows) {
                for (int v : r) {
                    stat.i(v);
                }
            }
            save("stat.dat", stat.bytes());
        }

        static final int MAP_W = 40, MAP_H = 20;

        static boolean wall(int x, int y) {
            // Rows 8-11 of the right edge stay open as the exit.
            boolean exit = x == MAP_W - 1 && y >= 8 && y <= 11;
            boolean rocks = (x == 12 || x == 13) && y >= 4 && y <= 7 || x == 24 && y >= 12 && y <= 15;
            return !exit && (x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1 || rocks);
        }

        /** map.idx/map0.pkg: map1, 40x20 tiles of floor and walls, exit gap on the right edge. */
        static void maps() throws IOException {
            // Tileset image 50, then the size in tiles.
            Bytes m = new Bytes().b(1).s(50).s(MAP_W).s(MAP_H);
            int blocked = 0;
            for (int y = 0; y < MAP_H; y++) {
                for (int x = 0; x < MAP_W; x++) {
                    // Five bytes per tile. The second picks the tileset column: 1 for wall, 0 for
                    // floor.
                    m.b(0).b(wall(x, y) ? 1 : 0).b(0).b(0);
                    m.b(-1);
                    // Totals 124: 2 x 40 + 2 x 18 = 116 border tiles, minus the 4-tile exit, plus
                    // 8 and 4 rock tiles.
                    blocked += wall(x, y) ? 1 : 0;
                }
            }
            m.s(blocked);
            for (int y = 0; y < MAP_H; y++) {
                for (int x = 0; x < MAP_W; x++) {
                    if (wall(x, y)) {
                        // x and y each fit in one byte because the map is 40 x 20.
                        m.b(x).b(y).b(1);
                    }
                }
            }
            m.s(0).s(-1).s(0).s(0);
            Pack pack = new Pack();
            pack.put("map1", m.bytes());
            pack.write("map");
        }

        /** 0x0E message: speaker ("null" = none), text, portrait id, style, wait. */
        static Bytes say(String who, String text) throws IOException {
            return a().str(who).str(text).s(0).b(0).z(true);
        }

        /** 0x07 spawn: template, name, level, x, y, flag, direction. */
        static Bytes spawn(String template, String name, int level, int x, int y, int dir) throws IOException {
            return a().str(template).str(name).b(level).s(x).s(y).z(false).b(dir);
        }

        /** 0x2E menu: prompt, answer variable, options. */
        static Bytes menu(String prompt, String var, String... options) throws IOException {
            Bytes b = a().str(prompt).str(var).b(options.length);
            for (String o : options) {
                b.str(o);
            }
            return b;
        }

        static void scripts() throws IOException {
            // 0x16 opens a branch, 0x17 and 0x18 continue it, and 0x19 closes it, one 0x19 per
            // 0x16. Menu answers count from 0 in option order, so an option with no branch, like
            // 离开, does nothing. Tiles are 16 px: the herb at 14 * 16 + 8, 2 * 16 + 8 is the centre
            // of tile (14, 2), and the exit area x 608-640, y 128-192 covers the gap in rows 8-11.
            // In hire1, the 0x35 entries count ops from 0, so 3 and 6 are the two 0x22 labels; an
            // op added before them shifts both.
            Pack pack = new Pack();
            // An empty script: 0 ops and 0 argument bytes.
            pack.put("missionTip", new Script().bytes());
            // New game (GamePanel.startNew): the hero (rage mode unlocked: 0x46 sub 4, 0), the first map, the start position, a pickup.
            pack.put("scene0", new Script()
                    .op(0x01, a().str(HERO))
                    .op(0x46, a().b(2).s(4).s(0))
                    .op(0x2D, a().str("scene1").str("null"))
                    .op(0x03, a().str(HERO).s(64).s(160).z(false))
                    .op(0x02, a().str(HERO).b(3))
                    .op(0x39, a().s(316).s(32).b(63))
                    .op(0x0E, say("村长", "勇士,你终于醒了。村外山贼横行,先来找我说说话吧。"))
                    .bytes());
            // Map 1's scene (also re-run after a save is loaded): map, music, actors, tile script, exit.
            pack.put("scene1", new Script()
                    .op(0x55, a().s(0).s(0))
                    .op(0x13, a().str("map1"))
                    .op(0x14, a().z(false).str("map1"))
                    .op(0x07, spawn("role2", "村长", 1, 128, 120, 3))
                    .op(0x08, a().str("村长").b(0).str("talk1"))
                    .op(0x07, spawn("role2", "向导", 1, 96, 80, 3))
                    .op(0x08, a().str("向导").b(0).str("talk2"))
                    .op(0x16, cond(1, var("yongbing1"), num(0)))
                    .op(0x07, spawn("role2", "佣兵1", 1, 256, 176, 2))
                    .op(0x08, a().str("佣兵1").b(0).str("hire1"))
                    .op(0x19)
                    .op(0x07, spawn("role1", "山贼1", 1, 440, 120, 2))
                    .op(0x07, spawn("role1", "山贼2", 2, 520, 240, 2))
                    .op(0x2B, a().str("herb").b(1).s(14 * 16 + 8).s(2 * 16 + 8))
                    .op(0x5E, a().b(2).s((MAP_W - 2) * 16).s(MAP_W * 16).s(8 * 16).s(12 * 16))
                    .op(0x15, a().z(true))
                    .bytes());
            // World-map stages: back into map 1 at the west or the east side.
            pack.put("scene2", new Script()
                    .op(0x2D, a().str("scene1").str("null"))
                    .op(0x03, a().str(HERO).s(64).s(160).z(false))
                    .bytes());
            // Enters at x 560, tile 35, on the east side.
            pack.put("scene3", new Script()
                    .op(0x2D, a().str("scene1").str("null"))
                    .op(0x03, a().str(HERO).s(560).s(160).z(false))
                    .bytes());
            // Tile script: the herb for quest 1, once.
            pack.put("herb", new Script()
                    .op(0x16, cond(1, var("草药"), num(0)))
                    .op(0x23, a().str("草药").i(1))
                    .op(0x2F, a().z(true).s(200).b(1).b(1))
                    .op(0x19)
                    .bytes());
            // The village chief: quest 1, shops, roulette, story purchase.
            pack.put("talk1", new Script()
                    .op(0x2E, menu("村长:有什么需要?", "选择", "任务", "商店", "随身商店", "幸运转盘", "剧情", "离开"))
                    .op(0x16, cond(1, var("选择"), num(0)))
                    .op(0x16, cond(1, questStarted(1), num(0)))
                    .op(0x0E, say("村长", "山上有草药,帮我采一株回来吧。"))
                    .op(0x48, a().s(1).s(0))
                    .op(0x17, cond(1, questDone(1), num(1)))
                    .op(0x0E, say("村长", "多谢你的帮助!"))
                    .op(0x17, cond(1, hasItem(200, 1), num(1)))
                    .op(0x2F, a().z(false).s(200).b(1).b(1))
                    .op(0x48, a().s(1).s(1))
                    .op(0x23, a().str("progess").i(120))
                    .op(0x60, a().b(19).i(500))
                    .op(0x18)
                    .op(0x0E, say("村长", "草药在北边岩石旁的空地上。"))
                    .op(0x19)
                    .op(0x17, cond(1, var("选择"), num(1)))
                    .op(0x4A, a().b(9).s(316).s(317).s(318).s(95).s(98).s(100).s(97).s(104).s(105))
                    .op(0x17, cond(1, var("选择"), num(2)))
                    .op(0x49, a().b(16))
                    .op(0x17, cond(1, var("选择"), num(3)))
                    .op(0x38, a().b(3))
                    .op(0x17, cond(1, var("选择"), num(4)))
                    .op(0x2E, menu("是否购买全部剧情?", "购买", "是", "否"))
                    .op(0x16, cond(1, var("购买"), num(0)))
                    .op(0x49, a().b(16))
                    .op(0x19)
                    .op(0x19)
                    .bytes());
            // The guide: the panels and the world map.
            pack.put("talk2", new Script()
                    .op(0x2E, menu("向导:想做什么?", "选择", "背包", "技能", "状态", "存档", "教程", "菜单", "成就", "世界地图", "离开"))
                    .op(0x16, cond(1, var("选择"), num(0)))
                    .op(0x49, a().b(0))
                    .op(0x17, cond(1, var("选择"), num(1)))
                    .op(0x49, a().b(3))
                    .op(0x17, cond(1, var("选择"), num(2)))
                    .op(0x3A, a().b(3))
                    .op(0x17, cond(1, var("选择"), num(3)))
                    .op(0x3A, a().b(0))
                    .op(0x17, cond(1, var("选择"), num(4)))
                    .op(0x3A, a().b(5))
                    .op(0x17, cond(1, var("选择"), num(5)))
                    .op(0x49, a().b(2))
                    .op(0x17, cond(1, var("选择"), num(6)))
                    .op(0x49, a().b(13))
                    .op(0x17, cond(1, var("选择"), num(7)))
                    .op(0x49, a().b(1))
                    .op(0x19)
                    .bytes());
            // The mercenary for hire (slot 0, 300 souls): a 0x35 choice whose options are the
            // labels at entries 3 and 6; the chosen value goes into variable "1".
            pack.put("hire1", new Script()
                    .op(0x0E, say("佣兵", "雇佣我需要300魂。"))
                    .op(0x35, a().s(2).str("雇佣").s(3).s(1).str("算了").s(6).s(0).s(1))
                    .op(0x1A)
                    .op(0x22, a().str("雇佣"))
                    .op(0x46, a().b(3).s(0).s(0).s(300))
                    .op(0x1A)
                    .op(0x22, a().str("算了"))
                    .op(0x0E, say("佣兵", "需要时再来找我。"))
                    .bytes());
            // The scripts go into out.idx and out0.pkg.
            pack.write("out");
        }

        /** quest.dat, mapscene.dat, stage.dat. */
        static void tables() throws IOException {
            // One quest, id 1, the id that talk1 starts and finishes with 0x48.
            save("quest.dat", new Bytes().s(1).s(1).str("采集草药").z(false).bytes());
            // "progess" is the same variable that talk1 sets, so the two names must match exactly.
            save("mapscene.dat", new Bytes().s(60).s(2)
                    .str("新手村").s(2).s(60).s(90).str("").s(0)
                    .str("村东空地").s(3).s(170).s(60).str("progess").s(100)
                    .bytes());
            // No stages: a count of 0.
            save("stage.dat", new Bytes().s(0).bytes());
        }

        /** Silent placeholders: a MIDI file per music name played, a WAV per sound index played. */
        static void audio() throws IOException {
            // Length 6, format 0, one track, 96 ticks per quarter. The track holds only a delta of
            // 0 and the end-of-track event FF 2F 00.
            byte[] midi = new Bytes().raw("MThd".getBytes()).i(6).s(0).s(1).s(96)
                    .raw("MTrk".getBytes()).i(4).b(0).b(0xFF).b(0x2F).b(0).bytes();
            // "map1" is the music name that scene1's 0x14 gives.
            for (String name : new String[] { "main", "map1" }) {
                save(name + ".mid", midi);
            }
            int samples = 800;
            ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is the file length minus 8: 36 + 800 = 836.
            wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
            // PCM, mono, 8000 Hz, 8000 bytes a second, 1-byte frames of 8 bits, so 800 samples
            // last 0.1 s.
            wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                    .putShort((short) 1).putShort((short) 8);
            wav.put("data".getBytes()).putInt(samples);
            while (wav.hasRemaining()) {
                // 8-bit WAV samples are unsigned, so 0x80 is silence.
                wav.put((byte) 0x80);
            }
            for (int index : new int[] { 0, 3, 6, 7 }) {
                save("sound" + index + ".wav", wav.array());
            }
        }
    }
}
