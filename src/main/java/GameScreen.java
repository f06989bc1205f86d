import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas and its worker thread. All state is static and shared through the single
 * instance set by the constructor, between the game thread started on this canvas and the paint
 * side; run() is the only loop that advances it, and it stops once gameThread is set to null.
 * Key codes are stored shifted by 50, so codes -50..59 map to indices 0..109 of keyDown.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // Size of the style-5 popup box (set from storyLayout; its own fields, not
    // the text box's boxWidth/boxHeight).
    private static int popupWidth;
    private static int popupHeight;
    private static int[] boardItemCounts;
    // Achievements set so far, one bit per id (ids 0 to 127).
    private static int[] achievementFlags = new int[4];
    private static int[] crcTable;
    /**
     * crcRegister is the running CRC register shared by updateCrc and writeChunk. pngWritePos is
     * the next write position in pngBuffer while a PNG is built.
     */
    private static int crcRegister;
    private static int pngWritePos;
    private static int pngSize;
    private static boolean rgbaPixels;
    private static byte[] ihdrType;
    private static byte[] plteType;
    private static byte[] trnsType;
    private static byte[] iendType;
    private static byte[] idatType;
    private static byte[] chunkData;
    private static byte[] pngBuffer;
    private static int paletteIndex;
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pixelBuffer;
    private static int dataBase;
    private static int pixelOffset;
    private static Player player;
    private static Font smallBoldFont;
    private static Font mediumBoldFont;
    private static Font largeBoldFont;
    private static Font smallFont;
    private static Graphics graphics;
    private static byte byteValue;
    private static String[] texts;
    private static Graphics offscreenGraphics;
    private static ByteArrayOutputStream byteOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    public static boolean paused;
    private static S midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static Object lock;
    private static boolean flag21;
    private static String text1;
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
    private static boolean flag26;
    private static int[] ints7;
    private static int value40;
    private static int[] ints8;
    private static int value41;
    private static int[] ints9;
    private static int value42;
    private static int value43;
    private static int value44;
    private static int value45;
    private static int value46;
    private static int value47;
    private static int value48;
    private static int value49;
    private static int value50;
    private static int value51;
    private static int value52;
    private static int value53;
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
    private static byte[] data;
    private int instanceInt1 = 0;
    private int instanceInt2;
    private long instanceLong1;
    private static long longValue2;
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
        stringTable = new String[20];
        data = new byte[377];
        value264 = 0;
        ihdrType = "IHDR".getBytes();
        plteType = "PLTE".getBytes();
        trnsType = "tRNS".getBytes();
        iendType = "IEND".getBytes();
        idatType = "IDAT".getBytes();
        palettesLoaded = false;
        // chunkData holds one chunk's data at a time, and its 4096 bytes bound the block sizes chosen
        // in encodePng.
        chunkData = new byte[4096];
        // pngBuffer holds both the pixel data and, at its front, the PNG built from it. pixelBuffer
        // has the same size, so the pixelOffset offsets used by the copy methods fit both arrays.
        pngBuffer = new byte[100507];
        pixelBuffer = new byte[100507];
        frames = new Image[1740];
        frameTransforms = new int[1740];
        soundEndTime = 0;
        soundPriority = 0;
        volume = 100;
        soundInitialized = false;
        smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        cachedFontStyle = -1;
        cachedFontFrame = -1;
        currentGraphics = null;
        timeSamples = new int[4];
        texts = new String[429];
        eventQueue = new int[20];
        keyDown = new boolean[110];
        eventIsPress = new boolean[20];
        queuedEventCount = 0;
        paintRequested = false;
        inHelp = false;
        lock = new Object();
        pageStack = new int[5];
        selectionStack = new int[5];
        pageItems = new int[9];
        textRuns = new short[1800];
        lineEndOffsets = new short[300];
        textIcons = new short[80];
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
    private static void updateCrc(byte[] bytes, int length) {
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
        // crcRegister persists between calls so type and data can be fed separately; callers reset it
        // before each new checksum.
        for (int index = 0; index < length; index++) {
            crcRegister = crcTable[(crcRegister ^ bytes[index]) & 0xff] ^ crcRegister >>> 8;
        }
    }

    // Stores a big-endian int into the chunk buffer.
    private static void putInt(int position, int value) {
        chunkData[position] = (byte) (value >> 24);
        chunkData[position + 1] = (byte) (value >>> 16);
        chunkData[position + 2] = (byte) (value >>> 8);
        chunkData[position + 3] = (byte) value;
    }

    /**
     * Appends bytes to pngBuffer at pngWritePos and advances pngWritePos. Callers keep the output within pngBuffer's
     * 100507 bytes, or an ArrayIndexOutOfBoundsException follows.
     */
    private static void appendBytes(byte[] bytes, int length) {
        for (int index = 0; index < length; index++) {
            pngBuffer[pngWritePos++] = bytes[index];
        }
    }

    /**
     * Appends value big-endian at pngWritePos, the order PNG uses for lengths and CRCs.
     */
    private static void appendInt(int value) {
        pngBuffer[pngWritePos++] = (byte) (value >> 24);
        pngBuffer[pngWritePos++] = (byte) (value >>> 16);
        pngBuffer[pngWritePos++] = (byte) (value >>> 8);
        pngBuffer[pngWritePos++] = (byte) value;
    }

    // Appends a PNG chunk: length, type, the chunk buffer's data and its CRC.
    private static void writeChunk(byte[] type, int length) {
        // A chunk's CRC covers type and data but not the length. The register starts at all ones
        // and is inverted when stored. The chunk data must already be in chunkData from index 0.
        crcRegister = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        appendInt(~crcRegister);
    }

    // Encodes the pixels read from start into a PNG at the front of pngBuffer;
    // returns the position after the pixels read.
    private static int encodePng(int start) {
        // The PNG is built at the front of pngBuffer while pixels are read from start onward in the
        // same array. Every row adds a filter byte, and every block adds header and chunk bytes,
        // so start must lie far enough ahead that writing never reaches bytes not yet read.
        pngWritePos = 0;
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // transposed is set by copyTransposed and swaps the dimensions, so the PNG is imageHeight wide
        // and imageWidth tall.
        int pngWidth = transposed ? imageHeight : imageWidth;
        int pngHeight = transposed ? imageWidth : imageHeight;
        int palette = paletteIndex;
        putInt(0, pngWidth);
        putInt(4, pngHeight);
        chunkData[8] = 8;
        // palette 255 means true colour with alpha
        if (rgbaPixels = palette == 255) {
            chunkData[9] = 6;
        } else {
            chunkData[9] = 3;
        }
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(ihdrType, 13);
        if (palette != 255) {
            // RGB565 palette entries expanded to RGB888
            for (int entry = 1; entry < palettes[palette].length; entry++) {
                short color = palettes[palette][entry];
                int red = color >> 11 & 0x1f;
                chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                chunkData[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                chunkData[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(plteType, palettes[palette].length * 3);
            // The 1-byte tRNS gives only palette index 0 an alpha, read from chunkData[0]; every other
            // index stays opaque. The palette loop never writes chunkData[0..2], so index 0 takes its
            // colour from the top three width bytes left by IHDR. Its alpha is the top byte, zero
            // and so fully transparent for any width below 16777216.
            writeChunk(trnsType, 1);
        }
        // pixelOffset records where the pixels lie relative to dataBase. copyMirrored and copyTransposed
        // use it to place their output at that same spot.
        pixelOffset = start - dataBase;
        // This is the zlib header 0x78 0xDA: deflate with a 32K window. 0x78DA is 30938 = 31 ×
        // 998, a multiple of 31 as the header check requires.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatType, 2);
        int adlerA = 1;
        int adlerB = 0;
        // remaining counts slots: one filter byte per row plus one per pixel, so width 10 and
        // height 4 give 44.
        int remaining = (pngWidth + 1) * pngHeight;
        int slot = 0;
        // stored (uncompressed) deflate blocks, each row led by a zero filter byte
        do {
            int count = remaining;
            // The caps keep each stored block inside the 4096-byte chunkData. 4087 palette bytes plus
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
                    // blocks. Slot 0 of every row of pngWidth + 1 slots is the filter byte and
                    // consumes no input.
                    if (slot % (pngWidth + 1) != 0) {
                        int first = pngBuffer[start];
                        start++;
                        int second = pngBuffer[start];
                        start++;
                        int third = pngBuffer[start];
                        start++;
                        int fourth = pngBuffer[start];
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
                        chunkData[outIndex + 5] = (byte) third;
                        adlerA += third;
                        // This is Adler-32 over the uncompressed stream, filter bytes included.
                        // Reducing both sums after every byte keeps them below 65521 + 255, so the
                        // ints never overflow.
                        adlerB = (adlerB + adlerA) % 65521;
                        adlerA %= 65521;
                        outIndex++;
                        chunkData[outIndex + 5] = (byte) second;
                        adlerA += second;
                        adlerB = (adlerB + adlerA) % 65521;
                        adlerA %= 65521;
                        outIndex++;
                        chunkData[outIndex + 5] = (byte) first;
                        adlerA += first;
                        adlerB = (adlerB + adlerA) % 65521;
                        adlerA %= 65521;
                        outIndex++;
                        value = fourth;
                    }
                    slot++;
                    chunkData[outIndex + 5] = (byte) value;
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
                    if (slot % (pngWidth + 1) != 0) {
                        value = pngBuffer[start];
                        start++;
                    }
                    slot++;
                    chunkData[outIndex + 5] = (byte) value;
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
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            chunkData[1] = (byte) count;
            chunkData[2] = (byte) (count >>> 8);
            chunkData[3] = (byte) (65535 - count);
            chunkData[4] = (byte) (65535 - count >>> 8);
            writeChunk(idatType, count + 5);
        } while (remaining > 0);
        // The Adler-32 trailer closes the zlib stream, big-endian with B in the high half. Split
        // IDAT chunks form one continuous stream, so header, blocks and trailer may each sit in
        // their own chunk.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        // pngSize is the length of the finished PNG at pngBuffer[0]. The returned start is where the
        // next image's pixels begin.
        pngSize = pngWritePos;
        return start;
    }

    private static Image createImage(byte[] bytes, int start, int length) {
        return Image.createImage(bytes, 0, length);
    }

    // Copies pixelBuffer into pngBuffer, mirrored horizontally and/or vertically.
    private static void copyMirrored(boolean flipX, boolean flipY) {
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int target = dataBase + pixelOffset;
        int source = pixelOffset;
        // With flipX alone, step -1 walks each row from its last pixel. After a row the target
        // sits one before the row start, so adding 2 × imageWidth reaches the end of the next row (imageWidth
        // 3: 2, 1, 0, then -1 + 6 = 5).
        if (flipX) {
            step = -1;
            target += rgbaPixels ? imageWidth - 1 << 2 : imageWidth - 1;
            if (!flipY) {
                rowSkip = imageWidth << 1;
            }
        }
        // With flipY alone the target starts on the last row and runs forward, and adding -2 ×
        // imageWidth after a row lands on the start of the row above. With both flips rowSkip stays 0,
        // so the backward walk runs from one row straight into the previous one.
        if (flipY) {
            target += rgbaPixels ? imageWidth * (imageHeight - 1) << 2 : imageWidth * (imageHeight - 1);
            if (!flipX) {
                rowSkip = -imageWidth << 1;
            }
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pngBuffer[target] = pixelBuffer[source];
                if (rgbaPixels) {
                    pngBuffer[target + 1] = pixelBuffer[source + 1];
                    pngBuffer[target + 2] = pixelBuffer[source + 2];
                    pngBuffer[target + 3] = pixelBuffer[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += rgbaPixels ? rowSkip << 2 : rowSkip;
        }
    }

    // Copies pixelBuffer into pngBuffer with rows and columns swapped, optionally mirrored.
    private static void copyTransposed(boolean flipX, boolean flipY) {
        // Source pixel (row r, column c) goes to c*imageHeight + r, so source rows become output columns
        // of a imageHeight-wide image. With imageWidth 2 and imageHeight 3, (1,0) goes to 1 and (0,1) goes to 3.
        transposed = true;
        int columnStep = imageHeight;
        int rowStep = -imageWidth * imageHeight + 1;
        int target = dataBase + pixelOffset;
        int source = pixelOffset;
        // Both flips map (r, c) to (imageWidth-1-c)*imageHeight + (imageHeight-1-r), a transpose across the other
        // diagonal.
        if (flipX && flipY) {
            columnStep = -imageHeight;
            rowStep = imageHeight * imageWidth - 1;
            target += rgbaPixels ? imageWidth * imageHeight - 1 << 2 : imageWidth * imageHeight - 1;
        } else if (flipX) {
            rowStep = -imageHeight * imageWidth - 1;
            target += rgbaPixels ? imageHeight - 1 << 2 : imageHeight - 1;
        } else if (flipY) {
            rowStep = imageHeight * imageWidth + 1;
            columnStep = -imageHeight;
            target += rgbaPixels ? imageHeight * (imageWidth - 1) << 2 : imageHeight * (imageWidth - 1);
        }
        // rowStep cancels the imageWidth column steps taken along a row and moves one output column
        // over. In the plain case imageWidth*imageHeight + (-imageWidth*imageHeight + 1) = 1.
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pngBuffer[target] = pixelBuffer[source];
                if (rgbaPixels) {
                    pngBuffer[target + 1] = pixelBuffer[source + 1];
                    pngBuffer[target + 2] = pixelBuffer[source + 2];
                    pngBuffer[target + 3] = pixelBuffer[source + 3];
                    target += columnStep << 2;
                    source += 4;
                } else {
                    target += columnStep;
                    source++;
                }
            }
            target += rgbaPixels ? rowStep << 2 : rowStep;
        }
    }

    private static int focusId;
    private static boolean paused2;
    private static byte[] dataBuffer;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static byte[] tileData;
    private static byte[] mapData;
    private static short[][] palettes;
    private static boolean palettesLoaded;
    private static Image[] frames;
    private static int[] frameTransforms;
    private static int soundEndTime;
    private static int soundPriority;
    private static byte[] soundGroupStates;
    private static Player musicPlayer;
    private static int volume;
    private static Object[] cache;
    private static boolean soundInitialized;
    private static int screenWidth;
    private static int screenHeight;
    private static int canvasWidth;
    private static int cursorX4;
    private static int cachedFontStyle;
    private static int cachedFontFrame;
    private static Graphics currentGraphics;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    /** Smoothed clock in ms (updateTimer); queued candidates are stamped with it */
    private static int currentTime;
    private static int gameTime;
    private static int frameDelta;
    private static boolean cursorVisible;
    private static int lastBlinkTime;
    private static boolean inBattle;
    private static int rawTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageInterval;
    private static int timeBase;
    private static int[] timeSamples;
    private static byte[] byteTable;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean hasPendingLoad;
    private static boolean isPaused;
    private static boolean wasShown;
    private static long lastTickTime;
    private static DataInputStream input;
    private static boolean inGame;
    private static boolean inHelp;
    private static boolean menuActive;
    private static int animFrame;
    private static int coinCount;
    private static int keyModifiers;
    private static int textOriginX;
    private static boolean editMode;
    private static int lastRepaintTime;
    private int auxValue;
    private int auxCount;

    // Returns the image slot of a frame; with a transform code, the slot of that transformed copy.
    private static int findFrameIndex(int frameId, int transformCode) {
        int index = shortTable[frameId + 1121];
        if (transformCode != 0) {
            int code;
            // Transformed copies follow the base image. frameTransforms[k] holds the code of the
            // copy in slot k + 1, and 15 ends the list.
            while ((code = frameTransforms[index]) != 15) {
                index++;
                if (code == transformCode) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getFrameHeight(int frameId) {
        return frames[findFrameIndex(frameId, 0)].getHeight();
    }

    private static int getFrameWidth(int frameId) {
        return frames[findFrameIndex(frameId, 0)].getWidth();
    }

    private static void loadFrames(int frameGroup) {
        int first = shortTable[frameGroup + 1092];
        // Palettes load once. After a failure the flag stays false and the next call tries again.
        if (!palettesLoaded) {
            try {
                openStream("p", 0L);
                int paletteCount;
                palettes = new short[paletteCount = input.readUnsignedByte()][];

                for (int i3 = 0; i3 < paletteCount; i3++) {
                    int len = input.readUnsignedByte();
                    palettes[i3] = new short[len];

                    // Entry 0 of each palette is not read from the stream and stays 0.
                    for (int i4 = 1; i4 < len; i4++) {
                        palettes[i3][i4] = input.readShort();
                    }
                }

                palettesLoaded = true;
            } catch (Exception e) {}
        }

        // A filled first slot means the group is already in memory; clearFrames empties it so that
        // the group is read again.
        if (frames[first] != null) {
            return;
        }

        try {
            openStream(new StringBuffer().append("g").append(frameGroup).toString(), 0L);

            // readFrameGroup returns the next free slot, so each pass steps over the base image
            // and all its copies.
            for (; first < shortTable[1092 + (frameGroup + 1)]; first = readFrameGroup(first)) {
                throttleTick(2, first);
            }

            closeStream();
        } catch (Exception e) {}
    }

    private static void clearFrames(int frameGroup) {
        // Same slot range that loadFrames fills; emptying the first slot makes loadFrames read the
        // group again.
        for (int i2 = shortTable[frameGroup + 1092]; i2 < shortTable[1092 + (frameGroup + 1)]; i2++) {
            frames[i2] = null;
        }
    }

    // Reads one image and its transformed copies; returns the next free slot.
    private static int readFrameGroup(int imageSlot) {
        try {
            imageWidth = input.readUnsignedShort();
            imageHeight = input.readUnsignedShort();
            // Code 255 makes each row four bytes per pixel: width 10 and height 8 give 320 bytes
            // instead of 80.
            int size = ((paletteIndex = input.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            int offset;

            // The pixels go at the end of pngBuffer; a size of 320 starts at 100186 and ends at
            // index 100505.
            readFully(offset = 100507 - size - 1, size, pngBuffer);
            transposed = false;


            dataBase = offset;

            // Keeps an untouched copy, because each transform below rewrites pngBuffer in place.
            for (int i6 = 0; i6 < size; i6++) {
                pixelBuffer[i6] = pngBuffer[i6 + offset];
            }

            encodePng(offset);
            frames[imageSlot] = createImage(pngBuffer, 0, pngSize);

            int flagCount;

            // Only the low four bits count copies, so a group has at most 15 transformed images.
            if ((flagCount = input.readByte() & 15) > 0) {
                int[] codes = new int[flagCount];

                for (int i7 = 0; i7 < flagCount; i7++) {
                    codes[i7] = input.readByte();
                }

                for (int i7 = 0; i7 < flagCount; i7++) {
                    int code = codes[i7];

                    // Restores the original pixels before each transform, so every copy comes from
                    // the base image and not from the previous copy.
                    for (int i9 = 0; i9 < pixelOffset; i9++) {
                        pngBuffer[i9 + dataBase] = pixelBuffer[i9];
                    }

                    switch (code) {
                    case 1:
                        copyTransposed(true, false);
                        break;
                    case 2:
                        copyMirrored(true, true);
                        break;
                    case 3:
                        copyTransposed(false, true);
                        break;
                    case 4:
                        copyMirrored(true, false);
                        break;
                    case 5:
                        copyMirrored(false, true);
                        break;
                    case 6:
                        copyTransposed(false, false);
                        break;
                    case 7:
                        copyTransposed(true, true);
                        break;
                    default:
                        break;
                    }

                    encodePng(dataBase);
                    frames[imageSlot + 1] = createImage(pngBuffer, 0, pngSize);
                    // Records the code for the image in slot imageSlot + 1, the layout that
                    // findFrameIndex scans.
                    frameTransforms[imageSlot] = codes[i7];
                    imageSlot++;
                }

                // Ends this group's transform list.
                frameTransforms[imageSlot] = 15;
            }
        } catch (Exception e) {}

        // Returns the slot after the last image written. Base slot 5 with two copies fills 5, 6
        // and 7 and returns 8. On a read error it still returns at least imageSlot + 1, so the loading
        // loop keeps moving.
        return imageSlot + 1;
    }

    private static void drawClipped(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
        // Anchor 20 sets none of the centre, right or bottom bits, so left and top equal x and y.
        int left = x - alignX(20, width);
        int top = y - alignY(20, height);

        // Skips drawing when the rectangle lies wholly off screen.
        if (left < screenWidth && top < screenHeight && left + width >= 0 && top + height >= 0) {
            int h = height;
            int w = width;
            int cy = top;
            int cx = left;
            int right = cx + w;
            int bottom = cy + h;

            // Narrows the drawing rectangle to the stored clip so that nothing outside it is
            // touched.
            if (cx < clipX) {
                cx = clipX;
            }

            if (cy < clipY) {
                cy = clipY;
            }

            if (right > clipWidth + clipX) {
                right = clipWidth + clipX;
            }

            if (bottom > clipHeight + clipY) {
                bottom = clipHeight + clipY;
            }

            graphics.setClip(cx, cy, right - cx, bottom - cy);
            // Shifting by offsetX and offsetY picks which part of the frame shows through the
            // window.
            drawFrame(frame, left - offsetX, top - offsetY, 0, 0);
            // Puts back the stored clip for later drawing.
            applyClip();
        }
    }

    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int fw = getFrameWidth(frame);
        int fh = getFrameHeight(frame);

        // These transforms rotate the image by 90 degrees.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = fw;

            fw = fh;
            fh = tmp;
        }

        // Alignment uses the swapped size, so the anchor refers to the image as drawn.
        int dx = x - alignX(anchor, fw);
        int dy = y - alignY(anchor, fh);
        int index = findFrameIndex(frame, transform);

        // MIDP treats anchor 0 as top-left; alignment is already in dx and dy.
        graphics.drawImage(frames[index], dx, dy, 0);
    }

    private static String getMimeType(int mimeCode) {
        switch (mimeCode) {
        case 1:
            return "audio/midi";
        case 3:
            return "audio/x-wav";
        case 4:
            return "audio/amr";
        case 9:
            return "audio/mpeg";
        case 15:
            return "audio/aac";
        case 16:
            return "audio/mp4";
        default:
            return null;
        }
    }

    private static void setVolume(int rawLevel) {
        if (!soundInitialized) {
            initSound();
        }

        int level;

        // Scales a 0..64 input to 0..100 and sign-extends the low 24 bits; 32 gives 3200 >> 6 =
        // 50. The result is then clamped.
        if ((level = rawLevel * 100 >> 6 << 8 >> 8) > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }

        volume = level;

        // Applies the new level to every cached player and to the music player.
        for (int i3 = 0; i3 < 30; i3++) {
            if (cache[i3] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) cache[i3]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e) {}
            }
        }

        if (musicPlayer != null) {
            try {
                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {}
        }
    }

    private static void initSound() {
        // Group states are 0 idle, 1 requested and 2 loaded; the cache holds up to 30 sounds.
        soundGroupStates = new byte[4];
        cache = new Object[30];

        for (int i1 = 0; i1 < 4; i1++) {
            soundGroupStates[i1] = 0;
        }

        soundInitialized = true;
    }

    // Loads every sound group that has been requested (state 1) and marks it loaded (state 2).
    private static void loadSounds() {
        if (!soundInitialized) {
            initSound();
        }

        for (int i1 = 0; i1 < 4; i1++) {
            if (soundGroupStates[i1] == 1) {
                short first = shortTable[i1 + 2718];
                short total = shortTable[i1 + 2714];

                // A group's sounds sit back to back in resource "s", starting at the skipped
                // offset; type 0 entries take no bytes.
                openStream("s", intTable[first + 7]);
                System.gc();

                for (int i2 = first; i2 < first + total; i2++) {
                    throttleTick(3, i2);

                    byte type;

                    if ((type = byteTable[i2 + 3100]) != 0) {
                        int size = intTable[i2 + 79];
                        short slot = shortTable[i2 + 2722];

                        try {
                            byte[] loadedSound = new byte[size];

                            readFully(0, size, loadedSound);

                            try {
                                if (type == 0) {
                                    cache[slot] = null;
                                } else if (type != 3) {
                                    cache[slot] = loadedSound;
                                } else {
                                    cache[slot] = Manager.createPlayer(new ByteArrayInputStream(loadedSound), getMimeType(type));
                                    ((Player) cache[slot]).prefetch();

                                    try {
                                        ((VolumeControl) ((Player) cache[slot]).getControl("VolumeControl")).setLevel(volume);
                                    } catch (Exception e) {}
                                }
                            } catch (Exception e) {}
                        } catch (Exception e) {}
                    }
                }

                closeStream();
                // The group is marked loaded even when single entries failed.
                soundGroupStates[i1] = 2;
            }
        }
    }

    private static void requestSound(int soundGroup) {
        if (!soundInitialized) {
            initSound();
        }

        if (soundGroupStates[soundGroup] > 0) {
            return;
        }

        // With playerStats[0] zero the group stays requested until loadSounds runs.
        soundGroupStates[soundGroup] = 1;

        if (playerStats[0] != 0) {
            loadSounds();
        }
    }

    private static void releaseSound(int soundGroup) {
        if (!soundInitialized) {
            return;
        }

        stopGroup(soundGroup);

        if (soundGroupStates[soundGroup] == 2) {
            short first = shortTable[soundGroup + 2718];
            short total = shortTable[soundGroup + 2714];

            for (int i2 = first; i2 < first + total; i2++) {
                byte type;

                if ((type = byteTable[i2 + 3100]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                    short slot = shortTable[i2 + 2722];

                    try {
                        if (cache[slot] instanceof Player) {
                            ((Player) cache[slot]).close();
                        }

                        cache[slot] = null;
                    } catch (Exception e) {}
                }
            }
        }

        // Reset to 0 in every case, so a later request loads the group again.
        soundGroupStates[soundGroup] = 0;
    }

    // A lower-priority sound does not interrupt one that is still playing.
    private static void playSound(int soundIndex, int playPriority, int loopCount) {
        byte type = byteTable[soundIndex + 3100];

        if (playerStats[0] != 0 && type != 0) {
            // Type 3 sounds skip the priority check and leave the end time alone.
            if (type != 3 && playPriority < soundPriority && currentTime < soundEndTime) {
                return;
            }

            if (type != 3) {
                // Loop count 0 means forever, so the sound blocks lower priorities with no end.
                // Otherwise it ends after the table value times the loops, e.g. 1500 × 2 = 3000 ms
                // after currentTime.
                soundEndTime = loopCount == 0 ? Integer.MAX_VALUE : currentTime + intTable[soundIndex + 43] * loopCount;
                soundPriority = playPriority;
            }

            short slot = shortTable[soundIndex + 2722];

            if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                try {
                    if (cache[slot] instanceof Player) {
                        // A count of 1 is already the default; 0 becomes -1, which the media API
                        // plays endlessly. The count is set before start.
                        if (loopCount != 1) {
                            try {
                                ((Player) cache[slot]).setLoopCount(loopCount == 0 ? -1 : loopCount);
                            } catch (Exception e) {}
                        }

                        ((Player) cache[slot]).setMediaTime(0L);
                        ((Player) cache[slot]).start();
                        return;
                    }

                    // Slots that are not players hold raw bytes. There is one music player, so the
                    // previous one is closed first.
                    if (musicPlayer != null) {
                        musicPlayer.close();
                    }

                    (musicPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) cache[slot]), getMimeType(type))).realize();

                    try {
                        ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
                    } catch (Exception e) {}

                    musicPlayer.prefetch();

                    if (loopCount != 1) {
                        musicPlayer.setLoopCount(loopCount == 0 ? -1 : loopCount);
                    }

                    // Rewinds so that a replay starts from the beginning.
                    musicPlayer.setMediaTime(0L);
                    musicPlayer.start();
                } catch (Exception e) {}
            }
        }
    }

    private static void stopSound(int soundIndex) {
        short slot = shortTable[soundIndex + 2722];
        byte type = byteTable[soundIndex + 3100];

        if (!soundInitialized) {
            return;
        }

        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (type != 3) {
                // Near the minimum int, so a sound of any priority may play next.
                soundEndTime = -2147483647;
            }

            try {
                if (cache[slot] instanceof Player) {
                    ((Player) cache[slot]).stop();
                    return;
                }

                if (musicPlayer != null) {
                    musicPlayer.close();
                }
            } catch (Exception e) {}
        }
    }

    private static void stopGroup(int soundGroup) {
        if (soundGroupStates[soundGroup] == 2) {
            short first = shortTable[soundGroup + 2718];
            short total = shortTable[soundGroup + 2714];

            for (int i2 = first; i2 < first + total; i2++) {
                stopSound(i2);
            }
        }
    }

    private static void stopAllSounds() {
        if (soundInitialized) {
            for (int i1 = 0; i1 < 4; i1++) {
                stopGroup(i1);
            }
        }
    }

    private static int alignX(int anchorFlags, int alignWidth) {
        // Bit 1 centres and wins over bit 8, which right-aligns; a width of 31 centred gives 15.
        if ((anchorFlags & 1) != 0) {
            return alignWidth >> 1;
        } else if ((anchorFlags & 8) != 0) {
            return alignWidth;
        } else {
            return 0;
        }
    }

    private static int alignY(int anchorFlags, int alignHeight) {
        // Bit 2 centres vertically and is checked before bit 32, which aligns to the bottom.
        if ((anchorFlags & 2) != 0) {
            return alignHeight >> 1;
        } else if ((anchorFlags & 32) != 0) {
            return alignHeight;
        } else {
            return 0;
        }
    }

    private static void drawStyledText(int fontStyle, String drawnText, int textAnchorX, int textAnchorY, int anchorFlags) {
        Graphics target = graphics;
        int fontKey = fontStyle & 127;

        // The font is set again only when graphics, frame or style changed.
        if (currentGraphics != target || cachedFontFrame != frameCount || cachedFontStyle != fontKey) {
            currentGraphics = target;
            cachedFontFrame = frameCount;
            cachedFontStyle = fontKey;
            target.setFont(selectFont(fontKey));
        }

        graphics.drawString(drawnText, textAnchorX, textAnchorY, anchorFlags);
    }

    private static int measureText(int fontStyle, String measuredText) {
        if ((fontStyle & 127) >= 3) {
            String text = measuredText;
            int style = fontStyle & 127;
            int total = 0;

            for (int i4 = 0; i4 < measuredText.length(); i4++) {
                int charIndex = indexOfChar(style, measuredText.charAt(i4));

                // Styles 3 and up sum per-character widths from byteTable; shortTable gives where
                // each style's widths start.
                total += byteTable[shortTable[32 + (style - 3)] + charIndex];
            }

            return total;
        } else {

            return selectFont(fontStyle).stringWidth(measuredText);
        }
    }

    private static Font selectFont(int fontStyle) {

        switch (fontStyle & 127) {
        case 1:
            return mediumBoldFont;
        case 2:
            return largeBoldFont;
        case 16:
            return smallFont;
        default:
            return smallBoldFont;
        }
    }

    private static int getFontHeight(int fontStyle) {
        int style;

        if ((style = fontStyle & 127) >= 3) {
            // Heights for styles 3 and up are stored per style, starting at style 3.
            return byteTable[3096 + (style - 3)];
        } else {
            switch (style) {
            case 1:
                return mediumBoldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return smallBoldFont.getHeight();
            }
        }
    }

    private static void setClipRect(int clipRectX, int clipRectY, int clipRectW, int clipRectH) {
        clipX = clipRectX;
        clipY = clipRectY;
        clipWidth = clipRectW;
        clipHeight = clipRectH;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int lineX1, int hLineY, int lineX2) {
        if (lineX2 < lineX1) {
            int tmp = lineX1;

            lineX1 = lineX2;
            lineX2 = tmp;
        }

        graphics.fillRect(lineX1, hLineY, lineX2 - lineX1, 1);
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        gameTime = 0;
        inBattle = false;




        // Restarts the smoothed clock at the current time with an empty sample history.
        currentTime = (int) getTimeMillis() - timeBase;

        for (int i1 = 0; i1 < 4; i1++) {
            timeSamples[i1] = 0;
        }

        cursorVisible = true;
        lastBlinkTime = 0;
    }

    // Advances the smoothed clock from the average of the last four frame times.
    private static void updateTimer() {
        frameCount++;
        previousTime = currentTime;




        int delta = (rawTime = (int) getTimeMillis() - timeBase) - previousTime;

        // Shifts the four-sample history left; slot 3 always holds the newest raw time.
        for (int i2 = 0; i2 < 3; i2++) {
            timeSamples[i2] = timeSamples[i2 + 1];
        }

        timeSamples[3] = rawTime;

        if (sampleCount < 4) {
            sampleCount++;
        }

        if (sampleCount > 1) {
            // Average step across the stored samples: raw times 0, 30, 60 and 90 give (90 - 0) / 3
            // = 30.
            averageInterval = (rawTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageInterval = 0;
        }

        frameDelta = currentTime;
        // Moves the clock by the average interval, then by a quarter of the remaining gap to the
        // raw time. For example, with currentTime 100, average 30 and raw 140, the result is 130 +
        // (10 >> 2) = 132, so frameDelta is 32. The += runs before the gap is read.
        frameDelta = (currentTime = (currentTime += averageInterval) + (rawTime - currentTime >> 2)) - frameDelta;

        // A raw jump of more than a second either way counts as a single 10 ms step, so gameTime
        // does not leap.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }

        // A backward step never reduces gameTime.
        if (frameDelta < 0) {
            frameDelta = 0;
        }

        // gameTime advances only while inGame is set.
        if (inGame) {
            gameTime += frameDelta;
        }

        // The cursor flips once more than 300 ms have passed since the last flip.
        if (currentTime - lastBlinkTime > 300) {
            cursorVisible = !cursorVisible;
            lastBlinkTime = currentTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", playerStats);
    }

    private static void putOption(int optionOffset, int optionValue) {
        // Stored big-endian: 0x01020304 becomes 1, 2, 3, 4.
        playerStats[optionOffset] = (byte) (optionValue >> 24);
        playerStats[optionOffset + 1] = (byte) (optionValue >> 16);
        playerStats[optionOffset + 2] = (byte) (optionValue >> 8);
        playerStats[optionOffset + 3] = (byte) optionValue;
    }

    private static int readOptionInt(int optionOffset) {
        // Masking with 255 stops sign extension, so four 0xFF bytes read back as -1.
        return (playerStats[optionOffset] & 255) << 24 | (playerStats[optionOffset + 1] & 255) << 16 | (playerStats[optionOffset + 2] & 255) << 8 | playerStats[optionOffset + 3] & 255;
    }

    private static void applyScreenSize(int newWidth, int newHeight) {
        layoutWidth = newWidth;
        screenWidth = newWidth;
        screenHeight = newHeight;
        needsRedraw = true;

        if (currentState() == 19) {
            initNodes();
            layoutMessage();
            resetCamera();
        }

        resetCamera();

        // Runs only when active and inGame both hold.
        if (active && (inGame || !active)) {
            initNodes();
            resetDisplay();
        }

        // Menu layout can change keyModifiers and textOriginX, so both are saved and put back;
        // textOriginX is restored after the dialog result too.
        int savedModifiers = keyModifiers;
        int savedRow = textOriginX;

        if (!inGame && !editMode && menuReady) {
            openPage(true);
        }

        keyModifiers = savedModifiers;

        if (dialogOpen) {
            dialogOpen = false;
            tryOpenDialog(dialogIndex);
        }

        textOriginX = savedRow;
    }

    // Keeps the screen updating during long loads, at most every 50 ms.
    private static void throttleTick(int i1, int i2) {



        long elapsed;

        // Returns when less than 50 ms have passed; a negative difference from a clock going back
        // does not block.
        if ((elapsed = getTimeMillis() - lastTickTime) >= 0L && elapsed < 50L) {
            return;
        } else if (!hasPendingLoad) {
            return;
        } else {
            updateTimer();

            // Repaints at most once per 33 ms of smoothed time during a load.
            if (currentTime - lastRepaintTime > 33) {
                lastRepaintTime = currentTime;
                waitForPaint();
            }

            needsRedraw = true;




            lastTickTime = getTimeMillis();
        }
    }

    public final void hideNotify() {
        // Right after the splash hands over (decodeProgress 1) the splash canvas is hidden: that
        // notification is absorbed and the count moves to 2; any other call pauses the game.
        if (decodeProgress == 1) {
            decodeProgress++;
        } else {
            isPaused = true;
            paused = true;
        }
    }

    public final void showNotify() {
        wasShown = true;

        if (menuActive && !dialogOpen && !inHelp) {
            instance.keyPressed(shortTable[17] - 50);
        }

        paused = false;
    }

    private static boolean isLandscape() {
        // A square screen counts as not landscape.
        if (screenWidth > screenHeight) {
            return true;
        } else {
            return false;
        }
    }

    private static byte[] loadRecord(String storeName) {
        RecordStore store = null;

        byte[] data = null;

        try {
            // Only record 1 is used. A missing store or a failed read gives null, and the store is
            // closed either way.
            data = (store = RecordStore.openRecordStore(storeName, false)).getRecord(1);
        } catch (Exception e) {}

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}

        return data;
    }

    private static boolean saveRecord(String storeName, byte[] storeBytes) {
        RecordStore store = null;
        boolean ok = true;

        try {
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream stream;

            (stream = new ByteArrayOutputStream()).write(storeBytes, 0, storeBytes.length);

            byte[] bytes = stream.toByteArray();

            // A new store gets record 1 added; an existing one has it overwritten. Any failure
            // returns false.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}

        return ok;
    }

    private static void deleteRecord(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {}
    }

    private static void closeStream() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {}

            input = null;
        }
    }

    private static void openStream(String streamName, long skipBytes) {
        try {
            throttleTick(4, (int) skipBytes);
            // Closing first leaves input null if the open below fails.
            closeStream();

            String path = new StringBuffer().append("/").append(streamName).toString();

            DataInputStream stream = new DataInputStream(getResource(instance.getClass(), path));

            // skip may move fewer bytes than asked, so it repeats until the offset is reached.
            for (; skipBytes > 0L; skipBytes -= stream.skip(skipBytes)) {
                ;
            }

            input = stream;
        } catch (Exception e) {}
    }

    private static void readFully(int readOffset, int readLength, byte[] readDest) {
        try {
            int read;

            // read may return fewer bytes than asked, so the loop continues until readLength bytes are in.
            for (; readLength > 0; readLength -= read) {
                read = input.read(readDest, readOffset, readLength);
                readOffset += read;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static byte[] loadBlock(int blockId, int blockOffset, int blockLength, byte[] bs1) {
        byte[] bs2 = new byte[blockLength];

        try {
            openStream(new StringBuffer().append("b").append(blockId).toString(), (long) blockOffset);
            readFully(0, blockLength, bs2);
            closeStream();
        } catch (Exception e) {}

        // On failure the result is a zero-filled array of the requested size.
        return bs2;
    }

    private static int[] loadIntArray(int blockId, int blockOffset, int blockLength, int[] dest) {
        // A passed array is reused only if it holds blockLength / 4 ints; 12 bytes give 3 big-endian ints.
        if (dest == null || dest.length < blockLength >> 2) {
            dest = new int[blockLength >> 2];
        }

        byte[] blockBytes = loadBlock(blockId, blockOffset, blockLength, null);

        for (int i4 = 0; i4 < blockLength; i4 += 4) {
            dest[i4 >> 2] = ((blockBytes[i4] & 255) << 24) + ((blockBytes[i4 + 1] & 255) << 16) + ((blockBytes[i4 + 2] & 255) << 8) + (blockBytes[i4 + 3] & 255);
        }

        return dest;
    }

    private static short[] loadShortArray(int blockId, int blockOffset, int blockLength, short[] ss) {
        short[] loadedShorts = new short[blockLength >> 1];
        byte[] blockBytes = loadBlock(blockId, blockOffset, blockLength, null);

        for (int i4 = 0; i4 < blockLength; i4 += 2) {
            // Reads big-endian pairs into a fresh array of blockLength / 2 shorts.
            loadedShorts[i4 >> 1] = (short) (((blockBytes[i4] & 255) << 8) + (blockBytes[i4 + 1] & 255));
        }

        return loadedShorts;
    }

    private static void vibrate(int vibrateMillis) {
        // Vibrates only when playerStats[1] is nonzero.
        if (playerStats[1] != 0) {
            S.display.vibrate(vibrateMillis);
        }
    }

    private static void clearStrings(int stringGroup) {
        // Group stringGroup's labels run from its start index up to the next group's start.
        for (int i2 = shortTable[stringGroup + 1084]; i2 < shortTable[1084 + (stringGroup + 1)]; i2++) {
            texts[i2] = null;
        }
    }

    private static byte[] resourceBytes;
    private static int loadedCount;
    private static int loadTotal;
    private static int tickCount;
    private static int stateIndex;
    private static Object[] objectCache;
    private static int levelIndex;
    private static int bufTime;
    private static int keyFlags;
    private static int startTime;
    private static int barProgress;
    private static boolean busy;
    private static int dotsPhase;
    private static boolean[] keyDown;
    private static boolean[] eventIsPress;
    private static int queuedEventCount;
    private static boolean dirty;
    private static boolean paintRequested;
    private static boolean frameReady;
    private static boolean busyOverlay;
    private static boolean needsRedraw;
    private static boolean fullRepaint;
    public static Thread gameThread;
    private static int eventTimestamp;
    private static boolean menuPagePainted;
    private static boolean overlayShown;
    private static boolean inIntro;
    private static boolean canContinue;
    private static int[] highScores;
    private static int[] scoreOrder;
    private static int selectedIndex;
    private static boolean stateChanged;
    private static int[] timers;
    private static int[] counters;
    private static int scrollX;
    private static int scrollY;
    private static int animCounter;
    private static int boxHeight;
    private static int lastUpdate;
    private static String editedText;
    private static int softKeyLabel;
    private static int editMaxLength;
    private static int lastDigitKey;
    private static int lastKeyTime;
    private static int charCycleIndex;
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean inputConfirmed;
    private static boolean inputTouched;
    // Entity table: 400 slots of 10 ints each
    // (0 kind, 1/2 position, 3 type, 5 start time, 6 duration, 7..9 extra values).
    private static int[] entityData;
    private static int stateTimer;
    private static Message[] messages;
    private static int messageHead;
    private static int messageTail;
    private static int[] cursorPositions;
    private static int option4Value;
    private static int option3Value;
    private static int option7Value;
    private static int panelWidth;
    private static int panelHeight;
    private static boolean demoMode;
    private static boolean screenDirty;
    private static boolean inputLocked;
    private static boolean messageShown;
    private static boolean cursorAutoMove;
    private static boolean bonusActive;
    private static String[] stringTable;
    private int decodedCount = 0;
    private Image logo;
    private int elapsedTicks;
    private long lastTimestamp;
    private static int decodeProgress;

    /**
     * Loads the labels of one group once. Group g owns labels shortTable[1084+g] up to, but not
     * including, shortTable[1085+g]. The group counts as loaded when its first label is non-null.
     * markLoad is given intTable[group]. An exception ends the read silently, which can leave
     * the group partly filled.
     */
    private static void loadStrings(int group) {
        if (texts[shortTable[group + 1084]] != null) {
            return;
        }

        try {
            openStream("l", intTable[group]);
            for (int j = shortTable[group + 1084]; j < shortTable[1084 + (group + 1)]; j++) {
                texts[j] = input.readUTF();
            }
            closeStream();
        } catch (Exception ex) {
        }
    }

    // Replaces the placeholder "%index" in text with value
    private static String replaceParam(String text, String value, int index) {
        String token = new StringBuffer().append("%").append(index).toString();
        int pos;
        if ((pos = text.indexOf(token)) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, pos)).append(value)
                .append(text.substring(pos + token.length(), text.length())).toString();
    }

    /**
     * values[0] replaces "%1", values[1] replaces "%2", and so on, first occurrence only. For
     * example, "Level %1 of %2" with {"3","9"} gives "Level 3 of 9".
     */
    private static String formatParams(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            text = replaceParam(text, values[i], i + 1);
        }
        return text;
    }

    /**
     * Drops every queued event and every held key. Used when the 19-entry queue is full, so any
     * press lost this way also has its release ignored later.
     */
    private static void clearKeyStates() {
        queuedEventCount = 0;
        for (int i = 0; i < 110; i++) {
            keyDown[i] = false;
        }
    }

    /**
     * Queues a press for processKeyEvents instead of acting on the UI thread. The notifyAll wakes
     * any thread waiting on lock.
     */
    public final void keyPressed(int key) {
        eventTimestamp = (int) getTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        synchronized (lock) {
            lock.notifyAll();
            // A code is accepted only when key+50 is within 0..109, the size of keyDown.
            tooHigh = key + 50 >= 110;
            tooLow = key < -50;
        }

        if (tooHigh | tooLow) {
            return;
        } else {
            dirty = true;
            // The queue holds at most 19 events (indices 0..18). A full queue is emptied before
            // adding, so eventQueue and eventIsPress need at least 19 entries.
            if (queuedEventCount >= 19) {
                clearKeyStates();
            }

            key += 50;
            eventQueue[queuedEventCount] = key;
            eventIsPress[queuedEventCount] = true;
            ++queuedEventCount;
        }
    }

    /**
     * Same queueing as keyPressed, with eventIsPress=false marking a release. It does not notify lock
     * and does not record a timestamp.
     */
    public final void keyReleased(int key) {
        if ((key + 50 >= 110) | (key < -50)) {
            return;
        }

        dirty = true;
        if (queuedEventCount >= 19) {
            clearKeyStates();
        }

        eventQueue[queuedEventCount] = key + 50;
        eventIsPress[queuedEventCount] = false;
        ++queuedEventCount;
    }

    // Handles the key presses and releases queued since the last call
    private static void processKeyEvents() {
        for (int i = 0; i < queuedEventCount; i++) {
            int key = eventQueue[i];
            // eventIsPress[i] true is a press and false is a release.
            if (eventIsPress[i]) {
                keyDown[key] = true;
                if (editMode) {
                    if (!processKey(key, true)) {
                        // Key 46 ends the current multi-tap, so the next press of the same digit
                        // appends a new character.
                        if (matchesKey(key, 46)) {
                            lastDigitKey = -1;
                        } else {
                            // Indices 98..107 are key codes 48..57, the MIDP number keys 0..9,
                            // after the +50 shift.
                            int offset = key - 98;
                            int digit = offset >= 0 && offset <= 9 ? offset : -1;
                            if (digit != -1) {
                                // Repeated presses of the same digit key cycle through its characters
                                if (lastDigitKey == digit && currentTime - lastKeyTime < 1000) {
                                    if (++charCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                                        charCycleIndex = 0;
                                    }
                                    if (editedText.length() > 0) {
                                        editedText = editedText.substring(0, editedText.length() - 1);
                                    }
                                    editedText = new StringBuffer().append(editedText)
                                            .append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                                } else if (lastDigitKey != digit || currentTime - lastKeyTime >= 1000) {
                                    charCycleIndex = 0;
                                    if (editedText.length() == editMaxLength) {
                                        editedText = editedText.substring(0, editedText.length() - 1);
                                    }
                                    editedText = new StringBuffer().append(editedText)
                                            .append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                                }
                                lastKeyTime = currentTime;
                                lastDigitKey = digit;
                            } else if (matchesKey(key, 196625)) {
                                inputConfirmed = true;
                            } else if (matchesKey(key, 131102)) {
                                if (editedText.length() > 0) {
                                    editedText = editedText.substring(0, editedText.length() - 1);
                                    charCycleIndex = 0;
                                    cursorVisible = true;
                                }
                                lastKeyTime = currentTime;
                                lastDigitKey = -1;
                            }
                        }
                    }
                } else {
                    if (keyModifiers != 0) {
                        boolean handled;
                        // Bit 0 of keyModifiers lets the key groups at shortTable[13] and
                        // shortTable[15] navigate. The first navigates with 4 and the second with
                        // 2, and handled keys go no further.
                        if ((keyModifiers & 1) == 1) {
                            if (matchesKey(key, 131085)) {
                                scrollPage(4);
                                handled = true;
                            } else if (matchesKey(key, 131087)) {
                                scrollPage(2);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            continue;
                        }
                    }
                    if (!processKey(key, true)) {
                        if (!inGame) {
                            if (!overlayShown && !dialogOpen) {
                                if (inIntro) {
                                    // The continue screen reacts only to the group 262166 (4<<16 |
                                    // 22), and only when canContinue is set. It then restarts at
                                    // state 1 and drops events still queued.
                                    if (canContinue && matchesKey(key, 262166)) {
                                        inIntro = false;
                                        clearFrames(1);
                                        clearStrings(1);
                                        setupScreen();
                                        clearKeyStates();
                                    }
                                } else {
                                    switch (focusMode) {
                                        case 1:
                                            if (handlePageKey(key, menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0)) {
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            if (!isMessageBlocking()) {
                                boolean fire = matchesKey(key, 131083);
                                int dx = matchesKey(key, 131076) ? -1 : matchesKey(key, 131078) ? 1 : 0;
                                int dy = matchesKey(key, 131072) ? -1 : matchesKey(key, 131074) ? 1 : 0;
                                if (currentState() != 5 && currentState() != 7) {
                                    if (currentState() == 8) {
                                        if (demoMode && fire) {
                                            advanceScreen();
                                        }
                                        // During the first 450 timer units of state 8, keys move
                                        // the selection. After that, and once stateTimeAtLeast(600) holds,
                                        // horizontal keys change the option value.
                                        if (stateMillis < 450) {
                                            processInput(fire, dx, dy);
                                            continue;
                                        }
                                        if (stateTimeAtLeast(600)) {
                                            boolean confirm = fire || matchesKey(key, 44);
                                            int step = dx;
                                            if (currentState() != 8 && !isPauseState()) {
                                                continue;
                                            }
                                            // Option 9 runs in the opposite direction to the key.
                                            if (battleType == 9) {
                                                step = -step;
                                            }
                                            if (step != 0) {
                                                endFlag = false;
                                                currentValue = wrapIndex(currentValue + step, optionCount);
                                                if (battleType == 4) {
                                                    shapeChoice = currentValue;
                                                } else if (battleType == 3) {
                                                    colorChoice = currentValue;
                                                } else if (battleType == 8) {
                                                    bestMark = currentValue;
                                                } else if (battleType == 7) {
                                                    spriteChoice = currentValue;
                                                } else if (battleType == 9) {
                                                    altKind = currentValue;
                                                } else if (battleType == 5) {
                                                    altMarker = currentValue;
                                                }
                                                int option = battleType;
                                                removeEntities(53);
                                                int effect = addEntity(3, 53, -1, 400);
                                                entityData[effect * 10 + 7] = step;
                                                removeEntities(55);
                                                // The highlight defaults to half the panel, centred
                                                // on screen. With a 200-pixel-high panel, option 9
                                                // sits 50 pixels below centre and is 80 high at 4/5
                                                // of the panel width. Option 7 is 33 high and 10
                                                // above centre. Option 5 is 40 high and 50 above
                                                // centre.
                                                int width = canvasWidth / 2;
                                                int height = canvasHeight / 2;
                                                int y = screenHeight >> 1;
                                                if (option == 9) {
                                                    y = (screenHeight >> 1) + canvasHeight / 4;
                                                    height = (canvasHeight << 2) / 10;
                                                    width = (canvasWidth << 2) / 5;
                                                } else if (option == 7) {
                                                    y = (screenHeight >> 1) - canvasHeight / 20;
                                                    height = canvasHeight / 6;
                                                } else if (option == 5) {
                                                    y = (screenHeight >> 1) - canvasHeight / 4;
                                                    height = canvasHeight / 5;
                                                    width = (canvasWidth << 2) / 5;
                                                }
                                                spawnParticles(55, screenWidth >> 1, y, width, height, 200, 400, false);
                                                playSound(2, 1, 1);
                                                if (demoMode) {
                                                    if (scriptStep != 20 && scriptStep != 21) {
                                                        jumpToStep(getCurrentTier() > 0 ? 19 : 17);
                                                    }
                                                    saveOptions();
                                                }
                                                resetDisplay();
                                                continue;
                                            }
                                            if (confirm) {
                                                handleKey(true);
                                            }
                                        }
                                        continue;
                                    }
                                    if (currentState() != 10) {
                                        continue;
                                    }
                                    if (dx == 0 && dy == 0) {
                                        if (!matchesKey(key, 44)) {
                                            if (!matchesKey(key, 131083)) {
                                                continue;
                                            }
                                            // Fire in state 10 ends the round only when input is
                                            // unlocked and no usable slot remains. Enough value
                                            // without the bonus gives state 12. With the bonus it
                                            // gives state 13 and sets bonusActive. Otherwise state
                                            // 13 is used only when a required amount exists.
                                            if (!inputLocked && (messageHead == messageTail || messages[messageHead].state <= 0)) {
                                                if (readOptionInt(isSecondProfile() ? 156 : 6) >= priceAtCursor() && !isBasicUpgradeSelected()) {
                                                    pushState(12);
                                                } else if (isBasicUpgradeSelected() && readOptionInt(isSecondProfile() ? 156 : 6) >= priceAtCursor()) {
                                                    bonusActive = true;
                                                    pushState(13);
                                                    playSound(35, 1, 1);
                                                } else if (priceAtCursor() > 0) {
                                                    pushState(13);
                                                    playSound(35, 1, 1);
                                                }
                                            }
                                        }
                                    } else {
                                        moveCursor(packXY(dx, dy));
                                        cursorAutoMove = false;
                                    }
                                } else {
                                    if (matchesKey(key, 92)) {
                                        goBack();
                                        continue;
                                    }
                                    if (fire || dx != 0 || dy != 0) {
                                        inputTouched = true;
                                    }
                                    // While input is locked, a fire or key 44 press does not act.
                                    // It falls through to the unlock below, so the first such
                                    // press only unlocks.
                                    if (!fire && !matchesKey(key, 44) || !inputLocked) {
                                        processInput(fire || matchesKey(key, 44), dx, dy);
                                        if (demoMode && fire) {
                                            advanceScreen();
                                        }
                                        continue;
                                    }
                                }
                                // Also reached after every key in state 10, so any key there
                                // clears the lock.
                                inputLocked = false;
                            }
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!editMode) {
                    processKey(key, false);
                }
            }
        }
        // Events are processed in arrival order and the queue is then emptied. Presses handled
        // here are not seen again.
        queuedEventCount = 0;
    }

    /**
     * key2 below 65536 is one key index. Larger values pack a count in the high 16 bits and a
     * start into shortTable in the low 16 bits. For example, 131085 checks shortTable[13] and
     * shortTable[14]. Listed entries of 110 or more are skipped.
     */
    private static boolean isKeyHeld(int key) {
        if (key < 65536) {
            return key >= 110 ? false : keyDown[key];
        } else {
            for (int i = 0; i < key >> 16; ++i) {
                short val;
                if ((val = shortTable[(key & '\uffff') + i]) < 110 && (keyDown[val])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same encoding as isKeyHeld: a single index is compared directly, and a packed value matches
     * any listed entry.
     */
    private static boolean matchesKey(int key1, int key2) {
        if (key2 < 65536) {
            if (key1 == key2) {
                return true;
            } else {
                return false;
            }
        } else {
            for (int i = 0; i < key2 >> 16; ++i) {
                if (shortTable[(key2 & '\uffff') + i] == key1) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * frameReady drops until paint finishes. paintRequested lets the next paint draw, and serviceRepaints
     * asks for it at once.
     */
    private void requestRepaint() {
        frameReady = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Startup screen: decodes one string per frame and shows the logo
        if (decodeProgress < 1) {
            if (decodedCount < 20) {
                stringTable[decodedCount] = decodeString(stringTable[decodedCount]);
                ++decodedCount;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (logo != null) {
                g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        keyFlags = -1;
        // Repaints not requested through requestRepaint draw nothing and leave frameReady
        // unchanged.
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        graphics = g;
        if (fullRepaint) {
            setClipRect(0, 0, screenWidth, screenHeight);
        }

        if (busyOverlay) {
            // Each busy frame adds 1 to 3 dots. The box is the text width plus a quarter, so 80
            // pixels of text give a 100-pixel box, with a red copy offset by 1 and 2 pixels as a
            // shadow.
            if (busy) {
                String dots = texts[19];
                for (int i = 0; i < 1 + dotsPhase % 3; i++) {
                    dots = new StringBuffer().append(dots).append(".").toString();
                }
                dotsPhase++;

                int x;
                int width = (x = measureText(0, new StringBuffer().append(texts[19]).append("...").toString())) + (x >> 2);
                int busyLineHeight = smallBoldFont.getHeight();
                int rectY = (screenHeight >> 1) - (busyLineHeight >> 1) - busyLineHeight;
                graphics.setColor(16711680);
                graphics.fillRect((screenWidth >> 1) - (width >> 1) - 1, rectY + 2, width, busyLineHeight << 1);
                graphics.setColor(1223646);
                graphics.fillRect((screenWidth >> 1) - (width >> 1), rectY, width, busyLineHeight << 1);
                graphics.setColor(16777215);
                graphics.drawRect((screenWidth >> 1) - (width >> 1), rectY, width, busyLineHeight << 1);
                drawStyledText(0, dots, (screenWidth >> 1) - (measureText(0, new StringBuffer().append(texts[19]).append("...").toString()) >> 1), screenHeight >> 1, Graphics.BOTTOM | Graphics.LEFT);
                busy = false;
            } else {
                drawLoadingBar();
            }
        } else if (editMode) {
            if (fullRepaint) {
                paintFrame();
                drawGrid();
                paintAll();
            }
            String text = editedText;
            // The width includes the "_" so that the text and cursor are centred together.
            int editTextWidth = measureText(3, text) + measureText(3, "_");
            int editTextY = (screenHeight >> 1) + boxHeight / 2 - lineEndOffsets[1];

            graphics.setColor(16739830);
            drawStyledText(3, text, (screenWidth >> 1) - editTextWidth / 2, editTextY, Graphics.BOTTOM | Graphics.LEFT);
            if (cursorVisible) {
                graphics.setColor(0xffffff);
                drawStyledText(3, "_", (screenWidth >> 1) + editTextWidth / 2, editTextY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            int row = softKeyLabel;

            if (!busy) {
                bufTime = 0;
                graphics.setColor(0xffffff);
                if (row != -1) {
                    // In landscape the labels go to the right edge. The margin is 1/64 of the
                    // width, 3 pixels on a 240-wide screen.
                    if (screenWidth > screenHeight) {
                        drawStyledText(3, texts[row], screenWidth - (screenWidth >> 6), screenHeight - 1 - getFontHeight(3), Graphics.RIGHT | Graphics.TOP);
                    } else {
                        drawStyledText(3, texts[row], screenWidth >> 6, screenHeight - 1 - getFontHeight(3), Graphics.LEFT | Graphics.TOP);
                    }
                }

                if (screenWidth > screenHeight) {
                    drawStyledText(3, texts[34], screenWidth - (screenWidth >> 6), screenHeight >> 6, Graphics.RIGHT | Graphics.TOP);
                } else {
                    drawStyledText(3, texts[34], screenWidth - (screenWidth >> 6), screenHeight - 1 - getFontHeight(3), Graphics.RIGHT | Graphics.TOP);
                }
            }
        } else if (!inGame) {
            setClipRect(0, 0, screenWidth, screenHeight);
            int selectedItem;
            if (dialogOpen) {
                // An empty page stack passes page 0.
                if (menuBuilt && stackDepth >= 0) {
                    selectedItem = pageStack[stackDepth];
                } else {
                    selectedItem = 0;
                }
                paintScreen(selectedItem);
            } else if (inIntro) {
                updateIntro();
            } else {
                menuPagePainted = true;
                if (menuBuilt && stackDepth >= 0) {
                    selectedItem = pageStack[stackDepth];
                } else {
                    selectedItem = 0;
                }
                paintScreen(selectedItem);
            }
        } else {
            setClipRect(0, 0, screenWidth, screenHeight);
            switch (currentState()) {
                case 1:
                    drawGrid();
                    break;
                case 2:
                    drawGrid();
                    if (stateTimeAtLeast(500)) {
                    }
                    break;
                case 3:
                    paintSplashOverlay();
                    break;
                case 4:
                    drawLoadingBar();
                    break;
                case 5:
                    paintFrame();
                    break;
                case 6:
                    paintFrame();
                    break;
                case 7:
                    paintFrame();
                    if (!demoMode) {
                        drawGrid();
                    }
                    break;
                // States 16 to 19 draw the frame and grid. Only 18 overlays paintAll here, so it
                // is skipped below to avoid drawing it twice.
                case 16:
                case 17:
                case 18:
                case 19:
                    paintFrame();
                    drawGrid();
                    if (currentState() == 18) {
                        paintAll();
                    }
                    break;
                case 8:
                    paintFrame();
                    break;
                case 11:
                    paintFrame();
                    break;
                case 9:
                    paintFrame();
                    break;
                case 10:
                    paintFrame();
                    break;
                case 12:
                    paintFrame();
                    drawGrid();
                    if (stateTimeAtLeast(500)) {
                    }
                    break;
                case 13:
                    paintFrame();
                    drawGrid();
                    if (stateTimeAtLeast(500)) {
                    }
                    break;
                case 14:
                    paintFrame();
                    drawGrid();
                    if (stateTimeAtLeast(500)) {
                    }
                    break;
                case 15:
                    paintFrame();
                    drawGrid();
                    if (stateTimeAtLeast(500)) {
                    }
                    break;
            }
            // The loading bar of state 4 is drawn without the overlay.
            if ((currentState() != 18) && (currentState() != 4)) {
                paintAll();
            }
            // Only in-game frames clear fullRepaint. The menu and edit screens keep it set.
            fullRepaint = false;
        }
        frameReady = true;
    }

    /**
     * Shows the busy overlay and blocks until paint has drawn it. It does nothing while a previous
     * frame is unfinished. Afterwards fullRepaint makes the next frame redraw the whole screen
     * over the overlay.
     */
    private static void waitForPaint() {
        if (!frameReady) {
            return;
        }
        needsRedraw = false;
        busyOverlay = true;
        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameReady);

        busyOverlay = false;
        fullRepaint = true;
    }

    public GameScreen() {
        super(false);
    }

    /**
     * super(false) keeps key events going to keyPressed and keyReleased. The thread is created
     * here but not started.
     */
    public GameScreen(S mdl) {
        super(false);
        midlet = mdl;
        instance = this;

        setFullScreenMode(true);

        gameThread = new Thread(this);
    }

    /**
     * A true result from platformRequest means the MIDlet has to exit before the request is
     * handled, so the game exits. The method returns true whenever the call does not throw.
     */
    private static boolean openUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                quit();
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static int[] scratchInts;
    private static int scratchValue;
    private static int auxCounter;
    private static boolean auxFlag;
    private static byte[] rawBytes;
    private static byte[] packedBytes;
    private static byte[] chunkBytes;
    private static boolean redrawFlag;
    private static byte[] streamBuffer;
    private static byte[] spriteBytes;
    private static byte[] paletteBytes;
    private static int[] rowOffsetInts;
    private static int stepCount;
    private static int stepLimit;
    private static int stepValue;
    private static int layoutWidth;
    private static int clipLeft;
    private static int clipTop;
    private static int frameIndex;
    private static int bonusTimer;
    private static byte[] playerStats;
    private static boolean active;
    private static int bonusCount;
    private static int ballSpeed;
    private static int pendingMenuPage;
    private static int bonusTimer2;
    private static int maxAmmo;
    private static int menuState;
    private static int[] bufferIds;
    /** Pool of 50 scene nodes */
    private static SceneNode[] nodes;
    private static int[] nodeEventArgs;
    // Frame time not yet used by the 16 ms layout steps; also their blend weight.
    private static int animPhase;
    private static Candidate[] candidates;
    private static int candidateCount;
    private static int cooldownFrames;
    private static int scrollOffset;
    private static int tempCount;
    private static int stateValue;
    private static int cameraY2;
    private static int activeCount;
    private static int flashTimer;
    private static int menuDepth;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int textOriginY;
    private static String isScrolling;
    private static int columnCount;
    private static boolean actionPending;
    private static int seedValue;
    private static boolean autoSave;
    private static int inputCount;
    private static int backupIndex;
    private static int eventQueueSize;
    private static int[] cameraOffset;
    /**
     * Slots 2 and 3 are position, 4 and 5 destination, and 25 to 34 a queue of links. A link is a
     * record id << 16 with a low code such as 16, or a bare code such as 10 or 11.
     */
    private static int[] dataSlots;
    private static int[] iconYs;
    private static int[] spriteClipX;
    private static int[] pieceUnderCursor;
    private static int[] recordFields;
    private static int[] cellGrid;
    private static int[] cellOwner;
    private static byte[] iconMaskBytes;
    private static int chargeCount;
    private static byte[] visitedBits;
    private static byte[] blockedBits;
    private static short[] searchNodes;
    private static int[] menuItems;
    private static String hintText2;
    private static boolean attackMode;
    private static int[] colWidths;
    private static int localeIndex;
    private static int[] cellCounts;
    private static short[] sineTable;
    private static boolean boldOn;
    private static boolean flagsDirty;
    private static boolean completedFlag;
    private static int[] tierNodes;
    private static int chosenTier;
    private static int chosenLevel;
    private static int[] tierRingScale;
    private static int startButtonNode;
    private static int[] savedStripX;
    private static boolean blink;
    private static int menuEaseIn;
    private static int[] starNodes;
    private static int[] itemSpriteNodes;
    private static int[] menuTextFlags;
    private static boolean busyFlag;
    private static boolean interactive;
    private static int fadeTimer;
    private static boolean isFading;
    private static int fadeStep;
    private static int activeFlagMask;
    private static boolean flipPending;
    private static int flipCount;
    private static boolean hasLoadedSound;
    private static int activeItem;
    private static int lastAction;
    private static boolean dofOn;
    private static int blurLevel;
    private static int enemyOffset;
    private static int[] layoutTable;
    private static boolean[] stageFlags;
    private static boolean[] stageFlagsSeen;
    private static boolean capsOn;
    private static int slideStep;
    private static int slideTimer;
    private static int slideX;
    private static boolean slideDone;
    private static int dialogIndex;
    private static String title;

    /**
     * Runs either a timed intro sequence (decodeProgress below 1) or the main game loop. The main
     * loop checks gameThread after every step that can block or switch screens and returns as soon
     * as it is null.
     */
    public final void run() {
        if (decodeProgress < 1) {
            // Fixed-rate loop: each shown frame adds blockSize to hashBase whether or not the
            // frame ran long, so it ends after (hashOffset - hashBase) / blockSize shown frames, not
            // after a measured time. Nothing advances while the canvas is hidden.
            while (hashBase < hashOffset) {
                if (((Displayable) this).isShown()) {
                    long currentTimeMillis = System.currentTimeMillis();
                    onStartHook();
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
                    // Sleeps only the rest of the frame budget; with blockSize 50 and a 20 ms
                    // paint it sleeps 30 ms, and a paint of 50 ms or more does not sleep.
                    if (elapsed < blockSize) {
                        try {
                            Thread.sleep(blockSize - elapsed);
                        } catch (Exception e) {}
                        hashBase += (long) blockSize;
                        continue;
                    }
                    hashBase += (long) blockSize;
                }
            }
            // After the sequence, the session count is bumped before services start; failures in
            // startServices are swallowed and the thread ends without entering the game loop.
            incrementSessionCount();
            try {
                startServices();
            } catch (Exception e) {}
            return;
        }
        isPaused = false;
        wasShown = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        layoutWidth = screenWidth;
        hasPendingLoad = false;
        cooldownFrames = -1;
        frameReady = true;
        keyModifiers = 0;
        startScroll(0, 0);
        scrollPos = 0;
        activeCount = 0;
        cameraY2 = 0;
        layoutString = null;
        try {
            // The three tables are read back to back from stream "i", so their order and sizes
            // (3136 bytes, 4051 shorts, 295 ints) must match the stream layout. An exception
            // leaves later tables unfilled or null.
            openStream("i", 0L);
            byteTable = new byte[3136];
            readFully(0, 3136, byteTable);
            shortTable = new short[4051];
            for (int i = 0; i < 4051; i++) {
                shortTable[i] = input.readShort();
            }
            intTable = new int[295];
            for (int i = 0; i < 295; i++) {
                intTable[i] = input.readInt();
            }
            closeStream();
        } catch (Exception e) {}
        active = false;
        inGame = false;
        busyOverlay = false;
        needsRedraw = false;
        fullRepaint = true;
        // One-time setup runs only if hasPendingLoad is still false after the reads; it ends by
        // setting hasPendingLoad to true.
        if (!hasPendingLoad) {
            timeBase = (int) System.currentTimeMillis();
            currentTime = 0;
            selectedIndex = 0;
            bonusTimer = 0;
            resetTimer();
            // A missing "ropt" record, or one whose length is not exactly 183, is replaced by
            // defaults rather than partly used.
            if ((playerStats = loadRecord("ropt")) == null || playerStats.length != 183) {
                if (playerStats != null) {
                    playerStats = null;
                }
                playerStats = new byte[183];
                for (int i = 0; i < 183; i++) {
                    playerStats[i] = 0;
                }
                playerStats[0] = 1;
                playerStats[1] = 1;
                playerStats[2] = 0;
                playerStats[182] = 1;
                playerStats[4] = 1;
                saveOptions();
            }
            // Byte 0 is always cleared on start, and byte 2 is moved into savedVolume and then
            // cleared, whether the record was loaded or defaulted.
            playerStats[0] = 0;
            savedVolume = playerStats[2];
            playerStats[2] = 0;
            requestSound(0);
            uiReady = true;
            nodes = new SceneNode[50];
            for (int i = 0; i < 50; i++) {
                nodes[i] = new SceneNode();
            }
            bufferIds = new int[50];
            for (int i = 0; i < 50; i++) {
                bufferIds[i] = -1;
            }
            freeSlots = new int[50];
            freeSlotCount = 0;
            nodeEventArgs = new int[4];
            candidates = new Candidate[25];
            for (int i = 0; i < 25; i++) {
                candidates[i] = new Candidate();
            }
            candidateCount = 0;
            nextNodeId = 1;
            initNodes();
            inIntro = true;
            pendingMenuPage = -1;
            canContinue = false;
            menuBuilt = false;
            animFrame = -1;
            bonusTimer2 = -1;
            maxAmmo = -1;
            dialogOpen = false;
            attackMode = false;
            flagsDirty = false;
            bonusActive = false;
            boldOn = false;
            activeItem = -1;
            lastAction = -1;
            infoText = "";
            highScoreMessage = "";
            achievementMessage = "";
            // 512-entry fixed-point sine table built by recurrence, then mirrored
            short[] sines = new short[512];
            // Q30 values: prev is 1.0 and cur is cos(2*pi/512). The multiplier in the recurrence
            // is 2*cur, so next = 2*cos(step)*cur - prev produces cos(k*step).
            long prev = 1073741824L;
            long cur = 1073660973L;
            // Index 128 is a quarter turn, so ss[128 + k] = cos(k steps) equals sin(128 + k
            // steps). Values are Q14: 16384 is 1.0 and 16382 is cos of one step.
            sines[128] = 16384;
            sines[129] = 16382;
            for (int k = 2; k < 128; k++) {
                long next = (cur * 2147321946L >> 30) - prev;
                // Shifting the Q30 value right by 16 gives Q14, which fits in a short for the
                // range 0..16384.
                sines[k + 128 & 0x1ff] = (short) (next >> 16);
                prev = cur;
                cur = next;
            }
            // Fills 257..384 as the negated mirror of 128..255, for example ss[384] = -16384.
            // Index 256 is never written and keeps the zero default, which is sin of a half turn.
            for (int k = 127; k >= 0; k--) {
                sines[384 - k & 0x1ff] = (short) -sines[k + 128 & 0x1ff];
            }
            // This loop reads indices up to 383, so it must run after the loop above. It fills
            // 385..511 and wraps through 0..127; ss[0] comes from ss[256] and stays 0.
            for (int k = 255; k > 0; k--) {
                sines[k + 384 & 0x1ff] = (short) -sines[k + 128 & 0x1ff];
            }
            sineTable = sines;
            seedValue = currentTime;
            savedState = null;
            saveLoaded = false;
            activeFlagMask = 0;
            flipPending = false;
            flipCount = -1;
            hasLoadedSound = false;
            entityData = new int[4000];
            clearEntities();
            resetState();
            dofOn = false;
            messages = new Message[6];
            for (int k = 0; k < 6; k++) {
                messages[k] = new Message();
            }
            clearMessages();
            messageCapacity = 6;
            backupIndex = 0;
            needsRedraw = false;
            eventQueueSize = 0;
            customMessage = "";
            mainPageTime = 0;
            hintText2 = "";
            textBoxParams = new int[8];
            localeIndex = -1;
            cellCounts = new int[220];
            tierNodes = null;
            chosenTier = 0;
            chosenLevel = 0;
            tierRingScale = null;
            startButtonNode = 0;
            blink = false;
            menuEaseIn = 0;
            starNodes = null;
            itemSpriteNodes = null;
            menuTextFlags = null;
            fadeStep = 0;
            fadeTimer = 1001;
            isFading = false;
            busyFlag = true;
            interactive = false;
            pieceUnderCursor = new int[2];
            resetSplash();
            tweenSteps = null;
            blurLevel = 0;
            chargeCount = 0;
            chargeTimer = 0;
            completedFlag = false;
            actionPending = false;
            // The value assigned last is the one that stays in effect.
            actionPending = true;
            pageIds = new int[6];
            keyChars = loadBlock(0, 0, 51, (byte[]) null);
            keyCharOffsets = loadBlock(0, 51, 11, (byte[]) null);
            loadStrings(0);
            hasPendingLoad = true;
            loadFrames(0);
            menuReady = true;
        }
        active = false;
        inGame = false;
        busyOverlay = false;
        needsRedraw = false;
        fullRepaint = true;
        editMode = false;
        busy = false;
        paused = false;
        setupScreen();
        clearKeyStates();
        // Each pass polls input, updates either the menu or the level, and redraws if a redraw was
        // requested.
        while (gameThread != null) {
            if (isPaused) {
                isPaused = false;
                if (inGame) {
                    openInGameMenu();
                }
            }
            menuPagePainted = false;
            // While paused is set the loop only sleeps in 100 ms steps, and it still exits when
            // gameThread is cleared.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            if (wasShown) {
                wasShown = false;
                clearKeyStates();
                fullRepaint = true;
                needsRedraw = true;
            }
            updateScroll();
            processKeyEvents();
            if (gameThread == null) {
                return;
            }
            // Bit 0 of keyModifiers enables manual scrolling. The upper limit is
            // lineEndOffsets[lineCount - 1] << 10, so a table value of 5 allows scrollPos up to
            // 5120.
            if (keyModifiers != 0 && (keyModifiers & 1) != 0) {
                if (isKeyHeld(131085) && !isScrollAnimating() && scrollPos > 0) {
                    flingScroll(-frameDelta * 48);
                }
                if (isKeyHeld(131087) && !isScrollAnimating() && lineCount > 0 && scrollPos < lineEndOffsets[lineCount - 1] << 10) {
                    flingScroll(frameDelta * 48);
                }
            }
            if (editMode) {
                fullRepaint = false;
                needsRedraw = true;
            } else {
                int passDelta = frameDelta;
                // frameDelta is added to animPhase and consumed in units of 16, so the sprite and layout
                // updates run at a fixed step. For example, animPhase 0 and frameDelta 40 give two
                // updates and carry 8 to the next pass.
                animPhase += frameDelta;
                while (animPhase >= 16) {
                    if (focusMode == 1 && !isValidNode(focusId)) {
                        focusId = 0;
                    }
                    updateSprite(nodes[0]);
                    updateLayout(nodes[0]);
                    animPhase -= 16;
                }
                updateNode(nodes[0]);
                coinCount = passDelta;
            }
            if (inGame) {
                // A false return from the level update ends the level. Level arrays are released,
                // flags are reset, and the menu screen is rebuilt. inHelp stays true during this
                // teardown.
                if (!updateFrame()) {
                    inHelp = true;
                    if (gameThread == null) {
                        return;
                    }
                    tweenSteps = null;
                    saveGame();
                    autoSave = false;
                    spriteOffsets = null;
                    routeStarts = null;
                    routeEnds = null;
                    routeData = null;
                    stateStack = null;
                    moveSteps = null;
                    viewOrigin = null;
                    cameraPos = null;
                    cameraFixed = null;
                    moveOrigins = null;
                    cameraOffset = null;
                    targetFixed = null;
                    targetPos = null;
                    rectA = null;
                    rectB = null;
                    markers = null;
                    iconMaskBytes = null;
                    dataSlots = null;
                    slotExtras = null;
                    iconYs = null;
                    spriteClipX = null;
                    tileBitmap = null;
                    frameOffsets = null;
                    rewardTable = null;
                    orderSets = null;
                    orderSetBounds = null;
                    paths = null;
                    colorTable = null;
                    unitFamilies = null;
                    recordFields = null;
                    payQueue = null;
                    boardItemCounts = null;
                    tierRingScale = null;
                    tierNodes = null;
                    itemSpriteNodes = null;
                    menuTextFlags = null;
                    starNodes = null;
                    savedStripX = null;
                    releaseArrays();
                    menuItems = null;
                    visitedBits = null;
                    blockedBits = null;
                    searchNodes = null;
                    clearBuffers();
                    clearKeyStates();
                    resetSession();
                    colWidths = null;
                    cellGrid = null;
                    cellOwner = null;
                    clearStrings(3);
                    clearFrames(3);
                    releaseShop();
                    resetCounters();
                    closeStory();
                    stopAllSounds();
                    resetOffsets();
                    releaseScores();
                    // Items 7, 28, 30, 34 and 35 are shown again: initGameData and item 36 set their
                    // third words to 2, which hides an item from its page.
                    shortTable[2988] = 0;
                    shortTable[2896] = 0;
                    shortTable[2980] = 0;
                    shortTable[3008] = 0;
                    shortTable[3004] = 0;
                    clearEntities();
                    resetTimer();
                    active = false;
                    inGame = false;
                    fullRepaint = true;
                    needsRedraw = false;
                    setupScreen();
                    clearKeyStates();
                    inHelp = false;
                }
            } else if (!updateMenu()) {
                inHelp = true;
                if (gameThread == null) {
                    return;
                }
                needsRedraw = false;
                fullRepaint = true;
                inGame = true;
                if (!active) {
                    prepareTransition();
                    resetTimer();
                    // The state on top is entered afresh, also the one a continued game restores
                    // (loadGame fills the stack without entering it).
                    setStateStackActive(true);
                    initGameData();
                } else {
                    // Back from the in-game menu, its nodes go and the state on top is entered
                    // again as a return from pause (updateFrame), which gives it back its keys.
                    initNodes();
                    lastStateChange = 1;
                    if (savedText != null) {
                        layoutText(savedStyle, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
                        boxX = initialBoxX;
                        boxY = initialBoxY;
                        boxWidth = initialBoxWidth;
                        boxHeight = initialBoxHeight;
                        textOriginX = initialCursorRow;
                        textOriginY = initialCursorCol;
                        keyModifiers = savedSelection;
                    }
                }
                clearKeyStates();
                inHelp = false;
            }
            if (gameThread == null) {
                return;
            }
            updateTimer();
            if (needsRedraw) {
                // layoutWidth holds the width the canvas was last sized for, so the canvas is resized
                // only when the display width changes.
                if (layoutWidth != instance.getWidth()) {
                    applyScreenSize(instance.getWidth(), instance.getHeight());
                }
                instance.requestRepaint();
                // Yields until the paint side reports frameReady and no new dirty mark arrives
                // during a pass; dirty is cleared each pass, so setting it again forces another
                // wait.
                do {
                    dirty = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!frameReady || dirty);
                needsRedraw = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            // The non-short-circuit & evaluates all three parts. The thread idles on lock for up
            // to 10 s only outside a game, with menuPagePainted set and 10 s past eventTimestamp;
            // eventTimestamp is updated here only when the wait throws.
            if (!inGame & menuPagePainted & eventTimestamp + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception e) {
                        eventTimestamp = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread makes run() return at its next check instead of stopping the thread
     * directly.
     */
    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void quit() {
        midlet.destroyApp(false);
    }

    private static void openInGameMenu() {
        stopAllSounds();
        inGame = false;
        fullRepaint = true;
        setupScreen();
    }

    /**
     * Chooses the screen after a reset: dialog 9 during the intro (inIntro), a pending or default menu
     * node while a game is active, and otherwise the main menu, which is built once per
     * menuBuilt.
     */
    private static void setupScreen() {
        if (inIntro) {
            loadFrames(1);
            loadStrings(1);
            playerStats[0] = 0;
            tryOpenDialog(9);
            return;
        }
        closeMenu = false;
        stackDepth = -1;
        if (active) {
            // bonusTimer2 is a one-shot override for the node to return to; it is reset to -1
            // after use.
            if (bonusTimer2 != -1) {
                pushPage(bonusTimer2);
                bonusTimer2 = -1;
            } else {
                pushPage(2);
            }
            stopAllSounds();
            return;
        }
        loadFrames(2);
        loadStrings(2);
        requestSound(1);
        if (!menuBuilt) {
            try {
                String appProperty;
                // A missing or empty app property, one equal to the literal checked here, or any
                // exception reading it, all set shortTable[2932] to 2.
                if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")
                        || appProperty.equals("GMGL")) {
                    shortTable[2932] = 2;
                }
            } catch (Exception e) {
                shortTable[2932] = 2;
            }
            int idx1 = randomInt(0, 3);
            short base = shortTable[2848];
            short entry = shortTable[2758 + (base + 4 + idx1)];
            int insertPos = randomInt(0, entry);
            // Shifts entries one slot toward the end, copying from the top down so no entry is
            // overwritten before it is moved. The freed slot at offset insertPos + 3 then receives 16.
            // The stored count at offset 2 is not changed here.
            for (int j = shortTable[2758 + (base + 2)] - 1; j > insertPos; j--) {
                shortTable[2758 + (base + j + 3)] = shortTable[2758 + (base + j + 2)];
            }
            shortTable[2758 + (base + insertPos + 3)] = 16;
            if (!menuBuilt) {
                easyScores = new int[225];
                hardScores = new int[225];
                for (int j = 0; j < easyScores.length; j++) {
                    easyScores[j] = 0;
                    hardScores[j] = 0;
                }
                levelTable = loadIntArray(0, 330, 2400, (int[]) null);
                loadShortArray(0, 53144, 24, (short[]) null);
                if (savedState == null) {
                    savedState = loadRecord("sal");
                }
                loadScoreTable();
                hintText2 = texts[35];
                achievementIcons = loadIntArray(0, 48840, 96, (int[]) null);
                achieved = new boolean[21];
                newlyAchieved = new boolean[21];
                updateAchievements(0, true);
                activeItem = -1;
                capsOn = false;
                attackMode = true;
                menuBuilt = true;
            }
        }
        pushPage(0);
        if (pendingMenuPage != -1) {
            pushPage(pendingMenuPage);
            pendingMenuPage = -1;
        }
    }

    private static void prepareTransition() {
        clearFrames(2);
        clearStrings(2);
        releaseSound(1);
        title = null;
    }

    /**
     * Returns true to stay in the current non-game screen and false to trigger entry into the game
     * in run().
     */
    private static boolean updateMenu() {
        // Messages (dialogs, help pages) advance on every screen outside a level.
        updateMessage(frameDelta);
        if (inIntro) {
            // The slide-in state is set up once per menu visit; canContinue blocks repeats.
            // slideX starts half a sprite width past the right edge.
            if (!canContinue && !dialogOpen) {
                slideStep = 0;
                slideTimer = 0;
                slideX = screenWidth + getFrameWidth(1) / 2;
                slideDone = false;
                canContinue = true;
            }
            needsRedraw = true;
            return true;
        }
        if (closeMenu) {
            handleStateAction(menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0, 1, 1);
            return false;
        }
        int code;
        // code is the current menu page, or 0 when the page stack is not in use or empty.
        if ((code = menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) == 16 || code == 11) {
            if (code == 11) {
                int hit = -1;
                for (int k = 0; k < 6; k++) {
                    int dx;
                    // first item whose projected position lies within the screen width
                    if ((dx = sumScreenX(pageIds[k], 0)) >= -(screenWidth >> 1) && dx < screenWidth >> 1) {
                        hit = pageIds[k];
                        break;
                    }
                }
                // A new hit stores the previous currentPage in enemyOffset. The action value is 69
                // when pageOffset is 1, and otherwise 58 + 2 * pageOffset, for example 62 for
                // index 2.
                if (hit > -1 && hit != currentPage) {
                    enemyOffset = currentPage;
                    currentPage = hit;
                    dismissMessage();
                    if ((pageOffset = getNodeParam(hit, 0) - 73729) == 1) {
                        queueMessage(12, 69, -1, -1);
                    } else {
                        queueMessage(12, 58 + 2 * pageOffset, -1, -1);
                    }
                }
            }
        }
        if (code == 0) {
            mainPageTime += frameDelta;
        }
        needsRedraw = true;
        return true;
    }

    /**
     * phase selects the step: 0 builds the page, 1 (leaving it) resets the selection, 2 and 3 reset nodes around
     * dialog 9, and 4 resets and builds. Any other phase does nothing.
     */
    private static void handleStateAction(int menuPage, int phase, int arg) {
        if (phase == 0) {
            if (menuPage == 2 && capsOn) {
                int queuedBit = messageHead == messageTail ? 0 : 1;
                eventQueueSize = 0;
                // Entries are copied downward from messageCapacity, which starts at 6, so at most six
                // fit before the index goes negative.
                if (queuedBit != 0) {
                    while (queuedMessageCount() > 0) {
                        messageCapacity--;
                        copyMessage(messageHead, messageCapacity);
                        messageHead++;
                        eventQueueSize++;
                    }
                }
                // Keeps a history of queuedBit, one bit per call with the newest bit lowest; 0b101
                // followed by queuedBit 1 gives 0b1011.
                backupIndex = backupIndex << 1 | queuedBit;
                messageHead = 0;
                messageTail = 0;
                capsOn = false;
                fillArray(cellCounts, -1);
            }
            buildMenuScreen(menuPage);
            return;
        }
        if (phase == 1) {
            // The help pages and the achievements carousel show their texts as messages, which
            // would stay on the next screen and hold the queue.
            if (menuPage == 11 || menuPage == 16) {
                clearMessages();
            }
            selectItem(0, true);
            return;
        }
        if (phase == 2) {
            if (attackMode) {
                clearKeyStates();
            }
            clearMessages();
            // Dialog 9 only resets nodes. Other dialogs also reapply the action before the
            // follow-up action is queued.
            if (dialogIndex == 9) {
                initNodes();
            } else {
                initNodes();
                buildMenuScreen(menuPage);
            }
            queueMessage(0, 32769, 1, 2);
            return;
        }
        if (phase == 3) {
            if (dialogIndex != 9) {
                if (!active) {
                    initNodes();
                    buildMenuScreen(menuPage);
                }
                return;
            }
            initNodes();
        } else if (phase == 4) {
            initNodes();
            buildMenuScreen(menuPage);
        }
    }

    /**
     * Each dialog has four shorts starting at 2866 + index * 4: offset 1 enables it and offset 3
     * holds a label index. Index 9 uses 2903 and 2905.
     */
    private static boolean tryOpenDialog(int index) {
        short flag = shortTable[2866 + ((index << 2) + 1)];
        // Only one dialog opens at a time, because dialogOpen is set here and not cleared in this
        // method. The return value is inverted: false means the dialog was opened.
        if (!dialogOpen && flag == 1) {
            dialogOpen = true;
            dialogIndex = index;
            savedSelection = keyModifiers;
            if ((title = screenTitle(index)) == null) {
                title = replaceParam(texts[4], texts[shortTable[2866 + ((index << 2) + 3)]], 1);
            }
            handleStateAction(menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0, 2, index);
            return false;
        }
        return true;
    }
    private static int counter;
    private static int mode;
    private static int state;
    private static boolean loaded;
    private static byte[] rawData;
    private static int soundId;
    private static boolean soundReady;
    private static int frame;
    private static int frameDelay;
    private static byte[] barSpans;
    private static int imageCount;
    private static int fontHeight;
    private static int keyState;
    private static byte[] keyBuffer;
    private static boolean keyIsDown;
    private static int lineSpacing;
    private static Font fontBold;
    private static int textColor;
    private static int bgColor;
    private static int originX;
    private static int originY;
    private static int time;
    private static boolean running;
    private static boolean menuReady;
    private static long startTimeMillis;
    private static byte savedVolume;
    private static int[] scores;
    private static boolean[] unlocked;
    private static Graphics bufferGraphics;
    private static boolean closeMenu;
    private static boolean dialogOpen;
    private static boolean menuBuilt;
    private static int[] pageStack;
    private static int[] selectionStack;
    private static int[] pageItems;
    private static int stackDepth;
    private static int itemCount;
    private static int pageType;
    private static int pageTitle;
    private static int visibleRows;
    private static int selectedRowY;
    private static String pageText;
    private static int navMode;
    private static int textLines;
    private static int scrollPos;
    private static int savedSelection;
    private static short[] lineEndOffsets;
    private static int textWidth;
    private static int lineCount;
    private static int textTop;
    private static String statusText;
    private static byte[] savedState;
    private static boolean resumeAvailable;
    private static int level;
    private static int mainPageTime;
    private static int[] soundIds;
    private static byte[] recordBytes;
    private static short[] animData;
    private static byte[] recordData;
    private static int[] optionValues;
    private static boolean continuingSave;
    private static String playerName;
    private static boolean startRequested;
    private static boolean newGame;
    private static boolean freshStart;
    private static int levelReset;

    // Runs the action bound to a menu item: 1 opens a page, 4 toggles a setting,
    // 5 toggles the volume, 2 and 3 run commands.
    private static void activateItem(int item, int source) {
        short action = shortTable[2866 + (item << 2)];
        short param = shortTable[2866 + ((item << 2) + 1)];
        // Item 16 opens the URL before its own action, if any, runs.
        if (item == 16) {
            openMoreGames();
        }
        if (action == 1) {
            pushPage(param);
        }
        if (action == 4) {
            playerStats[param] = (byte) (1 - playerStats[param]);
            saveOptions();
            if (param == 0) {
                stopAllSounds();
            }
            if (param == 1 && playerStats[1] != 0) {
                vibrate(200);
            }
            onOptionChanged(param);
        }
        if (action == 5) {
            int step = 100;
            if (param == 0) {
                byte oldVolume = playerStats[2];
                // With a step of 100 the volume toggles between 0 and 64. Sound on/off
                // (playerStats[0]) follows whether the volume is non-zero.
                if (step == 100) {
                    if (playerStats[2] > 0) {
                        playerStats[2] = 0;
                    } else {
                        playerStats[2] = 64;
                    }
                } else if (step > 0) {
                    if ((playerStats[2] += 8) > 64) {
                        playerStats[2] = 0;
                    }
                } else if ((playerStats[2] -= 8) < 0) {
                    playerStats[2] = 64;
                }
                if (playerStats[2] == 0) {
                    playerStats[0] = 0;
                } else {
                    playerStats[0] = 1;
                    loadSounds();
                }
                // Option 2 is reported only when the volume crosses zero in either direction, not
                // on every change.
                if (playerStats[2] == 0 && oldVolume != 0 || playerStats[2] != 0 && oldVolume == 0) {
                    onOptionChanged(2);
                }
                setVolume(playerStats[2]);
            }
            if (param == 0 && playerStats[param] == 0) {
                stopAllSounds();
            }
            saveOptions();
            onOptionChanged(param);
        }
        if (action == 2) {
            if (tryOpenDialog(item)) {
                if (item == 11) {
                    closeMenu = true;
                }
                if (item == 5) {
                    quit();
                }
                if (item == 13) {
                    popPage();
                }
                if (item == 14) {
                    // When the dialog is accepted, the item that raised it is run again. The
                    // dialog is closed only after that run.
                    if (dialogIndex != -1) {
                        activateItem(dialogIndex, 1);
                        dialogOpen = false;
                        selectItem(savedSelection, false);
                    } else {
                        dialogOpen = false;
                    }
                    handleStateAction(menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0, 3, dialogIndex);
                }
                if (item == 15) {
                    dialogOpen = false;
                    if (dialogIndex != -1) {
                        selectItem(savedSelection, false);
                    }
                    // Event 3 carries the pending item only when that item is 9. Otherwise it
                    // carries -1.
                    handleStateAction(menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0, 3, dialogIndex != 9 ? -1 : dialogIndex);
                }
                if (item == 7) {
                    stopGame();
                }
                if (item == 9) {
                    // A saved volume of 0 would turn the sound on silently, so 32 is used instead.
                    playerStats[2] = savedVolume;
                    if (playerStats[2] == 0) {
                        playerStats[2] = 32;
                    }
                    playerStats[0] = 1;
                    setVolume(playerStats[2]);
                    loadSounds();
                }
            }
        }
        if (action == 3) {
            if (tryOpenDialog(item)) {
                if (item == 1 || item == 31) {
                    // continuingSave is assigned inside the test. It is true only for item 31 when a
                    // saved game exists. levelReset is decided from the level before playerStats[5]
                    // is overwritten from the save.
                    if (continuingSave = item == 31 && hasSave()) {
                        if (playerStats[5] > 50) {
                            levelReset = 1;
                        }
                        playerStats[5] = savedState[1];
                        challengeMode = savedState[2] > 0;
                    }
                    closeMenu = true;
                    clearKeyStates();
                    mainPageTime = 0;
                    startRequested = true;
                    return;
                }
                if (item == 33) {
                    challengeMode = true;
                    closeMenu = true;
                    return;
                }
                if (item == 28) {
                    playerStats[5] = 1;
                    continuingSave = false;
                    newGame = true;
                    freshStart = true;
                    closeMenu = true;
                    return;
                }
                if (item == 35) {
                    loadGame();
                    startGame();
                    closeMenu = true;
                    clearKeyStates();
                    mainPageTime = 0;
                    return;
                }
                if (item == 27) {
                    startGame();
                    showGame();
                    return;
                }
                if (item == 36) {
                    closeMenu = true;
                    resetGameState();
                    resumeAvailable = false;
                    prepareLevel();
                    clearKeyStates();
                    mainPageTime = 0;
                    shortTable[3008] = 2;
                    return;
                }
                if (item == 12) {
                    closeMenu = true;
                    quitRequested = true;
                    resetGameState();
                    resumeAvailable = false;
                    return;
                }
                if (item == 11) {
                    startGame();
                    return;
                }
                if (item == 30) {
                    stopAllSounds();
                    // Settings 0..3 survive this reset. Only 4..181 are cleared, and then they are
                    // saved.
                    for (int index = 4; index <= 180; index++) {
                        playerStats[index] = 0;
                    }
                    playerStats[181] = 0;
                    playerStats[4] = 1;
                    resetGameState();
                    clearProgress();
                    saveOptions();
                    clearKeyStates();
                    saveGame();
                    return;
                }
                if (item == 18) {
                    playerName = editText(texts[32], playerName, 27, 8);
                }
            }
        }
    }

    /**
     * shortTable[2848 + page] maps a page to its offset in the page block at 2758. A page block holds its
     * type, title, entry count and entries. Items take four words each from 2866: action,
     * parameter, and a third word.
     */
    private static int pageTypeOf(int page) {
        short offset = shortTable[page + 2848];
        return (short) (shortTable[2758 + offset] & ~0x8000);
    }

    // The high bit of a page's type word marks a page with its own key handling.
    private static boolean pageHasKeyHandler() {
        short offset = shortTable[2848 + (menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0)];
        if ((shortTable[2758 + offset] & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    private static int countItems(int page) {
        short offset = shortTable[page + 2848];
        short type;
        // The type is compared here without clearing the 0x8000 bit. A page that has that bit set
        // counts as zero items.
        if ((type = shortTable[2758 + offset]) != 5 && type != 0) {
            return 0;
        }
        int count = 0;
        for (int index = 3; index < shortTable[2758 + (offset + 2)] + 3; index++) {
            short entry;
            // Entries of -1, and items whose third word is 2, are skipped. itemAt and openPage
            // apply the same filter, so positions agree across all three.
            if ((entry = shortTable[2758 + (offset + index)]) != -1 && shortTable[2866 + ((entry << 2) + 2)] != 2) {
                count++;
            }
        }
        return count;
    }

    private static int itemAt(int page, int position) {
        short offset = shortTable[page + 2848];
        int count = 0;
        for (int index = 3; index < shortTable[2758 + (offset + 2)] + 3; index++) {
            short entry;
            if ((entry = shortTable[2758 + (offset + index)]) != -1 && shortTable[2866 + ((entry << 2) + 2)] != 2) {
                if (count == position) {
                    return entry;
                }
                count++;
            }
        }
        return -1;
    }

    private static void openPage(boolean animate) {
        int page = pageStack[stackDepth];
        short offset = shortTable[page + 2848];
        pageType = (short) (shortTable[2758 + offset] & ~0x8000);
        pageTitle = shortTable[2758 + (offset + 1)];
        itemCount = 0;
        scrollOffset = 0;
        selectItem(0, false);
        int rowHeight = getFontHeight(3);
        // The usable height is the screen minus a header of (h>>4)+14 and a footer of 31+(h>>5).
        // For h=320 that leaves 245. With rows of 20 this gives 12 visible rows.
        visibleRows = (screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14)) / rowHeight;
        // These clamps keep the selected row inside the window of visibleRows rows that starts at
        // scrollOffset.
        if (scrollOffset > selectedIndex) {
            scrollOffset = selectedIndex;
        }
        if (scrollOffset <= selectedIndex - visibleRows) {
            scrollOffset = selectedIndex - visibleRows + 1;
        }
        if (pageType == 0) {
            for (int index = 3; index < shortTable[2758 + (offset + 2)] + 3; index++) {
                short entry;
                if ((entry = shortTable[2758 + (offset + index)]) != -1 && shortTable[2866 + ((entry << 2) + 2)] != 2) {
                    pageItems[itemCount] = entry;
                    itemCount++;
                }
            }
        } else if (pageType == 1) {
            String text = "";
            short source = shortTable[2758 + (offset + 2)];
            short textId = shortTable[2758 + (offset + 3)];
            switch (source) {
                case 1:
                    text = texts[textId];
                    if (page == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[133]).toString();
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = loadText(textId);
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        if (textId == 1) {
                            // The records are opened, read and closed before the text is used.
                            loadScores(0);
                            String recordText = formatScores(0);
                            releaseScores();
                            text = recordText;
                            break;
                        }
                        if (textId == 2) {
                            StringBuffer builder = new StringBuffer();
                            String[] timeArgs = {formatTime(readOptionInt(103), false), formatScore(readOptionInt(10)),
                                    new StringBuffer().append("").append(readOptionInt(107)).toString(),
                                    new StringBuffer().append("").append(readOptionInt(111)).toString()};
                            builder.append(formatParams(texts[73], timeArgs));
                            String[] progressArgs = {new StringBuffer().append("").append(countGoldLevels()).toString(), "75",
                                    new StringBuffer().append("").append(countPlayed()).toString(), "75",
                                    new StringBuffer().append("").append(countPerfectLevels()).toString(), "75"};
                            builder.append(formatParams(texts[74], progressArgs));
                            String[] recordArgs = {formatScore(readOptionInt(115)), formatTime(readOptionInt(119), readOptionInt(119) < 3600)};
                            builder.append(formatParams(texts[75], recordArgs));
                            text = builder.toString();
                            break;
                        }
                        text = "";
                    }
                    break;
                default:
                    break;
            }
            pageText = text;
            // A text page counts as one item.
            itemCount++;
        }
        if (page == 0) {
            clearKeyStates();
            mainPageTime = 0;
            playMusic(6, 0);
        }
        // Pages 8 to 10 and 12 to 14 leave soft key 27 as it was. Every other page except 11 hides
        // it.
        if (page == 11) {
            showSoftKey(27);
        } else if (page != 8 && page != 9 && page != 10 && page != 12 && page != 13 && page != 14) {
            hideSoftKey(27);
        }
        // No page events are sent while editing text or while a dialog is open. Event 4 marks an
        // animated open and event 0 a plain one.
        if (!editMode && !dialogOpen) {
            if (animate) {
                handleStateAction(page, 4, 0);
            } else {
                handleStateAction(page, 0, 0);
            }
        }
        if (pageType == 0) {
            int rowHeightList = getFontHeight(3);
            selectedRowY = (screenHeight >> 4) + 14 + (selectedIndex - scrollOffset) * rowHeightList;
            int listHeight;
            if ((listHeight = itemCount * rowHeightList) < screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14)) {
                // The shift binds after the subtraction, so half of the spare height is added.
                // That centers a short list vertically.
                selectedRowY += screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14) - listHeight >> 1;
            }
        } else {
            selectedRowY = -1;
        }
        if (dialogOpen) {
            selectedRowY = -1;
        }
    }

    private static void pushPage(int page) {
        // A stackDepth of -1 means no page is open, so there is no page to send the leave event
        // to.
        if (stackDepth >= 0) {
            handleStateAction(menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0, 1, 0);
        }
        stackDepth++;
        pageStack[stackDepth] = page;
        selectedIndex = 0;
        openPage(false);
    }

    private static void goBack() {
        // A page with its own key handling gets the back key first. Otherwise back pops a page,
        // exits through item 5 at the root outside a game, or closes the menu in a game.
        if (pageHasKeyHandler() && handlePageKey(43, menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0)) {
            return;
        }
        if (stackDepth > 0) {
            popPage();
            return;
        }
        if (!active) {
            activateItem(5, 1);
            return;
        }
        closeMenu = true;
    }

    private static void popPage() {
        // stackDepth must be above 0 here. goBack checks this, since selectionStack[-1] would
        // throw.
        handleStateAction(menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0, 1, 0);
        stackDepth--;
        selectedIndex = selectionStack[stackDepth];
        openPage(false);
    }

    private static int entryIndex(int page, int entry) {
        short offset = shortTable[page + 2848];
        // This returns the raw slot within the page block, counting -1 and skipped entries, unlike
        // itemAt.
        for (int index = 0; index < shortTable[2758 + (offset + 2)]; index++) {
            if (shortTable[2758 + (offset + 3 + index)] == entry) {
                return index;
            }
        }
        return -1;
    }

    private static boolean handlePageKey(int key, int page) {
        if (page == 6) {
            int current = menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0;
            if (matchesKey(key, 131087)) {
                // scrollPos is compared with the last line offset shifted by 10, so it carries 10
                // fractional bits.
                if (lineCount > 0 && scrollPos < lineEndOffsets[lineCount - 1] << 10) {
                    scrollPage(2);
                }
            } else if (matchesKey(key, 131085)) {
                if (scrollPos > 0) {
                    scrollPage(4);
                }
            } else if (matchesKey(key, 43)) {
                popPage();
            } else if (matchesKey(key, 196625)) {
                if (current == 6) {
                    openMoreGames();
                } else {
                    quit();
                }
            }
            // Every key on page 6 is reported as handled, including keys that match none of the
            // tests.
            return true;
        }
        return false;
    }

    private static void openMoreGames() {
        // The game exits only when openUrl reports success.
        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            quit();
        }
    }

    private static int leftSoftKey() {
        // -1 means no soft key until the menu is ready. Edit mode takes priority over a dialog for
        // the left key.
        if (!menuReady) {
            return -1;
        }
        if (editMode) {
            return 130;
        }
        if (dialogOpen) {
            return 2;
        }
        return 5;
    }

    private static int rightSoftKey() {
        if (!menuReady) {
            return -1;
        }
        if (dialogOpen) {
            return 3;
        }
        if (stackDepth > 0) {
            return 6;
        }
        if (active) {
            return 9;
        }
        return 8;
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (busy) {
            return;
        }
        int centerX;
        int topY;
        int bottomY;
        // This is true in a game with the overlay menu, or on page 16. The arrows then sit inside
        // the dialog box, inset 9 pixels except for dialog kind 3.
        if (active && (inGame || !active) || (menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) == 16) {
            centerX = boxX + boxWidth / 2;
            bottomY = (topY = boxY) + boxHeight;
            if (!active || dialogKind() != 3) {
                topY += 9;
                bottomY -= 9;
            }
        } else {
            centerX = screenWidth >> 1;
            topY = (screenHeight >> 4) + 14;
            bottomY = screenHeight - 31 - (screenHeight >> 5);
            if ((menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) == 11) {
                bottomY -= 7;
                // On page 11 the arrows follow the title node's horizontal offset. They are not
                // drawn once that offset reaches half the screen width.
                if (abs(sumScreenX(firstPage, 0)) >= screenWidth >> 1) {
                    return;
                }
                centerX += sumScreenX(firstPage, 0);
            }
        }
        if (showUp) {
            drawFrame(4, centerX, topY, 33, 3);
        }
        if (showDown) {
            drawFrame(4, centerX, bottomY, 17, 1);
        }
    }

    // Returns a copy twice as long, or a new array of 8 when there is none yet.
    private static int[] grow(int[] array) {
        int[] result;
        // An empty array doubles to length 0. Only null yields the array of 8.
        if (array != null) {
            result = new int[array.length << 1];
            for (int index = 0; index < array.length; index++) {
                result[index] = array[index];
            }
        } else {
            result = new int[8];
        }
        return result;
    }

    // Rounds value to the nearest multiple of step.
    private static int roundToMultiple(int value, int step) {
        // The remainder is always in 0..step-1, even for negative values, because Java's % keeps
        // the sign of the dividend. Ties round up. With step 5, 7 gives 5 and 8 gives 10. For -7
        // the remainder is 3, so the result is -5. The step must be positive.
        int remainder = value >= 0 ? value % step : value - step * ((value + 1) / step - 1);
        if (remainder * 2 < step) {
            return value - remainder;
        }
        return value - remainder + step;
    }

    private static void mapIdToSlot(int id, int value) {
        int slot;
        if (id >= 50) {
            // IDs of 50 and above fold into slots 1..49. For example, 50 maps to 2 and 98 maps to
            // 1. Such an ID shares a slot with a lower ID.
            slot = id % 49 + 1;
        } else {
            slot = id;
        }
        bufferIds[slot] = value;
    }

    // Finds the table slot of a node, searching down from its hash slot first.
    private static int nodeIndex(int id) {
        // The search starts at id % 50, walks down to 0, then continues upward from the hash slot.
        // Free entries never match. Callers that index nodes with the result rely on the ID being
        // present, because -1 would throw.
        for (int index = id % 50; index >= 0; index--) {
            if (!nodes[index].free && nodes[index].id == id) {
                return index;
            }
        }
        for (int index = id % 50 + 1; index < 50; index++) {
            if (!nodes[index].free && nodes[index].id == id) {
                return index;
            }
        }
        return -1;
    }

    private static void setNavMode(int mode) {
        navMode = mode;
    }

    private static void setFocus(int id) {
        if (isValidNode(focusId) && focusId != -1) {
            int previous;
            setNodeStatus(previous = focusId, 0);
            // The old focus and its ancestors in state 1 are cleared before the new chain is set.
            // Ancestors that both chains share therefore end up in state 1.
            for (int parent = nodes[nodeIndex(previous)].parentId; parent != -1; parent = nodes[nodeIndex(parent)].parentId) {
                if (getNodeStatus(parent) == 1) {
                    setNodeStatus(parent, 0);
                }
            }
        }
        // Only nodes flagged 0x80 and not disabled get state 1. focusId still moves to any
        // non-negative ID and is scrolled into view.
        if (id != -1 && (nodes[nodeIndex(id)].flags & 0x80) != 0 && !isNodeInactive(id)) {
            setNodeStatus(id, 1);
            for (int parent = nodes[nodeIndex(id)].parentId; parent != -1; parent = nodes[nodeIndex(parent)].parentId) {
                if (getNodeStatus(parent) == 0) {
                    setNodeStatus(parent, 1);
                }
            }
        }
        focusId = id;
        if (id != -1) {
            scrollIntoView(focusId);
        }
    }

    private static int findNeighbor(int id, int dx, int dy, boolean wrap, int mask) {
        SceneNode node;
        int x = (node = nodes[nodeIndex(id)]).width >> 1;
        int y = node.height >> 1;
        int current = id;
        int found = -1;
        if (navMode == 0) {
            // Each step up the tree adds the current node's offset, so x and y stay in the frame
            // of the next node searched.
            for (; found == -1 && current != -1; current = nodes[nodeIndex(current)].parentId) {
                found = pickBestTarget(current, x, y, dx, dy, mask, navMode);
                x += nodes[nodeIndex(current)].x;
                y += nodes[nodeIndex(current)].y;
            }
        } else {
            found = pickBestTarget(id, x, y, dx, dy, mask, navMode);
        }
        if (wrap && found == -1) {
            SceneNode root = nodes[nodeIndex(0)];
            int reverseX = -dx;
            int reverseY = -dy;
            int startX = x;
            int startY = y;
            if (navMode == 0) {
                if (reverseX < 0) {
                    startX = root.x;
                }
                if (reverseX > 0) {
                    startX = root.x + root.width;
                }
                if (reverseY < 0) {
                    startY = root.y;
                }
                if (reverseY > 0) {
                    startY = root.y + root.height;
                }
                if (dy != 0) {
                    // This wraps around to the opposite edge of the root and moves the start point
                    // along the line of travel. That keeps the search in the same lane. Each axis
                    // is divided only by a non-zero component.
                    startX = (dx * (startY - y) + x * dy) / dy;
                }
                if (dx != 0) {
                    startY = (dy * (startX - x) + y * dx) / dx;
                }
            } else {
                // Outside mode 0 the start is put far beyond the side opposite the move, so the
                // search sweeps across the whole root.
                if (dy < 0) {
                    startY = 25600000;
                }
                if (dy > 0) {
                    startY = -25600000;
                }
                if (dx < 0) {
                    startX = 25600000;
                }
                if (dx > 0) {
                    startX = -25600000;
                }
            }
            found = pickBestTarget(0, startX, startY, dx, dy, mask, navMode);
        }
        return found;
    }

    private static void moveFocus(int dx, int dy) {
        if (focusId == -1) {
            return;
        }
        int lengthSquared = dx * dx + dy * dy;
        int root = 0;
        int shift = 0;
        // Dividing by 4 and counting shifts keeps lengthSquared below 32768, so the root is at
        // most 181 and root*root cannot overflow. Shifting the root back by the same count undoes
        // the scaling. dx and dy must not both be zero, or length is zero and the division fails.
        while (lengthSquared >= 32768) {
            lengthSquared >>= 2;
            shift++;
        }
        // Integer square root, bit by bit.
        for (int bit = 15; bit >= 0; bit--) {
            int candidate;
            // The loop builds the root one bit at a time from bit 15 down. It keeps a bit only
            // when the square stays within lengthSquared. For dx=3, dy=4 it gives 5.
            if ((candidate = root | 1 << bit) * candidate <= lengthSquared) {
                root |= candidate;
            }
        }
        int length = root << shift;
        // The unit vector is in 8.8 fixed point. For dx=3, dy=4 it is 153 and 204, which is about
        // 0.6 and 0.8 times 256.
        int unitX = (dx << 8) / length;
        int unitY = (dy << 8) / length;
        SceneNode node = nodes[nodeIndex(focusId)];
        nodeEventArgs[0] = unitX;
        nodeEventArgs[1] = unitY;
        dispatchNodeEvent(node.id, 2097152);
        int target = focusId;
        int result;
        if (target == -1) {
            result = -1;
        } else {
            int[] args;
            (args = new int[2])[0] = unitX;
            args[1] = unitY;
            result = resolveMoveTarget(target, 2, args);
        }
        // Integer.MIN_VALUE means the focused node did not handle the move. Any other result is
        // the node to focus. Only an unhandled move falls back to the geometric search with
        // wrapping.
        if (result != Integer.MIN_VALUE) {
            if (result != focusId) {
                setFocus(result);
            }
            return;
        }
        int neighbor;
        // Mask 128 is the same 0x80 flag that setFocus requires before it marks a node.
        if ((neighbor = findNeighbor(focusId, unitX, unitY, true, 128)) != -1) {
            setFocus(neighbor);
        }
    }

    // Scrolls each parent so that the node stays inside its bounds.
    private static void scrollIntoView(int id) {
        SceneNode node;
        for (; (node = nodes[nodeIndex(id)]).parentId != -1; id = node.parentId) {
            SceneNode parent;
            if ((parent = nodes[nodeIndex(node.parentId)]).scroll == null) {
                return;
            }
            // Scroll values are 8.8 fixed point. For a node at x=120 with width 40 in a parent of
            // width 100, the scroll becomes -60, which aligns its right edge. Integer.MIN_VALUE is
            // passed for the axis not being set. The walk stops at the first parent without a
            // scroll array.
            int shiftX = resolveScrollX(node.id, parent.scroll[0] >> 8);
            int shiftY = resolveScrollY(node.id, parent.scroll[1] >> 8);
            if (node.x + shiftX < 0) {
                setTarget(node.parentId, -node.x, Integer.MIN_VALUE);
            } else if (node.x + node.width + shiftX > parent.width) {
                setTarget(node.parentId, parent.width - node.width - node.x, Integer.MIN_VALUE);
            }
            if (node.y + shiftY < 0) {
                setTarget(node.parentId, Integer.MIN_VALUE, -node.y);
            } else if (node.y + node.height + shiftY > parent.height) {
                setTarget(node.parentId, Integer.MIN_VALUE, parent.height - node.height - node.y);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    private static int[] intData;
    private static int dataIndex;
    private static int dataLength;
    private static boolean dataLoaded;
    private static byte[] byteData;
    private static byte[] resourceData;
    private static short[][] shortTables;
    private static byte[] spriteData;
    private static byte[] frameData;
    private static byte[] textData;
    private static int textLength;
    private static int textOffset;
    private static byte[] stringData;
    private static int viewX;
    private static int viewWidth;
    private static int viewHeight;
    private static Font font;
    private static int lineHeight;
    private static int gameState;


    private static int[] palette;


    private static byte[] savedStates;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    private static byte language;
    private static boolean initialized;
    private static int[] eventQueue;
    private static boolean eventPending;
    private static boolean layoutChanged;
    private static boolean redrawNeeded;
    private static DataInputStream resourceStream;
    private static boolean loading;
    private static boolean suspended;


    /** Number of nodes in use */
    private static int nodeCount;


    /** Next id handed out to a non-root node */
    private static int nextNodeId;

    /** Free-list of reusable node slots */
    private static int[] freeSlots;

    /** Current number of free slots */
    private static int freeSlotCount;



    /** Result of the last navigation search, -1 if none */
    private static int bestTarget;



    private static int[] attributeTable;
    private static int[] propertyTable;
    private static int[] stateTable;

    // =====================================================================
    // Navigation
    // =====================================================================

    /** Picks the node to move to from {@code fromId} in direction (mdx, mdy); -1 if none. */
    private static int pickBestTarget(final int fromId, final int cx, final int cy,
            final int mdx, final int mdy, final int nodeAttrs, final int mode) {
        bestTarget = -1;

        // Any mode other than 0 or 1 returns -1.
        switch (mode) {
            case 0: {
                // Score the children of the node by direction
                chooseTarget(fromId, cx, cy, mdx, mdy, nodeAttrs, Integer.MIN_VALUE);
                break;
            }
            case 1: {
                // Nearest live node along the dominant axis
                int bestDist = Integer.MAX_VALUE;
                int bestId = -1;
                final int refX = sumScreenX(fromId, 0) + cx;
                final int refY = sumScreenY(fromId, 0) + cy;
                // Equal magnitudes count as vertical here.
                final boolean leftRight = (mdx < 0 ? -mdx : mdx) > (mdy < 0 ? -mdy : mdy);

                int c = 0;
                int child = nodes[0].id;
                // Visits all 50 slots in slot order. Free slots, the start node and nodes lacking
                // any bit of nodeAttrs are skipped.
                while (c < 50) {
                    if (!nodes[c].free && child != fromId
                            && (nodes[nodeIndex(child)].flags & nodeAttrs) == nodeAttrs) {
                        if (leftRight) {
                            final int nCX = sumScreenX(child, 0) + (getNodeWidth(child) >> 1);
                            // Only nodes whose center lies strictly past the reference point in
                            // the direction of travel count. Distance is measured along that axis
                            // alone, and the first node found at a given distance wins.
                            if ((mdx <= 0 || nCX > refX) && (mdx >= 0 || nCX < refX)
                                    && (refX - nCX < 0 ? -(refX - nCX) : refX - nCX) < bestDist) {
                                bestDist = refX - nCX < 0 ? -(refX - nCX) : refX - nCX;
                                bestId = child;
                            }
                        } else {
                            final int nCY = sumScreenY(child, 0) + (getNodeHeight(child) >> 1);
                            if ((mdy <= 0 || nCY > refY) && (mdy >= 0 || nCY < refY)
                                    && (refY - nCY < 0 ? -(refY - nCY) : refY - nCY) < bestDist) {
                                bestDist = refY - nCY < 0 ? -(refY - nCY) : refY - nCY;
                                bestId = child;
                            }
                        }
                    }
                    c++;
                    // The modulo keeps the read in range on the last pass, when c reaches 50 and
                    // the loop ends.
                    child = nodes[c % 50].id;
                }
                bestTarget = bestId;
                break;
            }
            default:
                break;
        }

        return bestTarget;
    }

    /**
     * Scores the children of {@code parentId} against the direction (mdx, mdy) from the
     * reference point, descending into children that lack the wanted attributes.
     * Returns the best score; the winner is stored in bestTarget.
     */
    private static int chooseTarget(final int parentId, final int rptX, final int rptY,
            final int mdx, final int mdy, final int nodeAttrs, final int bestScore) {
        int bestSoFar = bestScore;
        final SceneNode parent = nodes[nodeIndex(parentId)];

        if (parent.scroll != null) {
            // scroll[0] and [1] are shifted down 8 bits before use.
            resolveScrollX(parentId, parent.scroll[0] >> 8);
            resolveScrollY(parentId, parent.scroll[1] >> 8);
        }

        for (int ci = 0; ci < parent.childCount; ci++) {
            final SceneNode child = nodes[nodeIndex(parent.childIds[ci])];
            // The focused node and input nodes are never targets, not even inside containers.
            if (child.id == focusId || isNodeInactive(child.id)) {
                continue;
            }

            final int cL = child.x;
            final int cT = child.y;
            final int cW = child.width;
            final int cH = child.height;
            final int cR = cL + cW;
            final int cCx = cL + (cW >> 1);
            final int cCy = cT + (cH >> 1);

            if ((child.flags & nodeAttrs) != nodeAttrs) {
                // Container: search inside it, shifted by the navigation offset
                computeBounds(child.id);
                int nOffX = 0;
                int nOffY = 0;
                if ((mdy < 0 ? -mdy : mdy) > (mdx < 0 ? -mdx : mdx)) {
                    if (mdy > 0) {
                        nOffY += boundsMinY;
                    } else {
                        nOffY += boundsMaxY;
                    }
                } else if (mdx > 0) {
                    nOffX += boundsMinX;
                } else {
                    nOffX += boundsMaxX;
                }
                // The reference point is moved into the container's coordinates by subtracting its
                // position, then shifted by the offset for the dominant axis. Equal horizontal and
                // vertical magnitudes count as horizontal here.
                bestSoFar = chooseTarget(child.id,
                        rptX - cL + nOffX, rptY - cT + nOffY,
                        mdx, mdy, nodeAttrs, bestSoFar);
                continue;
            }

            final int refDx = rptX - cCx;
            final int refDy = rptY - cCy;
            // A reference point on the child's center gives no direction, so the child is skipped.
            if (refDx == 0 && refDy == 0) {
                continue;
            }

            // Which of the four diagonal sectors around the child's center holds the point
            final int cornerX = cR - cCx;
            final int cornerY = cT - cCy;
            final boolean side1 = cornerX * refDy < cornerY * refDx;
            final boolean side2 = cornerX * refDy < -cornerY * refDx;
            boolean want;
            if (side1 && side2) {
                want = mdy > 0;
            } else if (!side1 && !side2) {
                want = mdy < 0;
            } else if (side1 && !side2) {
                want = mdx > 0;
            } else {
                want = mdx < 0;
            }
            if (!want) {
                continue;
            }

            // (px, py) runs from the reference point to the child's center.
            final int px = -refDx;
            final int py = -refDy;
            final int plen2 = px * px + py * py;
            if (plen2 == 0) {
                continue;
            }
            final int projX = px * mdx + py * mdy;
            // Dividing the projection by the squared distance favors targets that are both close
            // and in line with the direction. With direction (1,0), a child 10 to the right scores
            // (10<<8)/100 = 25 and one 20 to the right scores (20<<8)/400 = 12.
            final int score = (projX << 8) / plen2;
            // On equal scores the earlier child is kept. bestSoFar is threaded through the
            // recursion, so one winner is kept for the whole subtree.
            if (score < 0 || score <= bestSoFar) {
                continue;
            }
            bestSoFar = score;
            bestTarget = child.id;
        }
        return bestSoFar;
    }

    private static void addCandidate(final int id, final int kind, final int speed) {
        candidates[candidateCount].key = kind;
        candidates[candidateCount].nodeId = id;
        candidates[candidateCount].action = 1;
        candidates[candidateCount].time = currentTime;
        candidateCount++;
    }

    // =====================================================================
    // Drawing
    // =====================================================================

    /** Draws a node with its sprite, or with a fallback shape for its type. */
    private static void drawNode(final int nodeId, final int frame, final int vx, final int vy, final int vw,
            final int vh) {
        if (!drawNodeContent(nodeId, nodes[nodeIndex(nodeId)].attrs, frame, vx, vy, vw, vh)) {
            final SceneNode node = nodes[nodeIndex(nodeId)];
            switch (node.type) {
                case 1:
                    graphics.setColor(0xAAAAAA);
                    graphics.fillRect(vx, vy, vw, vh);
                    graphics.setColor(0xFFFFFF);
                    // The white part is the clamped scroll position along the bar's axis (attribute
                    // 4), so it never exceeds the bar or goes below zero.
                    graphics.fillRect(vx, vy, getNodeAttr(nodeId, 4) == 0 ? getSliderFill(nodeId, 0) : vw,
                            getNodeAttr(nodeId, 4) == 0 ? vh : getSliderFill(nodeId, 0));
                    return;

                case 2:
                    // Only frame 0 draws the image. 20 is Graphics.TOP | Graphics.LEFT.
                    if (frame == 0) {
                        drawFrame(getNodeAttr(nodeId, 0) + getImageFrame(nodeId), vx, vy, 20, 0);
                    }
                    break;

                case 3:
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(vx, vy, vw, vh);
                    graphics.setColor(0xFFFFFF);
                    // MIDP drawRect covers vw + 1 by vh + 1 pixels, one more in each direction
                    // than the fill.
                    graphics.drawRect(vx, vy, vw, vh);
                    if (isSelected(nodeId)) {
                        graphics.drawLine(vx, vy, vx + vw, vy + vh);
                        graphics.drawLine(vx + vw, vy, vx, vy + vh);
                    }
                    return;

                default:
                    break;
            }
        }
    }

    /** For type 1 the scroll position clamped to the node's size, else 0. */
    private static int getSliderFill(final int nodeId, final int i2) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        switch (node.type) {
            case 1:
                // Attribute 4 picks the axis. With a width of 80, an X position of 100 becomes 80
                // and -5 becomes 0.
                return getNodeAttr(nodeId, 4) == 0
                        ? (getScrollPosX(nodeId) < 0 ? 0
                                : (getScrollPosX(nodeId) > nodes[nodeIndex(nodeId)].width ? nodes[nodeIndex(nodeId)].width
                                        : getScrollPosX(nodeId)))
                        : (getScrollPosY(nodeId) < 0 ? 0
                                : (getScrollPosY(nodeId) > nodes[nodeIndex(nodeId)].height ? nodes[nodeIndex(nodeId)].height
                                        : getScrollPosY(nodeId)));

            case 2:
                return 0;

            case 3:
                return 0;

            default:
                return 0;
        }
    }

    private static int getSliderValue(final int id) {
        return getNodeAttr(id, 3);
    }

    /** Value derived from the blended scroll position, clamped to the attribute range [1, 2]. */
    private static int computeAnimatedValue(final int nodeId) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        final int sliderMin = getNodeAttr(nodeId, 1);
        final int sliderMax = getNodeAttr(nodeId, 2);
        // node.scroll must be non-null and scroll[24] non-zero, since it is the divisor below.
        // initProperties leaves it at 0.
        final int fixedScale = node.scroll[24];
        final int delta;

        // Attribute 4 selects the vertical axis
        if (getNodeAttr(nodeId, 4) != 0) {
            final SceneNode blendNode = nodes[nodeIndex(nodeId)];
            int combined;
            if (blendNode.scroll == null) {
                combined = 0;
            } else {
                // The weight runs from 0 at animPhase 0 to 256 at 16, blending from scroll[3] (or
                // [2]) toward scroll[1] (or [0]). With animPhase 8, scroll[1] at 1000 and
                // scroll[3] at 2000, the weight is 128 and combined is (128000 + 256000) >> 8 =
                // 1500.
                final long blendWeight = ((long) animPhase << 8) / 16L;
                combined = (int) (blendNode.scroll[1] * blendWeight + blendNode.scroll[3] * (256L - blendWeight) >> 8);
            }
            // The division rounds to nearest. 1500 with scroll[24] at 256 gives (1500 + 128) / 256
            // = 6, so the result is attribute 1 plus 6, capped at attribute 2.
            delta = (combined + (fixedScale >> 1)) / fixedScale;
        } else {
            final SceneNode blendNode = nodes[nodeIndex(nodeId)];
            int combined;
            if (blendNode.scroll == null) {
                combined = 0;
            } else {
                final long blendWeight = ((long) animPhase << 8) / 16L;
                combined = (int) (blendNode.scroll[0] * blendWeight + blendNode.scroll[2] * (256L - blendWeight) >> 8);
            }
            delta = (combined + (fixedScale >> 1)) / fixedScale;
        }
        // delta + sliderMin < sliderMin holds exactly when delta is negative.
        return (delta + sliderMin < sliderMin) ? sliderMin : (delta + sliderMin > sliderMax ? sliderMax : delta + sliderMin);
    }

    /** Recompute attribute 3 from the blend state and notify when it changed. */
    private static void refreshSliderValue(final int nodeId) {
        final int oldVal = getNodeAttr(nodeId, 3);
        final int newVal = computeAnimatedValue(nodeId);
        if (oldVal != newVal) {
            setNodeAttr(nodeId, 3, newVal);
            // The old value is stored before notifying so listeners can read it.
            nodeEventArgs[0] = oldVal;
            dispatchNodeEvent(nodeId, 0x400000);
        }
    }

    // =====================================================================
    // Value and flags
    // =====================================================================

    /** Moves the node's scroll position so that it shows {@code newValue}. */
    private static void scrollNode(final int id, final int newValue) {
        final int deltaValue = newValue - getNodeAttr(id, 1);
        final boolean vertical = getNodeAttr(id, 4) != 0;
        final SceneNode node = nodes[nodeIndex(id)];
        final int total = node.scroll[24];

        if (vertical) {
            // The other axis keeps its current position. With newValue 7, attribute 1 at 2 and
            // scroll[24] at 512, the position becomes (5 * 512) >> 8 = 10.
            setPosition(id, getScrollPosX(id), (deltaValue * total) >> 8);
            return;
        }
        setPosition(id, (deltaValue * total) >> 8, getScrollPosY(id));
    }

    private static boolean isSelected(final int nodeId) {
        return getNodeAttr(nodeId, 1) != 0;
    }

    /** Sets attribute 1; does nothing if the value has not changed. */
    private static void setSelected(final int nodeId, final boolean val) {
        final int next = val ? 1 : 0;
        if (next != getNodeAttr(nodeId, 1)) {
            setNodeAttr(nodeId, 1, next);
            dispatchNodeEvent(nodeId, 0x400000);

            final int optionIndex = getNodeAttr(nodeId, 0);
            if (optionIndex >= 0) {
                // Attribute 0 indexes playerStats. A negative index skips the state write, the
                // sound and the follow-up handling.
                playerStats[optionIndex] = (byte) next;
                if (optionIndex == 1 && next > 0) {
                    playSound(100);
                }
                onOptionChanged(optionIndex);
                saveOptions();
            }
        }
    }

    private static void setNodeFlag(final int nodeId, final int flag,
            final boolean val) {
        if (val) {
            addNodeFlags(nodeId, flag);
            return;
        }
        clearNodeFlags(nodeId, flag);
    }

    private static void addNodeFlags(final int nodeId, final int flag) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        node.flags |= flag;
    }

    private static void clearNodeFlags(final int nodeId, final int flag) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        node.flags &= ~flag;
    }

    /** Sets the mask bits; {@code val} is ignored. */
    private static void applyNodeMask(final int nodeId, final int mask,
            final boolean val) {
        setNodeMask(nodeId, mask);
    }

    private static void clearNodeMask(final int nodeId, final int mask) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        node.mask &= ~mask;
    }

    private static void setNodeMask(final int nodeId, final int mask) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        // These bits need the property slots
        if ((mask & 0x7380) != 0) {
            initProperties(node);
        }
        node.mask |= mask;
    }

    // =====================================================================
    // Tree
    // =====================================================================

    /** Remove node and all its descendants. */
    private static void removeNode(final int nodeId, final boolean batch) {
        // The notification is sent first, while the node and its subtree are still linked and
        // mapped.
        dispatchNodeEvent(nodeId, 131072);

        final SceneNode node = nodes[nodeIndex(nodeId)];
        for (int ci = 0; ci < node.childCount; ci++) {
            // Descendants are removed with batch set, so they do not unlink from a parent that is
            // itself being removed. Only the top call edits its parent's list.
            removeNode(node.childIds[ci], true);
        }

        // Move the focus up to the nearest ancestor having flag 0x80
        if (focusId == nodeId) {
            int parentId = focusId;
            if (parentId != 0) {
                // Stops at the root (id 0) or at the first ancestor with flag 0x80. If the root
                // itself is focused, 0 is selected.
                while ((parentId = nodes[nodeIndex(parentId)].parentId) != 0
                        && (nodes[nodeIndex(parentId)].flags & 0x80) == 0) {
                }
            }
            setFocus(parentId);
        }

        final SceneNode parent = nodes[nodeIndex(node.parentId)];
        // Remove from parent's childIds
        if (node.parentId != -1 && !batch) {
            for (int ci = 0; ci < parent.childCount; ci++) {
                if (parent.childIds[ci] == nodeId) {
                    for (int j = ci; j < parent.childCount - 1; j++) {
                        parent.childIds[j] = parent.childIds[j + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }

        // Return slot to free list
        freeSlots[freeSlotCount] = nodeIndex(nodeId);
        freeSlotCount++;

        mapIdToSlot(nodeId, -1);

        releaseNode(node);
        nodeCount--;
    }

    /** Returns the slot of the child at the given index. */
    private static int getChildSlot(final SceneNode node, final int index) {
        return nodeIndex(node.childIds[index]);
    }

    /** Sets the priority of a node; a raised priority re-sorts it among its siblings. */
    private static void setNodePriority(final int nodeId, final int priority) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        // Lowering the priority leaves the node where it is.
        final boolean priorityRaised = priority > node.priority;
        node.priority = priority;
        if (priorityRaised) {
            reorderChildren(nodeId);
        }
    }

    /**
     * Moves a node in its parent's child list in front of siblings whose priority is not
     * higher, then does the same for each ancestor.
     */
    private static void reorderChildren(final int nodeId) {
        int cur = nodeId;
        while (true) {
            final SceneNode node = nodes[nodeIndex(cur)];
            if (node.parentId == -1) {
                return;
            }

            final SceneNode parent = nodes[nodeIndex(node.parentId)];
            // The node must appear in its parent's childIds for the position search to succeed.
            int myPos = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.childIds[i] == node.id) {
                    myPos = i;
                    break;
                }
            }

            // Walks left to the first position whose previous sibling has a strictly higher
            // priority, so the node lands ahead of siblings with equal priority. Priorities
            // [5,3,3,4] with the node last become [5,4,3,3].
            int insertAt = -1;
            for (int i = myPos; i >= 0; i--) {
                if (i == 0 || nodes[nodeIndex(parent.childIds[i - 1])].priority > node.priority) {
                    insertAt = i;
                    break;
                }
            }
            // Shift nodes back to make room
            for (int i = myPos; i > insertAt; i--) {
                parent.childIds[i] = parent.childIds[i - 1];
            }
            parent.childIds[insertAt] = node.id;
            if (node.parentId == -1) {
                break;
            }
            // Each ancestor is then re-sorted among its own siblings by its own priority, up to
            // the root, whose parentId is -1.
            cur = node.parentId;
        }
    }

    /** Creates the property slots of a node if it has none yet. */
    private static void initProperties(final SceneNode node) {
        // Java zero-fills the new array, so slots not listed, including 24, start at 0.
        if (node.scroll == null) {
            node.scroll = new int[37];
            node.scroll[0] = (node.scroll[1] = 0);
            node.scroll[2] = (node.scroll[3] = 0);
            node.scroll[4] = (node.scroll[5] = 0);
            node.scroll[6] = (node.scroll[7] = 0);
            node.scroll[11] = (node.scroll[9] = Integer.MIN_VALUE);
            node.scroll[10] = (node.scroll[8] = Integer.MAX_VALUE);
            node.scroll[28] = (node.scroll[29] = Integer.MIN_VALUE);
            node.scroll[12] = 1024;
            node.scroll[13] = 1024;
            node.scroll[32] = 0;
            node.scroll[33] = 0;
            node.scroll[14] = 256;
            node.scroll[15] = 256;
            node.scroll[16] = 256;
            node.scroll[17] = 256;
            node.scroll[18] = 256;
            node.scroll[19] = 1024;
            node.scroll[20] = 1024;
            node.scroll[21] = 0;
            node.scroll[22] = 256;
            node.scroll[23] = 256;
        }
    }

    // =====================================================================
    // State
    // =====================================================================

    /** Recursively set state for node and all descendants. */
    private static void setSubtreeStatus(final int nodeId, final int s) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        setNodeStatus(nodeId, s);
        for (int ci = 0; ci < node.childCount; ci++) {
            setSubtreeStatus(node.childIds[ci], s);
        }
    }

    private static void removeNodeLater(final int nodeId) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        // The next fireTimers call removes the node (lastTime -2). Until then mode 4 pins it and
        // its subtree, since setNodeStatus ignores later changes once a node is in mode 4.
        node.interval = -2;
        node.lastTime = -2;
        setSubtreeStatus(nodeId, 4);
    }

    private static void setNodeEnabled(final int nodeId, final boolean isEnabled) {
        if (!isEnabled) {
            setSubtreeStatus(nodeId, 5);
            return;
        }
        // Only a node that is itself in mode 5 is revived, and then its whole subtree goes to 0.
        if (getNodeStatus(nodeId) == 5) {
            setSubtreeStatus(nodeId, 0);
        }
    }

    /**
     * Takes a node from the free list and initializes it; parentId -1 creates the root
     * (id 0), otherwise the node is appended to the parent's children.
     */
    private static SceneNode createNode(final int kind, final int parentId) {
        final boolean isRoot = parentId == -1;
        // freeSlotCount must be positive here.
        final int slot = freeSlots[freeSlotCount - 1];
        freeSlotCount--;
        final SceneNode node = nodes[slot];

        node.free = false;
        if (isRoot) {
            // The root always gets id 0 and does not advance nextNodeId.
            node.id = 0;
        } else {
            node.id = nextNodeId++;
        }
        // The id is mapped to its slot before any nodeIndex call below.
        mapIdToSlot(node.id, slot);
        node.parentId = parentId;

        node.attrs = null;
        node.attrCount = 0;
        node.values = null;
        node.valueCount = 0;

        // The buffer was just cleared, so this always allocates, and its first entry is the kind.
        if (node.attrs == null || node.attrCount >= node.attrs.length) {
            node.attrs = grow(node.attrs);
        }
        node.attrs[node.attrCount] = kind;
        node.attrCount++;

        node.type = 0;
        node.label = null;
        node.priority = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.interval = 0;
        node.extraData = null;
        node.flags = 0x33f;
        node.mask = 12520575;
        node.lastTime = -1;
        node.scroll = null;
        node.kind = 0;
        node.childIds = null;
        node.childCount = 0;
        node.eventTimes = new int[24];
        nodeCount++;
        // mode is set to -1 so that setNodeStatus sees a change to 0 and fires its notifications.
        // It also stops a reused slot from keeping mode 4.
        node.mode = -1;
        setNodeStatus(node.id, 0);

        if (parentId != -1) {
            final SceneNode p = nodes[nodeIndex(parentId)];
            final SceneNode c = nodes[nodeIndex(node.id)];
            c.parentId = p.id;

            // Append to parent's children
            if (p.childIds == null || p.childCount >= p.childIds.length) {
                p.childIds = grow(p.childIds);
            }
            p.childIds[p.childCount] = c.id;
            p.childCount++;
        }

        // Fired after the node is linked into its parent.
        dispatchNodeEvent(node.id, 1024);
        return node;
    }

    /**
     * Finds the child of the given node closest to (targetX, targetY). Flags choose the
     * child's anchor point: 1 / 8 add half / full width, 2 / 0x20 half / full height.
     */
    private static int findClosestChild(final int parentId, final int targetX, final int targetY, final int flags) {
        final SceneNode parent = nodes[nodeIndex(parentId)];
        // parent.scroll must be non-null here.
        final int scrollX = parent.scroll[0] >> 8;
        final int scrollY = parent.scroll[1] >> 8;

        // Squared distances are kept in long so that large offsets do not overflow. A child is
        // only picked when its squared distance is below 2147483647, and the first of equally
        // close children wins. With no children the result is -1.
        long closestDistSq = 2147483647L;
        int closestId = -1;

        for (int ci = 0; ci < parent.childCount; ci++) {
            final SceneNode child = nodes[nodeIndex(parent.childIds[ci])];

            int cx = child.x + resolveScrollX(child.id, scrollX);
            int cy = child.y + resolveScrollY(child.id, scrollY);
            if ((flags & 1) != 0) {
                cx += child.width >> 1;
            }
            if ((flags & 8) != 0) {
                cx += child.width;
            }
            if ((flags & 2) != 0) {
                cy += child.height >> 1;
            }
            if ((flags & 0x20) != 0) {
                cy += child.height;
            }

            final long dx = cx - targetX;
            final long dy = cy - targetY;
            final long distSq = dx * dx + dy * dy;

            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closestId = child.id;
            }
        }
        return closestId;
    }

    /**
     * Applies a new state to a node and fires the change notifications for the
     * transition. A node in state 4 keeps it.
     */
    private static void setNodeStatus(final int nodeId, final int newState) {
        if (nodeId == -1) {
            return;
        }
        final SceneNode node = nodes[nodeIndex(nodeId)];
        // Once in mode 4 a node never changes through this method. Only createNode, which writes
        // mode directly, clears it.
        if (node.mode == 4) {
            return;
        }

        if (node.mode != newState) {
            final int oldState = node.mode;

            // These notifications fire before mode is updated, so listeners still see the old
            // mode.
            if (newState == 4) {
                dispatchNodeEvent(nodeId, 0x800);
            }
            if (newState == 5) {
                dispatchNodeEvent(nodeId, 0x80000);
            } else if (node.mode == 5) {
                dispatchNodeEvent(nodeId, 0x40000);
            }

            // Entering or leaving mode 3 fires none of the transition notifications below.
            // Entering it with property 21 set stores the current frame in scroll[36].
            if (newState == 3) {
                if (getNodeProp(node.id, 21) != 0) {
                    node.scroll[36] = getSnapIndex(node.id);
                }
            } else if (node.mode != 3) {
                // 0 to 1 fires 4, 1 to 0 fires 8, 0 or 1 to 2 fires 16, and 2 to 0 fires 32.
                if (node.mode == 2) {
                    if (newState != 1 && newState == 0) {
                        dispatchNodeEvent(nodeId, 32);
                    }
                } else if (node.mode == 0) {
                    if (newState == 1) {
                        dispatchNodeEvent(nodeId, 4);
                    } else if (newState == 2) {
                        dispatchNodeEvent(nodeId, 16);
                    }
                } else if (node.mode == 1) {
                    if (newState == 0) {
                        dispatchNodeEvent(nodeId, 8);
                    } else if (newState == 2) {
                        dispatchNodeEvent(nodeId, 16);
                    }
                }
            }

            if (newState == 2) {
                reorderChildren(node.id);
            }

            node.mode = newState;

            // nodeEventArgs is filled right before dispatchNodeEvent because the same array
            // serves every notification.
            if (isValidNode(nodeId)) {
                nodeEventArgs[0] = oldState;
                nodeEventArgs[1] = newState;
                dispatchNodeEvent(nodeId, 0x100000);
            }
        }
    }

    // =====================================================================
    // Accessors
    // =====================================================================

    private static int getNodeStatus(final int nodeId) {
        if (nodeId == -1) {
            return -1;
        }
        return nodes[nodeIndex(nodeId)].mode;
    }

    private static int getParentId(final int nodeId) {
        if (nodeId == -1) {
            // -1 maps to 0, the root's id.
            return 0;
        }
        final SceneNode node = nodes[nodeIndex(nodeId)];
        return node.parentId;
    }

    private static int getNodeX(final int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final SceneNode node = nodes[nodeIndex(nodeId)];
        return node.x;
    }

    private static int getNodeY(final int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final SceneNode node = nodes[nodeIndex(nodeId)];
        return node.y;
    }

    /** Returns node width. */
    private static int getNodeWidth(final int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final SceneNode node = nodes[nodeIndex(nodeId)];
        return node.width;
    }

    /** Returns node height. */
    private static int getNodeHeight(final int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final SceneNode node = nodes[nodeIndex(nodeId)];
        return node.height;
    }

    /** Set node bounds directly. */
    private static void setNodeBounds(final int nodeId, final int x, final int y, final int w, final int h) {
        final SceneNode node = nodes[nodeIndex(nodeId)];
        node.x = x;
        node.y = y;
        node.width = w;
        node.height = h;
    }

        private static int[] workValues;
        private static int nextGameState;
        private static byte[] tileBytes;
        private static byte[] mapBytes;
        private static byte[] textBytes;
        private static int loadProgress;
        private static byte[] soundBytes;
        private static byte[] levelBytes;
        private static int elapsedTime;
        private static boolean keyRepeat;
        private static boolean keyLocked;
        private static DataInputStream saveReader;
        private static boolean redrawPending;
        private static int[] stateStack;
        private static int pendingCount;
        private static int selectedLevel;
        private static int boundsMinX;
        private static int boundsMinY;
        private static int boundsMaxX;
        private static int boundsMaxY;
        private static byte[] saveBytes;
        private static short[] shortValues;
        private static int secondaryGroupId;
        private static int primaryGroupId;
        private static int[] sectionTable;

        /**
         * Returns the node that takes a directional input. It returns -1 when id is -1, and
         * Integer.MIN_VALUE when no node takes it. delta is read only when axis is 2, so axes 0
         * and 1 accept null.
         */
        private static int resolveMoveTarget(int id, int axis, int[] delta) {
                if(id == -1)
                        return -1;

                int result = Integer.MIN_VALUE;
                switch(nodes[nodeIndex(id)].type) {
                case 1:
                        {
                                boolean vertical = getNodeAttr(id, 4) != 0;
                                int found;
                                if(axis == 2) {
                                        int dx = delta[0];
                                        int dy = delta[1];
                                        if(vertical) {
                                                // A vertical type-1 node claims the input only when
                                                // the vertical component is larger, and a horizontal
                                                // one only when the horizontal component is larger.
                                                // Equal magnitudes are never claimed.
                                                if((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
                                                        found = id;
                                                } else {
                                                        found = Integer.MIN_VALUE;
                                                }
                                        } else if((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                                                found = id;
                                        } else {
                                                found = Integer.MIN_VALUE;
                                        }
                                } else {
                                        found = Integer.MIN_VALUE;
                                }
                                result = found;
                                break;
                        }
                case 2:
                        result = Integer.MIN_VALUE;
                        break;
                case 3:
                        result = Integer.MIN_VALUE;
                        break;
                default:
                        break;
                }

                if(result == Integer.MIN_VALUE) {
                        int[] attrs = nodes[nodeIndex(id)].attrs;
                        int found;
                        search: {
                                if(axis == 2) {
                                        int stepX = 0;
                                        int dy = delta[1];
                                        if(delta[0] > 0) {
                                                stepX = 1;
                                        } else if(delta[0] < 0) {
                                                stepX = -1;
                                        }
                                        if(!active) {
                                                // Outside list mode, any horizontal step is consumed
                                                // by this node unless the current state is 16 or 11.
                                                // The repeated ternary reads the top of the menu page
                                                // stack, or 0 when no page is open.
                                                if(stepX != 0 && (menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) != 16 && (menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) != 11) {
                                                        found = id;
                                                        break search;
                                                }
                                                if(dy != 0) {
                                                        int stepY = 0;
                                                        if(delta[1] > 0) {
                                                                stepY = 1;
                                                        } else if(delta[1] < 0) {
                                                                stepY = -1;
                                                        }
                                                        if(attrs[0] == 5) {
                                                                int count = countItems(menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0);
                                                                // Wraps the index within the item count. Example:
                                                                // count 5, attrs[4] 0 and stepY -1 give 4. A count
                                                                // of 0 throws ArithmeticException.
                                                                int target = (attrs[4] + stepY + count) % count;
                                                                int match;
                                                                // look for the target index among the primary group, then among the secondary group
                                                                int index = 0;
                                                                // Primary children match on attribute 4 alone, while
                                                                // secondary children must also have attribute 1
                                                                // equal to 16. When neither group holds the target,
                                                                // the step falls through to the checks below.
                                                                int child = nodes[nodeIndex(primaryGroupId)].childCount > 0 ? nodes[nodeIndex(primaryGroupId)].childIds[0] : -1;
                                                                while(true) {
                                                                        if(index >= nodes[nodeIndex(primaryGroupId)].childCount) {
                                                                                int otherIndex = 0;
                                                                                int other = nodes[nodeIndex(secondaryGroupId)].childCount > 0 ? nodes[nodeIndex(secondaryGroupId)].childIds[0] : -1;
                                                                                while(true) {
                                                                                        if(otherIndex >= nodes[nodeIndex(secondaryGroupId)].childCount) {
                                                                                                match = -1;
                                                                                                break;
                                                                                        }
                                                                                        if(getNodeParam(other, 1) == 16 && getNodeParam(other, 4) == target) {
                                                                                                match = other;
                                                                                                break;
                                                                                        }
                                                                                        otherIndex++;
                                                                                        other = nodes[nodeIndex(secondaryGroupId)].childIds[otherIndex % nodes[nodeIndex(secondaryGroupId)].childCount];
                                                                                }
                                                                                break;
                                                                        }
                                                                        if(getNodeParam(child, 4) == target) {
                                                                                match = child;
                                                                                break;
                                                                        }
                                                                        index++;
                                                                        // The modulo only keeps this read in range after the
                                                                        // last child. The bound check at the top of the loop
                                                                        // ends it before that value is used.
                                                                        child = nodes[nodeIndex(primaryGroupId)].childIds[index % nodes[nodeIndex(primaryGroupId)].childCount];
                                                                }
                                                                if(match != -1) {
                                                                        found = match;
                                                                        break search;
                                                                }
                                                        }
                                                }
                                        }
                                        // Runs only in list mode, with the list focused and
                                        // currentState() at 0.
                                        if(active && (inGame || !active) && currentState() == 0) {
                                                // A purely vertical step in the list is consumed
                                                // without moving anything.
                                                if(stepX == 0) {
                                                        found = id;
                                                        break search;
                                                }
                                                // With no valid focused section, the selection moves
                                                // by stepX, clamped between 0 and
                                                // levelForValue(playerStats[4]). The list is then
                                                // shifted so the chosen item is centred in its
                                                // parent.
                                                if(chosenTier == -1 || !isValidNode(tierNodes[chosenTier])) {
                                                        baseIndex = clamp(baseIndex += stepX, 0, levelForValue(playerStats[4]));
                                                        int item = tierNodes[baseIndex];
                                                        // Example: parent width 200, item width 40 and item
                                                        // offset 300 give an offset of -80. The list goes to
                                                        // x -220, so the item spans 80 to 120, centred at
                                                        // 100.
                                                        int offset = -(getNodeWidth(getParentId(item)) / 2) + getNodeWidth(item) / 2;
                                                        setTarget(anchorNode, -getNodeX(item) - offset, 0);
                                                        found = anchorNode;
                                                        break search;
                                                }
                                                // first and last bound the values of the focused
                                                // section. A step past either edge moves focus to
                                                // the neighbouring section.
                                                int first = valueForLevel(chosenTier) + 1;
                                                int last = first + getSlotCount(chosenTier) - 1;
                                                if(chosenLevel <= first && stepX < 0 || chosenLevel >= last && stepX > 0) {
                                                        if(stepX < 0 && chosenLevel == 1) {
                                                                found = id;
                                                                break search;
                                                        }
                                                        // Value 75 stops a rightward step, while reaching
                                                        // the unlocked count stops a step in either
                                                        // direction.
                                                        if(stepX > 0 && chosenLevel == 75 || chosenLevel == levelForValue(playerStats[4])) {
                                                                found = id;
                                                                break search;
                                                        }
                                                        // Sections run from 0 to 10, so there is no
                                                        // neighbour past either end.
                                                        if(chosenTier == 0 && stepX < 0 || chosenTier == 10 && stepX > 0) {
                                                                found = id;
                                                                break search;
                                                        }
                                                        int nextIndex = chosenTier + stepX;
                                                        int section = getNodeParam(tierNodes[nextIndex], 0);
                                                        // Section codes 100 to 109 map to sections 0 to 9. A
                                                        // section is selected only when it is unlocked and
                                                        // not already focused.
                                                        if(section >= 100 && section < 110 && section - 100 <= levelForValue(playerStats[4]) && chosenTier != section - 100) {
                                                                selectTier(section);
                                                        }
                                                        found = tierNodes[nextIndex];
                                                        break search;
                                                }
                                                if(stepX != 0) {
                                                        if(stepX < 0 && chosenLevel == 1) {
                                                                found = tierNodes[chosenTier];
                                                                break search;
                                                        }
                                                        if(stepX > 0 && (chosenLevel == 75 || chosenLevel == playerStats[4])) {
                                                                found = tierNodes[chosenTier];
                                                                break search;
                                                        }
                                                        if(hasScrollState(tierNodes[chosenTier])) {
                                                                // Inside a section, the focused item scrolls 35
                                                                // units against the step direction.
                                                                setTarget(tierNodes[chosenTier], getScrollPosX(tierNodes[chosenTier]) - stepX * 35, 0);
                                                        }
                                                        found = tierNodes[chosenTier];
                                                        break search;
                                                }
                                        }
                                        if(!active && (menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) == 16) {
                                                int dragId = carouselPanel;
                                                int dx = delta[0];
                                                int dragDy = delta[1];
                                                // Mode 2 moves only along x and mode 3 only along y,
                                                // each by one step opposite to the input direction.
                                                // Other modes search the drag container for a
                                                // target.
                                                switch(getNodeProp(dragId, 21)) {
                                                case 2:
                                                        if(dx > 0) {
                                                                // 32792 is 0x8018: slot 24 read as a whole number.
                                                                // alignNode below receives the same slot raw
                                                                // through index 24.
                                                                setTarget(dragId, getScrollPosX(dragId) - getNodeProp(dragId, 32792), getScrollPosY(dragId));
                                                                break;
                                                        }
                                                        if(dx < 0) {
                                                                setTarget(dragId, getScrollPosX(dragId) + getNodeProp(dragId, 32792), getScrollPosY(dragId));
                                                        }
                                                        break;
                                                case 3:
                                                        if(dragDy > 0) {
                                                                setTarget(dragId, getScrollPosX(dragId), getScrollPosY(dragId) - getNodeProp(dragId, 32792));
                                                                break;
                                                        }
                                                        if(dragDy < 0) {
                                                                setTarget(dragId, getScrollPosX(dragId), getScrollPosY(dragId) + getNodeProp(dragId, 32792));
                                                        }
                                                        break;
                                                default:
                                                        {
                                                                int container = getSnapIndex(dragId);
                                                                int target;
                                                                // The deltas are passed scaled by 256.
                                                                if((target = findNeighbor(container, dx << 8, dragDy << 8, false, 0)) != -1) {
                                                                        // only targets among the dragged node's children are aligned
                                                                        boolean isChild = false;
                                                                        int index = 0;
                                                                        int child = nodes[nodeIndex(dragId)].childCount > 0 ? nodes[nodeIndex(dragId)].childIds[0] : -1;
                                                                        while(index < nodes[nodeIndex(dragId)].childCount) {
                                                                                if(child == target) {
                                                                                        isChild = true;
                                                                                        break;
                                                                                }
                                                                                index++;
                                                                                child = nodes[nodeIndex(dragId)].childIds[index % nodes[nodeIndex(dragId)].childCount];
                                                                        }
                                                                        if(isChild) {
                                                                                alignNode(target, getNodeProp(dragId, 25), getNodeProp(dragId, 26), getNodeProp(dragId, 24));
                                                                        }
                                                                }
                                                                break;
                                                        }
                                                }
                                                // In state 16 the input is always consumed, whether
                                                // or not anything moved.
                                                found = id;
                                        } else {
                                                found = Integer.MIN_VALUE;
                                        }
                                } else {
                                        found = Integer.MIN_VALUE;
                                }
                        }
                        result = found;
                }
                return result;
        }
        
        private static int resolveScrollX(int id, int def) {
                int neighbor;
                // For axis 0, resolveMoveTarget gives Integer.MIN_VALUE for any id other than -1. So
                // def comes back unchanged unless id is -1.
                if((neighbor = resolveMoveTarget(id, 0, null)) != Integer.MIN_VALUE) {
                        def = neighbor;
                }
        
                return def;
        }
        
        private static int resolveScrollY(int id, int def) {
                int neighbor;
                // For axis 1, resolveMoveTarget gives Integer.MIN_VALUE for any id other than -1. So
                // def comes back unchanged unless id is -1.
                if((neighbor = resolveMoveTarget(id, 1, null)) != Integer.MIN_VALUE) {
                        def = neighbor;
                }
        
                return def;
        }
        
        // blends the two stored positions by the animation phase
        private static int getScrollPosX(int id) {
                SceneNode node;
                // A node without a scroll array sits at offset 0 instead of having one created.
                if((node = nodes[nodeIndex(id)]).scroll == null) {
                        return 0;
                }
                // weight is animPhase * 16, so animPhase 0 uses scroll[2] alone and animPhase 16
                // uses scroll[0] alone. The long keeps the products of large 8.8 positions from
                // overflowing int.
                long weight = ((long)animPhase << 8) / 16L;
                // The >> 16 drops both the 8-bit weight and the 8 fractional bits of the stored
                // position. Example: animPhase 8, scroll[0] 2560 and scroll[2] 5120 give
                // (2560*128 + 5120*128) >> 16 = 15.
                return (int)(node.scroll[0] * weight + node.scroll[2] * (256L - weight) >> 16);
        }
        
        private static int getScrollPosY(int id) {
                SceneNode node;
                if((node = nodes[nodeIndex(id)]).scroll == null) {
                        return 0;
                }
                long weight = ((long)animPhase << 8) / 16L;
                return (int)(node.scroll[1] * weight + node.scroll[3] * (256L - weight) >> 16);
        }
        
        private static int getScreenX(int nodeId) {
                return sumScreenX(nodeId, 0);
        }
        
        /**
         * Walks from the node up to the root, summing each node's x plus the parent's blended x
         * offset. The result is the absolute x that paintNode draws at. The root adds its x
         * only, and total is the starting amount.
         */
        private static int sumScreenX(int id, int total) {
                int parent;
                for(; id != -1; id = parent) {
                        SceneNode node = nodes[nodeIndex(id)];
                        int offset = 0;
                        if(node.parentId != -1) {
                                offset = resolveScrollX(node.id, getScrollPosX(node.parentId));
                        }
                        parent = node.parentId;
                        total = total + node.x + offset;
                }
        
                return total;
        }
        
        private static int getScreenY(int id) {
                return sumScreenY(id, 0);
        }
        
        /**
         * Walks from the node up to the root, summing each node's y plus the parent's blended y
         * offset. The result is the absolute y that paintNode draws at. The root adds its y
         * only.
         */
        private static int sumScreenY(int id, int total) {
                int parent;
                for(; id != -1; id = parent) {
                        SceneNode node = nodes[nodeIndex(id)];
                        int offset = 0;
                        if(node.parentId != -1) {
                                offset = resolveScrollY(node.id, getScrollPosY(node.parentId));
                        }
                        parent = node.parentId;
                        total = total + node.y + offset;
                }
        
                return total;
        }
        
        /**
         * Drops the node's arrays and label and marks it removed. childCount, flags and position
         * keep their values.
         */
        private static void releaseNode(SceneNode n) {
                if(n.childIds != null) {
                        n.childIds = null;
                }
        
                if(n.attrs != null) {
                        n.attrs = null;
                        n.attrCount = 0;
                }
        
                if(n.values != null) {
                        n.values = null;
                        n.valueCount = 0;
                }
        
                if(n.extraData != null) {
                        n.extraData = null;
                }
        
                if(n.scroll != null) {
                        n.scroll = null;
                }
        
                if(n.label != null) {
                        n.label = null;
                }
        
                n.free = true;
        }
        
        private static void setDefaultFocus(int id) {
                defaultFocusId = id;
                // Remembers the node that gets the focus in key mode (focusMode 1). It is selected
                // at once only in key mode, while no node or a node without flag 0x80 has the focus.
                if(focusMode == 1 && defaultFocusId != -1 && (focusId == -1 || (nodes[nodeIndex(focusId)].flags & 0x80) == 0)) {
                        setFocus(defaultFocusId);
                }
        }
        
        private static void initNodes() {
                for(int i = 0; i < 50; i++) {
                        releaseNode(nodes[i]);
                }
        
                freeSlotCount = 0;
                // Slots are pushed from 49 down to 0, leaving slot 0 on top of the free stack.
                // freeSlotCount is the stack size.
                for(int i = 49; i >= 0; i--) {
                        freeSlots[freeSlotCount] = i;
                        freeSlotCount++;
                }
        
                coinCount = 0;
                nodeCount = 0;
        
                for(int i = 0; i < 50; i++) {
                        bufferIds[i] = -1;
                }
        
                animPhase = 0;
                SceneNode root;
                (root = createNode(0, -1)).id = 0;
                root.y = 0;
                root.x = 0;
                root.width = screenWidth;
                root.height = screenHeight;
                setNodeFlag(0, 1024, true);
                setNodeName(0, "ROOT");
                defaultFocusId = -1;
                // The tree was just rebuilt, so this only drops the old focus.
                setFocus(-1);
                focusMode = 0;
                focusId = -1;
                setFocus(0);
                enterFocusMode(1);
                candidateCount = 0;
                defaultFocusId = -1;
                pendingCount = 0;
        }
        
        private static void setNodeName(int id, String name) {
                // StringBuffer.append turns a null name into the text "null".
                nodes[nodeIndex(id)].label = new StringBuffer().append("").append(name).toString();
        }
        
        private static String getNodeName(int id) {
                return nodes[nodeIndex(id)].label;
        }
        
        private static void setNodeAttr(int id, int index, int value) {
                // Appends index+1 zero entries whenever index is not yet covered, so afterwards
                // valueCount is above index. This relies on grow returning a larger array.
                if(nodes[nodeIndex(id)].valueCount <= index) {
                        for(int i = 0; i <= index; ++i) {
                                if(nodes[nodeIndex(id)].values == null || nodes[nodeIndex(id)].valueCount >= nodes[nodeIndex(id)].values.length) {
                                        nodes[nodeIndex(id)].values = grow(nodes[nodeIndex(id)].values);
                                }
        
                                nodes[nodeIndex(id)].values[nodes[nodeIndex(id)].valueCount] = 0;
                                ++nodes[nodeIndex(id)].valueCount;
                        }
                }
        
                nodes[nodeIndex(id)].values[index] = value;
        }
        
        private static int getNodeAttr(int id, int index) {
                // Unlike getNodeParam, there is no default, so index must already have been
                // set.
                return nodes[nodeIndex(id)].values[index];
        }
        
        private static void setNodeParam(int id, int index, int value) {
                if(nodes[nodeIndex(id)].attrCount <= index) {
                        for(int i = 0; i <= index; ++i) {
                                if(nodes[nodeIndex(id)].attrs == null || nodes[nodeIndex(id)].attrCount >= nodes[nodeIndex(id)].attrs.length) {
                                        nodes[nodeIndex(id)].attrs = grow(nodes[nodeIndex(id)].attrs);
                                }
        
                                nodes[nodeIndex(id)].attrs[nodes[nodeIndex(id)].attrCount] = 0;
                                ++nodes[nodeIndex(id)].attrCount;
                        }
                }
        
                nodes[nodeIndex(id)].attrs[index] = value;
        }
        
        private static int getNodeParam(int id, int index) {
                // Unset or out-of-range attributes read as 0.
                if(nodes[nodeIndex(id)].attrs != null && nodes[nodeIndex(id)].attrCount > index) {
                        return nodes[nodeIndex(id)].attrs[index];
                } else {
                        return 0;
                }
        }
        
        private static void paintNode(SceneNode node) {
                // Flag 1 gates painting of the node and its whole subtree. Flag 0x40 makes the
                // node draw itself, with pass 0 before its children and pass 1 after them.
                if((node.flags & 1) != 0) {
                        int savedX = clipX;
                        int savedY = clipY;
                        int savedWidth = clipWidth;
                        int savedHeight = clipHeight;
                        int x = sumScreenX(node.id, 0);
                        int y = sumScreenY(node.id, 0);
                        if((node.flags & 0x40) != 0) {
                                if(node.type != 0) {
                                        drawNode(node.id, 0, x, y, node.width, node.height);
                                } else {
                                        drawNodeContent(node.id, node.attrs, 0, x, y, node.width, node.height);
                                }
                        }
        
                        // intersect the node's area with the current clip
                        int clipLeft = clipX;
                        int clipTop = clipY;
                        int clipRight = clipLeft + clipWidth;
                        int clipBottom = clipTop + clipHeight;
                        int left = x;
                        int top = y;
                        // The +1 lets the clip reach one pixel past width and height.
                        int right = x + node.width + 1;
                        int bottom = y + node.height + 1;
                        if(x < clipLeft) {
                                left = clipLeft;
                        }
        
                        if(right > clipRight) {
                                right = clipRight;
                        }
        
                        if(y < clipTop) {
                                top = clipTop;
                        }
        
                        if(bottom > clipBottom) {
                                bottom = clipBottom;
                        }
        
                        setClipRect(left, top, right - left, bottom - top);
        
                        // Children are painted last to first, so child 0 ends up on top.
                        // getChildSlot's result indexes nodes directly.
                        for(int i = node.childCount - 1; i >= 0; --i) {
                                paintNode(nodes[getChildSlot(node, i)]);
                        }
        
                        // The clip is restored before pass 1, so that pass draws under the
                        // parent's clip rather than the node's.
                        setClipRect(savedX, savedY, savedWidth, savedHeight);
                        if((node.flags & 0x40) != 0) {
                                if(node.type != 0) {
                                        drawNode(node.id, 1, x, y, node.width, node.height);
                                } else {
                                        drawNodeContent(node.id, node.attrs, 1, x, y, node.width, node.height);
                                }
                        }
                }
        
        }
        
        // destroys at most one node whose timer has run out
        private static void fireTimers() {
                for(int i = 0; i < 50; i++) {
                        SceneNode node;
                        // lastTime -1 means no timer, and -2 fires on the next call whatever the
                        // interval.
                        if(!(node = nodes[i]).free && node.lastTime != -1 && (currentTime - node.lastTime >= node.interval || node.lastTime == -2)) {
                                removeNode(node.id, false);
                                return;
                        }
                }
        
        }
        
        private static void updateLayout(SceneNode node) {
                int index = 0;
                // Children are updated before the node itself. The index % childCount read only
                // keeps the last step in range.
                int child = nodes[nodeIndex(node.id)].childCount > 0 ? nodes[nodeIndex(node.id)].childIds[0] : -1;
                while(index < nodes[nodeIndex(node.id)].childCount) {
                        updateLayout(nodes[nodeIndex(child)]);
                        index++;
                        child = nodes[nodeIndex(node.id)].childIds[index % nodes[nodeIndex(node.id)].childCount];
                }
        
                if(node.scroll != null) {
                        // A node counts as moving when a delta is at least 128 in magnitude or its
                        // status is 3.
                        boolean movingX = (getDeltaX(node.id) < 0 ? -getDeltaX(node.id) : getDeltaX(node.id)) < 128 && getNodeStatus(node.id) != 3 ? false : true;
                        boolean movingY = (getDeltaY(node.id) < 0 ? -getDeltaY(node.id) : getDeltaY(node.id)) < 128 && getNodeStatus(node.id) != 3 ? false : true;
                        boolean moving = movingX || movingY;
                        boolean wasMoving = (node.flags2 & 1) != 0;
                        // Flag 8388608 is cleared once, on the update where the node stops. flags2
                        // bit 0 remembers whether it was moving.
                        if(!moving && wasMoving) {
                                dispatchNodeEvent(node.id, 8388608);
                        }
        
                        node.flags2 &= ~1;
                        if(moving) {
                                node.flags2 |= 1;
                        }
                }
        
        }
        
        private static void updateNode(SceneNode node) {
                // fireTimers may destroy this node, hence the removed check. It runs again after
                // the children.
                fireTimers();
                if(node.free) {
                        return;
                }
                int id = node.id;
                switch(nodes[nodeIndex(id)].type) {
                case 1:
                        refreshSliderValue(id);
                        break;
                case 3:
                        {
                                int flagIndex;
                                // Value 0 holds an index into playerStats, with -1 meaning unbound.
                                // The node is selected while that byte is nonzero.
                                if((flagIndex = getNodeAttr(id, 0)) != -1) {
                                        setSelected(id, playerStats[flagIndex] != 0);
                                }
                                break;
                        }
                default:
                        break;
                }
        
                for(int i = 0; i < node.childCount; ++i) {
                        updateNode(nodes[getChildSlot(node, i)]);
                }
        
                fireTimers();
        }
        
        private static void computeBounds(int id) {
                // Bounds cover direct children only, in the parent's local coordinates. With no
                // children they stay at these extremes.
                boundsMinX = Integer.MAX_VALUE;
                boundsMinY = Integer.MAX_VALUE;
                boundsMaxX = Integer.MIN_VALUE;
                boundsMaxY = Integer.MIN_VALUE;
                SceneNode parent = nodes[nodeIndex(id)];
        
                for(int i = 0; i < parent.childCount; ++i) {
                        SceneNode child = nodes[nodeIndex(parent.childIds[i])];
                        if(boundsMinX > child.x) {
                                boundsMinX = child.x;
                        }
        
                        if(boundsMinY > child.y) {
                                boundsMinY = child.y;
                        }
        
                        if(boundsMaxX < child.x + child.width) {
                                boundsMaxX = child.x + child.width;
                        }
        
                        if(boundsMaxY < child.y + child.height) {
                                boundsMaxY = child.y + child.height;
                        }
                }
        
        }
        
        private static void paintAll() {
                paintNode(nodes[0]);
        }
        
        private static int addNode(int nodeKind, int parentId, int x, int y, int w, int h, boolean visible) {
                SceneNode node;
                (node = createNode(nodeKind, parentId)).x = x;
                node.y = y;
                node.width = w;
                node.height = h;
                if(visible) {
                        node.flags |= 0x40;
                }
        
                return node.id;
        }
        
        private static int addLabeledNode(int nodeKind, int parentId, String title, int x, int y, int w, int h) {
                int nodeId;
                setNodeName(nodeId = addNode(nodeKind, parentId, x, y, w, h, true), title);
                addNodeFlags(nodeId, 128);
                addNodeFlags(nodeId, 2048);
                addNodeFlags(nodeId, 4096);
                return nodeId;
        }
        
        private static boolean isNodeInactive(int nodeId) {
                int status;
                // Only statuses 4 (being removed) and 5 (disabled) count.
                if((status = getNodeStatus(nodeId)) != 5 && status != 4) {
                        return false;
                }
        
                return true;
        }
        
        private static void setScrollLimits(int nodeId, int minX, int minY, int maxX, int maxY) {
                SceneNode node;
                initProperties(node = nodes[nodeIndex(nodeId)]);
                // Slots 8 and 9 hold the x limits, and slots 10 and 11 the y limits. clampOffsetY
                // reads 10 and 11.
                node.scroll[8] = maxX;
                node.scroll[10] = maxY;
                node.scroll[9] = minX;
                node.scroll[11] = minY;
        }
        
        private static boolean isValidNode(int nodeId) {
                if(nodeIndex(nodeId) != -1) {
                        return true;
                }
        
                return false;
        }
        
        private static int getMode() {
                return focusMode;
        }
        
        // bit 0x8000 in the index marks a value stored in 8.8 fixed point
        private static void setNodeProp(int nodeId, int index, int value) {
                // Example: setNodeProp(n, 0x8018, 3) stores 768 in slot 24. getNodeProp(n, 0x8018)
                // reads 3 back, and getNodeProp(n, 24) reads 768. Values needing more than 23 bits
                // lose their high bits in the shift.
                if((index & 0x8000) != 0) {
                        index &= ~0x8000;
                        value <<= 8;
                }
        
                // initProperties runs before every access so that the scroll array exists, unlike
                // getScrollPosX and getScrollPosY, which return 0 when it is null.
                initProperties(nodes[nodeIndex(nodeId)]);
                nodes[nodeIndex(nodeId)].scroll[index] = value;
        }
        
        private static int getNodeProp(int nodeId, int index) {
                initProperties(nodes[nodeIndex(nodeId)]);
                // The shift floors, so a raw -300 reads back as -2 through a flagged index.
                if((index & 0x8000) != 0) {
                        return nodes[nodeIndex(nodeId)].scroll[index & ~0x8000] >> 8;
                } else {
                        return nodes[nodeIndex(nodeId)].scroll[index];
                }
        }
        
        /**
         * Returns the 8.8 amount to add to target to bring it between scroll slot 11 (lower
         * limit) and slot 10 (upper limit). It returns 0 when target is already inside or the node
         * has no scroll array. If both limits are crossed, the upper one wins.
         */
        private static int clampOffsetY(SceneNode node, int target) {
                int correction = 0;
                if(node.scroll != null) {
                        int min = node.scroll[11];
                        int max = node.scroll[10];
                        // The limits are whole units while target is 8.8. The sentinel tests are
                        // needed because shifting Integer.MIN_VALUE left by 8 wraps to 0, and
                        // shifting Integer.MAX_VALUE wraps to -256. Example: with min 0 and max
                        // 100, a target of -512 gives 512, and a target of 26000 gives 25600 -
                        // 26000 = -400.
                        if(target < min << 8 && min != Integer.MIN_VALUE) {
                                correction = (min << 8) - target;
                        }
        
                        if(target > max << 8 && max != Integer.MAX_VALUE) {
                                correction = (max << 8) - target;
                        }
                }
        
                return correction;
        }
        




    private static int frameCounter2;


    private static byte[] flagBytes;



    private static int ammo;

    private static int cursorX5;


    private static int bonus;


    private static int focusMode;
    private static int defaultFocusId;

    // Distance (8.8 fixed point) that brings x back inside the node's horizontal bounds, or 0.
    private static int clampOffsetX(SceneNode sprite, int x) {
        int res = 0;

        if (sprite.scroll != null) {
            int lowerBound = sprite.scroll[9];
            int upperBound = sprite.scroll[8];

            // Integer.MIN_VALUE in scroll[9] and Integer.MAX_VALUE in scroll[8] mean no bound.
            // Example: a left bound of 10 px with x 0x800 gives +0x200, two pixels right. When x
            // is past both bounds, the right bound wins.
            if (x < (lowerBound << 8) && (lowerBound != Integer.MIN_VALUE)) {
                res = (lowerBound << 8) - x;
            }

            if (x > (upperBound << 8) && (upperBound != Integer.MAX_VALUE)) {
                res = (upperBound << 8) - x;
            }
        }

        return res;
    }

    /**
     * Moves the node at once, in whole pixels clamped to its bounds; Integer.MIN_VALUE leaves that
     * axis alone. Setting the previous position equal to the current one zeroes its velocity, and
     * any pending target on that axis is dropped.
     */
    private static void setPosition(int spriteId, int x, int y) {
        SceneNode motionNode = nodes[nodeIndex(spriteId)];

        if (x != Integer.MIN_VALUE) {
            if (x < motionNode.scroll[9]) {
                x = motionNode.scroll[9];
            }
            if (x > motionNode.scroll[8]) {
                x = motionNode.scroll[8];
            }

            motionNode.scroll[2] = motionNode.scroll[0] = (x << 8);
            motionNode.scroll[28] = Integer.MIN_VALUE;
        }

        if (y != Integer.MIN_VALUE) {
            if (y < motionNode.scroll[11]) {
                y = motionNode.scroll[11];
            }
            if (y > motionNode.scroll[10]) {
                y = motionNode.scroll[10];
            }

            motionNode.scroll[3] = motionNode.scroll[1] = (y << 8);
            motionNode.scroll[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Sets a pixel target, clamped to bounds, that updateSprite springs towards with the snap
     * stiffness; Integer.MIN_VALUE leaves that axis unchanged.
     */
    private static void setTarget(int spriteId, int x, int y) {
        SceneNode motionNode = nodes[nodeIndex(spriteId)];

        if (x != Integer.MIN_VALUE) {
            if (x < motionNode.scroll[9]) {
                x = motionNode.scroll[9];
            }
            if (x > motionNode.scroll[8]) {
                x = motionNode.scroll[8];
            }

            motionNode.scroll[28] = (x << 8);
        }

        if (y != Integer.MIN_VALUE) {
            if (y < motionNode.scroll[11]) {
                y = motionNode.scroll[11];
            }
            if (y > motionNode.scroll[10]) {
                y = motionNode.scroll[10];
            }

            motionNode.scroll[29] = (y << 8);
        }
    }

    /**
     * Mode 1 gives the snapped child's id, modes 2 and 3 the cell index (frame 64 with unit 0x2000
     * gives 2), and any other mode gives 0.
     */
    private static int getSnapIndex(int spriteId) {
        SceneNode motionNode = nodes[nodeIndex(spriteId)];

        int frame = motionNode.scroll[27];

        switch (motionNode.scroll[21]) {
            case 1:
                return frame;

            case 2:
            case 3:
                return (frame << 8) / motionNode.scroll[24];

        }

        return 0;
    }

    // Steps the spring physics of a scrolling node in 8.8 fixed point: pulls it towards its
    // anchor, back inside its bounds and onto snap positions, applies friction, then steps its children.
    private static void updateSprite(SceneNode sprite) {
        if (sprite.scroll != null) {
            int x = sprite.scroll[0];
            int y = sprite.scroll[1];
            int targetX = sprite.scroll[6];
            int targetY = sprite.scroll[7];
            int startX = sprite.scroll[4];
            int startY = sprite.scroll[5];
            int snapLeft = sprite.scroll[9];
            int snapRight = sprite.scroll[8];
            int snapTop = sprite.scroll[11];
            int snapBottom = sprite.scroll[10];
            int prevPosX = sprite.scroll[2];
            int prevPosY = sprite.scroll[3];
            int pendingTargetX = sprite.scroll[28];
            int pendingTargetY = sprite.scroll[29];
            int anchorStiffX = sprite.scroll[12];
            int anchorStiffY = sprite.scroll[13];
            int boundsStiffX = sprite.scroll[14];
            int boundsStiffY = sprite.scroll[15];
            int frictionBaseX = sprite.scroll[16];
            int frictionBaseY = sprite.scroll[17];
            int frictionScale = sprite.scroll[18];
            int snapStiffX = sprite.scroll[22];
            int snapStiffY = sprite.scroll[23];
            int frame = sprite.scroll[27];
            int offsetXL = sprite.scroll[30] << 8;
            int offsetYT = sprite.scroll[31] << 8;
            // Flag 0x200 enables the vertical bounds spring and 0x100 the horizontal one.
            boolean boundsSpringY = (sprite.flags & 0x200) != 0;
            boolean boundsSpringX = (sprite.flags & 0x100) != 0;
            int tickStartX = x;
            int tickStartY = y;
            int dAX = targetX - startX;
            int dAY = targetY - startY;
            int dXClamp = clampOffsetX(sprite, x);
            int dYClamp = clampOffsetY(sprite, y);
            if (!boundsSpringY) dYClamp = 0;
            if (!boundsSpringX) dXClamp = 0;
            int velX = x - prevPosX;
            int velY = y - prevPosY;
            long boundsForceY = boundsStiffY * dYClamp;
            long boundsForceX = boundsStiffX * dXClamp;
            long anchorForceX = anchorStiffX * dAX;
            long anchorForceY = anchorStiffY * dAY;

            int mode = sprite.scroll[21];
            int snapGapX = 0;
            int snapGapY = 0;

            if (mode != 0) {
                int src;
                int tar;

                int anchorY = sprite.scroll[26];
                int anchorX = sprite.scroll[25];
                // Speed left after one more tick of friction. With the next lines this gives the
                // stopping distance v²/2a. Example: speed 0x800 (8 px/tick) and friction 0x100
                // give slowedVelX 0x700 and a distance of 6272, about 24.5 px. These divisions run
                // whenever mode is nonzero, so scroll[16] and scroll[17] must then be nonzero.
                long slowedVelX = velX - (long) (velX != 0 ? (velX < 0 ? -1 : 1) : 0) * frictionBaseX;
                long slowedVelY = velY - (long) (velY != 0 ? (velY < 0 ? -1 : 1) : 0) * frictionBaseY;
                // Distance still travelled while friction brings the node to rest
                long stopDistX = (velX != 0 ? (velX < 0 ? -1 : 1) : 0) * (slowedVelX * slowedVelX / frictionBaseX) >> 1;
                long stopDistY = (velY != 0 ? (velY < 0 ? -1 : 1) : 0) * (slowedVelY * slowedVelY / frictionBaseY) >> 1;

                int probeShiftX = 0;
                int probeShiftY = 0;

                // Shifts the probe by scroll[32] pixels (scroll[33] vertically) towards scroll[30];
                // when x is exactly there, it is not shifted.
                if (x - offsetXL > 0) probeShiftX = -sprite.scroll[32] << 8;
                if (x - offsetXL < 0) probeShiftX = sprite.scroll[32] << 8;

                if (y - offsetYT > 0) probeShiftY = -sprite.scroll[33] << 8;
                if (y - offsetYT < 0) probeShiftY = sprite.scroll[33] << 8;

                switch (mode) {
                    case 1: {
                        // snap onto child nodes
                        int projX = (anchorX << 8) - (int) stopDistX;
                        int projY = (anchorY << 8) - (int) stopDistY;
                        int anchor = sprite.scroll[24];
                        src = findClosestChild(sprite.id, (probeShiftX + projX) >> 8, (probeShiftY + projY) >> 8, anchor);
                        tar = findClosestChild(sprite.id, (probeShiftX >> 8) + anchorX, (probeShiftY >> 8) + anchorY, anchor);

                        if (src != -1 && tar != -1 && src == tar) {
                            SceneNode target = nodes[nodeIndex(src)];

                            if (frame != tar) {
                                setEventArg(0, src);
                                sprite.scroll[27] = src;

                                dispatchNodeEvent(sprite.id, 65536);

                                frame = tar;
                            }

                            if (sprite.mode == 0 || sprite.mode == 1) {
                                int nodeX = target.x + (x >> 8);
                                int nodeY = target.y + (y >> 8);
                                // Anchor bits pick the child's aligned point: 1 horizontal centre,
                                // 8 right edge, 2 vertical centre, 0x20 bottom. With none of them
                                // set it is the top-left corner.
                                if ((anchor & 1) != 0) {
                                    nodeX += target.width >> 1;
                                }
                                if ((anchor & 8) != 0) {
                                    nodeX += target.width;
                                }
                                if ((anchor & 2) != 0) {
                                    nodeY += target.height >> 1;
                                }
                                if ((anchor & 0x20) != 0) {
                                    nodeY += target.height;
                                }
                                // Pull that moves the aligned point onto the anchor, applied only
                                // while the node's mode is 0 or 1.
                                snapGapX = (anchorX - nodeX) << 8;
                                snapGapY = (anchorY - nodeY) << 8;
                            }
                        }

                        break;
                    }
                    case 2:
                    case 3: {
                        // snap onto a grid of the given unit
                        int unit = sprite.scroll[24];
                        if (mode == 2) {
                            src = roundToMultiple(probeShiftX + x + (int) stopDistX, unit);
                            tar = roundToMultiple(probeShiftX + x, unit);

                            if ((src >> 8) < snapLeft) {
                                src = (snapLeft << 8);
                            }
                            if ((tar >> 8) < snapLeft) {
                                tar = (snapLeft << 8);
                            }

                            if ((src >> 8) > snapRight) {
                                src = (snapRight << 8);
                            }
                            if ((tar >> 8) > snapRight) {
                                tar = (snapRight << 8);
                            }

                            // Frame is the snapped position rounded to a pixel, and slot 0 gets
                            // the cell index rounded to nearest. Example: src 0x4000 with unit
                            // 0x2000 gives frame 64 and index 2.
                            if (frame != ((src + 0x80) >> 8)) {
                                setEventArg(0, (src + unit / 2) / unit);

                                dispatchNodeEvent(sprite.id, 65536);

                                frame = (src + 0x80) >> 8;
                            }

                            if (src == tar && (sprite.mode == 0 || sprite.mode == 1)) {
                                snapGapX = src - x;
                            }
                        }
                        if (mode == 3) {
                            src = roundToMultiple(probeShiftY + y + (int) stopDistY, unit);
                            tar = roundToMultiple(probeShiftY + y, unit);

                            if ((src >> 8) < snapTop) {
                                src = (snapTop << 8);
                            }
                            if ((tar >> 8) < snapTop) {
                                tar = (snapTop << 8);
                            }

                            if ((src >> 8) > snapBottom) {
                                src = (snapBottom << 8);
                            }
                            if ((tar >> 8) > snapBottom) {
                                tar = (snapBottom << 8);
                            }

                            if (frame != (src >> 8)) {
                                // Unlike mode 2, the index here is truncated, not rounded.
                                setEventArg(0, (src / unit));

                                dispatchNodeEvent(sprite.id, 65536);

                                frame = (src >> 8);
                            }

                            if (src == tar && (sprite.mode == 0 || sprite.mode == 1)) {
                                snapGapY = src - y;
                            }
                        }

                        break;
                    }
                }
            }

            int targetGapX = 0;
            int targetGapY = 0;

            // Pending target from setTarget. It is dropped once the node is 0 to 255 units short
            // of it. A node past the target gives a shifted value of -1 or less, so the target is
            // kept.
            if (pendingTargetX != Integer.MIN_VALUE) {
                targetGapX = pendingTargetX - x;
                if (targetGapX >> 8 == 0) {
                    sprite.scroll[28] = Integer.MIN_VALUE;
                }
            }
            if (pendingTargetY != Integer.MIN_VALUE) {
                targetGapY = pendingTargetY - y;
                if (targetGapY >> 8 == 0) {
                    sprite.scroll[29] = Integer.MIN_VALUE;
                }
            }

            // An explicit target overrides the snap pull on that axis.
            if (targetGapX != 0) {
                snapGapX = 0;
            }
            if (targetGapY != 0) {
                snapGapY = 0;
            }

            long snapForceX = snapStiffX * snapGapX;
            long snapForceY = snapStiffY * snapGapY;

            long targetForceX = snapStiffX * targetGapX;
            long targetForceY = snapStiffY * targetGapY;

            // Stiffness is a factor in 1/256. Example: 64 with a 16 px (0x1000) displacement gives
            // 0x400, which is 4 px/tick² of acceleration.
            int accelX = (int) ((boundsForceX + anchorForceX + snapForceX + targetForceX) >> 8);
            int accelY = (int) ((boundsForceY + anchorForceY + snapForceY + targetForceY) >> 8);
            // Acceleration is capped at 35 times scroll[19] and scroll[20], and the same caps later
            // bound the velocity.
            int accelCapFactor = 35;
            int maxDX = accelCapFactor * sprite.scroll[19];
            int maxDY = accelCapFactor * sprite.scroll[20];
            accelX = accelX < -maxDX ? -maxDX : accelX > maxDX ? maxDX : accelX;
            accelY = accelY < -maxDY ? -maxDY : accelY > maxDY ? maxDY : accelY;
            int nextVX = velX + accelX;
            int nextVY = velY + accelY;

            int frictionMagX = frictionBaseX;
            int frictionMagY = frictionBaseY;

            // Friction is multiplied by scroll[18] while the node is out of bounds or its anchor
            // spring is stretched.
            if (dXClamp != 0 || dAX != 0) {
                frictionMagX = frictionBaseX * frictionScale;
            }
            if (dYClamp != 0 || dAY != 0) {
                frictionMagY = frictionBaseY * frictionScale;
            }

            // friction, never reversing the direction of motion
            int frictionX = frictionMagX * -(nextVX == 0 ? 0 : (nextVX < 0 ? -1 : 1));
            int frictionY = frictionMagY * -(nextVY == 0 ? 0 : (nextVY < 0 ? -1 : 1));

            if ((frictionX < 0 ? -frictionX : frictionX) > (nextVX < 0 ? -nextVX : nextVX)) {
                frictionX = -nextVX;
            }
            if ((frictionY < 0 ? -frictionY : frictionY) > (nextVY < 0 ? -nextVY : nextVY)) {
                frictionY = -nextVY;
            }

            nextVX = nextVX + frictionX;
            nextVY = nextVY + frictionY;

            // Scale the step down where it would overshoot the springs' balance point
            int balanceDistY = (int) ((targetForceY + snapForceY + boundsForceY + anchorForceY)
                    / ((dYClamp != 0 ? boundsStiffY : 0) + anchorStiffY + (snapGapY != 0 ? snapStiffY : 0) + (targetGapY != 0 ? snapStiffY : 0)));

            // balanceDistY is the distance to where the forces balance: total force over total stiffness.
            // If this tick's step heads that way but is longer, acceleration and velocity are scaled by
            // distance over step and halved. The divisor always includes scroll[13], so that must
            // be nonzero when no other vertical spring is active.
            int stepEstY = nextVY + (accelY >> 1);
            int stepLenY = stepEstY < 0 ? -stepEstY : stepEstY;
            int balanceLenY = balanceDistY < 0 ? -balanceDistY : balanceDistY;
            if (accelY != 0
                    && (stepEstY == 0 ? 0 : (stepEstY < 0 ? -1 : 1)) == (balanceDistY == 0 ? 0 : (balanceDistY < 0 ? -1 : 1))
                    && balanceLenY < stepLenY
                    && stepLenY > 0) {
                accelY = (int) (((long) (int) ((long) balanceLenY * accelY >> 8) << 8) / stepLenY) >> 1;
                nextVY = (int) (((long) (int) ((long) balanceLenY * nextVY >> 8) << 8) / stepLenY) >> 1;
            }

            // Same as the vertical axis. scroll[12] must be nonzero when no other horizontal spring
            // is active.
            int balanceDistX = (int) ((targetForceX + snapForceX + boundsForceX + anchorForceX)
                    / ((dXClamp != 0 ? boundsStiffX : 0) + anchorStiffX + (snapGapX != 0 ? snapStiffX : 0) + (targetGapX != 0 ? snapStiffX : 0)));

            int stepEstX = nextVX + (accelX >> 1);
            int stepLenX = stepEstX < 0 ? -stepEstX : stepEstX;
            int balanceLenX = balanceDistX < 0 ? -balanceDistX : balanceDistX;
            if (accelX != 0
                    && (stepEstX == 0 ? 0 : (stepEstX < 0 ? -1 : 1)) == (balanceDistX == 0 ? 0 : (balanceDistX < 0 ? -1 : 1))
                    && balanceLenX < stepLenX
                    && stepLenX > 0) {
                accelX = (int) (((long) (int) ((long) balanceLenX * accelX >> 8) << 8) / stepLenX) >> 1;
                nextVX = (int) (((long) (int) ((long) balanceLenX * nextVX >> 8) << 8) / stepLenX) >> 1;
            }

            nextVX = nextVX < -maxDX ? -maxDX : nextVX > maxDX ? maxDX : nextVX;
            nextVY = nextVY < -maxDY ? -maxDY : nextVY > maxDY ? maxDY : nextVY;

            // Position advances by the new velocity plus half the acceleration. The step is kept
            // in scroll[34] and scroll[35] for getDeltaX and getDeltaY.
            int stepX = nextVX + (accelX >> 1);
            int stepY = nextVY + (accelY >> 1);

            sprite.scroll[34] = stepX;
            sprite.scroll[35] = stepY;

            x = x + stepX;
            y = y + stepY;

            // previous position
            sprite.scroll[2] = tickStartX;
            // This way the next tick's velocity, x minus the previous x, equals this step.
            sprite.scroll[3] = tickStartY;
            sprite.scroll[6] = targetX;
            sprite.scroll[7] = targetY;

            sprite.scroll[0] = x;
            sprite.scroll[1] = y;

            sprite.scroll[27] = frame;
        }

        // Children are stepped even when this node has no scroll array.
        for (int i = 0; i < sprite.childCount; i++) {
            int childId = sprite.childIds[i];
            SceneNode child = nodes[nodeIndex(childId)];

            updateSprite(child);
        }
    }

    /**
     * Last step taken by updateSprite, in 8.8 units per tick.
     */
    private static int getDeltaX(int spriteId) {
        SceneNode motionNode = nodes[nodeIndex(spriteId)];

        return motionNode.scroll[34];
    }

    private static int getDeltaY(int spriteId) {
        SceneNode motionNode = nodes[nodeIndex(spriteId)];

        return motionNode.scroll[35];
    }

    /**
     * Runs only when focusMode is not already 1. Selects defaultFocusId, or node 0 when defaultFocusId is -1.
     */
    private static void enterFocusMode(int state) {
        if (1 != focusMode) {
            int old = focusMode;

            focusMode = 1;

            if (defaultFocusId != -1) {
                setFocus(defaultFocusId);
            } else {
                setFocus(0);
            }

            if (old == 1) {
                setFocus(-1);
            }
        }
    }

    /**
     * Slot 0 receives the snapped child or cell index from updateSprite.
     */
    private static void setEventArg(int slot, int value) {
        nodeEventArgs[slot] = value;
    }

    /**
     * True when the node has physics state, which is what updateSprite needs to step it.
     */
    private static boolean hasScrollState(int spriteId) {
        SceneNode motionNode = nodes[nodeIndex(spriteId)];

        if (motionNode.scroll != null)
            return true;

        return false;
    }

    private static int getEventArg(int slot) {
        return nodeEventArgs[slot];
    }
	private static int loadStep;
	private static int loadCount;
	private static byte[] layerData;
	private static byte[] objectData;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapDepth;
	private static Font fontDefault;
	private static int[] cursorPos;
	private static int[] layoutValues;
	private static ByteArrayOutputStream byteOut;
	private static ByteArrayInputStream byteIn;
	private static DataInputStream inputStream;
	private static int[] depthStack;
	private static int bossHealth;
	private static boolean uiReady;
	private static int scoreSlot;
	private static String[] scoreNames;
	private static int scrollStart;
	private static int scrollDuration;
	private static int scrollStartTime;
	private static int scrollDistance;
	private static int scrollVelocity;
	private static int scrollTimeAccum;
	private static int selectedItem;
	private static int confirmedItem;
	private static int rowHeight;
	private static int currentRow;
	private static int[] channelHeaderInts;
	private static boolean altActionUsed;
	private static int anchorNode;
	private static int baseIndex;

	private static void dispatchNodeEvent(int nodeId, int event) {
		if (!uiReady) {
			return;
		}
		if (nodeId == -1) {
			return;
		}
		SceneNode node = nodes[nodeIndex(nodeId)];
		// Events the node does not listen to bubble up to its parent
		if ((event & node.mask) == 0) {
			dispatchNodeEvent(node.parentId, event);
			return;
		}
		// Remember when each event bit last fired
		int bits = event;
		// Only the low 24 event bits get a timestamp. Higher bits such as 4194304 still dispatch,
		// but their time is not recorded.
		for (int bit = 0; bit < 24; bit++) {
			if ((bits & 1) == 1) {
				node.eventTimes[bit] = currentTime;
			}
			bits >>= 1;
		}
		if (event == 128) {
			node.scroll[30] = getScrollPosX(nodeId);
		}
		if (event == 4096) {
			node.scroll[31] = getScrollPosY(nodeId);
		}
		if ((event == 4 || event == 16) && (node.flags & 0x800) != 0) {
			scrollIntoView(node.linkedNode);
		}
		if (event == 131072) {
			// Drop queued actions aimed at this node
			for (int i = 0; i < candidateCount; i++) {
				if (candidates[i].nodeId == nodeId) {
					candidateCount--;
					for (int j = i; j < candidateCount; j++) {
						candidates[j].key = candidates[j + 1].key;
						candidates[j].nodeId = candidates[j + 1].nodeId;
						candidates[j].action = candidates[j + 1].action;
						candidates[j].time = candidates[j + 1].time;
					}
					i--;
				}
			}
		}
		if (node.type != 0) {
			switch (nodes[nodeIndex(nodeId)].type) {
				case 1:
					{
						int status = getNodeStatus(nodeId);
						if (event == 4194304) {
							int settingIndex = getNodeAttr(nodeId, 0);
							byte value = (byte) getSliderValue(nodeId);
							// A negative index means the toggle is not bound to a setting. Setting
							// 2 also drives setting 0 and setVolume before the value is saved.
							if (settingIndex >= 0) {
								playerStats[settingIndex] = value;
								if (settingIndex == 2) {
									if (playerStats[2] == 0) {
										playerStats[0] = 0;
									} else {
										playerStats[0] = 1;
										loadSounds();
									}
									setVolume(playerStats[2]);
								}
								saveOptions();
							}
						}
						// For 65536 the view is refreshed unless status is 3. For any other event
						// it is refreshed only on 256 or 8192.
						if (event == 65536 ? status != 3 : event == 256 || event == 8192) {
							refreshSliderValue(nodeId);
						}
						if (event == 2097152) {
							int dx = getEventArg(0);
							int dy = getEventArg(1);
							boolean vertical = getNodeAttr(nodeId, 4) != 0;
							boolean increase = false;
							boolean decrease = false;
							// Vertical sliders react only to mostly-vertical drags, where upward
							// (dy < 0) increases. Horizontal sliders react only to
							// mostly-horizontal drags, where rightward increases. Equal dx and dy
							// change nothing.
							if (vertical) {
								if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
									if (dy < 0) {
										increase = true;
									}
									if (dy > 0) {
										decrease = true;
									}
								}
							} else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
								if (dx > 0) {
									increase = true;
								}
								if (dx < 0) {
									decrease = true;
								}
							}
							int step = getNodeAttr(nodeId, 5);
							if (increase) {
								scrollNode(nodeId, getSliderValue(nodeId) + step);
							}
							if (decrease) {
								scrollNode(nodeId, getSliderValue(nodeId) - step);
							}
						}
						break;
					}
				case 3:
					{
						if (event == 64) {
							setSelected(nodeId, !isSelected(nodeId));
						}
						break;
					}
				default:
					break;
			}
		}
		int[] params = node.attrs;
		if (event == 64) {
			actionPending = getInputMode() == 1;
		}
		int command = getNodeParam(nodeId, 0);
		// For toggle events setVolume runs here for every node kind, in addition to the setting
		// handling above.
		if (event == 4194304) {
			setVolume(getSliderValue(nodeId));
			return;
		}
		if (event == 64) {
			int key = params[0];
			if (key == 11 && listContainer > -1) {
				setTarget(listContainer, getNodeX(listContainer), screenHeight);
			} else if (key == 12 && listContainer > -1) {
				setTarget(listContainer, getNodeX(listContainer), -screenHeight);
			} else if (key == 14 && menuContainer > -1) {
				setTarget(menuContainer, getNodeX(menuContainer), screenHeight);
			} else if (key == 15 && menuContainer > -1) {
				setTarget(menuContainer, getNodeX(menuContainer), -screenHeight);
			} else {
				if (key == 7 || key == 8) {
					if (key == 7 && messageHead != messageTail && messages[messageHead].state > 0 && leftButton != -1 && getInputMode() == 1) {
						onMessageButton(16640, leftButton);
					}
					if (dialogOpen) {
						if (key == 7) {
							activateItem(14, 1);
						} else if (key == 8) {
							activateItem(15, 1);
						}
					} else if ((!active || !inGame && active) && key == 8) {
						// The top screen id, or 0 when the stack is disabled or empty.
						if (!inGame && active && (menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) == 2) {
							popState();
						}
						goBack();
					}
				}
				if (key != 10) {
					if (key != 6 && key != 5) {
						if (key == 16640 || key == 16896) {
							onMessageButton(key, nodeId);
							return;
						}
						if (active) {
							int phase = currentState();
							if (key != 7 && key != 8 || !inGame && active) {
								switch (phase) {
									case 0:
										if (!inGame && active) {
											break;
										}
										onItemTouched(nodeId, key);
										break;
									default:
										break;
								}
							} else {
								// Once simplified, this returns whenever a queued message has a state
								// above 0 and that state is not 2.
								if (messageHead != messageTail && messages[messageHead].state > 0 && (messageHead == messageTail || messages[messageHead].state <= 0 || messages[messageHead].state != 2)) {
									return;
								}
								if (messageHead != messageTail && messages[messageHead].state > 0 && (leftButton != -1 || rightButton != -1) && getInputMode() == 1) {
									int action = 16640;
									// Key 7 with only a secondary target switches to the alternate
									// action 16896 and records that it was used.
									if (key == 7 && leftButton == -1 && rightButton != -1) {
										action = 16896;
										altActionUsed = true;
									}
									onMessageButton(action, leftButton);
									return;
								}
								if (phase != 12 || getInputMode() != 1) {
									handleKey(key == 7);
									return;
								}
							}
						}
					} else {
						if (key == 5) {
							int minimumHold = params[3];
							// Key 5 fires only after the hold has lasted at least params[3] + 75.
							if (mainPageTime < minimumHold + 75) {
								return;
							}
						}
						if (!dialogOpen) {
							if (getNodeStatus(nodeId) != 1 && getNodeStatus(nodeId) != 2) {
								return;
							}
							int nodeCommand = getNodeParam(nodeId, 1);
							if (isInputLocked() && handlePageKey(44, menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0)) {
								return;
							}
							activateItem(nodeCommand, 1);
							return;
						}
					}
					return;
				}
				if (getInputMode() == 1 && (getNodeStatus(nodeId) == 1 || getNodeStatus(nodeId) == 2)) {
					applyNodeMask(nodeId, 4194304, true);
					int value = 0;
					// The value is 64 when setting 2 is off and 0 when it is on.
					if (playerStats[2] == 0) {
						value = 64;
					}
					scrollNode(nodeId, value);
				}
			}
		} else {
			if (event == 1) {
				setNavMode(1);
				return;
			}
			if (event == 65536) {
				int target = nodeId;
				if (!active) {
					if ((menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) == 16) {
						target = getEventArg(0);
						int index = getNodeParam(target, 0) - 1000;
						// Items 1000 to 1021 map to carouselIndex 0 to 21 and to screens 103 to 124.
						if (index >= 0 && index <= 21) {
							carouselIndex = index;
							setMessageState(3);
							resetTransition();
							queueMessage(7, 103 + carouselIndex, -1, -1);
						}
					}
					if ((menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) == 11) {
						target = getEventArg(0);
					}
				}
				if (active) {
					switch (currentState()) {
						case 0:
							if (!inGame && active) {
								break;
							}
							syncLevelFromStatus(target);
							break;
						default:
							break;
					}
				}
				return;
			}
			if (event != 4) {
				if (event == 16) {
					if (command == 16640) {
						return;
					}
				} else if (event == 8388608 && active && currentState() == 0 && !actionPending && nodeId == anchorNode && isValidNode(anchorNode)) {
					// Pick the item child closest to the horizontal screen centre
					int closest = 0;
					int bestDistance = 9999999;
					int index = 0;
					// Children are walked through a modulo index. The final step wraps to the
					// first child without being examined. If no child is an item (byte 100 to
					// 109), closest stays 0 and the range check below rejects it.
					int child = nodes[nodeIndex(anchorNode)].childCount > 0 ? nodes[nodeIndex(anchorNode)].childIds[0] : -1;
					while (index < nodes[nodeIndex(anchorNode)].childCount) {
						int itemIndex;
						if (abs((screenWidth >> 1) - getScreenX(child)) < bestDistance && (itemIndex = getNodeParam(child, 0) - 100) >= 0 && itemIndex < 10) {
							bestDistance = abs((screenWidth >> 1) - getScreenX(child));
							closest = child;
						}
						int[] children = nodes[nodeIndex(anchorNode)].childIds;
						index++;
						child = children[index % nodes[nodeIndex(anchorNode)].childCount];
					}
					int itemIndex = getNodeParam(closest, 0) - 100;
					if (itemIndex >= 0 && itemIndex < 10) {
						if (chosenTier != 1) {
							deselectTier();
						}
						baseIndex = itemIndex;
					}
					return;
				}
			}
		}
	}

	private static boolean processKey(int key, boolean pressed) {
		int previousFocus = focusId;
		// focusMode is read before the press event is dispatched, so the gate below uses the phase
		// in effect when the key arrived. Action 0, however, checks the live value.
		int phase = focusMode;
		beginInput(1);
		nodeEventArgs[0] = key;
		dispatchNodeEvent(focusId, pressed ? 1 : 2);
		int result = 0;
		if (phase == 1 || matchesKey(key, 42)) {
			int outcome = 0;
			if (pressed) {
				boolean handled = false;
				int round = 0;
				int fired;
				// Each round fires the round-th candidate that matches this key, is valid and
				// whose time has passed. The loop ends on the first round that finds none. Every
				// fired candidate overwrites outcome, so the last one decides between 2 (not
				// grouped, flag 0x400 clear) and 3 (grouped).
				do {
					int target = -1;
					int matchIndex = 0;
					for (int i = 0; i < candidateCount; i++) {
						if (matchesKey(key, candidates[i].key) && isValidNode(candidates[i].nodeId) && currentTime > candidates[i].time) {
							if (matchIndex == round) {
								int candidateNode = candidates[i].nodeId;
								int action = candidates[i].action;
								if (!isNodeInactive(candidateNode)) {
									switch (action) {
										case 0:
											if (focusMode == 1) {
												setFocus(candidateNode);
											}
											break;
										case 1:
											{
												nodeEventArgs[2] = getNodeWidth(candidateNode) >> 1;
												nodeEventArgs[3] = getNodeHeight(candidateNode) >> 1;
												dispatchNodeEvent(candidateNode, 64);
												break;
											}
										default:
											break;
									}
								}
								target = candidates[i].nodeId;
							}
							matchIndex++;
						}
					}
					fired = target;
					if (target != -1) {
						handled = true;
						if (isValidNode(fired) && (nodes[nodeIndex(fired)].flags & 0x400) == 0) {
							outcome = 2;
						} else {
							outcome = 3;
						}
					}
					round++;
				} while (fired != -1);
				// Direction keys move focus only when no candidate claimed the key. A move between
				// two grouped nodes reports 3, any other move reports 1.
				if (!handled) {
					boolean moved = false;
					int before = focusId;
					if (matchesKey(key, 131074)) {
						moveFocus(0, 1);
						moved = true;
					} else if (matchesKey(key, 131072)) {
						moveFocus(0, -1);
						moved = true;
					} else if (matchesKey(key, 131076)) {
						moveFocus(-1, 0);
						moved = true;
					} else if (matchesKey(key, 131078)) {
						moveFocus(1, 0);
						moved = true;
					} else if (matchesKey(key, 196616)) {
						dispatchNodeEvent(focusId, 64);
					}
					if (moved && before != focusId) {
						boolean wasGrouped = (nodes[nodeIndex(before)].flags & 0x400) != 0;
						boolean isGrouped = (nodes[nodeIndex(focusId)].flags & 0x400) != 0;
						if (wasGrouped && isGrouped) {
							outcome = 3;
						} else {
							outcome = 1;
						}
					}
				}
			}
			result = outcome;
		}
		boolean previousGrouped = false;
		if (previousFocus != -1 && isValidNode(previousFocus)) {
			previousGrouped = (nodes[nodeIndex(previousFocus)].flags & 0x400) != 0;
		}
		endInput();
		// True for a focus move (1). Otherwise true only when the result is not 3 and the
		// previously focused node was not grouped.
		return result != 3 && !previousGrouped || result == 1;
	}

	private static void clampToView(int nodeId, int reserved) {
		computeBounds(nodeId);
		int height = getNodeHeight(nodeId);
		int width = getNodeWidth(nodeId);
		int top = -boundsMinY;
		int bottom = height - boundsMaxY;
		int left = -boundsMinX;
		int right = width - boundsMaxX;
		// Each limit is clamped to one side of zero: right and bottom never exceed 0, and left and
		// top never drop below 0.
		setScrollLimits(nodeId, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
	}

	/**
	 * This bounds the node so any child centre can be brought to the node's centre. For width 200
	 * with child centres from 40 to 300, left is 60 and right is -200.
	 */
	private static void fitChildren(int nodeId) {
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int index = 0;
		int child = nodes[nodeIndex(nodeId)].childCount > 0 ? nodes[nodeIndex(nodeId)].childIds[0] : -1;
		while (index < nodes[nodeIndex(nodeId)].childCount) {
			int centerX = getNodeX(child) + (getNodeWidth(child) >> 1);
			int centerY = getNodeY(child) + (getNodeHeight(child) >> 1);
			if (centerX < minX) {
				minX = centerX;
			}
			if (centerX > maxX) {
				maxX = centerX;
			}
			if (centerY < minY) {
				minY = centerY;
			}
			if (centerY > maxY) {
				maxY = centerY;
			}
			int[] children = nodes[nodeIndex(nodeId)].childIds;
			index++;
			child = children[index % nodes[nodeIndex(nodeId)].childCount];
		}
		int halfWidth = getNodeWidth(nodeId) >> 1;
		int halfHeight = getNodeHeight(nodeId) >> 1;
		int top = halfHeight - minY;
		int bottom = halfHeight - maxY;
		int left = halfWidth - minX;
		int right = halfWidth - maxX;
		setScrollLimits(nodeId, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
		setNodeProp(nodeId, 21, 1);
		setNodeProp(nodeId, 24, 3);
		setNodeProp(nodeId, 25, getNodeWidth(nodeId) >> 1);
		setNodeProp(nodeId, 26, getNodeHeight(nodeId) >> 1);
	}

	// Moves the node's parent so the node lands on (x, y) with the given Graphics-style anchor
	private static void alignNode(int nodeId, int x, int y, int anchor) {
		SceneNode node = nodes[nodeIndex(nodeId)];
		int localX = resolveScrollX(nodeId, getScrollPosX(node.parentId));
		int localY = resolveScrollY(nodeId, getScrollPosY(node.parentId));
		int left = node.x + localX;
		int top = node.y + localY;
		int width = getNodeWidth(nodeId);
		int height = getNodeHeight(nodeId);
		if ((anchor & 0xd) == 1) {
			left += width >> 1;
		}
		if ((anchor & 0xd) == 8) {
			left += width;
		}
		if ((anchor & 0x32) == 2) {
			top += height >> 1;
		}
		if ((anchor & 0x32) == 32) {
			top += height;
		}
		setTarget(node.parentId, localX + (x - left), localY + (y - top));
	}

	/**
	 * The record holds 50 ints, then 20 UTF strings, in the same order saveScores writes them. A
	 * read failure is ignored and still returns true with whatever values were read.
	 */
	private static boolean loadScores(int slot) {
		if (highScores == null) {
			highScores = new int[50];
			scoreNames = new String[20];
		}
		scoreSlot = slot;
		byte[] data;
		if ((data = loadRecord(new StringBuffer().append("420").append(scoreSlot).toString())) != null) {
			try {
				byteIn = new ByteArrayInputStream(data);
				inputStream = new DataInputStream(byteIn);
				for (int i = 0; i < highScores.length; i++) {
					highScores[i] = inputStream.readInt();
				}
				for (int i = 0; i < scoreNames.length; i++) {
					scoreNames[i] = inputStream.readUTF();
				}
				byteIn = null;
				inputStream = null;
			} catch (Exception e) {}
			return true;
		}
		resetScores(slot);
		return false;
	}

	private static boolean saveScores() {
		if (scoreSlot < 0) {
			return false;
		}
		boolean saved = false;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteOut);
			for (int i = 0; i < highScores.length; i++) {
				dataOutputStream.writeInt(highScores[i]);
			}
			for (int i = 0; i < scoreNames.length; i++) {
				dataOutputStream.writeUTF(scoreNames[i]);
			}
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			dataOutputStream = null;
			saved = saveRecord(new StringBuffer().append("420").append(scoreSlot).toString(), data);
		} catch (Exception e) {}
		return saved;
	}

	private static void resetAllScores() {
		// resetScores changes scoreSlot, so it is restored afterwards.
		int savedSlot = scoreSlot;
		for (int i = 0; i < 1; i++) {
			resetScores(0);
		}
		scoreSlot = savedSlot;
	}

	/**
	 * Layout: ints 0-9 are scores (10000 down to 1000), 10-19 ranks 1-10, 30-39 times in seconds,
	 * and 20-29 and 40-49 zero. Names 0-9 are names and 10-19 are empty. The defaults are saved
	 * straight away, overwriting the slot's record.
	 */
	private static void resetScores(int slot) {
		if (highScores == null) {
			highScores = new int[50];
			scoreNames = new String[20];
		}
		scoreSlot = slot;
		for (int i = 0; i < 10; i++) {
			highScores[i + 10] = i + 1;
			highScores[i] = 10000 - i * 1000;
			highScores[i + 20] = 0;
			scoreNames[i] = "Ace";
			highScores[i + 40] = 0;
			highScores[i + 30] = (int) (getTimeMillis() / 1000L);
			scoreNames[i + 10] = "";
		}
		saveScores();
	}

	private static void releaseScores() {
		if (highScores != null) {
			for (int i = 0; i < 20; i++) {
				scoreNames[i] = null;
			}
			highScores = null;
			scoreNames = null;
		}
	}

	private static String formatScores(int slot) {
		if (scoreSlot != slot) {
			loadScores(slot);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			buffer.append('\u0014');
			buffer.append(highScores[i + 10]);
			buffer.append(' ');
			buffer.append(scoreNames[i]);
			buffer.append('\u0015');
			buffer.append(highScores[i]);
		}
		return buffer.toString();
	}

	private static boolean isScrollAnimating() {
		if (scrollStartTime + scrollDuration > currentTime) {
			return true;
		}
		return false;
	}

	/**
	 * Starting a timed scroll cancels any fling.
	 */
	private static void startScroll(int duration, int distance) {
		scrollStart = scrollPos;
		scrollStartTime = currentTime;
		scrollDistance = distance;
		scrollDuration = duration;
		scrollVelocity = 0;
	}

	/**
	 * Velocities add up across calls. A zero distance makes the resting position the one the fling
	 * reaches.
	 */
	private static void flingScroll(int velocity) {
		scrollVelocity += velocity;
		scrollDistance = 0;
	}

	/**
	 * scrollPos is fixed point with 10 fractional bits, while lineEndOffsets are in pixels, hence the
	 * << 10. The position is kept between 0 and the last row's offset.
	 */
	private static void clampScroll() {
		if (scrollPos < 0) {
			scrollPos = 0;
			return;
		}
		if (lineCount > 0 && scrollPos > lineEndOffsets[lineCount - 1] << 10) {
			scrollPos = lineEndOffsets[lineCount - 1] << 10;
		}
	}

	private static void updateScroll() {
		if (layoutString == null) {
			return;
		}
		// The scroll eases in and out around the midpoint. With duration 400 (half 200): elapsed
		// 100 gives position 50 (1/8 of the distance), elapsed 200 gives 200 (half), and elapsed
		// 300 gives 350 (7/8).
		if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
			// Ease in and out around the middle of the scroll duration
			int elapsed = currentTime - scrollStartTime;
			int fromMiddle = elapsed - (scrollDuration >> 1);
			int distanceFromMiddle = fromMiddle < 0 ? -fromMiddle : fromMiddle;
			int remaining = (scrollDuration >> 1) - distanceFromMiddle;
			int eased = remaining * remaining / (scrollDuration >> 1);
			int progress = (scrollDuration >> 1) - eased;
			if (fromMiddle < 0) {
				progress = -progress;
			}
			int position = progress + (scrollDuration >> 1);
			scrollPos = scrollStart + position * scrollDistance / scrollDuration;
			return;
		}
		if (scrollVelocity != 0) {
			scrollTimeAccum += frameDelta;
			// Apply friction in 10 ms steps
			while (scrollTimeAccum > 10) {
				scrollPos += scrollVelocity;
				scrollStart = scrollPos;
				scrollVelocity = scrollVelocity * 920 >> 10;
				if (scrollVelocity > -10 && scrollVelocity < 10) {
					scrollVelocity = 0;
				}
				clampScroll();
				scrollTimeAccum -= 10;
			}
		} else {
			scrollPos = scrollStart + scrollDistance;
		}
		clampScroll();
		// This reads lineEndOffsets[i + 1], so lineEndOffsets needs lineCount + 1 entries. If no row
		// matches, currentRow keeps its previous value.
		for (int i = 0; i < lineCount; i++) {
			if (lineEndOffsets[i] <= scrollPos >> 10 && lineEndOffsets[i + 1] > scrollPos >> 10) {
				currentRow = i;
				return;
			}
		}
	}

	private static void selectItem(int item, boolean confirm) {
		// confirmedItem changes only on confirm. selectedItem always follows.
		if (confirm) {
			confirmedItem = item;
		}
		selectedItem = item;
	}
    private static int[] valueTable;
    private static int subState;
    private static int[] auxTable;
    private static int menuIndex;
    private static int menuOffset;
    private static int menuCount;
    private static String layoutString;
    // Text runs: either a negative style code, or six entries (start, length, x, y, width, height)
    private static short[] textRuns;
    // Icons: four entries each (id, x, y, height)
    private static short[] textIcons;
    private static int textRunsUsed;
    private static int textIconsUsed;
    private static int scrollLineCount;
    private static int textHeight;
    private static int layoutStyle;
    private static int savedStyle;
    private static int activeIndex;
    private static int linesPerPage;
    private static int pageCount;
    private static int lastScrollLine;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int initialBoxX;
    private static int initialBoxY;
    private static int initialBoxWidth;
    private static int initialBoxHeight;
    private static int initialCursorRow;
    private static int initialCursorCol;
    private static int maxLineWidth;
    private static int boxFont;
    private static int currentLine;
    private static boolean layoutReady;
    private static int[] levelTable;
    private static int[] itemTable;
    private static int extraValue;
    private static int countValue;
    private static int[] easyScores;
    private static int baseValue;
    private static boolean showExtras;
    private int canvasState;

    private static void layoutText(int style, int font, String text, int width, int height, boolean saveArgs, boolean centered)
    {
        currentLine = 0;
        lineCount = 0;
        scrollPos = 0;
        startScroll(0, 0);
        int lastYield = (int)getTimeMillis();
        // paintText draws nothing while this is false. The loop below can pause for repaints, and
        // this keeps a half-built table from being drawn.
        layoutReady = false;
        if (saveArgs)
        {
            savedStyle = style;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        layoutStyle = style;
        layoutString = text;
        viewHeight = height;
        textRunsUsed = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;
        activeIndex = -1;
        int runIndex = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int maxLineHeight = 0;
        int align = centered ? 2 : 0;
        lineEndOffsets[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int iconIndex = 0;
        int floatLeft = 0;
        int floatRight = width;
        int floatBottom = -1;
        int vAlignIconStart = 0;
        int hAlignIconStart = 0;
        int wordWidth = 0;
        int vAlignRunStart = 0;
        boolean alignChanged = false;
        int hAlignRunStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int textLen = text.length();
        while (pos < textLen)
        {
            // give the screen a chance to repaint during long layouts
            if (!active || !inGame && active)
            {
                // Pauses for a repaint at most every 250 ms, unless active and inGame are both
                // set. busy stays true until the layout ends.
                if ((int)(getTimeMillis() - lastYield) > 250)
                {
                    busy = true;
                    waitForPaint();
                    lastYield = (int)getTimeMillis();
                }
            }
            char ch = text.charAt(pos);
            pos++;
            boolean isBreak = false;
            boolean hardBreak = false;
            switch (ch)
            {
            case '\n':
                if (lineY < floatBottom - maxLineHeight)
                {
                    lineY = floatBottom - maxLineHeight;
                }
                floatBottom = -1;
                isBreak = true;
                hardBreak = true;
                break;

            case '\u0013':
            case '\u0019':
            case '\u001b':
            case '\u001c':
                {
                    // control code followed by a decimal number and ':'
                    int codeStart = pos - 1;
                    int code = 0;
                    // The text must hold a ':' after the digits, or charAt throws. Digits
                    // accumulate in decimal, so "12:" gives code 12 and leaves pos just after the
                    // ':'.
                    for (; text.charAt(pos) != ':'; pos++)
                    {
                        code = code * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c')
                    {
                        if (ch == '\u001b')
                        {
                            // Colour codes are stored as -(code + 16384), so code 2 becomes
                            // -16386. Font codes are stored as -(code + 1), so code 0 becomes -1.
                            // paintText takes -v - 1 and treats results from 16383 up as colours.
                            textRuns[runIndex++] = (short)(-(code + 1 + 16383));
                            break;
                        }
                        textRuns[runIndex++] = (short)(-(code + 1));
                        font = fontStyleForCode(code);
                        spaceWidth = measureText(font, " ");
                        lineHeight = getFontHeight(font);
                        if (cursorX == segmentStart)
                        {
                            maxLineHeight = lineHeight;
                        }
                        break;
                    }
                    int iconSize = getIconSize(style, code);
                    // The size comes packed as width in the high 16 bits and height in the low 16.
                    // For example, 0x00200010 is 32 wide and 16 high.
                    int iconW = iconSize >> 16 & 0xFFFF;
                    int iconH = iconSize & 0xFFFF;
                    if (ch == '\u0019')
                    {
                        // inline icon
                        itemX = cursorX;
                        // An inline icon that overflows rewinds to its control code and breaks the
                        // line, so the code is read again on the next line. An icon wider than the
                        // whole width is placed anyway, which guarantees progress.
                        if ((cursorX += iconW) > rightEdge && width >= iconW)
                        {
                            pos = codeStart;
                            isBreak = true;
                            cursorX -= iconW;
                            break;
                        }
                        textIcons[iconIndex++] = (short)code;
                        textIcons[iconIndex++] = (short)itemX;
                        textIcons[iconIndex++] = (short)lineY;
                        textIcons[iconIndex++] = (short)iconH;
                        if (maxLineHeight < iconH)
                        {
                            maxLineHeight = iconH;
                        }
                        segmentEnd = cursorX;
                        if (pos == textLen)
                        {
                            isBreak = true;
                        }
                        break;
                    }
                    // A floating icon can only start a line. Anywhere else, the line is closed and
                    // the code is re-read from codeStart at the start of the next line.
                    if (cursorX == 0)
                    {
                        // floating icon at the start of a line
                        switch (align)
                        {
                        case 0: // '\0'
                            itemX = 0;
                            floatLeft = iconW;
                            cursorX = iconW;
                            break;

                        case 1: // '\001'
                            {
                                int leftX = width - iconW;
                                itemX = leftX;
                                floatRight = leftX;
                                rightEdge = leftX;
                                break;
                            }

                        case 2: // '\002'
                            itemX = (width - iconW) / 2;
                            maxLineHeight = iconH;
                            isBreak = true;
                            hardBreak = true;
                            // A centred float takes a block of whole lines. With lineHeight 12 and
                            // iconH 30, extra line entries go at lineY+12 and lineY+24.
                            for (int lineOffset = lineHeight; lineOffset < iconH; lineOffset += lineHeight)
                            {
                                lineEndOffsets[lineIndex] = (short)(lineY + lineOffset);
                                lineIndex++;
                            }
                            break;

                        default:
                            break;
                        }
                        segmentStart = cursorX;
                        // Text wraps beside the float until lineY passes this bottom, which sits 2
                        // pixels below the icon.
                        floatBottom = lineY + iconH + 2;
                        textIcons[iconIndex++] = (short)code;
                        textIcons[iconIndex++] = (short)itemX;
                        textIcons[iconIndex++] = (short)lineY;
                        textIcons[iconIndex++] = (short)iconH;
                        vAlignIconStart = iconIndex;
                        hAlignIconStart = iconIndex;
                        break;
                    }
                    isBreak = true;
                    hardBreak = true;
                    pos = codeStart;
                    break;
                }

            case '\u0014':
            case '\u0015':
            case '\u0016':
                alignChanged = true;
                nextAlign = ch - 20;
                if (centered && align == 1 && nextAlign == 0 && cursorX > segmentStart)
                {
                    isBreak = true;
                }
                if (align == 2 && nextAlign != 2 && cursorX > segmentStart)
                {
                    isBreak = true;
                }
                break;

            case ' ':
                if (cursorX > segmentStart)
                {
                    cursorX += spaceWidth;
                }
                // Runs of spaces collapse to one. A space at the start of a segment adds no width.
                for (; pos < textLen && text.charAt(pos) == ' '; pos++) { }
                break;

            default:
                {
                    pos--;
                    int runStart = pos;
                    int endIndex = -1;
                    int spaceLeft = rightEdge - cursorX;
                    boolean breakAfterRun = false;
                    int fullLineWidth = floatRight - floatLeft;
                    for (; pos <= textLen; pos++)
                    {
                        int c = pos == textLen ? -1 : (int)text.charAt(pos);
                        // These characters end a word: space, newline, tab, codes 19 to 28, and
                        // end of text (-1). A space does not end the run, so one run takes as many
                        // words as fit on the line.
                        if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1)
                        {
                            int runWidth = measureText(font, text.substring(runStart, pos));
                            if (runWidth > spaceLeft)
                            {
                                // Backs up to the last word end that fitted. breakAfterRun forces a
                                // line break after this run when the overflowing part would fit on
                                // a fresh line.
                                if (endIndex >= 0)
                                {
                                    pos = endIndex;
                                    if (c == 32 && runWidth - wordWidth < fullLineWidth)
                                    {
                                        breakAfterRun = true;
                                    }
                                    break;
                                }
                                // Nothing fits here yet, but the word fits a full-width line, so
                                // break and retry the word at the line start.
                                if (spaceLeft < fullLineWidth && runWidth < fullLineWidth)
                                {
                                    pos = runStart;
                                    isBreak = true;
                                    break;
                                }
                                // word wider than the line: split it where it stops fitting
                                pos = runStart + 1;
                                int fitWidth;
                                int lastFitWidth = fitWidth = measureText(font, text.substring(runStart, pos));
                                for (; fitWidth < spaceLeft; fitWidth = measureText(font, text.substring(runStart, pos)))
                                {
                                    pos++;
                                    lastFitWidth = fitWidth;
                                }
                                wordWidth = lastFitWidth;
                                // If not even one character fits, break when a fresh line would
                                // hold it. Otherwise force one character so the loop always
                                // advances.
                                if (runStart == --pos)
                                {
                                    if (fitWidth < fullLineWidth)
                                    {
                                        isBreak = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = measureText(font, text.substring(runStart, pos));
                                }
                                break;
                            }
                            endIndex = pos;
                            wordWidth = runWidth;
                            // A delimiter other than a space ends the run. Trailing spaces are
                            // dropped from the measured width.
                            if (c != 32)
                            {
                                for (; text.charAt(pos - 1) == ' '; pos--) { }
                                wordWidth = pos > runStart ? measureText(font, text.substring(runStart, pos)) : 0;
                                break;
                            }
                        }
                    }
                    if (!isBreak)
                    {
                        itemX = cursorX;
                        segmentEnd = cursorX += wordWidth;
                        // Each run takes six slots. Start and length are stored as shorts, so text
                        // positions must stay below 32768 to stay apart from the negative codes.
                        textRuns[runIndex++] = (short)runStart;
                        textRuns[runIndex++] = (short)(pos - runStart);
                        textRuns[runIndex++] = (short)itemX;
                        textRuns[runIndex++] = (short)lineY;
                        textRuns[runIndex++] = (short)wordWidth;
                        textRuns[runIndex++] = (short)lineHeight;
                        if (breakAfterRun)
                        {
                            isBreak = true;
                        }
                        if (maxLineHeight < lineHeight)
                        {
                            maxLineHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            // The end of the text always closes the last line.
            if (pos == textLen)
            {
                isBreak = true;
            }
            if (alignChanged || isBreak)
            {
                // shift the finished segment horizontally for right or centered alignment
                if (maxLineWidth < cursorX)
                {
                    maxLineWidth = cursorX;
                }
                if (align != 0)
                {
                    int alignOfs = rightEdge - segmentEnd;
                    if (align == 2)
                    {
                        // A centred offset rounds up: a gap of 7 shifts by 4.
                        alignOfs = (alignOfs + 1) / 2;
                    }
                    // Negative entries take one slot and are skipped. Only runs added since the
                    // last alignment pass are shifted.
                    while (hAlignRunStart < runIndex)
                    {
                        if (textRuns[hAlignRunStart] >= 0)
                        {
                            textRuns[hAlignRunStart + 2] += alignOfs;
                            hAlignRunStart += 6;
                        } else
                        {
                            hAlignRunStart++;
                        }
                    }
                    for (; hAlignIconStart < iconIndex; hAlignIconStart += 4)
                    {
                        textIcons[hAlignIconStart + 1] += alignOfs;
                    }
                    // After a right-aligned segment, the right edge moves to just left of it, so
                    // later text on the line stays clear of it.
                    if (align == 1)
                    {
                        maxLineWidth = rightEdge;
                        cursorX = segmentStart;
                        rightEdge = segmentStart + alignOfs;
                    } else
                    if (nextAlign == 1)
                    {
                        cursorX = segmentEnd;
                    } else
                    {
                        cursorX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                } else
                {
                    hAlignRunStart = runIndex;
                    hAlignIconStart = iconIndex;
                }
                segmentStart = cursorX;
                alignChanged = false;
                align = nextAlign;
            }
            if (isBreak)
            {
                // center the finished line's runs and icons vertically, then start a new line
                while (vAlignRunStart < runIndex)
                {
                    if (textRuns[vAlignRunStart] >= 0)
                    {
                        // Runs are centred in the line. A 12-high run in a 20-high line moves down
                        // by 4.
                        textRuns[vAlignRunStart + 3] += (maxLineHeight - textRuns[vAlignRunStart + 5]) / 2;
                        vAlignRunStart += 6;
                    } else
                    {
                        vAlignRunStart++;
                    }
                }
                for (; vAlignIconStart < iconIndex; vAlignIconStart += 4)
                {
                    textIcons[vAlignIconStart + 2] += (maxLineHeight - textIcons[vAlignIconStart + 3]) / 2;
                }
                lineY += maxLineHeight;
                maxLineHeight = lineHeight;
                // Once past the float's bottom, the margins reset to full width. Until then, lines
                // start right of a left float and stop before a right float.
                if (lineY > floatBottom)
                {
                    cursorX = 0;
                    rightEdge = width;
                    floatLeft = 0;
                    floatRight = width;
                } else
                {
                    cursorX = floatLeft;
                    rightEdge = floatRight;
                }
                segmentStart = cursorX;
                segmentEnd = cursorX;
                lineEndOffsets[lineIndex] = (short)lineY;
                lineIndex++;
            }
        }

        // Pads the line table so the text height covers a float that reaches below the last line.
        while (lineY <= floatBottom)
        {
            lineY += lineHeight;
            lineEndOffsets[lineIndex] = (short)lineY;
            lineIndex++;
        }
        textHeight = lineY;
        textRunsUsed = runIndex;
        textIconsUsed = iconIndex;
        lineCount = lineIndex;
        // find the first line from which the rest of the text fits into the view
        while (lineIndex > 1)
        {
            lineIndex--;
            if (lineEndOffsets[lineCount - 1] - lineEndOffsets[lineIndex - 1] > height)
            {
                lineIndex++;
                break;
            }
        }
        scrollLineCount = lineIndex;
        layoutReady = true;
        busy = false;
    }

    private static void paintText(int font, int x, int y, int scroll)
    {
        if (!layoutReady)
        {
            return;
        }
        int savedColor = graphics.getColor();
        int baseFont = font;
        int runPos = 0;
        int winLeft = clipX;
        int winTop = clipY;
        int winWidth = clipWidth;
        int winHeight = clipHeight;
        int winRight = winLeft + winWidth;
        int winBottom = winTop + winHeight;
        int top = y - 1;
        int right = 0 + screenWidth;
        // The clip is a band starting 1 pixel above y and shrunk by twice the text's offset inside
        // the box. With boxHeight 100 and offset 10, it is 82 high. Clip and colour are restored
        // at the end.
        int bottom = top + boxHeight - (textOriginY - boxY << 1) + 2;
        int left = winLeft < 0 ? 0 : winLeft;
        int clipTop = top > winTop ? top : winTop;
        setClipRect(left, clipTop, (right < winRight ? right : winRight) - left, (bottom < winBottom ? bottom : winBottom) - clipTop);
        int scrollTop = scroll;
        // With an active line set, drawing stops at that line's Y. Otherwise it stops just past
        // the view.
        int limit = activeIndex >= 0 ? lineEndOffsets[activeIndex] : viewHeight + 1;
        int overflow;
        // Scrolling is clamped to the overflow. With textHeight 200 and viewHeight 80, a scroll of
        // 150 becomes 120.
        if ((overflow = textHeight - viewHeight) > 0 && scroll > overflow)
        {
            scrollTop = overflow;
        }
        while (runPos < textRunsUsed)
        {
            if (textRuns[runPos] < 0)
            {
                int code;
                if ((code = -textRuns[runPos] - 1) < 16383)
                {
                    // Font code 0 goes back to the font passed in. Colour code 0 goes back to the
                    // colour in use on entry.
                    font = code == 0 ? baseFont : fontStyleForCode(code);
                } else
                {
                    code -= 16383;
                    int col;
                    if (code == 0)
                    {
                        col = savedColor;
                    } else
                    {
                        switch (code)
                        {
                        case 1: // '\001'
                            col = 0xffffff;
                            break;

                        case 2: // '\002'
                            col = 0xf9b7ea;
                            break;

                        case 3: // '\003'
                            col = 0xf852ce;
                            break;

                        default:
                            col = 0;
                            break;
                        }
                    }
                    graphics.setColor(col);
                }
                runPos++;
                continue;
            }
            int runY;
            if ((runY = textRuns[runPos + 3] - scrollTop) >= limit)
            {
                break;
            }
            // Runs above the view are skipped. Runs are stored top to bottom, so the first run
            // below the view ends the loop.
            if (runY > -textRuns[runPos + 5] && runY <= viewHeight)
            {
                int drawY = runY + y;
                int drawX = x + textRuns[runPos + 2];
                short start = textRuns[runPos];
                drawStyledText(font, layoutString.substring(start, start + textRuns[runPos + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else
            if (runY >= 0)
            {
                break;
            }
            runPos += 6;
        }
        int iconY;
        for (int iconPos = 0; iconPos < textIconsUsed && (iconY = textIcons[iconPos + 2] - scrollTop) < limit; iconPos += 4)
        {
            if (iconY >= -textIcons[iconPos + 3] && iconY < viewHeight)
            {
                int iconDrawX = x + textIcons[iconPos + 1];
                short iconCode = textIcons[iconPos];
                int iconDrawY = iconY + y;
                if (messageType == 1)
                {
                    int digitOffset = (getFontHeight(3) - getFontHeight(5)) / 2;
                    switch (iconCode)
                    {
                    case 1: // '\001'
                        setClipRect(0, 0, screenWidth, screenHeight);
                        iconDrawY -= 33;
                        drawFrame(891, iconDrawX, iconDrawY, 17, 0);
                        if (pulseStep >= 6)
                        {
                            iconDrawY += 28;
                            drawFrame(textBoxParams[4], iconDrawX, iconDrawY, 3, 0);
                            // One-shot flag: clearing it makes the highlight animation start only
                            // once.
                            if (pulseRestarted)
                            {
                                pulseRestarted = false;
                                spawnParticles(61, iconDrawX, iconDrawY, getFrameWidth(textBoxParams[4]) << 1, getFrameHeight(textBoxParams[4]) << 1, 400, 1000, true);
                            }
                        }
                        break;

                    case 3: // '\003'
                        if (pulseStep >= 1)
                        {
                            // pulseProgress is fixed point with 16384 as one. Progress 8192 on a
                            // value of 300 shows 150. A step shows once pulseStep reaches it,
                            // grows while pulseStep equals it, and shows in full after that.
                            drawStyledText(5, formatScore((pulseStep == 1 ? pulseProgress : 16384) * takings >> 14), iconDrawX, iconDrawY + digitOffset, Graphics.TOP | Graphics.LEFT);
                        }
                        break;

                    case 4: // '\004'
                        if (pulseStep >= 2)
                        {
                            drawStyledText(5, formatScore((pulseStep == 2 ? pulseProgress : 16384) * tips >> 14), iconDrawX, iconDrawY + digitOffset, Graphics.TOP | Graphics.LEFT);
                        }
                        break;

                    case 5: // '\005'
                        drawHealthBar(iconDrawY);
                        break;

                    case 6: // '\006'
                        if (pulseStep >= 3)
                        {
                            drawStyledText(5, formatScore(takings + tips), iconDrawX, iconDrawY + digitOffset, Graphics.TOP | Graphics.LEFT);
                        }
                        break;

                    case 8: // '\b'
                        drawFrame(1421, iconDrawX, iconDrawY, 20, 0);
                        break;

                    case 9: // '\t'
                        if (pulseStep >= 4)
                        {
                            drawStyledText(3, new StringBuffer().append("").append(countValue).toString(), iconDrawX, iconDrawY, Graphics.TOP | Graphics.LEFT);
                        }
                        break;

                    case 10: // '\n'
                        drawFrame(1422, iconDrawX, iconDrawY, 20, 0);
                        break;

                    case 11: // '\013'
                        if (pulseStep >= 5)
                        {
                            int progress = pulseStep == 5 ? pulseProgress : 16384;
                            drawStyledText(3, new StringBuffer().append("").append(progress * extraValue >> 14).toString(), iconDrawX, iconDrawY, Graphics.TOP | Graphics.LEFT);
                        }
                        break;

                    case 19: // '\023'
                        if (!challengeMode && pulseStep >= 6)
                        {
                            drawInfoPanel(pulseStep == 6 ? pulseProgress : 16384, iconDrawX, iconDrawY);
                        }
                        break;

                    default:
                        break;
                    }
                } else
                if (messageType == 2)
                {
                    int scoreTotal = takings + tips;
                    switch (iconCode)
                    {
                    case 1: // '\001'
                        drawStyledText(5, formatScore(scoreTotal), iconDrawX, iconDrawY, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case 2: // '\002'
                        drawStyledText(5, formatScore(max(0, scoreTotal - baseValue)), iconDrawX, iconDrawY, Graphics.HCENTER | Graphics.TOP);
                        break;

                    default:
                        break;
                    }
                } else
                if (messageType == 3 && iconCode >= 1 && iconCode <= 21)
                {
                    int achievementFrame;
                    drawFrame(achievementFrame = getAchievementIcon(iconCode - 1), iconDrawX, iconDrawY, 20, 0);
                    if (pulseRestarted)
                    {
                        pulseRestarted = false;
                        spawnParticles(61, iconDrawX + getFrameWidth(achievementFrame) / 2, iconDrawY + getFrameHeight(achievementFrame) / 2, getFrameWidth(achievementFrame), getFrameHeight(achievementFrame), 400, 1000, true);
                        getFrameHeight(achievementFrame);
                        spawnParticleStream(62, screenWidth >> 1, iconDrawY + getFrameHeight(achievementFrame) / 2, 70, 70, 2000, 500, 20);
                    }
                }
                if (iconCode >= 31 && iconCode <= 42 && (!inGame && active || !active))
                {
                    // Icon codes 31 to 42 draw sprites 1581 to 1592.
                    drawFrame(iconCode + 1581 - 31, iconDrawX, iconDrawY, 20, 0);
                }
                switch (iconCode)
                {
                case 20: // '\024'
                    {
                        int m;
                        if ((m = getScriptImage()) > -1)
                        {
                            if (m == 887)
                            {
                                drawFrame(m, iconDrawX, iconDrawY + 17, 20, 0);
                                drawMarkerIcon(1344, iconDrawX + 6, iconDrawY + 5 + 7, 1);
                                for (int i = 4; i >= 0; i--)
                                {
                                    drawFrame(i < 1 ? 1386 : 1390, iconDrawX + 6 + (i * 5 - 10), iconDrawY + 7, 17, 0);
                                }
                                break;
                            }
                            drawFrame(m, iconDrawX, iconDrawY, 20, 0);
                        }
                        break;
                    }

                case 43: // '+'
                    // A challenge is no level of the table: it has no medal to show.
                    if (challengeMode)
                    {
                        break;
                    }
                    if (easyScores[((challengeMode ? (byte)-1 : playerStats[5]) - 1) * 3 + 2] > 0)
                    {
                        drawFrame(832, iconDrawX, iconDrawY, 20, 0);
                        break;
                    }
                    if (getLevelScore(challengeMode ? -1 : (int)playerStats[5]) >= getLevelValue(challengeMode ? -1 : (int)playerStats[5], 2))
                    {
                        drawFrame(831, iconDrawX, iconDrawY, 20, 0);
                        break;
                    }
                    if (getLevelScore(challengeMode ? -1 : (int)playerStats[5]) > 0)
                    {
                        drawFrame(830, iconDrawX, iconDrawY, 20, 0);
                    }
                    break;

                case 44: // ','
                    drawFrame(843, iconDrawX, iconDrawY, 20, 0);
                    break;

                case 45: // '-'
                    drawFrame(845, iconDrawX, iconDrawY, 20, 0);
                    break;

                case 46: // '.'
                    drawFrame(1416, iconDrawX, iconDrawY, 20, 0);
                    break;

                case 47: // '/'
                    drawFrame(1419, iconDrawX, iconDrawY, 20, 0);
                    break;

                case 99: // 'c'
                    drawHealthBar(iconDrawY);
                    break;

                case 103: // 'g'
                    drawFrame(848, iconDrawX, iconDrawY, 20, 0);
                    break;

                case 105: // 'i'
                    drawFrame(848, iconDrawX, iconDrawY, 20, 0);
                    break;

                case 107: // 'k'
                    drawFrame(850, iconDrawX, iconDrawY, 20, 0);
                    break;

                case 108: // 'l'
                    drawFrame(850, iconDrawX, iconDrawY, 20, 0);
                    break;

                case 109: // 'm'
                    drawFrame(851, iconDrawX, iconDrawY, 20, 0);
                    break;

                case 120: // 'x'
                    drawFrame(878, iconDrawX, iconDrawY, 20, 0);
                    break;

                default:
                    break;
                }
            } else
            if (iconY >= 0)
            {
                break;
            }
        }

        setClipRect(winLeft, winTop, winWidth, winHeight);
        graphics.setColor(savedColor);
    }

    private static void setTextBounds(int style, String text, int x, int y, int w, int h, int view_w, int view_h, int centerType, boolean saveArgs)
    {
        // Lays out in font 3, 2 pixels narrower than the box, centred, and saves the arguments.
        layoutText(-1, 3, text, w - 2, h, true, true);
        // Lines per page, never less than 1.
        if ((linesPerPage = h / getFontHeight(3)) < 1)
        {
            linesPerPage = 1;
        }
        pageCount = 1;
        // count the pages the text is split into
        for (int i = 1; i < lineCount; i++)
        {
            if (lineEndOffsets[i] - lineEndOffsets[currentLine] >= viewHeight)
            {
                currentLine = i - 1;
                pageCount++;
            }
        }

        lastScrollLine = scrollLineCount - 1;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        textOriginX = boxX;
        textOriginY = boxY;
        int laidOutHeight;
        if ((laidOutHeight = textHeight) < boxHeight)
        {
            // Text shorter than the box is centred vertically inside it.
            textOriginY += boxHeight - laidOutHeight >> 1;
        }

        if (centerType != 0)
        {
            // Bits 4 and 8 only adjust a single-page box. Both bits centre the box on the text. 4
            // alone puts the box and text at the bottom. 8 alone keeps the text at the top.
            if (pageCount == 1)
            {
                int diff = h - laidOutHeight;
                if ((centerType & 4) != 0 && (centerType & 8) != 0)
                {
                    boxY += diff >> 1;
                    boxHeight -= diff;
                } else
                if ((centerType & 4) != 0)
                {
                    boxY = textOriginY = boxY + boxHeight - laidOutHeight;
                    boxHeight = laidOutHeight;
                } else
                if ((centerType & 8) != 0)
                {
                    textOriginY = boxY;
                    boxHeight = laidOutHeight;
                }
            }
            // Bits 1 and 2 shrink the box towards the widest laid-out line.
            int diff = w - maxLineWidth;
            if ((centerType & 1) != 0 && (centerType & 2) != 0)
            {
                boxX += diff >> 1;
                boxWidth -= diff;
            } else
            if ((centerType & 1) != 0)
            {
                boxX += diff >> 1;
                boxWidth -= diff >> 1;
            } else
            if ((centerType & 2) != 0)
            {
                boxWidth -= diff >> 1;
            }
        }
        boxFont = 3;
        currentLine = 0;
        // These values are kept so the box can be restored to this state.
        initialBoxX = boxX;
        initialBoxY = boxY;
        initialBoxWidth = boxWidth;
        initialBoxHeight = boxHeight;
        initialCursorRow = textOriginX;
        initialCursorCol = textOriginY;
    }

    private static boolean scrollPage(int direction)
    {
        // scrollPos uses line Ys scaled by 1024. When moving back from a spot between lines, it
        // first snaps to the current line's top instead of going up a page.
        if (direction == 4 && (scrollPos & 0x3ff) != 0 && !isScrollAnimating())
        {
            startScroll(250, -(scrollPos - (lineEndOffsets[currentLine] << 10)));
            return true;
        }
        // Direction 2 moves forward and 4 moves back. Both clamp to the scrollable range and
        // return false at the ends.
        if (direction == 2 && ++currentLine > lastScrollLine)
        {
            currentLine = lastScrollLine;
            return false;
        }
        if (direction == 4 && --currentLine < 0)
        {
            currentLine = 0;
            return false;
        }
        startScroll(250, (lineEndOffsets[currentLine] << 10) - scrollPos);
        return true;
    }

    /**
     * Moves the text origin and the box by the same amount, which keeps the text offset that
     * paintText uses for its clip.
     */
    private static void shiftOrigin(int newX, int newY)
    {
        int deltaX = newX - textOriginX;
        int deltaY = newY - textOriginY;
        textOriginX = newX;
        textOriginY = newY;
        boxX += deltaX;
        boxY += deltaY;
    }


    /**
     * All game state is static and shared across instances; save and load walk these fields in one
     * fixed order.
     */
   private static int[] intBuffer;
   private static int gameMode;
   private static int gameSubMode;
   private static int pendingState;
   private static ByteArrayOutputStream byteOutputStream;
   private static DataOutputStream dataOutputStream;
   private static ByteArrayInputStream byteArrayInputStream;
   private static DataInputStream dataInputStream;
   private static int pauseTimer;
   private static int selection;
   private static int animTimer;
   private static int fadeLevel;
   private static int shakeTimer;
   private static int shakeAmount;
   private static int messageTimer;
   private static short[] offsetTable;
   private static int musicId;
   private static int[] slotTable;
   private static byte[] scoreData;
   private static boolean saveLoaded;
   private static boolean entitiesActive;
   private static int entityClock;
   private static int labelStackX;
   private static int labelStackY;
   private static int lastEventTime;
   private static int eventMax;
   private static int[] cameraLimit;
   private static short[] curveData;
   private static int gridHeight;
   private static int musicPatternDelay;
   private static int musicPatternRepeat;
   private static int musicChannel;
   private static int musicAlpha2;
   private static int musicAlpha;
   private static int musicKill;
   private static int musicKill2;
   private static int musicRageTicks;
   private static int curFever;
   private static int rageNotes;
   private static int rageStars;
   private static int countDown;
   private static int musicRage;
   private static int screenRows;
   // A save byte written beside screenRows; it does not hold the display width.
   private static int screenColumns;
   private static int musicEventDelay;
   private static int notesHad;
   private static int notesHit;
   private static int goodAlpha;
   private static int goodEnergy;
   private static int finalAlpha;
   private static int rageType;
   private static int createTime;
   private static int[] hardScores;

   private static void loadScoreTable() {
      // Both tables are zeroed first so a missing or unreadable record leaves every score at 0.
      // hardScores must be at least as long as easyScores.
      for (int i = 0; i < easyScores.length; i++) {
         easyScores[i] = 0;
         hardScores[i] = 0;
      }

      for (int table = 0; table < 1; table++) {
         scoreData = null;

         try {
            scoreData = loadRecord("salscores");
            if (scoreData != null) {
               int offset = 0;

               for (int entry = 0; entry < 225; entry++) {
                  // Each score is four big-endian bytes; the masks drop the sign extension of
                  // Java's signed bytes, so 00 00 01 2C gives 256 + 44 = 300. The record must hold
                  // 225 * 4 = 900 bytes. A shorter one throws, which is swallowed and keeps the
                  // entries read so far.
                  int value = scoreData[offset + 0] << 24 & -16777216
                     | scoreData[offset + 1] << 16 & 16711680
                     | scoreData[offset + 2] << 8 & 65280
                     | scoreData[offset + 3] << 0 & 255;
                  if (table == 0) {
                     easyScores[entry] = value;
                  } else {
                     hardScores[entry] = value;
                  }

                  offset += 4;
               }
            }
         } catch (Exception exception) {
         }

         if (scoreData != null) {
            scoreData = null;
         }
      }
   }

   private static void saveGame() {
      if (autoSave) {
         saveOptions();

         // The previous serialized save is dropped before storeProgress; the buffer is rebuilt
         // from scratch below.
         if (savedState != null) {
            savedState = null;
         }

         storeProgress();
         // Returning here leaves the save buffer null and also skips deleteEmptySave.
         if (isUnsavedRun()) {
            return;
         }

         try {
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);
            // Field order and widths here must match loadGame read for read. The first byte is the
            // stateStack entry count, which hasSave checks; a count of zero stores only this byte.
            dataOutputStream.writeByte(stateDepth);
            if (stateDepth > 0) {
               dataOutputStream.writeByte(playerStats[5]);
               dataOutputStream.writeByte(challengeMode ? 1 : 0);

               for (int i = 0; i < stateDepth; i++) {
                  dataOutputStream.writeInt(stateStack[i]);
               }

               dataOutputStream.writeInt(bonusSlot1);
               dataOutputStream.writeInt(bonusSlot2);
               dataOutputStream.writeInt(bonusSlot3);
               dataOutputStream.writeInt(bonusSlot4);
               // writeByte keeps only the low 8 bits and readByte sign-extends, so these fields
               // survive a save only within -128..127; 200 would come back as -56.
               dataOutputStream.writeByte(currentPlayer);
               dataOutputStream.writeByte(type2Unit);
               dataOutputStream.writeByte(type3Unit);
               dataOutputStream.writeByte(type4Unit);
               dataOutputStream.writeByte(buffD);
               dataOutputStream.writeByte(screenColumns);
               dataOutputStream.writeByte(screenRows);
               dataOutputStream.writeInt(musicEventDelay);
               // Shorts round-trip only within -32768..32767.
               dataOutputStream.writeShort(notesHad);
               dataOutputStream.writeShort(notesHit);
               dataOutputStream.writeByte(goodAlpha);
               dataOutputStream.writeByte(goodEnergy);
               dataOutputStream.writeByte(bgColor);
               dataOutputStream.writeByte(finalAlpha);
               dataOutputStream.writeByte(rageType);
               dataOutputStream.writeByte(createTime);

               try {
                  dataOutputStream.writeInt(musicPatternDelay);
                  dataOutputStream.writeInt(musicPatternRepeat);
                  dataOutputStream.writeInt(musicChannel);
                  dataOutputStream.writeByte(musicAlpha2);
                  dataOutputStream.writeByte(musicKill2);
                  dataOutputStream.writeByte(chargeCount);
                  dataOutputStream.writeInt(chargeTimer);
                  dataOutputStream.writeInt(curFever);
                  dataOutputStream.writeInt(rageNotes);
                  dataOutputStream.writeInt(rageStars);
                  dataOutputStream.writeInt(countDown);
                  dataOutputStream.writeInt(musicRage);
                  dataOutputStream.writeInt(musicRageTicks);
                  dataOutputStream.writeByte(musicAlpha);
                  dataOutputStream.writeByte(musicKill);
               } catch (Exception exception) {
               }

               saveUnits();
               saveBoardRecords();
               saveCloseUp();
               saveCameraState();
               writeEntities();
               saveChallengeState();
               dataOutputStream.writeInt(savedStripX[0]);
               dataOutputStream.writeInt(savedStripX[1]);

               // slotExtras' length is not written to the save, so loadGame reads back exactly
               // slotExtras.length ints; changing the array size makes existing saves unreadable.
               for (int i = 0; i < slotExtras.length; i++) {
                  dataOutputStream.writeInt(slotExtras[i]);
               }
            }

            // The bytes stay in savedState after being stored, so hasSave and loadGame work
            // from them without reading the record again.
            savedState = byteOutputStream.toByteArray();
            byteOutputStream = null;
            dataOutputStream = null;
            saveRecord("sal", savedState);
         } catch (Exception exception) {
         }
      }

      deleteEmptySave();
   }

   private static boolean hasSave() {
      // A positive first byte means at least one stateStack entry was written, the only case in
      // which saveGame writes the rest of the state.
      if (savedState != null && savedState[0] > 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean loadGame() {
      if (savedState == null) {
         return false;
      } else {
         // stateDepth is rebuilt by counting entries as they are read, so it equals the number
         // actually restored.
         stateDepth = 0;

         try {
            byteArrayInputStream = new ByteArrayInputStream(savedState);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // A count of zero or less reads nothing further but still counts as a successful load.
            int count = dataInputStream.readByte();
            if (count > 0) {
               playerStats[5] = dataInputStream.readByte();
               challengeMode = dataInputStream.readByte() > 0 ? true : false;

               while (count-- > 0) {
                  stateStack[stateDepth] = dataInputStream.readInt();
                  stateDepth++;
                  if (currentState() == 7) {
                     popState();
                  }
               }

               bonusSlot1 = dataInputStream.readInt();
               bonusSlot2 = dataInputStream.readInt();
               bonusSlot3 = dataInputStream.readInt();
               bonusSlot4 = dataInputStream.readInt();
               currentPlayer = dataInputStream.readByte();
               type2Unit = dataInputStream.readByte();
               type3Unit = dataInputStream.readByte();
               type4Unit = dataInputStream.readByte();
               buffD = dataInputStream.readByte();
               screenColumns = dataInputStream.readByte();
               screenRows = dataInputStream.readByte();
               musicEventDelay = dataInputStream.readInt();
               notesHad = dataInputStream.readShort();
               notesHit = dataInputStream.readShort();
               goodAlpha = dataInputStream.readByte();
               goodEnergy = dataInputStream.readByte();
               bgColor = dataInputStream.readByte();
               finalAlpha = dataInputStream.readByte();
               rageType = dataInputStream.readByte();
               createTime = dataInputStream.readByte();

               try {
                  musicPatternDelay = dataInputStream.readInt();
                  musicPatternRepeat = dataInputStream.readInt();
                  musicChannel = dataInputStream.readInt();
                  musicAlpha2 = dataInputStream.readByte();
                  musicKill2 = dataInputStream.readByte();
                  chargeCount = dataInputStream.readByte();
                  // Values from the stream are forced into range: chargeCount must be 0..4 and
                  // chargeTimer non-negative.
                  if (chargeCount < 0 || chargeCount > 4) {
                     chargeCount = 0;
                  }

                  chargeTimer = dataInputStream.readInt();
                  if (chargeTimer < 0) {
                     chargeTimer = 0;
                  }

                  curFever = dataInputStream.readInt();
                  rageNotes = dataInputStream.readInt();
                  rageStars = dataInputStream.readInt();
                  countDown = dataInputStream.readInt();
                  musicRage = dataInputStream.readInt();
                  musicRageTicks = dataInputStream.readInt();
                  musicAlpha = dataInputStream.readByte();
                  musicKill = dataInputStream.readByte();
               } catch (Exception exception) {
               }

               loadUnits();
               loadBoardRecords();
               loadCloseUp();
               loadCameraState();
               readEntities();
               loadChallengeState();
               savedStripX[0] = dataInputStream.readInt();
               savedStripX[1] = dataInputStream.readInt();

               for (int i = 0; i < slotExtras.length; i++) {
                  slotExtras[i] = dataInputStream.readInt();
               }
            }
         } catch (Exception exception) {
            // Any read failure outside the inner group returns false with the fields read so far
            // already overwritten; saveLoaded is left unchanged.
            return false;
         }

         byteArrayInputStream = null;
         dataInputStream = null;
         eventMax = 0;
         saveLoaded = true;
         return true;
      }
   }

   private static void writeEntities() {
      try {
         dataOutputStream.writeBoolean(entitiesActive);
         dataOutputStream.writeInt(entityClock);
         dataOutputStream.writeInt(labelStackX);
         dataOutputStream.writeInt(labelStackY);
         dataOutputStream.writeInt(lastEventTime);

         // Each stored slot is written as its index short (slots run to 399) followed by all 10
         // ints; the -1 short after the loop ends the list for readEntities.
         for (int slot = 0; slot < 400; slot++) {
            int offset = slot * 10;
            int kind = entityData[offset + 0];
            int type = entityData[offset + 3];
            // only entities outside the type range 31..96 (and not 37) are stored
            boolean persistent = kind != 0 && (type < 31 || type > 96) && type != 37;
            if (persistent) {
               dataOutputStream.writeShort(slot);

               for (int i = 0; i < 10; i++) {
                  dataOutputStream.writeInt(entityData[offset + i]);
               }
            }
         }

         dataOutputStream.writeShort(-1);
      } catch (Exception exception) {
      }
   }

   private static void readEntities() {
      try {
         entitiesActive = dataInputStream.readBoolean();
         entityClock = dataInputStream.readInt();
         labelStackX = dataInputStream.readInt();
         labelStackY = dataInputStream.readInt();
         lastEventTime = dataInputStream.readInt();
         clearEntities();

         short slot;
         // Slot records are read until the -1 marker written by writeEntities.
         while ((slot = dataInputStream.readShort()) != -1) {
            int offset = slot * 10;

            for (int i = 0; i < 10; i++) {
               entityData[offset + i] = dataInputStream.readInt();
            }
         }
      } catch (Exception exception) {
      }
   }

   private static void clearEntities() {
      if (entityData != null) {
         for (int i = 0; i < entityData.length; i++) {
            entityData[i] = 0;
         }
      }

      // The clock restarts at 10000. A lastEventTime of -1 means no stacked label is active, which
      // spawnEntity tests with >= 0.
      entityClock = 10000;
      labelStackX = 0;
      labelStackY = 0;
      lastEventTime = -1;
   }

   private static int addEntity(int kind, int type, int startTime, int duration) {
      // A negative start time means the current entity clock.
      if (startTime < 0) {
         startTime = entityClock;
      }

      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         // Kind 0 marks a free slot, so callers must pass a non-zero kind. The whole slot is
         // zeroed so fields 1, 2 and 7..9 carry nothing from an earlier occupant.
         if (entityData[offset + 0] == 0) {
            for (int i = 0; i < 10; i++) {
               entityData[offset + i] = 0;
            }

            entityData[offset + 0] = kind;
            entityData[offset + 3] = type;
            entityData[offset + 5] = startTime;
            entityData[offset + 6] = duration;
            entitiesActive = true;
            return slot;
         }

         offset += 10;
      }

      // -1 means the table is full; setEntityExtra and setEntityPos do nothing for that value.
      return -1;
   }

   private static void setEntityExtra(int slot, int first, int second, int third) {
      if (slot != -1) {
         entityData[slot * 10 + 7] = first;
         entityData[slot * 10 + 8] = second;
         entityData[slot * 10 + 9] = third;
      }
   }

   private static void setEntityPos(int slot, int x, int y) {
      if (slot != -1) {
         entityData[slot * 10 + 1] = x;
         entityData[slot * 10 + 2] = y;
      }
   }

   private static void removeEntities(int type) {
      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         if (entityData[offset + 0] != 0 && entityData[offset + 3] == type) {
            // Only the kind is cleared; addEntity zeroes the rest when the slot is reused.
            entityData[offset + 0] = 0;
         }

         offset += 10;
      }
   }

   private static int findSpecialEntity(int type) {
      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         if (entityData[offset + 0] != 0 && entityData[offset + 3] == 53) {
            return slot;
         }

         offset += 10;
      }

      return -1;
   }

   private static void updateEntities(int from, int to) {
      int offset = 0;
      // entitiesActive ends up true only if some entity is still alive after this pass; addEntity also
      // sets it.
      entitiesActive = false;
      // Each call advances the entity clock by 25 units.
      entityClock += 25;

      for (int slot = 0; slot < 400; slot++) {
         if (entityData[offset + 0] != 0) {
            if (entityClock >= entityData[offset + 5] + entityData[offset + 6]) {
               int base = slot * 10;
               // The start moves forward by one duration, so the next period begins where the last
               // one ended. If the clock jumped several periods, the entity catches up only one
               // period per call.
               entityData[base + 5] = entityData[base + 5] + entityData[base + 6];
               boolean keep = false;
               switch (entityData[base + 3]) {
                  // Type 13 calls updateAllSpeeds once, at the end of its lifetime, and is then
                  // freed.
                  case 13:
                     updateAllSpeeds();
                     break;
                  // Field 7 counts elapsed periods in clock units and field 8 is the limit. With
                  // duration 100, field 7 at 0 and field 8 at 350, the entity is kept twice (7
                  // becomes 100, then 200) and freed at the third expiry, since 200 + 200 is not
                  // below 350.
                  case 15:
                  case 16:
                  case 27:
                  case 28:
                  case 54:
                  case 61:
                     // repeat while another period still fits before the limit
                     if (entityData[base + 7] + 2 * entityData[base + 6] < entityData[base + 8]) {
                        entityData[base + 7] = entityData[base + 7] + entityData[base + 6];
                        keep = true;
                     }
                     break;
                  // These types restart every period and are never freed here; only removeEntities
                  // or clearEntities ends them.
                  case 36:
                  case 41:
                  case 42:
                  case 43:
                  case 82:
                     keep = true;
                     break;
                  default:
                     break;
               }

               if (!keep) {
                  entityData[offset + 0] = 0;
               } else {
                  entitiesActive = true;
               }
            } else {
               entitiesActive = true;
            }
         }

         offset += 10;
      }
   }

   private static void drawEntities(int minType, int maxType) {
      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         int kind;
         // Kind 3 is never drawn here, and -1 for either bound disables that bound.
         if ((kind = entityData[offset + 0]) != 0 && kind != 3) {
            int type = entityData[offset + 3];
            if ((minType == -1 || type >= minType) && (maxType == -1 || type <= maxType)) {
               int start = entityData[offset + 5];
               int end = start + entityData[offset + 6];
               if (entityClock >= start && entityClock < end) {
                  // Drawing happens only while start <= clock < end, so end - start is at least 1
                  // and the division cannot be by zero. Example: 250 elapsed of 1000 gives (250 <<
                  // 14) / 1000 = 4096, a quarter. The shift overflows once elapsed reaches 131072,
                  // so durations must stay below that.
                  int elapsed = entityClock - start;
                  // fixed-point progress through the lifetime, 0..16384
                  int progress = (elapsed << 14) / (end - start);
                  int x = entityData[offset + 1];
                  int y = entityData[offset + 2];
                  // Kind 4 follows an anchor: the anchor's values are combined in 14-bit fixed
                  // point, shifted back down, and the stored position acts as an offset from the
                  // result.
                  if (kind == 4) {
                     int anchor = entityData[offset + 7];
                     int anchorX = -32768 + (gridHeight << 14) - getSlot(anchor, 3);
                     anchorX = anchorX * 2 + (fixedMul(getSlot(anchor, 2), getSlot(anchor, 3)) * 2) / 12 + 12 * getSlot(anchor, 2);
                     int anchorY = 14 * getSlot(anchor, 3) - 5 * 16384;
                     x = (anchorX >> 14) + entityData[offset + 1];
                     y = (anchorY >> 14) + entityData[offset + 2];
                  }

                  int screenX = x;
                  int screenY = y;
                  // Kind 1 is already in screen coordinates; every other kind is shifted by the
                  // camera.
                  if (kind != 1) {
                     screenX -= cameraOffset[0];
                     screenY -= cameraOffset[1];
                  }

                  int waveX;
                  int waveY;
                  int frame;
                  int phase;
                  int sprite;
                  int drift;
                  switch (type) {
                     case 11:
                        // Labels get world x and y because drawNumberLabel subtracts the camera
                        // itself.
                        drawNumberLabel(3, x, y, entityData[offset + 7], 0, progress);
                        break;
                     case 12:
                        drawNumberLabel(3, x, y, entityData[offset + 7], entityData[offset + 8], progress);
                        break;
                     case 13:
                        drawFrame(1427 + (progress * 5 >> 14), 0, screenHeight / 6, 20, 0);
                        break;
                     case 14:
                        drawFrame(1432 + (progress * 5 >> 14), 0, screenHeight / 6, 20, 0);
                        break;
                     case 15:
                        // progress * n >> 14 maps the lifetime to frames 0..n-1; with n = 3,
                        // progress 10923 gives 32769 >> 14 = 2.
                        drawFrame(1361 + (progress * 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 16:
                        drawFrame(1364 + (progress * 5 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 17:
                        // & 511 wraps the index into the table and +128 shifts it by a quarter of
                        // that span; elapsed << 3 >> 5 equals elapsed / 4 for non-negative
                        // elapsed.
                        waveX = sineTable[(elapsed << 3 >> 5) + 128 & 511];
                        waveY = sineTable[elapsed << 4 >> 5 & 511];
                        drawFrame(1369, screenX + (waveX * 3 >> 14), screenY + (waveY * 5 >> 14), 3, 0);
                        break;
                     case 18:
                        waveY = sineTable[elapsed << 3 >> 5 & 511];
                        waveX = sineTable[(elapsed << 2 >> 5) + 128 & 511];
                        frame = (elapsed / 200) % 3;
                        drawFrame(1371 + frame, screenX + (waveX * 3 >> 14), screenY + (waveY << 3 >> 14), 3, 0);
                        break;
                     case 19:
                        waveX = sineTable[elapsed << 2 >> 5 & 511];
                        waveY = sineTable[(elapsed << 2 >> 5) + 128 & 511];
                        drawFrame(1370, screenX + (waveX << 3 >> 14), screenY + (waveY << 3 >> 14), 3, 0);
                        break;
                     case 20:
                        waveY = sineTable[elapsed << 3 >> 5 & 511];
                        waveX = sineTable[(elapsed << 2 >> 5) + 128 & 511];
                        frame = (elapsed / 100) % 3;
                        drawFrame(1374 + frame, screenX + (waveX * 3 >> 14), screenY + (waveY << 3 >> 14), 3, 0);
                        break;
                     case 21:
                        // The lifetime is split into two halves of 8192, and frames 1380..1382
                        // show during the first 6553 units of each; phase 4369 gives 13107 / 6553
                        // = frame offset 2.
                        phase = progress;
                        if (progress >= 8192) {
                           phase = progress - 8192;
                        }

                        sprite = -1;
                        if (phase >= 0 && phase < 6553) {
                           sprite = 1380 + (phase * 3 / 6553);
                        }

                        if (sprite != -1) {
                           drawFrame(sprite, screenX, screenY, 3, 0);
                        }
                        break;
                     case 22:
                        waveY = sineTable[elapsed << 3 >> 5 & 511];
                        waveX = sineTable[(elapsed << 2 >> 5) + 128 & 511];
                        frame = (elapsed / 200) % 3;
                        drawFrame(1377 + frame, screenX + (waveX * 3 >> 14), screenY + (waveY << 3 >> 14), 3, 0);
                        break;
                     case 24:
                        drawFrame(1395 + (progress << 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 25:
                     case 52:
                        drawFrame(1403, screenX, screenY - (progress * 7 >> 14), 3, 0);
                        break;
                     case 26:
                        drawFrame(1444 + (progress * 3 >> 14), screenX, screenY - (progress * 25 >> 14), 3, 0);
                        break;
                     case 27:
                        drawFrame(1447 + (progress * 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 28:
                        drawFrame(1450 + (progress * 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 41:
                     case 42:
                     case 43:
                        if (type == 43) {
                           screenX += 5;
                           screenY -= 17;
                        }

                        // pulse grows to the middle of the lifetime, then shrinks
                        if (progress >= 8192) {
                           progress = 16384 - progress;
                        }

                        // The folded progress 0..8192 becomes an offset of 0..5 (10 * 8192 >> 14 =
                        // 5), and the sprite moves up and left by it.
                        progress = 10 * progress >> 14;
                        drawFrame(838, screenX - progress, screenY - progress, 3, 0);
                        break;
                     case 51:
                        drawFrame(1395 + (progress << 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 54:
                     case 61:
                        // packed movement: high half for x, low half for y
                        drift = entityData[offset + 9];
                        if (drift != 0) {
                           // Both halves are signed, and the cast to short sign-extends y. For
                           // drift = (3 << 16) | (-2 & 0xFFFF), the sprite has moved 3 right and 2
                           // up by the end of its lifetime.
                           screenX += progress * (drift >> 16) >> 14;
                           screenY += progress * (short)drift >> 14;
                        }

                        drawFrame(822 + (progress << 2 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 55:
                     case 82:
                        drawFrame(818 + (progress << 2 >> 14), screenX, screenY, 3, 0);
                        break;
                     default:
                        break;
                  }
               }
            }
         }

         offset += 10;
      }
   }

   private static int getEntityProgress(int type, int extra) {
      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         if (entityData[offset + 0] != 0 && type == entityData[offset + 3]) {
            int start = entityData[offset + 5];
            int end = start + entityData[offset + 6];
            if (entityClock >= start && entityClock < end) {
               int elapsed = entityClock - start;
               int progress = (elapsed << 14) / (end - start);
               // Types 24 and 84 match only when field 7 equals extra; a non-matching one is
               // skipped and the search goes on. -1 is returned when no matching entity is
               // running.
               switch (type) {
                  case 24:
                  case 84:
                     if (extra == entityData[offset + 7]) {
                        return progress;
                     }
                     break;
                  default:
                     return progress;
               }
            }
         }

         offset += 10;
      }

      return -1;
   }

   private static void drawNumberLabel(int style, int x, int y, int value, int secondValue, int progress) {
      // A secondValue of 0 selects the one-placeholder text 161. Any other value selects text 162
      // and also fills placeholder 2.
      String template = secondValue == 0 ? texts[161] : texts[162];
      String label = replaceParam(template, "" + value, 1);
      if (secondValue != 0) {
         label = replaceParam(label, "" + secondValue, 2);
      }

      measureText(3, label);
      // The label rises 7 units over its lifetime.
      int labelY = y - cameraOffset[1] - (progress * 7 >> 14);
      graphics.setColor(16186108);
      drawStyledText(3, label, x - cameraOffset[0], labelY, Graphics.HCENTER | Graphics.TOP);
   }

   private static int spawnEntity(int type, int column, int row, int offsetX, int offsetY, int startTime, int duration) {
      int slot = addEntity(2, type, startTime, duration);
      if (slot != -1) {
         // Grid to world, with gridHeight 10, column 3 and row 4: x = (10 - 2 - 4) * 2 + (3 * 4 *
         // 2) / 12 + 3 * 12 = 8 + 2 + 36 = 46, and y = 4 * 14 - 5 = 51.
         int x = (gridHeight - 2 - row << 1) + (column * row << 1) / 12 + column * 12;
         int y = row * 14 - 5;
         // A type-12 label spawned before the previous one's duration has run out moves a further
         // 2 right and 14 up per step of the chain; otherwise the chain restarts. Every type-12
         // label sits another 28 up, and only type 12 updates lastEventTime.
         if (type == 12) {
            // labels spawned in quick succession stack upwards
            if (lastEventTime >= 0 && entityClock < lastEventTime + duration) {
               labelStackX = labelStackX + 2;
               labelStackY = labelStackY - 14;
            } else {
               labelStackX = 0;
               labelStackY = 0;
            }

            lastEventTime = entityClock;
            offsetX += labelStackX;
            offsetY += labelStackY - 28;
         }

         setEntityPos(slot, x + offsetX, y + offsetY);
      }

      return slot;
   }

   private static void spawnAtAnchor(int type, int anchor, int value, int secondValue) {
      // An anchor of 0 or less spawns nothing. The default lifetime is 650, doubled to 1300 when a
      // second value is shown. Types 24 and 25 use 1000 and sit higher; type 41 uses 1000 with its
      // own offset.
      if (anchor > 0) {
         int column = getRecordField(anchor, 3);
         int row = getRecordField(anchor, 2);
         int offsetX = 6;
         int offsetY = -56;
         int duration = secondValue != 0 ? 1300 : 650;
         if (type != 24 && type != 25) {
            if (type == 41) {
               duration = 1000;
               offsetX = -6;
               offsetY = -42;
            }
         } else {
            duration = 1000;
            offsetY = -70;
         }

         int slot = spawnEntity(type, column, row, offsetX, offsetY, -1, duration);
         // Fields 7 and 8 hold the shown values that drawEntities passes to drawNumberLabel for
         // types 11 and 12.
         setEntityExtra(slot, value, secondValue, 0);
      }
   }
    private static int[] colors;
    private static int frameTime;
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static int fontIndex;
    private static int gameTick;
    private static int zoom;
    private static int turn;
    private static int playerIndex;
    private static boolean hosting;
    private static int selectedUnit;
    private static int selectedCity;
    private static int activePlayer;
    private static int turnCount;
    private static int gameSpeed;
    private static int difficulty;
    private static int[] widgetFlags;
    private static int widgetCounter;
    private static int[] widgetBounds;
    private static int focusIndex;
    private static short[] lineStarts;
    private static String inputText;
    private static boolean textDirty;
    private static int stateDepth;
    private static int stateStartClock;
    private static int lastStateChange;
    private static int leftButton;
    private static int rightButton;
    private static int messagePanel;
    private static int messageCapacity;
    private static boolean messageLayoutPending;
    private static String customMessage;
    private static int[] unitStats;
    private static int[] cityStats;
    private static short[] unitHealth;
    private static byte[] unitTypeBytes;
    private static byte[] unitOwners;
    private static short[] cityOwners;
    private static boolean hintsActive;
    private static int alwaysEnabledWidget;
    private static String infoText;
    private static boolean waitingForMessage;
    private static byte[] terrain;
    private static int[] textBoxParams;
    private static int messageType;
    private static int pulseStep;
    private static int pulseProgress;
    private static int pulseStart;
    private static int pulseDuration;
    private static boolean pulseRestarted;

    // Spawns a burst of particles over a unit, plus up to two marker sprites
    private static void spawnUnitEffect(int unit, int effect, int duration) {
        // Nothing is drawn for unit 0 or below, or for effect 10. The position packs x in the high
        // 16 bits and a signed y in the low 16, and both are scaled by 362/1024; a high half of
        // 1000 gives x = 6 + 353 = 359.
        if (unit > 0 && effect != 10) {
            int unitType = getRecordField(unit, 0);
            int unitColumn = getRecordField(unit, 3);
            int unitRow = getRecordField(unit, 2);
            int x = 6 + ((getRecordDrawOffset(unit) >> 16) * 362 >> 10);
            int y = -49 + ((short) getRecordDrawOffset(unit) * 362 >> 10);
            int particle = effect == 2 ? 15 : 16;
            if (effect == 3) {
                particle = 28;
            } else if (effect == 8) {
                particle = 27;
            }
            int firstMark = -1;
            int secondMark = -1;
            if (effect != 3 && effect != 4 && effect != 6) {
                if (effect == 9) {
                    firstMark = 18;
                    y += 28;
                } else if (effect == 8) {
                    firstMark = 22;
                } else if (effect == 7) {
                    firstMark = 21;
                }
            } else {
                firstMark = 17;
                if (effect == 6) {
                    secondMark = 19;
                } else if (effect == 4) {
                    secondMark = 20;
                } else {
                    secondMark = 18;
                }
            }
            int time = 0;
            int spreadX = 8;
            int spreadY = 5;
            if (effect == -1) {
                if (unitType == 8) {
                    y += 14;
                } else if (unitType == 9) {
                    y += 28;
                    spreadY = 14;
                } else {
                    spreadX = 10;
                    spreadY = 21;
                    y += 28;
                }
            }
            // Twenty particles start 20 ms apart, at offsets 0 to 380, and each runs for 400 ms
            // from its own start.
            for (; time < 400; time += 20) {
                setEntityExtra(spawnEntity(particle, unitColumn, unitRow, x + randomOffset(spreadX), y + randomOffset(spreadY), entityClock + time, 400), time, duration, 0);
            }
            if (firstMark != -1) {
                if (secondMark != -1) {
                    // For a pair, the marks sit three quarters of the spread either side of x,
                    // which is ±6 at the default spread of 8.
                    spawnEntity(firstMark, unitColumn, unitRow, x - spreadX * 3 / 4, y, -1, duration);
                    spawnEntity(secondMark, unitColumn, unitRow, x + spreadX * 3 / 4, y, -1, duration);
                    return;
                }
                spawnEntity(firstMark, unitColumn, unitRow, x, y, -1, duration);
            }
        }
    }

    private static void spawnParticles(int kind, int x, int y, int width, int height, int span, int duration, boolean fixed) {
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // The step is span / 20, giving about twenty particles. Span must be at least 20, because
        // a step of 0 would keep time at 0 forever.
        for (int time = 0; time < span; time += span / 20) {
            int particle = addEntity(1, kind, entityClock + time, span);
            int offsetX = randomOffset(halfWidth);
            int offsetY = randomOffset(halfHeight);
            // A fixed particle stays at (x, y) and gets its random offset packed into the schedule
            // call, while a loose particle gets the offset added to its position.
            if (fixed) {
                setEntityExtra(particle, time, duration, packXY(randomOffset(halfWidth), randomOffset(halfHeight)));
                setEntityPos(particle, x, y);
            } else {
                setEntityExtra(particle, time, duration, 0);
                setEntityPos(particle, x + offsetX, y + offsetY);
            }
        }
    }

    private static void spawnParticleStream(int kind, int x, int y, int width, int height, int span, int duration, int step) {
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // Step must be positive. The loop makes ceil(span / step) particles, each lasting duration
        // rather than span.
        for (int time = 0; time < span; time += step) {
            int particle = addEntity(1, kind, entityClock + time, duration);
            int offsetX = randomOffset(halfWidth);
            int offsetY = randomOffset(halfHeight);
            setEntityExtra(particle, time, duration, 0);
            setEntityPos(particle, x + offsetX, y + offsetY);
        }
    }

    // State stack: replace the top entry
    private static void replaceState(int state) {
        // This pops and pushes, so the replaced state's start clock is overwritten with the
        // current clock.
        stateDepth--;
        pushState(state);
    }

    private static void pushState(int state) {
        // Recording the entry clock lets restoreStateClock rewind to the moment this state was
        // entered.
        stateStartClock = stateMillis;
        stateStack[stateDepth] = state;
        stateDepth++;
        lastStateChange = 0;
    }

    /**
     * Returns the state that is now on top, not the one removed. It gives -1 when the stack is
     * empty or inactive.
     */
    private static int popState() {
        stateDepth--;
        int state = currentState();
        lastStateChange = 1;
        return state;
    }

    private static void restoreStateClock() {
        stateMillis = stateStartClock;
    }

    private static int currentState() {
        if (active && stateDepth > 0) {
            return stateStack[stateDepth - 1];
        }
        return -1;
    }

    // State 7 is an overlay, so the state beneath it decides
    private static boolean isInMenu() {
        if (stateDepth <= 0) {
            return false;
        }
        int state;
        if ((state = stateStack[stateDepth - 1]) == 7 && stateDepth >= 2) {
            state = stateStack[stateDepth - 2];
        }
        if (state >= 10 && state <= 14) {
            return true;
        }
        return false;
    }

    /**
     * Callers need at least one entry on the stack, and two when the top is overlay 7. Only states
     * 8 and 9 count as in game.
     */
    private static boolean isInGame() {
        int state;
        if ((state = stateStack[stateDepth - 1]) == 7) {
            state = stateStack[stateDepth - 2];
        }
        if (state != 8 && state != 9) {
            return false;
        }
        return true;
    }

    // Number of messages in the ring buffer
    private static int queuedMessageCount() {
        int count;
        // The ring buffer is empty when head equals tail. With capacity 8, head 6 and tail 2 gives
        // -4 + 8 = 4 messages.
        if ((count = messageTail - messageHead) < 0) {
            count += messageCapacity;
        }
        return count;
    }

    private static void clearMessages() {
        // The messages behind the head are dropped first, so dismissing the head removes its
        // buttons and panel and re-enables the page widgets without starting the next one.
        if (messageHead != messageTail) {
            messageTail = (messageHead + 1) % messageCapacity;
        }
        dismissMessage();
        messageHead = 0;
        messageTail = 0;
        leftButton = -1;
        rightButton = -1;
        messagePanel = -1;
        selectItem(0, true);
    }

    private static void copyMessage(int from, int to) {
        // Copying a slot onto itself is skipped.
        if (to != from) {
            Message target = messages[to];
            Message source = messages[from];
            target.type = source.type;
            target.textId = source.textId;
            target.leftCommand = source.leftCommand;
            target.rightCommand = source.rightCommand;
            target.selection = source.selection;
            target.scroll = source.scroll;
            target.x = source.x;
            target.y = source.y;
            target.width = source.width;
            target.height = source.height;
            target.style = source.style;
            target.state = source.state;
            target.stateTime = source.stateTime;
            target.openDuration = source.openDuration;
            target.closeDuration = source.closeDuration;
            target.animateOpen = source.animateOpen;
            target.animated = source.animated;
            target.sticky = source.sticky;
            target.answered = source.answered;
        }
    }

    private static void queueMessage(int type, int textId, int leftCommand, int rightCommand) {
        // A type 10 or type 8 message at the head is dropped as soon as anything new is queued.
        if (messageHead != messageTail && (messages[messageHead].type == 10 || messages[messageHead].type == 8)) {
            dismissMessage();
        }
        // The count is taken before the tail advances, so 0 means this message is the only one and
        // must be started at once.
        int queued = queuedMessageCount();
        Message message = messages[messageTail];
        messageTail = (messageTail + 1) % messageCapacity;
        message.type = type;
        message.textId = textId;
        message.leftCommand = leftCommand;
        message.rightCommand = rightCommand;
        message.selection = 0;
        message.scroll = 0;
        message.style = 15;
        message.state = 0;
        message.stateTime = 0;
        message.openDuration = 600;
        message.closeDuration = 300;
        message.answered = false;
        // Types 9 and 6 get zero open and close times. Each of their transitions then completes on
        // the next update.
        if (type == 9 || type == 6) {
            message.openDuration = 0;
            message.closeDuration = 0;
        }
        message.animateOpen = message.openDuration > 0;
        message.animated = message.openDuration > 0 || message.closeDuration > 0;
        if (queued == 0) {
            updateMessage(0);
        }
    }

    // Advances the current message: 0 new, 1 opening, 2 shown, 3 closing, 4 done
    private static void updateMessage(int elapsed) {
        if (messageHead == messageTail) {
            return;
        }
        Message message = messages[messageHead];
        message.stateTime += elapsed;
        // States 0 and 2 ignore timers here. State 0 always advances, state 2 stays until closed,
        // and states 1 and 3 advance once their duration has elapsed.
        if (message.state != 0 && (message.state != 1 || message.stateTime < message.openDuration) && (message.state != 3 || message.stateTime < message.closeDuration)) {
            int delay = 0;
            if (messageType == 1) {
                if (pulseStep == 0) {
                    delay = 800;
                }
                if (pulseProgress >= 16384 && pulseStep < 6) {
                    delay = 800;
                    if (pulseStep == 2 || pulseStep == 3) {
                        delay = 400;
                    }
                }
            }
            // layoutMessage sets pulseStep to -1, so the first update after a layout always starts
            // a pulse.
            if (delay > 0 || pulseStep < 0) {
                pulseStep++;
                pulseStart = stateMillis;
                pulseDuration = delay;
                pulseRestarted = true;
                if (active && currentState() == 18) {
                    playSound(34, 1, 1);
                }
            }
            int sinceStart = stateMillis - pulseStart;
            if (pulseDuration == 0) {
                pulseProgress = 0;
            } else if (sinceStart >= pulseDuration) {
                pulseProgress = 16384;
            } else {
                // Progress is fixed point with 16384 as one. For example, 200 ms into an 800 ms
                // pulse gives 4096.
                pulseProgress = sinceStart * 16384 / pulseDuration;
            }
        } else {
            setMessageState(message.state + 1);
        }
        if (elapsed > 0 && messageLayoutPending) {
            messageLayoutPending = false;
            layoutMessage();
        }
        // Type 8 closes on its own after 2500 ms fully shown.
        if (message.type == 8 && message.state == 2 && message.stateTime >= 2500) {
            closeMessage();
        }
    }

    private static void setMessageState(int state) {
        if (messageHead == messageTail) {
            return;
        }
        Message message = messages[messageHead];
        message.state = state;
        message.stateTime = 0;
        // State 4 retires the head message, removes its widgets, restores the page and starts the
        // next queued message.
        if (state == 4) {
            messageHead = (messageHead + 1) % messageCapacity;
            selectItem(0, true);
            if (leftButton > 0 && isValidNode(leftButton)) {
                removeNodeLater(leftButton);
            }
            if (rightButton > 0 && isValidNode(rightButton)) {
                removeNodeLater(rightButton);
            }
            if (messagePanel > 0 && isValidNode(messagePanel)) {
                removeNodeLater(messagePanel);
            }
            // Re-enable every widget of the current page
            int index = 0;
            // The index wraps modulo the page's childCount so the read after the last widget stays in range.
            // The loop visits each widget exactly once.
            int widget = nodes[nodeIndex(0)].childCount > 0 ? nodes[nodeIndex(0)].childIds[0] : -1;
            while (true) {
                int current = widget;
                if (index >= nodes[nodeIndex(0)].childCount) {
                    break;
                }
                setNodeEnabled(current, true);
                int[] widgetIds = nodes[nodeIndex(0)].childIds;
                index++;
                widget = widgetIds[index % nodes[nodeIndex(0)].childCount];
            }
            leftButton = -1;
            rightButton = -1;
            messagePanel = -1;
            // This starts the next queued message, if any, from state 0.
            updateMessage(0);
            return;
        }
        layoutMessage();
    }

    private static boolean closeMessage() {
        if (messageHead == messageTail) {
            return true;
        }
        // Returns false if the message is already closing or done. An empty queue counts as
        // success.
        if (messages[messageHead].state >= 3) {
            return false;
        }
        setMessageState(3);
        playSound(4, 1, 1);
        return true;
    }

    private static void dismissMessage() {
        if (messageHead == messageTail) {
            return;
        }
        // Unlike closeMessage, this skips the closing animation and jumps straight to done.
        setMessageState(4);
        playSound(4, 1, 1);
    }

    private static void layoutMessage() {
        if (messageHead == messageTail) {
            return;
        }
        if (messageHead != messageTail && messages[messageHead].state > 0) {
            Message message = messages[messageHead];
            int left;
            // Left and right are margins, and the box width is screenWidth - left - right. A width
            // of 240 gives margins of 15, while 360 gives 60, keeping the box 240 wide.
            int right = left = max(screenWidth - 240 >> 1, screenWidth >> 4);
            int top = screenHeight >> 3;
            int bottom = max(screenHeight >> 3, 20);
            int style = message.style;
            switch (message.type) {
                case 1:
                    top = 29;
                    // Type 1 is centred at a fixed width of 141.
                    right = left = screenWidth - 141 >> 1;
                    break;
                case 7:
                    top = (screenHeight >> 1) + (screenHeight >> 3);
                    break;
                case 8:
                    bottom = screenHeight >> 1;
                    break;
                case 9:
                case 11:
                    {
                        int hudTop = getPanelPos();
                        int hudAnchor = getStatusCode();
                        int hudHeight = getScaledValue();
                        top = (short) hudTop;
                        left = 0;
                        right = screenWidth - panelTargetWidth;
                        bottom = 0;
                        // For HUD anchors 1 and 3 the box is placed so that startLevelReduction fits beneath
                        // it, measured from the bottom.
                        if ((hudAnchor == 1 || hudAnchor == 3) && screenHeight - top > hudHeight) {
                            top = screenHeight - top - hudHeight;
                        }
                        style = 12;
                        break;
                    }
                case 12:
                    top = (screenHeight >> 4) + 14;
                    // This works out to 31 + screenHeight / 32, so a height of 320 leaves a bottom
                    // margin of 41.
                    bottom = screenHeight - (screenHeight - 31 - (screenHeight >> 5));
                    right = left = max(screenWidth - 240 >> 1, screenWidth >> 4);
                    break;
                case 20:
                    top = 17;
                    bottom = 33;
                    right = left = screenWidth >> 4;
                    break;
                default:
                    break;
            }
            // In compact layout every message except the stage title moves to the lower half of
            // the screen.
            if (message.textId != 32769 && isPlayingScreen()) {
                top = screenHeight >> 1;
                bottom = 0;
            }
            String text;
            // Ids from 7697776 up select text built at run time instead of an entry in the texts
            // table.
            switch (message.textId) {
                case 32769:
                    if (dialogIndex == 30) {
                        text = screenTitle(dialogIndex);
                        break;
                    }
                    // Each item has four shortTable entries starting at 2866; the fourth is its
                    // label.
                    text = replaceParam(texts[4], texts[shortTable[2866 + ((dialogIndex << 2) + 3)]], 1);
                    break;
                case 7697776:
                    text = customMessage;
                    break;
                case 7697777:
                    text = buildHighScoreTable();
                    break;
                case 7697778:
                    text = achievementMessage;
                    break;
                case 7697779:
                    text = highScoreMessage;
                    break;
                case 7697780:
                    text = infoText;
                    break;
                case 7697781:
                    {
                        int value = priceAtCursor();
                        int nameIndex = itemTextIndex();
                        int unit;
                        int unitType = (unit = findRecordAt(boardCursorX, boardCursorY)) > 0 ? getRecordField(unit, 0) : 0;
                        // Units of type 18 to 20 use alternate wording.
                        String base = unitType >= 18 && unitType <= 20 ? texts[179] : texts[178];
                        text = replaceParam(replaceParam(replaceParam(base, texts[nameIndex], 1), texts[nameIndex + 1], 2), formatScore(value), 3);
                        break;
                    }
                case 7697782:
                    {
                        int value = priceAtCursor();
                        int nameIndex = itemTextIndex();
                        int unit;
                        int unitType = (unit = findRecordAt(boardCursorX, boardCursorY)) > 0 ? getRecordField(unit, 0) : 0;
                        String base = unitType >= 18 && unitType <= 20 ? texts[344] : texts[343];
                        text = replaceParam(replaceParam(replaceParam(base, texts[nameIndex], 1), texts[nameIndex + 1], 2), formatScore(value), 3);
                        break;
                    }
                case 7697783:
                    text = replaceParam(texts[169], formatScore(levelInTier(challengeMode ? -1 : (int) playerStats[5])), 1);
                    break;
                case 7697784:
                    {
                        int value = priceAtCursor();
                        text = replaceParam(texts[345], formatScore(value), 1);
                        break;
                    }
                default:
                    if (hintsActive && message.type == 99) {
                        text = replaceParam(getTierIndex() > -1 ? texts[338] : texts[339], texts[message.textId], 1);
                        break;
                    }
                    text = texts[message.textId];
                    break;
            }
            // The whole layout runs twice, and the box stored on the second pass is the one kept.
            for (int pass = 0; pass < 2; pass++) {
                int padding = 0;
                // Lay out without padding first, then retry with padding if the text still fits
                for (int attempt = 0; attempt < 2; attempt++) {
                    padding = attempt == 0 ? 0 : 9;
                    messageType = message.type;
                    for (int param = 0; param < 8; param++) {
                        textBoxParams[param] = 0;
                    }
                    textBoxParams[6] = getFontHeight(5);
                    if (messageType == 1) {
                        int total;
                        if ((total = takings + tips) >= goldScore) {
                            // The pending total picks the style: 831 at or past the hard limit,
                            // 830 at or past the warning limit, and 832 whenever perfectAwarded is
                            // set.
                            textBoxParams[4] = 831;
                        } else if (total >= bronzeScore) {
                            textBoxParams[4] = 830;
                        } else {
                            textBoxParams[4] = -1;
                        }
                        if (perfectAwarded) {
                            textBoxParams[4] = 832;
                        }
                        // The width is reserved for the wider of the two numbers so the box keeps
                        // its size when the total changes.
                        int numberWidth = max(measureText(5, formatScore(takings)), measureText(5, formatScore(total)));
                        textBoxParams[5] = numberWidth;
                    }
                    textBoxParams[3] = -1;
                    pulseStep = -1;
                    pulseProgress = 0;
                    pulseStart = stateMillis;
                    pulseDuration = 0;
                    if (message.type != 9 && message.type != 11) {
                        if (message.type == 12) {
                            setTextBounds(3, text, max(screenWidth - 240 >> 1, screenWidth >> 4), (screenHeight >> 4) + 14,
                                    screenWidth - max(screenWidth - 240 >> 1, screenWidth >> 4) - max(screenWidth - 240 >> 1, screenWidth >> 4),
                                    screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14), 0, 0, 8, true);
                        } else {
                            setTextBounds(3, text, left, top + padding, screenWidth - left - right, screenHeight - top - bottom - (padding << 1), 0, 0, style, true);
                        }
                    } else {
                        setTextBounds(3, text, left, top, screenWidth - left - right, screenHeight - top - bottom - (padding << 1), 0, 0, style, true);
                    }
                    // A layout is kept when there are no lines, or when scrollPos reaches the
                    // last line end shifted left by 10. Otherwise the next attempt with padding 9
                    // replaces it.
                    if (lineCount <= 0 || scrollPos >= lineEndOffsets[lineCount - 1] << 10) {
                        break;
                    }
                }
                message.x = boxX;
                // Padding grows the stored box by 9 above and 9 below, 18 in all.
                message.y = boxY - padding;
                message.width = boxWidth;
                message.height = boxHeight + (padding << 1);
            }
            selectItem(-1, true);
            buildMessageWidgets();
            return;
        }
    }

    private static void buildMessageWidgets() {
        if (messageHead != messageTail && messages[messageHead].state > 0) {
            Message message = messages[messageHead];
            if (leftButton > 0 && isValidNode(leftButton)) {
                removeNodeLater(leftButton);
            }
            if (rightButton > 0 && isValidNode(rightButton)) {
                removeNodeLater(rightButton);
            }
            if (messagePanel > 0 && isValidNode(messagePanel)) {
                removeNodeLater(messagePanel);
            }
            // Types 7, 10, 8 and 12 leave page widgets alone. Other types disable them all except
            // alwaysEnabledWidget, and the hint widget for types 9 and 11.
            if (message.type != 7 && message.type != 10 && message.type != 8 && message.type != 12) {
                int index = 0;
                int widget = nodes[nodeIndex(0)].childCount > 0 ? nodes[nodeIndex(0)].childIds[0] : -1;
                while (true) {
                    int current = widget;
                    if (index >= nodes[nodeIndex(0)].childCount) {
                        break;
                    }
                    boolean enabled = false;
                    if ((message.type == 9 || message.type == 11) && leftSoftKeyNode == current || alwaysEnabledWidget == current) {
                        enabled = true;
                    }
                    setNodeEnabled(current, enabled);
                    int[] widgetIds = nodes[nodeIndex(0)].childIds;
                    index++;
                    widget = widgetIds[index % nodes[nodeIndex(0)].childCount];
                }
            }
            int panel;
            // The full-screen disabled panel sits one layer under the buttons, so only the message
            // buttons can take input.
            setNodePriority(panel = addNode(16384, 0, 0, 0, screenWidth, screenHeight, true), 2147483646);
            setNodeEnabled(panel, false);
            messagePanel = panel;
            leftButton = -1;
            rightButton = -1;
            // Buttons exist only while the message is fully shown.
            if (messageHead != messageTail && messages[messageHead].state > 0 && messages[messageHead].state == 2) {
                int leftX = screenWidth >> 5;
                int rightX = screenWidth - (screenWidth >> 5);
                int leftY;
                int rightY = leftY = screenHeight - (screenHeight >> 6);
                if (isLandscape()) {
                    rightX = leftX = screenWidth - (screenWidth >> 5);
                    leftY = screenHeight - (screenHeight >> 5);
                    rightY = screenHeight >> 5;
                }
                // Anchor bits follow the Graphics anchor constants
                if (message.leftCommand != -1) {
                    // 36 is LEFT | BOTTOM, 40 is RIGHT | BOTTOM and 24 is RIGHT | TOP. In
                    // landscape both buttons sit on the right edge, the left one at the bottom and
                    // the right one at the top.
                    int anchor = 36;
                    if (isLandscape()) {
                        anchor = 40;
                    }
                    int labelId;
                    int icon;
                    // The label is 28 when a right command also exists, otherwise 27. Its size
                    // comes from the icon when one exists, otherwise from the text.
                    int buttonWidth = (icon = softKeyIconFor(labelId = message.rightCommand != -1 ? 28 : 27)) > -1 ? getFrameWidth(icon) : measureText(3, texts[labelId]);
                    int buttonHeight = icon > -1 ? getFrameHeight(icon) : getFontHeight(3);
                    int button;
                    setNodeParam(button = addLabeledNode(16640, 0, texts[labelId], (anchor & 1) != 0 ? leftX - (buttonWidth >> 1) : (anchor & 8) != 0 ? leftX - buttonWidth : leftX,
                            (anchor & 2) != 0 ? leftY - (buttonHeight >> 1) : (anchor & 0x20) != 0 ? leftY - buttonHeight : leftY, buttonWidth, buttonHeight), 1, icon);
                    setNodeFlag(button, 128, false);
                    setNodeEnabled(button, true);
                    addCandidate(button, 196625, 1);
                    setNodePriority(button, Integer.MAX_VALUE);
                    setNodeActive(button);
                    leftButton = button;
                }
                if (message.rightCommand != -1) {
                    int anchor = 40;
                    if (isLandscape()) {
                        anchor = 24;
                    }
                    int icon;
                    int buttonWidth = (icon = softKeyIconFor(29)) > -1 ? getFrameWidth(icon) : measureText(3, texts[29]);
                    int buttonHeight = icon > -1 ? getFrameHeight(icon) : getFontHeight(3);
                    int button;
                    setNodeParam(button = addLabeledNode(16896, 0, texts[29], (anchor & 1) != 0 ? rightX - (buttonWidth >> 1) : (anchor & 8) != 0 ? rightX - buttonWidth : rightX,
                            (anchor & 2) != 0 ? rightY - (buttonHeight >> 1) : (anchor & 0x20) != 0 ? rightY - buttonHeight : rightY, buttonWidth, buttonHeight), 1, icon);
                    setNodeFlag(button, 128, false);
                    setNodeEnabled(button, true);
                    addCandidate(button, 43, 1);
                    addCandidate(button, 43, 1);
                    setNodePriority(button, Integer.MAX_VALUE);
                    setNodeActive(button);
                    rightButton = button;
                }
                return;
            }
            return;
        }
    }

    private static void onMessageButton(int widgetKind, int key) {
        if (messageHead != messageTail && messages[messageHead].state > 0 && messages[messageHead].state == 2) {
            Message message = messages[messageHead];
            // 16640 and 16896 are the kinds given to the left and right buttons in
            // buildMessageWidgets.
            if (widgetKind == 16640 && message.leftCommand != -1) {
                if (keyFlag(key, 1) == 0) {
                    answerMessage(message, currentState(), message.leftCommand);
                    return;
                }
                answerMessage(message, currentState(), message.leftCommand);
                return;
            }
            if (widgetKind == 16896 && message.rightCommand != -1) {
                answerMessage(message, currentState(), message.rightCommand);
            }
            return;
        }
    }

    private static void answerMessage(Message message, int state, int command) {
        // An open dialog: command 1 answers yes (item 14) and command 2 no (item 15). A non-host
        // that declines leaves the session unless in states 0 to 2, then returns to menu page 2.
        if (dialogOpen) {
            if (command == 1) {
                activateItem(14, 1);
            } else if (command == 2) {
                activateItem(15, 1);
                if (!hosting && active) {
                    if (state != 1 && state != 0 && state != 2) {
                        requestExit();
                    }
                    pushPage(2);
                }
            }
            dismissMessage();
            return;
        }
        if (active) {
            if (currentState() == 11 || currentState() == 10 || message.textId == 7697782 || message.textId == 7697781 || message.textId == 7697784) {
                dismissMessage();
                waitingForMessage = false;
            }
            if (currentState() != 16) {
                closeMessage();
            }
            // Type 8 never resumes the game. Otherwise commands 0 and 1, and the two listed ids,
            // resume with true.
            if (message.type != 8) {
                handleKey(command == 1 || command == 0 || message.textId == 7697782 || message.textId == 7697784);
            }
            // The results (state 16) stay while they count; they close once fire has left them.
            if (state == 16 && currentState() != 16) {
                closeMessage();
            }
            enterState();
        }
    }

    private static boolean isMessageBlocking() {
        // Only while hints are active, and a type 10 message never blocks.
        if (hintsActive && messageHead != messageTail && messages[messageHead].type != 10) {
            return true;
        }
        return false;
    }

    /**
     * The write order must match loadCameraState exactly: two players of four ints each, then two
     * shorts, 36 bytes in all.
     */
    private static void saveCameraState() {
        try {
            for (int player = 0; player < 2; player++) {
                dataOutputStream.writeInt(cameraPos[player]);
                dataOutputStream.writeInt(cameraFixed[player]);
                dataOutputStream.writeInt(targetFixed[player]);
                dataOutputStream.writeInt(targetPos[player]);
            }
            // Only the low 16 bits are kept, and readShort restores them sign-extended.
            dataOutputStream.writeShort(boardCursorX);
            dataOutputStream.writeShort(boardCursorY);
        } catch (Exception e) {
        }
    }

    private static void loadCameraState() {
        try {
            for (int player = 0; player < 2; player++) {
                cameraPos[player] = dataInputStream.readInt();
                cameraFixed[player] = dataInputStream.readInt();
                targetFixed[player] = dataInputStream.readInt();
                targetPos[player] = dataInputStream.readInt();
            }
            boardCursorX = dataInputStream.readShort();
            boardCursorY = dataInputStream.readShort();
            // resetCamera runs only if every read succeeded. A failed read still leaves the
            // fields read before it overwritten.
            resetCamera();
        } catch (Exception e) {
        }
    }
    private static int previousState;
    private static byte[] fontData;
    private static int keyCode;
    private static int scrollMax;
    private static boolean cameraEnabled;
    private static boolean levelLoading;
    private static int selectedX;
    private static int selectedY;
    private static int cursorTimer;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static String[] menuItemLabels;
    private static byte[] scratchBytes;
    private static int[] tempPoint;
    private static int[] cameraPos;
    private static int[] cameraFixed;
    private static int[] viewOrigin;
    private static int[] cameraSpeed;
    private static int[] targetFixed;
    private static int[] targetPos;
    private static int[] rectA;
    private static int[] rectB;
    private static int offsetX;
    private static int offsetY;
    private static boolean offsetDirty;
    private static int[] markers;
    private static int[] slotExtras;
    private static int[] levelStats;
    private static short[] paths;
    private static boolean powerActive;
    private static int powerReduction;

    private static void resetOffsets() {
        offsetX = 0;
        offsetY = 0;
        offsetDirty = true;
    }

    private static void spawnEffect(boolean show) {
        removeEntities(83);
        addEntity(3, 83, -1, 500);
        vibrate(100);
    }

    private static void snapToTarget() {
        targetFixed[0] = targetPos[0] << 14;
        targetFixed[1] = targetPos[1] << 14;
    }

    /**
     * True unless both fixed values equal the target shifted into 14-bit fixed point exactly.
     */
    private static boolean isAwayFromTarget() {
        if (targetFixed[0] == targetPos[0] << 14
                && targetFixed[1] == targetPos[1] << 14)
            return false;
        else
            return true;
    }

    /**
     * Target then position are set and both fixed copies made equal, so isAwayFromTarget is false
     * and the camera does not glide from an old position. Does nothing with the camera disabled.
     */
    private static void resetCamera() {
        if (!cameraEnabled)
            return;

        updateCameraTarget();
        snapToTarget();
        updateCameraPosition();
        cameraFixed[0] = cameraPos[0] << 14;
        cameraFixed[1] = cameraPos[1] << 14;
        cameraOffset[0] = cameraPos[0];
        cameraOffset[1] = cameraPos[1] - viewOrigin[1];
    }

    /**
     * rect and anchor hold x, y, width, height, handled per axis. With no anchor, rect is resized
     * to maxSize about its centre. Otherwise rect grows to cover the anchor plus margin on both
     * sides. If that exceeds maxSize, it is cut to maxSize about its centre and shifted to keep
     * the near edge of that span. An axis already at maxSize is left alone.
     */
    private static void fitRange(int[] rect, int[] anchor, int[] maxSize, int margin) {
        for (int i = 0; i < 2; i++) {
            if (anchor == null) {
                rect[i] += (rect[i + 2] - maxSize[i]) >> 1;
                rect[i + 2] = maxSize[i];
            } else {
                // An empty axis starts from the anchor's centre.
                if (rect[i + 2] == 0)
                    rect[i] = anchor[i] + (anchor[i + 2] >> 1);
                else if (rect[i + 2] >= maxSize[i])
                    continue;
                int j = min(rect[i], anchor[i] - margin);
                int k = max(rect[i] + rect[i + 2], anchor[i] + anchor[i + 2] + margin);
                if (k - j > maxSize[i]) {
                    rect[i] += (rect[i + 2] - maxSize[i]) >> 1;
                    rect[i + 2] = maxSize[i];
                    if (j > rect[i])
                        rect[i] = j;
                    else if (k < rect[i] + rect[i + 2])
                        rect[i] = k - rect[i + 2];
                } else {
                    rect[i] = j;
                    rect[i + 2] = k - j;
                }
            }
        }
    }

    /**
     * x stays 1 pixel inside both side edges. y may sit up to 2 pixels above viewOrigin[1] or past
     * the bottom. Returns true only when neither axis had to be moved.
     */
    private static boolean clampToScreen(int[] rect, int mode) {
        int useW = rect[2];
        int useH = rect[3];
        boolean insideX = false;
        boolean insideY = false;
        if (rect[0] < 1)
            rect[0] = 1;
        else if (rect[0] > screenWidth - useW - 1)
            rect[0] = screenWidth - useW - 1;
        else
            insideX = true;
        if (rect[1] < viewOrigin[1] - 2)
            rect[1] = viewOrigin[1] - 2;
        else if (rect[1] > screenHeight - useH + 2)
            rect[1] = screenHeight - useH + 2;
        else
            insideY = true;
        // keep the bottom right corner free
        int reservedHeight = getFontHeight(3);
        int reservedWidth = screenWidth / 3;
        // A rectangle reaching into the bottom right area, a third of the width wide and one
        // font-3 line high, is moved above it and flush with the right edge.
        if (rect[1] + rect[3] >= screenHeight - reservedHeight && rect[0] + rect[2] >= screenWidth - reservedWidth) {
            rect[1] = screenHeight - reservedHeight - rect[3];
            rect[0] = screenWidth - rect[2];
            insideY = false;
            insideX = false;
        }
        return insideX & insideY;
    }

    // Draws alternating skip/draw runs; a run length of 255 is followed by a 16-bit length.
    private static void drawSpans(byte[] data, int start, int end, int x, int y, int width, boolean isFlip) {
        boolean skipping = true;
        int column = 0;
        for (int i = start; i < end;) {
            int runLength = data[i] & 255;
            i++;
            if (runLength == 255) {
                runLength = ((data[i] & 255) << 8) | (data[i + 1] & 255);
                i += 2;
            }
            if (!skipping)
                if (isFlip)
                    drawHLine(x + width - column - runLength, y, x + width - column);
                else
                    drawHLine(x + column, y, (x + column + runLength));
            column += runLength;
            skipping = !skipping;
            while (column >= width) {
                column -= width;
                y++;
            }
        }
    }

    private static String formatScore(int score) {
        return texts[41] + groupEvery3("" + score, texts[42]);
    }

    /**
     * 3725 seconds give 1, 2 and 5; each value under 10 gets a "0" padding entry before it, in the
     * order the text expects.
     */
    private static String formatTime(int timeInSeconds, boolean longFormat) {
        int hours = timeInSeconds / 3600;
        int minutes = (timeInSeconds % 3600) / 60;
        int seconds = timeInSeconds % 60;
        String hourPadding = "";
        if (hours < 10)
            hourPadding = "0";
        String minutePadding = "";
        if (minutes < 10)
            minutePadding = "0";
        String secondPadding = "";
        if (seconds < 10)
            secondPadding = "0";
        String[] placeholderValues = {hourPadding, "" + hours, minutePadding,
                "" + minutes, secondPadding, "" + seconds};
        return formatParams(longFormat ? texts[77] : texts[76],
                placeholderValues);
    }

    private static void drawBadge(int type, int targetX, int targetY, int srcX,
                                  int srcY, int width, int height) {
        drawClipped(1457, targetX, targetY, 20, width, height,
                srcX, srcY);
    }

    private static void drawGradientBackground() {
        int w = screenWidth;
        int h = screenHeight;
        int divider = screenHeight >> 3;
        int topColor = 15648761;
        int bottomColor = 8404891;
        fillGradientRect(0, 0, w, h, bottomColor, topColor, divider);
    }

    private static void drawOverlay() {
        drawGradientBackground();
        // The current page counts as 0 while no menu is open or while stackDepth is negative.
        if (((menuBuilt && stackDepth >= 0) ? pageStack[stackDepth] : 0) == 0
                && levelLoading)
            return;

        if (((menuBuilt && stackDepth >= 0) ? pageStack[stackDepth] : 0) == 0)
            return;

        if (((menuBuilt && stackDepth >= 0) ? pageStack[stackDepth] : 0) == 16
                || ((menuBuilt && stackDepth >= 0) ? pageStack[stackDepth] : 0) == 15
                || ((menuBuilt && stackDepth >= 0) ? pageStack[stackDepth] : 0) == 17
                || ((menuBuilt && stackDepth >= 0) ? pageStack[stackDepth] : 0) == 5) {
            for (int i = 0; i < screenWidth; i += 323) {
                drawFrame(730, i, screenHeight - 48, 36, 0);
            }
            for (int i = 0; i < screenWidth; i += 323) {
                drawFrame(731, i, screenHeight, 36, 0);
            }
        }
    }

    /**
     * Only the low 12 bits of imageCode pick the image; the rectangle is centred on x, y. A 40 by 20
     * image at 100, 50 gives 80, 40, 40, 20.
     */
    private static void layoutRect(int[] rect, int imageCode, int x, int y) {
        int w = getFrameWidth((imageCode & 4095));
        int h = getFrameHeight((imageCode & 4095));
        rect[0] = x - (w / 2);
        rect[1] = y - (h / 2);
        rect[2] = w;
        rect[3] = h;
    }

    private static void drawMarkerIcon(int image, int x, int y, int flags) {
        int entityProgress;
        int phase;

        // Bit 16 shakes the icon; flags >> 5 selects the entity. Only the first 500 of each 1500
        // progress steps shake, one full sine turn, up to about 17 pixels. The shake points inward
        // from the left edge and never reverses.
        if ((flags & 16) != 0
                && (entityProgress = getEntityProgress(84, flags >> 5)) >= 0
                && (phase = ((entityProgress * 6) & 16383) * 1500 >> 14) < 500) {
            int shake = ((23 * sineTable[((phase * 16384 / 500) >> 5) & 511] >> 14) * 75) / 100;
            if (x < 23)
                x += max(0, shake);
            else
                x -= max(0, shake);
        }

        drawFrame(image, x, y - 2, 3, 0);

        if ((flags & 1) != 0) {
            if (image >= 1325 && image <= 1333) {
                drawFrame(image + 1, x + 2, y + 9, 3, 0);
            } else if (image >= 1335 && image <= 1345) {
                drawFrame(1346, x + 2, y + 9, 3, 0);
            }
        } else {
            // Bit 8 draws only the overlay picked by bits 5 to 9 and skips the bit 2 badge.
            if ((flags & 8) != 0) {
                int overlay;
                if ((overlay = 1391 + ((flags >> 5) & 31)) >= 0)
                    drawFrame(overlay, x, y - 2, 3, 0);
                return;
            }
            if ((flags & 2) != 0) {
                if ((flags & 4) != 0)
                    drawFrame(1388, x, y - 2, 3, 0);
                else
                    drawFrame(1386, x, y - 2, 3, 0);
            }
        }
    }

    // Each marker takes three ints: image, packed position and flags.
    private static int addMarker(int image, int x, int y, int flags) {
        int i = 0;
        for (int n = 0; n < 30; n++) {
            if (markers[i] == -1) {
                layoutRect(rectA, image, x, y);
                // Bit 1 is set only when the marker needed no clamping; drawMarkerIcon draws the extra
                // image only for such markers.
                if (clampToScreen(rectA, 1))
                    flags |= 1;
                int centerX = rectA[0] + rectA[2] / 2;
                int centerY = rectA[1] + rectA[3] / 2;
                markers[i] = image;
                // The centre is taken after clamping, so layoutMarkers rebuilds the clamped
                // rectangle from it.
                markers[i + 1] = packXY(centerX, centerY);
                markers[i + 2] = flags;
                return i;
            }
            i += 3;
        }
        return -1;
    }

    private static void layoutMarkers() {
        int handledMask = 0;
        int usedMask = 0;
        int lastUsedSlot = 0;
        for (int k = 0; k < 30; k++) {
            if (markers[k * 3] != -1) {
                usedMask |= (1 << k);
                lastUsedSlot = k;
            }
        }

        // usedMask marks used marker slots and handledMask handled ones; 30 slots fit in an int. Each
        // pass seeds a group from the first unhandled marker, and the loop ends once every used
        // marker is handled.
        while (handledMask != usedMask) {
            for (int k = 0; k <= lastUsedSlot; k++) {
                int seedOffset = k * 3;
                if ((usedMask & (1 << k)) == 0)
                    continue;
                if ((handledMask & (1 << k)) != 0)
                    continue;

                int numInGroup = 1;
                int groupMask = 1 << k;
                handledMask |= (1 << k);

                // Positions are read back with x in the high 16 bits and y as the sign-extended
                // low 16 bits.
                layoutRect(rectA, markers[seedOffset], markers[seedOffset + 1] >> 16, (short) markers[seedOffset + 1]);

                int j;
                boolean mergedAny;
                // The merged rectangle grows, so later markers skipped on an earlier pass may now
                // overlap it; repeat until a pass merges nothing. Markers before k are already
                // handled and never join this group.
                do {
                    mergedAny = false;
                    for (j = k + 1; j <= lastUsedSlot; j++) {
                        if ((usedMask & (1 << j)) == 0)
                            continue;
                        if ((handledMask & (1 << j)) != 0)
                            continue;

                        int otherOffset = j * 3;
                        layoutRect(rectB, markers[otherOffset], markers[otherOffset + 1] >> 16, (short) markers[otherOffset + 1]);

                        // A group seeded by image 1343 never takes in other markers.
                        if (markers[seedOffset] == 1343)
                            continue;

                        boolean intersect;

                        int aLeft = rectA[0];
                        int bLeft = rectB[0];
                        int aRight = rectA[0] + rectA[2] - 1;
                        int bRight = rectB[0] + rectB[2] - 1;
                        int aTop = rectA[1];
                        int bTop = rectB[1];
                        int aBottom = rectA[1] + rectA[3] - 1;
                        int bBottom = rectB[1] + rectB[3] - 1;

                        if (aBottom >= bTop && aTop <= bBottom && aRight >= bLeft && aLeft <= bRight) {
                            rectA[0] = min(aLeft, bLeft);
                            rectA[1] = min(aTop, bTop);
                            rectA[2] = max(aRight, bRight) - rectA[0] + 1;
                            rectA[3] = max(aBottom, bBottom) - rectA[1] + 1;
                            intersect = true;
                        } else {
                            intersect = false;
                        }

                        if (intersect) {
                            groupMask |= (1 << j);
                            handledMask |= (1 << j);
                            numInGroup++;
                            mergedAny = true;
                        }
                    }

                    if (mergedAny) {
                        int iconSize = 23;
                        // The group box is at least 23 wide and 21 tall plus 10 per extra member,
                        // with integer halving: three markers give 21 + 2*21/2 = 42.
                        int fullGroupMinSize = 21 + ((numInGroup - 1) * 21 / 2);
                        if (iconSize > rectA[2] || fullGroupMinSize > rectA[3]) {
                            rectA[0] -= max(0, iconSize - rectA[2]) / 2;
                            rectA[1] -= max(0, fullGroupMinSize - rectA[3]) / 2;
                            rectA[2] = max(iconSize, rectA[2]);
                            rectA[3] = max(fullGroupMinSize, rectA[3]);
                            clampToScreen(rectA, 1);
                        }
                    }
                } while (mergedAny);

                if (numInGroup == 1) {
                    int singleOffset = k * 3;
                    drawMarkerIcon(markers[singleOffset], markers[singleOffset + 1] >> 16,
                            (short) markers[singleOffset + 1], markers[singleOffset + 2]);
                } else {
                    // Grouped icons are stacked down from the box at 10 pixel steps, so the first
                    // is drawn 20 below its top.
                    int anchorX = rectA[0] + 11;
                    int anchorY = rectA[1] + 10;

                    for (int memberSlot = k; memberSlot <= lastUsedSlot; memberSlot++) {
                        if ((groupMask & (1 << memberSlot)) == 0)
                            continue;
                        anchorY += 10;
                        int memberOffset = memberSlot * 3;
                        drawMarkerIcon(markers[memberOffset], anchorX, anchorY, markers[memberOffset + 2]);
                    }
                }
            }
        }
    }

    private static int scaleByLevel(int level, int mode) {
        int phase = 0;
        int scale = 100;
        int maxDelta;
        // level is 14-bit fixed point. Below half, the scale climbs linearly, so 4096 gives 50
        // percent. From half up it is 100 percent plus a sine wobble of at most 20 that fades to 0
        // over one full turn by 16384. Mode 0 uses sine; other modes use the entry a quarter turn
        // (128 of 512) later.
        if (level >= 8192) {
            int t = (50 * ((level - 8192) * 100 / 50)) >> 14;
            phase = t * 32768 / 50 / 2;
            maxDelta = 20 * (50 - t) / 50;
        } else {
            scale = (100 * (level * 100 / 50)) >> 14;
            maxDelta = 0;
        }
        int result = scale;
        if (maxDelta > 0)
            result = 100 + ((maxDelta * ((mode == 0) ? sineTable[(phase >> 5) & 511]
                    : sineTable[((phase >> 5) + 128) & 511])) >> 14);
        // Percent back to 14-bit fixed point: 50 gives 8192.
        return result * 16384 / 100;
    }

    private static void drawGrid() {
        int h = screenHeight;
        int w = screenWidth;
        // Going up to w and h inclusive covers a partial tile at the right and bottom.
        for (int x = 0; x <= w; x += 32)
            for (int y = 0; y <= h; y += 32)
                drawFrame(27, x, y, 20, 0);
    }

    private static void drawIconByType(int x, int y, int width,
                                       int height, int iconType) {
        if (iconType == 1)
            drawPanel(2, x, y, width, height, true, 16251903);
        else if (iconType == 2)
            drawPanel(3, x, y, width, height, false, 0);
        else if (iconType == 6)
            drawPanel(1457, x, y, width, height, true, 16251903);
        else if (iconType == 7)
            drawPanel(890, x, y, width, height, false, 0);
    }

    private static void drawPanel(int image, int panelLeft, int panelTop, int width, int height,
                                  boolean filled, int fillColor) {
        int sourceWidth = getFrameWidth(image);
        int sourceHeight = getFrameHeight(image);
        // Nine-slice: corners take a third of the image, with the right and bottom edges taking
        // the rounding remainder, so 50 gives 16 and 18. A box too small for two edges grows to
        // them and shifts by half the shortfall to stay centred.
        int leftSlice = sourceWidth / 3;
        int rightSlice = sourceWidth - leftSlice * 2;
        int topSlice = sourceHeight / 3;
        int bottomSlice = sourceHeight - topSlice * 2;
        int edgesWidth = leftSlice + rightSlice;
        int edgesHeight = topSlice + bottomSlice;
        int middleWidth = width - edgesWidth;
        int middleHeight = height - edgesHeight;
        if (middleWidth < 0) {
            panelLeft += (middleWidth >> 1);
            middleWidth = 0;
            width = edgesWidth;
        }
        if (middleHeight < 0) {
            panelTop += (middleHeight >> 1);
            middleHeight = 0;
            height = edgesHeight;
        }
        drawClipped(image, panelLeft, panelTop, 20, leftSlice, topSlice, 0, 0);
        drawClipped(image, (panelLeft + width) - rightSlice, panelTop, 20, rightSlice,
                topSlice, sourceWidth - rightSlice, 0);
        drawClipped(image, panelLeft, (panelTop + height) - bottomSlice, 20, leftSlice,
                bottomSlice, 0, sourceHeight - bottomSlice);
        drawClipped(image, (panelLeft + width) - rightSlice, (panelTop + height)
                        - bottomSlice, 20, rightSlice, bottomSlice, sourceWidth - rightSlice,
                sourceHeight - bottomSlice);
        drawTiled(image, panelLeft + leftSlice, panelTop, middleWidth, topSlice, leftSlice,
                topSlice, leftSlice, 0);
        drawTiled(image, panelLeft, panelTop + topSlice, leftSlice, middleHeight, leftSlice,
                topSlice, 0, topSlice);
        drawTiled(image, (panelLeft + width) - rightSlice, panelTop + topSlice,
                rightSlice, middleHeight, rightSlice, topSlice, sourceWidth
                        - rightSlice, topSlice);
        drawTiled(image, panelLeft + leftSlice, (panelTop + height) - bottomSlice,
                middleWidth, bottomSlice, leftSlice, bottomSlice, leftSlice, sourceHeight
                        - bottomSlice);
        if (!filled)
            drawTiled(image, panelLeft + leftSlice, panelTop + topSlice, middleWidth,
                    middleHeight, leftSlice, topSlice, leftSlice, topSlice);
        else {
            graphics.setColor(fillColor);
            graphics.fillRect(panelLeft + leftSlice, panelTop + topSlice, middleWidth, middleHeight);
        }
    }

    private static void drawTiled(int image, int x, int y, int width, int height,
                                  int tileWidth, int tileHeight, int srcX, int srcY) {
        // Edge tiles are cut to the space left; a size of zero or less draws nothing.
        for (int by = 0; by < height; by += tileHeight)
            for (int bx = 0; bx < width; bx += tileWidth)
                drawClipped(image, x + bx, y + by, 20,
                        min(tileWidth, width - bx), min(tileHeight,
                                height - by), srcX, srcY);
    }

    private static void drawHorizontalBar(int id, int x, int y, int length, int transform) {
        // The clip is restored afterwards so callers keep their own clip.
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        setClipRect(x, y, 362, savedH);
        int step = getFrameWidth(889);
        for (int i = x; i < x + 362; i += step)
            drawFrame(889, i, y, 20, transform);
        setClipRect(savedX, savedY, savedW, savedH);
    }

    private static void drawVerticalBar(int id, int x, int y, int length, int transform) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        setClipRect(x, y, savedW, 271);
        int step = getFrameHeight(889);
        for (int i = y; i < y + 271; i += step)
            drawFrame(889, x, i, 20, transform);
        setClipRect(savedX, savedY, savedW, savedH);
    }

    private static void drawLabelCentered(String text, int id, int y, int width) {
        int tw = measureText(id, text);
        int x = (screenWidth >> 1) - width / 2;
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        setClipRect(x, y, width, getFontHeight(id) << 1);
        // Text that fits starts at the left edge of the centred box.
        if (tw < width) {
            drawStyledText(id, text, x, y, Graphics.TOP | Graphics.LEFT);
            setClipRect(savedX, savedY, savedW, savedH);
            return;
        }
        // text wider than the box scrolls with a repeated copy behind it
        int offset = 0;
        int cycleTime;
        // Every 7 seconds the text waits 3 seconds, then slides left by its width plus a sixteenth
        // of the screen over 4 seconds. A second copy trails by that distance so the loop looks
        // seamless.
        if ((cycleTime = stateMillis % 7000) >= 3000) {
            int t = cycleTime - 3000;
            offset = tw + (screenWidth >> 4);
            x -= offset * (t % 4000) / 4000;
        }
        drawStyledText(id, text, x, y, Graphics.TOP | Graphics.LEFT);
        int nextX;
        if (offset > 0 && (nextX = x + offset) < screenWidth)
            drawStyledText(id, text, nextX, y, Graphics.TOP | Graphics.LEFT);
        setClipRect(savedX, savedY, savedW, savedH);
    }

    /**
     * Per used slot: its number, 35 ints, then up to 20 path triples of shorts. The list ends
     * early after a negative first short, which is written alone. A byte of -1 ends the data.
     */
    private static void saveUnits() {
        try {
            for (int i = 1; i <= 31; i++) {
                if (getSlot(i, 0) == 0)
                    continue;
                dataOutputStream.writeByte(i);
                for (int j = 0; j < 35; j++)
                    dataOutputStream.writeInt(getSlot(i, j));

                int s = (i - 1) * 3 * 20;
                for (int j = 0; j < 20; j++) {
                    short num = paths[s];
                    dataOutputStream.writeShort(num);
                    if (num < 0)
                        break;
                    s++;
                    dataOutputStream.writeShort(paths[s]);
                    s++;
                    dataOutputStream.writeShort(paths[s]);
                    s++;
                }
            }
            dataOutputStream.writeByte(-1);
        } catch (Exception e) {
        }
    }

    private static void loadUnits() {
        try {
            // Slots missing from the stream stay free with paths at -1.
            clearUnits();
            int index;
            while ((index = dataInputStream.readByte()) != -1) {
                for (int j = 0; j < 35; j++)
                    setSlot(index, j, dataInputStream.readInt());

                index = (index - 1) * 3 * 20;
                for (int i = 0; i < 20; i++) {
                    short num = dataInputStream.readShort();
                    paths[index] = num;
                    if (num < 0)
                        break;
                    index++;
                    paths[index] = dataInputStream.readShort();
                    index++;
                    paths[index] = dataInputStream.readShort();
                    index++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * slotExtras is cleared over dataSlots.length, so it must be at least that long.
     */
    private static void clearUnits() {
        for (int i = 0; i < dataSlots.length; i++) {
            dataSlots[i] = 0;
            slotExtras[i] = 0;
        }

        int len = paths.length;
        for (int i = 0; i < len; i++)
            paths[i] = -1;
    }

    private static int getLevelStat(int type, int stat) {
        // 16 stats per type, starting at type 5.
        return levelStats[((type - 5) << 4) + stat];
    }

    private static int getUnitStat(int type, int propertyType) {
        int ret = 0;

        // Type 1 gains 18 per upgrade level on even properties 0 to 6, so level 2 adds 36.
        if ((propertyType == 0
                || propertyType == 2
                || propertyType == 4
                || propertyType == 6)
                && type == 1)
            ret = (isSecondProfile() ? playerStats[160] : playerStats[14]) * 18;

        return unitStats[(type - 1) * 13 + propertyType] + ret;
    }

    /**
     * Slots are 1-based with 35 ints each; property 0 holds the type, and 0 means free.
     */
    private static int getSlot(int slot, int property) {
        return dataSlots[(slot - 1) * 35 + property];
    }

    private static void setSlot(int slot, int property, int value) {
        dataSlots[(slot - 1) * 35 + property] = value;
    }

    /**
     * Returns the slot number 1 to 31, or -1 when none is free. All 35 properties are zeroed
     * before defaults are set.
     */
    private static int allocSlot(int type) { // Allocate an item from a pool.
        for (int i = 1; i <= 31; i++) {
            if (getSlot(i, 0) == 0) {
                // Slot is free.
                for (int j = 0; j < 35; j++)
                    dataSlots[(i - 1) * 35 + j] = 0;
                setSlot(i, 0, type);

                int unitSpeed = 100;
                if (type >= 5) {
                    setSlot(i, 17, 5);
                    setSlot(i, 19, 5);
                    setSlot(i, 18, 5);
                    setSlot(i, 16, -1);
                    setSlot(i, 15, -1);

                    unitSpeed = getLevelStat(type, 3);
                    int delay = getLevelStat(type, 1);
                    // The power lowers the delay but never below 10.
                    if (powerActive)
                        delay = max(10, delay - powerReduction);
                    // Upgrade level 5 with delay 30 gives 950 * 30 = 28500.
                    setSlot(i, 12, (1000 - playerStats[5] * 10) * delay);
                } else if (type == 1) {
                    // Upgrade levels 1 to 3 raise the type 1 value to 120, 140 or 160.
                    if ((isSecondProfile() ? playerStats[160] : playerStats[14]) == 1)
                        unitSpeed = 120;
                    else if ((isSecondProfile() ? playerStats[160] : playerStats[14]) == 2) {
                        unitSpeed = 140;
                    } else if ((isSecondProfile() ? playerStats[160] : playerStats[14]) == 3) {
                        unitSpeed = 160;
                    }
                }

                setSlot(i, 8, unitSpeed);
                return i;
            }
        }
        return -1;
    }

    private static void setSlotPosition(int slot, int x, int y) {
        // Cell coordinates become 14-bit fixed point at the cell centre: x 3 gives 3 * 16384 +
        // 8192 = 57344. Properties 2 and 3 start equal to it; property 10 keeps the raw y.
        setSlot(slot, 4, (x << 14) + 8192);
        setSlot(slot, 5, (y << 14) + 8192);
        setSlot(slot, 2, getSlot(slot, 4));
        setSlot(slot, 3, getSlot(slot, 5));
        setSlot(slot, 10, y);
    }

    /**
     * Values are stored as given, without the fixed-point shift used by setSlotPosition.
     */
    private static void setSlotTarget(int slot, int x, int y) {
        setSlot(slot, 4, x);
        setSlot(slot, 5, y);
    }

    /**
     * Positions and levels are fixed point with 14 fraction bits, so 16384 is one tile or one level
     * step and 8192 is half of one. Units run 1..31, each owning 35 ints from (unit - 1) * 35, with a
     * packed, zero-ended list in fields 25..34.
     */
    private static int[] workInts;
    private static byte[] workBytes;
    private static int menuSelection;
    private static int keyStates;
    private static int timerValue;
    private static int randomSeed;
    private static int soundState;
    private static int pointerX;
    private static int pointerY;
    private static int messageId;
    private static int popupState;
    private static int bestScore;
    private static short[] pathBuffer;
    private static int[] unitQueue;
    private static int[] cityQueue;
    private static int[] tileDataInts;
    private static int[] moveCosts;
    private static int recordCount;
    private static int familyMask;
    private static byte[] payQueue;
    private static int gridWidth;
    private static int entranceCol;
    private static int cooldown29;
    private static int currentPlayer;
    private static int bonusSlot1;
    private static int bonusSlot2;
    private static int bonusSlot3;
    private static int bonusSlot4;
    private static short[] pathTable;
    private static boolean[] visitedFlags;

    /**
     * Returns 0 for +y, 1 for -y, 2 for -x, 3 for +x and -1 when both deltas are zero. On a route
     * it uses slots 2 minus 6, otherwise the target in slots 4 and 5 minus the position.
     */
    private static int getDirection(int unit) {
        int dx;
        int dy;
        if (getSlot(unit, 15) >= 0) {
            dx = getSlot(unit, 2) - getSlot(unit, 6);
            dy = getSlot(unit, 3) - getSlot(unit, 7);
        } else {
            dx = getSlot(unit, 4) - getSlot(unit, 2);
            dy = getSlot(unit, 5) - getSlot(unit, 3);
        }

        int absDx = abs(dx);
        int absDy = abs(dy);
        // Horizontal wins unless dy exceeds 1.5 times dx: dx 2 and dy 3 give 3 > 3, false, so it
        // faces vertically.
        if (absDx * 3 / 2 > absDy) {
            if (dx > 0) {
                return 3;
            } else {
                return 2;
            }
        } else if (absDy != 0) {
            if (dy > 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    private static boolean isUnitMoving(int unit) {
        if (getDirection(unit) != -1 || getSlot(unit, 15) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for the first 100 of each period, and the period shrinks as less time remains: 4000
     * left gives a period of 400.
     */
    private static boolean isBlinkPhase(int unit) {
        int elapsed = getSlot(unit, 11);
        int remaining = getSlot(unit, 12) - elapsed;
        int period = 3200;
        if (remaining <= 15000) {
            period = 1600;
        }

        if (remaining <= 10000) {
            period = 800;
        }

        if (remaining <= 5000) {
            period = 400;
        }

        if (remaining <= 2000) {
            period = 200;
        }

        return elapsed % period < 100;
    }

    private static int getWholeLevel(int unit) {
        // Rounds the level up to whole steps: 16384 gives 1, 16385 gives 2, and 0 gives 0 because
        // -1 shifted right stays -1.
        return (getSlot(unit, 13) - 1 >> 14) + 1;
    }

    /**
     * A non-zero delta moves the floored level and clamps it to 0..5; a zero delta only rounds up,
     * so 20000 becomes 32768.
     */
    private static void adjustLevel(int unit, int delta) {
        int value = getSlot(unit, 13);
        if (delta != 0) {
            setSlot(unit, 13, clamp((value >> 14) + delta, 0, 5) << 14);
        } else {
            // round the fixed-point level up to a whole step
            setSlot(unit, 13, min(value + 16384 - 1 >> 14, 5) << 14);
        }

        // Elapsed time is zeroed before the duration is recomputed, so the rescale in updateSpeed
        // keeps it at zero.
        setSlot(unit, 11, 0);
        updateSpeed(unit);
    }

    /**
     * Zero marks an empty entry; a link already present is ignored, and a full list of 10 drops
     * the new link without notice.
     */
    private static void addUnitLink(int unit, int link) {
        int base = (unit - 1) * 35 + 25;

        for (int index = 0; index < 10; ++index) {
            if (dataSlots[base + index] == link) {
                return;
            }
        }

        for (int index = 0; index < 10; ++index) {
            if (dataSlots[base + index] == 0) {
                dataSlots[base + index] = link;
                return;
            }
        }
    }

    /**
     * Returns the filled length of the list, the index of the first zero, or 10 when full; this
     * relies on the list staying packed.
     */
    private static int countLinks(int unit) {
        int base = (unit - 1) * 35 + 25;

        for (int index = 0; index < 10; ++index) {
            if (dataSlots[base + index] == 0) {
                return index;
            }
        }

        return 10;
    }

    /**
     * Pops the head, shifts the rest left and zeroes the last entry so the list stays packed; an
     * empty list gives 0.
     */
    private static int removeFirstEntry(int unit) {
        int first = getSlot(unit, 25);
        int offset = (unit - 1) * 35 + 25;

        for (int index = 1; index < 10; ++index) {
            dataSlots[offset] = dataSlots[offset + 1];
            ++offset;
        }

        dataSlots[offset] = 0;
        return first;
    }

    private static void clearLinks(int unit) {
        int offset = (unit - 1) * 35 + 25;

        for (int index = 0; index < 10; ++index) {
            dataSlots[offset] = 0;
            ++offset;
        }
    }

    private static int getFirstLink(int unit) {
        return getSlot(unit, 25);
    }

    private static int countActiveUnits() {
        int count = 0;

        // Types 1..4 are the leader and structures, so only type 5 and up count.
        for (int unit = 1; unit <= 31; ++unit) {
            int type;
            if ((type = getSlot(unit, 0)) != 0 && type >= 5) {
                ++count;
            }
        }

        return count;
    }

    private static int getTargetIndex(int unit, int unused) {
        // Only role 3 units have a target, keyed by slot 9.
        return getSlot(unit, 1) == 3 ? findSlotByKey(getSlot(unit, 9)) : -1;
    }

    /**
     * Searches currentPlayer's list, not the given unit's, matching the key against the top 16
     * bits of each entry; the scan stops at the first zero, and keys of 0 or less give -1.
     */
    private static int findSlotByKey(int key) {
        if (key > 0) {
            int base = (currentPlayer - 1) * 35 + 25;
            int entry;

            for (int index = 0; index < 10 && (entry = dataSlots[base + index]) != 0; ++index) {
                if (entry >> 16 == key) {
                    return index;
                }
            }
        }

        return -1;
    }

    private static void drawPlayerUnits(int unitRow) {
        for (int unit = 1; unit <= 31; ++unit) {
            int type = getSlot(unit, 0);
            if (unit != pieceUnderCursor[0] && type != 0 && getSlot(unit, 10) == unitRow) {
                int posX = getSlot(unit, 2);
                int posY = getSlot(unit, 3);
                if (getStageType() != 3 && getStageType() != 4 || posX < gridWidth << 14) {
                    // setClipRect sets the clip region here; the saved values restore it after each
                    // unit so a narrowed clip never carries over to the next one.
                    int savedClipX = clipX;
                    int savedClipY = clipY;
                    int savedClipWidth = clipWidth;
                    int savedClipHeight = clipHeight;
                    if (getStageType() == 7 && posX >= entranceCol - 1 << 14 && posY < 65536) {
                        int top = 37 - cameraOffset[1];
                        top -= 68;
                        setClipRect(0, top, screenWidth, screenHeight);
                    }

                    if (getStageType() == 5 && posX >= entranceCol - 2 << 14 && posX <= entranceCol + 2 << 14 && posY < 16384) {
                        int top = -5 - cameraOffset[1];
                        top -= 60;
                        setClipRect(0, top, screenWidth, screenHeight - top);
                    }

                    // 245760 and 147456 are 15 and 9 tiles in fixed point.
                    if ((getStageType() == 4 || getStageType() == 5) && posX >= 245760 && posY < 147456) {
                        int bottom = 107 - cameraOffset[1];
                        bottom -= 2;
                        setClipRect(0, 0, screenWidth, bottom);
                    }

                    drawUnit(unit, false, 0);
                    setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
            }
        }
    }

    private static int getUnitColor(int unit, int colorIndex) {
        // -1 means the unit type's own colour.
        return colorIndex == -1 ? getUnitStat(getSlot(unit, 0), 12) : colorTable[colorIndex];
    }

    private static boolean isInPayQueue(int unit) {
        boolean found = false;

        for (int index = 0; index < payQueue.length; ++index) {
            if (payQueue[index] == unit) {
                found = true;
            }
        }

        return found;
    }

    private static void drawInfoPanel(int scale, int x, int y) {
        // scale is a fixed-point fraction of customersServed: 8192 with customersServed 20 shows 10 icons, never
        // more than 31.
        int count = min(scale * customersServed >> 14, 31);
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int height;
        // Nothing is drawn when the saved clip ends at or above the top edge.
        if ((height = min(42, savedClipY + savedClipHeight)) <= 0) {
            return;
        }

        setClipRect(x, y, 141, min(savedClipHeight - (y - savedClipY), height));
        x += 21;
        int step = 0;
        if (count > 1) {
            // Icons spread across 99 pixels: customersServed 12 gives a step of 9.
            step = 99 / min(customersServed - 1, 30);
        }

        for (int index = 0; index < count; ++index) {
            int iconY = y + 2;
            int iconX = x;
            int customerType;
            // slotExtras rows use the unit layout of 35 ints: field 13 level, 16 colour index, 17
            // rank offset.
            if ((customerType = slotExtras[index * 35]) != 0) {
                int style = getUnitStat(customerType, 11);
                int level = (slotExtras[index * 35 + 13] - 1 >> 14) + 1;
                int rank = min(26, getLevelStat(customerType, 4 + slotExtras[index * 35 + 17]));
                int topFrame = 1243 + rank * 3;
                int levelFrame = 1093 + style * 15 + max(0, level - 1);
                drawFrame(892, iconX, iconY, 17, 0);
                drawFrame(levelFrame, iconX, iconY, 17, 0);
                Graphics g = graphics;
                int colorIndex = slotExtras[index * 35 + 16];
                g.setColor(colorIndex == -1 ? getUnitStat(customerType, 12) : colorTable[colorIndex]);
                int maskIndex = rank * 3;
                drawSpans(tileBitmap, frameOffsets[maskIndex], frameOffsets[maskIndex + 1], iconX - 24, iconY, 48, false);
                drawFrame(topFrame, iconX, iconY, 17, 0);
            }

            x += step;
        }

        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void drawUnit(int unit, boolean noCamera, int yOffset) {
        boolean showBars = currentState() == 5 || currentState() == 6;
        int posX = getSlot(unit, 2);
        int posY = getSlot(unit, 3);
        // project the fixed-point map position onto the isometric screen
        int screenX = ((gridHeight << 14) - 32768 - posY << 1) + (fixedMul(posX, posY) << 1) / 12 + posX * 12 >> 14;
        // Example: posY 3.0 (49152) gives (688128 - 81920) >> 14 = 37, that is 14 pixels per row
        // less a 5-row lift.
        int screenY = posY * 14 - 81920 >> 14;
        if (!noCamera) {
            screenY += yOffset;
        }

        int animTime = 0;
        int type = getSlot(unit, 0);
        int pose = getDirection(unit);
        int flip = 0;
        boolean isLeader = type == 1;
        boolean isStructure = type < 5 && !isLeader;
        // Types 2, 3 and 4 stay hidden until bonusSlot4 reaches bonusSlot1, bonusSlot2 and
        // bonusSlot3 in turn.
        if (type == 2 && bonusSlot4 < bonusSlot1) {
            return;
        }

        if (type == 3 && bonusSlot4 < bonusSlot2) {
            return;
        }

        if (type == 4 && bonusSlot4 < bonusSlot3) {
            return;
        }

        boolean moving = pose != -1;
        boolean onRoute = getSlot(unit, 15) >= 0;
        if ((isLeader || isStructure) && !moving) {
            pose = 0;
            int order;
            int terrain;
            // A standing leader or structure turns to pose 1 when the record named by the top 16
            // bits of its head order has terrain 4..7 or 14..16.
            if ((order = getFirstLink(unit)) > 0 && ((terrain = getRecordField(order >> 16, 0)) == 4 || terrain == 14
                    || terrain == 5 || terrain == 15 || terrain == 6 || terrain == 16 || terrain == 7)) {
                pose = 1;
            }
        }

        if (onRoute) {
            animTime = getSlot(unit, 15) / 100;
        } else if (moving) {
            animTime = getSlot(unit, 14) / 100;
        }

        int frame;
        if (pose == 1) {
            frame = getUnitStat(type, 4) + animTime % getUnitStat(type, 5);
        } else if (pose == 0) {
            frame = getUnitStat(type, 2) + animTime % getUnitStat(type, 3);
            if (isLeader && !moving) {
                frame = getUnitStat(type, 0);
            }

            int progress;
            if (isLeader && (progress = getEntityProgress(35, 0)) >= 0) {
                int step;
                // Progress 0..16384 maps to 0..6 and steps 4..6 fold back to 2..0, so the frame
                // rocks back and forth: 12000 gives 5, shown as 1.
                if ((step = progress * 7 >> 14) >= 4) {
                    step = 6 - step;
                }

                // These frames come right after the pose-0 walk frames.
                frame = step + getUnitStat(type, 2) + getUnitStat(type, 3);
            }
        } else if (pose != 2 && pose != 3) {
            if (!isLeader && !isStructure && indexOfSlot(unit) < 0) {
                frame = getUnitStat(type, 1);
            } else {
                frame = getUnitStat(type, 0);
            }

            pose = 0;
        } else {
            frame = getUnitStat(type, 6) + animTime % getUnitStat(type, 7);
            if (pose == 3) {
                pose = 2;
                // Facing +x reuses the -x frames mirrored with flip 4.
                flip = 4;
            }
        }

        boolean active = moving | onRoute;
        if (!noCamera) {
            screenX -= cameraOffset[0];
            screenY -= cameraOffset[1];
            int cell;
            if (!active && (cell = getSlot(unit, 9)) > 0) {
                // Standing units are nudged by the cell score scaled by 362/1024.
                screenX += getIntPart(getRecordDrawOffset(cell)) * 362 >> 10;
                screenY += getLowShort(getRecordDrawOffset(cell)) * 362 >> 10;
                if (!isLeader && !isStructure) {
                    int cellType;
                    if ((cellType = getRecordField(cell, 0)) != 2 && cellType != 5) {
                        if (cellType == 3) {
                            --screenY;
                        }
                    } else {
                        ++screenY;
                    }
                }
            }
        }

        screenY += 10;
        if (isLeader) {
            screenY -= 10;
        }

        // && binds tighter than ||, so noCamera only suppresses the shadow for units found by
        // indexOfSlot, not for leaders, structures or moving units.
        if (isLeader || isStructure || active || indexOfSlot(unit) >= 0 && !noCamera) {
            drawFrame(910, screenX, screenY + getUnitStat(type, 10), 33, 0);
        }

        int frameHeight = getFrameHeight(frame);
        int level = getWholeLevel(unit);
        int baseY = screenY;
        int topY = screenY - frameHeight;
        // Facing away, the base item goes under the body layers; every other pose draws it on top
        // further down.
        if (pose == 1) {
            drawTopCentred(frame, screenX, topY, flip);
        }

        if (isLeader) {
            if (pose == 0) {
                drawFrame(815, screenX, topY, 17, 0);
            } else if (pose == 1) {
                drawFrame(816, screenX, topY, 17, 0);
            } else {
                drawFrame(817, screenX, topY, 17, flip);
            }
        } else if (!isStructure) {
            int style = getUnitStat(type, 11);
            int orderFamily = min(26, getLevelStat(type, 4 + getSlot(unit, 17)));
            // Each style has 15 frames, 5 levels for each of poses 0..2: style 2, pose 1, level 3
            // gives 1093 + 30 + 5 + 2 = 1130.
            int baseFrame = 1093 + style * 15 + pose * 5;
            int levelFrame = baseFrame + max(0, level - 1);
            int topFrame = 1243 + orderFamily * 3 + pose;
            if (levelFrame > 0) {
                drawFrame(levelFrame, screenX, topY, 17, flip);
            }

            graphics.setColor(getUnitColor(unit, getSlot(unit, 16)));
            // Masks come three per rank, one per pose, which is why pose 3 is folded into 2.
            int maskIndex = orderFamily * 3 + pose;
            drawSpans(tileBitmap, frameOffsets[maskIndex], frameOffsets[maskIndex + 1], screenX - 24, topY, 48, flip != 0);
            if (topFrame > 0) {
                drawFrame(topFrame, screenX, topY, 17, flip);
            }
        }

        if (pose != 1) {
            drawTopCentred(frame, screenX, topY, flip);
        }

        if (type == 10) {
            if (active && pose != 0) {
                if (pose == 2 || pose == 3) {
                    drawTopCentred(1092, screenX, topY, flip);
                }
            } else {
                drawTopCentred(1091, screenX, topY, 0);
            }
        }

        if (!isLeader && !isStructure) {
            if (!active && isFortified(unit) && !noCamera) {
                if (isInPayQueue(unit)) {
                    drawFrame(1426, screenX, baseY - 22 - 10, 3, 0);
                } else {
                    drawFrame(1426, screenX, baseY - 22, 3, 0);
                }
            }

            boolean busy = isActiveUnit(unit);
            int progressStep = -1;
            boolean blinking = false;
            int cell;
            int terrain = (cell = getSlot(unit, 9)) > 0 ? getRecordField(cell, 0) : 0;
            int barY = !active && terrain != 7 ? baseY - 72 : topY - 4;
            if (!busy && showBars && (getSlot(unit, 21) & 4) == 0 && (getSlot(unit, 21) & 2) == 0) {
                if (level <= 1) {
                    int phase;
                    // Of every ten 100-tick phases only 1 and 2 pick another frame, so the marker
                    // flashes briefly.
                    if ((phase = stateMillis / 100 % 10) != 1 && phase != 2) {
                        phase = 0;
                    }

                    drawFrame(phase + 1441, screenX, barY, 17, 0);
                }

                boolean boosted = cooldown27 > 0 || isFortified(unit) || cooldown29 > 0
                        || !active && terrain >= 11 && terrain <= 16;
                int pipFrame = boosted ? 1388 : 1386;
                int progress;
                if ((progress = getEntityProgress(24, unit)) != -1) {
                    // Quarters of the fixed-point progress, 0..4, with 4 only at exactly 16384.
                    progressStep = progress << 2 >> 14;
                }

                for (int pip = 4; pip >= 0; --pip) {
                    int pipImage = pip < level ? pipFrame : 1390;
                    int pipOffset = pip * 5 - 10;
                    // Only the top filled pip blinks, and not in demo mode, while moving or while
                    // progress is shown.
                    if (!demoMode && !active && pip == level - 1 && isBlinkPhase(unit) && progressStep == -1) {
                        ++pipImage;
                        blinking = true;
                    }

                    drawFrame(pipImage, screenX + pipOffset, barY, 3, 0);
                    // Progress is drawn on the first empty pip.
                    if (pip == level && progressStep != -1) {
                        drawFrame(progressStep + 1391, screenX + pipOffset, barY, 3, 0);
                    }
                }
            }

            int iconY = barY - 14;
            int icon = -1;
            int order = getFirstLink(unit);
            if ((getSlot(unit, 21) & 4) != 0) {
                drawMarkerIcon(1344, screenX, iconY + 9, 1);
            } else if ((getSlot(unit, 21) & 2) != 0) {
                drawMarkerIcon(1345, screenX, iconY + 9, 1);
            } else if (order > 0) {
                // Order 10 is caught here, so the role-2 range below only reaches 2..9, icons
                // 1335..1342.
                if (order == 10) {
                    if (!active) {
                        icon = 1343;
                    }
                } else {
                    int role;
                    if ((role = getSlot(unit, 1)) == 1) {
                        int orderFamily;
                        if ((orderFamily = getOrderFamily(order)) >= 2 && orderFamily <= 6 && !active) {
                            // Families 2..6 pick every second icon, 1325, 1327 up to 1333.
                            icon = (orderFamily - 2 << 1) + 1325;
                        }
                    } else if (role == 2) {
                        if (order >= 2 && order <= 10 && !active) {
                            icon = order - 2 + 1335;
                        }
                    } else {
                        int targetIndex;
                        if (role == 3 && (targetIndex = getTargetIndex(unit, 0)) >= 0) {
                            icon = targetIndex + 1347;
                            // While moving, the role-3 icon sits over the target record's tile
                            // instead of the unit; with no target it is dropped.
                            if (active) {
                                int target;
                                if ((target = getSlot(unit, 9)) > 0) {
                                    int col = getRecordField(target, 3);
                                    int row = getRecordField(target, 2);
                                    // Same layout in whole tiles: gridHeight 10, row 3, col 4
                                    // gives 10 + 2 + 48 + 7 = 67, and the next line gives 42 - 12
                                    // = 30.
                                    int targetScreenX = (gridHeight - 2 - row << 1) + (col * row << 1) / 12 + col * 12 + 7;
                                    int targetScreenY = row * 14 - 7 - 5;
                                    screenX = targetScreenX - cameraOffset[0];
                                    iconY = targetScreenY - (cameraOffset[1] + 49);
                                } else {
                                    icon = -1;
                                }
                            }
                        }
                    }
                }
            }

            if (icon >= 0) {
                int markerFlags = 0;
                // Priority: flag 16 carries the unit number, else the progress step, both shifted
                // above bit 5; 2 marks a blink with under 5000 left.
                if ((getSlot(unit, 21) & 16) != 0) {
                    markerFlags = 0 | (16 | unit << 5);
                } else if (level > 0 && progressStep != -1) {
                    markerFlags = 0 | (8 | progressStep << 5);
                } else if (blinking && getSlot(unit, 12) - getSlot(unit, 11) < 5000) {
                    markerFlags = 2;
                }

                addMarker(icon, screenX, iconY, markerFlags);
            }
        }
    }

    /**
     * Each unit owns 20 route points of three shorts (time, x, y) from (unit - 1) * 60; only the
     * times are reset, and slot 15 at -1 marks the unit as off route.
     */
    private static void resetRoute(int unit) {
        int offset = (unit - 1) * 3 * 20;

        for (int index = 0; index < 20; ++index) {
            paths[offset] = -1;
            offset += 3;
        }

        setSlot(unit, 15, -1);
    }

    private static boolean interpolateRoute(int unit, int time) {
        boolean finished = false;
        int offset = (unit - 1) * 3 * 20;
        int index = 0;

        // each route point holds (time, x, y); -1 marks the end of the route
        while (index < 20) {
            short pointTime;
            if ((pointTime = paths[offset]) == -1) {
                finished = true;
                offset -= 3;
                break;
            }

            if (pointTime <= time) {
                offset += 3;
                ++index;
                continue;
            }

            // A time before the first point is pulled up to it, so the unit sits on the first
            // point.
            if (index == 0) {
                time = pointTime;
            }
            break;
        }

        short endTime = paths[offset];
        // Route points are whole tiles; adding 8192 puts the unit on the tile centre.
        int endX = (paths[offset + 1] << 14) + 8192;
        int endY = (paths[offset + 2] << 14) + 8192;
        if (time != endTime && !finished) {
            offset -= 3;
            short startTime = paths[offset];
            int startX = (paths[offset + 1] << 14) + 8192;
            int startY = (paths[offset + 2] << 14) + 8192;
            if (time == startTime) {
                setSlotTarget(unit, startX, startY);
            } else {
                // Example: from x 2 at time 0 to x 4 at time 1000, time 250 gives 40960 + 32768 *
                // 250 / 1000 = 49152, which is 3.0.
                setSlotTarget(unit, startX + (endX - startX) * (time - startTime) / (endTime - startTime),
                        startY + (endY - startY) * (time - startTime) / (endTime - startTime));
            }
        } else {
            setSlotTarget(unit, endX, endY);
        }

        // True once the time passes the last point, which leaves the unit on that point.
        return finished;
    }

    private static boolean isFortified(int unit) {
        return (getSlot(unit, 21) & 1) != 0;
    }

    private static void updateSpeed(int unit) {
        // Unit 1 keeps its duration.
        if (unit != 1) {
            int cell;
            int terrain = (cell = getSlot(unit, 9)) > 0 ? getRecordField(cell, 0) : 0;
            int factor = 1;
            // Terrain 11, 13, 15 and 16 double the duration, as do fortifying and alert; the
            // factor stops at 4.
            if (terrain >= 11 && terrain <= 16 && terrain != 12 && terrain != 14) {
                factor = 2;
            }

            if (isFortified(unit)) {
                factor <<= 1;
            }

            if (cooldown27 > 0 || cooldown29 > 0) {
                factor <<= 1;
            }

            int type = getSlot(unit, 0);
            int duration = getLevelStat(type, 1) * min(factor, 4) * 1000;
            int oldDuration = getSlot(unit, 12);
            // The elapsed time keeps its share of the duration, in steps of 1024 to keep the
            // product inside int; old 4000, new 8000, elapsed 1000 gives 1000 * 7 / 3 = 2333, not
            // exactly 2000.
            if (duration != oldDuration) {
                setSlot(unit, 12, duration);
                // rescale the elapsed time to the new duration
                setSlot(unit, 11, getSlot(unit, 11) * (duration >> 10) / (oldDuration >> 10));
            }
        }
    }

    private static void updateAllSpeeds() {
        for (int unit = 1; unit <= 31; ++unit) {
            if (getSlot(unit, 0) >= 5) {
                updateSpeed(unit);
            }
        }
    }

    /**
     * Writes 4 pay-queue bytes, familyMask, recordCount as one byte, then four ints per record;
     * loadBoardRecords must read in the same order. Any stream error ends the write quietly.
     */
    private static void saveBoardRecords() {
        try {
            for (int index = 0; index < 4; ++index) {
                dataOutputStream.writeByte(payQueue[index]);
            }

            dataOutputStream.writeInt(familyMask);
            dataOutputStream.writeByte(recordCount);

            for (int record = 1; record <= recordCount; ++record) {
                for (int field = 0; field < 4; ++field) {
                    dataOutputStream.writeInt(getRecordField(record, field));
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private static void loadBoardRecords() {
        // An error stops the load, leaving the fields read so far updated.
        try {
            for (int index = 0; index < 4; ++index) {
                payQueue[index] = dataInputStream.readByte();
            }

            familyMask = dataInputStream.readInt();
            // readByte is signed, so only counts 0..127 round-trip; above that no records are
            // read.
            recordCount = dataInputStream.readByte();

            for (int record = 1; record <= recordCount; ++record) {
                for (int field = 0; field < 4; ++field) {
                    setRecordField(record, field, dataInputStream.readInt());
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private static int getOrderFamily(int index) {
        return unitFamilies[index - 1];
    }

    private static void addRecord(int col, int row, int type) {
        // Field 1 is not written here.
        setRecordField(++recordCount, 0, type);
        setRecordField(recordCount, 3, col);
        setRecordField(recordCount, 2, row);
    }

    /**
     * Records are 1-based and hold 4 ints: 0 type, 1 owner, 2 row, 3 column.
     */
    private static int getRecordField(int record, int field) {
        return recordFields[(record - 1 << 2) + field];
    }

    private static void setRecordField(int record, int field, int value) {
        recordFields[(record - 1 << 2) + field] = value;
    }

    private static int getOwnerId(int record) {
        // Type 7 records take their owner from payQueue[0].
        return getRecordField(record, 0) == 7 ? payQueue[0] : getRecordField(record, 1);
    }

    /**
     * Types 1..6 pair with 11..16, so 3 and 13 match either way round.
     */
    private static boolean isSameFamily(int first, int second) {
        if (first == second) {
            return true;
        } else if (first >= 1 && first <= 6 && second == first - 1 + 11) {
            return true;
        } else if (second >= 1 && second <= 6 && first == second - 1 + 11) {
            return true;
        } else {
            return false;
        }
    }

    private static int findIdleRecord(int type) {
        for (int record = 1; record <= recordCount; ++record) {
            // Owner 0 means unowned; 0 is returned when nothing matches, since records start at 1.
            if (isSameFamily(type, getRecordField(record, 0)) && getRecordField(record, 1) == 0) {
                return record;
            }
        }

        return 0;
    }

    private static int findFamilyRecord(int type) {
        for (int record = 1; record <= recordCount; ++record) {
            if (isSameFamily(type, getRecordField(record, 0))) {
                return record;
            }
        }

        return 0;
    }

    private static int findNearestIdle(int type, int col, int row) {
        // Squared distance; records at 100000 or more, about 316 tiles, are never picked, and ties
        // keep the earlier record.
        int bestDistance = 100000;
        int best = 0;

        for (int record = 1; record <= recordCount; ++record) {
            if (isSameFamily(type, getRecordField(record, 0)) && getRecordField(record, 1) == 0) {
                int recordCol = getRecordField(record, 3);
                int recordRow = getRecordField(record, 2);
                int distance = (recordCol - col) * (recordCol - col) + (recordRow - row) * (recordRow - row);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = record;
                }
            }
        }

        return best;
    }

	private static final int ANIM_TICK_CYCLE = 1000;
	private static final int ANIM_TICK_HALF = 500;
	private static final int ANIM_LABEL_CYCLE = 36;

	private static int hasteLeft;
	private static int cellSmallGauge;
	private static int cellType;
	private static ByteArrayOutputStream saveStream;
	private static boolean bossAlive;
	private static int[] lookupTable;
	private static int usedRecordMask;
	private static int bombCount;
	private static int cooldown28;
	private static int cooldown30;
	private static int pendingItem;
	private static String hintText;
	private static int challengeKindMask;
	private static int challengeChargerLevel;
	private static int challengeBombLevel;
	private static boolean[] eventFlags;

	private static int indexOfSlot(int value)
	{
		for (int i = 0; i < 4; i++)
			if (payQueue[i] == value)
				return i;
		return -1;
	}

	private static int findRecordAt(int x, int y)
	{
		for (int i = 1; i <= recordCount; i++)
			if (getRecordField(i, 3) == x && getRecordField(i, 2) == y)
				return i;
		return 0;
	}

	private static int getRecordPos(int i) { return packXY(getRecordField(i, 3), getRecordField(i, 2)); }

	private static int countActiveSlots()
	{
		int count = 0;
		for (int i = 0; i < 4; i++)
			if (payQueue[i] != 0) count++;
		return count;
	}

	private static int countUsableSlots()
	{
		int count = 0;
		for (int i = 0; i < 4; i++)
		{
			byte slot;
			if ((slot = payQueue[i]) != 0 && getSlot(slot, 0) != 0
				&& (getSlot(slot, 21) & 0x20) == 0)
				count++;
		}
		return count;
	}

	private static int findBaseRecord()
	{
		int result = -1;
		for (int i = 0; i < recordFields.length; i += 4)
		{
			if (recordFields[i] == 7)
			{
				result = i / 4 + 1;
				break;
			}
		}
		return result;
	}

	private static int getCellType(int i, int j)
	{
		return (cellGrid[i + j * gridWidth] >> 8) & 0xff;
	}

	private static void setCellType(int i, int j, int value)
	{
		int cell = cellGrid[i + j * gridWidth];
		cellGrid[i + j * gridWidth] = (cell & 0xffff00ff) | (value << 8);
	}

	private static void drawEntity(int type, int x, int y)
	{
		int spriteId;
		spriteId = cellOwner[4] + type - 1;
		if (spriteId >= cellOwner[8] && spriteId <= cellOwner[9])
			x -= 11;
		else if (spriteId > cellOwner[9] && spriteId <= cellOwner[10])
			return;

		if (type <= 0 || type > cellOwner[5]) return;
		if (spriteId < 16738049 || spriteId >= 16738082)
		{
			drawFrame(spriteId, x, y, 36, 0);
		}
		else if (spriteId != 16738053) return;
		else drawFrame(1564, x, y, 36, 0);
	}

	private static void drawCell(int cellRecord, int kind, int x, int y, int cellIdx)
	{
		boolean inShop = isInMenu();

		int lift = 0;
		if (kind == 10) return;
		if (kind == 32) return;

		if (kind == 27 || kind == 28)
		{
			int spriteId;
			int timer;
			boolean featureOn = isFeatureEnabled(kind);
			if (inShop || featureOn)
			{
				if (kind == 27) { spriteId = featureOn ? 1427 : 833; timer = cooldown27; }
				else { spriteId = featureOn ? 1432 : 834; timer = cooldown28; }

				if (timer > 0)
					spriteId += (timer * 5) >> 14;
				else if ((usedRecordMask & (1 << findIdleRecord(kind))) != 0)
					spriteId += 4;
				drawFrame(spriteId, x, y, 33, 0);

				if (timer > 0)
				{
					y -= getFrameHeight(spriteId);
					drawFrame(1383 + (entityClock / 300) % 3, x, y, 3, 0);
				}
			}
			if (inShop && priceOf(cellRecord) > 0
				&& priceOf(cellRecord) > readOptionInt(isSecondProfile() ? 156 : 6))
				drawFrame(837, x, y - 7, 3, 0);
			return;
		}

		if (kind == 29 || kind == 30)
		{
			boolean featureOn = isFeatureEnabled(kind);
			int spriteId;
			int timer;
			if (inShop || featureOn)
			{
				if (kind == 29) { spriteId = featureOn ? 1427 : 833; timer = cooldown29; }
				else { spriteId = featureOn ? 1432 : 834; timer = cooldown30; }

				if (timer > 0)
					spriteId += (timer * 5) >> 14;
				else if ((usedRecordMask & (1 << findIdleRecord(kind))) != 0)
					spriteId += 4;
				drawFrame(spriteId, x, y, 33, 0);

				if (timer > 0)
				{
					y -= getFrameHeight(spriteId);
					drawFrame(1383 + (entityClock / 300) % 3, x, y, 3, 0);
				}
			}
			if (inShop && priceOf(cellRecord) > 0
				&& priceOf(cellRecord) > readOptionInt(isSecondProfile() ? 156 : 6))
				drawFrame(837, x, y - 7, 3, 0);
			return;
		}

		if (kind == 31)
		{
			int flag = challengeMode ? (challengeKindMask & 0x80000000) != 0 ? 1 : 0
				: (isSecondProfile() ? playerStats[180] : playerStats[151]) > 0 ? 1 : 0;
			if (inShop || flag != 0)
			{
				if (flag != 0)
				{
					int spriteId = 1437;
					int phase;
					if (bonusTimer2 > 0 && (phase = (bonusTimer2 / ANIM_LABEL_CYCLE) % 15 - 10) >= 0)
					{
						if (phase >= 3) phase = 5 - phase;
						spriteId = phase + 1438;
					}
					drawFrame(spriteId, x, y, 33, 0);
				}
				else if (inShop)
					drawFrame(835, x, y, 33, 0);
			}
			if (inShop && priceOf(cellRecord) > 0
				&& priceOf(cellRecord) > readOptionInt(isSecondProfile() ? 156 : 6))
				drawFrame(837, x, y - 7, 3, 0);
			return;
		}

		if (!inShop && kind == 8
			&& (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) == 0)
			return;

		if (kind < 17 || kind > 20)
		{
			int spriteId = kind + 846 - 1;
			if (boardItemCounts[cellIdx] > -1
				&& (boardItemCounts[cellIdx] == kind || boardItemCounts[cellIdx] == kind - 10))
			{
				if (boardItemCounts[cellIdx] == 2)
				{
					spriteId = 861;
					lift = 1;
				}
				else if (boardItemCounts[cellIdx] == 3)
				{
					spriteId = 862;
					lift = 1;
				}
				else if (boardItemCounts[cellIdx] == 4)
				{
					spriteId = 863;
					lift = 1;
				}
				else if (boardItemCounts[cellIdx] == 5)
				{
					spriteId = 864;
					lift = 1;
				}
				else if (boardItemCounts[cellIdx] == 6)
				{
					spriteId = 865;
					lift = 1;
				}
				if (lift != 0 && kind >= 12)
					spriteId += 6;
			}
			if (kind > 10) spriteId--;
			if (kind > 16) spriteId -= 4;
			if (kind >= 21 && kind <= 26)
				spriteId = 871 + (kind - 21);

			if (kind != 7 && kind == 8)
			{
				if ((challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) == 0)
				{
					spriteId = 877;
				}
				else
				{
					spriteId = 878 + ((challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) - 1 << 1);
					if (!inShop && chargeTimer > 0)
						spriteId++;
				}
			}
			loadSprite(spriteId);
			lift = getFrameHeight(spriteId);
			y += 10 - lift;

			drawFrame(spriteId, x, y, 17, 0);
			if (kind == 9)
			{
				int bombIcons = inShop
					? (challengeMode ? challengeBombLevel : isSecondProfile() ? (int) playerStats[161] : (int) playerStats[15])
					: bombCount;
				if (!inShop)
				{
					if (localeIndex >> 16 == 2 && (short) localeIndex == 1)
						bombIcons--;
				}
				int rowY = y + 8;
				int rowX = x - ((bombIcons - 1) * 22 / 2) / 2;
				for (int k = 0; k < bombIcons; k++)
				{
					// the last icon blinks
					if (k == bombIcons - 1 && pendingItem == 0 && (stateMillis % ANIM_TICK_CYCLE) < ANIM_TICK_HALF)
					{
						rowX += 11;
						continue;
					}
					drawFrame(1425, rowX, rowY, 3, 0);
					rowX += 11;
				}
			}
		}
		else if (inShop)
		{
			if (kind == 17)
			{
				int iconId = 743 + (isSecondProfile() ? playerStats[160] : playerStats[14]) * 18;
				drawFrame(910, x, y + getUnitStat(1, 10), 33, 0);
				drawTopCentred(iconId, x, y - getFrameHeight(iconId), 0);
				drawTopCentred(815, x, y - getFrameHeight(815), 0);
			}
			else
			{
				int step = kind - 18;
				int iconId = getUnitStat(step + 2, 0);
				if (!hasUpgrade(step)) iconId--;
				drawFrame(910, x, y + getUnitStat(step + 2, 10), 33, 0);
				drawFrame(iconId, x, y, 33, 0);
			}
			lift = 51;
			y -= lift;
		}
		if (inShop && priceOf(cellRecord) > 0)
		{
			if (kind >= 27 && kind <= 31)
			{
				if (cellPrices[cellRecord] <= readOptionInt(isSecondProfile() ? 156 : 6))
					return;
			}
			else if ((kind == 8 && (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) == 0)
				|| (kind >= 21 && kind <= 26) || (kind >= 18 && kind <= 20))
			{
				if (priceOf(cellRecord) > readOptionInt(isSecondProfile() ? 156 : 6))
					drawFrame(837, x, y + lift / 4, 3, 0);
				return;
			}
			else
			{
				int bonusShift = 0;
				int matches = 0;
				int slotPos = 0;
				for (int col = 0; col < gridWidth; col++)
				{
					for (int row = 0; row < gridHeight; row++)
					{
						int cellKind;
						cellKind = getCellType(col, row);
						int cellSlot;
						if ((cellSlot = findRecordAt(col, row)) == cellRecord)
							slotPos = matches;
						if (cellPrices[cellSlot] > 0
							&& ((cellKind != 8) || (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) != 0)
							&& cellKind < 21 && (cellKind < 18 || cellKind > 20)
							&& priceOf(cellSlot) <= readOptionInt(isSecondProfile() ? 156 : 6))
							matches++;
					}
				}

				// the matching cells take turns bobbing their marker
				int turn;
				if (matches > 0 && (turn = stateMillis / 2048 % matches) == slotPos)
				{
					bonusShift = (sineTable[(stateMillis << 4 >> 5) & 0x1ff] * 3) >> 14;
				}

				if (priceOf(cellRecord) <= readOptionInt(isSecondProfile() ? 156 : 6))
				{
					drawFrame(836, x, y + lift / 2 + bonusShift, 3, 0);
					return;
				}
			}
			drawFrame(837, x, y + lift / 2, 3, 0);
		}
	}

	private static void drawStageBackground()
	{
		if (getStageType() == 1) { drawFrame(1561, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 2) { drawFrame(1563, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 3) { drawFrame(1566, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 4) { drawFrame(1568, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 5) { drawFrame(1570, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 6) { drawFrame(1572, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 7) { drawFrame(1574, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 8) { drawFrame(1576, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 9) { drawFrame(1578, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 10) { drawFrame(1580, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		int rowShift = gridHeight - 2 << 1;
		fillGradientRect(rowShift + 2 - cameraOffset[0], -19 - cameraOffset[1] - 56, gridWidth * 12, 56, 0, 7892355, 8);
	}

	private static void drawBoard(int mode)
	{
		int idx = 0;
		for (int i = 0; i < 30; i++)
		{
			markers[idx] = -1;
			idx += 3;
		}
		drawStageBackground();
		if (getStageType() != 2 && getStageType() != 3 && getStageType() != 4)
		{
			for (int row = -2; row < 0; row++)
				drawPlayerUnits(row);
		}
		int focusEntity = cellOwner[11] - cellOwner[4] + 1;
		boolean inShop = isInMenu();
		if (getStageType() == 1)
			drawFrame(1560, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 2)
			drawFrame(1562, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 3)
			drawFrame(1565, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 4)
			drawFrame(1567, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 5)
			drawFrame(1569, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 6)
			drawFrame(1571, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 7)
			drawFrame(1573, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 8)
			drawFrame(1575, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 9)
			drawFrame(1577, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 10)
			drawFrame(1579, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);

		if (getStageType() == 2)
		{
			for (int layer = 0; layer < 2; layer++)
			{
				for (int unit = 1; unit <= 31; unit++)
				{
					if (getSlot(unit, 0) != 0 && getSlot(unit, 10) == layer)
					{
						int excess = getSlot(unit, 2) - 278528;
						int offset = excess > 0 ? excess * 70 / 7 >> 14 : 0;
						int clipHeight = 9 - cameraOffset[1];
						setClipRect(0, 0, screenWidth, clipHeight);
						drawUnit(unit, false, offset);
						setClipRect(0, 0, screenWidth, screenHeight);
					}
				}
			}
		}

		// pass 0: entities in the back range, 2: floor and focused entity, 3: other entities and cells
		for (int pass = 0; pass < 4; pass++)
		{
			int rowY = -cameraOffset[1];
			for (int row = 0; row < gridHeight; row++)
			{
				int subPasses = pass < 3 ? 1 : 2;
				for (int sub = 0; sub < subPasses; sub++)
				{
					int rowX = -cameraOffset[0] + (gridHeight - 2 - row << 1);
					for (int col = 0; col < gridWidth; col++)
					{
						int cellX = rowX + ((col * row << 1) / 12 + col * 12);
						int cell = cellGrid[col + row * gridWidth];
						if (pass == 0)
						{
							int entity;
							if ((entity = cell >> 16 & 0xff) >= cellOwner[6] && entity <= cellOwner[7] && entity != focusEntity)
							{
								// offsets are packed as x in the high and y in the low 16 bits
								drawEntity(entity, cellX + ((getCellDrawOffset(col, row) >> 16) * 362 >> 10),
									rowY + ((short) getCellDrawOffset(col, row) * 362 >> 10));
							}
						}
						else if (pass != 1)
						{
							if (pass == 2)
							{
								int floor;
								if ((floor = cell >>> 24) > 0)
									drawFrame(cellOwner[2] + floor - 1, cellX, rowY, 36, 0);
								int entity;
								if ((entity = cell >> 16 & 0xff) == focusEntity)
								{
									drawEntity(entity, cellX + ((getCellDrawOffset(col, row) >> 16) * 362 >> 10),
										rowY + ((short) getCellDrawOffset(col, row) * 362 >> 10));
								}
							}
							else if (pass == 3)
							{
								if (sub == 0)
								{
									int entity = cell >> 16 & 0xff;
									boolean inBackRange = entity >= cellOwner[6] && entity <= cellOwner[7];
									if (entity > 0 && entity <= cellOwner[5] && !inBackRange)
									{
										drawEntity(entity, cellX + ((getCellDrawOffset(col, row) >> 16) * 362 >> 10),
											rowY + ((short) getCellDrawOffset(col, row) * 362 >> 10));
									}
								}
								else
								{
									int kind;
									if ((kind = cell >> 8 & 0xff) > 0 && kind <= 31
										&& (inShop || kind <= 16 || kind >= 27 && kind <= 31))
									{
										drawCell(inShop ? findRecordAt(col, row) : 0, kind,
											cellX + 7 + ((getCellDrawOffset(col, row) >> 16) * 362 >> 10),
											rowY - 7 + ((short) getCellDrawOffset(col, row) * 362 >> 10), 0);
										if (!inShop && kind == 8)
										{
											if (chargeTimer > 0)
											{
												addMarker(1352 + 9 * (30000 - chargeTimer) / 30001, cellX, rowY - 42, 0);
											}
											else
											{
												int cellSlot;
												int slotPos;
												if ((cellSlot = findRecordAt(col, row)) > 0 && (slotPos = findSlotByKey(cellSlot)) >= 0)
													addMarker(slotPos + 1347, cellX, rowY - 42, 0);
											}
										}
										else
										{
											int cellSlot;
											int slotPos;
											if (!inShop && kind == 7 && countActiveSlots() > 0 && (cellSlot = findRecordAt(col, row)) > 0
												&& (slotPos = findSlotByKey(cellSlot)) >= 0)
												addMarker(slotPos + 1347, cellX - 10, rowY - 42 - 7, 0);
										}
									}
								}
							}
						}
					}
					if (pass == 3 && sub == 1 && (getStageType() != 2 || row >= 2))
						drawPlayerUnits(row);
				}
				rowY += 14;
			}
		}

		if (!inShop && (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) > 0 && chargeCount > 0)
		{
			if (localeIndex >> 16 == 2 && (short) localeIndex == 2)
				chargeCount--;
			int packed = getRecordPos(findIdleRecord(8));
			int baseRow = gridHeight - 2;
			int cellX = (baseRow - (short) packed << 1) + ((packed >> 16) * (short) packed << 1) / 12;
			cellX += (packed >> 16) * 12;
			int cellY = (short) packed * 14 - 5;
			int screenX = cellX - cameraOffset[0];
			int screenY = cellY - cameraOffset[1];
			int offsetX = (getRecordDrawOffset(findIdleRecord(8)) >> 16) * 362 >> 10;
			int offsetY = (short) getRecordDrawOffset(findIdleRecord(8)) * 362 >> 10;
			int iconX = screenX + offsetX;
			int iconY = screenY + offsetY;
			iconX += 22;
			iconY -= 14;
			for (int i = 0; i < chargeCount; i++)
			{
				iconY += 7;
				iconX++;
				// the last marker blinks
				if (i != chargeCount - 1 || pendingItem != 1 || stateMillis % ANIM_TICK_CYCLE >= ANIM_TICK_HALF)
					drawFrame(1423, iconX, iconY, 3, 0);
			}
			if (localeIndex >> 16 == 2 && (short) localeIndex == 2)
				chargeCount++;
		}
		layoutMarkers();
		if (pieceUnderCursor[0] > 0)
			drawUnit(pieceUnderCursor[0], false, 0);
	}

	private static boolean isCellActive(int index)
	{
		int kind = getRecordField(index, 0);
		if (challengeMode)
			return (challengeKindMask & 1 << kind) != 0 && (usedRecordMask & 1 << index) == 0;
		if (kind >= 27 && kind <= 31)
			return isFeatureEnabled(kind) && (usedRecordMask & 1 << index) == 0;
		int tier = challengeMode ? -1 : playerStats[5] <= 50 ? (playerStats[5] - 1) / 10 + 1 : (playerStats[5] - 51) / 5 + 6;
		return (readOptionInt(22 + (tier - 1 << 2) + (tier > 5 ? 1 : 0)) & 1 << index) != 0
			&& (usedRecordMask & 1 << index) == 0;
	}

    private static int applyFlags;
    private static int clampScroll;
    private static int cityCount;
    private static int cursorCol;
    private static int aggression;
    private static int nodeCapacity;
    private static int entranceRow;
    private static int freeNode;
    private static int openHead;
    private static int searchTargetX;
    private static int searchTargetY;
    private static int baseCost;
    private static int nodesAdded;
    private static int nodesExpanded;
    private static int nodesReopened;
    private static int bitRowWidth;
    private static int coinCount3;
    private static int type2Unit;
    private static int type3Unit;
    private static int type4Unit;
    private static int buffD;
    private static int boardCursorX;
    private static int boardCursorY;

    private static void markReachable(boolean relaxed) {
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int cell = getCellType(x, y);
                int cellValue = cell;
                boolean relaxedFlag = relaxed;
                int walkable;
                // The strict pass opens cells 27..31, 9 and 8/1000 only while their feature, bomb
                // count or counter allows it. The relaxed pass opens only 17.
                if (relaxed && cellValue == 17) {
                    walkable = 1;
                } else if (!relaxedFlag && ((cellValue > 0 && (cellValue <= 31 || cellValue == 1000)) ?
                        (((cellValue == 1000) ? 1000 : cellValue) == 27 &&
                                (challengeMode ? (challengeKindMask & 0x8000000) != 0 : (isSecondProfile() ?
                                        playerStats[176] : playerStats[147]) > 0) && cooldown27 <= 0 ||
                                cellValue == 28 &&
                                        (challengeMode ? (challengeKindMask & 0x10000000) != 0 : (isSecondProfile() ?
                                                playerStats[177] : playerStats[148]) > 0) && cooldown28 <= 0 ||
                                cellValue == 29 &&
                                        (challengeMode ? (challengeKindMask & 0x20000000) != 0 : (isSecondProfile() ?
                                                playerStats[178] : playerStats[149]) > 0) && cooldown29 <= 0 ||
                                cellValue == 30 &&
                                        (challengeMode ? (challengeKindMask & 0x40000000) != 0 : (isSecondProfile() ?
                                                playerStats[179] : playerStats[150]) > 0) && cooldown30 <= 0 ||
                                cellValue == 31 &&
                                        (challengeMode ? (challengeKindMask & 0x80000000) != 0 : (isSecondProfile() ?
                                                playerStats[180] : playerStats[151]) > 0) ||
                                cellValue == 9 && bombCount > 0 ||
                                (cellValue == 8 || cellValue == 1000) &&
                                        (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] :
                                                (int) playerStats[16]) > 0 ?
                                0 : -1) : -1) > -1) {
                    walkable = 1;
                } else {
                    // Cells not opened above are walkable unless they appear in this list. In the
                    // relaxed pass only 10, 32, 33 and 7 are blocked.
                    walkable =
                            !(cell == 10 || cell == 33 || (relaxedFlag && cell == 7) ||
                                    cell == 32 ||
                                    (!relaxedFlag && cell == 8 &&
                                            ((challengeMode ? challengeChargerLevel :
                                                    isSecondProfile() ? (int) playerStats[162] :
                                                            (int) playerStats[16]) == 0 || demoMode)) ||
                                    (!relaxedFlag && cell == 9 &&
                                            (challengeMode ? challengeBombLevel :
                                                    isSecondProfile() ? (int) playerStats[161] :
                                                            (int) playerStats[15]) == 0) ||
                                    (!relaxedFlag && cell >= 17 && cell <= 20) ||
                                    (!relaxedFlag && cell >= 27 && cell <= 30) ||
                                    (!relaxedFlag && cell == 31) ||
                                    (!relaxedFlag && cell >= 21 && cell <= 26)) ? 1 : 0;
                }
                if (walkable == 0) {
                    cell = 0;
                }
                // Cells with a value of 0 or less are always marked 0.
                cellCompactFlags[x + y * gridWidth] = (cell > 0) ? (byte) 1 : (byte) 0;
            }
        }
        // Only the strict pass redraws the trail cells with 9, overwriting their 0/1 values.
        if (!relaxed) {
            markTrailCells(true);
        }
    }


    // Per-cell packed draw offsets, indexed x + y * gridWidth: x + 14 in the high 16 bits, y in
    // the low 16 (read by getCellDrawOffset). Not the unit table dataSlots; the level build fills it
    // with 14 << 16, a zero offset.
    private static int[] cellOffsets;

    private static int getCellDrawOffset(int x, int y) {
        if (x + y * gridWidth < 0) {
            return 0;
        }
        // The high 16 bits, minus 14, give the first argument. The low 16 bits, sign-extended,
        // give the second. For example, 0x00120003 gives (4, 3). Only the flat index is checked
        // for being negative, not x and y separately.
        return packXY(((cellOffsets[x + y * gridWidth]) >> 16) - 14,
                (short) (cellOffsets[x + y * gridWidth]));
    }


    private static int getRecordDrawOffset(int index) {
        return getCellDrawOffset(getRecordField(index, 3), getRecordField(index, 2));
    }


    private static boolean isFeatureEnabled(int feature) {
        // In challengeMode, feature n maps to bit n of challengeKindMask (0x8000000 is bit 27). Otherwise it
        // reads playerStats[149 + n] when isSecondProfile(), or playerStats[120 + n]. For n = 27 these
        // are 176 and 147. markReachable repeats these tests inline, so both must change together.
        if (feature == 27) {
            return challengeMode ? (challengeKindMask & 0x8000000) != 0 :
                    (isSecondProfile() ? playerStats[176] : playerStats[147]) > 0;
        }
        if (feature == 28) {
            return challengeMode ? (challengeKindMask & 0x10000000) != 0 :
                    (isSecondProfile() ? playerStats[177] : playerStats[148]) > 0;
        }
        if (feature == 29) {
            return challengeMode ? (challengeKindMask & 0x20000000) != 0 :
                    (isSecondProfile() ? playerStats[178] : playerStats[149]) > 0;
        }
        if (feature == 30) {
            return challengeMode ? (challengeKindMask & 0x40000000) != 0 :
                    (isSecondProfile() ? playerStats[179] : playerStats[150]) > 0;
        }
        if (feature == 31) {
            return challengeMode ? (challengeKindMask & 0x80000000) != 0 :
                    (isSecondProfile() ? playerStats[180] : playerStats[151]) > 0;
        }
        return false;
    }


    /**
     * Queue entry i sits on the diagonal cell (baseX - i, baseY - i). A cell gets 9 when all is
     * set, or when the entry is filled, its unit lacks flag 32, and pendingItem is 1 or the cursor is
     * on that cell. Every other cell gets 0.
     */
    private static void markTrailCells(boolean all) {
        int slot = findBaseRecord();
        int baseX = getRecordField(slot, 3);
        int baseY = getRecordField(slot, 2) - 4;
        for (int index = 0; index < payQueue.length; index++) {
            int active = 0;
            if (payQueue[index] > 0) {
                active = ((getSlot(payQueue[index], 21) & 32) == 0) ? 1 : 0;
                active &= (pendingItem == 1 || (baseX - index == boardCursorX &&
                        baseY - index == boardCursorY)) ? 1 : 0;
            }
            if ((payQueue[index] != 0 && active != 0) || all) {
                cellCompactFlags[baseX - index + (baseY - index) * gridWidth] = 9;
                continue;
            }
            cellCompactFlags[baseX - index + (baseY - index) * gridWidth] = 0;
        }
    }


    private static int pieceAt(int x, int y) {
        if (x < 0 || y < 0) {
            return -1;
        }
        int slot = findBaseRecord();
        // This inverts the diagonal layout of markTrailCells: row y maps to queue entry baseY - 4
        // - y. Only the 9 marker is tested, not x.
        int offset = (getRecordField(slot, 2) - 4) - y;
        if (offset < 0 || offset >= (payQueue.length)) {
            return -1;
        }
        if (cellCompactFlags[x + y * gridWidth] == 9 && (offset + 1) <= countUsableSlots() &&
                payQueue[offset] != 0) {
            return payQueue[offset];
        }
        return -1;
    }


    private static void blockRect(int x, int y, int width, int height) {
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                // The bit grids keep a two-cell margin on the left and top, with bitRowWidth bits
                // per row. For example, x=-2, y=-2 is bit 0, and x=0, y=-1 is bit bitRowWidth + 2.
                int bit = (y + dy + 2) * bitRowWidth + (x + dx) + 2;
                blockedBits[bit >> 3] = (byte) (blockedBits[bit >> 3] | (1 << (bit & 7)));
            }
        }
    }


    private static int stepCost(int dx, int dy) {
        if (abs(dx) + abs(dy) == 2) {
            return 14;  // diagonal step (~sqrt(2) * 10)
        }
        return 10;
    }


    /**
     * Manhattan distance to the current target times 10. For example, 3 columns and 2 rows away
     * gives 50.
     */
    private static int heuristic(int x, int y) {
        return (abs(searchTargetX - x) + abs(searchTargetY - y)) * 10;
    }


    // Grid path search from (startX, startY) to (targetX, targetY); the found route is stored as waypoints in paths.
    private static void computePath(int unit, int startX, int startY, int targetX, int targetY,
                                    int pathCost) {
        int length = blockedBits.length;
        for (int i = 0; i < length; i++) {
            blockedBits[i] = 0;
        }
        // Row -1 is blocked everywhere except column entranceCol, so the only way into the top margin
        // rows is through that column.
        for (int row = -1; row <= -1; row++) {
            for (int col = 0; col < gridWidth; col++) {
                if (col != entranceCol) {
                    blockRect(col, row, 1, 1);
                }
            }
        }
        // Column gridWidth is blocked on every row, except row entranceRow on stage types 3 and 4.
        for (int row = -1; row < gridHeight; row++) {
            if (row != entranceRow || (getStageType() != 3 && getStageType() != 4)) {
                blockRect(gridWidth, row, 1, 1);
            }
        }
        if (getStageType() == 7) {
            blockRect(entranceCol - 2, 0, 2, 4);
        }
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                int cellWord;
                int typeA;
                // Bits 8..15 of a cellGrid word give typeA. Types 1..6 and 11..16 block the cell
                // and both horizontal neighbours; within two columns of either edge the block is
                // widened to the edge.
                if ((typeA = ((cellWord = cellGrid[col + row * gridWidth])) >> 8 & 255) > 0 &&
                        typeA <= 32) {
                    if ((typeA >= 1 && typeA <= 6) || (typeA >= 11 && typeA <= 16)) {
                        blockRect(col - 1, row, 3, 1);
                        if (col <= 2) {
                            blockRect(0, row, 2, 1);
                        }
                        if (col >= gridWidth - 2) {
                            blockRect(gridWidth - 2, row, 2, 1);
                        }
                    } else if (typeA == 9) {
                        blockRect(col - 1, row, 3, 1);
                    }
                }
                int typeB;
                // Bits 16..23 give typeB, valid from 1 to cellOwner[5]. Offset by cellOwner[4], it
                // selects a footprint. Negative row offsets make the footprint extend upward from
                // the cell.
                if ((typeB = (cellWord >> 16) & 255) > 0 && typeB <= cellOwner[5]) {
                    int codeB;
                    int code;
                    if ((codeB = typeB + cellOwner[4] - 1) == 16738050) {
                        blockRect(col - 1, row - 6, 6, 8);
                    } else if ((code = codeB) == 16738049) {
                        blockRect(col - 1, row - 2, 10, 1);
                        blockRect(col + 1, row - 1, 8, 1);
                    } else if (code == 16738052) {
                        blockRect(col - 1, row - 2, 12, 1);
                        blockRect(col + 1, row - 1, 4, 1);
                    } else if (code == 16738053) {
                        blockRect(col, row - 1, 8, 1);
                    } else if (code == 16738054) {
                        blockRect(col - 1, row - 2, 10, 1);
                    } else if (code == 16738055) {
                        blockRect(col - 1, row - 5, 3, 7);
                    } else if (code == 16738056) {
                        blockRect(col - 1, row - 3, 11, 1);
                    } else if (code == 16738057) {
                        blockRect(col - 1, row - 7, 3, 8);
                    } else if (code == 16738064) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738065) {
                        blockRect(col - 1, row - 7, 3, 8);
                    } else if (code == 16738066) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738067) {
                        blockRect(col, row - 6, 2, 7);
                    } else if (code == 16738068) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738069) {
                        blockRect(col - 1, row - 5, 3, 6);
                    } else if (code == 16738070) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738071) {
                        blockRect(col - 1, row - 4, 3, 5);
                    } else if (code == 16738072) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738073) {
                        blockRect(col - 1, row - 6, 3, 7);
                    } else if (code == 16738080) {
                        blockRect(col - 1, row - 4, 12, 2);
                    } else if (code == 16738081) {
                        blockRect(col, row - 6, 2, 7);
                    }
                }
            }
        }
        resetRoute(unit);
        if (startX == targetX && startY == targetY) {
            return;
        }
        length = visitedBits.length;
        for (int i = 0; i < length; i++) {
            visitedBits[i] = 0;
        }
        // Free list of nodeCapacity nodes chained through field 5, ending in -1. A search can
        // allocate at most that many nodes.
        int n = nodeCapacity;
        for (int i = 0; i < n; i++) {
            searchNodes[i * 6 + 5] = (short) (i == n - 1 ? -1 : (i + 1));
        }
        freeNode = 0;
        openHead = -1;
        // The target is kept in searchTargetX and searchTargetY so heuristic can read it. heuristic is only
        // meaningful during a search.
        searchTargetX = targetX;
        searchTargetY = targetY;
        baseCost = pathCost;
        nodesAdded = 0;
        nodesExpanded = 0;
        nodesReopened = 0;
        addOpenNode(startX, startY, -1, 0);
        // Each pass pops the head of the open list, which holds the lowest priority. The loop ends
        // when the list empties without the target being generated; the route then stays as
        // resetRoute left it.
        while (openHead != -1) {
            int currentNode = openHead;
            if (openHead != -1) {
                openHead = searchNodes[openHead * 6 + 5];
            }
            int node = currentNode;
            nodesExpanded++;
            short nodeCost = searchNodes[node * 6];
            short currentX = searchNodes[node * 6 + 2];
            short currentY = searchNodes[node * 6 + 3];
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = currentX + dx;
                    int ny = currentY + dy;
                    // Neighbours may lie in column gridWidth and rows -2 and -1. These exist only
                    // in the two-cell margin of the bit grids.
                    if (nx < 0 || nx >= gridWidth + 1 || ny < -2 || ny >= gridHeight) {
                        continue;
                    }
                    int bit = (ny + 2) * bitRowWidth + nx + 2;
                    if (((blockedBits[bit >> 3] & (1 << (bit & 7))) != 0 ? 1 : 0) != 0) {
                        continue;
                    }
                    // visitedBits marks every node ever added, so a position is never added
                    // twice. Only a node still in the open list can be improved; nodes already
                    // popped are not reopened.
                    if (((visitedBits[bit >> 3] & (1 << (bit & 7))) != 0 ? 1 : 0) != 0) {
                        int newCost = nodeCost + stepCost(dx, dy);
                        int parentNode = node;
                        int ny2 = ny;
                        int nx2 = nx;
                        int prevScan = -1;
                        int scan = openHead;
                        int priority = newCost + heuristic(nx2, ny2);
                        short next;
                        for (; scan != -1; scan = next) {
                            next = searchNodes[scan * 6 + 5];
                            // The comparison is strict, so a path with equal priority keeps the
                            // older parent.
                            if (searchNodes[scan * 6 + 2] == nx2 && searchNodes[scan * 6 + 3] ==
                                    ny2 && priority < searchNodes[scan * 6 + 1]) {
                                searchNodes[scan * 6] = (short) newCost;
                                searchNodes[scan * 6 + 1] = (short) priority;
                                searchNodes[scan * 6 + 4] = (short) parentNode;
                                // The node is unlinked and its next link cleared before
                                // reinsertion. On an empty list insertOpenNode only sets the head,
                                // and a stale link would splice old nodes back in.
                                searchNodes[scan * 6 + 5] = -1;
                                if (prevScan == -1) {
                                    openHead = next;
                                } else {
                                    searchNodes[prevScan * 6 + 5] = next;
                                }
                                insertOpenNode(scan);
                                nodesReopened++;
                            }
                            prevScan = scan;
                        }
                        continue;
                    }
                    // The search stops the first time the target is added to the open list, not
                    // when it is popped. Any later, cheaper route to it is not considered.
                    int newIndex = addOpenNode(nx, ny, node, nodeCost + stepCost(dx, dy));
                    nodesAdded++;
                    if (nx != targetX || ny != targetY) {
                        continue;
                    }
                    int unitId = unit;
                    int prev = -1;
                    short next;
                    // reverse the parent links so the route runs from the start node forward
                    for (int idx = newIndex; idx >= 0; idx = next) {
                        next = searchNodes[idx * 6 + 4];
                        searchNodes[idx * 6 + 4] = (short) prev;
                        prev = idx;
                    }
                    // Node 0 is the start node, because the free list begins at 0 and the start is
                    // allocated first. After the reversal above, following field 4 from 0 walks
                    // start to target.
                    short cur = 0;
                    int total = baseCost;
                    short prevX = -100;
                    short prevY = -100;
                    do {
                        int dist;
                        short curX = searchNodes[cur * 6 + 2];
                        short curY = searchNodes[cur * 6 + 3];
                        if (prevX != -100 && prevY != -100) {
                            if ((dist = abs(curX - prevX) + abs(curY - prevY)) ==
                                    2) {
                                // Cost per step is 150 orthogonal and 210 diagonal, the same 10:14
                                // ratio as stepCost scaled by 15. For baseCost 0 with one
                                // orthogonal and one diagonal step, the totals are 0, 150 and 360.
                                total += 210;
                            } else {
                                total += 150;
                            }
                        }
                        prevX = curX;
                        prevY = curY;
                        short pointY = curY;
                        short pointX = curX;
                        int u = unitId;
                        // Slot 8 divides the total and must not be zero. For example, a total of
                        // 360 with slot 8 equal to 120 gives 300.
                        int value = total * 100 / getSlot(u, 8);
                        // Each unit owns 60 shorts of paths: 20 entries of (value, x, y),
                        // starting at (unit - 1) * 60. Unit ids therefore start at 1.
                        int slot = (u - 1) * 3 * 20;
                        short prevX2 = -1;
                        short prevY2 = -1;
                        int prevDx = 0;
                        int prevDy = 0;
                        int step = 0;
                        while (step < 20) {
                            int isEnd;
                            // The scan stops at the first entry whose value is -1. The write below
                            // adds no terminator after the new entry. If all 20 entries are
                            // filled, the point is dropped.
                            short waypointX = (isEnd = (paths[slot] == -1 ? 1 : 0)) != 0 ? pointX :
                                    (paths[slot + 1]);
                            short waypointY = isEnd != 0 ? pointY : (paths[slot + 2]);
                            int dxStep = step > 0 ? waypointX - prevX2 : 0;
                            int dyStep = step > 0 ? waypointY - prevY2 : 0;
                            if (isEnd == 0) {
                                prevX2 = waypointX;
                                prevY2 = waypointY;
                                prevDx = dxStep;
                                prevDy = dyStep;
                                slot += 3;
                                step++;
                            } else {
                                // same direction as the previous segment: overwrite the last waypoint
                                if (step > 0 && signum(prevDx) == signum(dxStep) &&
                                        signum(prevDy) == signum(dyStep)) {
                                    slot -= 3;
                                }
                                paths[slot] = (short) value;
                                paths[slot + 1] = pointX;
                                paths[slot + 2] = pointY;
                                break;
                            }
                        }
                    } while ((cur = searchNodes[cur * 6 + 4]) != -1);
                    // Slot 15 is reset only when at least one waypoint was stored.
                    if ((paths[(unit - 1) * 3 * 20]) >= 0) {
                        setSlot(unit, 15, 0);
                    }
                    return;
                }
            }
        }
    }


    // Node layout in searchNodes (6 shorts): cost, priority, x, y, parent, next.
    private static int addOpenNode(int x, int y, int parent, int cost) {
        // Takes the head of the free list; at least one free node must remain. Setting the
        // visitedBits bit here is what keeps the position from being added again.
        int newNode = freeNode;
        freeNode = searchNodes[freeNode * 6 + 5];
        int priority = cost + heuristic(x, y);
        searchNodes[newNode * 6] = (short) cost;
        searchNodes[newNode * 6 + 1] = (short) priority;
        searchNodes[newNode * 6 + 2] = (short) x;
        searchNodes[newNode * 6 + 3] = (short) y;
        searchNodes[newNode * 6 + 4] = (short) parent;
        searchNodes[newNode * 6 + 5] = -1;
        insertOpenNode(newNode);
        int bit = (y + 2) * bitRowWidth + x + 2;
        visitedBits[bit >> 3] = (byte) (visitedBits[bit >> 3] | (1 << (bit & 7)));
        return newNode;
    }


    // Inserts a node into the open list, kept sorted by ascending priority.
    private static void insertOpenNode(int node) {
        if (openHead == -1) {
            openHead = node;
            return;
        }
        short priority = (searchNodes[node * 6 + 1]);
        int scan = openHead;
        if (priority <= searchNodes[scan * 6 + 1]) {
            searchNodes[node * 6 + 5] = (short) openHead;
            openHead = node;
            return;
        }
        short nextNode;
        short nextPriority = (nextNode = searchNodes[scan * 6 + 5]) != -1 ?
                searchNodes[nextNode * 6 + 1] : (short) -1;
        scanLoop:
        while (true) {
            short candidatePriority = nextPriority;
            while (nextNode != -1 && candidatePriority <= priority) {
                scan = nextNode;
                if ((nextNode = searchNodes[scan * 6 + 5]) != -1) {
                    nextPriority = searchNodes[nextNode * 6 + 1];
                    continue scanLoop;
                }
            }
            searchNodes[scan * 6 + 5] = (short) node;
            searchNodes[node * 6 + 5] = nextNode;
            return;
        }
    }


    private static void resetCounters() {
        coinCount3 = 0;
        currentPlayer = 0;
        type2Unit = 0;
        type3Unit = 0;
        type4Unit = 0;
        buffD = 0;
        bonusSlot1 = 0;
        bonusSlot2 = 0;
        bonusSlot3 = 0;
        bonusSlot4 = 0;
    }


    private static boolean placeUnit(int unit, int kind) {
        int oldSlot;
        // A unit already holding a record of the same family is refused without any change.
        if ((oldSlot = getSlot(unit, 9)) > 0 && isSameFamily(kind, getRecordField(oldSlot, 0))) {
            return false;
        }
        int newState = 0;
        int placed;
        if (kind == 10) {
            placed = findIdleRecord(10);
            newState = 4;
        } else {
            int u = unit;
            int k = kind;
            int result;
            lookup:
            {
                if (k == 7) {
                    if (countActiveSlots() != 4) {
                        int w = u;
                        for (int s = 0; s < 4; s++) {
                            // The unit takes the first empty queue entry, so the queue stays
                            // packed from index 0.
                            if (payQueue[s] == 0) {
                                result = findIdleRecord(7);
                                // Without an idle kind-7 record the unit is not queued.
                                if (result > 0) {
                                    payQueue[s] = (byte) w;
                                }
                                break lookup;
                            }
                        }
                        result = 0;
                    } else {
                        result = 0;
                    }
                } else {
                    int nearestRecord;
                    if (k == 1) {
                        nearestRecord = findNearestIdle(k, 0, 0);
                    } else {
                        // Positions in slots 2 and 3 carry 14 fraction bits, so >> 14 gives the
                        // cell (81920 >> 14 = 5). Kind 1 searches from the origin instead.
                        nearestRecord = findNearestIdle(k, getSlot(u, 2) >> 14, getSlot(u, 3) >> 14);
                    }
                    if (nearestRecord > 0) {
                        setRecordField(nearestRecord, 1, u);
                    }
                    result = nearestRecord;
                }
            }
            placed = result;
            if (placed > 0) {
                setSlot(unit, 9, placed);
                setSlot(unit, 21, getSlot(unit, 21) & ~16);
                if (isSameFamily(1, kind)) {
                    newState = 1;
                } else {
                    newState = 2;
                }
            }
        }
        if (placed > 0) {
            adjustLevel(unit, 0);
            int u = unit;
            if (isFortified(u)) {
                int uu = u;
                if (isFortified(uu)) {
                    setSlot(uu, 21, getSlot(uu, 21) & ~1);
                    updateSpeed(uu);
                }
                bombCount++;
            }
            // The old record is released only after the new one is claimed, so a failed placement
            // leaves the unit where it was.
            if (oldSlot > 0) {
                int uu = unit;
                int old = oldSlot;
                if (getRecordField(old, 0) == 7) {
                    int target = uu;
                    int idx = 0;
                    while (true) {
                        if (idx >= 4) {
                            break;
                        }
                        if (payQueue[idx] == target) {
                            // Later entries shift forward so the queue stays packed. The trail
                            // cell of each entry depends on its index.
                            for (; idx + 1 < 4; idx++) {
                                payQueue[idx] = payQueue[idx + 1];
                            }
                            payQueue[idx] = 0;
                            break;
                        }
                        idx++;
                    }
                } else {
                    setRecordField(old, 1, 0);
                }
            }
            if (kind == 7 && unit != currentPlayer && unit != buffD) {
                refreshHeroSlots();
                if ((getSlot(unit, 21) & 64) == 0) {
                    // Flag 32 keeps this unit's trail cell from being highlighted in
                    // markTrailCells, unless flag 64 is already set.
                    setSlot(unit, 21, getSlot(unit, 21) | 32);
                }
            } else {
                int cell = getRecordPos(placed);
                // getRecordPos returns x in the high 16 bits and y in the low short.
                scheduleMove(unit, kind, cell >> 16, (short) cell, 0);
            }
            setSlot(unit, 1, newState);
            setSlot(unit, 14, 0);
            return true;
        }
        return false;
    }


    private static void scheduleMove(int unit, int kind, int targetX, int targetY, int pathCost) {
        // The units named here stop two rows further for kinds 7 and 8. Other units stop one row
        // further, except for kinds 7 and 10.
        if (unit == currentPlayer || unit == type3Unit || unit == type4Unit || unit == type2Unit ||
                unit == buffD) {
            if (kind == 7) {
                targetY += 2;
            }
            if (kind == 8) {
                targetY += 2;
            }
        } else if (kind != 7 && kind != 10) {
            targetY++;
        }
        computePath(unit, getSlot(unit, 2) >> 14, getSlot(unit, 3) >> 14, targetX, targetY, pathCost);
    }



    /**
     * All state is static. Entities 1 to 31 each own 35 ints in dataSlots starting at (id - 1) * 35,
     * and slot 0 of zero marks a free id.
     */

    // Fields
    private static int[] paletteTable;
    private static byte[] imageBytes;
    private static int lastKey;
    private static int soundLevel;
    private static int volumeLevel;
    private static int tileSize;
    private static int[] unitTable;
    private static int[] tileTable;
    private static int[] routeX;
    private static int[] routeY;
    private static int[] anchorXList;
    private static int[] anchorYList;
    private static boolean routeReady;
    private static byte[] statBytes;
    private static byte[] rewardTable;
    private static byte[] unitFamilies;
    private static int[] slotOrder;
    private static int[] entryLocks;
    private static int chargeTimer;
    private static int battleType;
    private static int activeUnit;
    private static int bestMark;
    private static int altMarker;
    private static int altKind;
    private static int optionCount;
    private static int currentValue;
    private static byte[] arrowBytes;
    private static int[] optionLabels;
    private static boolean endFlag;
    private static int battleTarget;
    private static int battleInterval;
    private static int canvasHeight;
    private static int panelLift;
    private static int linkMask;
    private static int enemyTypeMask;
    private static int countD;
    private static boolean eventRepeat;
    private static short[] routeTable;
    private static boolean landRG;
    private static boolean bonusPhaseReached;
    private static int phase;
    private static int phase2Builder;
    private static int startLevelReduction;

    /**
     * Snaps the entity onto its target's cell once its route ends. Targets of record type 10 or 7
     * are left alone, as are currentPlayer and buffD.
     */
    private static void applyCellEffect(int entityId) {
        int targetId = getSlot(entityId, 9);
        if (targetId == 0) return;
        
        int type = getRecordField(targetId, 0);
        
        if (type != 10 && type != 7) {
            int idx = getRecordPos(targetId);
            // The column is in the upper 16 bits and the row in the lower 16, read back as a signed short.
            int targetCol = idx >> 16;
            int targetRow = (short)idx;
            
            if (entityId != currentPlayer && entityId != buffD) {
                if (type == 7) {
                    targetRow -= 2 + getOrderFamily(entityId) * 3 + 2;
                    targetCol -= getOrderFamily(entityId);
                }
            }
            
            if (entityId != currentPlayer && entityId != buffD) {
                setSlotPosition(entityId, targetCol, targetRow);
            }
        }
    }

    /**
     * Places each nonzero capture in a diagonal from the hero. With the hero at row 10 and column
     * 20, entry 0 goes to (10, 18) and entry 1 to (9, 17).
     */
    private static void refreshHeroSlots() {
        int heroPos = getRecordPos(findIdleRecord(7));
        
        for (int i = 0; i < 4; i++) {
            if (payQueue[i] != 0) {
                scheduleMove(payQueue[i], 7, (heroPos >> 16) - i, (short)heroPos - 2 - i, 0);
            }
        }
    }

    private static void moveToTarget(int entityId, int targetId, int flags) {
        int type = getRecordField(targetId, 0);
        int idx = getRecordPos(targetId);
        int targetCol = idx >> 16;
        int targetRow = (short)idx;
        
        // Family 2 stops one row up. Family 3 stops one column right and one row up.
        // Families 4 to 6 stop one column right and one row down. Any other type 8 stops two columns
        // left.
        if (isSameFamily(2, type)) {
            targetRow--;
        } else if (isSameFamily(3, type)) {
            targetCol++;
            targetRow--;
        } else if (!isSameFamily(4, type) && !isSameFamily(5, type) && !isSameFamily(6, type)) {
            if (type == 8) {
                targetCol -= 2;
            }
        } else {
            targetRow++;
            targetCol++;
        }
        
        // Slot 14 restarts at zero; it grows by 25 per tick while the entity moves or is in action
        // 1.
        setSlot(entityId, 1, 3);
        setSlot(entityId, 14, 0);
        scheduleMove(entityId, type, targetCol, targetRow, flags);
    }

    private static void updateLevel(boolean runProduction) {
        // Update timers
        // The end of booster 27 or 29 gives the customers their times back; its timer's expiry
        // (entity 13) recomputed them while this still read as running.
        if (cooldown27 >= 0 && (cooldown27 = getEntityProgress(13, 0)) < 0) {
            updateAllSpeeds();
        }
        if (cooldown28 >= 0) {
            cooldown28 = getEntityProgress(14, 0);
        }
        if (cooldown29 >= 0 && (cooldown29 = getEntityProgress(13, 0)) < 0) {
            updateAllSpeeds();
        }
        if (cooldown30 >= 0) {
            cooldown30 = getEntityProgress(14, 0);
        }
        if (hasteLeft >= 0) {
            hasteLeft = getEntityProgress(23, 0);
        }
        // The charge machine works for 30 s (chargeTimer, from the worker's visit; its marker
        // shows the time gone), then holds as many charges as its level.
        if (chargeTimer > 0 && (chargeTimer -= 25) <= 0) {
            chargeTimer = 0;
            chargeCount = challengeMode ? challengeChargerLevel : isSecondProfile() ? playerStats[162] : playerStats[16];
        }
        
        // Queue a new record for the blocked slot if needed
        if (chargeCount == 0 && chargeTimer == 0) {
            // Without the bonus, the limit comes from playerStats index 162 in the alternate
            // layout or index 16 otherwise.
            int limit = challengeMode ? challengeChargerLevel : (isSecondProfile() ? playerStats[162] : playerStats[16]);
            
            // Queues an idle type 8 record on the category 2 unit only when that unit has no free
            // slots.
            if (limit > 0 && type2Unit > 0 && countLinks(type2Unit) == 0) {
                int record = findIdleRecord(8);
                
                if (record > 0) {
                    addUnitLink(type2Unit, record << 16 | 16);
                    setSlot(type2Unit, 1, 3);
                }
            }
        }
        
        // Update all entities
        for (int entityId = 1; entityId <= 31; entityId++) {
            int type = getSlot(entityId, 0);
            if (type == 0) continue;
            
            // Update state timer
            int stateTimer = getSlot(entityId, 15);
            if (stateTimer >= 0) {
                // Advances 25 per update. When the route finishes the timer becomes -1, so it
                // stops advancing and the cell effect is applied once.
                stateTimer += 25;
                
                if (interpolateRoute(entityId, stateTimer)) {
                    stateTimer = -1;
                    applyCellEffect(entityId);
                }
                
                setSlot(entityId, 15, stateTimer);
            }
            
            // Store previous position
            setSlot(entityId, 6, getSlot(entityId, 2));
            setSlot(entityId, 7, getSlot(entityId, 3));
            
            // Handle special states
            if ((getSlot(entityId, 21) & 0x10) != 0) {
                if (getEntityProgress(84, entityId) < 0) {
                    setSlot(entityId, 21, getSlot(entityId, 21) & ~0x10);
                }
            } else if ((getSlot(entityId, 21) & 0x20) != 0) {
                if (!isUnitMoving(entityId)) {
                    setSlot(entityId, 21, getSlot(entityId, 21) & ~0x20);
                    setSlot(entityId, 21, getSlot(entityId, 21) | 0x40);
                }
            }
            
            // Movement logic
            if (isUnitMoving(entityId)) {
                // Has target - move towards it
                int offset = (entityId - 1) * 35;
                int dx = dataSlots[offset + 4] - dataSlots[offset + 2];
                int dy = dataSlots[offset + 5] - dataSlots[offset + 3];
                
                int absDx = abs(dx);
                int absDy = abs(dy);
                
                if (absDx > 0 || absDy > 0) {
                    // With 1 << 14 as the full-step threshold, 1638 is about a tenth of it. The
                    // second term depends on the larger of |dx| and |dy|. Once the sum reaches 1
                    // << 14, the entity snaps to its destination instead of scaling the step.
                    int stepScale = 1638 + fixedDiv(1 << 12, absDx > absDy ? absDx : absDy);
                    if (stepScale < (1 << 14)) {
                        dataSlots[offset + 2] += fixedMul(stepScale, dx);
                        dataSlots[offset + 3] += fixedMul(stepScale, dy);
                    } else {
                        dataSlots[offset + 2] = dataSlots[offset + 4];
                        dataSlots[offset + 3] = dataSlots[offset + 5];
                    }
                } else {
                    dataSlots[offset + 2] = dataSlots[offset + 4];
                    dataSlots[offset + 3] = dataSlots[offset + 5];
                }
                
                // Update direction and animation
                setSlot(entityId, 10, getSlot(entityId, 3) >> 14);
                setSlot(entityId, 14, 25 + getSlot(entityId, 14));
                
                if ((getSlot(entityId, 21) & 8) == 0) {
                    int targetDir = getSlot(entityId, 10);
                    if (targetDir >= 0) {
                        // 24 sets both 8 and 0x10. Flag 8 keeps the hit projectile to one spawn,
                        // and 0x10 stays set until timer 84 for this entity goes negative.
                        setSlot(entityId, 21, getSlot(entityId, 21) | 24);
                        
                        int hitProj = addEntity(3, 84, -1, 9000);
                        entityData[hitProj * 10 + 7] = entityId;
                        
                        if (type >= 5) {
                            playSound(5, 1, 1);
                        }
                    }
                }
                // Moving entities skip all state handling this tick.
                continue;
            }
            
            // Process state machine by type
            if (type == 1) {
                if (currentState() == 5) {
                    handleUnitAction(entityId, type);
                }
                continue;
            }
            
            // Types 2 to 4 also act in state 6; type 1 acts only in state 5.
            if (type < 5) {
                if (currentState() == 5 || currentState() == 6) {
                    handleUnitAction(entityId, type);
                }
                continue;
            }
            
            int entityState = getSlot(entityId, 1);
            
            // Removed entity ends this update
            if (entityState == 4) {
                setSlot(entityId, 0, 0);
                // This return, not continue, leaves entities with higher ids and the trailing
                // player check unprocessed until the next call.
                return;
            }
            
            if (entityState == 2) {
                int targetId = (entityId > 0) ? getSlot(entityId, 9) : 0;
                if (targetId > 0) {
                    tryQueueService(entityId, targetId, getRecordField(targetId, 0), true);
                }
            }
            
            // Production timer
            if (runProduction) {
                // Production runs only in state 5, for entities that are not moving, are not
                // targeted by a tracked unit, and only outside demo mode.
                boolean losingPatience = currentState() == 5
                    && !isUnitMoving(entityId)
                    && !isActiveUnit(entityId)
                    && !demoMode;
                
                if (losingPatience) {
                    int patienceLevel = getWholeLevel(entityId);
                    int patience = getSlot(entityId, 13);
                    int stepMillis = getSlot(entityId, 12);
                    int stepElapsed = getSlot(entityId, 11);
                    
                    // A positive timer means producing, zero means finished this tick, and -1
                    // means done.
                    if (patience > 0) {
                        // Currently producing
                        patience = patienceLevel - 1 << 14;
                        stepElapsed = min(stepMillis, stepElapsed + 25);
                        
                        if (stepElapsed < stepMillis) {
                            // Both operands are shifted down 10 bits so (1 << 14) times the
                            // remainder stays inside int range. With stepMillis 40960 and progress
                            // 20480: 16384 * 20 / 40 = 8192.
                            patience += (1 << 14) * ((stepMillis - stepElapsed) >> 10) / (stepMillis >> 10);
                        }
                    } else if (patience == 0) {
                        int waitRecord = getSlot(entityId, 9);
                        
                        if (waitRecord > 0) {
                            int serveLink = 16 | waitRecord << 16;
                            
                            // Remove the link from the current player's queue
                            int posRead = (currentPlayer - 1) * 35 + 25;
                            int posWrite = posRead;
                            
                            for (int q = 0; q < 10; q++) {
                                if (dataSlots[posRead] == serveLink) {
                                    posRead++;
                                    continue;
                                }
                                
                                if (posWrite != posRead) {
                                    dataSlots[posWrite] = dataSlots[posRead];
                                }
                                posWrite++;
                                posRead++;
                            }
                            
                            while (posWrite < posRead) {
                                dataSlots[posWrite] = 0;
                                posWrite++;
                            }
                        }
                        
                        // Clear old links and set new production mode
                        clearLinks(entityId);
                        addUnitLink(entityId, 11);
                        setSlot(entityId, 21, getSlot(entityId, 21) | 0x4);
                        
                        setSlot(entityId, 8, 100);
                        
                        countD++;
                        // The first completion during bonus phase 1 moves to phase 2 and records
                        // the builder.
                        if (challengeMode && phase == 1) {
                            phase2Builder = entityId;
                            phase = 2;
                            bonusPhaseReached = true;
                            landRG = true;
                        }
                        
                        patience = -1;
                    }
                    
                    setSlot(entityId, 13, patience);
                    
                    // Level changed
                    if (getWholeLevel(entityId) != patienceLevel) {
                        stepElapsed = 0;
                        int effectProj = addEntity(3, 24, -1, 1000);
                        setEntityExtra(effectProj, entityId, 0, 0);
                    }
                    
                    setSlot(entityId, 11, stepElapsed);
                }
            }
            
            setUnitIdleState(entityId);
        }
        
        if (currentPlayer > 0) {
            int targetId = getSlot(currentPlayer, 25) >> 16;
            if (targetId > 0) {
                int type = getRecordField(targetId, 0);
                
                if (type == 7 && countActiveSlots() == 0) {
                    setSlot(currentPlayer, 1, 3);
                    removeFirstEntry(currentPlayer);
                }
            }
        }
    }

    /**
     * Compares the whole slot 25 value, so only bare codes match; 0 means an empty queue.
     */
    private static void setUnitIdleState(int entityId) {
        int type = getSlot(entityId, 25);
        
        if (type == 10) {
            placeUnit(entityId, 7);
        } else if (type == 0 || type == 11) {
            placeUnit(entityId, 10);
        }
    }

    private static boolean isActiveUnit(int slot) {
        int owner = getUnitIdAt(currentPlayer);
        
        // Entity ids start at 1, so the 0 from getUnitIdAt for an empty queue never matches.
        if (owner == slot || getUnitIdAt(buffD) == slot || getUnitIdAt(type3Unit) == slot || getUnitIdAt(type4Unit) == slot) {
            return true;
        }
        
        return false;
    }

    private static int getUnitIdAt(int entityId) {
        if (entityId > 0) {
            int target = getSlot(entityId, 25);
            if (target > 0) {
                return getOwnerId(target >> 16);
            }
        }
        return 0;
    }

    private static void handleUnitAction(int entityId, int type) {
        int action = getSlot(entityId, 1);
        int targetSlot = getSlot(entityId, 25);
        int targetId = targetSlot >> 16;
        int targetKind = 0;
        int targetEntity = 0;
        
        if (targetId > 0) {
            targetKind = getRecordField(targetId, 0);
        }
        
        if (targetId > 0) {
            targetEntity = getOwnerId(targetId);
        }
        
        // Approach continues each tick while action is 3 with a queued target, except in state 6.
        boolean approaching = action == 3 && targetSlot > 0 && currentState() != 6;
        
        if (approaching) {
            moveToTarget(entityId, targetId, 0);
            
            boolean readyTimer = targetKind == 8 || (targetEntity > 0 && !isUnitMoving(targetEntity));
            
            if (readyTimer) {
                setSlot(entityId, 1, 2);
                
                // Countdown per target type: 0 for 8, 500 for 7, 4000 for 2 and 4, otherwise 2000.
                // Slot 20 keeps the interval and slot 13 counts down.
                int serveMillis = 2000;
                if (targetKind == 8) {
                    serveMillis = 0;
                } else if (targetKind == 7) {
                    serveMillis = 500;
                } else if (targetKind == 12 || targetKind == 14) {
                    serveMillis = 2000;
                } else if (targetKind == 2 || targetKind == 4) {
                    serveMillis = 4000;
                }
                
                setSlot(entityId, 20, serveMillis);
                setSlot(entityId, 13, serveMillis);
                
                if (targetEntity > 0) {
                    applyHappyMinute(targetEntity);
                }
                
                return;
            }
        }
        
        if (action == 2) {
            int attackTimer = getSlot(entityId, 13);
            int attackInterval = getSlot(entityId, 20);
            
            // The interval equals the countdown only on the first tick of action 2. The decrement
            // by one below moves it off that value, so this block runs once per attack. A zero
            // interval becomes -1 and is finished on the next tick.
            if (attackTimer == attackInterval) {
                // Attack start
                if (targetKind == 8) {
                    chargeTimer = 30000;
                    playSound(22, 1, 1);
                }
                
                if (targetEntity > 0) {
                    int defenderId = targetEntity;
                    int defenderType = getSlot(defenderId, 25);
                    
                    adjustLevel(defenderId, 0);
                    
                    boolean enterBattle = false;
                    
                    if (type == 1 && currentState() != 6) {
                        resetState();
                        
                        // Bits 2, 6 and 10. Defender types 2, 6 and 10 never open the battle
                        // dialog.
                        if (((1 << defenderType) & (1024 | 64 | 4)) == 0) {
                            battleType = defenderType;
                            activeUnit = defenderId;
                            battleTarget = 0;
                            battleInterval = 0;
                            
                            // The defender's slots 16 to 19 are copied out here and written back
                            // when the current player finishes the attack.
                            closeUpType = getSlot(defenderId, 0);
                            shapeChoice = getSlot(defenderId, 17);
                            colorChoice = getSlot(defenderId, 16);
                            bestMark = getSlot(defenderId, 18);
                            spriteChoice = getSlot(defenderId, 19);
                            
                            altKind = -1;
                            altMarker = -1;
                            
                            int answerLabelBase = -1;
                            
                            if (battleType == 4) {
                                optionCount = 5;
                                currentValue = shapeChoice;
                                answerLabelBase = 359;
                            } else if (battleType == 3) {
                                optionCount = 9;
                                currentValue = colorChoice;
                                answerLabelBase = 394;
                            } else if (battleType == 8) {
                                optionCount = 5;
                                currentValue = bestMark;
                                answerLabelBase = 402;
                            } else if (battleType == 7) {
                                optionCount = 5;
                                currentValue = spriteChoice;
                                answerLabelBase = 386;
                            } else if (battleType == 9) {
                                optionCount = 5;
                                altKind = 5;
                                currentValue = optionCount;
                                answerLabelBase = 408;
                            } else if (battleType == 5) {
                                optionCount = 5;
                                currentValue = 5;
                                altMarker = optionCount;
                                answerLabelBase = 414;
                            } else {
                                optionCount = 5;
                                currentValue = 0;
                            }
                            
                            // Capped at 6 because arrowBytes and optionLabels are filled for six
                            // entries, and randomInt(optionCount) picks from them.
                            optionCount = min(optionCount, 6);
                            
                            endFlag = true;
                            
                            int maxW = max(165, measureText(4, texts[420]));
                            maxW = max(maxW, measureText(4, texts[428]));
                            maxW = max(maxW, measureText(4, texts[427]));
                            
                            if (battleType >= 3 && battleType <= 5) {
                                // Index is battleType + 418, so types 3 to 5 use labels 421 to
                                // 423.
                                maxW = max(maxW, measureText(4, texts[3 + battleType - 3 + 418]));
                            }
                            
                            if (battleType >= 7 && battleType <= 9) {
                                // Index is battleType + 417, so types 7 to 9 use labels 424 to
                                // 426.
                                maxW = max(maxW, measureText(4, texts[3 + battleType - 7 + 421]));
                            }
                            
                            for (int i = 0; i < 6; i++) {
                                arrowBytes[i] = 0;
                                optionLabels[i] = (answerLabelBase != -1) ? (answerLabelBase + i) : -1;
                                
                                if (battleType == 4) {
                                    optionLabels[i] = answerLabelBase + getLevelStat(closeUpType, i + 4);
                                }
                                
                                maxW = max(maxW, measureText(3, texts[optionLabels[i]]));
                            }
                            
                            // Marks three distinct positions, one +1 and two -1. It relies on the
                            // clearing loop above and on optionCount being at least 5 on every
                            // path here.
                            for (int q = 0; q < 3; q++) {
                                int r;
                                do {
                                    r = randomInt(optionCount);
                                } while (arrowBytes[r] != 0);
                                arrowBytes[r] = (q < 1) ? (byte)1 : (byte)-1;
                            }
                            
                            // Widest label plus one and a half spaces plus 19, clamped between 165
                            // and min(247, screenWidth - 54). A widest label of 150 with a 4-wide
                            // space gives 175.
                            canvasWidth = maxW + measureText(3, " ") * 3 / 2 + 19;
                            canvasHeight = 3 * max(getFontHeight(3), getFontHeight(4));
                            
                            int maxAllowedWidth = min(247, screenWidth - 54);
                            canvasWidth = clamp(canvasWidth, 165, maxAllowedWidth);
                            canvasHeight = max(canvasHeight, 189);
                            
                            // One and a half font heights less 29, never negative. A font height
                            // of 22 gives 4.
                            panelLift = max(0, getFontHeight(3) * 15 / 10 - 29);
                            
                            updateStatusText();
                            pushState(8);
                            
                            // battleTarget and battleInterval keep the target id and attack interval
                            // for use after state 8.
                            battleTarget = targetId;
                            battleInterval = attackInterval;
                            enterBattle = true;
                        }
                    }
                    
                    if (!enterBattle) {
                        int sound = -1;
                        
                        // Sound chosen by defender type when no battle dialog opens; other types
                        // play nothing.
                        if (defenderType == 2) {
                            sound = 29;
                        } else if (defenderType == 3) {
                            sound = 28;
                        } else if (defenderType == 4) {
                            sound = 26;
                        } else if (defenderType == 5) {
                            sound = 31;
                        } else if (defenderType == 6) {
                            sound = 27;
                        } else if (defenderType == 7) {
                            sound = 32;
                        } else if (defenderType == 8) {
                            sound = 33;
                        } else if (defenderType == 9) {
                            sound = 30;
                        }
                        
                        if (sound > -1) {
                            playSound(sound, 1, 1);
                        }
                        
                        spawnUnitEffect(targetId, defenderType, attackInterval);
                    }
                }
                
                setSlot(entityId, 13, attackTimer - 1);
                return;
            }
            
            if (attackTimer > 25) {
                attackTimer -= 25;
            } else {
                attackTimer = 0;
                int defenderId = getOwnerId(targetId);
                
                if (defenderId > 0) {
                    int defenderType = getSlot(defenderId, 25);
                    
                    // Write back the active unit's values
                    if (entityId == currentPlayer && activeUnit > 0) {
                        adjustLevel(activeUnit, getCurrentTier());
                        setSlot(activeUnit, 17, shapeChoice);
                        setSlot(activeUnit, 16, colorChoice);
                        setSlot(activeUnit, 18, bestMark);
                        setSlot(activeUnit, 19, spriteChoice);
                        activeUnit = 0;
                    }
                    
                    boolean needRefresh = false;
                    
                    // A type 10 defender with more than one usable slot makes the attacker restart
                    // its interval and keep the target. Otherwise the attacker returns to state 3
                    // and drops the link.
                    if (defenderType == 10 && countUsableSlots() > 1) {
                        attackTimer = attackInterval;
                        needRefresh = true;
                    } else {
                        setSlot(entityId, 1, 3);
                        removeFirstEntry(entityId);
                    }
                    
                    if (defenderType == 10) {
                        if (countActiveSlots() >= 1) {
                            needRefresh = true;
                        }
                    }
                    
                    removeFirstEntry(defenderId);
                    
                    if (defenderType < 10) {
                        int answerTier = getCurrentTier();
                        int serviceCharge = 40;
                        // Base 40, or 45 for family 3, then plus 5 when the tier is positive and
                        // minus 5 when negative. Family 3 at a positive tier gives 50.
                        int baseCharge = (unitFamilies[defenderType - 1] == 3) ? 45 : 40;
                        
                        if (answerTier > 0) {
                            serviceCharge = baseCharge + 5;
                        } else if (answerTier < 0) {
                            serviceCharge = baseCharge - 5;
                        } else {
                            serviceCharge = baseCharge;
                        }
                        
                        setSlot(defenderId, 20, getSlot(defenderId, 20) + serviceCharge);
                        spawnAtAnchor(11, targetId, serviceCharge, 0);
                    } else if (defenderType == 10) {
                        int amount = getSlot(defenderId, 20);
                        int r = getSlot(defenderId, 0);
                        int s = getLevelStat(r, 2);
                        // rewardTable has 5 columns per stat row, with the column set by tile
                        // count less one, and its value is a percentage of slot 20. With s 2 and
                        // tile count 3, the index is 7; a value of 50 on amount 200 gives 100.
                        int tip = rewardTable[(s - 1) * 5 + max(0, getWholeLevel(defenderId) - 1)]
                                * getSlot(defenderId, 20) / 100;
                        
                        if (!challengeMode) {
                            if (customersServed < 30) {
                                // Copies all 35 slots of the defender into slotExtras row customersServed,
                                // only while fewer than 30 rows are in use and no bonus is active.
                                for (int j = 0; j < 35; j++) {
                                    slotExtras[customersServed * 35 + j] = dataSlots[(defenderId - 1) * 35 + j];
                                }
                            }
                        }
                        
                        recordPayment(amount, tip, getWholeLevel(defenderId) == 5);
                        spawnAtAnchor(12, targetId, amount, tip);
                        
                        r = addEntity(3, 81, -1, 1000);
                        entityData[r * 10 + 7] = amount + tip;
                        
                        // Tile count 5 is the level at which tryUseCharge stops adding levels.
                        if (getWholeLevel(defenderId) == 5) {
                            setSlot(defenderId, 21, getSlot(defenderId, 21) | 2);
                        }
                        
                        setSlot(defenderId, 8, 100);
                        playSound(19, 1, 1);
                    }
                    
                    int nextAction = 1;
                    // Read after removeFirstEntry, so this is the defender's next queued link.
                    // State 2 if that link's family matches the target record, else 1.
                    int nextOrder = getSlot(defenderId, 25);
                    
                    if (nextOrder != 0 && nextOrder != 10) {
                        int targetType = getRecordField(targetId, 0);
                        if (isSameFamily(unitFamilies[nextOrder - 1], targetType)) {
                            nextAction = 2;
                        }
                        setSlot(defenderId, 1, nextAction);
                    } else {
                        setUnitIdleState(defenderId);
                    }
                    
                    if (needRefresh) {
                        refreshHeroSlots();
                        applyHappyMinute(payQueue[0]);
                    }
                } else {
                    setSlot(entityId, 1, 3);
                    removeFirstEntry(entityId);
                }
            }
            
            setSlot(entityId, 13, attackTimer);
            return;
        }
        
        if (action == 1) {
            setSlot(entityId, 14, 25 + getSlot(entityId, 14));
        }
    }

    private static void releaseQueuedTargets() {
        int offset = 0;
        
        // While the player is in state 2, the first queue entry is kept; each cleared entry puts
        // its record's field 1 entity back in state 2.
        if (getSlot(currentPlayer, 1) == 2) {
            offset++;
        }
        
        // Clear the queue entries, keeping the first one while busy
        int pos = (currentPlayer - 1) * 35 + 25;
        
        for (int i = 0; i < 10; i++) {
            offset--;
            
            if (offset < 0) {
                int castleId = dataSlots[pos] >> 16;
                if (castleId > 0) {
                    int pop = getRecordField(castleId, 1);
                    if (pop > 0) {
                        setSlot(pop, 1, 2);
                    }
                }
                dataSlots[pos] = 0;
            }
            
            pos++;
        }
        
        int idx = findFamilyRecord(7);
        int owner = getOwnerId(idx);
        if (owner > 0) {
            setSlot(owner, 1, 2);
        }
    }

    /**
     * Family 2 goes to type3Unit and family 4 to type4Unit when they exist. Otherwise only a manual
     * request queues on the player, and only while the free count is under 5.
     */
    private static void tryQueueService(int servedCustomer, int tileId, int type, boolean autoStart) {
        if (isSameFamily(2, type) && type3Unit > 0) {
            addUnitLink(type3Unit, 16 | tileId << 16);
            setSlot(servedCustomer, 1, 3);
            return;
        }
        
        if (isSameFamily(4, type) && type4Unit > 0) {
            addUnitLink(type4Unit, 16 | tileId << 16);
            setSlot(servedCustomer, 1, 3);
            return;
        }
        
        if (!autoStart) {
            int queueLength = countLinks(currentPlayer);
            
            if (queueLength < 5) {
                addUnitLink(currentPlayer, 16 | tileId << 16);
                setSlot(servedCustomer, 1, 3);
            } else {
                spawnEffect(true);
            }
        }
    }

    private static int createRandomUnit() {
        if (findIdleRecord(1) <= 0) return 0;
        
        // Pick a random enabled enemy type
        int customerType;
        // Loops until a bit from 0 to 9 of enemyTypeMask is set, so the mask must have at least
        // one of those bits or this never returns.
        do {
            customerType = randomInt(10);
        } while ((enemyTypeMask & (1 << customerType)) == 0);
        
        customerType += 5;
        
        int entityId = allocSlot(customerType);
        int record = findFamilyRecord(10);
        int pos = getRecordPos(record);
        setSlotPosition(entityId, pos >> 16, (short)pos);
        
        // Get spawn zone for this enemy type
        int idx = (getSlot(entityId, 0) - 5) << 1;
        // orderSetBounds holds a start and a count per enemy type (type - 5 times 2). The spawn cell is
        // start plus a random value below count.
        int orderSetIndex = orderSetBounds[idx] + randomInt(orderSetBounds[idx + 1]);
        // The cell byte is shifted up 2, so bit b of maskValue is bit b - 2 of the byte, and 1024
        // always sets bit 10. A byte of 0x03 gives 1036, which is bits 2, 3 and 10.
        int maskValue = (orderSets[orderSetIndex] & 255) << 2;
        
        maskValue += 1024;
        
        // If cell bit 0 is clear, cell bit 1 is set and linkMask lacks 8, bit 3 is swapped for bit
        // 2. A byte of 0x02 gives 1032, which becomes 1028.
        if ((maskValue & 4) == 0) {
            if ((maskValue & 8) != 0) {
                if ((linkMask & 8) == 0) {
                    maskValue &= ~8;
                    maskValue |= 4;
                }
            }
        }
        
        maskValue &= linkMask;
        
        // Add links to unit
        clearLinks(entityId);
        
        // Adds a link for each bit 2 to 10 that survives linkMask and whose family is enabled in
        // familyMask.
        int b = 2;
        while (b <= 10) {
            int orderBit = (maskValue & (1 << b)) != 0 ? 1 : 0;
            int familyBit = (familyMask & (1 << unitFamilies[b - 1])) != 0 ? 1 : 0;
            
            if (orderBit != 0 && familyBit != 0) {
                addUnitLink(entityId, b);
            }
            
            b++;
        }
        
        setSlot(entityId, 13, getLevelStat(customerType, 0) - startLevelReduction);
        placeUnit(entityId, 1);
        return entityId;
    }

    private static int createUnit(int category, int tileType, int startDelay) {
        int record = findFamilyRecord(tileType);
        
        if (record <= 0) return 0;
        
        int entityId = allocSlot(category);
        setSlot(entityId, 1, 3);
        
        // Categories 1 to 3 set currentPlayer, type2Unit and type3Unit; any other category sets
        // type4Unit.
        if (category == 1) {
            currentPlayer = entityId;
        } else if (category == 2) {
            type2Unit = entityId;
        } else if (category == 3) {
            type3Unit = entityId;
        } else {
            type4Unit = entityId;
        }
        
        int idx = getRecordPos(findFamilyRecord(10));
        // With eventRepeat, spawns two columns right of the type 7 tile instead of on the type 10
        // tile.
        if (eventRepeat) {
            int altIdx = getRecordPos(findFamilyRecord(7));
            setSlotPosition(entityId, altIdx >> 16, (short)altIdx + 2);
        } else {
            setSlotPosition(entityId, idx >> 16, (short)idx);
        }
        
        moveToTarget(entityId, record, startDelay);
        return entityId;
    }

    private static boolean tryUseCharge(int customerId) {
        int patienceSteps = getWholeLevel(customerId);
        
        // A charge is spent only for tile counts 1 to 4.
        if (chargeCount > 0 && patienceSteps > 0) {
            if (patienceSteps < 5) {
                chargeCount--;
                adjustLevel(customerId, 0);
                adjustLevel(customerId, 1);
                
                // Create charge effect
                int r = addEntity(4, 25, -1, 1000);
                setEntityPos(r, 0, -56);
                entityData[r * 10 + 7] = customerId;
                
                playSound(21, 1, 1);
                return true;
            }
        }
        
        return false;
    }

    private static void startSlowClock(int slotType) {
        int record;
        
        if (slotType == 0) {
            record = findIdleRecord(27);
        } else {
            record = findIdleRecord(29);
        }
        
        if (record > 0 && isCellActive(record)) {
            // The record id is a bit position, so it must be below 32.
            usedRecordMask |= (1 << record);
            
            if (slotType == 0) {
                // 16383 is one below 1 << 14.
                cooldown27 = 16383;
            } else {
                cooldown29 = 16383;
            }
            
            addEntity(3, 13, -1, 30000);
            updateAllSpeeds();
            playSound(25, 1, 1);
        }
    }


    /**
     * The main gameplay canvas: input handling, scoring, save data and HUD helpers.
     */
	private static int activeMenu;
	private static int delayTimer;
	private static int soundVolume;
	private static int zoomLevel;
	private static boolean routeDirty;
	private static byte[] unitFlags;
	private static boolean pathReady;
	private static boolean effectsOn;
	private static int[] routeSteps;
	private static int[] unitLevels;
	private static int[] unitLinks;
	private static byte[] chargeData;
	private static int[] markerData;
	private static int leftJumpCell;
	private static int rightJumpCell;
	private static int[] nodeData;
	private static int[] nodeLinks;
	private static int[] nodeCosts;
	private static byte[] cellCompactFlags;
	private static int cooldown27;
	private static int cntB;
	private static int cmbPeakRank;
	private static int m2QgridWF;
	private static int app;
	private static int achEvent;
	private static byte[] bgImageData;
	private static int[] frameOffsets;
	private static int[] barOffsets;
	private static int closeUpType;
	private static int shapeChoice;
	private static int colorChoice;
	private static int spriteChoice;
	private static byte[] arrowIndex;
	private static int hintTextWidth;
	private static int dayElapsed;
	private static int unlockFlags;
	private static int recordFlags;
	private static int dayLength;
	private static int bronzeScore;
	private static int goldScore;
	private static int takings;
	private static boolean perfectSoFar;
	private static boolean perfectAwarded;
	private static int tips;
	private static int customersServed;
	private static int fullPatienceCount;
	private static boolean pauseOverlay;
	private static short[] scoreTable;
	private static int[] menuStack;
	private static String statusLine;
	private static boolean[] slotUsed;

	/**
	 * Uses the skill of record 28 (tier 0) or 30 (otherwise): starts its
	 * cooldown and lowers the level of every eligible unit, marking each one.
	 */
	private static void activateSkill(int tier) {
		int slot = (tier == 0) ? findIdleRecord(28) : findIdleRecord(30);

		if (slot > 0 && isCellActive(slot)) {
			// The slot is a bit index into usedRecordMask, so it must be below 32.
			usedRecordMask |= 1 << slot;

			if (tier == 0) {
				cooldown28 = 0x3fff;
			} else {
				cooldown30 = 0x3fff;
			}

			addEntity(3, 14, -1, 30000);

			// Clears earlier markers first so only this activation's markers remain.
			removeEntities(25);
			int spawnCount = 0;
			for (int i = 1; i <= 31; i++) {
				if (getSlot(i, 0) >= 5 && getWholeLevel(i) > 0) {
					adjustLevel(i, 0);
					adjustLevel(i, 1);

					// Show a marker above the affected unit.
					int anchorId = addEntity(4, 25, -1, 1000);
					setEntityPos(anchorId, 0, -56);
					// Entities hold 10 ints each; field 7 ties the marker to its unit.
					entityData[anchorId * 10 + 7] = i;
					spawnCount++;
				}
			}

			if (spawnCount > 0) {
				playSound(23, 1, 1);
			}
		}
	}

	/**
	 * Lowers the level of a unit whose slot 25 holds 10 and marks it, while
	 * {@code hasteLeft} is not negative.
	 */
	private static void applyHappyMinute(int payingCustomer) {
		// A negative hasteLeft disables this.
		if (payingCustomer > 0 && hasteLeft >= 0) {
			if (getSlot(payingCustomer, 25) == 10) {
				adjustLevel(payingCustomer, 0);
				adjustLevel(payingCustomer, 1);
				int anchorId = addEntity(4, 25, -1, 1000);
				setEntityPos(anchorId, 0, -56);
				entityData[anchorId * 10 + 7] = payingCustomer;
			}
		}
	}

	/** Writes this block of the save data; write errors are ignored. */
	private static void saveCloseUp() {
		try {
			// The field order must match loadCloseUp exactly. writeByte keeps only the low 8 bits,
			// and readByte sign-extends, so 200 reads back as -56.
			dataOutputStream.writeByte(battleType);
			dataOutputStream.writeByte(activeUnit);
			dataOutputStream.writeByte(closeUpType);
			dataOutputStream.writeByte(shapeChoice);
			dataOutputStream.writeInt(colorChoice);
			dataOutputStream.writeInt(bestMark);
			dataOutputStream.writeByte(spriteChoice);
			dataOutputStream.writeByte(optionCount);
			dataOutputStream.writeByte(currentValue);
			// The three arrays must hold at least 6 entries and must not have been released by
			// releaseArrays.
			for (int i = 0; i < 6; i++) {
				dataOutputStream.writeByte(arrowBytes[i]);
				dataOutputStream.writeByte(arrowIndex[i]);
				dataOutputStream.writeInt(optionLabels[i]);
			}
			dataOutputStream.writeBoolean(endFlag);
			dataOutputStream.writeByte(battleTarget);
			dataOutputStream.writeInt(battleInterval);
			dataOutputStream.writeInt(canvasWidth);
			dataOutputStream.writeInt(canvasHeight);
			dataOutputStream.writeUTF(hintText);
			dataOutputStream.writeInt(hintTextWidth);
		} catch (Exception e) { /* ignore */ }
	}

	/** Reads the block written by {@link #saveCloseUp()}; read errors are ignored. */
	private static void loadCloseUp() {
		try {
			battleType = dataInputStream.readByte();
			activeUnit = dataInputStream.readByte();
			closeUpType = dataInputStream.readByte();
			shapeChoice = dataInputStream.readByte();
			colorChoice = dataInputStream.readInt();
			bestMark = dataInputStream.readInt();
			spriteChoice = dataInputStream.readByte();
			optionCount = dataInputStream.readByte();
			currentValue = dataInputStream.readByte();
			for (int i = 0; i < 6; i++) {
				arrowBytes[i] = dataInputStream.readByte();
				arrowIndex[i] = dataInputStream.readByte();
				optionLabels[i] = dataInputStream.readInt();
			}
			endFlag = dataInputStream.readBoolean();
			battleTarget = dataInputStream.readByte();
			battleInterval = dataInputStream.readInt();
			canvasWidth = dataInputStream.readInt();
			canvasHeight = dataInputStream.readInt();
			hintText = dataInputStream.readUTF();
			hintTextWidth = dataInputStream.readInt();
		} catch (Exception e) { /* ignore */ }
	}

	/** Drops the references to these tables. */
	private static void releaseArrays() {
		bgImageData = null; bgImageOffsets = null; barSpans = null;
		barOffsets = null;
		arrowBytes = null; arrowIndex = null; optionLabels = null;
	}

	/** Resets this block of state to its defaults. */
	private static void resetState() {
		shapeChoice = 0;colorChoice = 0;bestMark = 0;spriteChoice = 0;altKind = -1; altMarker = -1;activeUnit = 0;
		// currentValue -1 makes getCurrentTier return 0.
		battleTarget = 0;battleInterval = 0;battleType = 4;closeUpType = 5;optionCount = 0;currentValue = -1;
		hintText = "";hintTextWidth = 0;
	}

	/** Finishes the current round and returns to the previous state. */
	private static void endRound() {
		// A tier of 0 spawns nothing.
		if (getCurrentTier() < 0) {
			spawnAtAnchor(24, battleTarget, 0, 0);
		}

		else if (getCurrentTier() > 0) {
			spawnAtAnchor(25, battleTarget, 0, 0);
		}

		// spawnUnitEffect reads battleTarget, battleType and battleInterval, so it must run before they
		// are cleared. Difficulties outside 2..9 play no effect but still draw icons.
		if (battleInterval > 0) {
			int id = -1;
			int diff = battleType;
			if (diff == 2)id = 29;
			else if (diff == 3)id = 28;
			else if (diff == 4)id = 26;
			else if (diff == 5)id = 31;
			else if (diff == 6)id = 27;
			else if (diff == 7)id = 32;
			else if (diff == 8)id = 33;
			else if (diff == 9)id = 30;
			if (id > -1) {
				playSound(id, 1, 1);
			}
			spawnUnitEffect(battleTarget, battleType, battleInterval);
			battleInterval = 0;
			battleTarget = 0;
		}
		battleType = 0;
		removeEntities(51);
		removeEntities(52);
		removeEntities(54);
		popState();
	}

	/**
	 * @return the value of the selected entry in {@code arrowBytes}, or 0 when
	 *         nothing is selected
	 */
	private static int getCurrentTier() {
		// A negative currentValue means nothing is selected. The stored byte may be negative, and
		// callers use its sign.
		if (currentValue < 0) {
			return 0;
		}
		return arrowBytes[currentValue];
	}

	/** Picks the status text from {@code texts} and caches its measured width. */
	private static void updateStatusText() {
		int code = -1;
		if (endFlag) {
			// endFlag takes priority, then state 9, then the selected entry's own label index.
			code = 420;
		} else if (currentState() == 9) {
			int tier = getCurrentTier();
			if (tier < 0)code = 428;
			else if (tier == 0)code = 427;
			else if (battleType >= 3 && battleType <= 5) code = 421 + battleType - 3;
			else if (battleType >= 7 && battleType <= 9) code = 424 + battleType - 7;
		} else if (currentValue != -1 && optionLabels[currentValue] != -1) {
			code = optionLabels[currentValue];
		}
		if (code != -1) {
			hintText = texts[code];
		} else {
			hintText = "";
		}
		// The cached width is what drawScrollingText compares with the panel width.
		hintTextWidth = measureText(4, hintText);
	}

	/**
	 * Draws the status text centred in a panel of the given width; text wider
	 * than the panel scrolls back and forth, pausing at each end.
	 */
	private static void drawScrollingText(int y, int font, int width) {
		setClipRect((screenWidth >> 1) - width / 2, 0, width, screenHeight);
		int dx;
		if (hintTextWidth <= width) {
			dx = (width - hintTextWidth) / 2;
		} else {
			int excess = hintTextWidth - width;
			// Example: width 100 and text width 150 give excess 50, period 1750 and a 3500-frame
			// cycle. The text rests 250 frames at each end and slides over the 1250 frames
			// between.
			int period = (excess * 2500 / width) + 500;
			int t = stateMillis % (period * 2);
			// Folds t into a triangle wave so the scroll goes out and comes back.
			if (t > period)t = period * 2 - t;
			dx = 0;
			if (t >= 250) {
				if (t <= period - 250)dx = -excess * (t - 250) / (period - 500);
				else dx = -excess;
			}
		}
		drawStyledText(font, hintText,(screenWidth >> 1) - width / 2 + dx, y, Graphics.TOP | Graphics.LEFT);
		setClipRect(0, 0, screenWidth, screenHeight);
	}

	/** Stores the unlock bits and rebuilds the set of enabled records from them. */
	private static void applyUnlockFlags(int flags) {
		unlockFlags = flags;
		// 130 sets bits 1 and 7. Only unlock bits 1 to 10 count; bit 0 is ignored.
		recordFlags = 130;
		for (int i = 1; i <= 10; i++) {
			if ((unlockFlags & 1 << i) != 0) {
				recordFlags |= 1 << unitFamilies[i - 1];
			}
		}
	}

	/** Creates the turn's units, adds their total to {@code cntB} and places the cursor. */
	private static void spawnPlayerUnits() {
        // justLoaded takes saveLoaded (a saved game was just loaded, as loadGame sets it) and
        // clears it; it is not the level-running inGame field.
        // The first call after a load keeps the loaded units and cursor; the flag is used once.
        boolean justLoaded = saveLoaded;
        saveLoaded = false;
		m2QgridWF = 0;cmbPeakRank = 0; app = 0; achEvent = 0;
		if (!pauseOverlay && !justLoaded) {
			createUnit(1, 7, 0);
			int nextDelay = 1000;
			if (!demoMode && !challengeMode) {
				// Each hired helper's route starts 1000 after the previous unit's (nextDelay). With all three
				// created, cntB grows by 4000.
				if (hasUpgrade(0) && findIdleRecord(18) > 0 && createUnit(2, 8, 1000) > 0) {
					nextDelay += 1000;
					cmbPeakRank = 1000;
					m2QgridWF = 1000;
					app = 1000;
				}
				if (hasUpgrade(1) && findIdleRecord(19) > 0 && createUnit(3, 2, nextDelay) > 0) {
					nextDelay += 1000;
					m2QgridWF += 1000;
					app += 1000;
				}
				if (hasUpgrade(2) && findIdleRecord(20) > 0 && createUnit(4, 4, nextDelay) > 0) {
					nextDelay += 1000;
					app += 1000;
				}
			}
			cntB += nextDelay;
		}
		if (!pauseOverlay && !justLoaded) {
			int m = getRecordPos(findIdleRecord(7));
			// High half is x; the low half is sign-extended as y.
			boardCursorX = m >> 16;boardCursorY = (short) m;
		}
	}

	/**
	 * Adds to the running totals and awards the bronze, gold or perfect result
	 * when the combined total first reaches its threshold.
	 */
	private static void recordPayment(int payment, int tipAmount, boolean fullPatience) {
		int before = takings + tips;
		takings += payment;tips += tipAmount;
		customersServed++;
		// A single call that is not live clears perfectSoFar for good; nothing here sets it back.
		if (!fullPatience) {perfectSoFar = false;} else {
			fullPatienceCount++;
		}
		if (!challengeMode) {
			int total = takings + tips;
			if (perfectSoFar && dayLength - dayElapsed <= 0 && easyScores[(playerStats[5] - 1) * 3 + 2] <= 0 && total >= goldScore) {
				int expected = countActiveUnits();int found = 0;
				// Counts units with slot 0 of 5 or more. Type 0 always counts, type 11 counts only
				// while active, and other types never count.
				for (int pi = 1; pi <= 31; pi++) {
					if (getSlot(pi, 0) == 0 || getSlot(pi, 0) < 5) {continue;}
					int ty = getSlot(pi, 25);
					if (ty != 0) {
						if (ty == 11 && isUnitMoving(pi)) {found++;}
						continue;
					}
					found++;
				}
				if (expected == found || countActiveUnits() == 0) {
					// Every call must have been live. If the units all match but some call was not
					// live, this returns without checking gold or bronze.
					if (fullPatienceCount == customersServed) {
						clearMessages();
						removeEntities(96);
						removeEntities(91);
						addEntity(1, 91, -1, 3000);
						// The x position is half the screen width scaled by 122% below 300, 135%
						// from 300 to 359 and 125% above that. For example, width 320 gives 160 *
						// 135 / 100 = 216.
						spawnParticleStream(55, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, topBarHeight() / 2 + 2, 35, 35, 2000, 200, 10);
						spawnParticleStream(93, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, topBarHeight() / 2 + 2, 35, 35, 2500, 1000, 100);
						queueMessage(8, 337, -1, -1);
						spawnParticleStream(94, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, topBarHeight() / 2 + 2, 35, 35,2500,1000,100);
						// There are three entries per playerStats[5] value; the third marks the
						// perfect result so it is awarded once.
						easyScores[(playerStats[5] - 1) * 3 + 2] = 1;
						perfectAwarded = true;
						return;
					}
					return;
				}
			}
			// The before value is taken ahead of the addition, so each threshold fires only on the
			// call that crosses it. Gold returns before bronze, so one jump past both awards only
			// gold.
			if (total >= goldScore && before < goldScore) {
				queueMessage(8, 173, -1, -1);
				spawnParticleStream(55, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, topBarHeight() / 2 + 2, 35, 35,1500,200,15);
				addEntity(1, 91, -1, 2500);
				spawnParticleStream(96, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, topBarHeight() / 2 + 2, 35, 35, 2000, 1000, 75);
				playSound(15, 1, 1);
				return;
			}
			if (total >= bronzeScore && before < bronzeScore) {
				queueMessage(8, 172, -1, -1);
				spawnParticleStream(55, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, topBarHeight() / 2 + 2, 35, 35, 1000, 200, 20);spawnParticleStream(95, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, topBarHeight() / 2 + 2, 35, 35, 1500, 1000, 150);
				playSound(14, 1, 1);
			}
		}
	}

	/**
	 * Handles an action at the cursor when {@code rx} and {@code ry} are both 0,
	 * otherwise moves the cursor in that direction.
	 */
	private static void processInput(boolean pressed, int rx, int ry) {
		removeEntities(83);
		removeEntities(32);
		if (gameState == 1) {
			if (!pressed) {return;}
			for (int i = 1; i <= 31; i++) {
				if (getSlot(i, 0) == 0) {continue;}
				// Find the last filled waypoint of this unit's route.
				int lastWaypoint = (i - 1) * 3 * 20;
				// Each unit owns 20 triples in paths. The walk stops at the last triple whose
				// next first value is 0 or less.
				while (paths[lastWaypoint + 3] > 0) {lastWaypoint += 3;}
				short info = paths[lastWaypoint];
				if (info > 0) {interpolateRoute(i, info);}
				resetRoute(i);
				setSlotPosition(i, getSlot(i, 4) >> 14, getSlot(i, 5) >> 14);
				applyCellEffect(i);
			}
			// This pass runs before the inputLocked check and for any pressed input, move or
			// action.
			cntB = 1000;
		}

		if (inputLocked) {
			return;
		}

		if (rx == 0 && ry == 0) {
			if (completedFlag || !pressed || !pressed) {
				return;
			}
			int cell = findRecordAt(boardCursorX, boardCursorY);
			boolean consumed = false;

			// A pending item (0 or 1) is applied to the unit under the cursor.
			if (pendingItem > -1) {
				// pendingItem is -1 when no item is pending, 0 for a bomb and 1 for a charge.
				if (cell > 0 && cell < recordCount) {
					int unit = getOwnerId(cell);
					int uType = getRecordField(cell, 0);
					if (unit > 0 && uType != 7) {
						if (pendingItem == 0) {
							if (bombCount > 0 && !isFortified(unit)) {
								if (!isFortified(unit)) {
									setSlot(unit, 21, getSlot(unit, 21) | 1);
									updateSpeed(unit);
								}
								bombCount--;
								playSound(24, 1, 1);
							}
						} else if (pendingItem == 1) {
							tryUseCharge(unit);
						}
						pendingItem = -1;
						consumed = true;
					}
				}
				// A charge with no unit cell falls back to the piece under the cursor. A pending
				// bomb stays pending.
				if (!consumed && pendingItem == 1) {
					int cursorPiece = pieceAt(boardCursorX, boardCursorY);
					if (cursorPiece > 0) {
						tryUseCharge(cursorPiece);
						pendingItem = -1;
						consumed = true;
					}
				}
			}

			if (!consumed) {
				if (cell > 0 && cell < 31) {
					// Records 27..31 act only when enabled and not cooling down.
					int readyBooster;
					if (cell > 0 && cell <= 31) {
						int rec = recordFields[(cell - 1) << 2];
						// In challengeMode, challengeKindMask bits 27 to 31 enable the records; otherwise
						// playerStats 176..180 (isSecondProfile) or 147..151 does. Record 29 uses cooldown29 as
						// its cooldown, and record 31 has no cooldown check.
						readyBooster = (rec == 27
								&& (challengeMode ? (challengeKindMask & 0x08000000) != 0 : (isSecondProfile() ? playerStats[176] : playerStats[147]) > 0)
								&& cooldown27 <= 0
								? 27
								: rec == 28
								&& (challengeMode ? (challengeKindMask & 0x10000000) != 0 : (isSecondProfile() ? playerStats[177] : playerStats[148]) > 0)
								&& cooldown28 <= 0
								? 28
								: rec == 29
								&& (challengeMode ? (challengeKindMask & 0x20000000) != 0 : (isSecondProfile() ? playerStats[178] : playerStats[149]) > 0)
								&& cooldown29 <= 0
								? 29
								: rec == 30
								&& (challengeMode ? (challengeKindMask & 0x40000000) != 0 : (isSecondProfile() ? playerStats[179] : playerStats[150]) > 0)
								&& cooldown30 <= 0
								? 30
								: rec == 31
								&& (challengeMode ? (challengeKindMask & 0x80000000) != 0 : (isSecondProfile() ? playerStats[180] : playerStats[151]) > 0)
								? 31
								: -1);
					} else {
						readyBooster = -1;
					}
					if (readyBooster == 27) {
						startSlowClock(0);
						consumed = true;
					} else if (readyBooster == 28) {
						activateSkill(0);
						consumed = true;
					} else if (readyBooster == 29) {
						startSlowClock(1);
						consumed = true;
					} else if (readyBooster == 30) {
						activateSkill(1);
						consumed = true;
					} else if (readyBooster == 31) {
						int boosterRecord;
						if ((boosterRecord = findIdleRecord(31)) > 0 && isCellActive(boosterRecord)) {
							usedRecordMask |= 1 << boosterRecord;
							hasteLeft = 0x3fff;
							addEntity(3, 23, -1, 60000);
						}
						consumed = true;
					} else {
						int field = getRecordField(cell, 0);
						if (field == 9 && bombCount > 0) {
							// Pressing while any item is pending clears it instead of switching to
							// the other item.
							if (pendingItem == -1) {
								pendingItem = 0;
							} else {pendingItem = -1;}
							consumed = true;
						} else if (8 == field && chargeCount > 0) {
							if (pendingItem == -1) {
								pendingItem = 1;
							} else {pendingItem = -1;}
							consumed = true;
						}
					}
				} else if (cell > 0 && cell == 1000) {
					// Cell 1000 toggles the charge item without checking chargeCount.
					if (pendingItem == -1) {
						pendingItem = 1;
					} else {pendingItem = -1;}
					consumed = true;
				}
			}

			if (!consumed) {
				int kind = 0;
				int target;
				if ((target = findRecordAt(boardCursorX, boardCursorY)) > 0) {
					kind = getRecordField(target, 0);
				}

				// While demoMode is set, cells of kind 7 are ignored unless scriptStep is
				// between 27 and 34.
				if (kind != 7 || !(demoMode && (scriptStep < 27 || scriptStep > 34))) {
					if (target > 0 && kind != 17) {
						int uid = getOwnerId(target);
						if (uid > 0) {
							int unitAction = getSlot(uid, 1);
							int uType = getSlot(uid, 25);
							if (unitAction == 1 && !isUnitMoving(uid)) {
								// uType must be at least 1 to index unitFamilies.
								byte orderFamily = unitFamilies[uType - 1];
								if (findIdleRecord(orderFamily) > 0) {
									placeUnit(uid, orderFamily);
									adjustLevel(uid, 0);
									return;
								}
								spawnEffect(true);
								return;
							}

							if (unitAction == 2) {
								tryQueueService(uid, target, kind, false);
								playSound(12, 1, 1);
								return;
							}

							if (!demoMode) {
								spawnEffect(true);
							}
							return;
						}
						if (kind == 8) {
							int coins = challengeMode ? challengeChargerLevel : (isSecondProfile() ? playerStats[162] : playerStats[16]);
							if (coins <= 0 || type2Unit != 0 || chargeCount != 0 || chargeTimer != 0) {
								spawnEffect(true);
								return;
							}
							if (countLinks(currentPlayer) < 5) {
								// The target is packed into the high half, with 0x0010 in the low
								// half.
								addUnitLink(currentPlayer, (target << 16) | 0x0010);
							}
							return;
						}
						if (kind == 32) {
							spawnEffect(true);
							return;
						}
						if (target > 0 && countLinks(currentPlayer) == 0) {
							int family = getRecordField(target, 0);
							// Buffs block moves only to families 2 and 4; family 1 and 9 cells
							// never take an ordered move.
							if (!isSameFamily(1, family) && family != 9) {
								if (isSameFamily(2, family) && type3Unit > 0) {
									spawnEffect(true);
									return;
								}
								if (isSameFamily(4, family) && type4Unit > 0) {
									spawnEffect(true);
									return;
								}
								moveToTarget(currentPlayer, target, 0);
								return;
							}
							if (!demoMode) {
								spawnEffect(true);
							}
						}
					} else {
						if (pieceAt(boardCursorX, boardCursorY) > 0) {
							return;
						}
					}
				}
			}
		} else if (!demoMode) {
			// Cursor moves are ignored while demoMode is set.
			moveCursor(packXY(rx, ry));
			return;
		}
	}

	/**
	 * Moves the cursor one step in the packed direction {@code ptr}: either a
	 * jump between the two grid entry points or the nearest cell with flag 1
	 * found by widening the search step by step.
	 */
	private static void moveCursor(int packedStep) {
		if (packedStep != 0) {
			int gridEnd = packXY(gridWidth, gridHeight);
			int cursorCell = packXY(boardCursorX, boardCursorY);
			int bestTarget = -1;
			boolean jumped = false;
			if (!isInMenu() && leftJumpCell > 0) {
				// A rightward step from leftJumpCell jumps to rightJumpCell; a leftward step from
				// rightJumpCell jumps back. Both are packed positions compared with cursorCell.
				if (cursorCell == leftJumpCell && (packedStep >> 16) > 0 && (short) packedStep == 0) {
					if (getSkillRank(7) > 0) {
						bestTarget = rightJumpCell;
						jumped = true;
					}
				} else if (getStageType() != 3
						&& cursorCell == rightJumpCell && (packedStep >> 16) < 0 && (short) packedStep == 0) {
					bestTarget = leftJumpCell;
					jumped = true;
				}
			}
			if (!jumped) {
				if (!isInMenu()) {
					markTrailCells(false);
				}
				int bestFP = -1;
				int bestDistSq = 30000;
				// The direction turned by 90 degrees: halves swapped, new x negated.
				int swapped = packedStep << 16 | packedStep >> 16 & 0xffff;
				// With delta (1,0) this gives side (0,1); with delta (0,1) it gives side (-1,0).
				// The side offset alternates sign as dir grows.
				int side = -(swapped >> 16) << 16 & ~0xffff | swapped & 0xffff;
				// dir 1 gives mag 0, dirs 2 and 3 give mag 1 on either side, dirs 4 and 5 give mag
				// 2. Every ring up to dir 5 is searched. After that the search widens only until a
				// cell is found or the probe leaves the grid. With no hit the cursor stays put.
				for (int dir = 1; bestFP < 0 || dir < 6; dir++) {
					int xDir = ((dir & 1) << 1) - 1;
					int mag = dir >> 1;
					int probe;
					if ((probe = addXY(cursorCell, scaleXY(packedStep, mag))) == cursorCell) {
						probe = addXY(probe, packedStep);
					}
					if (!isXYInRange(probe, gridEnd)) {
						break;
					}

					// Walk along the direction from the sideways offset while inside the grid.
					int fyProbe = addXY(probe, scaleXY(side, xDir * mag));
					int count = mag;
					while (isXYInRange(fyProbe, gridEnd)) {
						// Cells are stored row by row: y * gridWidth + x.
						if ((cellCompactFlags[(short) fyProbe * (gridEnd >> 16) + (fyProbe >> 16)] & 1) != 0) {
							int distSq = count * count + mag * mag;
							// Strictly smaller only, so on a tie the first cell found is kept.
							// Cells with a distance of 30000 or more are never chosen.
							if (bestDistSq > distSq) {
								bestDistSq = distSq;
								bestFP = fyProbe;
							}
						}
						fyProbe = addXY(fyProbe, packedStep);
						count++;
					}
				}
				bestTarget = bestFP;
			}
			if (bestTarget >= 0) {
				boardCursorX = bestTarget >> 16;
				boardCursorY = (short) bestTarget;
			}
		}
		// Runs even for a zero direction, so the menu state and the piece under the cursor are
		// always refreshed.
		setMenuState(currentState());
		pieceUnderCursor[0] = pieceAt(boardCursorX, boardCursorY);
	}


    /**
     * Game canvas whose state is all static, so every method shares one screen, input and save state.
     */
    private static int frameTick;
    private static int inputMode;
    private static int activeFont;
    private static int popupId;
    private static boolean altBackground;
    private static boolean stateEntered;
    private static boolean popupVisible;
    private static int[] keyCodeBuffer;
    private static String[] menuLabels;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static boolean scrolling;
    private static int[] spriteOffsets;
    private static int[] spriteInfo;
    private static int bufferCount;
    private static int flushedCount;
    private static int pendingFlags;
    private static boolean entriesFlushed;
    private static int[] positionTable;
    private static int[] layerTable;
    private static int[] scaleTable;
    private static short[] textOffsets;
    private static int[] colorTable;
    private static int[] questFlags;
    private static boolean levelComplete;
    private static int rootWidget;
    private static String hintMessage;
    private static String versionText;
    private static int pendingDelay;
    private static int lastState;
    private static boolean challengeMode;
    private static int challengeStep;
    private static int challengeResult;
    private static int pagerPanel;
    private static int firstPage;
    private static int currentPage;
    private static int pageOffset;
    private static int[] pageIds;
    private static int carouselIndex;
    private static int carouselPanel;

    private static void paintMenuOverlay() {
        if (isInGame()) {
            drawGrid();
            // The selected unit's icon grows and slides toward the screen centre.
            if (currentState() == 8 && stateMillis < 600) {
                int record;
                int column = getRecordField(record = getSlot(activeUnit, 9), 3);
                int row = getRecordField(record, 2);
                // Each row up the grid shifts the cell 2 px right and 14 px up; columns are 12 px
                // apart.
                int startX = -cameraOffset[0] + (gridHeight - 1 - row << 1) + column * 12 + 7;
                int startY = -cameraOffset[1] + (row - 2) * 14 - 7 + 10 - 24;
                int slideTime = min(stateMillis, 300);
                // Outside a pause, demo mode skips the animation and shows the final position and
                // size.
                if (demoMode && !isPauseState()) {
                    slideTime = 300;
                }
                // Linear move from the grid cell to the screen centre over 300 ticks; at delay 150
                // the icon is halfway.
                int y = startY + ((screenHeight >> 1) - startY) * slideTime / 300;
                int x = startX + ((screenWidth >> 1) - startX) * slideTime / 300;
                // Scale is fixed point with 16384 meaning full size, so the icon grows twice as
                // slowly as it moves: at tick 300 it is centred but at half size (8192).
                int scale = stateMillis >= 600 ? 16384 : 16384 * stateMillis / 600;
                if (demoMode && !isPauseState()) {
                    scale = 16384;
                }
                int width = canvasWidth * scaleByLevel(scale, 0) >> 14;
                int height = canvasHeight * scaleByLevel(scale, 1) >> 14;
                drawIconByType(x - width / 2, y - height / 2, width, height, 1);
            }
            // Outside state 8 the panel is always drawn. In state 8 it waits for stateTimeAtLeast(600) and
            // a non-zero bufferCount.
            if ((currentState() != 8 || stateTimeAtLeast(600)) && (bufferCount != 0 || currentState() != 8)) {
                int panelWidth = canvasWidth;
                int panelHeight = canvasHeight;
                // The fixed 145x173 panel is centred on the screen.
                int panelX = screenWidth - 145 >> 1;
                int panelY = screenHeight - 173 >> 1;
                int frameWidth = panelWidth;
                int frameHeight = panelHeight;
                int frameX = panelX - 10;
                int frameY = panelY - 8;
                frameWidth += 12;
                frameHeight += 8;
                int frameIndex = getLevelStat(closeUpType, 4 + shapeChoice);
                int upgradeIndex = getLevelStat(closeUpType, 10 + spriteChoice);
                int bgColor = getUnitColor(activeUnit, colorChoice);
                int frameColor = colorTable[8 + bestMark];
                int tier = getCurrentTier();
                int centerY = screenHeight >> 1;
                // The frame is raised by panelLift and made taller by the same amount, so its
                // bottom edge stays put.
                drawIconByType((screenWidth >> 1) - frameWidth / 2, (screenHeight >> 1) - frameHeight / 2 - panelLift,
                        frameWidth, frameHeight + panelLift, 1);
                graphics.setColor(bgColor);
                graphics.fillRect(panelX, panelY, 145, 173);
                if (closeUpType == 14) {
                    frameColor = 12820351;
                }
                graphics.setColor(frameColor);
                // bgImageOffsets holds the offsets of bgImageData's frames (28 ints), not
                // frameOffsets (the 82 offsets into tileBitmap).
                drawSpans(bgImageData, bgImageOffsets[frameIndex], bgImageOffsets[frameIndex + 1], frameX, frameY, 165, false);
                int lift = panelLift;
                int sideSpace = panelWidth - 165;
                int top = panelY;
                int left = panelX;
                // The triples of sprite, left inset and top inset, indexed by frameIndex+1, are
                // shapeSprites (loaded from b0 at 31534, 14 triples).
                int info = (frameIndex + 1) * 3;
                int sprite = shapeSprites[info];
                int innerLeft = shapeSprites[info + 1];
                int innerRight = 145 - innerLeft - getFrameWidth(sprite);
                int innerTop = shapeSprites[info + 2];
                int innerBottom = 173 - innerTop - getFrameHeight(sprite);
                // The stored insets are measured from the frame, which lies 10 px left of and 8 px
                // above the panel. Shifting them makes left inset + sprite width + right inset
                // equal 145.
                innerLeft -= 10;
                innerRight += 10;
                innerTop -= 8;
                innerBottom += 8;
                drawFrame(sprite, left + innerLeft, top + innerTop, 20, 0);
                // Four strips of sprite 1457 fill the panel around the inner sprite. The top and
                // bottom strips take one extra row so no gap is left at the seams.
                drawBadge(1457, left, top, 0, 0, innerLeft, 173);
                drawBadge(1457, left + 145 - innerRight, top, 145 - innerRight, 0, innerRight, 173);
                drawBadge(1457, left + innerLeft, top, innerLeft, 0, 145 - innerLeft - innerRight, innerTop + 1);
                drawBadge(1457, left + innerLeft, top + 173 - innerBottom - 1, innerLeft, 173 - innerBottom - 1,
                        145 - innerLeft - innerRight, innerBottom + 1);
                // Side wings fill the space between the panel and the canvas edges.
                int halfSpace = sideSpace / 2;
                if (lift > 0) {
                    halfSpace = max(1, halfSpace);
                }
                int rightEdge = left + 145;
                int wingTop = top - lift;
                int wingBottom = top + 29;
                int spread = 0;
                // Each wing grows outward in columns of at most 11 px: a halfSpace of 25 draws
                // steps of 11, 11 and 3, leaving spread at 25. The right side mirrors the left.
                while (halfSpace > 0) {
                    int stepWidth = min(halfSpace, 11);
                    spread += stepWidth;
                    halfSpace -= stepWidth;
                    drawFrame(1453, left - spread, wingTop, 20, 0);
                    drawFrame(1453, rightEdge + spread, wingTop, 24, 4);
                    // The middle tiles are 9 px tall and must cover lift+11 px below the cap. With
                    // lift 0 that takes two tiles.
                    int remaining = lift + 11;
                    int tileY = wingTop + 9;
                    while (remaining > 0) {
                        drawFrame(1454, left - spread, tileY, 20, 0);
                        drawFrame(1454, rightEdge + spread, tileY, 24, 4);
                        remaining -= 9;
                        tileY += 9;
                    }
                    drawFrame(1455, left - spread, wingBottom, 36, 0);
                    drawFrame(1455, rightEdge + spread, wingBottom, 40, 4);
                }
                if (lift > 0) {
                    int roofX = left - spread + 11;
                    // The roof runs between the outermost caps, leaving 11 px at each end.
                    int roofWidth = 145 + spread * 2 - 22;
                    int roofHeight = lift + 4;
                    graphics.setColor(14742264);
                    graphics.fillRect(roofX, wingTop, roofWidth, roofHeight);
                    // The roof is tiled 22 px at a time. A short last tile is pulled left so it
                    // ends flush with the roof. With width 50 the tiles go at 0 and 22, then the
                    // last one moves back 16 to start at 28.
                    for (; roofWidth > 0; roofWidth -= 22) {
                        if (roofWidth < 22) {
                            roofX -= 22 - roofWidth;
                        }
                        drawFrame(1456, roofX, wingTop, 20, 0);
                        roofX += 22;
                    }
                }
                if (closeUpType == 10) {
                    drawQuestLayer(closeUpType, -1, panelX, panelY);
                }
                drawQuestLayer(closeUpType, tier + 2, panelX, panelY);
                // There are three upgrade sprites per upgrade index, one per tier. Offsets are x,y
                // pairs counted from 1458: index 2 with tier 1 gives sprite 1466 and offset index
                // 16.
                int upgradeSprite = 1459 + upgradeIndex * 3 + tier;
                int offsetIndex = upgradeSprite - 1458 << 1;
                drawFrame(upgradeSprite, panelX + spriteOffsets[offsetIndex] - 10,
                        panelY + spriteOffsets[offsetIndex + 1] - 8, 20, 0);
                if (closeUpType == 14) {
                    drawQuestLayer(closeUpType, -2, panelX, panelY);
                }
                drawQuestLayer(closeUpType, 0, panelX, panelY);
                if (altMarker != -1) {
                    drawFrame(1482 + altMarker, screenWidth >> 1, panelY + 43, 3, 0);
                }
                if (altKind != -1) {
                    int dialY = panelY - 8;
                    graphics.setColor(frameColor);
                    drawSpans(barSpans, barOffsets[0], barOffsets[1], frameX, dialY, 165, false);
                    graphics.setColor(colorTable[14 + altKind]);
                    drawSpans(barSpans, barOffsets[1], barOffsets[2], frameX, dialY, 165, false);
                    drawFrame(1488, frameX, dialY, 20, 0);
                    if (!endFlag) {
                        int direction = 0;
                        int entity;
                        if ((entity = findSpecialEntity(53)) >= 0) {
                            direction = entityData[entity * 10 + 7];
                        }
                        int angle = getEntityProgress(53, 0);
                        int entityIndex = findSpecialEntity(53);
                        // The dial angle is negated when the entity's direction field is positive,
                        // then shifted back by 32768 so that the five markers below start two
                        // steps to the left.
                        int offset = (angle >= 0 && entityIndex >= 0 ? entityData[entityIndex * 10 + 7] > 0 ? -angle : angle : 0) - 32768;
                        // Five markers around the dial; the one nearest the centre is drawn larger.
                        for (int step = -2; step <= 2; step++) {
                            // Markers step 16384 apart and only those within ±24576 are drawn, so
                            // at most three show. With a base offset of 0 the offsets are -32768,
                            // -16384, 0, 16384 and 32768; the middle three are drawn and the
                            // centre one is large (within ±5461).
                            if (offset >= -24576 && offset <= 24576) {
                                int size = offset >= -5461 && offset <= 5461 ? 2 : 1;
                                // offset*19>>14 places neighbouring markers 19 px apart: 16384
                                // gives 19.
                                int markX = (screenWidth >> 1) + (offset * 19 >> 14);
                                // The colour index is wrapped into optionCount so marker colours
                                // cycle as the dial turns.
                                int markColor = colorTable[14 + wrapIndex(altKind + step - direction, optionCount)];
                                int markY = panelY + 147;
                                int markLeft = markX;
                                if (size == 2) {
                                    markY += 14;
                                    markLeft -= 6;
                                    graphics.setColor(markColor);
                                    graphics.fillRect(markLeft + 1, markY - 1 - 16, 11, 16);
                                    drawFrame(1489, markLeft, markY, 36, 0);
                                } else if (size == 1) {
                                    markY += 10;
                                    markLeft -= 5;
                                    graphics.setColor(markColor);
                                    graphics.fillRect(markLeft + 1, markY - 1 - 12, 8, 12);
                                    drawFrame(1490, markLeft, markY, 36, 0);
                                }
                            }
                            offset += 16384;
                        }
                    }
                }
                if (currentState() == 8 || currentState() == 7) {
                    drawFrame(1324, (screenWidth >> 1) - panelWidth / 2, centerY, 3, 0);
                    drawFrame(1324, (screenWidth >> 1) + panelWidth / 2, centerY, 3, 4);
                }
                // The caption is centred on a line 14 px below the panel top and moves up by half
                // the lift.
                int captionY = panelY + 14 - panelLift / 2 - getFontHeight(4) / 2;
                if (hintText != null) {
                    int captionWidth = 145 + (panelWidth - 165) - 11;
                    if (!endFlag && currentState() != 9) {
                        graphics.setColor(16777215);
                        drawScrollingText(captionY, 3, captionWidth);
                    } else {
                        graphics.setColor(16739830);
                        drawScrollingText(captionY, 4, captionWidth);
                    }
                }
            }
        }
        drawEntities(50, 60);
    }

    private static int titleBarHeight() {
        // At least 18 px, otherwise the taller of fonts 3 and 5 less 5.
        return max(max(getFontHeight(3), getFontHeight(5)) - 5, 18);
    }

    private static int topBarHeight() {
        int height = titleBarHeight();
        // Screens narrower than 300 px give the bar a second text line, except in challenge mode.
        if (screenWidth < 300 && !challengeMode) {
            height += getFontHeight(5);
        }
        return height;
    }

    private static void drawTopBar(int width) {
        titleBarHeight();
        int barHeight = 1;
        if (screenWidth < 300 && (currentState() == 0 || currentState() == 2 || currentState() == 1 || currentState() == 3)) {
            barHeight = 17;
        } else if (screenWidth < 300 && (currentState() == 4 || currentState() == 5 || currentState() == 8 || currentState() == 9 || demoMode || currentState() == 15 || currentState() == 17
                || currentState() == 16) && !challengeMode) {
            barHeight = 1 + getFontHeight(5);
        }
        // The bar is 106 px narrower than the given width and centred.
        int barWidth = width - 106;
        int left = (screenWidth >> 1) - (barWidth >> 1);
        int right = (screenWidth >> 1) + (barWidth >> 1);
        // Bar rows are drawn every 2 px down to barHeight.
        for (int y = 0; y < barHeight; y += 2) {
            // The 64 px tiles are clipped to the span between the caps. The clip is reset to the
            // full screen before the caps are drawn outside that span.
            setClipRect(left, clipY, right - left, clipHeight);
            for (int x = left; x < right; x += 64) {
                drawFrame(840, x, y, 20, 0);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            drawFrame(839, left, y, 24, 0);
            drawFrame(839, right, y, 20, 4);
        }
    }

    /**
     * In challenge mode this returns a pass flag (1 or 0) instead of seconds. Otherwise
     * milliseconds are converted to seconds, with a clock running backwards clamped to 0.
     */
    private static int elapsedSeconds() {
        if (challengeMode) {
            if (challengeResult == 1) {
                return 1;
            }
            return 0;
        }
        return max(0, (currentTime - startTime) / 1000);
    }

    private static int totalScore() {
        return takings + tips;
    }

    private static void handleMenuAction(int action) {
        if (action == 2) {
            // With playerStats[2] at zero the menu just closes.
            if (playerStats[2] == 0) {
                showGame();
                return;
            }
            if (!active && (inGame || !active)) {
                changeState(6, 0);
                return;
            }
            showGame();
            // Resume the last applied state. Only when there is none (-1) is a follow-up state
            // chosen.
            if ((pendingState = lastState) == -1) {
                if (currentState() == 4 || currentState() == 5 || currentState() == 8 || currentState() == 9) {
                    pendingState = 9;
                    if (!challengeMode
                            && (getStageType() - 1) % 2 > 0) {
                        pendingState = 10;
                    }
                    // A zero delay lets enterState switch to the pending state on the next entry.
                    pendingDelay = 0;
                    return;
                }
                if (hasResultScreen()) {
                    pendingState = 18;
                    pendingDelay = 0;
                }
            }
        }
    }

    private static void resetDisplay() {
        requestMessageLayout();
        clearKeyStates();
    }

    private static void enterState() {
        stateEntered = true;
        tickCount = 0;
        flushedCount = 0;
        // pendingFlags is a queue of one-bit flags; each state entry consumes the lowest bit.
        int flag = pendingFlags & 1;
        pendingFlags >>= 1;
        if (flag != 0) {
            // All queued entries are flushed: entryIndex counts up while pendingCount counts down
            // to zero.
            while (pendingCount > 0) {
                copyMessage(messageCapacity++, --pendingCount);
                flushedCount++;
            }
            entriesFlushed = true;
        }
        requestMessageLayout();
        initState(currentState());
        // A pending state is applied only once its delay is zero. It is cleared before changeState
        // so the next entry does not repeat it, and lastState keeps it for resuming from the menu.
        if (pendingState >= 0 && pendingDelay == 0) {
            int nextState = pendingState;
            lastState = pendingState;
            pendingState = -1;
            changeState(nextState, 0);
        }
        interactive = currentState() <= 3;
        // Back on the level menu it is built anew, with the levels opened since; the old one goes,
        // with the tier marker it hangs on the root.
        if (currentState() == 0 && isValidNode(anchorNode)) {
            removeNode(anchorNode, false);
            removeNode(startButtonNode, false);
        }
        if ((currentState() == 0 || currentState() == 3 || currentState() == 2 || currentState() == 1) && !isValidNode(anchorNode)) {
            buildLevelMenu();
        }
        needsRedraw = true;
    }

    private static void resetSession() {
        if (!active || !challengeMode) {
            // This runs before challengeMode is cleared, because the condition reads it.
            shortTable[2992] = (short) (hasSave() ? 0 : 2);
        }
        challengeMode = false;
        demoMode = false;
        challengeStep = 0;
        levelComplete = false;
        bonusActive = false;
        // resetLevelScore clears the level's running totals. The level's tables are already
        // released when the session's teardown gets here.
        resetLevelScore();
    }

    private static void buildWidgets(int screen) {
        if (screen == 16) {
            carouselIndex = 0;
            updateAchievements(0, true);
            // The 65 px carousel row sits about 3/10 of the way down the screen.
            carouselPanel = addNode(1, rootWidget, 0, screenHeight * 3 / 10 - 32, screenWidth, 65, false);
            for (int i = 0; i < 21; i++) {
                // 21 carousel items, 64 px wide and 78 px apart, with the first one centred; item
                // ids start at 1000.
                setNodeFlag(addLabeledNode(i + 1000, carouselPanel, "", (screenWidth - 64 >> 1) + i * 78, 0, 64, 65), 128, false);
            }
            setNodeMask(carouselPanel, 896);
            setNodeProp(carouselPanel, 16, 64);
            setNodeProp(carouselPanel, 12, 1536);
            fitChildren(carouselPanel);
            setNodeFlag(carouselPanel, 128, false);
            setNodeFlag(0, 128, false);
            return;
        }
        if (screen == 11) {
            clearMessages();
            firstPage = -1;
            currentPage = -1;
            pageOffset = 0;
            // The pager holds six full-screen pages laid side by side, with ids 73729 to 73734.
            setNodeFlag(pagerPanel = addNode(73728, rootWidget, 0, 0, screenWidth, screenHeight, true), 128, false);
            int pageX = 0;
            for (int page = 0; page < 6; page++) {
                int pageId = addLabeledNode(page + 73729, pagerPanel, "", pageX, 0, screenWidth, screenHeight);
                if (page == 0) {
                    firstPage = pageId;
                }
                pageX += screenWidth;
                setNodeFlag(pageId, 128, true);
                pageIds[page] = pageId;
            }
            currentPage = firstPage;
            setNodeMask(pagerPanel, 896);
            setNodeProp(pagerPanel, 16, 128);
            setNodeProp(pagerPanel, 12, 1536);
            fitChildren(pagerPanel);
            setNodeFlag(pagerPanel, 128, false);
            setNodeFlag(0, 128, false);
            queueMessage(12, 58 + pageOffset, -1, -1);
        }
    }

    private static String screenTitle(int screen) {
        if (screen == 30) {
            return texts[141];
        }
        return null;
    }

    private static void paintScreen(int screen) {
        if (altBackground) {
            drawOverlay();
        } else {
            drawGradientBackground();
        }
        if (screen == 16) {
            int centerY = screenHeight >> 1;
            getFontHeight(3);
            // Locked carousel entries are drawn in grey.
            graphics.setColor(achieved[carouselIndex] ? 16739830 : 8421504);
            drawStyledText(3, texts[78 + carouselIndex], screenWidth >> 1, centerY, Graphics.HCENTER | Graphics.TOP);
        }
        paintAll();
        // An open popup replaces the title and the scroll box.
        if (popupVisible) {
            drawPageIndicator(popupId);
            return;
        }
        if (screen != 0 && screen != 11) {
            String title = texts[pageTitle];
            measureText(6, title);
            getFontHeight(6);
            int titleY = screenHeight >> 5;
            drawStyledText(6, title, screenWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
        }
        if (pageTypeOf(screen) == 1 || pageTypeOf(screen) == 4) {
            drawIconByType(boxX - 8, boxY - 8, boxWidth + 16, boxHeight + 16, 2);
            paintText(boxFont, textOriginX, textOriginY, scrollPos >> 10);
            // scrollPos is fixed point, shifted by 10. Page limits are whole units, so they are
            // shifted before comparing; page 0 never shows the second arrow.
            drawScrollArrows(scrollPos > 0, scrollLineCount > 0 && scrollPos < lineEndOffsets[scrollLineCount - 1] << 10);
        }
    }

    /**
     * All game and menu state lives in static fields, so every method here reads and writes one shared
     * set of values rather than per-instance state.
     */
    private static int[] sharedInts;
    private static int currentScreen;
    private static int previousScreen;
    private static byte[] mapLayout;
    private static boolean loadingDone;
    private static byte[] paletteData;
    private static long lastFrameTime;
    private static boolean keysLocked;
    private static boolean gameReady;
    private static boolean saveAvailable;
    private static int widgetCount;
    private static int focusedWidget;
    private static int dragStartX;
    private static int dragStartY;
    private static int turnCounter;
    private static int playerCount;
    private static byte[] playerFlags;
    private static int[] routeStarts;
    private static int[] routeEnds;
    private static int[] routeData;
    private static int rollCount;
    private static int[] moveSteps;
    private static int[] moveOrigins;
    private static byte[] tileBitmap;
    private static byte[] orderSets;
    private static int[] orderSetBounds;
    private static int itemIndex;
    private static int itemTimer;
    private static int itemState;
    private static byte[] gridSizes;
    private static int[] bgImageOffsets;
    private static int bonusIndex;
    private static int bonusTotal;
    private static int selectedBonus;
    private static int[] cardSlots;
    private static int cardCount;
    private static int selectedCard;
    private static boolean cardDrawn;
    private static boolean cardUsed;
    private static int rightSoftKeyNode;
    private static int leftSoftKeyNode;
    private static int listContainer;
    private static int menuContainer;
    private static int contentHeight;
    private static int maxItemWidth;
    private static short[] softKeyIcons;
    private static int scrollPosition;
    private static int[] eventTable;
    private static int pendingEvent;
    private static boolean eventActive;
    private static int lastEvent;
    private static boolean eventShown;
    private static boolean eventDone;
    private static boolean tutorialPending;
    private static int[] layoutMargins;
    private static boolean layoutDirty;
    private static boolean introPending;
    private static int[] shapeSprites;
    private static int[] animationTimes;
    private static int[] animationState;

    // Builds the widgets of a menu screen; the item table holds four shorts per item,
    // the fourth being the index of the item's label text.
    private static void buildMenuScreen(int screenId) {
        rootWidget = -1;
        rightSoftKeyNode = -1;
        leftSoftKeyNode = -1;
        listContainer = -1;
        menuContainer = -1;
        contentHeight = -1;
        maxItemWidth = 0;
        scrollPosition = 0;
        initNodes();
        rootWidget = addNode(1, 0, 0, 0, screenWidth, screenHeight, true);
        int hideLeftKey = 0;
        if (pageTypeOf(screenId) != 0 && pageTypeOf(screenId) != 5) {
            if (pageTypeOf(screenId) != 1 && pageTypeOf(screenId) != 4) {
                // Screens 16 and 11 hide the left soft key.
                hideLeftKey = screenId != 16 && screenId != 11 ? 0 : 1;
            } else {
                // The text box spans from below the title area to above the soft keys. With a
                // 240-wide screen the side margin is max(0, 15) = 15, so the box runs from x 15 to
                // 225. Note that screenWidth - 240 >> 1 parses as (screenWidth - 240) >> 1.
                int top = (screenHeight >> 4) + 14;
                int bottom = screenHeight - 31 - (screenHeight >> 5);
                int left = max(screenWidth - 240 >> 1, screenWidth >> 4);
                int right = screenWidth - max(screenWidth - 240 >> 1, screenWidth >> 4);
                setTextBounds(3, pageText, left, top, right - left, bottom - top, 0, 0, 8, true);
                selectItem(-1, true);
                int noSelection;
                // The left key is shown only when the selected value is -1. Having no selection
                // yields 0, which hides the key.
                switch (menuBuilt && stackDepth >= 0 ? pageStack[stackDepth] : 0) {
                    case -1:
                        noSelection = 1;
                        break;
                    default:
                        noSelection = 0;
                        break;
                }
                hideLeftKey = noSelection == 0 ? 1 : 0;
            }
        } else {
            int count = countItems(screenId);
            if (screenId == 0) {
                int widest = 0;
                int totalHeight = 0;
                // The row height is one and a half font heights plus 3, e.g. 16 px glyphs give 27
                // px rows.
                int rowHeight = (3 * getFontHeight(6) >> 1) + 3;
                for (int index = 0; index < count; index++) {
                    int item = itemAt(screenId, index);
                    // Each item record is four shorts from index 2866: short 0 is the item type (4
                    // toggle, 5 slider), short 1 indexes settings, and short 3 indexes texts.
                    short textIndex = shortTable[2866 + ((item << 2) + 3)];
                    int width;
                    if ((width = measureText(6, texts[textIndex])) > widest) {
                        widest = width;
                    }
                    totalHeight += rowHeight;
                }
                int menuTop = 94;
                // This centres the menu vertically between y = 94 and the soft-key band, but only
                // when it fits. For example, with screenHeight 320 the space is 320 - 31 - 10 - 94
                // = 185; a totalHeight of 135 gives menuTop 94 + 25 = 119.
                if (totalHeight < screenHeight - 31 - (screenHeight >> 5) - 94) {
                    menuTop = 94 + (screenHeight - 31 - (screenHeight >> 5) - 94 - totalHeight >> 1);
                }
                int menuWidth;
                int menuLeft;
                // The placements below override one another in order, so the last one that applies
                // wins. It starts right-aligned with a 7 px margin, then centres when the menu is
                // within 35 px of full width. A menu narrower than a third of the screen is
                // centred in the right two thirds, and one narrower than a quarter is centred on
                // the whole screen. For example, with screenWidth 240 and menuWidth 70 the result
                // is 80 + (160 - 70 >> 1) = 125.
                if ((menuWidth = widest + 21) < screenWidth) {
                    menuLeft = screenWidth - 7 - menuWidth;
                    if (menuWidth >= screenWidth - 35) {
                        menuLeft = screenWidth - menuWidth >> 1;
                    }
                    if (screenWidth > menuWidth * 3) {
                        menuLeft = screenWidth / 3 + (2 * screenWidth / 3 - menuWidth >> 1);
                    }
                    if (screenWidth > menuWidth << 2) {
                        menuLeft = screenWidth - menuWidth >> 1;
                    }
                } else {
                    menuWidth = screenWidth;
                    menuLeft = 0;
                }
                int container;
                menuContainer = container = addNode(7427352, rootWidget, menuLeft, menuTop, menuWidth,
                        min(totalHeight, screenHeight - 31 - (screenHeight >> 5) - menuTop), true);
                int y = 0;
                int added = 0;
                int deferredItem = -1;
                for (int index = 0; index < count; index++) {
                    int item = itemAt(screenId, index);
                    short textIndex = shortTable[2866 + ((item << 2) + 3)];
                    String label = texts[textIndex];
                    // Item 16 is held back here and is added only when item 1 is reached later in
                    // the same list.
                    if (item == 16) {
                        // shown right after item 1
                        deferredItem = item;
                    } else {
                        int width = min(menuWidth, measureText(6, label));
                        int button;
                        setNodeParam(button = addLabeledNode(5, container, label, menuWidth - width >> 1, y, width, rowHeight), 1, item);
                        setNodeParam(button, 2, -1);
                        addCandidate(button, 196625, 1);
                        setNodeFlag(button, 128, true);
                        // Only the first button added gets the initial focus.
                        if (added == 0) {
                            setDefaultFocus(button);
                        }
                        added++;
                        y += rowHeight;
                        // contentHeight starts at -1, so after n rows it equals n * rowHeight - 1.
                        contentHeight += rowHeight;
                        if (item == 1 && deferredItem > -1) {
                            short deferredTextIndex = shortTable[2866 + ((deferredItem << 2) + 3)];
                            String deferredLabel = texts[deferredTextIndex];
                            int deferredWidth = measureText(6, deferredLabel);
                            setNodeParam(button = addLabeledNode(5, container, deferredLabel, menuWidth - deferredWidth >> 1, y, deferredWidth, rowHeight), 1, deferredItem);
                            setNodeParam(button, 2, -1);
                            addCandidate(button, 196625, 1);
                            setNodeFlag(button, 128, true);
                            added++;
                            y += rowHeight;
                            contentHeight += rowHeight;
                        }
                        // After a deferred item is added, button refers to that deferred item, so
                        // this property lands on it rather than on item 1.
                        setNodeParam(button, 3, 0);
                    }
                }
                if (y > getNodeHeight(container)) {
                    // the items do not fit: add the scroll arrows
                    int arrowX = screenWidth - 7 - (menuWidth >> 1);
                    clampToView(container, 0);
                    setNodeMask(container, 28672);
                    int arrowY = sumScreenY(container, 0) - 5;
                    int anchor = 33;
                    for (int arrow = 0; arrow < 2; arrow++) {
                        int arrowWidget;
                        // The anchor bits follow the Graphics constants: 1 centres horizontally, 8
                        // aligns right, 2 centres vertically and 0x20 aligns the bottom. The first
                        // arrow uses 33, so it is centred with its bottom edge 5 px above the
                        // container. The second uses 17, so its top edge sits at the container's
                        // bottom. Each arrow is a sixteenth of the screen in each direction, e.g.
                        // 15 by 20 on a 240 by 320 screen.
                        clearNodeFlags(arrowWidget = addLabeledNode(arrow + 14, 0, "",
                                (anchor & 1) != 0 ? arrowX - (screenWidth >> 4 >> 1) : (anchor & 8) != 0 ? arrowX - (screenWidth >> 4) : arrowX,
                                (anchor & 2) != 0 ? arrowY - (screenHeight >> 4 >> 1) : (anchor & 0x20) != 0 ? arrowY - (screenHeight >> 4) : arrowY, screenWidth >> 4,
                                screenHeight >> 4), 128);
                        setNodePriority(arrowWidget, 2);
                        anchor = 17;
                        // Adding the height plus 5 undoes the -5 applied to the first arrow, so
                        // the second arrow starts exactly at the container's offset plus its
                        // height.
                        arrowY += getNodeHeight(container) + 5;
                    }
                }
            } else {
                int width = screenWidth;
                int container;
                // The list uses the same top and bottom bounds as the text box of the message
                // screens.
                listContainer = container = addNode(7427351, rootWidget, 0, (screenHeight >> 4) + 14, width, screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14), true);
                int y = 3;
                for (int index = 0; index < count; index++) {
                    int item = itemAt(screenId, index);
                    short textIndex = shortTable[2866 + ((item << 2) + 3)];
                    String label = texts[textIndex];
                    int labelWidth = measureText(6, label);
                    // The 14 px added here is padding; the total is clamped to the screen width
                    // after the loop.
                    maxItemWidth = max(maxItemWidth, labelWidth + 14);
                    int itemWidth = min(screenWidth, labelWidth);
                    // These rows are one and a half font heights with no extra 3 px, unlike the
                    // main menu rows.
                    int rowHeight = 3 * getFontHeight(6) >> 1;
                    int row;
                    if (shortTable[2866 + (item << 2)] == 5) {
                        // label followed by a slider
                        int rowWidth = itemWidth + 70 + 7;
                        setNodeFlag(row = addLabeledNode(9, container, label, width - rowWidth >> 1, y, rowWidth, rowHeight), 128, false);
                        byte currentSetting = playerStats[2];
                        // This centres the slider's font height vertically within the row.
                        int sliderOffset = rowHeight - getFontHeight(3) >> 1;
                        int sliderHeight = getFontHeight(3);
                        int sliderLeft = itemWidth + 7;
                        byte sliderValue = currentSetting;
                        int slider = addNode(10, row, sliderLeft, sliderOffset, 70, sliderHeight, true);
                        nodes[nodeIndex(slider)].type = 1;
                        setNodeAttr(slider, 0, 2);
                        setNodeAttr(slider, 1, 0);
                        setNodeAttr(slider, 2, 64);
                        setNodeAttr(slider, 3, sliderValue);
                        setNodeAttr(slider, 4, 0);
                        setNodeAttr(slider, 5, 8);
                        setNodeProp(slider, 21, 2);
                        setNodeProp(slider, 24, 280);
                        setNodeMask(slider, 896);
                        setScrollLimits(slider, 0, 0, 70, 0);
                        applyNodeMask(slider, 4194304, true);
                        scrollNode(slider, playerStats[2]);
                        int focusTarget = slider;
                        setNodePriority(slider, 2);
                        setNodeFlag(focusTarget, 128, true);
                        setNodeParam(row, 1, item);
                        setNodeParam(row, 2, -1);
                        // A slider row takes the focus wherever it sits in the list; the row at
                        // index 0 takes it only when it is not a slider.
                        setDefaultFocus(focusTarget);
                        addCandidate(focusTarget, 196625, 1);
                    } else {
                        if (shortTable[2866 + (item << 2)] == 4) {
                            // room for the on/off text
                            itemWidth += item == 17 ? 7 + max(measureText(6, texts[44]), measureText(6, texts[45]))
                                    : 7 + max(measureText(6, texts[10]), measureText(6, texts[11]));
                        }
                        setNodeParam(row = addLabeledNode(6, container, label, width - itemWidth >> 1, y, itemWidth, rowHeight), 1, item);
                        setNodeParam(row, 2, -1);
                        addCandidate(row, 196625, 1);
                        setNodeFlag(row, 128, true);
                    }
                    if (index == 0 && shortTable[2866 + (item << 2)] != 5) {
                        setDefaultFocus(row);
                    }
                    y += rowHeight;
                    contentHeight += rowHeight;
                }
                if (y > getNodeHeight(container)) {
                    // the items do not fit: add the scroll arrows
                    clampToView(container, 0);
                    applyNodeMask(container, 28672, true);
                    int arrowY = getScreenY(container);
                    int anchor = 33;
                    for (int arrow = 0; arrow < 2; arrow++) {
                        int arrowWidget;
                        clearNodeFlags(arrowWidget = addLabeledNode(arrow + 11, 0, "",
                                (anchor & 1) != 0 ? (screenWidth >> 1) - (screenWidth >> 4 >> 1) : (anchor & 8) != 0 ? (screenWidth >> 1) - (screenWidth >> 4) : screenWidth >> 1,
                                (anchor & 2) != 0 ? arrowY - (screenHeight >> 4 >> 1) : (anchor & 0x20) != 0 ? arrowY - (screenHeight >> 4) : arrowY, screenWidth >> 4,
                                screenHeight >> 4), 128);
                        setNodePriority(arrowWidget, 2);
                        anchor = 17;
                        arrowY += getNodeHeight(container);
                    }
                }
            }
            clampToView(rootWidget, 0);
            maxItemWidth = min(screenWidth, maxItemWidth);
        }
        if (rightSoftKey() != -1) {
            createRightSoftKey(texts[rightSoftKey()], softKeyIconFor(rightSoftKey()));
        } else {
            rightSoftKeyNode = -1;
        }
        if (leftSoftKey() != -1) {
            if (hideLeftKey == 0) {
                createLeftSoftKey(texts[leftSoftKey()], softKeyIconFor(leftSoftKey()));
            } else {
                leftSoftKeyNode = -1;
            }
        } else {
            leftSoftKeyNode = -1;
        }
        buildWidgets(screenId);
    }

    // The icon table holds pairs of text index and icon.
    private static int softKeyIconFor(int textId) {
        // The icon table is read once on first use and kept afterwards.
        if (softKeyIcons == null) {
            softKeyIcons = loadShortArray(0, 53064, 80, (short[]) null);
        }
        for (int index = 0; index < softKeyIcons.length; index += 2) {
            if (softKeyIcons[index] == textId) {
                return softKeyIcons[index + 1];
            }
        }
        // A return of -1 makes the soft key fall back to a text label measured in font 3.
        return -1;
    }

    private static int createLeftSoftKey(String label, int icon) {
        int width;
        int height;
        if (icon != -1) {
            width = getFrameWidth(icon);
            height = getFrameHeight(icon);
        } else {
            width = measureText(3, label);
            height = getFontHeight(3);
        }
        // The margin is a sixty-fourth of the screen width, used both horizontally and above the
        // bottom edge, e.g. 3 px on a 240-wide screen.
        int x = screenWidth >> 6;
        int y = screenHeight - (screenWidth >> 6) - height;
        // When the soft keys are swapped, the left key moves to the bottom-right corner and the
        // right key moves to the top-right corner.
        if (isLandscape()) {
            x = screenWidth - (screenWidth >> 6) - width;
            y = screenHeight - (screenWidth >> 6) - height;
        }
        int key;
        setNodeParam(key = addLabeledNode(7, 0, label, x, y, width, height), 1, icon);
        setNodeFlag(key, 128, false);
        // Because active is already required, this reduces to active && inGame
        // with state 10 or 11.
        if (active && (inGame || !active) && (currentState() == 10 || currentState() == 11)) {
            addCandidate(key, 44, 1);
        } else {
            addCandidate(key, 196625, 1);
        }
        setNodePriority(key, 7427351);
        leftSoftKeyNode = key;
        return key;
    }

    private static int createRightSoftKey(String label, int icon) {
        int width;
        int height;
        if (icon != -1) {
            width = getFrameWidth(icon);
            height = getFrameHeight(icon);
        } else {
            width = measureText(3, label);
            height = getFontHeight(3);
        }
        int x = screenWidth - (screenWidth >> 6) - width;
        int y = screenHeight - (screenWidth >> 6) - height;
        if (isLandscape()) {
            x = screenWidth - (screenWidth >> 6) - width;
            y = screenWidth >> 6;
        }
        int key;
        setNodeParam(key = addLabeledNode(8, 0, label, x, y, width, height), 1, icon);
        setNodeFlag(key, 128, false);
        addCandidate(key, 43, 1);
        setNodePriority(key, 7427351);
        rightSoftKeyNode = key;
        return key;
    }

    private static void drawMenuItemLabel(int widget, int x, int y, int width, int height, boolean animate, int elapsed) {
        int state = getNodeStatus(widget);
        int item = getNodeParam(widget, 1);
        int isToggle = shortTable[2866 + (item << 2)] == 4 ? 1 : 0;
        String label;
        if ((label = getNodeName(widget)) != null && label.length() > 0) {
            measureText(6, label);
            if (isToggle != 0) {
                if (item == 17) {
                    measureText(6, texts[44]);
                    measureText(6, texts[45]);
                } else {
                    measureText(6, texts[10]);
                    measureText(6, texts[11]);
                }
            }
            // Widget states 1 and 2 both count as focused and draw the bouncing markers.
            int focused = state != 2 && state != 1 ? 0 : 1;
            if (animate) {
                if (elapsed < 500) {
                    // the label appears letter by letter over 500 ms
                    int charY = y + (height - getFontHeight(6) >> 1);
                    int charX = x;
                    int length = label.length();
                    // The length is at least 1 because of the check above, so there is no division
                    // by zero. For example, 10 letters give 50 ms each, and letter i appears once
                    // elapsed reaches i * 50. At more than 500 letters the delay becomes 0 and all
                    // letters appear at once.
                    int charDelay = 500 / length;
                    for (int index = 0; index < length; index++) {
                        if (elapsed >= index * charDelay) {
                            String character = label.substring(index, index + 1);
                            int charWidth = measureText(6, character);
                            drawStyledText(6, character, charX, charY, Graphics.TOP | Graphics.LEFT);
                            charX += charWidth;
                        }
                    }
                } else {
                    if (focused != 0) {
                        // The sine index advances one entry every two ticks and wraps at 512
                        // entries. The value is scaled by 5 and shifted down by 14, then its
                        // absolute value is taken and 2 subtracted.
                        int bounce = abs(sineTable[currentTime << 4 >> 5 & 0x1ff] * 5 >> 14);
                        bounce -= 2;
                        drawFrame(28, x - bounce, y + (getFontHeight(6) >> 1) + 2, 10, 0);
                        drawFrame(28, x + width + bounce, y + (getFontHeight(6) >> 1) + 2, 6, 4);
                    }
                    drawStyledText(6, label, x, y + (height - getFontHeight(6) >> 1), Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (focused != 0) {
                    int bounce = abs(sineTable[currentTime << 4 >> 5 & 0x1ff] * 5 >> 14);
                    bounce -= 2;
                    drawFrame(28, x - bounce, y + (getFontHeight(6) >> 1) + 2, 10, 0);
                    drawFrame(28, x + width + bounce, y + (getFontHeight(6) >> 1) + 2, 6, 4);
                }
                drawStyledText(6, label, x, y + (height - getFontHeight(6) >> 1), Graphics.TOP | Graphics.LEFT);
            }
            if (isToggle != 0) {
                int valueX = x + (measureText(6, label) + 7);
                // A setting value of 1 shows texts[10]; any other value shows texts[11].
                drawStyledText(6, playerStats[shortTable[2866 + ((item << 2) + 1)]] == 1 ? texts[10] : texts[11], valueX, y + (height - getFontHeight(6) >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void drawMenuBackground(int x, int y, int width, int height) {
        // The strip sprites are tiled every 323 px until the width is covered.
        for (int offset = 0; offset < width; offset += 323) {
            drawFrame(730, x + offset, y + (height >> 1) + 17, 36, 0);
        }
        graphics.setColor(10055834);
        graphics.fillRect(0, y + (height >> 1) + 17, width, height >> 1);
        graphics.setColor(7156591);
        for (int offset = 0; offset < width; offset += 323) {
            drawFrame(729, x + offset, y + height, 36, 0);
        }
        for (int offset = 0; offset < width; offset += 323) {
            drawFrame(731, x + offset, y + height, 36, 0);
        }
        graphics.setColor(16777215);
        int borderX = x + 1;
        int borderWidth = width - 2;
        int borderY = y + 1;
        int borderHeight = height - 2;
        // two white frames, one inside the other
        for (int ring = 0; ring < 2; ring++) {
            graphics.fillRect(borderX, borderY, 1, borderHeight);
            graphics.fillRect(borderX + borderWidth - 1, borderY, 1, borderHeight);
            graphics.fillRect(borderX + 1, borderY, borderWidth - 2, 1);
            graphics.fillRect(borderX + 1, borderY + borderHeight - 1, borderWidth - 2, 1);
            borderX += 2;
            borderWidth -= 4;
            borderY += 2;
            borderHeight -= 4;
        }
        // The sprite goes at least 240 px below y, or 7 px below the bottom edge if that is lower.
        drawFrame(30, x - 17, max(y + height + 7, y + 240), 36, 0);
        int titleY = y + 3;
        sumScreenX(menuContainer, 0);
        drawFrame(29, screenWidth >> 1, titleY, 17, 0);
    }

    private static void initGameData() {
        tweenSteps = new int[30];
        initNodes();
        shortTable[3012] = 2;
        shortTable[2976] = 2;
        shortTable[2988] = 2;
        shortTable[2896] = 2;
        shortTable[2980] = 2;
        shortTable[3004] = 2;
        cellGrid = new int[336];
        anchorNode = -1;
        cellOwner = new int[25];
        loadFrames(3);
        loadStrings(3);
        totalTicks = 0;
        tickRemainder = 0;
        pendingEvent = -1;
        pendingState = -1;
        lastState = -1;
        eventActive = false;
        lastEvent = -1;
        eventShown = false;
        eventDone = false;
        quitRequested = false;
        tierRingScale = new int[10];
        tierNodes = new int[10];
        starNodes = new int[10];
        menuTextFlags = new int[10];
        itemSpriteNodes = new int[10];
        // -1 marks a level-menu item slot that holds no sprite node.
        for (int index = 0; index < itemSpriteNodes.length; index++) {
            itemSpriteNodes[index] = -1;
        }
        (savedStripX = new int[2])[0] = 0;
        savedStripX[1] = 0;
        spriteOffsets = loadIntArray(0, 49036, 192, null);
        routeStarts = loadIntArray(0, 49228, 336, null);
        routeEnds = loadIntArray(0, 49564, 336, null);
        routeData = loadIntArray(0, 49900, 3084, null);
        customersServed = 0;
        rollCount = 0;
        bonusCount = 0;
        stateStack = new int[16];
        moveSteps = new int[2];
        viewOrigin = new int[4];
        cameraPos = new int[4];
        cameraFixed = new int[2];
        moveOrigins = new int[2];
        cameraOffset = new int[2];
        targetFixed = new int[2];
        targetPos = new int[2];
        rectA = new int[4];
        rectB = new int[4];
        markers = new int[90];
        resetOffsets();
        unitFamilies = loadBlock(0, 31975, 11, null);
        recordFields = new int[128];
        payQueue = new byte[4];
        boardItemCounts = new int[2];
        gridSizes = loadBlock(0, 16170, 20, null);
        itemIndex = 0;
        itemTimer = 0;
        itemState = 0;
        dataSlots = new int[1085];
        paths = new short[1860];
        slotExtras = new int[1085];
        clearUnits();
        levelStats = loadIntArray(0, 31986, 640, null);
        unitStats = loadIntArray(0, 32626, 728, null);
        tileBitmap = loadBlock(0, 33374, 7662, null);
        frameOffsets = loadIntArray(0, 41036, 328, null);
        rewardTable = loadBlock(0, 33354, 20, null);
        orderSets = loadBlock(0, 31854, 121, null);
        colorTable = loadIntArray(0, 52984, 80, null);
        orderSetBounds = new int[20];
        // split the zero-terminated names into start and length pairs
        int start = 0;
        int count = 0;
        int length = orderSets.length;
        // Each zero byte closes one name and records its start and length, e.g. "ab\0c\0" gives
        // (0, 2) and (3, 1). Bytes after the last zero are not recorded, and orderSetBounds has room
        // for ten names.
        for (int index = 0; index < length; index++) {
            if (orderSets[index] == 0) {
                orderSetBounds[count << 1] = start;
                orderSetBounds[(count << 1) + 1] = index - start;
                count++;
                start = index + 1;
            }
        }
        clearEntities();
        resetState();
        bgImageData = loadBlock(0, 41364, 6566, null);
        bgImageOffsets = loadIntArray(0, 47930, 112, null);
        barSpans = loadBlock(0, 48042, 662, null);
        barOffsets = loadIntArray(0, 48704, 12, null);
        arrowBytes = new byte[6];
        arrowIndex = new byte[6];
        optionLabels = new int[6];
        bonusIndex = 0;
        bonusTotal = 0;
        cardSlots = new int[4];
        selectedCard = -1;
        selectedBonus = -1;
        cardDrawn = false;
        cardUsed = false;
        cardCount = 0;
        // size the cell buffers for the largest of the five grids
        int maxCells = 0;
        // Only the first five width and height pairs are read. Each grid is padded by 4 in one
        // dimension and by 2 in the other.
        for (int grid = 0; grid < 5; grid++) {
            int offset = grid << 1;
            maxCells = max(maxCells, (gridSizes[offset] + 4) * (gridSizes[offset + 1] + 2));
        }
        int byteCount;
        // These are one bit per cell, rounded up to whole bytes, e.g. 100 cells need 13 bytes.
        // Each cell gets six neighbour slots.
        visitedBits = new byte[byteCount = maxCells + 7 >> 3];
        blockedBits = new byte[byteCount];
        searchNodes = new short[maxCells * 6];
        layoutValues = new int[33];
        layoutMargins = new int[4];
        keyBuffer = new byte[12];
        layoutDirty = false;
        shapeSprites = loadIntArray(0, 31534, 168, null);
        animationTimes = loadIntArray(0, 31702, 152, null);
        animationState = new int[6];
        prices = loadIntArray(0, 48716, 124, null);
        quitRequested = false;
        gameReady = true;
        loadScoreTable();
        // A new game is started and enters phase 0 before loadGame runs after New game (menu
        // item 28: newGame and freshStart). A resumed game goes straight to loadGame.
        if (!continuingSave) {
            resetGameState();
            pushState(0);
            if (newGame || freshStart) {
                loadGame();
            }
        } else {
            loadGame();
        }
        // -1 marks every event slot as empty.
        fillArray(cellCounts, -1);
    }

    private static void requestExit() {
        quitRequested = true;
    }
    private static int[] rgbBuffer;
    private static byte[] soundData;
    private static int soundLength;
    private static int[] unitData;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int menuScroll;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogType;
    private static int[] entityX;
    private static int[] unitTypes;
    private static int unitCount;
    private static int animSpeed;
    private static short[] pathData;
    private static int messageX;
    private static int messageY;
    private static int popupTimer;
    private static int popupType;
    private static int resultTimer;
    private static boolean messageVisible;
    private static int tutorialTimer;
    private static int shopScroll;
    private static int shopCursor;
    private static int shopPage;
    private static int shopCount;
    private static int shopTimer;
    private static boolean autoMode;
    private static byte[] unitStatBytes;
    private static boolean showHud;
    private static int effectCount;
    private static int stateMillis;
    private static int comboTimer;
    private static int[] keyCodes;
    private static int[] musicIds;
    private static short[] animTable;
    private static boolean quitRequested;
    private static int totalTicks;
    private static int tickRemainder;
    private static String highScoreMessage;
    private static String achievementMessage;
    private static int[] menuOffsets;
    private static boolean shopAvailable;
    private static boolean actionDone;
    private static boolean selectionLocked;
    private static int purchaseMask;
    private static int[] prices;
    private static boolean shopDirty;
    private static boolean purchaseFailed;
    private int startMillis;

    private static void handleKey(boolean fire) {
        int back = !fire ? 1 : 0;
        switch (currentState()) {
            case 0:
                // Opening an entry needs the intro to be both active and finished, and selection
                // must not be locked.
                if (fire && chosenTier != -1 && !selectionLocked && active && (inGame || !active)) {
                    tryStartLevel();
                }
                if (back != 0) {
                    if (chosenTier == -1) {
                        clearKeyStates();
                        requestExit();
                        return;
                    }
                    deselectTier();
                    return;
                }
                if (fire && chosenTier == -1) {
                    // The hovered tier becomes the selection; tier codes start at 100.
                    selectTier((chosenTier = baseIndex) + 100);
                }
                return;
            case 1:
                // The 500 ms wait keeps a key press carried over from the previous screen from
                // dismissing this one.
                if (fire && stateTimeAtLeast(500)) {
                    popState();
                }
                return;
            case 2:
                // Once 500 ms have passed, any key closes this state, but only fire advances the
                // level.
                if (stateTimeAtLeast(500)) {
                    popState();
                    if (fire) {
                        advanceLevel();
                    }
                }
                return;
            case 3:
                if (inGame || !active) {
                    if (fire) {
                        advanceStage();
                        return;
                    }
                    if (back != 0) {
                        endSplash();
                    }
                }
                return;
            case 6:
                if (back != 0) {
                    popState();
                    return;
                }
                break;
            case 7:
                if (fire) {
                    popState();
                    restoreStateClock();
                    // After resuming, a completed turn starts the next one. Otherwise, demo mode
                    // takes its own next step.
                    if (isTurnComplete()) {
                        spawnPlayerUnits();
                        break;
                    }
                    if (demoMode) {
                        advanceScreen();
                    }
                }
                break;
            case 8:
                if (fire && stateTimeAtLeast(600) && !endFlag && (!demoMode || isPlayingScreen())) {
                    replaceState(9);
                }
                break;
            case 9:
                if (fire) {
                    endRound();
                }
                break;
            case 10:
                // Once actionDone is set in auto mode, later fire presses in this state are
                // ignored.
                if (fire && !actionDone) {
                    clearKeyStates();
                    showResults();
                    if (autoMode) {
                        actionDone = true;
                    }
                    restartStateTimer();
                    return;
                }
                break;
            case 11:
                if (fire) {
                    pushState(10);
                    if (autoMode) {
                        actionDone = true;
                    }
                    return;
                }
                break;
            case 12:
                {
                    // The state is popped whether or not fire was pressed. updatePurchaseScreen
                    // then runs in both cases.
                    popState();
                    if (fire) {
                        purchase: {
                            int cell;
                            // Cell 0 means no cell is under the cursor. Cell n is enabled by bit n
                            // - 1 of purchaseMask. The price must not exceed the current profile's
                            // money, stored at value slot 156 or 6.
                            if ((cell = findRecordAt(boardCursorX, boardCursorY)) != 0 && (purchaseMask & 1 << cell - 1) != 0 && cellPrices[cell] <= readOptionInt(isSecondProfile() ? 156 : 6)) {
                                int kind;
                                int newKind = kind = getRecordField(cell, 0);
                                // Each branch raises one profile counter, at the second-profile
                                // offset when isSecondProfile() is true. Kinds 1-6 become 11-16
                                // and kinds 21-26 become 1-6. Only these two groups change
                                // newKind, so only they rewrite the cell further down.
                                if (kind >= 1 && kind <= 6) {
                                    playerStats[(isSecondProfile() ? 170 : 141) + (kind - 1)] = (byte) (playerStats[(isSecondProfile() ? 170 : 141) + (kind - 1)]
                                            + 1);
                                    newKind += 10;
                                } else if (kind >= 21 && kind <= 26) {
                                    playerStats[(isSecondProfile() ? 164 : 135) + (kind - 21)] = (byte) (playerStats[(isSecondProfile() ? 164 : 135) + (kind - 21)]
                                            + 1);
                                    newKind -= 20;
                                } else if (kind == 8 && (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) < 4) {
                                    if (isSecondProfile()) {
                                        playerStats[162] = (byte) ((challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) + 1);
                                    } else {
                                        playerStats[16] = (byte) ((challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) + 1);
                                    }
                                } else if (kind == 9 && (challengeMode ? challengeBombLevel : isSecondProfile() ? (int) playerStats[161] : (int) playerStats[15]) < 4) {
                                    if (isSecondProfile()) {
                                        playerStats[161] = (byte) ((challengeMode ? challengeBombLevel : isSecondProfile() ? (int) playerStats[161] : (int) playerStats[15]) + 1);
                                    } else {
                                        playerStats[15] = (byte) ((challengeMode ? challengeBombLevel : isSecondProfile() ? (int) playerStats[161] : (int) playerStats[15]) + 1);
                                    }
                                } else if (kind == 17 && (isSecondProfile() ? playerStats[160] : playerStats[14]) < 3) {
                                    if (isSecondProfile()) {
                                        playerStats[160] = (byte) ((isSecondProfile() ? playerStats[160] : playerStats[14]) + 1);
                                    } else {
                                        playerStats[14] = (byte) ((isSecondProfile() ? playerStats[160] : playerStats[14]) + 1);
                                    }
                                } else if (kind >= 18 && kind <= 20) {
                                    // Kinds 18-20 each own one bit, 0 to 2, in profile byte 17 or
                                    // 163. Buying one that is already owned leaves the purchase
                                    // block with nothing charged.
                                    int upgrade;
                                    if (hasUpgrade(upgrade = kind - 18)) {
                                        break purchase;
                                    }
                                    if (!isSecondProfile()) {
                                        playerStats[17] |= 1 << upgrade;
                                    } else {
                                        playerStats[163] |= 1 << upgrade;
                                    }
                                } else if (kind >= 27 && kind <= 30) {
                                    if (isFeatureEnabled(kind)) {
                                        break purchase;
                                    }
                                    playerStats[(isSecondProfile() ? 176 : 147) + (kind - 27)] = (byte) (playerStats[(isSecondProfile() ? 176 : 147) + (kind - 27)]
                                            + 1);
                                } else {
                                    // Kind 31 can be bought once. In challenge mode, the sign bit
                                    // of challengeKindMask blocks it. Outside challenge mode, a
                                    // nonzero profile byte 151 or 180 blocks it. Any other
                                    // unlisted kind also leaves without charging.
                                    if (kind != 31 || (challengeMode ? (challengeKindMask & 0x80000000) != 0 : (isSecondProfile() ? playerStats[180] : playerStats[151]) > 0)) {
                                        break purchase;
                                    }
                                    if (!isSecondProfile()) {
                                        playerStats[151] = 1;
                                    } else {
                                        playerStats[180] = 1;
                                    }
                                }
                                if (newKind != kind) {
                                    int placedKind = newKind;
                                    int placedCell = cell;
                                    setRecordField(cell, 0, placedKind);
                                    setCellType(getRecordField(placedCell, 3), getRecordField(placedCell, 2), placedKind);
                                    // level number derived from the stage counter
                                    int level = challengeMode ? -1 : playerStats[5] <= 50 ? (playerStats[5] - 1) / 10 + 1 : (playerStats[5] - 51) / 5 + 6;
                                    int flagCell = placedCell;
                                    int flagLevel = level;
                                    int currentKind;
                                    int slot;
                                    int slotBase;
                                    int slotExtra;
                                    // Kinds 11-16 mark their cell in slot 63 + 4 * (level - 1).
                                    // Other kinds use slot 22 + 4 * (level - 1), plus 1 above
                                    // level 5. For example, level 2 with kind 11 gives slot 67,
                                    // and level 6 with any other kind gives slot 43. The cell
                                    // index is the bit that gets set.
                                    if ((currentKind = getRecordField(flagCell, 0)) >= 11 && currentKind <= 16) {
                                        slot = 63 + (flagLevel - 1 << 2);
                                        slotBase = 63;
                                        slotExtra = flagLevel - 1 << 2;
                                    } else {
                                        slot = 22 + (flagLevel - 1 << 2) + (flagLevel > 5 ? 1 : 0);
                                        slotBase = 22 + (flagLevel - 1 << 2);
                                        slotExtra = flagLevel > 5 ? 1 : 0;
                                    }
                                    putOption(slot, readOptionInt(slotBase + slotExtra) | 1 << flagCell);
                                }
                                // Money is deducted only after a successful branch. Every break
                                // purchase skips the deduction, the particle burst and the sound.
                                putOption(isSecondProfile() ? 156 : 6, readOptionInt(isSecondProfile() ? 156 : 6) - cellPrices[cell]);
                                shopDirty = false;
                                refreshPrices();
                                int boughtCell = cell;
                                int col = getRecordField(cell, 3);
                                int row = getRecordField(boughtCell, 2);
                                int pos;
                                int x = unpackX(pos = toScreenPos(col, row));
                                int y = unpackY(pos);
                                int boughtKind = getRecordField(boughtCell, 0);
                                // The default burst area is 28 by 49 with a spawn step of 4.
                                int width = 28;
                                int height = 49;
                                int step = 4;
                                switch (boughtKind) {
                                    case 1:
                                    case 11:
                                        width = 35;
                                        break;
                                    case 8:
                                        width = 14;
                                        height = 35;
                                        step = 6;
                                        break;
                                    case 9:
                                        height = 35;
                                        step = 5;
                                        break;
                                    case 17:
                                    case 18:
                                    case 19:
                                        y -= 24;
                                        x += 10;
                                    // Kinds 17-19 shift the burst origin up 24 and right 10, then
                                    // fall through to share kind 20's 28 by 63 area.
                                    case 20:
                                        width = 28;
                                        height = 63;
                                        break;
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                        width = 10;
                                        height = 10;
                                        step = 10;
                                        break;
                                    default:
                                        break;
                                }
                                // Spawns are spaced 2 * step ms apart across 400 ms, and each
                                // particle lives 400 ms. The default gives 50 particles, kind 8
                                // gives 34, and kinds 27-31 give 20.
                                int stride = step << 1;
                                int burstCenterY = y - (height >> 1);
                                int burstCenterX = x + (width >> 1);
                                int halfWidth = width >> 1;
                                int halfHeight = height >> 1;
                                for (int t = 0; t < 400; t += stride) {
                                    spawnEntity(16, col, row, burstCenterX + randomOffset(halfWidth), burstCenterY + randomOffset(halfHeight), entityClock + t, 400);
                                }
                                playSound(17);
                            }
                        }
                        // In auto mode, a fire press counts as the action even when nothing was
                        // bought.
                        if (autoMode) {
                            actionDone = true;
                        }
                    }
                    updatePurchaseScreen();
                    return;
                }
            case 13:
                if (fire) {
                    popState();
                    updatePurchaseScreen();
                }
                return;
            case 14:
                if (fire) {
                    showResults();
                    if (autoMode) {
                        actionDone = true;
                    }
                    return;
                }
                break;
            case 15:
                if (stateTimeAtLeast(500)) {
                    if (fire) {
                        spawnEffect(false);
                        break;
                    }
                    if (back != 0) {
                        afterGameOver();
                        return;
                    }
                }
                break;
            case 16:
                // Fire moves pulseStep straight to 7 while it is below 6, or is 6 with
                // pulseProgress under 16384. Otherwise it falls through to the end-screen handling of
                // states 17-19.
                if (fire && (pulseStep <= 6 && (pulseStep != 6 || pulseProgress < 16384) ? 0 : 1) == 0) {
                    pulseStep = 7;
                    break;
                }
            case 17:
            case 18:
            case 19:
                if (fire && stateTimeAtLeast(500)) {
                    afterGameOver();
                }
                break;
            default:
                break;
        }
        // Only states that end with break reach here. On a back press they get the shared cancel
        // and redraw, while states that return skip it.
        if (back != 0) {
            cancelAction();
            resetDisplay();
        }
    }

    /**
     * Each call advances one step through the end screens, after saving progress first. State 16
     * leads to 17 if there is a high-score message, then to 18 if there is an achievement message.
     * Challenge mode shows 19 once and then requests quit. Otherwise the game-over screen is
     * shown.
     */
    private static void afterGameOver() {
        saveGame();
        int state = currentState();
        if (!challengeMode && state == 16 && highScoreMessage.length() > 0) {
            pushState(17);
            return;
        }
        if (!challengeMode && state != 18 && achievementMessage.length() > 0) {
            pushState(18);
            return;
        }
        if (challengeMode && state != 19) {
            pushState(19);
            return;
        }
        if (challengeMode) {
            quitRequested = true;
            return;
        }
        showGameOver();
    }

    private static boolean updateFrame() {
        if (quitRequested) {
            return false;
        }
        // The clamp caps catch-up at 40 logic steps per call, however long the gap since the last
        // frame was.
        int delta = min(frameDelta, 1000);
        // lastStateChange other than 2 means the current state has just been entered, so its one-time
        // entry work runs before any ticks. A previous phase of 1 marks a return from pause, and
        // that changes what the entry code repeats.
        if (lastStateChange != 2) {
            int previousPhase = lastStateChange;
            lastStateChange = 2;
            int wasPaused = previousPhase == 1 ? 1 : 0;
            int state = currentState();
            stateMillis = 0;
            shopDirty = false;
            if (state == 8) {
                stopMusic();
            }
            // Entities are kept for states 0, 1, 2, 3 and 7. State 0 still resets on a fresh entry
            // before the tutorial has been seen outside challenge mode. On a return to state 0
            // from pause, it reactivates unit 0's node members instead.
            if (state != 1 && state != 0 && state != 2 && state != 3 && state != 7) {
                resetEntities();
            } else if (state == 0 && wasPaused == 0 && playerStats[26] == 0 && !challengeMode) {
                resetEntities();
            } else if (state == 0 && wasPaused != 0 && isValidNode(0)) {
                // The member list is walked circularly from index 0. The modulo keeps the read in
                // bounds on the last pass, when count equals size, so every member is activated
                // exactly once.
                int count = 0;
                int member = nodes[nodeIndex(0)].childCount > 0 ? nodes[nodeIndex(0)].childIds[0] : -1;
                while (true) {
                    int current = member;
                    if (count >= nodes[nodeIndex(0)].childCount) {
                        break;
                    }
                    setNodeEnabled(current, true);
                    int[] members = nodes[nodeIndex(0)].childIds;
                    count++;
                    member = members[count % nodes[nodeIndex(0)].childCount];
                }
            }
            enterState();
            restartStateTimer();
            switch (state) {
                case 0:
                    // Tutorial setup runs only on a fresh entry, outside challenge mode, before
                    // the tutorial has been seen.
                    if (wasPaused == 0 && playerStats[26] == 0 && !challengeMode) {
                        playMusic(7, 0);
                        shortTable[3012] = 2;
                        shortTable[2976] = 2;
                        rebuildBoard();
                        startTutorial();
                    }
                    break;
                case 2:
                    {
                        replaceParam(texts[169], formatScore(levelInTier(challengeMode ? -1 : (int) playerStats[5])), 1);
                        queueMessage(4, 7697783, 1, 2);
                        break;
                    }
                case 4:
                    if (!demoMode) {
                        prepareShop();
                    }
                    if (challengeMode) {
                        showResults();
                    } else if (readOptionInt(isSecondProfile() ? 156 : 6) > 0 && !isShopEmpty() && !demoMode) {
                        pushState(11);
                    } else {
                        shopAvailable = false;
                        showResults();
                    }
                    saveOptions();
                    break;
                case 5:
                    if (wasPaused == 0) {
                        int track = 9;
                        // Odd levels play track 9 and even levels play track 10. For example,
                        // level 1 gives (0 % 2) = 0, so track 9, and level 2 gives 1, so track 10.
                        if (!challengeMode && ((challengeMode ? -1 : playerStats[5] <= 50 ? (playerStats[5] - 1) / 10 + 1 : (playerStats[5] - 51) / 5 + 6) - 1)
                                % 2 > 0) {
                            track = 10;
                        }
                        playMusic(track, 0);
                        bombCount = challengeMode ? challengeBombLevel : isSecondProfile() ? (int) playerStats[161] : (int) playerStats[15];
                        initLevel();
                        resetLevelScore();
                        // A resumed level keeps its board and the three counters at value slots
                        // 123, 127 and 131.
                        if (!continuingSave) {
                            rebuildBoard();
                            putOption(123, 0);
                            putOption(127, 0);
                            putOption(131, 0);
                        }
                        markReachable(false);
                        // The player's units and the cursor on the base (the start of a turn,
                        // spawnPlayerUnits); a level just loaded keeps its own. The levels
                        // after a resumed one start anew.
                        spawnPlayerUnits();
                        continuingSave = false;
                        showHud = !demoMode;
                        clearKeyStates();
                        if (!demoMode && !challengeMode) {
                            saveGame();
                        }
                        if (!challengeMode && allUnlocked()) {
                            setAchievement(31);
                        }
                    }
                    if (wasPaused == 0) {
                        saveOptions();
                    }
                    break;
                case 9:
                    if (wasPaused == 0) {
                        clearEntities();
                        spawnParticles(54, screenWidth >> 1, (screenHeight >> 1) + canvasHeight / 2, canvasWidth / 2, canvasHeight / 2, 400, 1000, true);
                        // A negative result shows effect 51 silently, a positive one shows effect
                        // 52 with sound 16, and zero adds no result effect.
                        if (getCurrentTier() < 0) {
                            setEntityPos(addEntity(1, 51, -1, 1000), screenWidth >> 1, (screenHeight >> 1) + canvasHeight / 2);
                            break;
                        }
                        if (getCurrentTier() > 0) {
                            setEntityPos(addEntity(1, 52, -1, 1000), screenWidth >> 1, (screenHeight >> 1) + canvasHeight / 2);
                            playSound(16);
                        }
                    }
                    break;
                case 10:
                    if (wasPaused == 0) {
                        setAchievement(31);
                    }
                    markReachable(true);
                    updatePurchaseScreen();
                    break;
                case 11:
                    if (wasPaused == 0) {
                        // All mask bits are set before refreshPrices, so that call starts from
                        // every cell enabled.
                        purchaseMask = -1;
                        shopDirty = false;
                        refreshPrices();
                        resetCounter(3);
                        int pos;
                        boardCursorX = unpackX(pos = getRecordPos(findFamilyRecord(17)));
                        boardCursorY = unpackY(pos);
                        if (!canAffordAny()) {
                            pushState(14);
                        } else {
                            queueMessage(99, 176, 1, -1);
                            addEntity(1, 31, -1, 3000);
                        }
                        if (!challengeMode && allUnlocked()) {
                            setAchievement(31);
                        }
                        shortTable[3012] = 0;
                        playMusic(18, 0);
                    }
                    break;
                case 12:
                    if (!showPurchasePrompt()) {
                        setShopDirty(true);
                        popState();
                    }
                    break;
                case 13:
                    if (purchaseFailed) {
                        purchaseFailed = false;
                        shopDirty = false;
                        queueMessage(99, 7697784, -1, 2);
                        break;
                    }
                    shopDirty = false;
                    queueMessage(99, 7697782, -1, 2);
                    break;
                case 14:
                    queueMessage(99, 182, 1, -1);
                    break;
                case 15:
                    playMusic(8, 1);
                    queueMessage(99, 170, 1, 2);
                    break;
                case 16:
                    setAchievement(95);
                    setAchievement(96);
                    queueMessage(1, 7697780, 1, -1);
                    playMusic(11, 1);
                    break;
                case 17:
                    queueMessage(2, 7697779, 1, -1);
                    break;
                case 18:
                    queueMessage(3, 7697778, 1, -1);
                    break;
                case 19:
                    {
                        int score = totalScore();
                        int candidate = score;
                        // Only a score strictly greater than an existing entry ranks. A tie never
                        // displaces an earlier entry, so a score equal to the tenth entry is not
                        // recorded.
                        if (scoreSlot != 0 || highScores == null) {
                            loadScores(0);
                        }
                        int index = 0;
                        int rank;
                        while (true) {
                            if (index >= 10) {
                                rank = -1;
                                break;
                            }
                            if (candidate > highScores[index]) {
                                rank = index;
                                break;
                            }
                            index++;
                        }
                        if (rank > -1) {
                            stopAllSounds();
                            queueMessage(6, 48, -1, -1);
                            updateMessage(1);
                            String name = playerName = editText(texts[32], playerName, 27, 8);
                            stopMusic();
                            int newScore = score;
                            String newName = name;
                            // The table is checked again after name entry, so insertion uses a
                            // loaded table.
                            if (scoreSlot != 0 || highScores == null) {
                                loadScores(0);
                            }
                            int inserted = -1;
                            int slot = 0;
                            while (slot < 10) {
                                if (newScore <= highScores[slot]) {
                                    slot++;
                                    continue;
                                }
                                // shift the lower entries down by one place
                                for (int k = 8; k >= slot; k--) {
                                    for (int field = 0; field < 5; field++) {
                                        highScores[k + 1 + field * 10] = highScores[k + field * 10];
                                    }
                                    for (int field = 0; field < 2; field++) {
                                        scoreNames[k + 1 + field * 10] = scoreNames[k + field * 10];
                                    }
                                }
                                highScores[slot] = newScore;
                                highScores[slot + 10] = slot;
                                highScores[slot + 20] = 0;
                                // The stamp is whole seconds from currentTimeMillis(), cut to an
                                // int.
                                highScores[slot + 30] = (int) (getTimeMillis() / 1000L);
                                highScores[slot + 40] = 0;
                                scoreNames[slot] = newName;
                                scoreNames[slot + 10] = "";
                                inserted = slot;
                                break;
                            }
                            if (inserted >= 0) {
                                // recompute the displayed ranks, sharing a rank on equal scores
                                int shownRank = 1;
                                int lastScore = -1;
                                for (int k = 0; k < 10; k++) {
                                    // An entry shares the rank above only when its score matches
                                    // and its field at offset 40 is nonzero. A new entry stores 0
                                    // there, so it always takes its own position. For example,
                                    // with 500, 500 (flag set) and 400, the ranks are 1, 1, 3.
                                    if (highScores[k] == lastScore && highScores[k + 40] != 0) {
                                        highScores[k + 10] = shownRank;
                                    } else {
                                        highScores[k + 10] = k + 1;
                                        shownRank = k + 1;
                                        lastScore = highScores[k];
                                    }
                                }
                                saveScores();
                            }
                            showHighScores();
                        }
                        showHighScores();
                        break;
                    }
                default:
                    break;
            }
            // If the entry code reset lastStateChange, no ticks run this call. The newly current state
            // then gets its own entry pass on the next call.
            if (lastStateChange != 2) {
                return true;
            }
        }
        stateMillis += delta;
        tickRemainder -= delta;
        // run fixed 25 ms logic steps for the elapsed time
        while (tickRemainder < 0) {
            tickRemainder += 25;
            totalTicks += 25;
            // The game clock runs only in states 5 and 8, and in state 7 during a demo.
            switch (currentState()) {
                case 0:
                    refreshItemLevels();
                    break;
                case 5:
                case 8:
                    gameTime += 25;
                    if (!demoMode && dayElapsed < dayLength) {
                        dayElapsed += 25;
                        // A customer comes in at every spawnInterval ms of the day (the interval
                        // of the level's command 2, applyCommand).
                        if (spawnInterval > 0 && dayElapsed % spawnInterval == 0) {
                            createRandomUnit();
                        }
                    }
                    break;
                case 7:
                    if (demoMode) {
                        gameTime += 25;
                    }
                    break;
                default:
                    break;
            }
            // The tutorial script, in every step of the demo: its step checks while a prompt (7)
            // or the close-up panel (8) is up, which they close, then its tick.
            if (demoMode) {
                if (currentState() == 7 || currentState() == 8) {
                    checkScriptStep();
                }
                updateScript();
            }
            // The entity clock (the boosters' and effects' timers) runs in the level's states too,
            // not only on the end screens (16 to 18).
            if (currentState() >= 5 && currentState() <= 14) {
                updateEntities(-1, -1);
            }
            // Only states 0 and 1 break to reach checkStageUnlock. Every other state continues to the
            // next step.
            switch (currentState()) {
                case 0:
                    if (!inGame && active) {
                        break;
                    }
                    advanceFade(25);
                    break;
                case 1:
                    break;
                case 3:
                    updateOverlay();
                    continue;
                case 5:
                    updateLevel(true);
                    if (!demoMode && isTurnComplete() && countActiveUnits() == 0) {
                        endLevel();
                    }
                    continue;
                case 6:
                    updateLevel(true);
                    continue;
                case 7:
                    if (demoMode) {
                        // Player movement restarts the wait, so a demo turn closes only after 3000
                        // ms without movement. demoMode is always true inside this branch.
                        if (playerMoved()) {
                            stateMillis = 0;
                        }
                        updateLevel(false);
                        if (stateMillis >= (demoMode ? 3000 : 1200) && isTurnComplete()) {
                            if (isGameOver()) {
                                endRound();
                                advanceScreen();
                                continue;
                            }
                            popState();
                        }
                    }
                    continue;
                case 8:
                    updateLevel(false);
                    if (stateTimeAtLeast(600)) {}
                    continue;
                case 9:
                    updateLevel(false);
                    if (stateMillis >= (demoMode ? 3000 : 1200)) {
                        endRound();
                    }
                    continue;
                case 10:
                    updateLevel(false);
                    // If nothing can be afforded, the player is moved to state 14.
                    if (!canAffordAny()) {
                        pushState(14);
                    }
                    continue;
                case 11:
                    updateLevel(false);
                    continue;
                case 12:
                case 13:
                case 14:
                    updateLevel(false);
                    continue;
                case 16:
                case 17:
                case 18:
                    updateEntities(-1, -1);
                    continue;
                default:
                    continue;
            }
            checkStageUnlock();
        }
        // Frame-rate work gets the clamped delta once, after all logic steps for this frame.
        updateMessage(delta);
        needsRedraw = true;
        return true;
    }
    private static int[] mrec;
    private static int maxy;
    private static int minx;
    private static byte[] LEVELTEMPLATES;
    private static byte[] wgamedata;
    private static int topScore;
    private static int button;
    private static byte[] tmap;
    private static int curstate;
    private static int cpos;
    private static int[] levelScores;
    private static boolean firstFrame;
    private static boolean menuVisible;
    private static int[] bestTimes;
    private static boolean showHelp;
    private static int targetX;
    private static int targetY;
    private static int panelX;
    private static int panelY;
    private static int panelState;
    private static int transitionTimer;
    private static byte[] nodeAttrs;
    private static int[] pathPoints;
    private static int[] spawnPoints;
    private static short[] stateStackShorts;
    private static byte[] levelFlags;
    private static int[] panelRows;
    private static int accumDelta;
    // three entries per level
    private static int[] keyframeTimes;
    private static int[] keyframeValues;
    private static boolean fadeOut;
    private static boolean softKeysVisible;
    private static int hoverItem;
    private static int storyTextId;

    private static void checkStageUnlock() {
        // The branches are tested in order and the first match returns, so at most one sequence
        // starts per call. Each one enters state 3 and rebuilds the keyframe list from index 0.
        if (playerStats[153] <= 0 && countPlayed() == 0 && !challengeMode) {
            setNodeEnabled(anchorNode, false);
            pushState(3);
            splashLayout = 0;
            openStory(0);
            storyTextId = 348;
            splashImage = 30;
            resetTween();
            tweenIndex = 0;
            addTweenStep(0, 1, 1000);
            addTweenStep(1, 0, 40);
            addTweenStep(2, 0, 40);
            addTweenStep(3, 0, 40);
            addTweenStep(4, 0, 40);
            addTweenStep(5, 0, 40);
            addTweenStep(7, 1, 1000);
            tweenWaiting = false;
            return;
        }
        if (playerStats[154] <= 0 && getLevelScore(50) > 0 && !challengeMode) {
            setNodeEnabled(anchorNode, false);
            pushState(3);
            splashLayout = 1;
            openStory(1);
            storyTextId = 353;
            splashImage = 30;
            resetTween();
            tweenIndex = 0;
            addTweenStep(0, 1, 1000);
            addTweenStep(1, 0, 40);
            addTweenStep(2, 0, 40);
            addTweenStep(3, 0, 40);
            addTweenStep(4, 0, 40);
            addTweenStep(5, 0, 40);
            addTweenStep(6, 0, 40);
            addTweenStep(7, 1, 1000);
            tweenWaiting = false;
            return;
        }
        // This step only fires once the tier-5 ring has fully eased in (16384) and menuEaseIn has
        // reached its 65536 cap. Both of those values are driven by refreshItemLevels.
        if (playerStats[154] > 0 && playerStats[153] <= 1 && getLevelScore(50) > 0 && !challengeMode && chosenLevel >= 51 && tierRingScale[5] == 16384 && menuEaseIn >= 65536) {
            setNodeEnabled(anchorNode, false);
            pushState(3);
            splashLayout = 2;
            openStory(2);
            storyTextId = 328;
            splashImage = 30;
            resetTween();
            tweenIndex = 0;
            addTweenStep(0, 1, 1000);
            addTweenStep(1, 0, 40);
            addTweenStep(2, 0, 40);
            addTweenStep(3, 0, 40);
            addTweenStep(4, 0, 40);
            addTweenStep(7, 1, 1000);
            tweenWaiting = false;
            busyFlag = false;
            return;
        }
        if (playerStats[154] <= 1 && getLevelScore(75) > 0 && !challengeMode) {
            setNodeEnabled(anchorNode, false);
            pushState(3);
            splashLayout = 3;
            openStory(3);
            storyTextId = 332;
            splashImage = 30;
            resetTween();
            tweenIndex = 0;
            addTweenStep(0, 1, 1000);
            addTweenStep(1, 0, 40);
            addTweenStep(2, 0, 40);
            addTweenStep(3, 0, 40);
            addTweenStep(10, 0, 40);
            addTweenStep(9, 0, 40);
            addTweenStep(11, 1, 1000);
            tweenWaiting = false;
            return;
        }
        // This branch only runs while no state is pushed. Unlike the others, it pushes state 3
        // after the keyframes are queued, not before.
        if ((currentState() == 0 && getTierIndex() > -1 && getTierIndex() > playerStats[181] ? 1 : 0) != 0 && isValidNode(anchorNode)) {
            setNodeEnabled(anchorNode, false);
            splashLayout = 4;
            openStory(4);
            storyTextId = 316 + getTierIndex() - 1;
            splashImage = 30;
            resetTween();
            tweenIndex = 0;
            addTweenStep(0, 1, 500);
            addTweenStep(1, 2, 500);
            addTweenStep(2, 1, 500);
            addTweenStep(3, 0, 40);
            addTweenStep(4, 3, 500);
            addTweenStep(5, 1, 500);
            tweenWaiting = false;
            pushState(3);
            return;
        }
    }

    private static void buildLevelMenu() {
        chosenLevel = playerStats[5];
        anchorNode = addNode(1, 0, 0, (screenHeight >> 1) - 70, screenWidth, 141, true);
        for (int slot = 0; slot < 10; slot++) {
            // The ten tier nodes are spaced one screen width apart, each 141 pixels square. The
            // -70 centers each one on its own screen, since 141 / 2 rounds to 70.
            int x = (screenWidth >> 1) - 70 + slot * screenWidth;
            int labelNode;
            setNodeFlag(labelNode = addLabeledNode(slot + 100, anchorNode, "", x, 0, 141, 141), 128, false);
            tierNodes[slot] = labelNode;
            // Only the chosen level's tier gets item sprites. itemSpriteNodes holds a single tier's
            // items at a time. chosenTier is set from it below, and is -1 after deselectTier.
            if (slot == levelForValue(chosenLevel)) {
                layoutItemSprites(labelNode, 0, 141, slot);
            }
        }
        setNodeMask(anchorNode, 896);
        clearNodeMask(anchorNode, 28672);
        setDefaultFocus(anchorNode);
        fitChildren(anchorNode);
        setNodeProp(anchorNode, 21, 2);
        setNodeProp(anchorNode, 32792, screenWidth - 1);
        setNodeFlag(anchorNode, 128, false);
        setNodeFlag(0, 128, false);
        boolean blinkWas = blink;
        if (isValidNode(anchorNode)) {
            if (blinkWas) {
                int tier = levelForValue(playerStats[5]);
                if (playerStats[5] - 1 - valueForLevel(tier) == 0
                        && (challengeMode ? -1 : playerStats[5] <= 50 ? (playerStats[5] - 1) / 10 + 1 : (playerStats[5] - 51) / 5 + 6) >= 2) {
                    // This centers the chosen tier node inside the anchor. The anchor is shifted
                    // by the child's x, corrected by the difference of their half widths.
                    int offsetX = -(getNodeWidth(anchorNode) / 2) + getNodeWidth(tierNodes[chosenTier]) / 2;
                    setPosition(anchorNode, -getNodeX(tierNodes[chosenTier]) - offsetX, 0);
                } else {
                    hoverItem = itemSlotFor(chosenTier = levelForValue(chosenLevel));
                    int offsetX = -(getNodeWidth(anchorNode) / 2) + getNodeWidth(tierNodes[chosenTier]) / 2;
                    setPosition(anchorNode, -getNodeX(tierNodes[chosenTier]) - offsetX, 0);
                    setPosition(tierNodes[chosenTier], savedStripX[0] - 35, 0);
                }
            } else {
                hoverItem = itemSlotFor(chosenTier = levelForValue(chosenLevel = playerStats[5]));
                int baseCount = valueForLevel(chosenTier);
                int offsetX = -(getNodeWidth(anchorNode) / 2) + getNodeWidth(tierNodes[chosenTier]) / 2;
                setPosition(anchorNode, -getNodeX(tierNodes[chosenTier]) - offsetX, 0);
                int slotIndex;
                if ((slotIndex = chosenLevel - baseCount - 1) >= 0 && hasScrollState(tierNodes[chosenTier])) {
                    int offsetY = -(getNodeWidth(tierNodes[chosenTier]) >> 1) + (getNodeWidth(itemSpriteNodes[slotIndex]) >> 1);
                    setPosition(tierNodes[chosenTier], -getNodeX(itemSpriteNodes[slotIndex]) - offsetY, 0);
                }
            }
        }
        // blink affects only the first menu build after it is set.
        if (blink) {
            blink = false;
        }
        // The start button node is created off-screen, and drawStars later moves it over the
        // selected tier.
        setNodePriority(startButtonNode = addNode(1, 0, -1, -1, 1, 1, true), 2);
        drawStars(true);
    }

    private static void layoutItemSprites(int parentNode, int x, int y, int slot) {
        // itemSpriteNodes is shared by all tiers, so the previous tier's sprites are released before the
        // new ones are created.
        for (int k = 0; k < itemSpriteNodes.length; k++) {
            if (itemSpriteNodes[k] > 0 && isValidNode(itemSpriteNodes[k])) {
                removeNodeLater(itemSpriteNodes[k]);
                itemSpriteNodes[k] = -1;
            }
        }
        int found = 0;
        int posX = 35 * getSlotCount(slot);
        int reachedTier = levelForValue(playerStats[4]);
        // This is the position of the player's reached level within its tier. For example, level
        // 23 in a tier of 10 slots is position 2.
        int reachedPos = (playerStats[4] - 1) % getSlotCount(slot);
        int counter = 0;
        // Item ids are global level numbers offset by 10050. valueForLevel gives the count before
        // this tier, and the loop adds 1 to that count before each sprite.
        int levelNumber = valueForLevel(slot);
        for (int idx = 1; idx <= getSlotCount(slot); idx++) {
            levelNumber++;
            int spriteNode = addLabeledNode(levelNumber + 10050, parentNode, "", posX, 141, 35, 0);
            posX += 35;
            itemSpriteNodes[idx - 1] = spriteNode;
            if (slot == reachedTier) {
                if (counter == reachedPos) {
                    fitChildren(parentNode);
                    found = 1;
                    clearNodeMask(parentNode, 896);
                }
                counter++;
            }
            setNodeFlag(spriteNode, 128, false);
        }
        setNodeProp(parentNode, 16, 256);
        setNodeProp(parentNode, 12, 320);
        // If the reached level is not in this tier, the parent is still marked, so the tier always
        // has a selection.
        if (found == 0) {
            fitChildren(parentNode);
        }
    }

    private static void drawStars(boolean reset) {
        if (reset) {
            for (int i = 1; i <= starNodes.length; i++) {
                // Star ids start at 20051, matching the range handled in onItemTouched.
                starNodes[i - 1] = addLabeledNode(i + 20050, anchorNode, "", 0, 0, 1, 1);
                setNodeFlag(starNodes[i - 1], 128, false);
            }
            return;
        }
        if (chosenTier > -1) {
            int node = tierNodes[chosenTier];
            for (int j = 0; j < starNodes.length; j++) {
                int nodeX = getNodeX(node);
                int nodeY = getNodeY(node);
                int nodeW = getNodeWidth(node);
                int nodeH = getNodeHeight(node);
                int centerX = nodeX + (nodeW >> 1);
                int centerY = nodeY + (nodeH >> 1);
                // tierRingScale runs from 0 to 16384, so the radius grows from 0 to 35 pixels as the
                // tier eases in. For example, 8192 gives a radius of 17.
                int starOffset = calcOffset(itemSpriteNodes[j], 35 * tierRingScale[chosenTier] >> 14);
                // The packed result carries x in the high 16 bits and a signed y in the low 16
                // bits, which is why y is taken through a short cast.
                int screenX = (starOffset >> 16) + centerX;
                int screenY = (short) starOffset + centerY;
                // Stars past the tier's slot count are hidden by shrinking them to 1x1 at -1,-1.
                if (j >= getSlotCount(chosenTier)) {
                    setNodeBounds(starNodes[j], -1, -1, 1, 1);
                } else {
                    setNodeBounds(starNodes[j], screenX - 13, screenY - 9, 27, 18);
                    setNodePriority(starNodes[j], 50);
                }
            }
            int nodeWidth = getNodeWidth(node);
            int nodeHeight = getNodeWidth(node);
            int originX = sumScreenX(node, 0);
            int originY = sumScreenY(node, 0);
            setNodeBounds(startButtonNode, originX + (nodeWidth >> 1) - 24, originY + (nodeHeight >> 1) - 14, 49, 28);
            return;
        }
        setNodeBounds(startButtonNode, -1, -1, 1, 1);
    }

    // Point on an ellipse around the origin for the given angle; x and y are packed into one int.
    private static int ellipsePoint(int angle, int radius) {
        int wide = radius * 13 / 10;
        int tall = radius * 9 / 10;
        // The sine table has 512 entries read at angle >> 5, so a full turn is 16384 angle units.
        // Adding 128 entries is a quarter turn, which reads the cosine out of the same table.
        // Entries are scaled by 1 << 14, hence the >> 14. With radius 35 the half-axes come out as
        // wide 45 and tall 31.
        return packXY(wide * sineTable[(angle >> 5) + 128 & 0x1ff] - tall * sineTable[angle >> 5 & 0x1ff] >> 14,
                wide * sineTable[angle >> 5 & 0x1ff] + tall * sineTable[(angle >> 5) + 128 & 0x1ff] >> 14);
    }

    // Maps a node's horizontal distance from its parent's center to an angle on the ellipse.
    private static int calcOffset(int id, int ringRadius) {
        // A missing node returns -1 at once. Callers unpack that as x = -1 (from >> 16) and y = -1
        // (from the short cast).
        if (id == -1) {
            return -1;
        }
        int offset;
        if (id == -1) {
            offset = 0;
        } else if (!isValidNode(id)) {
            offset = 0;
        } else {
            int parent = getParentId(id);
            int parentCenterX = sumScreenX(parent, 0) + (getNodeWidth(parent) >> 1);
            offset = sumScreenX(id, 0) + getNodeWidth(id) / 2 - parentCenterX;
        }
        // Offset 0 maps to angle 4096, a quarter turn. Every 385 pixels of offset takes away one
        // full turn of 16384 units. For example, offset 35 gives 35 * 16384 / 385 = 1489, so the
        // angle is 2607.
        int angle = 4096 - (offset << 14) / 385;
        return ellipsePoint(angle, ringRadius);
    }

    private static void paintLevelMenuNode(int node, int[] bounds, int mode, int x, int y, int w, int h) {
        if (!isValidNode(anchorNode)) {
            return;
        }
        if (!interactive) {
            return;
        }
        int attr = getNodeParam(node, 0);
        if (mode == 0) {
            if (node == anchorNode) {
                drawOverlay();
                return;
            }
            // Attributes 100 to 109 are the ten tier nodes, and sprite 893 + tier is that tier's
            // icon.
            if (attr >= 100 && attr < 110) {
                attr -= 100;
                if (isValidNode(node) && isValidNode(anchorNode)) {
                    drawFrame(attr + 893, x + getNodeX(anchorNode) + w / 2, y + h / 2, 3, 0);
                    graphics.setColor(255);
                    return;
                }
            }
        } else if (mode == 1) {
            // Attributes 10050 to 10125 are item sprites created by layoutItemSprites.
            if (attr >= 10050 && attr <= 10125) {
                attr -= 10050;
                setClipRect(0, 0, screenWidth, screenHeight);
                int slot = attr;
                int itemNode = node;
                if (isValidNode(anchorNode) && currentState() != 3 && itemNode > -1) {
                    int targetIdx = -1;
                    if (chosenTier > -1) {
                        targetIdx = chosenTier;
                    } else if (baseIndex > -1) {
                        targetIdx = baseIndex;
                    }
                    int targetNode = tierNodes[targetIdx];
                    int idx = targetIdx;
                    if (tierRingScale[idx] != 0) {
                        int centerX = sumScreenX(targetNode, 0) + (getNodeHeight(targetNode) >> 1);
                        int centerY = sumScreenY(targetNode, 0) + (getNodeWidth(targetNode) >> 1);
                        int markerOffset = 0;
                        if (idx >= 0 && idx < 10) {
                            markerOffset = calcOffset(itemNode, 35 * tierRingScale[idx] >> 14);
                        }
                        int ax = centerX + (markerOffset >> 16);
                        int ay = centerY + (short) markerOffset;
                        int slotType = getSlotType(slot);
                        // The marker precedence is: a positive third record entry, then slot type
                        // 2, then slot type 3, then locked (beyond the reached level), then the
                        // default. Item numbers start at 1, hence slot - 1.
                        if (easyScores[(slot - 1) * 3 + 2] > 0) {
                            drawFrame(906, ax, ay, 3, 0);
                            return;
                        }
                        if (slotType == 2) {
                            drawFrame(907, ax, ay, 3, 0);
                            return;
                        }
                        if (slotType == 3) {
                            drawFrame(905, ax, ay, 3, 0);
                            return;
                        }
                        if (slot > playerStats[4]) {
                            drawFrame(908, ax, ay, 3, 0);
                            return;
                        }
                        drawFrame(904, ax, ay, 3, 0);
                    }
                }
                return;
            }
            if (node == anchorNode) {
                if (chosenTier > -1 || baseIndex > -1) {
                    int idx = -1;
                    if (chosenTier > -1) {
                        idx = chosenTier;
                    } else if (baseIndex > -1) {
                        idx = baseIndex;
                    }
                    int sourceNode = tierNodes[idx];
                    int originX = sumScreenX(sourceNode, 0);
                    int originY = sumScreenY(sourceNode, 0);
                    int nodeW = getNodeWidth(sourceNode);
                    int nodeH = getNodeWidth(sourceNode);
                    int iconX = originX + (nodeW >> 1) + (ellipsePoint(8192, 35) >> 16);
                    int iconY = originY + (nodeH >> 1) + (short) ellipsePoint(8192, 35);
                    iconX += 13;
                    iconY += 4;
                    int lineY = iconY - 20;
                    int textX = iconX;
                    int phase = stateMillis / 10 % 100;
                    int textY = lineY;
                    int frame = getUnitStat(1, 0);
                    int scaled;
                    // The marker animates only during every fifth second of stateMillis.
                    // frameIdx runs 0 to 6 over each cycle and mirrors at 4, so the frames play
                    // 0,1,2,3,2,1,0.
                    if ((scaled = phase * 16384 / 100) >= 0 && stateMillis / 1000 % 5 == 0) {
                        int frameIdx;
                        if ((frameIdx = scaled * 7 >> 14) >= 4) {
                            frameIdx = 6 - frameIdx;
                        }
                        frame = frameIdx + getUnitStat(1, 2) + getUnitStat(1, 3);
                    }
                    textY += 10;
                    drawFrame(815, textX, textY, 17, 0);
                    drawTopCentred(frame, textX, textY, 0);
                }
                drawTopBar(screenWidth + 2);
                String title = texts[154];
                // This centers the font vertically in a 23-pixel row.
                int rowTop = (23 - getFontHeight(3)) / 2;
                int spaceWidth = measureText(3, " ");
                if (screenWidth < 300) {
                    int sel = -1;
                    if (chosenTier > -1) {
                        sel = chosenTier;
                    } else if (baseIndex > -1) {
                        sel = baseIndex;
                    }
                    if (sel > -1) {
                        String itemLabel = texts[sel + 306];
                        if (chosenLevel > -1 && chosenTier > -1) {
                            String valueText = replaceParam(title, new StringBuffer().append("").append(chosenLevel - valueForLevel(chosenTier)).toString(), 1);
                            if (screenWidth >= 300) {
                                drawStyledText(3, itemLabel, (screenWidth >> 1) - measureText(4, valueText), rowTop, Graphics.TOP | Graphics.RIGHT);
                                drawStyledText(4, valueText, (screenWidth >> 1) + spaceWidth, rowTop, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                String combinedText = new StringBuffer().append(itemLabel).append(valueText).toString();
                                int totalWidth;
                                if ((totalWidth = measureText(4, combinedText)) < screenWidth - 22) {
                                    drawStyledText(3, itemLabel, (screenWidth >> 1) - totalWidth / 2, rowTop, Graphics.TOP | Graphics.LEFT);
                                    drawStyledText(4, valueText, (screenWidth >> 1) + spaceWidth - totalWidth / 2 + measureText(4, itemLabel), rowTop, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    drawLabelCentered(combinedText, 3, rowTop, screenWidth - 22);
                                }
                            }
                        } else if (screenWidth >= 300) {
                            drawStyledText(3, itemLabel, (screenWidth >> 1) - measureText(4, title) / 2, rowTop, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            int width = measureText(4, itemLabel);
                            drawStyledText(3, itemLabel, (screenWidth >> 1) - width / 2, rowTop, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    String hintText = texts[304];
                    if (screenWidth >= 300) {
                        drawStyledText(3, hintText, (screenWidth >> 1) + (screenWidth >> 1) / 10, rowTop, Graphics.TOP | Graphics.LEFT);
                        drawStyledText(4, formatScore(readOptionInt(isSecondProfile() ? 156 : 6)), (screenWidth >> 1) + (screenWidth >> 1) / 10 + measureText(3, hintText), rowTop, Graphics.TOP | Graphics.LEFT);
                    } else {
                        int width = measureText(4, new StringBuffer().append(hintText).append(formatScore(readOptionInt(isSecondProfile() ? 156 : 6))).toString());
                        drawStyledText(3, hintText, (screenWidth >> 1) - width / 2, rowTop + getFontHeight(4), Graphics.TOP | Graphics.LEFT);
                        drawStyledText(4, formatScore(readOptionInt(isSecondProfile() ? 156 : 6)), (screenWidth >> 1) - width / 2 + measureText(4, hintText), rowTop + getFontHeight(4), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    int rowY = rowTop;
                    int gapWidth = measureText(3, " ");
                    measureText(3, " ");
                    int valueWidth = 0;
                    int curSel = -1;
                    if (chosenTier > -1) {
                        curSel = chosenTier;
                    } else if (baseIndex > -1) {
                        curSel = baseIndex;
                    }
                    if (curSel > -1) {
                        String itemValue = texts[curSel + 306];
                        if (chosenLevel > -1 && chosenTier > -1) {
                            valueWidth = measureText(3, replaceParam(title, new StringBuffer().append("").append(chosenLevel - valueForLevel(chosenTier)).toString(), 1))
                                    + measureText(3, itemValue);
                        }
                    }
                    int totalW = valueWidth + measureText(3, texts[304]) + measureText(3, formatScore(readOptionInt(isSecondProfile() ? 156 : 6))) + (gapWidth << 2);
                    int boxW = screenWidth - 7;
                    int boxLeft = (screenWidth >> 1) - boxW / 2;
                    // The clip fields are read before the clip is narrowed to the box, so the same rectangle
                    // can be handed back to setClipRect once the text is drawn.
                    int savedX = clipX;
                    int savedY = clipY;
                    int savedW = clipWidth;
                    int savedH = clipHeight;
                    setClipRect(boxLeft, rowY, boxW, getFontHeight(3) << 1);
                    if (totalW < boxW) {
                        paintStatusLine(screenWidth - totalW >> 1, rowY);
                    } else {
                        // text wider than the box: scroll it after a pause, drawing a second copy behind
                        int pad = 0;
                        int scroll;
                        // The text holds still for the first 3000 units of each 7000-unit cycle,
                        // then slides one full pad over the remaining 4000. For example, with
                        // totalW 300 and screenWidth 240, pad is 315, and at scroll 5000 the text
                        // has moved 157 pixels.
                        if ((scroll = stateMillis % 7000) >= 3000) {
                            int scrollOff = scroll - 3000;
                            pad = totalW + (screenWidth >> 4);
                            boxLeft -= pad * (scrollOff % 4000) / 4000;
                        }
                        paintStatusLine(boxLeft, rowY);
                        int nextX;
                        if (pad > 0 && (nextX = boxLeft + pad) < screenWidth) {
                            paintStatusLine(nextX, rowY);
                        }
                    }
                    setClipRect(savedX, savedY, savedW, savedH);
                }
                // The story (state 3) over the level menu, in both of its modes: the world banners
                // (isSplashTweenMode) and the story texts (isSplashMode).
                if (currentState() == 3) {
                    paintSplashOverlay();
                }
            }
        }
    }

    private static void onItemTouched(int node, int id) {
        if (busyFlag) {
            return;
        }
        if (!interactive) {
            return;
        }
        if (id >= 100 && id < 110) {
            // Tiers above the one holding the player's reached level cannot be selected.
            if (id - 100 > levelForValue(playerStats[4])) {
                return;
            }
            if (chosenTier != id - 100) {
                int parent;
                int offsetX = -(getNodeWidth(parent = getParentId(node)) / 2) + getNodeWidth(node) / 2;
                // The tier shown before the touch, taken before selectTier makes it the new one.
                int target = -1;
                if (chosenTier > -1) {
                    target = chosenTier;
                } else if (baseIndex > -1) {
                    target = baseIndex;
                }
                selectTier(id);
                if (id - 100 != target) {
                    setTarget(parent, -getNodeX(node) - offsetX, 0);
                }
            }
        }
        // Star ids run from 20051 up to 20050 + the slot count, and id 20051 maps to itemSpriteNodes[0].
        if (id > 20050 && id <= 20050 + getSlotCount(chosenTier) && chosenTier > -1) {
            int slot = id - 20050 - 1;
            int childNode;
            int childAttr = getNodeParam(childNode = itemSpriteNodes[slot], 0) - 10050;
            // Touching the item that is already selected starts it. Touching any other reached
            // item only scrolls it to the center.
            if (getNodeParam(childNode, 0) == chosenLevel + 10050) {
                tryStartLevel();
            } else if (childAttr <= playerStats[4]) {
                if (childNode == -1) {
                    return;
                }
                int parent;
                int offsetX = -(getNodeWidth(parent = getParentId(childNode)) >> 1) + (getNodeWidth(childNode) >> 1);
                setTarget(parent, -getNodeX(childNode) - offsetX, 0);
            }
        }
        // startButtonNode is the 49x28 node that drawStars places over the selected tier, and
        // touching it starts the level.
        if (node == startButtonNode) {
            tryStartLevel();
        }
    }

    private static void tryStartLevel() {
        if (chosenTier > -1 && chosenLevel > -1) {
            chargeCount = 0;
            chargeTimer = 0;
            savedStripX[0] = getScrollPosX(tierNodes[chosenTier]);
            // The stored level is clamped between 1 and the reached level, so it can never point
            // past unlocked content.
            playerStats[5] = (byte) clamp(chosenLevel, 1, playerStats[4]);
            // If levels are available, the game moves to state 2. Otherwise sound 5 plays
            // and a fade starts, which advanceFade completes.
            if (getLevelScore(challengeMode ? -1 : (int) playerStats[5]) > 0) {
                pushState(2);
                return;
            }
            playSound(5, 1, 1);
            fadeTimer = 0;
            isFading = true;
        }
    }

    private static void syncLevelFromStatus(int node) {
        int target;
        // A value of -1 passes this test and is then rejected by isValidNode.
        if ((target = nodeEventArgs[0]) < -1) {
            return;
        }
        if (!isValidNode(target)) {
            return;
        }
        if (chosenTier < 0) {
            return;
        }
        int attr;
        // Dragging only updates the stored level when the node reported is the selected tier and
        // the cursor rests on an item sprite.
        if ((attr = getNodeParam(target, 0)) >= 10050 && attr <= 10125 && node == tierNodes[chosenTier]) {
            chosenLevel = attr - 10050;
            savedStripX[0] = getScrollPosX(tierNodes[chosenTier]);
            playerStats[5] = (byte) chosenLevel;
        }
    }

    private static void selectTier(int code) {
        int prevAlpha = chosenTier;
        hoverItem = itemSlotFor(chosenTier = code - 100);
        layoutItemSprites(tierNodes[chosenTier], 0, 141, chosenTier);
        // Moving down a tier selects that tier's last item, and moving up selects its first. The
        // strip start position is chosen to match.
        if (prevAlpha > chosenTier) {
            chosenLevel = valueForLevel(chosenTier) + getSlotCount(chosenTier);
            setPosition(tierNodes[chosenTier], -3500, 0);
            return;
        }
        if (prevAlpha < chosenTier) {
            chosenLevel = valueForLevel(chosenTier) + 1;
            setPosition(tierNodes[chosenTier], -35 * getSlotCount(chosenTier) + 52, 0);
        }
    }

    private static void deselectTier() {
        setNodeMask(anchorNode, 896);
        for (int slot = 0; slot < 10; slot++) {
            clearNodeMask(tierNodes[slot], 896);
            clearNodeMask(tierNodes[slot], 28672);
        }
        // The old tier is kept in baseIndex, so painting can still find a tier while chosenTier is
        // -1.
        baseIndex = chosenTier;
        chosenTier = -1;
    }

    private static void refreshItemLevels() {
        if (!isValidNode(anchorNode)) {
            return;
        }
        for (int slot = 0; slot < 10; slot++) {
            if (slot == chosenTier) {
                // The selected tier eases up to 16384 (full radius in drawStars) and every other
                // tier eases back to 0. This happens each call, so switching tiers cross-fades
                // their item rings.
                tierRingScale[slot] = moveTowards(tierRingScale[slot], 16384, 64, 1024);
            } else {
                tierRingScale[slot] = moveTowards(tierRingScale[slot], 0, 64, 1024);
            }
        }
        if (menuEaseIn < 65536) {
            menuEaseIn = moveTowards(menuEaseIn, 65536, 64, 1024);
        }
        if (chosenTier > -1) {
            drawStars(false);
        }
    }

    private static void advanceFade(int step) {
        if (!isValidNode(anchorNode)) {
            return;
        }
        // This takes 40 steps of 25 to reach 1000. advanceLevel runs once, because isFading is
        // cleared first.
        if (fadeTimer < 1000) {
            fadeTimer += step;
            return;
        }
        if (isFading) {
            isFading = false;
            autoSave = true;
            advanceLevel();
        }
    }

    /**
     * All state is static. updateIntro calls keyPressed through instance, so instance must be set
     * before the intro runs.
     */
    private static int pressedKeys;
    private static int money;
    private static int dialogId;
    private static int textLineHeight;
    private static int cursorBlink;
    private static int shakeX;
    private static int shakeY;
    private static byte[] unlockFlagBytes;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectType;
    private static int[] objectState;
    private static int[] objectTimer;
    private static int[] objectValue;
    private static short[] spriteFrames;
    private static byte[] cellTypeBytes;
    private static byte[] cellLevels;
    private static byte[] cellColumns;
    private static byte[] cellRows;
    private static byte[] cellFlagBytes;
    private static byte[] cellOwners;
    private static byte[] cellStateBytes;
    private static boolean isDirty;
    private static int[] cellPrices;
    private static boolean purchasePromptShown;
    private static int[] shopOffsets;
    private static byte[] shopFlags;
    private static int currentMusic;
    private static int musicLoops;
    private static int requestedMusic;
    private static int introTime;
    private static int introPage;
    private static int introX;
    private static boolean introHold;
    private static int[] tweenSteps;
    private static int tweenIndex;
    private static boolean tweenWaiting;
    private static boolean tweenDone;
    private static int tweenCount;
    private static int tweenTime;
    private static int tweenIdleTime;
    private static int panelTargetWidth;
    private static boolean storyShown;
    private static int splashLayout;
    private static int splashImage;
    private static short[] storyLayout;

    private static void paintStatusLine(int x, int y) {
        String valueTemplate = texts[154];
        int gap = measureText(3, " ");
        int shownTier = -1;
        // A selected tier takes precedence over the hovered one.
        if (chosenTier > -1) {
            shownTier = chosenTier;
        } else if (baseIndex > -1) {
            shownTier = baseIndex;
        }
        if (shownTier > -1) {
            String name = texts[shownTier + 306];
            if (chosenLevel > -1 && chosenTier > -1) {
                // Parameter 1 gets the difference between chosenLevel and
                // valueForLevel(chosenTier).
                String bonus = replaceParam(valueTemplate, new StringBuffer().append("").append(chosenLevel - valueForLevel(chosenTier)).toString(), 1);
                drawStyledText(3, name, x, y, Graphics.TOP | Graphics.LEFT);
                int bonusX = x + measureText(3, name) + gap;
                drawStyledText(4, bonus, bonusX, y, Graphics.TOP | Graphics.LEFT);
                x = bonusX + measureText(3, bonus) + gap;
            } else {
                drawStyledText(3, name, x, y, Graphics.TOP | Graphics.LEFT);
                x = x + measureText(3, name) + gap;
            }
        }
        // The label starts two gaps after the last drawn text.
        int labelX = x + (gap << 1);
        String label = texts[304];
        drawStyledText(3, label, labelX, y, Graphics.TOP | Graphics.LEFT);
        int valueX = labelX + measureText(3, label);
        // The value comes from save slot 156 in the alternate mode and slot 6 otherwise.
        drawStyledText(4, formatScore(readOptionInt(isSecondProfile() ? 156 : 6)), valueX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Gives the largest level whose valueForLevel is strictly below value: 10 gives 0, 25 gives 2,
     * 55 gives 5 and 60 gives 6. Java division truncates toward zero, so 0 also gives 0.
     */
    private static int levelForValue(int value) {
        int level;
        if (value > 50) {
            level = 5 + (value - 51) / 5;
        } else {
            level = (value - 1) / 10;
        }
        return level;
    }

    /**
     * Ten per level up to level 5, then five per level: level 3 is 30, level 7 is 60.
     */
    private static int valueForLevel(int level) {
        int value;
        if (level < 5) {
            value = level * 10;
        } else {
            value = 50 + (level - 5) * 5;
        }
        return value;
    }

    private static void releaseShop() {
        cellPrices = null;
        shopOffsets = null;
        shopFlags = null;
    }

    // Index of the name/description text pair for the item under the cursor, or -1.
    private static int itemTextIndex() {
        int cell;
        if ((cell = findRecordAt(boardCursorX, boardCursorY)) == 0) {
            return -1;
        }
        int type;
        if ((type = getRecordField(cell, 0)) >= 1 && type <= 6) {
            // Name and description sit next to each other, and types 1 to 6 interleave with 21 to
            // 26 at a stride of four. Type 1 uses 185 and 186, type 21 uses 183 and 184.
            return 185 + (type - 1 << 2);
        }
        if (type >= 21 && type <= 26) {
            return 183 + (type - 21 << 2);
        }
        // The level comes from the override when set, otherwise from the save slot of the active
        // mode. Levels 0 to 3 select texts 207 to 213.
        if (type == 8 && (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) < 4) {
            return 207 + ((challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) << 1);
        }
        if (type == 9 && (challengeMode ? challengeBombLevel : isSecondProfile() ? (int) playerStats[161] : (int) playerStats[15]) < 4) {
            return 215 + ((challengeMode ? challengeBombLevel : isSecondProfile() ? (int) playerStats[161] : (int) playerStats[15]) << 1);
        }
        if (type == 17 && (isSecondProfile() ? playerStats[160] : playerStats[14]) < 3) {
            return 223 + ((isSecondProfile() ? playerStats[160] : playerStats[14]) << 1);
        }
        // Unlocked upgrades of types 18 to 20 return -1 without testing the later types.
        if (type >= 18 && type <= 20) {
            int upgrade;
            if (!hasUpgrade(upgrade = type - 18)) {
                return 229 + (upgrade << 1);
            }
        } else {
            if (type >= 27 && type <= 30 && !isFeatureEnabled(type)) {
                // Types 27 and 29 share text 235; types 28 and 30 share 237.
                return 235 + ((type - 27) % 2 << 1);
            }
            if (type == 31 && (challengeMode ? (challengeKindMask & 0x80000000) == 0 : (isSecondProfile() ? playerStats[180] : playerStats[151]) <= 0)) {
                return 239;
            }
        }
        return -1;
    }

    private static void refreshPrices() {
        // Slot 0 is "no cell", which findRecordAt returns on empty ground. priceAtCursor reads
        // it directly, so it must stay -1. The array needs recordCount + 1 entries because cells are
        // numbered from 1.
        cellPrices[0] = -1;
        for (int cell = 1; cell <= recordCount; cell++) {
            cellPrices[cell] = priceOf(cell);
        }
        updateShop(true);
    }

    private static boolean hasPurchasableItem() {
        for (int cell = 1; cell <= recordCount; cell++) {
            // A price of 0 counts as not purchasable.
            if (priceOf(cell) > 0) {
                return true;
            }
        }
        return false;
    }

    private static int priceAtCursor() {
        int cell = findRecordAt(boardCursorX, boardCursorY);
        return cellPrices[cell];
    }

    private static int priceOf(int cell) {
        if (cell == 0) {
            return -1;
        }
        // Cell n is available when bit n-1 of purchaseMask is set. An int shift uses only its
        // low five bits, so cell 33 reads bit 0 again.
        if ((purchaseMask & 1 << cell - 1) == 0) {
            return -1;
        }
        int type;
        // Price slots interleave. Types 21 to 26 use even slots 0 to 10 and types 1 to 6 the odd
        // slots 1 to 11. Then come type 8 at 12 to 15, type 9 at 16 to 19, type 17 at 20 to 22,
        // types 18 to 20 at 23 to 25, types 27 to 30 at 26 to 29 and type 31 at 30. These
        // conditions must match itemTextIndex, or a priced item gets no prompt text.
        if ((type = getRecordField(cell, 0)) >= 1 && type <= 6) {
            return prices[0 + (type - 1 << 1) + 1];
        }
        if (type >= 21 && type <= 26) {
            return prices[0 + (type - 21 << 1)];
        }
        if (type == 8 && (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) < 4) {
            return prices[12 + (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16])];
        }
        if (type == 9 && (challengeMode ? challengeBombLevel : isSecondProfile() ? (int) playerStats[161] : (int) playerStats[15]) < 4) {
            return prices[16 + (challengeMode ? challengeBombLevel : isSecondProfile() ? (int) playerStats[161] : (int) playerStats[15])];
        }
        if (type == 17 && (isSecondProfile() ? playerStats[160] : playerStats[14]) < 3) {
            return prices[20 + (isSecondProfile() ? playerStats[160] : playerStats[14])];
        }
        if (type >= 18 && type <= 20) {
            int upgrade;
            if (!hasUpgrade(upgrade = type - 18)) {
                return prices[upgrade + 23];
            }
        } else {
            if (type >= 27 && type <= 30 && !isFeatureEnabled(type)) {
                return prices[type + 26 - 27];
            }
            if (type == 31 && (challengeMode ? (challengeKindMask & 0x80000000) == 0 : (isSecondProfile() ? playerStats[180] : playerStats[151]) <= 0)) {
                return prices[30];
            }
        }
        return -1;
    }

    private static void hidePurchasePrompt() {
        purchasePromptShown = false;
    }

    private static boolean isBasicUpgradeSelected() {
        int cell;
        if (((cell = findRecordAt(boardCursorX, boardCursorY)) > 0 ? getRecordField(cell, 0) : 0) == 18
                && (challengeMode ? challengeChargerLevel : isSecondProfile() ? (int) playerStats[162] : (int) playerStats[16]) == 0) {
            return true;
        }
        return false;
    }

    private static boolean showPurchasePrompt() {
        int price = priceAtCursor();
        int textIndex = itemTextIndex();
        int cell;
        int type = (cell = findRecordAt(boardCursorX, boardCursorY)) > 0 ? getRecordField(cell, 0) : 0;
        // Returns false and shows nothing when the item has no text, even if it has a price.
        if (textIndex >= 0) {
            // Types 18 to 20 use their own template. Parameter 1 is the name, 2 the description
            // and 3 the price.
            String template = type >= 18 && type <= 20 ? texts[179] : texts[178];
            String withName = replaceParam(template, texts[textIndex], 1);
            String withDescription = replaceParam(withName, texts[textIndex + 1], 2);
            replaceParam(withDescription, formatScore(price), 3);
            purchasePromptShown = false;
            queueMessage(99, 7697781, 1, 2);
            return true;
        }
        return false;
    }

    /**
     * A type from 21 to 26 becomes 1 to 6 and counts in counters[0..5]. A type from 1 to 6 becomes
     * 11 to 16 and counts in counters[6..11], so counters needs twelve entries. Any other type is
     * rewritten unchanged. With keepCellInfo only the map tile changes, and the cell keeps
     * reporting its old type.
     */
    private static void upgradeCell(int cell, boolean keepCellInfo, byte[] counters) {
        if (cell > 0) {
            int type = getRecordField(cell, 0);
            int column = getRecordField(cell, 3);
            int row = getRecordField(cell, 2);
            // Cells with a negative column or row are skipped entirely, counters included.
            if (column >= 0 && row >= 0) {
                if (type >= 21 && type <= 26) {
                    if (counters != null) {
                        counters[0 + (type - 21)]++;
                    }
                    type -= 20;
                } else if (type >= 1 && type <= 6) {
                    if (counters != null) {
                        counters[6 + (type - 1)]++;
                    }
                    type += 10;
                }
                if (!keepCellInfo) {
                    setRecordField(cell, 0, type);
                }
                setCellType(column, row, type);
            }
        }
    }

    private static int upgradeFirstOfType(int type, boolean keepCellInfo) {
        for (int cell = 1; cell <= recordCount; cell++) {
            if (getRecordField(cell, 0) == type) {
                upgradeCell(cell, keepCellInfo, null);
                return cell;
            }
        }
        // 0 when no cell has the type, the same "no cell" value findRecordAt returns.
        return 0;
    }

    private static void stopMusic() {
        stopAllSounds();
        if (currentMusic > -1) {
            stopSound(currentMusic);
        }
        // Cleared so the next playMusic always starts playback, even for the same track.
        currentMusic = -1;
    }

    private static void playMusic(int music, int loops) {
        // sound disabled in the settings: only remember the request
        if (playerStats[2] == 0) {
            currentMusic = -1;
            requestedMusic = music;
            return;
        }
        // Asking for the track already playing does not restart it.
        if (currentMusic != music) {
            currentMusic = music;
            requestedMusic = music;
            musicLoops = loops;
            stopAllSounds();
            playSound(music, 200, musicLoops);
        }
    }

    private static void playSound(int sound) {
        playSound(sound, 1, 1);
    }

    private static int introImage(int page) {
        switch (page) {
            case 1:
                return 728;
            case 2:
                return 29;
            default:
                return -1;
        }
    }

    private static int introImageWidth(int page) {
        int image;
        if ((image = introImage(page)) < 0) {
            return -1;
        }
        return getFrameWidth(image);
    }

    // Scrolls the intro images from right to left, holding each one briefly at the centre.
    private static void updateIntro() {
        updateTimer();
        introTime += frameDelta;
        if (introPage == 0) {
            if (introTime < 25) {
                return;
            }
            // Page 0 is a blank lead-in of 25 time units before the first image.
            introPage++;
            introTime -= 25;
        }
        int image;
        if ((image = introImage(introPage)) < 0) {
            // Past the last image, the intro ends by simulating a key press on the instance.
            if (introTime >= 25) {
                instance.keyPressed(shortTable[17] - 50);
            }
            return;
        }
        int width = introImageWidth(introPage);
        // Scrolls one pixel per 2000/screenWidth units, so a pass across the screen takes about
        // 2000. At width 240 that is 8 units per pixel, rounded down by integer division.
        while (!introHold && introTime > 2000 / screenWidth) {
            if (--introX < -width) {
                introPage++;
                // The next image starts just off the right edge. Past the last page
                // introImageWidth returns -1, and -1 / 2 is 0, so that start is screenWidth.
                introX = screenWidth + introImageWidth(introPage) / 2;
                // Nothing is drawn on the frame a page changes.
                image = -1;
            }
            // introX moves one pixel at a time, so an image entering from the right meets the
            // centre exactly and gets the 750-unit hold.
            if (introX == screenWidth >> 1) {
                introHold = true;
            }
            introTime -= 2000 / screenWidth;
        }
        if (introHold && introTime > 750) {
            introHold = false;
            introTime -= 750;
        }
        if (image > 0) {
            drawFrame(image, introX, screenHeight >> 1, 3, 0);
        }
    }

    private static void resetTween() {
        tweenIndex = -1;
        tweenWaiting = true;
        tweenDone = false;
        tweenCount = 0;
        tweenTime = 0;
        tweenIdleTime = 0;
        // Every slot is -1, so an id of -1 marks the end of the queue and hasTween only needs to
        // check slot 0.
        fillArray(tweenSteps, -1);
    }

    // Each step takes three slots: id, easing kind, duration.
    private static void addTweenStep(int id, int easing, int duration) {
        // There is no bounds check. tweenSteps must keep at least one free triple after the last
        // step, because nextTweenStep reads the id past the last step to detect the end.
        int base = tweenCount * 3;
        tweenSteps[base] = id;
        tweenSteps[base + 1] = easing;
        tweenSteps[base + 2] = duration;
        tweenCount++;
    }

    private static boolean hasTween() {
        if (tweenSteps[0] > -1) {
            return true;
        }
        return false;
    }

    private static int tweenStepStart() {
        int start = 0;
        // Sum of the durations of the steps before the current one.
        for (int i = 0; i < tweenIndex * 3; i += 3) {
            start += tweenSteps[i + 2];
        }
        return start;
    }

    private static void nextTweenStep() {
        int base = ++tweenIndex * 3;
        if (tweenSteps[base] == -1) {
            // resetTween leaves tweenWaiting set. tweenDone is set afterwards so it survives the
            // reset.
            resetTween();
            tweenDone = true;
        } else if (tweenSteps[base + 1] == 0) {
            tweenWaiting = true;
        }
        tweenIdleTime = 0;
    }

    // Progress of the given step in fixed point, 16384 meaning complete; -1 if it is not queued.
    private static int tweenProgress(int id) {
        if (!hasTween()) {
            return -1;
        }
        int found = -1;
        for (int i = 0; i < tweenSteps.length; i += 3) {
            if (tweenSteps[i] == id) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            return -1;
        }
        // Time is measured from the start of the current step, whatever step id was asked for.
        int start = tweenStepStart();
        int duration = tweenSteps[found + 2];
        if (tweenSteps[found + 1] == 1) {
            // The linear result is not clamped. Before the step it is negative and past its end it
            // is above 16384, so callers clamp it.
            return 16384 * (tweenTime - start) / duration;
        }
        if (tweenSteps[found + 1] == 2) {
            int elapsed = tweenTime - start;
            if (elapsed < 0) {
                return 0;
            }
            if (elapsed > duration) {
                return 16384;
            }
            int slope = (0 - 65536) / duration;
            int bias = 131072;
            // Quadratic ease-out, elapsed * (2 - elapsed/duration) in 16.16 fixed point. With
            // duration 100 and elapsed 50 the slope is -655 and the inner term is 75, giving
            // 12288: three quarters done at half time.
            return (0 * (duration - (elapsed * (slope * elapsed + bias) >> 16)) + 16384 * (elapsed * (slope * elapsed + bias) >> 16)) / duration;
        }
        if (tweenSteps[found + 1] == 3) {
            int elapsed = tweenTime - start;
            // Ease-in that dips below zero for the first quarter of the step and is clamped there.
            // Duration 120 and elapsed 60 give 20, so 2730 out of 16384.
            int eased = (elapsed * 4 * elapsed / duration - elapsed) / 3;
            if (eased < 0) {
                return 0;
            }
            if (eased > duration) {
                return 16384;
            }
            return (0 * (duration - eased) + 16384 * eased) / duration;
        }
        return -1;
    }

    private static int currentTweenId() {
        if (tweenIndex < 0) {
            return -1;
        }
        int base = tweenIndex * 3;
        return tweenSteps[base];
    }

    private static int currentTweenEasing() {
        if (tweenIndex < 0) {
            return -1;
        }
        int base = tweenIndex * 3;
        return tweenSteps[base + 1];
    }

    private static boolean isTweenStopped() {
        if (!tweenWaiting && !tweenDone) {
            return false;
        }
        return true;
    }

    private static void openStory(int storyIndex) {
        if (storyLayout == null) {
            storyLayout = loadShortArray(0, 102, 228, null);
        }
        // Stories 0 and 2 load group 4 and count in playerStats[153]. Stories 1 and 3 load group 5
        // and count in playerStats[154]. Story 4 loads and counts nothing.
        if ((storyIndex != 0 && storyIndex != 4 && storyIndex != 2 ? 0 : 1) != 0 && storyIndex != 4) {
            loadFrames(4);
        } else if (storyIndex == 1 || storyIndex == 3) {
            loadFrames(5);
        }
        if (storyIndex != 0 && storyIndex != 2) {
            if (storyIndex == 1 || storyIndex == 3) {
                playerStats[154] = (byte) (playerStats[154] + 1);
            }
        } else {
            playerStats[153] = (byte) (playerStats[153] + 1);
        }
        storyShown = true;
    }

    private static void closeStory() {
        // Both groups are released, whichever one openStory loaded.
        clearFrames(4);
        clearFrames(5);
        if (storyShown) {
            storyShown = false;
        }
        storyLayout = null;
    }

    private static void updateOverlay() {
        if (hasTween()) {
            int base = tweenIndex * 3;
            int duration = tweenSteps[base + 2];
            if (isTweenStopped()) {
                // The clock advances a fixed 20 per call, not by frameDelta. While stopped, only
                // the idle time grows.
                tweenIdleTime += 20;
            } else {
                tweenTime += 20;
                if (duration + tweenStepStart() <= tweenTime) {
                    nextTweenStep();
                }
            }
        }
        int tweenId = currentTweenId();
        if (isSplashTweenMode()) {
            // Runs every frame while no popup is open (head equal to tail means the queue is
            // empty), so the dialog appears as soon as the previous popup closes.
            if (tweenId == 3 && (messageHead == messageTail || messages[messageHead].state <= 0)) {
                queueMessage(11, storyTextId, -1, -1);
            }
        } else {
            if (currentTweenEasing() == 0 && tweenId != 9 && (messageHead == messageTail || messages[messageHead].state <= 0)) {
                if (getStatusCode() != 5) {
                    // Target width is 90% of the frame image, capped at the screen width.
                    panelTargetWidth = min(getFrameWidth(733), screenWidth) * 9 / 10;
                } else {
                    int layout = getFrameBase();
                    // 362/1024 is about 0.354: a layout width of 512 gives a box 181 wide and a
                    // target of 162.
                    panelTargetWidth = (popupWidth = storyLayout[layout + 4] * 362 >> 10) * 9 / 10;
                }
                queueMessage(11, storyTextId + waveIndex, -1, -1);
                popupHeight = boxHeight + 7;
            }
        }
        if (tweenDone) {
            endSplash();
        }
    }

    private static void paintSplashOverlay() {
        int tweenId = currentTweenId();
        if (isSplashTweenMode() && tweenId > 0 && tweenId <= 4 && splashImage > -1) {
            int offset = 0;
            int step;
            if ((step = currentTweenId()) == 1) {
                // Step 1 slides the splash from the bottom edge, at offset -h/2, up to the centre.
                // Step 4 then lifts it by a full screen height, off the top.
                offset = (16384 - clamp(tweenProgress(1), 0, 16384)) * -(screenHeight >> 1) >> 14;
            } else if (step == 4) {
                int clamped = clamp(tweenProgress(4), 0, 16384);
                offset = screenHeight * clamped >> 14;
            }
            getFrameWidth(splashImage);
            drawFrame(splashImage, screenWidth >> 1, (screenHeight >> 1) - offset, 3, 0);
        }
        if (isSplashMode()) {
            drawOverlay();
            if (splashImage > -1) {
                int far = 99999999;
                if (splashLayout == 1) {
                    int y = min((screenHeight >> 1) + far / 2, screenHeight);
                    int x = getSplashX();
                    drawFrame(splashImage, x, y, 33, 0);
                } else if (splashLayout == 3) {
                    drawFrame(splashImage, screenWidth >> 1, screenHeight >> 1, 3, 0);
                } else {
                    int x = getSplashX();
                    drawFrame(splashImage, x, screenHeight >> 1, 3, 0);
                }
            }
        }
        if (currentTweenEasing() == 0 && messageHead != messageTail && messages[messageHead].state > 0) {
            // position is packed as x in the high and y in the low 16 bits
            int position = getPanelPos();
            int left = position >> 16;
            // Casting to short sign-extends y, and the arithmetic shift keeps the sign of x, so
            // negative positions survive.
            int top = (short) position;
            int style = getStatusCode();
            int baseLeft = left;
            int baseTop = top;
            int frameHeight;
            int frameWidth;
            if (style != 5) {
                frameHeight = frameHeightFor(boxHeight);
                frameWidth = getFrameWidth(733);
                panelTargetWidth = min(getFrameWidth(733), screenWidth) * 9 / 10;
                int maxHeight = getScaledValue();
                // Styles 1 and 3 grow upward: a panel taller than the limit moves up by the
                // excess.
                if ((style == 3 || style == 1) && boxHeight > maxHeight) {
                    top -= boxHeight - maxHeight;
                }
                getFrameWidth(733);
                // The frame is drawn only once the panel has reached its full target width.
                if (boxWidth == panelTargetWidth) {
                    int frameTop = top - getFrameHeight(733);
                    int frameStyle = getStatusCode();
                    int contentHeight = boxHeight;
                    int frameLeft = left;
                    int middle;
                    // Frame pieces are consecutive image ids: top, middle, bottom.
                    int upper = (middle = getStatusIcon()) - 1;
                    int lower = middle + 1;
                    graphics.setColor(16777215);
                    // Styles 1 and 2 have no inset; the others inset each side by 2 pixels.
                    int innerWidth = getFrameWidth(733) - ((frameStyle != 1 && frameStyle != 2 ? 2 : 0) << 1);
                    int middleCount = (frameHeightFor(contentHeight) - getFrameHeight(upper) - getFrameHeight(lower)) / getFrameHeight(middle);
                    drawFrame(733, frameLeft, frameTop, 20, 5);
                    int sideX = frameLeft + (frameStyle != 1 && frameStyle != 2 ? 2 : 0);
                    int sideY = frameTop + (getFrameHeight(733) + (frameStyle != 1 && frameStyle != 2 ? 0 : 0));
                    drawFrame(upper, sideX, sideY, 24, 4);
                    drawFrame(upper, sideX + innerWidth, sideY, 20, 0);
                    int pieceY = sideY + getFrameHeight(upper);
                    for (int i = 0; i < middleCount; i++) {
                        drawFrame(middle, sideX, pieceY, 24, 4);
                        drawFrame(middle, sideX + innerWidth, pieceY, 20, 0);
                        pieceY += getFrameHeight(middle);
                    }
                    drawFrame(lower, sideX, pieceY, 24, 4);
                    drawFrame(lower, sideX + innerWidth, pieceY, 20, 0);
                    int bottomX = sideX - (frameStyle != 1 && frameStyle != 2 ? 2 : 0);
                    int bottomY = pieceY + (getFrameHeight(lower) + (frameStyle != 1 && frameStyle != 2 ? 0 : -1));
                    int bottomStyle;
                    drawFrame(733, bottomX, bottomY, 20, (bottomStyle = getStatusCode()) == 1 ? getStatusLevel() : bottomStyle == 2 ? 5 : bottomStyle == 3 ? getStatusLevel() : 0);
                    int fillX = bottomX + (frameStyle != 1 && frameStyle != 2 ? 2 : 0);
                    int fillHeight = getFrameHeight(middle) * middleCount + getFrameHeight(upper) + getFrameHeight(lower);
                    graphics.fillRect(fillX, bottomY - fillHeight - (frameStyle != 1 && frameStyle != 2 ? 0 : 0) - (frameStyle != 1 && frameStyle != 2 ? 0 : -1), innerWidth,
                            fillHeight + (frameStyle != 1 && frameStyle != 2 ? 0 : 0) + (frameStyle != 1 && frameStyle != 2 ? 0 : -1));
                }
            } else {
                int width = popupWidth;
                int height = popupHeight;
                if (messageHead == messageTail || messages[messageHead].state <= 0) {
                    return;
                }
                Message popup = messages[messageHead];
                int scale = 16384;
                // State 1 grows the box from nothing over openDuration, and state 3 shrinks it over
                // closeDuration. A zero duration skips scaling.
                if (popup.state == 1 && popup.openDuration > 0) {
                    scale = (popup.stateTime << 14) / popup.openDuration;
                } else if (popup.state == 3 && popup.closeDuration > 0) {
                    scale = (popup.closeDuration - popup.stateTime << 14) / popup.closeDuration;
                }
                if (scale < 16384) {
                    int scaledWidth = width * scaleByLevel(scale, 0) >> 14;
                    int scaledHeight = height * scaleByLevel(scale, 1) >> 14;
                    // Shifting by half the lost size keeps the scaled box centred on its full-size
                    // place.
                    left += width - scaledWidth >> 1;
                    top += height - scaledHeight >> 1;
                    width = scaledWidth;
                    height = scaledHeight;
                }
                drawPanel(742, left, top, width, height, true, 11918570);
                panelTargetWidth = popupWidth * 9 / 10;
                frameWidth = popupWidth;
                frameHeight = popupHeight;
            }
            int offsetY = 0;
            int offsetX = 0;
            if (style != 5) {
                offsetX = frameWidth - boxWidth >> 1;
                offsetY = frameHeight - boxHeight >> 1;
            } else {
                // Style 5 only centres content smaller than the box. Other styles give negative
                // offsets for larger content.
                if (boxHeight < frameHeight) {
                    offsetY = (frameHeight - boxHeight) / 2;
                }
                if (boxWidth < frameWidth) {
                    offsetX = (frameWidth - boxWidth) / 2;
                }
            }
            if (messageHead != messageTail && messages[messageHead].state > 0) {
                if (messageHead == messageTail || messages[messageHead].state <= 0) {
                    return;
                }
                Message popup = messages[messageHead];
                // The style 5 box hides its content while opening or closing.
                if (style != 5 || popup.state != 1 && popup.state != 3) {
                    int textTop = baseTop + offsetY;
                    int textLeft = baseLeft + offsetX;
                    int textStyle = getStatusCode();
                    int maxHeight = getScaledValue();
                    if ((textStyle == 3 || textStyle == 1) && boxHeight > maxHeight) {
                        textTop -= boxHeight - maxHeight;
                    }
                    shiftOrigin(textLeft, textTop);
                    if (boxWidth == panelTargetWidth) {
                        // scrollPos carries 10 fraction bits while lineEndOffsets are whole, hence
                        // the shifts. The down arrow shows until the last page limit is reached.
                        paintText(boxFont, textOriginX, textOriginY, scrollPos >> 10);
                        drawScrollArrows(scrollPos > 0, scrollLineCount > 0 && scrollPos < lineEndOffsets[scrollLineCount - 1] << 10);
                    }
                }
            }
        }
    }

    // Height of the side frame built from top, repeated middle and bottom pieces.
    private static int frameHeightFor(int height) {
        int middle;
        int ends = getFrameHeight((middle = getStatusIcon()) - 1) + getFrameHeight(middle + 1);
        int rest;
        if ((rest = height - ends) < 0) {
            return ends;
        }
        // Always adds one piece beyond the whole pieces that fit, so the result exceeds height.
        // Ends of 10, a middle of 8 and a height of 34 give four pieces and 42. Heights below the
        // ends return just the ends.
        int pieces = rest / getFrameHeight(middle) + 1;
        return getFrameHeight(middle) * pieces + ends;
    }

    private static boolean isSplashTweenMode() {
        // Layout 4 in mode 3 is driven by the tween queue. isSplashMode covers every other mode-3
        // layout, so the two are never true together.
        if (currentState() == 3 && splashLayout == 4) {
            return true;
        }
        return false;
    }

    private static boolean isSplashMode() {
        if (currentState() == 3 && splashLayout != 4) {
            return true;
        }
        return false;
    }

  private static int offsetValue;
  private static byte[] byteBuffer;
  private static int index;
  private static int value;
  private static int step;
  private static int amount;
  private static int delta;
  private static int layer;
  private static int number;
  private static int quantity;
  private static int range;
  private static boolean enabled;
  private static int[] links;
  private static int total;
  private static int angle;
  private static int accumulator;
  private static int activeId;
  private static String text;
  private static int barFullWidth;
  private static int valueX;
  private static int valueY;
  private static int valueZ;
  private static int tally;
  private static int position;
  private static int duration;
  private static int progress;
  private static int remaining;
  private static int elapsed;
  private static int[] columns;
  private static int[] startValues;
  private static int[] endValues;
  private static int[] minValues;
  private static int[] maxValues;
  private static int[] stepValues;
  private static short[] shortData;
  private static int fadeInTime;
  private static int spawnInterval;
  private static int duckLevel;
  private static String subtitleText;
  private static boolean focusLocked;
  private static boolean guideVisible;
  private static byte[] colorBuffer;
  private static boolean awaitingAdvance;
  private static int stageResult;
  private static int waveIndex;
  private static int discount;
  private static int delayFeedback;
  private static int delayMix;
  private static boolean delayOn;
  private static int[] delayBuffer;
  private static int[] chorusBuffer;
  private static int scriptStep;
  private static int scriptTimer;
  private static int scriptTarget;
  private static int scriptSlot;
  private static int secondScriptSlot;
  private static int hintRecord;
  private static int rightAnswers;


  private static void advanceStage(){
    if (isTweenStopped()){
      awaitingAdvance = false;
      // The result is taken before the stage is reset and reloaded. waveIndex advances only when
      // another wave exists, so otherwise it stays on the last wave.
      stageResult = currentTweenId();
      closeMessage();
      resumeTween();
      if (hasNextWave()){
        waveIndex++;
      }
    }
  }

  // Tier of the current bonus as an index; tier 5 is skipped
  private static int getTierIndex(){
    int bonusTier = levelForValue(chosenLevel);

    if (bonusTier == 0){
      return -1;
    }
    if (bonusTier == 5){
      return -1;
    }
    // Tiers above 5 shift down by one so the indices stay contiguous: 4 stays 4, 6 becomes 5 and 7
    // becomes 6.
    if (bonusTier > 5){
      bonusTier--;
    }
    return bonusTier;
  }


  private static void resetSplash(){
    // -1 marks no selection, and getFrameBase then returns 0.
    splashLayout = -1;
    splashImage = -1;
    waveIndex = 0;
    storyTextId = -1;
  }


  private static void endSplash(){

    closeStory();

    // Both splashLayout checks must come before resetSplash, which sets it to -1.
    if (splashLayout == 1){

      chosenTier = 5;
      
      alignNode(
              tierNodes[chosenTier], 
              (screenWidth >> 1), 
              (screenHeight >> 1), 
              3);

      selectTier(chosenTier + 100);
      busyFlag = true;
    }

    if (splashLayout == 4){
      playerStats[181]++;
    }

    resetSplash();
    resetTween();

    popState();
    
    if (isValidNode(anchorNode)){

      // Walks the node's list once, starting at its first entry
      int nextChild = (nodes[nodeIndex(anchorNode)].childCount > 0 ? 
                   nodes[nodeIndex(anchorNode)].childIds[0] : 
                   -1);

      for (int childPos = 0; 
           childPos < nodes[nodeIndex(anchorNode)].childCount; ) {
        
        setNodeEnabled(nextChild, true);
        
        // The index is incremented before the modulo, so the last pass wraps to entry 0, which is
        // read but not updated again. A childCount of 0 skips the loop.
        childPos++;
        nextChild = nodes[nodeIndex(anchorNode)].childIds[childPos % nodes[nodeIndex(anchorNode)].childCount];
      }
    }

    clearKeyStates();
  }

  private static int getSplashX(){
    int centreX = screenWidth >> 1;
    int splashX = centreX;

    if (currentTweenId() == 0){
      
      // The clamp keeps the result within plus or minus neutral.
      int slideProgress = clamp(tweenProgress(0), 0, 16384);
      // Blends from -neutral to +neutral in 14-bit fixed point. With screenWidth 240, t 0 gives
      // -120, t 8192 gives 0 and t 16384 gives 120. Any other keyframe returns the neutral 120
      // unchanged.
      splashX = 
        (-centreX * (16384 - slideProgress) + 
         centreX * slideProgress) >> 14;
    }

    return splashX;
  }


  /**
   * Each wave takes six entries. splashLayout 0 to 3 picks a block at offset 0, 30, 66 or 90, so
   * wave 2 with splashLayout 1 gives 42. Any other value, including the -1 set by resetSplash,
   * returns 0 whatever the wave.
   */
  private static int getFrameBase(){

    int rowOffset = waveIndex * 6; // Frame base index

    if (splashLayout == 0){
      return rowOffset;
    }
    
    if (splashLayout == 1){
      return rowOffset + 30;
    }
    else if (splashLayout == 2){
      return rowOffset + 66;
    }
    else if (splashLayout == 3){
      return rowOffset + 90;
    }
    else {
      return 0;
    }
  }
  

  private static int getScaledValue(){
    
    // Scales by 362/1024, about 0.354, so an entry of 1000 gives 353.
    return (storyLayout[getFrameBase() + 5] * 362) >> 10;
  }

  private static int getPanelPos(){

    // The second value is two fifths of the height plus 17: screenHeight 320 gives (160 << 2) / 5
    // + 17 = 145.
    return packXY(
                     (screenWidth >> 1) - 90, 
                     (screenHeight >> 1 << 2) / 5 + 17);
  }

  private static int getStatusCode(){
    if (!isBonusMode()){
      return 4;
    }

    if (isBonusMode()){
      return 4;
    }

    else {
      return storyLayout[getFrameBase() + 3];
    }
  }

  private static int getStatusIcon(){
    int panelStyle = getStatusCode();

    if (panelStyle == 1 || panelStyle == 2){
      return 740;
    }
    else if (panelStyle == 4 || panelStyle == 3){
      return 735;
    }
    else { return -1; }
  }


  private static int getStatusLevel(){

    if (!isBonusMode()){
      return 4;
    }
        
    else if (isBonusMode()){
      int bonusTier = levelForValue(chosenLevel);
      
      if (bonusTier < 5){
        return 4;
      }
      else {
        return 0;
      }
    }
    else {
      return storyLayout[getFrameBase() + 2];
    }
  }


  private static void saveChallengeState(){
    try{
      if ((challengeMode == false)){
        return;
      }

      // The write order is the record layout. loadChallengeState reads these thirteen ints in the same
      // order, then the cell count and the cells. Any exception stops writing silently and leaves
      // a partial record.
      dataOutputStream.writeInt(phase);
      dataOutputStream.writeInt(phase2Builder);
      dataOutputStream.writeInt(startLevelReduction);
      dataOutputStream.writeInt(discount);
      dataOutputStream.writeInt(delayFeedback);
      dataOutputStream.writeInt(delayMix);
      dataOutputStream.writeInt(challengeKindMask);
      dataOutputStream.writeInt(challengeChargerLevel);
      dataOutputStream.writeInt(challengeBombLevel);
      dataOutputStream.writeInt(spawnInterval);
      dataOutputStream.writeInt(duckLevel);
      dataOutputStream.writeInt(linkMask);
      dataOutputStream.writeInt(fadeInTime);

      int gridCells = (gridWidth * gridHeight);

      dataOutputStream.writeInt(gridCells);
            
      for (int cellIndex = 0; cellIndex < gridCells; cellIndex++){
        dataOutputStream.writeInt(cellGrid[cellIndex]);
      }
    }catch (Exception err){}
  }

  private static void loadChallengeState(){
    try{
      if ((challengeMode == false)){
        return;
      }

      phase = dataInputStream.readInt();
      phase2Builder = dataInputStream.readInt();
      startLevelReduction = dataInputStream.readInt();
      discount = dataInputStream.readInt();
      delayFeedback = dataInputStream.readInt();
      delayMix = dataInputStream.readInt();
      challengeKindMask = dataInputStream.readInt();
      challengeChargerLevel = dataInputStream.readInt();
      challengeBombLevel = dataInputStream.readInt();
      spawnInterval = dataInputStream.readInt();
      duckLevel = dataInputStream.readInt();
      linkMask = dataInputStream.readInt();
      fadeInTime = dataInputStream.readInt();

      int storedCells = dataInputStream.readInt();

      // Reads at most cellGrid.length values even if the stored count is larger; any extra values
      // stay unread in the stream. challengeMode must have the value it had at save time, or
      // nothing is read at all.
      for (int cellIndex = 0; (cellIndex < storedCells && cellIndex < cellGrid.length); cellIndex++){
        cellGrid[cellIndex] = dataInputStream.readInt();
      }
    }catch (Exception err){}
  }

  private static void clearBuffers(){
    delayBuffer = null;
    eventTable = null;
    chorusBuffer = null;
  }

  // The top byte selects the command, the lower bits carry its argument
  private static void applyCommand(int param){

    switch ((param & 0xFF000000) | 0){
    case 0x01000000: {
      
      int builtCount = 0;
      int inputMask = 1024;
      
      // Types 1 to 6 use bits 0 to 17. For example, param 0x01000010 asks for two records of type
      // 2, because bits 3 to 5 hold 2, and none of any other type.
      for (int recordType = 1; (recordType | 0) <= 6; recordType++) {
        // Three bits per type hold the wanted number of records
        int wantedCount = (param >> ((recordType - 1 | 0) * 3)) & 7;
        
        // Exits once the records of this type among slots 1 to recordCount number at least wantedCount, or
        // when no free slot of the type is left. Each pass recounts them from scratch.
        while (true) {

          int foundCount = 0;
          
          for (int recordNo = 1; (recordNo | 0) <= recordCount; recordNo++) {
                    
            if (getRecordField(recordNo, 0) == recordType){
              foundCount = (foundCount | 0) + 1;
            }
          }

          if (!((foundCount | 0) < (wantedCount | 0))){
            break;
          }

          int builtRecord;
                
          if ((builtRecord = upgradeFirstOfType((recordType | 0) + 21 - 1, false)
               ) > 0){
              
            spawnUnitEffect(builtRecord, -1, 2500);
            builtCount++;
          }
          else {
            // No free slot of this type is left: the count can rise no further.
            break;
          }
        }

        // Type 5 adds its chorusBuffer mask only once bit 5 is set, which command 0x05 does. This
        // reads chorusBuffer, so this case must not run after clearBuffers until the buffer is set
        // again.
        if ((wantedCount | 0) > 0 && 
            ((recordType | 0) != 5 || (challengeKindMask & (1 << 5)) != 0)){
              
          inputMask = (inputMask | 0) | 
            chorusBuffer[recordType - 1];
        }
      }


      setInputMask(inputMask | 0);

      // The follow-up actions run only if at least one record was placed. A command that is
      // already satisfied changes only the input mask.
      if (builtCount > 0){
        removeEntities(37);

        queueMessage(8, 160, -1, -1);
        addEntity(1, 37, -1, 1200);

        delayOn = true;
      
        markReachable(false);
      }
    
      break;
    }

    case 0x02000000: {
      // For example, 0x02050123 gives spawnInterval 5000 from byte 0x05 and duckLevel 291 from the
      // low 12 bits. Bits 12 to 15 are ignored.
      spawnInterval = ((param >> 16) & 255) * 1000;
      duckLevel = param & 4095;

      break;
    }

    case 0x03000000: {
      // Turns a percentage into 14-bit fixed point: 50 gives 8192 and 100 gives 16384. The product
      // stays below 2^31 for any 16-bit input.
      startLevelReduction = 16384 * (param & 65535) / 100;          
      break;
    }

    case 0x04000000: {
      discount = param & 65535;

      break;
    }

    case 0x05000000: {
      challengeKindMask = (challengeKindMask | (1 << 5)
                  ); // Bit 5
      break;
    }
    
    case 0x06000000: {

      challengeKindMask = (challengeKindMask | (1 << 27));
      delayOn = true;

      spawnUnitEffect(findFamilyRecord(27), -1, 2500);

      break;
    }

    case 0x07000000: {
      challengeKindMask = (challengeKindMask | (1 << 28));
      delayOn = true;

      spawnUnitEffect(findFamilyRecord(28), -1, 2500);

      break;
    }

    case 0x08000000: {
      // Bit 31 is the sign bit, so challengeKindMask turns negative. Test it with a mask, never by
      // comparing against zero.
      challengeKindMask = (challengeKindMask | (1 << 31));
      delayOn = true;

      spawnUnitEffect(findFamilyRecord(31), -1, 2500);
      break;
    }

    case 0x0D000000: {
      int requestedBombs = param & 65535;

      // Adds only the difference from the previous challengeBombLevel, so resending the same value leaves
      // bombCount unchanged. For example, 3 then 5 adds 2.
      bombCount = bombCount + (requestedBombs - challengeBombLevel);
      challengeBombLevel = requestedBombs;
      delayOn = true;

      spawnUnitEffect(findFamilyRecord(9), -1, 2500);

      break;
    }

    case 0x09000000: {
      if (createUnit(2, 8, 0) > 0){
        delayOn = true;
      }

      break;
    }

    case 0x0A000000: {
      if (createUnit(3, 2, 0) > 0){
        delayOn = true;
      }

      break;
    }

    case 0x0B000000: {
      
      if (createUnit(4, 4, 0) > 0){
        delayOn = true;
      }

      break;
    }

    case 0x0C000000: {
      challengeChargerLevel = param & 65535;
      delayOn = true;

      spawnUnitEffect(findFamilyRecord(8), -1, 2500);

      break;
    }

    } // End switch


  }

  private static String buildHighScoreTable(){

    StringBuffer tableText = new StringBuffer();
    
    // Each of the ten rows starts again from template texts[46]. highScores needs at least 20
    // entries: 0 to 9 are formatted for placeholder 3, and 10 to 19 are printed raw for
    // placeholder 1.
    for (int scoreRow = 0; (scoreRow | 0) < 10; scoreRow++) {
      String rowText = texts[46];
      rowText = replaceParam(rowText, highScores[scoreRow+10] + "", 1);
      rowText = replaceParam(rowText, scoreNames[scoreRow], 2);
      rowText = replaceParam(rowText, formatScore(highScores[scoreRow]), 3);
      tableText.append(rowText);
    }
    

    return tableText.toString();
  }

  
  private static void showScoreTable(){
    queueMessage(5, 7697777, 1, -1);    
  }
    
  // Returns a packed size: first value in the high 16 bits, second in the low 16 bits
  private static int getIconSize(int p0, int iconCode){

    // For every messageType, an iconCode that its own cases do not return falls through to the shared
    // range and switch below.
    if (messageType == 1){
      switch (iconCode){
      default: break;
      case 1: { return 0x1001C; }
      case 3:
      case 4:
      case 6: {
        // Both halves come from textBoxParams. Entry 6 must lie in 0 to 65535, or it spills into
        // the high half.
        return (textBoxParams[5] << 16) | 
          textBoxParams[6]; }
      case 5: {
        return getBarIconSize(); }
      case 8: { return 0x170015; }
      case 10: { return 0x170015; }
      case 18: { return 0x10001; }
      case 19:
        if (challengeMode) { return 0x10001; }
        else { return (0x8D0000 | 42); }
      case 9: {
        int countWidth = measureText(3, countValue + "");
        return countWidth << 16 | getFontHeight(3); }
      case 11: {
        int extraWidth = measureText(3, extraValue + "");
        return extraWidth << 16 | getFontHeight(3); }
      }
    }
    else if (messageType == 2){
      switch (iconCode){
      default: break;
      case 1:
      case 2:
        return 0x10000 | textBoxParams[6];

      }
    }
    else if (messageType == 3){
      if (iconCode >= 1 && iconCode <= 21){
        int iconFrame = 
          getAchievementIcon(iconCode - 1);

        int frameW = getFrameWidth(iconFrame);
        int frameH = getFrameHeight(iconFrame);
        return (frameW << 16) | frameH;
      }
    }

    if (iconCode >= 31 && iconCode <= 42){
      int frameId;

      if ((inGame == false && active) ||
          (active == false)){

        // iconCode 31 to 42 maps to ids 1581 to 1592. That id's size is returned unless active and
        // inGame are both true, in which case the result is 0x10001.
        frameId = (-31 + iconCode + 1581);
        int frameW = getFrameWidth(frameId);
        int frameH = getFrameHeight(frameId);
        return (frameW << 16) | frameH;
      }
      else { return 0x10001; }
    }

    switch (iconCode){
    default: { return 0; }
    case 20: {
      int frameId = getScriptImage();
      if (frameId > -1){
        int frameW = getFrameWidth(frameId);
        int frameH = getFrameHeight(frameId);
        if (frameId == 887){
          frameH += 17;
        }
        return (frameW << 16) | frameH;
      }
      else { return 0; }
    }
    
    case 43: { return 0x240024; }

    case 44: { return 0x11000D; }
    case 45: { return 0x130011; }
    case 46: { return 0x100000 | 16; }
    case 47: { return 0x430014; }

    case 105:
    case 103: { return 0x2D0036; }
    case 108:
    case 107: { return 0x1C002B; }
    case 109: { return 0x250038; }
    case 120: { return 0x230041; }
    case 99: { return getBarIconSize(); }
    }
  }

  /**
   * Maps 3 to 4, 2 to 5 and 4 to 6. Every other value, including 1, maps to 3.
   */
  private static int fontStyleForCode(int fontCode){
    if (fontCode == 3){ return 4; }
    if (fontCode == 2){ return 5; }
    if (fontCode == 4){ return 6; }
    else { return 3; }
  }

  private static int getBarIconSize(){
    // The high half is 1. The low half is 0 in state 16 and 16 otherwise.
    return 65536 | (4 * (currentState() == 16? 0 : 4));
  }

  // Draws the bar as a row of glyphs 25px apart, clipped to the bar area
  private static void drawHealthBar(int y){

    int barIconHeight = 4 * (currentState() == 16? 0 : 4);
    int barGap = 2;

    // The bar spans its full width in state 16 and 80% of it otherwise.
    int widthPercent = currentState() == 16? 100 : 80;
    int glyphY = y + (barIconHeight / 2) - barGap;
    int barSpan = (barFullWidth * widthPercent) / 100;

    int remainingWidth = barSpan;
    int glyphX = (screenWidth >> 1) - (barSpan / 2);

    // The clip values are copied first and passed back to setClipRect after the glyphs.
    int oldClipX = clipX;
    int oldClipY = clipY;
    int oldClipWidth = clipWidth;
    int oldClipHeight = clipHeight;

    setClipRect(
             glyphX, max(glyphY, oldClipY), 
             barSpan, 
             min(getBarIconSize(), oldClipHeight + oldClipY - glyphY));

    // One glyph is drawn for each 25px started, so the last one may overrun: a 160px bar draws 7
    // glyphs covering 175px.
    for (; remainingWidth > 0; remainingWidth -= 25){

      drawFrame(5, glyphX, glyphY, 20, 0);
      glyphX += 25;
    }     


    setClipRect(
             oldClipX, oldClipY, 
             oldClipWidth, 
             oldClipHeight);
    
  }


  private static void drawPageBox(int x, int y, int w, int h, int pageKind){

    // Only the six values 0x12001 to 0x12006 are drawn, and only when x lies within one screen
    // width on either side.
    if (pageKind >= 0x12001 && pageKind < 0x12007 && 
        x > -screenWidth && x < screenWidth){
      int boxRadius = 7;
      // The side margin is the larger of half the width beyond 240 and a sixteenth of the width,
      // for example 15 at width 240. The radius of 7 widens the box by 7 on each side.
      int outerLeft = x + 
        max(
            (screenWidth - 240) >> 1, 
            screenWidth >> 4) - boxRadius;

      int outerTop = y + ((screenHeight >> 4) + 14) - boxRadius;
      int outerWidth = w - (max(
                           (screenWidth - 240) >> 1, 
                           screenWidth >> 4) << 1) + (boxRadius << 1);
    
      // The bottom term reduces to 31 + screenHeight/32. At height 320 the top margin is 34 and
      // the bottom 41, so the box is h - 61 high.
      int outerHeight = h - ((screenHeight >> 4) + 14) - 
        (screenHeight - (screenHeight - 31 - 
                         (screenHeight >> 5))) + (boxRadius << 1);

      drawIconByType(outerLeft, outerTop, 
                     outerWidth, outerHeight, 
                     2);
    
    }
  }


  private static void drawPageIndicator(int group){

    if (group == dialogId){
            
      // Button labels sit at every other entry, starting from 57.
      String label = texts[57 + pageOffset * 2];
      int titleStyle = 6;

      if (screenWidth < 275){
        titleStyle = 4;
      }

      measureText(titleStyle, label);
      getFontHeight(titleStyle);
      
      int y = screenHeight >> 5;
      
      drawStyledText(
                        titleStyle, label, screenWidth >> 1, 
                        
                        y, 
                        Graphics.HCENTER | Graphics.TOP);
      
      // + binds before >>, so this is the midpoint of screenHeight and screenHeight - 31 -
      // screenHeight/32, which is 299 at height 320.
      y = 
        (
         screenHeight + 
         (screenHeight - 31 - (screenHeight >> 5)) >> 1);

      int activeDot = pageOffset;
      int dotCount = 6;

      // Six dots are drawn 11px apart, starting 29px left of centre. The dot at pageOffset uses
      // glyph 0.
      int x = (screenWidth >> 1) - 29;
      for (int dotIndex = 0; dotIndex < dotCount; dotIndex++){

        drawFrame((dotIndex == activeDot? 0 : 1), x, y, 20, 0);
        x += 11;
      }
      
      
    }

  }


  /**
   * One script tick. Outside state 7 it decides whether scriptTarget moves past scriptStep. Once
   * it does, the step advances by one and that step's prompt and side effects run. In state 7 it
   * only waits for the condition that pops the state.
   */
  private static void updateScript(){
    scriptTimer += 25;

    if ((currentState() != 7)){

      if ((scriptStep == 9 || scriptStep == 10) && !isUnitMoving(scriptSlot)){
        removeEntities(42);
      }

      if ((scriptStep == 32)){
        dayLength = dayElapsed;
      }

      focusLocked = false;

      if (
          (scriptStep < 2 && !isUnitMoving(currentPlayer)) || (
            scriptStep == 2 && 
            getSlot(scriptSlot, 2) >= 0) || (
            scriptStep == 11 && 
            getSlot(currentPlayer, 13) > 0
            ) || (
            scriptStep == 13 && 
            getSlot(currentPlayer, 13) == 0
            ) || (
            scriptStep == 15 && 
            currentState() == 8 && 
            stateTimeAtLeast(600)
            ) || (
            scriptStep == 21 && 
            !isInGame() && 
            getSlot(currentPlayer, 13) == 0 && 
            rightAnswers >= 2
            ) || (
            scriptStep == 24 && 
            getSlot(currentPlayer, 13) > 0
            ) || (
            scriptStep == 25 && 
            getSlot(currentPlayer, 13) == 0
            ) || (
            scriptStep == 26 && 
            !isUnitMoving(secondScriptSlot)
            ) || (
            (scriptStep > 30 && scriptStep < 34) && 
            getSlot(currentPlayer, 13) == 0
            )
          ){

        // scriptTarget moves one ahead, so the step advances further down in this same call.
        scriptTarget++;

        if ((scriptStep == 26)){
          setFocusFromRecord(
                           hintRecord = getSlot(scriptSlot, 9), 
                           true);
        }
      }
      else if (scriptStep == 3){
        scriptTarget += 3; scriptStep += 2;
      }
      else if (scriptStep == 6 && !isUnitMoving(scriptSlot)){
        scriptStep = 99; scriptTarget = 100;
      }
      else if (scriptStep == 14){
        scriptStep = 101; scriptTarget = 102;
      }
      else if (scriptStep == 100 || 
               scriptStep == 102 || 
               scriptStep == 302 || 
               scriptStep == 304){
        scriptTarget += 1;
      }
      else if (scriptStep == 101){
        if ((isUnitMoving(scriptSlot))){
          if ((messageHead == messageTail) || 
              messages[messageHead].state >= 3){
            }
          else {
             closeMessage();
          }
        }
        else {
          int unitRecord = getSlot(scriptSlot, 9);

          if (getRecordField(unitRecord, 0) == 2){
            scriptStep = 11; scriptTarget = 12;

            setFocusFromRecord(
                             hintRecord = unitRecord, 
                             true);
          }
        }
      }
      else if (scriptStep == 103){

        if (isUnitMoving(scriptSlot)){
          closeMessage();
        }
        else {
          int unitRecord = getSlot(scriptSlot, 9);

          if (getRecordField(unitRecord, 0) == 3){
            scriptStep = 14; scriptTarget = 15;

            setFocusFromRecord(
                             hintRecord = unitRecord, 
                             true);
          }
        }
      }
      else if (scriptStep == 21){
        if ((isInGame() == false)){

          if (rightAnswers == 1){
            scriptStep = 199; scriptTarget = 200;
          }

        }
      }
      else if (scriptStep == 200 && !isUnitMoving(secondScriptSlot)){
        scriptStep = 200; scriptTarget = 201;
      }
      else if (scriptStep == 201){
        scriptStep = 301; scriptTarget = 302;
      }
      else if (scriptStep == 303){

        if (isUnitMoving(secondScriptSlot)){
          closeMessage();
        }
        else {
          int unitRecord = getSlot(secondScriptSlot, 9);

          if (getRecordField(unitRecord, 0) == 3){
            scriptStep = 14; scriptTarget = 15;

            setFocusFromRecord(
                             hintRecord = unitRecord, 
                             true);
          }
        }
      }
      else if (scriptStep == 22){
        scriptStep = 303; scriptTarget = 304;
      }
      else if (scriptStep == 305){

        if (isUnitMoving(secondScriptSlot)){
          closeMessage();
        }
        else {
          int unitRecord = getSlot(secondScriptSlot, 9);

          if (getRecordField(unitRecord, 0) == 4){
            scriptStep = 23; scriptTarget = 24;

            setFocusFromRecord(
                             hintRecord = unitRecord, 
                             true);
          }
        }
      }
 
      else if (scriptStep == 27){
        if (getSlot(currentPlayer, 13) > 0){

          scriptStep += 3; scriptTarget += 4;
        }
      }

      if ((scriptTarget > scriptStep)){
        scriptTimer = 0;

        // The side sequences entered at 100 to 103 and 302 to 305 take prompt labels from 289
        // upward. For example, stepping into 100 shows label 289, and stepping into 302 shows
        // label 291.
        if ((scriptStep >= 99 && scriptStep < 103)){
          scriptStep++;
          pushState(7);

          queueMessage(10, 
                        289 + scriptStep - 100, 
                        -1, -1);
            
          guideVisible = false;
        }
        else if (scriptStep >= 301 && scriptStep < 305){
          scriptStep++;
          pushState(7);

          queueMessage(10, 
                        289 + scriptStep - 300, 
                        -1, -1);

          guideVisible = false;
        }
        else if ((scriptStep >= 199 && scriptStep < 202)){
          scriptStep++;
          pushState(7);

          // Steps 200 to 202 take labels from 286 upward. Only step 201 uses type 99, command 0.
          int msgType = 10;
          int leftCmd = -1;

          if ((scriptStep == 201)){
            msgType = 99;
            leftCmd = 0;
          }
            
          queueMessage(msgType, 
                        286 + scriptStep - 200, 
                        leftCmd, -1);
        }
        else {

          // Main steps read label 246 + new step - 1. An empty or missing label still advances the
          // step, but pushes no state and queues no prompt.
          String stepLabel = texts[
                               246 + (scriptStep + 1) - 1];

          scriptStep++;
            
          if ((stepLabel == null || 
               stepLabel.length() <= 0)){
          }
          else {
            pushState(7);

            int msgType = 10;
            int leftCmd = -1;

            if (scriptStep <= 2 || 
                scriptStep == 6 || 
                scriptStep == 14 || 
                scriptStep == 22 || 
                scriptStep >= 30 || 
                scriptStep == 201 || 
                scriptStep == 16){
              msgType = 99;
              leftCmd = 0;
            }
              
            queueMessage(msgType, 
                          246 + scriptStep - 1, 
                          leftCmd, -1);
          }
        }

        if ((scriptStep == 3)){
          int markerId; 
          setEntityPos(markerId = addEntity(4, 42, -1, 1000), -18, -49);

          // entityData holds ten ints per entity, and field 7 of this one stores scriptSlot.
          entityData[markerId * 10 + 7] = scriptSlot;
        }

        else if ((scriptStep == 6)){
          guideVisible = true;
          completedFlag = false;
        }


        else if ((scriptStep == 7)){
          focusLocked = true;
          setFocusFromRecord(hintRecord = findIdleRecord(2), false);
          spawnAtAnchor(41, hintRecord, 0, 0);
        }
        else if (scriptStep == 8){
          setFocusFromRecord(getSlot(scriptSlot, 9), false);
        }
        else if (scriptStep == 10){
          guideVisible = true;
        }
        else if (scriptStep == 11){
          // Nothing happens at this step
        }
        else if (scriptStep == 12){
          guideVisible = false;
          completedFlag = false;
          setBarPercent(10);
        }
        else if (scriptStep == 13){
          guideVisible = true;
          removeEntities(41);
        }
        else if (scriptStep == 14){
          computeHint(3);
        }
        else if (scriptStep == 15){
          guideVisible = false;
          removeEntities(41);
          setBarPercent(20);
          endFlag = true;
        }
        else if (scriptStep == 16){
          removeEntities(41);
        }
        else if (scriptStep == 22){
          computeHint(4);
        }
        else if (scriptStep == 24){
          removeEntities(41);
          setBarPercent(30);
        }
        else if (scriptStep == 25){
          removeEntities(41);
        }
        else if (scriptStep == 27){
          computeHint(7);
          removeEntities(42);
          setBarPercent(40);
        }

        else if (scriptStep == 28){
          
          removeEntities(42);
        }
        else if (scriptStep == 29){
          removeEntities(41);
        }
        else if (scriptStep == 31){
          removeEntities(41);
        }
        else if (scriptStep == 33 || scriptStep == 32){
          removeEntities(41);
        }

        else if (scriptStep == 200){
          removeEntities(42);
          removeEntities(41);

          int markerId; 
          setEntityPos(markerId = addEntity(4, 42, -1, 1000), -18, -49);

          entityData[markerId * 10 + 7] = secondScriptSlot;
        }
        else if (scriptStep >= 30 && scriptStep <= 34){
          removeEntities(41);
        }

        
      }
    }
    else {
      if (scriptStep == 3 && !isUnitMoving(scriptSlot)){
        popState();
      }
      else if (scriptStep == 100 || 
               scriptStep == 102 || 
               scriptStep == 302 || 
               scriptStep == 304){
        scriptStep++;
      }
      else if (scriptStep == 101 || 
               scriptStep == 103){
        if ((hasEntityOfType(scriptSlot) == false && 
             !isUnitMoving(scriptSlot))){
          popState();
        }
      }
      else if (scriptStep == 200){
        popState();
      }
      else if (scriptStep == 303 || scriptStep == 305){
        if ((hasEntityOfType(secondScriptSlot) == false && 
             !isUnitMoving(secondScriptSlot))){
          popState();
        }
      }
      else if (scriptStep == 28 || scriptStep == 29){
        popState();
      }
    }

    

    // dayElapsed grows by 25 per tick after step 31. Step 32 copies it into dayLength beforehand.
    if (scriptStep > 31){
      dayElapsed += 25;
    }
  }


  /**
   * Returns true only when it jumps to step 20. Steps 20 and 21 pop a state-8 layer and resume
   * instead. Other steps go to step 18 unless they are already there with an action pending.
   */
  private static boolean checkPanelAnswer(){
    if (getCurrentTier() > 0 &&
        scriptStep != 20 &&
        scriptStep != 21){
      jumpToStep(20);
      return true;
    }
    else if (scriptStep == 20 || scriptStep == 21){

      if (currentState() == 8){
        popState();
      }

      closeMessage();
    }
    else {
      if ((scriptStep != 18 || !actionPending)){
        jumpToStep(18);
      }    
    }

    return false;
  }

  
  private static boolean isPauseState(){
    if (scriptStep == 15){ return true; }
    else { return false; }
  }

  private static boolean isIdleState(){
    if (scriptStep == 20){ return true; }
    else { 
      return false; 
    } 
    
  }


  // Jumps the script to the given step
  private static void jumpToStep(int target){
    scriptTarget = target;
    // scriptStep is left one below target, the same gap updateScript uses to step forward.
    scriptStep = target - 1;


    if (target == 21){
      
      popState();

      closeMessage();
    }
    else if ((target == 17 || 
              target == 21 || 
              target == 16)){
      if (currentState() == 7){
        popState();
      }

      closeMessage();
    }
    else {
      // Queues label 246 + target - 1, the same index updateScript uses when it enters target.
      queueMessage(10, 246 + scriptStep, -1, -1);

      if ((target == 18 || target == 19)){
        stateMillis = 0;
      }
    }

    if ((target == 20 && 
         currentState() == 7)){
      popState();
    }
  }

    private static int frameCounter3;
    private static int animStep;
    private static int activeIndex2;
    private static int levelImageIndex;
    private static int repaintCount;
    private static short[] keyMap;
    private static int selectionMode;
    private static boolean altOn;
    private static boolean[] achieved;
    private static boolean[] newlyAchieved;
    private static int[] achievementIcons;
    private int blockSize;
    private byte formatVersion = 2;
    private int bufHead;
    private int bufTail;
    private long hashOffset;
    private int bufCount;
    private int bufLimit;
    private int bufMark;
    private int bufSize;
    private int bufFlags;
    private long hashBitCount;
    private int bufIndex;
    private byte[] blockBuffer;
    private int[] bufValues;
    private static long hashBase;
    private static int expectedHash8 = 499827901;
    private static int expectedHash16 = -1244731376;
    private static long expectedHash17 = 1352092576L;

    private static void setBarPercent(int percent) {
        // Integer division truncates. For example, dayLength 120 at 25 gives 30.
        dayElapsed = dayLength * percent / 100;
    }

    private static void advanceScreen() {
        if (scriptStep == 2) {
            selectionMode = 2;
            scriptSlot = createRandomUnit();
            setFocusFromRecord(getSlot(scriptSlot, 9), false);
            clearLinks(scriptSlot);
            addUnitLink(scriptSlot, 2);
            addUnitLink(scriptSlot, 4);
            addUnitLink(scriptSlot, 10);
            addUnitLink(scriptSlot, 11);
            return;
        }
        if (scriptStep == 16 || scriptStep == 19) {
            jumpToStep(17);
            return;
        }
        if (scriptStep == 20) {
            jumpToStep(21);
            if (rightAnswers == 0) {
                secondScriptSlot = createRandomUnit();
                setFocusFromRecord(getSlot(secondScriptSlot, 9), false);
                clearLinks(secondScriptSlot);
                addUnitLink(secondScriptSlot, 4);
                addUnitLink(secondScriptSlot, 6);
                addUnitLink(secondScriptSlot, 10);
                addUnitLink(secondScriptSlot, 11);
            }
            rightAnswers++;
            return;
        }
        if (scriptStep == 30) {
            scriptTarget = 34;
            return;
        }
        if (scriptStep == 34) {
            startGame();
        }
    }

    private static void checkScriptStep() {
        if (scriptStep == 20) {
            endRound();
            scriptStep += 1;
            // The unit is created only on the first entry, while rightAnswers is still 0.
            if (rightAnswers == 0) {
                secondScriptSlot = createRandomUnit();
                setFocusFromRecord(getSlot(secondScriptSlot, 9), false);
                clearLinks(secondScriptSlot);
                addUnitLink(secondScriptSlot, 4);
                addUnitLink(secondScriptSlot, 6);
                addUnitLink(secondScriptSlot, 10);
                addUnitLink(secondScriptSlot, 11);
            }
            rightAnswers++;
            // Pops every menu state left on the stack after the round ends.
            while (isInGame()) {
                popState();
            }

            return;
        }

        int cell = findRecordAt(boardCursorX, boardCursorY);
        if (scriptStep == 12) {
            // A unit id is only matched when it is positive, meaning it has been created.
            if (scriptSlot > 0 && cell == getSlot(scriptSlot, 9)) {
                stateMillis = stateStartClock;
                popState();
                scriptTarget += 1;
                completedFlag = false;
                closeMessage();
                // Packs the cell index into the high 16 bits and 16 into the low 16 bits.
                addUnitLink(currentPlayer, cell << 16 | 16);
            }
        }

        if (scriptStep == 15) {
            if (scriptSlot > 0 && cell == getSlot(scriptSlot, 9) || secondScriptSlot > 0 && cell == getSlot(secondScriptSlot, 9)) {
                if (currentState() == 7) {
                    stateMillis = stateStartClock;
                    popState();
                    completedFlag = false;
                    closeMessage();
                    clearLinks(currentPlayer);
                    addUnitLink(currentPlayer, cell << 16 | 16);
                }
            }
        }

        if (scriptStep == 24) {
            if (secondScriptSlot > 0 && cell == getSlot(secondScriptSlot, 9)) {
                stateMillis = stateStartClock;
                popState();
                completedFlag = false;
                closeMessage();
                clearLinks(currentPlayer);
                addUnitLink(currentPlayer, cell << 16 | 16);
            }
        }

        if (scriptStep == 27) {
            if (secondScriptSlot > 0 && cell == getSlot(secondScriptSlot, 9)) {
                stateMillis = stateStartClock;
                popState();
                completedFlag = false;
                closeMessage();
                clearLinks(currentPlayer);
                addUnitLink(currentPlayer, cell << 16 | 16);
            }

        }

        if (isInGame() && !endFlag) {
            checkPanelAnswer();
        }

    }

    private static void startGame() {
        playerStats[26] = 1;
        demoMode = false;
        // A pending bonus is used up by switching to alt mode, and the view reset is skipped.
        if (bonusActive) {
            bonusActive = false;
            altOn = true;
        } else {
            stateDepth = 0;
            stateMillis = 0;
            // The stack starts with a single 0 entry, which leaves stateDepth at 1.
            stateStack[stateDepth++] = 0;
            bufferCount = 0;
            loadLevelImages();
            setStateStackActive(true);
        }

    }

    private static int getScriptImage() {
        if (scriptStep == 6) {
            return 1325;
        } else {
            // Steps 14 and 201 share one image, and -1 means no image.
            if (scriptStep != 14 && scriptStep != 201) {
                if (scriptStep == 22) {
                    return 1329;
                } else if (scriptStep == 31) {
                    return 887;
                } else if (scriptStep == 33) {
                    return 886;
                } else {
                    return scriptStep == 34 ? 888 : -1;
                }
            } else {
                return 1327;
            }
        }
    }

    private static void setFocusFromRecord(int targetRecord, boolean sync) {
        // A slot of 0 or less leaves the cursor where it is.
        if (targetRecord > 0) {

            boardCursorX = getRecordField(targetRecord, 3);
            boardCursorY = getRecordField(targetRecord, 2);

            if (sync) {
                resetCamera();
            }
        }

    }

    private static void computeHint(int recordType) {
        int unitRecord = getSlot(scriptSlot, 9);
        int unitCol = getRecordField(unitRecord, 3);
        int unitRow = getRecordField(unitRecord, 2);
        hintRecord = findNearestIdle(recordType, unitCol, unitRow);
        int anchorType = 41;
        spawnAtAnchor(anchorType, hintRecord, 0, 0);
    }

    private static boolean isPlayingScreen() {
        if (demoMode) {
            return scriptStep == 19 || scriptStep == 20 || scriptStep == 18;
        }

        return false;
    }

    private static void drawItem(int node, int drawPass, int x, int y, int width, int height) {
        int value;
        if (drawPass == 0) {
            value = getNodeParam(node, 0);
            // values 1000..1021 mark achievement icons
            if (value >= 1000 && value <= 1021) {
                value -= 1000;
                // Anchor 3 is HCENTER | VCENTER, which centres the icon in the cell.
                drawFrame(getAchievementIcon(value), x + (width >> 1), y + (height >> 1), 3, 0);
            }
        }

    }

    private static int updateAchievements(int level, boolean fullCheck) {
        int counter = 0;
        int best = max(level, playerStats[155]);
        int value = 0;

        // newlyAchieved first holds the previous state, so the pass at the end can mark only the
        // flags that turned on now.
        for (int index = 0; index < 21; ++index) {
            newlyAchieved[index] = achieved[index];
        }

        int score = readOptionInt(10);
        achieved[0] = score >= 3000;
        achieved[1] = score >= 10000;
        achieved[2] = score >= 25000;
        achieved[3] = score >= 50000;
        achieved[4] = score >= 100000;
        achieved[14] = false;
        achieved[15] = false;
        achieved[16] = false;
        if (best >= 20) {
            achieved[16] = true;
        }

        if (best >= 15) {
            achieved[15] = true;
        }

        if (best >= 10) {
            achieved[14] = true;
        }

        counter = 0;

        while (true) {
            if (counter < (fullCheck ? 2 : 1)) {
                if (counter == 0) {
                    int group = 0;

                    while (true) {
                        if (group >= 9) {
                            break;
                        }

                        // Groups 0-4 map to levels 0, 10, 20, 30 and 40, and groups 5-8 to 50, 55,
                        // 60 and 65, before the bonus offset.
                        int levelIndex = group < 5 ? group * 10 : 50 + (group - 5) * 5;
                        levelIndex += getSlotCount(group);
                        score = getLevelScore(levelIndex);
                        achieved[group + 5] = score > 0;
                        ++group;
                    }
                }

                if (counter == 0) {
                    // Achievements 17-20 all need level 75 to have a score. 18 also needs every
                    // level to reach its value 2, and 20 needs the third easyScores entry of every
                    // level to be positive.
                    score = getLevelScore(75);
                    achieved[19] = score > 0;
                    achieved[17] = achieved[19];
                    achieved[18] = achieved[19];
                    achieved[20] = achieved[19];

                    for (int levelId = 1; levelId <= 75; ++levelId) {
                        value = getLevelScore(levelId);
                        score = getLevelValue(levelId, 2);
                        achieved[18] &= value >= score;
                    }

                    for (int levelId = 1; levelId <= 75; ++levelId) {
                        value = levelId - 1;
                        achieved[20] &= easyScores[value * 3 + 2] > 0;
                    }
                }

                ++counter;
                continue;
            }

            counter = 0;

            for (int index = 0; index < 21; ++index) {
                newlyAchieved[index] = achieved[index] && !newlyAchieved[index];
                if (newlyAchieved[index]) {
                    ++counter;
                }
            }

            // Returns how many achievements were gained by this call.
            return counter;
        }
    }

    private static int getAchievementIcon(int index) {
        // Locked achievements show icon 26.
        return achieved[index] ? achievementIcons[index] : 26;
    }

    private static void resetEntities() {
        fillArray(cellCounts, -1);
    }

    private static boolean hasEntityOfType(int id) {

        // records are 11 ints long; slot 7 holds a link with its kind in the high half and an id in the low half
        for (int index = 0; index < cellCounts.length; index += 11) {
            int link;
            // -1 marks an empty link, the value resetEntities fills in.
            if ((link = cellCounts[index + 7]) > -1) {
                int kind;
                if ((kind = link >> 16) == 1) {
                    int linkedId;
                    // The cast sign-extends the low half, so ids of 0x8000 and above compare as
                    // negative.
                    if ((linkedId = (short) link) == id) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    private void initRc4(byte[] key) {
        int index;
        for (index = 0; index < 256; ++index) {
            this.buffer[index] = (byte) index;
        }

        int swapIndex = 0;

        byte swap;
        for (index = 0; index < 256; ++index) {
            int keyPos = index % key.length;
            // Bytes are signed here, but the & 255 keeps the sum correct mod 256. The key must be
            // non-empty or the % throws.
            int sum = this.buffer[index] + swapIndex + key[keyPos];
            swapIndex = sum & 255;
            swap = this.buffer[index];
            this.buffer[index] = this.buffer[swapIndex];
            this.buffer[swapIndex] = swap;
        }

        this.bufHead = 0;
        this.bufTail = 0;
    }

    /**
     * Hashes the platform-default bytes from last to first. For "A" (65): 147 * 147 = 21609, and
     * 21609 ^ 65 = 21544.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;

        try {
            for (int index = bytes.length; index > 0; ) {
                --index;
                // Bytes are sign-extended before the XOR, so non-ASCII text hashes differently
                // from the unsigned value.
                hash = hash * 147 ^ bytes[index];
            }
        } catch (Exception e) {
            ;
        }

        return hash;
    }

    public static long getTimeMillis() {
        // These accessors give 0 or null until incrementSessionCount has run at least once.
        return decodeProgress < 1 ? 0L : System.currentTimeMillis();
    }

    public static InputStream getResource(Class owner, String name) {
        if (decodeProgress < 1) {
            return null;
        } else {
            // With no owner class the name is made absolute, because String's class would
            // otherwise resolve it under its own package.
            return owner != null ? owner.getResourceAsStream(name) : ("".getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name));
        }
    }

    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        char mask = 0;

        // Each char is lowered by one and XORed with its position. For example, "bd" gives "ab".
        for (int index = 0; index < chars.length; ++index) {
            char shifted = (char) (chars[index] - 1);
            chars[index] = (char) (shifted ^ mask++);
        }

        return new String(chars);
    }

    /**
     * RC4 state carries over between calls through bufHead and bufTail, so two calls continue one
     * keystream. The same call both encrypts and decrypts.
     */
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int i = this.bufHead;
        int j = this.bufTail;

        for (int index = 0; index < length; ++index) {
            i = i + 1 & 255;
            // Precedence makes this (j + buffer[i]) & 255, so negative bytes still wrap into
            // 0..255.
            j = j + this.buffer[i] & 255;
            byte swap = this.buffer[i];
            this.buffer[i] = this.buffer[j];
            this.buffer[j] = swap;
            int value = input[inOffset + index] ^ this.buffer[this.buffer[i] + this.buffer[j] & 255];
            output[outOffset + index] = (byte) value;
        }

        this.bufHead = i;
        this.bufTail = j;
    }

    /**
     * Standard SHA-1 starting values. This must run before each new digest, because finishSha1
     * drops the block buffers.
     */
    private final void resetSha1() {
        this.bufCount = 1732584193;
        this.bufLimit = -271733879;
        this.bufMark = -1732584194;
        this.bufSize = 271733878;
        this.bufFlags = 0;
        this.hashBitCount = 0L;
        this.bufIndex = 0;
        this.bufFlags = -1009589776;
        this.blockBuffer = new byte[64];
        this.bufValues = new int[80];
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void processSha1Block(byte[] block, int offset) {
        int[] words = this.bufValues;

        int round;
        int temp;
        for (round = 0; round < 16; ++round) {
            // The top byte needs no mask because the shift to bit 24 drops its sign bits.
            words[round] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
            offset += 4;
        }

        for (round = 16; round < 80; ++round) {
            temp = words[round - 3] ^ words[round - 8] ^ words[round - 14] ^ words[round - 16];
            words[round] = temp << 1 | temp >>> 31;
        }

        int a = this.bufCount;
        int b = this.bufLimit;
        int c = this.bufMark;
        int d = this.bufSize;
        int e = this.bufFlags;

        for (round = 0; round < 20; ++round) {
            temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 40; ++round) {
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 60; ++round) {
            // Negative constants are the usual SHA-1 round constants written as signed ints.
            temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 80; ++round) {
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        this.bufCount += a;
        this.bufLimit += b;
        this.bufMark += c;
        this.bufSize += d;
        this.bufFlags += e;
        // Counts message bits, 512 per 64-byte block, for the length field of the padding.
        this.hashBitCount += 512L;
    }

    private final void finishSha1(byte[] out, int offset) {
        byte[] buffer = this.blockBuffer;
        if (buffer != null) {
            int position = this.bufIndex;
            long bitLength = this.hashBitCount + (position << 3);
            // A 0x80 byte ends the message. If that leaves no room for the 8-byte length at
            // 56..63, an extra zero-padded block is processed first.
            buffer[position++] = (byte) -128;
            if (position > 56) {
                while (position < 64) {
                    buffer[position++] = 0;
                }

                this.processSha1Block(buffer, 0);
                position = 0;
            }

            while (position < 56) {
                buffer[position++] = 0;
            }

            writeInt(buffer, 56, (int) (bitLength >> 32));
            writeInt(buffer, 60, (int) bitLength);
            this.processSha1Block(buffer, 0);
            this.blockBuffer = null;
            this.bufValues = null;
        }

        // Once the buffers are null, a second call only writes out the same digest again.
        writeInt(out, offset, this.bufCount);
        writeInt(out, offset + 4, this.bufLimit);
        writeInt(out, offset + 8, this.bufMark);
        writeInt(out, offset + 12, this.bufSize);
        writeInt(out, offset + 16, this.bufFlags);
    }

    private final byte[] digestSha1() {
        byte[] digest = new byte[20];
        this.finishSha1(digest, 0);
        return digest;
    }

    private final void updateSha1(byte[] input, int offset, int length) {
        // A partly filled block is topped up first. If the input can't fill it, everything falls
        // through and is appended below.
        if (this.bufIndex > 0) {
            int space = 64 - this.bufIndex;
            if (length >= space) {
                System.arraycopy(input, offset, this.blockBuffer, this.bufIndex, space);
                this.processSha1Block(this.blockBuffer, 0);
                this.bufIndex = 0;
                offset += space;
                length -= space;
            }
        }

        while (length >= 64) {
            this.processSha1Block(input, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(input, offset, this.blockBuffer, this.bufIndex, length);
        this.bufIndex += length;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (decodeProgress < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void incrementSessionCount() {
        ++decodeProgress;
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | (buffer[offset + 3] & 255);
    }

    // Blob: version byte, 7 salt bytes, then an RC4 body holding size, marker, payload and a SHA-1 check.
    private byte[] decryptData(byte[] key, byte[] input) {
        int length = input.length;
        if (length < 36) {
            throw new IllegalArgumentException();
        } else if (input[0] != this.formatVersion) {
            throw new IllegalArgumentException();
        } else {
            // The RC4 key is SHA-1 over the 7 salt bytes followed by the caller's key, so the same
            // key gives a different keystream for each salt.
            this.resetSha1();
            this.updateSha1(input, 1, 7);
            this.updateSha1(key, 0, key.length);
            this.initRc4(this.digestSha1());
            byte[] decrypted = new byte[length - 8];
            this.rc4Crypt(input, 8, decrypted, 0, length - 8);
            // The check digest covers the 8 plain header bytes plus the decrypted body up to the
            // stored digest, so any change to the version, salt or body fails the comparison.
            this.resetSha1();
            this.updateSha1(input, 0, 8);
            this.updateSha1(decrypted, 0, length - 28);
            byte[] digest = this.digestSha1();

            for (int index = 0; index < 20; ++index) {
                if (digest[index] != decrypted[length - 28 + index]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readInt(decrypted, 0);
            int marker = readInt(decrypted, 4);
            // The result is sized by the stored size field. If it is smaller than length - 36 the
            // copy throws, and if it is larger the tail stays zero.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];
            // Each decoded string must give at least 8 bytes or the copy throws, and the catch
            // then turns that into a null result.
            System.arraycopy(this.decodeString("21873745").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("7dga7a15").getBytes(), 0, key, 8, 8);
            return this.decryptData(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            // A null result makes the first data read throw, which ends in notifyDestroyed.
            data = this.loadEncryptedData();
            int offset = 0;

            // leading ints fill stringTable; the logo image starts at byte 80
            for (int index = 0; index < stringTable.length; ++index) {
                int value = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
                stringTable[index] = "" + value;
                offset += 4;
            }

            this.logo = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.logo == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }

    }


    private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        // The black copies drawn one pixel up, left, right and down go first, so the white text on
        // top gets an outline.
        g.setColor(0x000000);

        final int anchor = Graphics.TOP | Graphics.LEFT;

        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);

        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);

    }

    public void startServices() throws Exception {
        ((S) midlet).launch();
        ((S) midlet).resume();
    }

    private void onStartHook() {

    }

    public GameScreen(MIDlet midlet, int blockSize) {
        super(false);
        this.blockSize = 64;
        this.hashOffset = 2048L;
        hashBase = 0L;
        this.midlet = (S) midlet;
        // Resources load before the canvas is shown. If loading fails the midlet is asked to
        // destroy itself.
        this.loadResources();
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    public static boolean checkHash16() {
        // Returns true when the hash of the table entry, less hashBase, differs from the stored
        // value.
        return expectedHash16 != hashString(stringTable[16]) - hashBase;
    }

    public static boolean checkHash17() {
        return expectedHash17 != (long) hashString(stringTable[17]) - hashBase;
    }

    public static boolean checkHash8() {
        return expectedHash8 != hashString(stringTable[8]) - hashBase;
    }

    /**
     * The unchecked cast lets a checked exception leave without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // Limits value to the range low..high.
    private static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    // A random offset from -range to range.
    private static int randomOffset(int range) {
        return randomInt(-range, range + 1);
    }

    // Puts separator between groups of three digits, counted from the right: "1234567" with ","
    // gives "1,234,567". A leading minus sign stays in front.
    private static String groupEvery3(String digits, String separator) {
        StringBuffer buffer = new StringBuffer();
        int start = digits.startsWith("-") ? 1 : 0;
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            if (i > start && (length - i) % 3 == 0) {
                buffer.append(separator);
            }
            buffer.append(digits.charAt(i));
        }
        return buffer.toString();
    }

    // Fills the rectangle with bands horizontal bands, shading from topColor in the top band to
    // bottomColor in the bottom one.
    private static void fillGradientRect(int x, int y, int width, int height, int bottomColor, int topColor, int bands) {
        for (int band = 0; band < bands; band++) {
            int top = y + height * band / bands;
            int bottom = y + height * (band + 1) / bands;
            // 0 in the top band up to 256 in the bottom one
            int weight = bands > 1 ? (band << 8) / (bands - 1) : 256;
            int red = (topColor >> 16 & 255) * (256 - weight) + (bottomColor >> 16 & 255) * weight >> 8;
            int green = (topColor >> 8 & 255) * (256 - weight) + (bottomColor >> 8 & 255) * weight >> 8;
            int blue = (topColor & 255) * (256 - weight) + (bottomColor & 255) * weight >> 8;
            graphics.setColor(red << 16 | green << 8 | blue);
            graphics.fillRect(x, top, width, bottom - top);
        }
    }

    // Index of a character in the glyph tables of a bitmap font style (3 and up); the glyphs start
    // at the space character.
    private static int indexOfChar(int style, char ch) {
        return ch - 32;
    }

    // The loading screen: a bar in the middle of the screen filled by loadedCount of loadTotal.
    private static void drawLoadingBar() {
        int width = screenWidth >> 1;
        int height = 8;
        int x = screenWidth - width >> 1;
        int y = screenHeight - height >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(1223646);
        graphics.fillRect(x, y, width, height);
        if (loadTotal > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(x, y, width * min(loadedCount, loadTotal) / loadTotal, height);
        }
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, height);
    }

    // Number of a stage within its tier, the number the level menu shows.
    private static int levelInTier(int stage) {
        return stage - valueForLevel(levelForValue(stage));
    }

    // Tests the given bits of a key value.
    private static int keyFlag(int key, int mask) {
        return key & mask;
    }

    // Camera target: the cursor cell, in the same world pixels as spawnEntity, at the view centre.
    private static void updateCameraTarget() {
        targetPos[0] = (gridHeight - 2 - boardCursorY << 1) + (boardCursorX * boardCursorY << 1) / 12 + boardCursorX * 12 - (screenWidth >> 1);
        targetPos[1] = boardCursorY * 14 - 5 - (screenHeight >> 1);
    }

    // The camera takes the position the fixed-point target has reached.
    private static void updateCameraPosition() {
        cameraPos[0] = targetFixed[0] >> 14;
        cameraPos[1] = targetFixed[1] >> 14;
    }

    // Source of the input being handled: processKey sets 1 (a key) for the events it dispatches.
    private static void beginInput(int mode) {
        inputMode = mode;
    }

    private static void endInput() {
        inputMode = 0;
    }

    private static int getInputMode() {
        return inputMode;
    }

    private static boolean isInputLocked() {
        return inputLocked;
    }

    private static void resetTransition() {
        transitionTimer = 0;
    }

    // Frame of a type 2 (image) node; attribute 0 holds the image.
    private static int getImageFrame(int nodeId) {
        return getNodeAttr(nodeId, 1);
    }

    // Type of the message box on screen, -1 when none is shown.
    private static int dialogKind() {
        if (messageHead == messageTail) {
            return -1;
        }
        return messages[messageHead].type;
    }

    // The soft key label shown at the bottom, -1 for none.
    private static void showSoftKey(int label) {
        softKeyLabel = label;
    }

    private static void hideSoftKey(int label) {
        if (softKeyLabel == label) {
            softKeyLabel = -1;
        }
    }

    /**
     * Sound (option 0) or the volume crossing zero (option 2) loads the requested sound groups
     * when sound is on and stops every sound when it is off.
     */
    private static void onOptionChanged(int option) {
        if (option != 0 && option != 2) {
            return;
        }
        if (playerStats[0] != 0) {
            loadSounds();
        } else {
            stopAllSounds();
        }
    }

    // Label id, loading the string group that holds it first.
    private static String loadText(int id) {
        int group = 0;
        while (shortTable[1084 + (group + 1)] <= id) {
            group++;
        }
        loadStrings(group);
        return texts[id];
    }

    // Levels (of 75) whose second record entry is set.
    private static int countGoldLevels() {
        int count = 0;
        for (int level = 0; level < 75; level++) {
            if (easyScores[level * 3 + 1] > 0) {
                count++;
            }
        }
        return count;
    }

    // Levels (of 75) with the perfect result, the third record entry.
    private static int countPerfectLevels() {
        int count = 0;
        for (int level = 0; level < 75; level++) {
            if (easyScores[level * 3 + 2] > 0) {
                count++;
            }
        }
        return count;
    }

    // Drops the level results, as loadScoreTable does for a missing record.
    private static void clearProgress() {
        for (int i = 0; i < easyScores.length; i++) {
            easyScores[i] = 0;
            hardScores[i] = 0;
        }
        deleteRecord("salscores");
    }

    // Drops the game in progress, so hasSave fails and saveGame writes an empty save.
    private static void resetGameState() {
        stateDepth = 0;
        savedState = null;
    }

    // The level being played, anew: the level menu with the level on top (advanceLevel), which
    // the closing menu enters again and enterState then afresh (pendingState), so state 5's entry
    // sets the level up from its start.
    private static void prepareLevel() {
        continuingSave = false;
        pushState(0);
        advanceLevel();
        pendingState = 5;
    }

    private static void showGame() {
        closeMenu = true;
    }

    /**
     * Multi-tap text entry under a box showing prompt; returns the text once fire confirms it.
     * label is the soft key text, maxLength the longest text. Keys are handled here until then.
     */
    private static String editText(String prompt, String text, int label, int maxLength) {
        int height = screenHeight >> 1;
        setTextBounds(3, prompt, screenWidth >> 4, screenHeight - height >> 1, screenWidth - (screenWidth >> 3), height, 0, 0, 0,
                true);
        editedText = text == null ? "" : text;
        softKeyLabel = label;
        editMaxLength = maxLength;
        lastDigitKey = -1;
        charCycleIndex = 0;
        inputConfirmed = false;
        editMode = true;
        fullRepaint = true;
        while (!inputConfirmed && gameThread != null) {
            processKeyEvents();
            updateTimer();
            instance.requestRepaint();
            try {
                Thread.yield();
            } catch (Exception e) {}
        }
        editMode = false;
        fullRepaint = true;
        return editedText;
    }

    // Sets every entry of array to value.
    private static void fillArray(int[] array, int value) {
        for (int index = 0; index < array.length; index++) {
            array[index] = value;
        }
    }

    // Levels in a tier: ten in tiers 0 to 4, five from tier 5 on.
    private static int getSlotCount(int tier) {
        return valueForLevel(tier + 1) - valueForLevel(tier);
    }

    // Number of levels that have a recorded score.
    private static int countPlayed() {
        int count = 0;
        for (int level = 1; level <= easyScores.length / 3; level++) {
            if (getLevelScore(level) > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Moves value towards target by num/den of the remaining distance, at least 1, so it lands on
     * target exactly. With 64/1024, 0 heading for 16384 first becomes 1024.
     */
    private static int moveTowards(int value, int target, int num, int den) {
        int step = (target - value) * num / den;
        if (step == 0 && value != target) {
            step = value < target ? 1 : -1;
        }
        return value + step;
    }

    // Wraps value into 0..size-1; -1 with size 5 gives 4.
    private static int wrapIndex(int value, int size) {
        int index = value % size;
        return index < 0 ? index + size : index;
    }

    // An achievement message is waiting; state 18 shows it.
    private static boolean hasResultScreen() {
        return achievementMessage.length() > 0;
    }

    // Pseudo-random int from low up to high - 1; seedValue holds the generator state.
    private static int randomInt(int low, int high) {
        seedValue = seedValue * 1103515245 + 12345;
        return low + (seedValue >>> 16) % (high - low);
    }

    // Levels above 50 keep their own money (value slot 156) and upgrades (bytes 160 to 180).
    private static boolean isSecondProfile() {
        return playerStats[5] > 50;
    }

    private static boolean stateTimeAtLeast(int millis) {
        return stateMillis >= millis;
    }

    private static void restartStateTimer() {
        stateMillis = 0;
    }

    // Positions pack x in the high 16 bits and a signed y in the low 16 bits.
    private static int unpackX(int pos) {
        return pos >> 16;
    }

    private static int unpackY(int pos) {
        return (short) pos;
    }

    // The cell's offset from getCellDrawOffset, scaled by 362/1024 to screen pixels and packed again.
    private static int toScreenPos(int col, int row) {
        int pos = getCellDrawOffset(col, row);
        int x = (pos >> 16) * 362 >> 10;
        int y = (short) pos * 362 >> 10;
        return x << 16 | y & 0xffff;
    }

    // Upgrades 0 to 2 (kinds 18 to 20) are bits 0 to 2 of profile byte 17 or 163.
    private static boolean hasUpgrade(int upgrade) {
        return ((isSecondProfile() ? playerStats[163] : playerStats[17]) & 1 << upgrade) != 0;
    }

    // True when every shop item of the profile is at the limit a purchase stops at.
    private static boolean allUnlocked() {
        boolean second = isSecondProfile();
        if ((second ? playerStats[162] : playerStats[16]) < 4 || (second ? playerStats[161] : playerStats[15]) < 4 || (second ? playerStats[160] : playerStats[14]) < 3) {
            return false;
        }
        if (((second ? playerStats[163] : playerStats[17]) & 7) != 7) {
            return false;
        }
        // kinds 27 to 31
        for (int i = 0; i < 5; i++) {
            if ((second ? playerStats[176 + i] : playerStats[147 + i]) <= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean canAffordAny() {
        int money = readOptionInt(isSecondProfile() ? 156 : 6);
        for (int cell = 1; cell <= recordCount; cell++) {
            int price = priceOf(cell);
            if (price > 0 && price <= money) {
                return true;
            }
        }
        return false;
    }

    private static boolean isShopEmpty() {
        return !hasPurchasableItem();
    }

    // Cells are numbered from 1, so the price table gets one entry more than there are cells.
    private static void prepareShop() {
        cellPrices = new int[recordCount + 1];
    }

    // Marks the shop as changed; the state entry code clears the mark again.
    private static void setShopDirty(boolean changed) {
        shopDirty = changed;
    }

    // Refreshes the menu state and the piece under the cursor without moving it.
    private static void updatePurchaseScreen() {
        moveCursor(0);
    }

    // From the level intro into the level itself.
    private static void advanceLevel() {
        pushState(5);
    }

    // Back to the bottom state, entered as a return so it keeps its setup; the end screens'
    // messages go with them.
    private static void showGameOver() {
        clearMessages();
        while (stateDepth > 1) {
            popState();
        }
    }

    // After the round and the shop: back to the bottom state with the results (state 16) on top.
    private static void showResults() {
        while (stateDepth > 1) {
            popState();
        }
        pushState(16);
    }

    // The level's end. Called from the 25 ms loop of state 5 once the day
    // is over (dayElapsed has reached dayLength, as recordPayment tests it) and no customer (unit type 5
    // and up, countActiveUnits) is left. Below the level's first mark (bronzeScore) the level is
    // lost: game over (15). Otherwise it is scored and state 4 opens the shop, then the results
    // (16), 17 when the score beats the level's earlier one, 18 when achievements were gained.
    private static void endLevel() {
        int total = totalScore();
        int seconds = elapsedSeconds();
        highScoreMessage = "";
        achievementMessage = "";
        // The statistics page's totals (openPage, texts 73 to 75): time played and customers
        // served (ropt 103, 111), then for a level won the levels finished (107) and the best
        // level's score and time (115, 119).
        putOption(103, readOptionInt(103) + seconds);
        putOption(111, readOptionInt(111) + customersServed);
        if (!challengeMode && total < bronzeScore) {
            pushState(15);
            return;
        }
        if (!challengeMode) {
            int level = playerStats[5];
            int money = isSecondProfile() ? 156 : 6;
            putOption(money, readOptionInt(money) + total);
            putOption(10, readOptionInt(10) + total);
            baseValue = getLevelScore(level);
            if (total > baseValue) {
                easyScores[(level - 1) * 3] = total;
                if (baseValue > 0) {
                    highScoreMessage = texts[174];
                }
            }
            if (level < 75 && playerStats[4] <= level) {
                playerStats[4] = (byte) (level + 1);
            }
            putOption(107, readOptionInt(107) + 1);
            if (total > readOptionInt(115)) {
                putOption(115, total);
                putOption(119, seconds);
            }
            // A level at its gold mark counts for the page's medals (countGoldLevels).
            if (total >= goldScore) {
                easyScores[(level - 1) * 3 + 1] = 1;
            }
            // The best level finished counts for achievements 14 to 16 (updateAchievements).
            playerStats[155] = (byte) max(playerStats[155], level);
            if (updateAchievements(level, false) > 0) {
                StringBuffer icons = new StringBuffer(texts[175]);
                for (int i = 0; i < 21; i++) {
                    if (newlyAchieved[i]) {
                        icons.append('\n').append('\u0019').append(i + 1).append(':').append(' ').append(texts[78 + i]);
                    }
                }
                achievementMessage = icons.toString();
            }
        }
        infoText = texts[171];
        purchaseMask = -1;
        pushState(4);
    }

    // The table goes into the run-time text (id 7697776) of a large box that replaces any
    // message still shown, such as the name entry prompt.
    private static void showHighScores() {
        clearMessages();
        customMessage = buildHighScoreTable();
        queueMessage(12, 7697776, -1, -1);
    }

    // A back press in a level opens the in-game menu (page 2), as an interrupt does (openInGameMenu).
    private static void cancelAction() {
        openInGameMenu();
    }

    // The level build of the state-5 entry: the stage's grid and board
    // from /b0 (ten boards of 336 ints from 2730, sizes at 16170), the path-search and cursor
    // tables the board's readers index with stride gridWidth, and the level's score marks.
    private static void initLevel() {
        int stage = getStageType();
        gridWidth = gridSizes[stage - 1 << 1];
        gridHeight = gridSizes[(stage - 1 << 1) + 1];
        loadIntArray(0, 2730 + (stage - 1) * 1344, 1344, cellGrid);
        bitRowWidth = gridWidth + 4;
        nodeCapacity = searchNodes.length / 6;
        cellCompactFlags = new byte[336];
        cellOffsets = new int[336];
        for (int i = 0; i < 336; i++) {
            cellOffsets[i] = 14 << 16;
        }
        for (int i = 0; i < gridWidth * gridHeight; i++) {
            if ((cellGrid[i] >> 8 & 255) == 10) {
                entranceCol = i % gridWidth;
                entranceRow = i / gridWidth;
            }
        }
        // The cells bought in this world's shop stay bought (the purchase in handleKey state 12):
        // value slot 22 on holds a bit for each seat or place built (21..26 to 1..6), slot 63 on
        // one for each made better (1..6 to 11..16), by record, numbered as rebuildBoard numbers
        // the board's cells.
        int built = readOptionInt(22 + (stage - 1 << 2) + (stage > 5 ? 1 : 0));
        int better = readOptionInt(63 + (stage - 1 << 2));
        for (int i = 0, record = 0; i < gridWidth * gridHeight; i++) {
            int kind = cellGrid[i] >> 8 & 255;
            if (kind > 0 && kind <= 31) {
                record++;
                if (kind >= 21 && kind <= 26 && (built & 1 << record) != 0) {
                    kind -= 20;
                }
                if (kind >= 1 && kind <= 6 && (better & 1 << record) != 0) {
                    kind += 10;
                }
                setCellType(i % gridWidth, i / gridWidth, kind);
            }
        }
        leftJumpCell = 0;
        rightJumpCell = 0;
        // A new level starts without the last level's units, their ids, capture queue and used
        // features; a resumed one keeps those the save brought back, and its cell mask.
        if (!continuingSave) {
            resetCounters();
            familyMask = -1;
            clearUnits();
            for (int i = 0; i < 4; i++) {
                payQueue[i] = 0;
            }
            usedRecordMask = 0;
        }
        bronzeScore = getLevelValue(playerStats[5], 1);
        goldScore = getLevelValue(playerStats[5], 2);
        pendingItem = -1;
        // The day: its length (levelTable column 3, seconds), the customer types that come
        // (column 4, bits 0..9 for types 5..14: createRandomUnit) and the time between two of
        // them (column 5, seconds); every order and site family of the board is open.
        dayElapsed = 0;
        dayLength = getLevelValue(playerStats[5], 3) * 1000;
        enemyTypeMask = getLevelValue(playerStats[5], 4);
        spawnInterval = getLevelValue(playerStats[5], 5) * 1000;
        linkMask = -1;
    }

    // One record per cell holding a kind from 1 to 31; owners start at 0.
    private static void rebuildBoard() {
        for (int i = 0; i < recordFields.length; i++) {
            recordFields[i] = 0;
        }
        recordCount = 0;
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                int kind = getCellType(col, row);
                if (kind > 0 && kind <= 31) {
                    addRecord(col, row, kind);
                }
            }
        }
    }

    // The tutorial runs in demo mode from script step 1.
    private static void startTutorial() {
        demoMode = true;
        playerStats[5] = 1;
        advanceLevel();
    }

    private static boolean playerMoved() {
        return currentPlayer > 0 && isUnitMoving(currentPlayer);
    }

    // A turn (the day) is complete once the day bar is full (the state-5 end-of-level test).
    private static boolean isTurnComplete() {
        return dayElapsed >= dayLength;
    }

    private static boolean isGameOver() {
        return currentPlayer <= 0 || getSlot(currentPlayer, 0) == 0;
    }

    // Bit id of achievementFlags; each id is set once.
    private static void setAchievement(int id) {
        achievementFlags[id >> 5] |= 1 << (id & 31);
    }

    // Timers are entities of one type; resetting one drops it.
    private static void resetCounter(int type) {
        removeEntities(type);
    }

    // Stage of the current level: 1 to 5 for ten levels each up to level 50, then 6 on for five
    // levels each; -1 with the bonus.
    private static int getStageType() {
        return challengeMode ? -1 : playerStats[5] <= 50 ? (playerStats[5] - 1) / 10 + 1 : (playerStats[5] - 51) / 5 + 6;
    }

    // Loads the frame group holding the frame; loadFrames skips a group already in memory.
    private static void loadSprite(int frame) {
        int slot = shortTable[frame + 1121];
        for (int group = 0; group + 1093 < 1121; group++) {
            if (slot >= shortTable[group + 1092] && slot < shortTable[group + 1093]) {
                loadFrames(group);
                return;
            }
        }
    }

    // A pair packed as x in the high and y in the low 16 bits.
    private static int packXY(int x, int y) {
        return x << 16 | y & 0xffff;
    }

    private static int getIntPart(int packed) {
        return packed >> 16;
    }

    private static int getLowShort(int packed) {
        return (short) packed;
    }

    private static int addXY(int a, int b) {
        return packXY((a >> 16) + (b >> 16), (short) a + (short) b);
    }

    private static int scaleXY(int packed, int factor) {
        return packXY((packed >> 16) * factor, (short) packed * factor);
    }

    // True when both halves lie from 0 up to, not including, the halves of size.
    private static boolean isXYInRange(int packed, int size) {
        int x = packed >> 16;
        int y = (short) packed;
        return x >= 0 && x < size >> 16 && y >= 0 && y < (short) size;
    }

    // Product of two 14-bit fixed-point values; the long keeps tile positions from overflowing.
    private static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 14);
    }

    private static int fixedDiv(int a, int b) {
        return (int) (((long) a << 14) / b);
    }

    private static int signum(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    private static int randomInt(int bound) {
        return randomInt(0, bound);
    }

    // Writes the score table back to the record loadScoreTable reads: 225 ints, four big-endian
    // bytes each.
    private static void storeProgress() {
        byte[] data = new byte[225 << 2];
        for (int entry = 0; entry < 225; entry++) {
            int value = easyScores[entry];
            int offset = entry << 2;
            data[offset] = (byte) (value >> 24);
            data[offset + 1] = (byte) (value >> 16);
            data[offset + 2] = (byte) (value >> 8);
            data[offset + 3] = (byte) value;
        }
        saveRecord("salscores", data);
    }

    // Marks the shop as changed after its prices were worked out again.
    private static void updateShop(boolean changed) {
        isDirty = changed;
    }

    // Loads every image group; loadFrames skips the groups already in memory. Groups run from
    // shortTable[1092] to shortTable[1120], the entry that ends the last one.
    private static void loadLevelImages() {
        for (int group = 0; group < 28; group++) {
            loadFrames(group);
        }
    }

    // Score of a level (1 to 75), the first of its three entries in easyScores.
    private static int getLevelScore(int level) {
        if (level < 1) {
            return 0;
        }
        return easyScores[(level - 1) * 3];
    }

    // Entry of a level (1 to 75) in levelTable, eight ints per level.
    private static int getLevelValue(int level, int index) {
        return levelTable[(level - 1 << 3) + index];
    }

    // Bits 2 to 10 of the mask decide which links a new unit may get (see createRandomUnit).
    private static void setInputMask(int mask) {
        linkMask = mask;
    }

    private static boolean isBonusMode() {
        return challengeMode;
    }

    // Lets the tween run on from a step that waits (easing 0); the step then ends after its own
    // duration and nextTweenStep moves to the next one.
    private static void resumeTween() {
        tweenWaiting = false;
    }

    // Sequences 0 to 3 have 5, 6, 4 and 4 rows of six entries in the layout table (see
    // getFrameBase); any other sequence has none.
    private static boolean hasNextWave() {
        int rows = 0;
        if (splashLayout == 0) {
            rows = 5;
        } else if (splashLayout == 1) {
            rows = 6;
        } else if (splashLayout == 2 || splashLayout == 3) {
            rows = 4;
        }
        return waveIndex + 1 < rows;
    }

    // Puts a node and its subtree in state 2, the active look that drawing shares with state 1.
    private static void setNodeActive(int nodeId) {
        setSubtreeStatus(nodeId, 2);
    }

    // Lays the head message box out again on the next update that moves time on.
    // A state's layout, on every entry into a state and after a resize:
    // its message is laid out again, and in a level the state gets its soft keys anew. The left
    // one answers yes (handleKey(true)), the right one no (handleKey(false)). States 5 and 8 take
    // fire and the left soft key themselves (processKeyEvents) and have only the right one.
    private static void requestMessageLayout() {
        messageLayoutPending = true;
        if (active && inGame && !editMode) {
            if (isValidNode(leftSoftKeyNode)) {
                removeNode(leftSoftKeyNode, false);
            }
            if (isValidNode(rightSoftKeyNode)) {
                removeNode(rightSoftKeyNode, false);
            }
            leftSoftKeyNode = -1;
            createRightSoftKey(texts[rightSoftKey()], softKeyIconFor(rightSoftKey()));
            if (currentState() != 5 && currentState() != 8) {
                createLeftSoftKey(texts[leftSoftKey()], softKeyIconFor(leftSoftKey()));
            }
            // The level menu's states (0 to 3) keep its strip in focus. The board, the panel and
            // the shop (5, 8, 10) and the name entry (19: editText's digits) give it to the root,
            // whose keys then reach the state itself (processKey returns false); in the others the
            // right soft key holds it, so that a key taken by a key's node goes no further.
            setFocus(currentState() <= 3 && isValidNode(anchorNode) ? anchorNode
                    : currentState() == 5 || currentState() == 8 || currentState() == 10 || currentState() == 19 ? 0 : rightSoftKeyNode);
        }
    }

    /**
     * Draws the game's look of a node, in pass 0 before its children and in pass 1 after them.
     * Returns true when the node was drawn here, so drawNode skips the default look of its type.
     */
    private static boolean drawNodeContent(int nodeId, int[] attrs, int pass, int x, int y, int width, int height) {
        // The level menu draws its own nodes; on other screens this returns at once.
        paintLevelMenuNode(nodeId, attrs, pass, x, y, width, height);
        drawItem(nodeId, pass, x, y, width, height);
        if (pass != 0) {
            return false;
        }
        // Attribute 0 is the kind given to createNode.
        int kind = attrs[0];
        switch (kind) {
            case 7427352:
                // the main menu panel
                drawMenuBackground(x, y, width, height);
                return true;
            case 5:
            case 6:
            case 9:
                // Menu rows. Main menu labels (kind 5) appear letter by letter after the row is
                // made: eventTimes[10] is when event 1024 (created) fired. The labels are white,
                // the focused one (states 1 and 2) yellow, over any background.
                graphics.setColor(getNodeStatus(nodeId) == 1 || getNodeStatus(nodeId) == 2 ? 0xffff00 : 0xffffff);
                drawMenuItemLabel(nodeId, x, y, width, height, kind == 5, currentTime - nodes[nodeIndex(nodeId)].eventTimes[10]);
                return true;
            case 7:
            case 8:
            case 16640:
            case 16896: {
                // Soft keys and message buttons are sized to their icon (attribute 1) or, without
                // one, to their label in font 3.
                int icon = getNodeParam(nodeId, 1);
                if (isNodeInactive(nodeId)) {
                    // a key switched off under a message, whose own buttons take its place
                } else if (icon > -1) {
                    drawFrame(icon, x, y, 20, 0);
                } else {
                    graphics.setColor(0xffffff);
                    drawStyledText(3, getNodeName(nodeId), x, y, Graphics.TOP | Graphics.LEFT);
                }
                return true;
            }
            case 16384:
                // The panel of a message: its box and text are drawn here, the way a text page
                // draws its own (paintScreen), on a dark ground that hides what is under it; the
                // story splash of state 3 draws its own (paintSplashOverlay).
                if (!inGame || currentState() != 3) {
                    graphics.setColor(0x400040);
                    graphics.fillRect(boxX - 8, boxY - 8, boxWidth + 16, boxHeight + 16);
                    drawIconByType(boxX - 8, boxY - 8, boxWidth + 16, boxHeight + 16, 2);
                    graphics.setColor(0xffffff);
                    paintText(boxFont, textOriginX, textOriginY, scrollPos >> 10);
                }
                return true;
            default:
                return false;
        }
    }

    // The game scene of states 5 to 19, under the widgets: the board, the effects in world and
    // screen space, the battle panel of states 8 and 9 (it draws effects 50 to 60 itself), then
    // the effects above it.
    private static void paintFrame() {
        // The scene starts from a black ground: the stage's background picture, which covers the
        // screen, is missing art.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBoard(0);
        drawEntities(-1, 49);
        paintMenuOverlay();
        drawEntities(61, -1);
    }

    // x is the centre and y the top, the way units are drawn from their foot less the frame height.
    private static void drawTopCentred(int frame, int x, int y, int transform) {
        drawFrame(frame, x, y, 17, transform);
    }

    // Turns the game-state stack on or off; the state on top is then entered afresh, as after
    // pushState.
    private static void setStateStackActive(boolean on) {
        active = on;
        lastStateChange = 0;
    }

    // Every caller passes a delay of 0, so the new state replaces the current one at once.
    private static void changeState(int state, int delay) {
        replaceState(state);
    }

    // A state entered again, also after a message answer, gets its timer back at zero, so the key
    // that got it there does not pass the 500 ms guards of handleKey.
    private static void initState(int state) {
        restartStateTimer();
    }

    private static void setMenuState(int state) {
        menuState = state;
    }

    // One layer of the unit type's picture in the battle panel, drawn with the unit's own frames
    // (see drawUnit) at the panel centre: 0 is the unit, tier + 2 (1 to 4) the style frame of that
    // level, -1 the back item of type 10. No other layer has a frame.
    private static void drawQuestLayer(int type, int layer, int x, int y) {
        int frame = -1;
        if (layer == 0) {
            frame = getUnitStat(type, 0);
        } else if (layer > 0) {
            frame = 1093 + getUnitStat(type, 11) * 15 + layer - 1;
        } else if (layer == -1 && type == 10) {
            frame = 1091;
        }
        if (frame > 0) {
            // The panel is 145 by 173.
            drawFrame(frame, x + 72, y + 86, 3, 0);
        }
    }

    // Clears the running level score before a level starts. perfectSoFar starts true so that only a
    // move that is not live can rule out the perfect result in recordPayment.
    private static void resetLevelScore() {
        startTime = currentTime;
        takings = 0;
        tips = 0;
        customersServed = 0;
        fullPatienceCount = 0;
        perfectSoFar = true;
        perfectAwarded = false;
    }

    // Runs that must not replace the saved game: the demo. A challenge run is saved (saveGame
    // stores the challenge flag and saveChallengeState its parameters). saveGame then returns with the
    // buffer dropped, and the menu reads the stored "sal" record again.
    private static boolean isUnsavedRun() {
        return demoMode;
    }

    // With no game in the save buffer (dropped by resetGameState or a failed write), the stored
    // record goes too, so the resume item is not offered after the next start.
    private static void deleteEmptySave() {
        if (savedState == null) {
            deleteRecord("sal");
        }
    }

    // Marker of a level in the level menu: 2 once its score reaches the level's value 2 (the
    // HUD's sprite 831 test), 3 for a lower score, 0 for a level without a score.
    private static int getSlotType(int level) {
        int score = getLevelScore(level);
        if (score <= 0) {
            return 0;
        }
        if (score >= getLevelValue(level, 2)) {
            return 2;
        }
        return 3;
    }

    // Node of a tier in the level menu.
    private static int itemSlotFor(int tier) {
        return tierNodes[tier];
    }

    // Profile count of a shop kind: kinds 1 to 6 at byte 141 on (170 on for the second profile),
    // and kinds 27 to 31 stored after them as 7 to 11.
    private static int getSkillRank(int kind) {
        return playerStats[(isSecondProfile() ? 170 : 141) + kind - 1];
    }
}
