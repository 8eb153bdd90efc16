import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into the build output: d.x and r.x (sprite tables, images and
 * texts for SpriteSet), load.png and the other loose images, and the music files. All images
 * are plain-coloured placeholders. Run: java src/data/DataPack.java target/classes
 */
public class DataPack {
    // Image indices in r.x
    static final int BG = 0, UI = 1, BODY_A = 2, BODY_B = 3, MENU_A = 4, MENU_B = 5;
    static final int HEAD_A = 6, HEAD_B = 7, HEAD_MENU = 8;
    // Rows of the UI sheet: clear above 256, then three plain-coloured bands
    static final int CLEAR = 0, LIGHT = 256, DARK = 276, FILL = 296;

    static int[][][] groups = new int[66][][];
    static List<int[]> parts = new ArrayList<>();
    static List<int[]> recs = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        layout();

        List<byte[]> images = new ArrayList<>();
        images.add(png(240, 320, new int[] {0xff50607e}, 0, 0, 0));
        images.add(png(240, 320, new int[] {0, 0xffd0d4dc, 0xff202840, 0xfff0a020},
                LIGHT, DARK, FILL));
        // Bodies and heads use colours of the game's base palette, so players are recoloured
        images.add(png(40, 66, new int[] {0xffe15525}, 0, 0, 0));
        images.add(png(32, 49, new int[] {0xffe15525}, 0, 0, 0));
        images.add(png(40, 66, new int[] {0xffe15525}, 0, 0, 0));
        images.add(png(40, 66, new int[] {0xffe15525}, 0, 0, 0));
        for (int i = 0; i < 3; i++)
            images.add(png(16, 14, new int[] {0xffeac689}, 0, 0, 0));

        // r.x: images, then the strings sections, back to back
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(raw);
        List<Integer> offsets = new ArrayList<>();
        for (byte[] img : images) {
            offsets.add(r.size());
            r.writeInt(img.length);
            r.write(img);
        }
        for (String[] texts : strings()) {
            offsets.add(r.size());
            writeShort(r, texts.length);
            for (String t : texts)
                r.writeUTF(t);
        }

        // d.x: groups, frame parts, records, counts and offsets
        ByteArrayOutputStream dx = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(dx);
        d.writeInt(0);
        writeShort(d, groups.length);
        for (int[][] sets : groups) {
            writeShort(d, 0);
            writeShort(d, 0);
            writeShort(d, sets.length);
            for (int[] frames : sets) {
                writeShort(d, frames.length);
                for (int f : frames)
                    writeShort(d, f);
            }
        }
        writeShort(d, parts.size());
        for (int[] p : parts) {
            writeShort(d, p.length / 3);
            for (int i = 0; i < p.length; i += 3) {
                writeShort(d, p[i]);
                writeShort(d, p[i + 1] + 64);
                writeShort(d, p[i + 2] + 64);
            }
        }
        writeShort(d, recs.size());
        for (int[] rec : recs)
            for (int v : rec)
                writeShort(d, v);
        writeShort(d, images.size());
        writeShort(d, 0);   // fps
        writeShort(d, 0);   // s
        writeShort(d, offsets.size() - images.size());
        for (int o : offsets)
            d.writeInt(o);

        write(out, "d.x", dx.toByteArray());
        ByteArrayOutputStream rx = new ByteArrayOutputStream();
        new DataOutputStream(rx).writeInt(raw.size());
        raw.writeTo(rx);
        write(out, "r.x", rx.toByteArray());

