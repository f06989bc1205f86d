import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] valueTable;
    private static int gameState;
    private static int subState;
    private static int stateTimer;
    private static int frameCount;
    private static int screenWidth;
    private static int screenHeight;
    private static int tickCount;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static byte[] playerStats;
    private static boolean busy;
    private static Graphics graphics;
    private static boolean active;
    private static boolean editLocked;
    private static int[] auxTable;
    private static int selectedIndex;
    private static int menuIndex;
    private static int menuOffset;
    private static int menuCount;
    private static int animOffset;
    private static String layoutString;
    // Text runs: either a negative style code, or six entries (start, length, x, y, width, height)
    private static short[] bonusTable;
    // Y position of each laid-out line
    private static short[] costTable2;
    // Icons: four entries each (id, x, y, height)
    private static short[] xTable;
    private static int glyphCount;
    private static int iconCount;
    private static int scrollLineCount;
    private static int lineCount;
    private static int viewHeight;
    private static int textHeight;
    private static int layoutStyle;
    private static int savedStyle;
    private static int activeIndex;
    private static int autoSave2;
    private static int hidePanel;
    private static int comboCount2;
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
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int cursorRow;
    private static int cursorCol2;
    private static int layoutMode;
    private static int boxFont;
    private static int currentLine;
    private static boolean confirmOn;
    private static String statusText;
    private static int[] levelTable;
    private static int[] itemTable;
    private static int chorusLevel;
    private static int bonusValue;
    private static int extraValue;
    private static int countValue;
    private static int[] easyScores;
    private static int baseValue;
    private static boolean showExtras;
    private static boolean hasBonus;
    private static int[] rewardIcons;
    private static int actionType;
    private static int actionCount;
    private static int actionProgress;
    private static boolean actionActive;
    private int canvasState;

    private static void layoutText(int style, int font, String text, int width, int height, boolean saveArgs, boolean centered)
    {
        currentLine = 0;
        lineCount = 0;
        animOffset = 0;
        animateTo(0, 0);
        int lastYield = (int)getTimeMillis();
        // paintText draws nothing while this is false. The loop below can pause for repaints, and
        // this keeps a half-built table from being drawn.
        confirmOn = false;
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
        glyphCount = 0;
        scrollLineCount = 0;
        layoutMode = 0;
        activeIndex = -1;
        int runIndex = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = getFontSize(font);
        int spaceWidth = measureText(font, " ");
        int maxLineHeight = 0;
        int align = centered ? 2 : 0;
        costTable2[0] = 0;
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
        int text_length = text.length();
        while (pos < text_length)
        {
            // give the screen a chance to repaint during long layouts
            if (!active || !editLocked && active)
            {
                // Pauses for a repaint at most every 250 ms, unless active and editLocked are both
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
                            bonusTable[runIndex++] = (short)(-(code + 1 + 16383));
                            break;
                        }
                        bonusTable[runIndex++] = (short)(-(code + 1));
                        font = fontForCode(code);
                        spaceWidth = measureText(font, " ");
                        lineHeight = getFontSize(font);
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
                        xTable[iconIndex++] = (short)code;
                        xTable[iconIndex++] = (short)itemX;
                        xTable[iconIndex++] = (short)lineY;
                        xTable[iconIndex++] = (short)iconH;
                        if (maxLineHeight < iconH)
                        {
                            maxLineHeight = iconH;
                        }
                        segmentEnd = cursorX;
                        if (pos == text_length)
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
                                costTable2[lineIndex] = (short)(lineY + lineOffset);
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
                        xTable[iconIndex++] = (short)code;
                        xTable[iconIndex++] = (short)itemX;
                        xTable[iconIndex++] = (short)lineY;
                        xTable[iconIndex++] = (short)iconH;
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
                for (; pos < text_length && text.charAt(pos) == ' '; pos++) { }
                break;

            default:
                {
                    pos--;
                    int startX = pos;
                    int endIndex = -1;
                    int max_X1 = rightEdge - cursorX;
                    boolean seen_wordbrk = false;
                    int max_wordwidth = floatRight - floatLeft;
                    for (; pos <= text_length; pos++)
                    {
                        int c = pos == text_length ? -1 : (int)text.charAt(pos);
                        // These characters end a word: space, newline, tab, codes 19 to 28, and
                        // end of text (-1). A space does not end the run, so one run takes as many
                        // words as fit on the line.
                        if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1)
                        {
                            int calc_w = measureText(font, text.substring(startX, pos));
                            if (calc_w > max_X1)
                            {
                                // Backs up to the last word end that fitted. seen_wordbrk forces a
                                // line break after this run when the overflowing part would fit on
                                // a fresh line.
                                if (endIndex >= 0)
                                {
                                    pos = endIndex;
                                    if (c == 32 && calc_w - wordWidth < max_wordwidth)
                                    {
                                        seen_wordbrk = true;
                                    }
                                    break;
                                }
                                // Nothing fits here yet, but the word fits a full-width line, so
                                // break and retry the word at the line start.
                                if (max_X1 < max_wordwidth && calc_w < max_wordwidth)
                                {
                                    pos = startX;
                                    isBreak = true;
                                    break;
                                }
                                // word wider than the line: split it where it stops fitting
                                pos = startX + 1;
                                int fit_w;
                                int old_rsp = fit_w = measureText(font, text.substring(startX, pos));
                                for (; fit_w < max_X1; fit_w = measureText(font, text.substring(startX, pos)))
                                {
                                    pos++;
                                    old_rsp = fit_w;
                                }
                                wordWidth = old_rsp;
                                // If not even one character fits, break when a fresh line would
                                // hold it. Otherwise force one character so the loop always
                                // advances.
                                if (startX == --pos)
                                {
                                    if (fit_w < max_wordwidth)
                                    {
                                        isBreak = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = measureText(font, text.substring(startX, pos));
                                }
                                break;
                            }
                            endIndex = pos;
                            wordWidth = calc_w;
                            // A delimiter other than a space ends the run. Trailing spaces are
                            // dropped from the measured width.
                            if (c != 32)
                            {
                                for (; text.charAt(pos - 1) == ' '; pos--) { }
                                wordWidth = pos > startX ? measureText(font, text.substring(startX, pos)) : 0;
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
                        bonusTable[runIndex++] = (short)startX;
                        bonusTable[runIndex++] = (short)(pos - startX);
                        bonusTable[runIndex++] = (short)itemX;
                        bonusTable[runIndex++] = (short)lineY;
                        bonusTable[runIndex++] = (short)wordWidth;
                        bonusTable[runIndex++] = (short)lineHeight;
                        if (seen_wordbrk)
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
            if (pos == text_length)
            {
                isBreak = true;
            }
            if (alignChanged || isBreak)
            {
                // shift the finished segment horizontally for right or centered alignment
                if (layoutMode < cursorX)
                {
                    layoutMode = cursorX;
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
                        if (bonusTable[hAlignRunStart] >= 0)
                        {
                            bonusTable[hAlignRunStart + 2] += alignOfs;
                            hAlignRunStart += 6;
                        } else
                        {
                            hAlignRunStart++;
                        }
                    }
                    for (; hAlignIconStart < iconIndex; hAlignIconStart += 4)
                    {
                        xTable[hAlignIconStart + 1] += alignOfs;
                    }
                    // After a right-aligned segment, the right edge moves to just left of it, so
                    // later text on the line stays clear of it.
                    if (align == 1)
                    {
                        layoutMode = rightEdge;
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
                    if (bonusTable[vAlignRunStart] >= 0)
                    {
                        // Runs are centred in the line. A 12-high run in a 20-high line moves down
                        // by 4.
                        bonusTable[vAlignRunStart + 3] += (maxLineHeight - bonusTable[vAlignRunStart + 5]) / 2;
                        vAlignRunStart += 6;
                    } else
                    {
                        vAlignRunStart++;
                    }
                }
                for (; vAlignIconStart < iconIndex; vAlignIconStart += 4)
                {
                    xTable[vAlignIconStart + 2] += (maxLineHeight - xTable[vAlignIconStart + 3]) / 2;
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
                costTable2[lineIndex] = (short)lineY;
                lineIndex++;
            }
        }

        // Pads the line table so the text height covers a float that reaches below the last line.
        while (lineY <= floatBottom)
        {
            lineY += lineHeight;
            costTable2[lineIndex] = (short)lineY;
            lineIndex++;
        }
        textHeight = lineY;
        glyphCount = runIndex;
        iconCount = iconIndex;
        lineCount = lineIndex;
        // find the first line from which the rest of the text fits into the view
        while (lineIndex > 1)
        {
            lineIndex--;
            if (costTable2[lineCount - 1] - costTable2[lineIndex - 1] > height)
            {
                lineIndex++;
                break;
            }
        }
        scrollLineCount = lineIndex;
        confirmOn = true;
        busy = false;
    }

    private static void paintText(int font, int x, int y, int scroll)
    {
        if (!confirmOn)
        {
            return;
        }
        int old_color = graphics.getColor();
        int orig_font = font;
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
        int bottom = top + boxHeight - (cursorCol2 - boxY << 1) + 2;
        int left = winLeft < 0 ? 0 : winLeft;
        int clipTop = top > winTop ? top : winTop;
        setClip(left, clipTop, (right < winRight ? right : winRight) - left, (bottom < winBottom ? bottom : winBottom) - clipTop);
        int scrollTop = scroll;
        // With an active line set, drawing stops at that line's Y. Otherwise it stops just past
        // the view.
        int limit = activeIndex >= 0 ? (int)costTable2[activeIndex] : viewHeight + 1;
        int overflow;
        // Scrolling is clamped to the overflow. With textHeight 200 and viewHeight 80, a scroll of
        // 150 becomes 120.
        if ((overflow = textHeight - viewHeight) > 0 && scroll > overflow)
        {
            scrollTop = overflow;
        }
        while (runPos < glyphCount)
        {
            if (bonusTable[runPos] < 0)
            {
                int code;
                if ((code = -bonusTable[runPos] - 1) < 16383)
                {
                    // Font code 0 goes back to the font passed in. Colour code 0 goes back to the
                    // colour in use on entry.
                    font = code == 0 ? orig_font : fontForCode(code);
                } else
                {
                    code -= 16383;
                    int col;
                    if (code == 0)
                    {
                        col = old_color;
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
            if ((runY = bonusTable[runPos + 3] - scrollTop) >= limit)
            {
                break;
            }
            // Runs above the view are skipped. Runs are stored top to bottom, so the first run
            // below the view ends the loop.
            if (runY > -bonusTable[runPos + 5] && runY <= viewHeight)
            {
                int drawY = runY + y;
                int drawX = x + bonusTable[runPos + 2];
                short start = bonusTable[runPos];
                drawLabel(font, layoutString.substring(start, start + bonusTable[runPos + 1]), drawX, drawY, 20);
            } else
            if (runY >= 0)
            {
                break;
            }
            runPos += 6;
        }
        int iconY;
        for (int iconPos = 0; iconPos < iconCount && (iconY = xTable[iconPos + 2] - scrollTop) < limit; iconPos += 4)
        {
            if (iconY >= -xTable[iconPos + 3] && iconY < viewHeight)
            {
                int x2 = x + xTable[iconPos + 1];
                short animIdx = xTable[iconPos];
                int font2 = iconY + y;
                int drawOnly2;
                if ((drawOnly2 = actionType) == 1)
                {
                    int digitOffset = (getFontSize(3) - getFontSize(5)) / 2;
                    switch (animIdx)
                    {
                    case 1: // '\001'
                        setClip(0, 0, screenWidth, screenHeight);
                        font2 -= 33;
                        drawSprite(891, x2, font2, 17, 0);
                        if (actionCount >= 6)
                        {
                            font2 += 28;
                            drawSprite(rewardIcons[4], x2, font2, 3, 0);
                            // One-shot flag: clearing it makes the highlight animation start only
                            // once.
                            if (actionActive)
                            {
                                actionActive = false;
                                drawAnimated(61, x2, font2, iconWidth(rewardIcons[4]) << 1, iconHeight(rewardIcons[4]) << 1, 400, 1000, true);
                            }
                        }
                        break;

                    case 3: // '\003'
                        if (actionCount >= 1)
                        {
                            // actionProgress is fixed point with 16384 as one. Progress 8192 on a
                            // value of 300 shows 150. A step shows once actionCount reaches it,
                            // grows while actionCount equals it, and shows in full after that.
                            drawLabel(5, formatScore((actionCount == 1 ? actionProgress : 16384) * chorusLevel >> 14), x2, font2 + digitOffset, 20);
                        }
                        break;

                    case 4: // '\004'
                        if (actionCount >= 2)
                        {
                            drawLabel(5, formatScore((actionCount == 2 ? actionProgress : 16384) * bonusValue >> 14), x2, font2 + digitOffset, 20);
                        }
                        break;

                    case 5: // '\005'
                        drawHealthBar(font2);
                        break;

                    case 6: // '\006'
                        if (actionCount >= 3)
                        {
                            drawLabel(5, formatScore(chorusLevel + bonusValue), x2, font2 + digitOffset, 20);
                        }
                        break;

                    case 8: // '\b'
                        drawSprite(1421, x2, font2, 20, 0);
                        break;

                    case 9: // '\t'
                        if (actionCount >= 4)
                        {
                            drawLabel(3, new StringBuffer().append("").append(countValue).toString(), x2, font2, 20);
                        }
                        break;

                    case 10: // '\n'
                        drawSprite(1422, x2, font2, 20, 0);
                        break;

                    case 11: // '\013'
                        if (actionCount >= 5)
                        {
                            int progress = actionCount == 5 ? actionProgress : 16384;
                            drawLabel(3, new StringBuffer().append("").append(progress * extraValue >> 14).toString(), x2, font2, 20);
                        }
                        break;

                    case 19: // '\023'
                        if (!hasBonus && actionCount >= 6)
                        {
                            drawGauge(actionCount == 6 ? actionProgress : 16384, x2, font2);
                        }
                        break;

                    default:
                        break;
                    }
                } else
                if (drawOnly2 == 2)
                {
                    int plus = chorusLevel + bonusValue;
                    switch (animIdx)
                    {
                    case 1: // '\001'
                        drawLabel(5, formatScore(plus), x2, font2, 17);
                        break;

                    case 2: // '\002'
                        drawLabel(5, formatScore(max(0, plus - baseValue)), x2, font2, 17);
                        break;

                    default:
                        break;
                    }
                } else
                if (drawOnly2 == 3 && animIdx >= 1 && animIdx <= 21)
                {
                    int id2;
                    drawSprite(id2 = getAchievementIcon(animIdx - 1), x2, font2, 20, 0);
                    if (actionActive)
                    {
                        actionActive = false;
                        drawAnimated(61, x2 + iconWidth(id2) / 2, font2 + iconHeight(id2) / 2, iconWidth(id2), iconHeight(id2), 400, 1000, true);
                        iconHeight(id2);
                        drawMenuRowFixed(62, screenWidth >> 1, font2 + iconHeight(id2) / 2, 70, 70, 2000, 500, 20);
                    }
                }
                if (animIdx >= 31 && animIdx <= 42 && (!editLocked && active || !active))
                {
                    // Icon codes 31 to 42 draw sprites 1581 to 1592.
                    drawSprite(animIdx + 1581 - 31, x2, font2, 20, 0);
                }
                switch (animIdx)
                {
                case 20: // '\024'
                    {
                        int m;
                        if ((m = getScreenMusicId()) > -1)
                        {
                            if (m == 887)
                            {
                                drawSprite(m, x2, font2 + 17, 20, 0);
                                drawIcon(1344, x2 + 6, font2 + 5 + 7, 1);
                                for (int i = 4; i >= 0; i--)
                                {
                                    drawSprite(i < 1 ? 1386 : 1390, x2 + 6 + (i * 5 - 10), font2 + 7, 17, 0);
                                }
                                break;
                            }
                            drawSprite(m, x2, font2, 20, 0);
                        }
                        break;
                    }

                case 43: // '+'
                    if (easyScores[((hasBonus ? (byte)-1 : playerStats[5]) - 1) * 3 + 2] > 0)
                    {
                        drawSprite(832, x2, font2, 20, 0);
                        break;
                    }
                    if (countOwned(hasBonus ? -1 : (int)playerStats[5]) >= countOwnedUpTo(hasBonus ? -1 : (int)playerStats[5], 2))
                    {
                        drawSprite(831, x2, font2, 20, 0);
                        break;
                    }
                    if (countOwned(hasBonus ? -1 : (int)playerStats[5]) > 0)
                    {
                        drawSprite(830, x2, font2, 20, 0);
                    }
                    break;

                case 44: // ','
                    drawSprite(843, x2, font2, 20, 0);
                    break;

                case 45: // '-'
                    drawSprite(845, x2, font2, 20, 0);
                    break;

                case 46: // '.'
                    drawSprite(1416, x2, font2, 20, 0);
                    break;

                case 47: // '/'
                    drawSprite(1419, x2, font2, 20, 0);
                    break;

                case 99: // 'c'
                    drawHealthBar(font2);
                    break;

                case 103: // 'g'
                    drawSprite(848, x2, font2, 20, 0);
                    break;

                case 105: // 'i'
                    drawSprite(848, x2, font2, 20, 0);
                    break;

                case 107: // 'k'
                    drawSprite(850, x2, font2, 20, 0);
                    break;

                case 108: // 'l'
                    drawSprite(850, x2, font2, 20, 0);
                    break;

                case 109: // 'm'
                    drawSprite(851, x2, font2, 20, 0);
                    break;

                case 120: // 'x'
                    drawSprite(878, x2, font2, 20, 0);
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

        setClip(winLeft, winTop, winWidth, winHeight);
        graphics.setColor(old_color);
    }

    private static void setTextBounds(int style, String text, int x, int y, int w, int h, int view_w, int view_h, int centerType, boolean saveArgs)
    {
        // Lays out in font 3, 2 pixels narrower than the box, centred, and saves the arguments.
        layoutText(-1, 3, text, w - 2, h, true, true);
        // Lines per page, never less than 1.
        if ((autoSave2 = h / getFontSize(3)) < 1)
        {
            autoSave2 = 1;
        }
        hidePanel = 1;
        // count the pages the text is split into
        for (int i = 1; i < lineCount; i++)
        {
            if (costTable2[i] - costTable2[currentLine] >= viewHeight)
            {
                currentLine = i - 1;
                hidePanel++;
            }
        }

        comboCount2 = scrollLineCount - 1;
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        cursorRow = boxX;
        cursorCol2 = boxY;
        int txtH3;
        if ((txtH3 = textHeight) < boxHeight)
        {
            // Text shorter than the box is centred vertically inside it.
            cursorCol2 += boxHeight - txtH3 >> 1;
        }

        if (centerType != 0)
        {
            // Bits 4 and 8 only adjust a single-page box. Both bits centre the box on the text. 4
            // alone puts the box and text at the bottom. 8 alone keeps the text at the top.
            if (hidePanel == 1)
            {
                int diff = h - txtH3;
                if ((centerType & 4) != 0 && (centerType & 8) != 0)
                {
                    boxY += diff >> 1;
                    boxHeight -= diff;
                } else
                if ((centerType & 4) != 0)
                {
                    boxY = cursorCol2 = boxY + boxHeight - txtH3;
                    boxHeight = txtH3;
                } else
                if ((centerType & 8) != 0)
                {
                    cursorCol2 = boxY;
                    boxHeight = txtH3;
                }
            }
            // Bits 1 and 2 shrink the box towards the widest laid-out line.
            int diff = w - layoutMode;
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
        initialCursorRow = cursorRow;
        initialCursorCol = cursorCol2;
    }

    private static boolean scrollPage(int direction)
    {
        // animOffset uses line Ys scaled by 1024. When moving back from a spot between lines, it
        // first snaps to the current line's top instead of going up a page.
        if (direction == 4 && (animOffset & 0x3ff) != 0 && !isScrolling())
        {
            animateTo(250, -(animOffset - (costTable2[currentLine] << 10)));
            return true;
        }
        // Direction 2 moves forward and 4 moves back. Both clamp to the scrollable range and
        // return false at the ends.
        if (direction == 2 && ++currentLine > comboCount2)
        {
            currentLine = comboCount2;
            return false;
        }
        if (direction == 4 && --currentLine < 0)
        {
            currentLine = 0;
            return false;
        }
        animateTo(250, (costTable2[currentLine] << 10) - animOffset);
        return true;
    }

    /**
     * Moves the text origin and the box by the same amount, which keeps the text offset that
     * paintText uses for its clip.
     */
    private static void shiftOrigin(int newX, int newY)
    {
        int deltaX = newX - cursorRow;
        int deltaY = newY - cursorCol2;
        cursorRow = newX;
        cursorCol2 = newY;
        boxX += deltaX;
        boxY += deltaY;
    }

}
