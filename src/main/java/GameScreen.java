import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    /**
     * crcSign is the running CRC register shared by CRC and write4bytes. cc is the next write
     * position in texture while a PNG is built.
     */
    private static int crcSign;
    private static int cc;
    private static int pngSize;
    private static boolean offset;
    private static byte[] ssss;
    private static byte[] ff;
    private static byte[] tt;
    private static byte[] dd;
    private static byte[] CHK;
    private static short[][] TXT_100;
    private static boolean flag1;
    private static byte[] wHRD;
    private static byte[] texture;
    private static int clr;
    private static boolean transposed;
    private static int wdth;
    private static int hght;
    private static byte[] pixelBuffer;
    private static int dataBase;
    private static Image[] images;
    private static int[] doZip;
    private static int zphs;
    private static int value1;
    private static int value2;
    private static byte[] bytes1;
    private static Player player;
    private static int value3;
    private static Object[] objects;
    private static boolean flag2;
    private static int value4;
    private static int value5;
    private static int value6;
    private static Font smallBoldFont;
    private static Font mediumBoldFont;
    private static Font largeBoldFont;
    private static Font smallFont;
    private static int value7;
    private static int value8;
    private static int value9;
    private static Graphics graphics;
    private static int value10;
    private static int value11;
    private static int value12;
    private static int value13;
    private static int value14;
    private static int value15;
    private static int value16;
    private static int value17;
    private static boolean flag3;
    private static int value18;
    private static boolean flag4;
    private static int value19;
    private static int value20;
    private static int value21;
    private static int value22;
    private static int value23;
    private static int[] ints1;
    private static byte[] bytes2;
    private static byte[] bytes3;
    private static short[] shorts1;
    private static int[] ints2;
    private static boolean flag5;
    private static boolean flag6;
    private static boolean flag7;
    private static boolean flag8;
    private static long longValue1;
    private static byte byteValue;
    private static boolean flag9;
    private static int value24;
    private static DataInputStream resourceInput;
    private static String[] texts;
    private static int[] ints3;
    private static boolean[] flagArray1;
    private static boolean[] flagArray2;
    private static int value25;
    private static boolean flag10;
    private static Graphics offscreenGraphics;
    private static boolean flag11;
    private static boolean flag12;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean flag13;
    private static boolean flag14;
    private static boolean flag15;
    public static boolean flag16;
    private static boolean flag17;
    private static boolean flag18;
    private static boolean flag19;
    private static GameState gameState;
    public static Thread thread;
    private static GameScreen instance;
    private static int value26;
    private static Object lock;
    private static boolean flag20;
    private static boolean flag21;
    private static boolean flag22;
    private static boolean flag23;
    private static boolean flag24;
    private static boolean flag25;
    private static int value27;
    private static String text1;
    private static int[] ints4;
    private static int[] ints5;
    private static int[] ints6;
    private static int value28;
    private static int value29;
    private static int value30;
    private static int value31;
    private static int value32;
    private static int value33;
    private static int value34;
    private static int value35;
    private static int value36;
    private static int value37;
    private static String text2;
    private static int value38;
    private static int value39;
    private static boolean flag26;
    private static int[] ints7;
    private static Actor[] actors;
    private static int value40;
    private static int[] ints8;
    private static int value41;
    private static int[] ints9;
    private static int value42;
    private static int value43;
    private static int value44;
    private static int value45;
    private static int value46;
    private static Item[] items;
    private static int value47;
    private static int value48;
    private static int value49;
    private static int value50;
    private static int value51;
    private static int value52;
    private static int value53;
    private static int[] ints10;
    private static String[] strings;
    private static int value54;
    private static int value55;
    private static int value56;
    private static int value57;
    private static int value58;
    private static int value59;
    private static int value60;
    private static int value61;
    private static int value62;
    private static int value63;
    private static String text3;
    private static short[] shorts2;
    private static short[] shorts3;
    private static short[] shorts4;
    private static int value64;
    private static int value65;
    private static int value66;
    private static int value67;
    private static int value68;
    private static int value69;
    private static int value70;
    private static int value71;
    private static int value72;
    private static int value73;
    private static int value74;
    private static int value75;
    private static int value76;
    private static int value77;
    private static int value78;
    private static String text4;
    private static boolean flag27;
    private static int value79;
    private static int value80;
    private static int value81;
    private static int value82;
    private static int value83;
    private static int value84;
    private static int value85;
    private static int value86;
    private static int value87;
    private static int value88;
    private static int value89;
    private static int value90;
    private static int value91;
    private static int value92;
    private static int value93;
    private static boolean flag28;
    private static String text5;
    private static int value94;
    private static boolean flag29;
    private static int value95;
    private static int value96;
    private static int value97;
    private static int value98;
    private static byte[] bytes4;
    private static byte[] bytes5;
    private static boolean flag30;
    private static Random random;
    private static boolean flag31;
    private static int value99;
    private static int[] ints11;
    private static int[] ints12;
    private static int[] ints13;
    private static int[] ints14;
    private static byte[] bytes6;
    private static byte[] bytes7;
    private static boolean flag32;
    private static boolean flag33;
    private static int[] ints15;
    private static boolean flag34;
    private static int value100;
    private static int value101;
    private static int value102;
    private static int value103;
    private static int[] ints16;
    private static int value104;
    private static int value105;
    private static int value106;
    private static int value107;
    private static Effect[] effects;
    private static int value108;
    private static int value109;
    private static int value110;
    private static int value111;
    private static int value112;
    private static int value113;
    private static int value114;
    private static boolean flag35;
    private static int value115;
    private static String text6;
    private static int[] ints17;
    private static int[] ints18;
    private static int[] ints19;
    private static int[] ints20;
    private static int[] ints21;
    private static int[] ints22;
    private static int[] ints23;
    private static int[] ints24;
    private static int[] ints25;
    private static int[] ints26;
    private static int value116;
    private static int value117;
    private static boolean flag36;
    private static int[] ints27;
    private static int[] ints28;
    private static int[] ints29;
    private static int[] ints30;
    private static int[] ints31;
    private static byte[] bytes8;
    private static int[] ints32;
    private static byte[] bytes9;
    private static byte[] bytes10;
    private static int[] ints33;
    private static short[] shorts5;
    private static int[] ints34;
    private static int[] ints35;
    private static byte[] bytes11;
    private static int[] ints36;
    private static int value118;
    private static int value119;
    private static int[] ints37;
    private static byte[] bytes12;
    private static int value120;
    private static int value121;
    private static int value122;
    private static int value123;
    private static int value124;
    private static int[] ints38;
    private static int[] ints39;
    private static int[] ints40;
    private static byte[] bytes13;
    private static byte[] bytes14;
    private static int value125;
    private static int value126;
    private static int value127;
    private static int value128;
    private static int value129;
    private static int value130;
    private static int value131;
    private static int value132;
    private static int value133;
    private static int value134;
    private static int value135;
    private static int value136;
    private static int value137;
    private static int value138;
    private static int value139;
    private static byte[] bytes15;
    private static byte[] bytes16;
    private static short[] shorts6;
    private static int value140;
    private static int value141;
    private static int value142;
    private static int value143;
    private static int value144;
    private static int value145;
    private static int value146;
    private static int value147;
    private static int value148;
    private static int value149;
    private static int value150;
    private static int value151;
    private static int value152;
    private static int value153;
    private static int value154;
    private static int value155;
    private static int value156;
    private static int value157;
    private static int value158;
    private static byte[] bytes17;
    private static int[] ints41;
    private static byte[] bytes18;
    private static int[] ints42;
    private static int value159;
    private static int value160;
    private static int value161;
    private static int value162;
    private static int value163;
    private static int value164;
    private static int value165;
    private static int value166;
    private static int value167;
    private static int value168;
    private static int value169;
    private static byte[] bytes19;
    private static byte[] bytes20;
    private static int[] ints43;
    private static boolean flag37;
    private static int value170;
    private static int value171;
    private static int value172;
    private static int value173;
    private static int value174;
    private static String text7;
    private static int value175;
    private static int value176;
    private static int value177;
    private static int value178;
    private static int[] ints44;
    private static int value179;
    private static int value180;
    private static int value181;
    private static int value182;
    private static int value183;
    private static int value184;
    private static int value185;
    private static int value186;
    private static int value187;
    private static boolean flag38;
    private static boolean flag39;
    private static int value188;
    private static int value189;
    private static int value190;
    private static int value191;
    private static int value192;
    private static boolean flag40;
    private static boolean flag41;
    private static int value193;
    private static int value194;
    private static int value195;
    private static boolean flag42;
    private static boolean flag43;
    private static int value196;
    private static int value197;
    private static int value198;
    private static int value199;
    private static int value200;
    private static int value201;
    private static int value202;
    private static short[] shorts7;
    private static int value203;
    private static String text8;
    private static boolean flag44;
    private static boolean flag45;
    private static boolean flag46;
    private static int value204;
    private static int value205;
    private static int[] ints45;
    private static int[] ints46;
    private static int[] ints47;
    private static int[] ints48;
    private static String text9;
    private static String text10;
    private static String text11;
    private static int value206;
    private static int value207;
    private static int[] ints49;
    private static int value208;
    private static boolean flag47;
    private static int value209;
    private static boolean flag48;
    private static boolean flag49;
    private static short[] shorts8;
    private static boolean flag50;
    private static boolean flag51;
    private static boolean flag52;
    private static boolean flag53;
    private static boolean flag54;
    private static boolean flag55;
    private static int value210;
    private static int[] ints50;
    private static int value211;
    private static int value212;
    private static int value213;
    private static int[] ints51;
    private static int value214;
    private static int[] ints52;
    private static boolean flag56;
    private static int value215;
    private static int[] ints53;
    private static int[] ints54;
    private static int[] ints55;
    private static boolean flag57;
    private static boolean flag58;
    private static int value216;
    private static boolean flag59;
    private static int value217;
    private static int value218;
    private static int[] ints56;
    private static boolean flag60;
    private static int value219;
    private static int[] ints57;
    private static boolean flag61;
    private static byte[] bytes21;
    private static int value220;
    private static int value221;
    private static int value222;
    private static int value223;
    private static int value224;
    private static int value225;
    private static boolean flag62;
    private static int[] ints58;
    private static int value226;
    private static boolean flag63;
    private static boolean flag64;
    private static int value227;
    private static int value228;
    private static int value229;
    private static int value230;
    private static boolean flag65;
    private static int value231;
    private static int value232;
    private static int value233;
    private static int value234;
    private static short[] shorts9;
    private static int value235;
    private static int value236;
    private static boolean flag66;
    private static int value237;
    private static int value238;
    private static int value239;
    private static int value240;
    private static int value241;
    private static int value242;
    private static int value243;
    private static int value244;
    private static int value245;
    private static boolean flag67;
    private static int[] ints59;
    private static int[] ints60;
    private static int[] ints61;
    private static int[] ints62;
    private static int value246;
    private static int value247;
    private static int value248;
    private static int value249;
    private static int value250;
    private static boolean flag68;
    private static int value251;
    private static int value252;
    private static int value253;
    private static int value254;
    private static int[] ints63;
    private static int value255;
    private static int value256;
    private static int value257;
    private static int value258;
    private static int value259;
    private static int value260;
    private static int value261;
    private static boolean[] flagArray3;
    private static boolean[] flagArray4;
    private static int[] ints64;
    private static int value262;
    private static int value263;
    private static String[] textTable;
    private static byte[] data;
    private int instanceInt1 = 0;
    private int instanceInt2;
    private long instanceLong1;
    private static long longValue2;
    private static MIDlet midlet;
    private Image image;
    private byte instanceByte = 2;
    private final byte[] buffer = new byte[256];
    private int instanceInt3;
    private int instanceInt4;
    private int instanceInt5;
    private int instanceInt6;
    private int instanceInt7;
    private int instanceInt8;
    private int instanceInt9;
    private long instanceLong2;
    private int instanceInt10;
    private byte[] instanceBytes;
    private int[] instanceInts;
    private static int value264;
    private static int padValue0 = 499827901;
    private static long padValue1 = 1630962972;
    private static int padValue2 = 19526;
    private static long padValue3 = -1484669029;
    private static int padValue4 = 3172254;
    private static long padValue5 = -1949938004;
    private static int padValue6 = 162229770;
    private static long padValue7 = 1352092576;
    private static int padValue8 = 499827901;
    private static long padValue9 = 19526;
    private static int padValue10 = -762013152;
    private static long padValue11 = 1333439271;
    private static int padValue12 = -589479569;
    private static long padValue13 = 2133124053;
    private static int padValue14 = 456141970;
    private static long padValue15 = -1757983097;
    private static int padValue16 = -1244731376;
    private static long padValue17 = 1352092576;
    private static int padValue18 = 725582995;
    private static long padValue19 = 19526;

    static {
        textTable = new String[20];
        data = new byte[377];
        value264 = 0;
        ssss = "IHDR".getBytes();
        ff = "PLTE".getBytes();
        tt = "tRNS".getBytes();
        dd = "IEND".getBytes();
        CHK = "IDAT".getBytes();
        flag1 = false;
        // wHRD holds one chunk's data at a time, and its 4096 bytes bound the block sizes chosen
        // in Texture.
        wHRD = new byte[4096];
        // texture holds both the pixel data and, at its front, the PNG built from it. pixelBuffer
        // has the same size, so the zphs offsets used by the copy methods fit both arrays.
        texture = new byte[100507];
        pixelBuffer = new byte[100507];
        images = new Image[1740];
        doZip = new int[1740];
        value1 = 0;
        value2 = 0;
        value3 = 100;
        flag2 = false;
        // These are MIDP constants. Face 64 is FACE_PROPORTIONAL and style 1 is STYLE_BOLD; sizes
        // 8, 0 and 16 are SMALL, MEDIUM and LARGE. smallFont is FACE_SYSTEM, STYLE_PLAIN,
        // SIZE_SMALL.
        smallBoldFont = Font.getFont(64, 1, 8);
        mediumBoldFont = Font.getFont(64, 1, 0);
        largeBoldFont = Font.getFont(64, 1, 16);
        smallFont = Font.getFont(0, 0, 8);
        value8 = -1;
        value9 = -1;
        graphics = null;
        ints1 = new int[4];
        texts = new String[429];
        ints3 = new int[20];
        flagArray1 = new boolean[110];
        flagArray2 = new boolean[20];
        value25 = 0;
        flag11 = false;
        flag19 = false;
        lock = new Object();
        ints4 = new int[5];
        ints5 = new int[5];
        ints6 = new int[9];
        shorts2 = new short[1800];
        shorts3 = new short[300];
        shorts4 = new short[80];
        Object ignored = null;
        byte[] spare = new byte[377];
        try {
            // getResourceAsStream returns null for a missing resource. Any exception here is
            // swallowed, leaving data as allocated, all zero.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e1) {}
    }

    // Updates the running CRC-32 with the first length bytes, building the table on first use.
    private static void CRC(byte[] bytes, int length) {
        // This is the reflected CRC-32 polynomial 0xedb88320, the one PNG uses. The table is built
        // once, on the first call.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int entry = 0; entry < 256; entry++) {
                int crc = entry;
                for (int bit = 0; bit < 8; bit++) {
                    if ((crc & 1) != 0) {
                        crc = 0xedb88320 ^ crc >>> 1;
                    } else {
                        crc >>>= 1;
                    }
                }
                crcTable[entry] = crc;
            }
        }
        // crcSign persists between calls so type and data can be fed separately; callers reset it
        // before each new checksum.
        for (int index = 0; index < length; index++) {
            crcSign = crcTable[(crcSign ^ bytes[index]) & 0xff] ^ crcSign >>> 8;
        }
    }

    // Stores a big-endian int into the chunk buffer.
    private static void putInt(int position, int value) {
        wHRD[position] = (byte) (value >> 24);
        wHRD[position + 1] = (byte) (value >>> 16);
        wHRD[position + 2] = (byte) (value >>> 8);
        wHRD[position + 3] = (byte) value;
    }

    /**
     * Appends bytes to texture at cc and advances cc. Callers keep the output within texture's
     * 100507 bytes, or an ArrayIndexOutOfBoundsException follows.
     */
    private static void Zip2(byte[] bytes, int length) {
        for (int index = 0; index < length; index++) {
            texture[cc++] = bytes[index];
        }
    }

    /**
     * Appends value big-endian at cc, the order PNG uses for lengths and CRCs.
     */
    private static void zip3(int value) {
        texture[cc++] = (byte) (value >> 24);
        texture[cc++] = (byte) (value >>> 16);
        texture[cc++] = (byte) (value >>> 8);
        texture[cc++] = (byte) value;
    }

    // Appends a PNG chunk: length, type, the chunk buffer's data and its CRC.
    private static void write4bytes(byte[] type, int length) {
        // A chunk's CRC covers type and data but not the length. The register starts at all ones
        // and is inverted when stored. The chunk data must already be in wHRD from index 0.
        crcSign = -1;
        zip3(length);
        Zip2(type, 4);
        Zip2(wHRD, length);
        CRC(type, 4);
        CRC(wHRD, length);
        zip3(~crcSign);
    }

    // Encodes the pixels read from start into a PNG at the front of texture;
    // returns the position after the pixels read.
    private static int Texture(int start) {
        // The PNG is built at the front of texture while pixels are read from start onward in the
        // same array. Every row adds a filter byte, and every block adds header and chunk bytes,
        // so start must lie far enough ahead that writing never reaches bytes not yet read.
        cc = 0;
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        Zip2(signature, 8);
        // transposed is set by copyTransposed and swaps the dimensions, so the PNG is hght wide
        // and wdth tall.
        int imageWidth = transposed ? hght : wdth;
        int imageHeight = transposed ? wdth : hght;
        int palette = clr;
        putInt(0, imageWidth);
        putInt(4, imageHeight);
        wHRD[8] = 8;
        // palette 255 means true colour with alpha
        if (offset = palette == 255) {
            wHRD[9] = 6;
        } else {
            wHRD[9] = 3;
        }
        wHRD[10] = 0;
        wHRD[11] = 0;
        wHRD[12] = 0;
        write4bytes(ssss, 13);
        if (palette != 255) {
            // RGB565 palette entries expanded to RGB888
            for (int entry = 1; entry < TXT_100[palette].length; entry++) {
                short color = TXT_100[palette][entry];
                int red = color >> 11 & 0x1f;
                wHRD[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                wHRD[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                wHRD[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            write4bytes(ff, TXT_100[palette].length * 3 + 3);
            // The 1-byte tRNS gives only palette index 0 an alpha, read from wHRD[0]; every other
            // index stays opaque. The palette loop never writes wHRD[0..2], so index 0 takes its
            // colour from the top three width bytes left by IHDR. Its alpha is the top byte, zero
            // and so fully transparent for any width below 16777216.
            write4bytes(tt, 1);
        }
        // zphs records where the pixels lie relative to dataBase. copyMirrored and copyTransposed
        // use it to place their output at that same spot.
        zphs = start - dataBase;
        // This is the zlib header 0x78 0xDA: deflate with a 32K window. 0x78DA is 30938 = 31 ×
        // 998, a multiple of 31 as the header check requires.
        wHRD[0] = 120;
        wHRD[1] = -38;
        write4bytes(CHK, 2);
        int adlerA = 1;
        int adlerB = 0;
        // remaining counts slots: one filter byte per row plus one per pixel, so width 10 and
        // height 4 give 44.
        int remaining = (imageWidth + 1) * imageHeight;
        int slot = 0;
        // stored (uncompressed) deflate blocks, each row led by a zero filter byte
        do {
            int count = remaining;
            // The caps keep each stored block inside the 4096-byte wHRD. 4087 palette bytes plus
            // the 5-byte block header make 4092. 1015 RGBA slots expand to at most 4060 bytes plus
            // 5. In the RGBA case count counts slots, not bytes.
            if (palette == 255 && count > 1015) {
                count = 1015;
            } else if (count > 4087) {
                count = 4087;
            }
            remaining -= count;
            if (palette == 255) {
                int outIndex = 0;
                int done = 0;
                while (done < count) {
                    int value = 0;
                    // slot carries over between blocks, so a row may be split across two stored
                    // blocks. Slot 0 of every row of imageWidth + 1 slots is the filter byte and
                    // consumes no input.
                    if (slot % (imageWidth + 1) != 0) {
                        int first = texture[start];
                        start++;
                        int second = texture[start];
                        start++;
                        int third = texture[start];
                        start++;
                        int fourth = texture[start];
                        start++;
                        // Java bytes are signed, so each one is lifted into 0..255 before it
                        // enters the checksum.
                        if (fourth < 0) {
                            fourth += 256;
                        }
                        if (third < 0) {
                            third += 256;
                        }
                        if (second < 0) {
                            second += 256;
                        }
                        if (first < 0) {
                            first += 256;
                        }
                        // The source holds each pixel in the byte order blue, green, red, alpha,
                        // but PNG needs red, green, blue, alpha. So the first three bytes go out
                        // reversed, and alpha leaves through the shared tail below.
                        wHRD[outIndex + 5] = (byte) third;
                        adlerA += third;
                        // This is Adler-32 over the uncompressed stream, filter bytes included.
                        // Reducing both sums after every byte keeps them below 65521 + 255, so the
                        // ints never overflow.
                        adlerB = (adlerB + adlerA) % 65521;
                        adlerA %= 65521;
                        outIndex++;
                        wHRD[outIndex + 5] = (byte) second;
                        adlerA += second;
                        adlerB = (adlerB + adlerA) % 65521;
                        adlerA %= 65521;
                        outIndex++;
                        wHRD[outIndex + 5] = (byte) first;
                        adlerA += first;
                        adlerB = (adlerB + adlerA) % 65521;
                        adlerA %= 65521;
                        outIndex++;
                        value = fourth;
                    }
                    slot++;
                    wHRD[outIndex + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB = (adlerB + adlerA) % 65521;
                    adlerA %= 65521;
                    done++;
                    outIndex++;
                }
                // From here count is the byte length of the block, which is what LEN must hold.
                count = outIndex;
            } else {
                for (int outIndex = 0; outIndex < count; outIndex++) {
                    int value = 0;
                    if (slot % (imageWidth + 1) != 0) {
                        value = texture[start];
                        start++;
                    }
                    slot++;
                    wHRD[outIndex + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB = (adlerB + adlerA) % 65521;
                    adlerA %= 65521;
                }
            }
            if (remaining == 0) {
                // Bit 0 marks the final block, and the zero type bits select a stored block. LEN
                // follows little-endian, then NLEN as its ones' complement (65535 - count equals
                // ~count in 16 bits). For 4087 that gives 247, 15, then 8, 240.
                wHRD[0] = 1;
            } else {
                wHRD[0] = 0;
            }
            wHRD[1] = (byte) count;
            wHRD[2] = (byte) (count >>> 8);
            wHRD[3] = (byte) (65535 - count);
            wHRD[4] = (byte) (65535 - count >>> 8);
            write4bytes(CHK, count + 5);
        } while (remaining > 0);
        // The Adler-32 trailer closes the zlib stream, big-endian with B in the high half. Split
        // IDAT chunks form one continuous stream, so header, blocks and trailer may each sit in
        // their own chunk.
        putInt(0, (adlerB << 16) + adlerA);
        write4bytes(CHK, 4);
        write4bytes(dd, 0);
        // pngSize is the length of the finished PNG at texture[0]. The returned start is where the
        // next image's pixels begin.
        pngSize = cc;
        return start;
    }

    private static Image createImage(byte[] bytes, int start, int length) {
        return Image.createImage(bytes, 0, length);
    }

    // Copies pixelBuffer into texture, mirrored horizontally and/or vertically.
    private static void copyMirrored(boolean flipX, boolean flipY) {
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int target = dataBase + zphs;
        int source = zphs;
        // With flipX alone, step -1 walks each row from its last pixel. After a row the target
        // sits one before the row start, so adding 2 × wdth reaches the end of the next row (wdth
        // 3: 2, 1, 0, then -1 + 6 = 5).
        if (flipX) {
            step = -1;
            target += offset ? wdth - 1 << 2 : wdth - 1;
            if (!flipY) {
                rowSkip = wdth << 1;
            }
        }
        // With flipY alone the target starts on the last row and runs forward, and adding -2 ×
        // wdth after a row lands on the start of the row above. With both flips rowSkip stays 0,
        // so the backward walk runs from one row straight into the previous one.
        if (flipY) {
            target += offset ? wdth * (hght - 1) << 2 : wdth * (hght - 1);
            if (!flipX) {
                rowSkip = -wdth << 1;
            }
        }
        for (int row = 0; row < hght; row++) {
            for (int column = 0; column < wdth; column++) {
                texture[target] = pixelBuffer[source];
                if (offset) {
                    texture[target + 1] = pixelBuffer[source + 1];
                    texture[target + 2] = pixelBuffer[source + 2];
                    texture[target + 3] = pixelBuffer[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += offset ? rowSkip << 2 : rowSkip;
        }
    }

    // Copies pixelBuffer into texture with rows and columns swapped, optionally mirrored.
    private static void copyTransposed(boolean flipX, boolean flipY) {
        // Source pixel (row r, column c) goes to c*hght + r, so source rows become output columns
        // of a hght-wide image. With wdth 2 and hght 3, (1,0) goes to 1 and (0,1) goes to 3.
        transposed = true;
        int columnStep = hght;
        int rowStep = -wdth * hght + 1;
        int target = dataBase + zphs;
        int source = zphs;
        // Both flips map (r, c) to (wdth-1-c)*hght + (hght-1-r), a transpose across the other
        // diagonal.
        if (flipX && flipY) {
            columnStep = -hght;
            rowStep = hght * wdth - 1;
            target += offset ? wdth * hght - 1 << 2 : wdth * hght - 1;
        } else if (flipX) {
            rowStep = -hght * wdth - 1;
            target += offset ? hght - 1 << 2 : hght - 1;
        } else if (flipY) {
            rowStep = hght * wdth + 1;
            columnStep = -hght;
            target += offset ? hght * (wdth - 1) << 2 : hght * (wdth - 1);
        }
        // rowStep cancels the wdth column steps taken along a row and moves one output column
        // over. In the plain case wdth*hght + (-wdth*hght + 1) = 1.
        for (int row = 0; row < hght; row++) {
            for (int column = 0; column < wdth; column++) {
                texture[target] = pixelBuffer[source];
                if (offset) {
                    texture[target + 1] = pixelBuffer[source + 1];
                    texture[target + 2] = pixelBuffer[source + 2];
                    texture[target + 3] = pixelBuffer[source + 3];
                    target += columnStep << 2;
                    source += 4;
                } else {
                    target += columnStep;
                    source++;
                }
            }
            target += offset ? rowStep << 2 : rowStep;
        }
    }
}