        // Loose files read by name
        write(out, "load.png", png(48, 25, new int[] {0xffafafaf}, 0, 0, 0));
        write(out, "cmcc_60.png", png(60, 60, new int[] {0xffc0c0c0}, 0, 0, 0));
        write(out, "logo.png", png(120, 60, new int[] {0xff808890}, 0, 0, 0));
        write(out, "00vb.png", png(120, 320, new int[] {0x80ffffff}, 0, 0, 0));
        write(out, "01vb.png", png(30, 18, new int[] {0xff303850}, 0, 0, 0));
        int[] backdrops = {0xff283040, 0xff302838, 0xff203830, 0xff383020};
        for (int i = 0; i < 4; i++)
            write(out, "0" + (i + 2) + "vb.png", png(240, 120, new int[] {backdrops[i]}, 0, 0, 0));
        int[] floors = {0xff2a6a4a, 0xff3a4a7a, 0xff6a4a2a};
        for (int i = 0; i < 3; i++)
            write(out, "0" + (i + 6) + "vb.png", png(120, 200, new int[] {floors[i]}, 0, 0, 0));
        for (int id : new int[] {0, 1, 2, 3, 4, 6, 7})
            write(out, id + ".mid", midi());
    }

    /** The frame groups 0..65. */
    static void layout() {
        // Battle players: body, then the head as the last part with its own record. setLastPartImage
        // points the head record at a head sheet. Three frames per set give a usable swing.
        int a = part(rec(BODY_A, 0, 14, 40, 52), -19, -52, rec(BODY_A, 0, 0, 16, 14), -8, -66);
        int b = part(rec(BODY_B, 0, 11, 32, 38), -17, -38, rec(BODY_B, 0, 0, 12, 11), -6, -49);
        for (int g = 0; g < 4; g++)
            groups[g] = sets(g < 2 ? 15 : 14, 3, g < 2 ? a : b);

        // Heads: getFirstPartImage reads the image of their one part
        int headA = part(rec(HEAD_A, 0, 0, 8, 8), -4, -4);
        int headB = part(rec(HEAD_B, 0, 0, 8, 8), -4, -4);
        int headMenu = part(rec(HEAD_MENU, 0, 0, 8, 8), -4, -4);
        for (int g = 4; g < 24; g++)
            groups[g] = sets(1, 1, g < 10 ? headA : g < 16 ? headB : g < 18 ? mid(8, 8) : headMenu);

        // Menu players, anchored at the feet
        int ma = part(rec(MENU_A, 0, 14, 40, 52), -20, -52, rec(MENU_A, 0, 0, 16, 14), -8, -66);
        int mb = part(rec(MENU_B, 0, 14, 40, 52), -20, -52, rec(MENU_B, 0, 0, 16, 14), -8, -66);
        groups[24] = groups[25] = sets(1, 1, ma);
        groups[26] = groups[27] = sets(1, 1, mb);

        // Battle screen
        groups[28] = sets(1, 2, ui(66, 40, 0, 0, CLEAR));
        groups[29] = sets(1, 2, mid(160, 120));
        groups[30] = sets(1, 4, ui(30, 30, 0, 0, CLEAR));
        groups[31] = sets(1, 1, ui(108, 16, 0, 0, CLEAR));
        groups[32] = sets(1, 2, ui(16, 16, 0, 0, CLEAR));
        groups[33] = sets(1, 1, ui(12, 14, 0, 0, CLEAR));
        groups[34] = sets(1, 1, mid(118, 8));
        groups[35] = sets(1, 4, mid(12, 12));
        groups[36] = sets(1, 4, mid(12, 12));
        groups[37] = sets(1, 10, ui(8, 12, 0, 0, CLEAR));
        groups[38] = sets(1, 10, ui(6, 9, 0, 0, CLEAR));
        groups[39] = sets(1, 10, ui(6, 9, 0, 0, CLEAR));
        groups[40] = sets(1, 2, ui(56, 12, 0, 0, CLEAR));
        groups[41] = sets(1, 1, mid(24, 24));
        groups[42] = sets(1, 1, mid(16, 16));
        groups[43] = sets(1, 1, ui(3, 24, 0, 0, FILL));         // power fill, clipped
        groups[44] = sets(1, 1, ui(240, 200, 0, 0, CLEAR));
        groups[45] = sets(1, 1, ui(52, 31, 0, 0, CLEAR));
        groups[46] = sets(1, 1, ui(240, 20, 0, -20, CLEAR));

        // Menus: selection bar (set 0), left and right soft key bars (set 1)
        groups[47] = new int[][] {{ui(160, 16, -80, -8, DARK)},
                {ui(56, 18, 0, -18, LIGHT), ui(56, 18, -56, -18, LIGHT)}};
        int bg = part(rec(BG, 0, 0, 240, 320), -120, -160);
        groups[48] = sets(1, 1, bg);
        groups[49] = sets(1, 4, mid(120, 16));                   // f2 height = help title
        groups[50] = sets(1, 3, ui(200, 30, -100, 0, CLEAR));
        // Main menu: backgrounds, title, logo, item bar, ball, logo; cursors in sets 1 and 2.
        // The item bar is drawn over the cursor, so the cursor is the larger one.
        int logo = mid(80, 40);
        int item = mid(120, 14, LIGHT);
        groups[51] = new int[][] {{bg, bg, mid(200, 40), logo, item, mid(8, 8), logo},
                {mid(132, 20, DARK)}, {mid(160, 20, DARK)}};
        groups[52] = sets(9, 1, mid(30, 30));
        groups[53] = sets(1, 1, mid(40, 40));
        groups[54] = sets(1, 1, mid(100, 20));
        groups[55] = sets(1, 1, mid(20, 14));
        groups[56] = new int[][] {{ui(200, 160, -100, 0, CLEAR)}, {mid(12, 12)}};
        groups[57] = sets(1, 1, mid(219, 146));
        groups[58] = sets(1, 2, ui(64, 24, -64, 0, CLEAR));
        groups[59] = sets(1, 1, mid(200, 26));
        groups[60] = sets(1, 1, mid(200, 24));
        groups[61] = sets(1, 1, mid(160, 40));
        groups[62] = sets(1, 1, mid(160, 30));
        groups[63] = sets(1, 1, ui(50, 5, 0, 0, CLEAR));
        groups[64] = sets(1, 1, mid(40, 20));
        groups[65] = sets(1, 1, mid(200, 126));
    }

    static int rec(int img, int x, int y, int w, int h) {
        recs.add(new int[] {img, x, y, w, h});
        return recs.size() - 1;
    }

    /** A frame-part list of (record, x, y) triples. */
    static int part(int... recXY) {
        parts.add(recXY);
        return parts.size() - 1;
    }

    /** One part from a band of the UI sheet at offset (x, y). */
    static int ui(int w, int h, int x, int y, int band) {
        return part(rec(UI, 0, band, w, h), x, y);
    }

    static int mid(int w, int h) {
        return mid(w, h, CLEAR);
    }

    static int mid(int w, int h, int band) {
        return ui(w, h, -w / 2, -h / 2, band);
    }

    /** n sets of the same frames, every frame drawn from one frame-part list. */
    static int[][] sets(int n, int frames, int part) {
        int[] f = new int[frames];
        Arrays.fill(f, part);
        int[][] s = new int[n][];
        Arrays.fill(s, f);
        return s;
    }

    /** The game's variable-length short. */
    static void writeShort(DataOutputStream out, int v) throws IOException {
        if (v >= 0 && v < 128) {
            out.write(v);
        } else if (v >= 128 && v < 16384) {
            out.write(0x80 | v >> 8);
            out.write(v & 0xff);
        } else if (v < 0 && v >= -16384) {
            out.write(v >> 8 & 0xff);
            out.write(v & 0xff);
        } else {
            throw new IllegalArgumentException("value out of range: " + v);
        }
    }

    /** Strings sections 0..15: tutorial, serve training, then one loading tip each. */
    static String[][] strings() {
        String[][] s = new String[16][];
        s[0] = new String[] {
            "欢迎来到新手教学！下面一步一步练习基础操作。",
            "对方发球后，按5键直推回球。",
            "对方发球后，按4键反手抽球。",
            "对方发球后，按6键正手抽球。",
            "对方发球后，按1键反手削球。",
            "对方发球后，按3键正手削球。",
            "很好！您已经学会了五种回球。",
            "按住回球键可以蓄力，力度越大球速越快。",
            "用最大力度回球：力度条满时松开按键。",
            "再打一次最大力度回球。",
            "回球练习完成！",
            "下面练习发球。按键开始发球，松开按键把球发出。",
            "按5键发无旋转球。",
            "按4键发旋转球。",
            "按6键发旋转球。",
            "发球练习完成！",
            "发球时按1、2、3、4、6、7、8、9键可以加入各个方向的旋转。",
            "恭喜您完成了新手教学！",
            "您已退出新手教学。",
            "/请成功完成3次。",
            "/还需成功2次。",
            "/还需成功1次。",
        };
        // Entries 8..24 pad the table; the back key shows entry 24, and confirming resumes play
        s[1] = new String[25];
        String[] serve = {
            "接球训练：把对方的发球回到闪烁的区域，击中3次过关。",
            "发球训练：把球发到闪烁的区域，击中3次过关。",
            "好球！击中了指定区域。",
            "没有击中指定区域。",
            "没有击中指定区域。",
            "接球训练完成！",
            "发球训练完成！",
            "恭喜您完成了接发球训练！",
        };
        Arrays.fill(s[1], serve[0]);
        System.arraycopy(serve, 0, s[1], 0, serve.length);
        String[] tips = {
            "按5键直推回球。",
            "按4键反手抽球，按6键正手抽球。",
            "按1键反手削球，按3键正手削球。",
            "发球时按5键发无旋转球。",
            "发球时按1、2、3、4、6、7、8、9键可以加入各个方向的旋转。",
            "按住按键蓄力，力度越大回球越快。",
            "大力度回球，乒乓球会具有火光效果。",
            "最大力度回球，会出现全屏光影。",
            "双方对峙回合超过5次，会出现聚焦场景。",
            "比赛中按左软键可以唤出菜单。",
            "职业生涯中获胜可以获得技能点数，提升速度、力量和控制。",
            "在选项中可以选择11分制或21分制。",
            "过关斩将中，对手的等级会逐渐提高。",
            "取得专家级联赛、锦标赛和大师赛冠军，成为三冠王。",
        };
        for (int i = 0; i < tips.length; i++)
            s[i + 2] = new String[] {tips[i]};
        return s;
    }

    /**
     * An indexed PNG (colour type 3) in the palette colours, given as ARGB. Palette entry 0
     * fills the image; from row b1, b2 and b3 (0 = none) entries 1, 2 and 3 fill the rest.
     */
    static byte[] png(int w, int h, int[] argb, int b1, int b2, int b3) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});

        end(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 3, 0, 0, 0})
                .array());
        byte[] plte = new byte[argb.length * 3], trns = new byte[argb.length];
        boolean alpha = false;
        for (int i = 0; i < argb.length; i++) {
            plte[i * 3] = (byte) (argb[i] >> 16);
            plte[i * 3 + 1] = (byte) (argb[i] >> 8);
            plte[i * 3 + 2] = (byte) argb[i];
            trns[i] = (byte) (argb[i] >>> 24);
            alpha |= argb[i] >>> 24 != 0xff;
        }
        end(o, "PLTE", plte);
        if (alpha)
            end(o, "tRNS", trns);

        byte[] pixels = new byte[(w + 1) * h];   // filter byte 0, then one index per pixel
        for (int y = 0; y < h; y++) {
            int index = b3 > 0 && y >= b3 ? 3 : b2 > 0 && y >= b2 ? 2 : b1 > 0 && y >= b1 ? 1 : 0;
            Arrays.fill(pixels, y * (w + 1) + 1, (y + 1) * (w + 1), (byte) index);
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(pixels);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished())
            idat.write(buf, 0, deflater.deflate(buf));
        end(o, "IDAT", idat.toByteArray());
        end(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** Writes a chunk: length, type, data and the CRC of type and data. */
    static void end(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /** A silent format-0 MIDI file: header and one empty track. */
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }
}
