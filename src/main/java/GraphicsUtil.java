/*
 * Draws a sub-rectangle of an image by narrowing the clip, optionally mirrored through the Nokia
 * DirectGraphics extension, and runs a horizontal selection strip kept in one int array.
 * layoutSlots builds that array; scrollUp and scrollDown move its selection cell; selectedItem and
 * findSlot read it, findSlot sliding a visible window to follow the selection. wrapText splits
 * text into lines that fit a pixel width, asking findLineBreak for each line's end, which measures
 * with the font held in GameCanvas state; a slash in the text forces a break.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

    private GraphicsUtil() {
    }

    /**
     * The w by h region at (offX, offY) of img lands at (x, y): the clip is narrowed to that
     * rectangle's overlap with the current clip, and the whole image is drawn shifted by the
     * offsets. Anchor 20 is TOP | LEFT.
     */
    public static final void drawClippedImage(Graphics g, Image img, int x, int y, int offX, int offY, int w, int h, int flip) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // With no overlap nothing is drawn and the clip is left as found.
        if (x + w <= clipX || x >= clipX + clipW || y + h <= clipY || y >= clipY + clipH) {
            return;
        }
        int regionX = x;
        int regionY = y;
        if (regionX < clipX) {
            regionX = clipX;
        }
        if (regionY < clipY) {
            regionY = clipY;
        }
        // Example: x = 5, w = 20, clipX = 10 gives regionX = 10 and regionW = 15.
        int regionW = x + w - regionX;
        int regionH = y + h - regionY;
        if (regionX + regionW > clipX + clipW) {
            regionW = clipX + clipW - regionX;
        }
        if (regionY + regionH > clipY + clipH) {
            regionH = clipY + clipH - regionY;
        }
        g.setClip(regionX, regionY, regionW, regionH);
        if (flip == 0) {
            g.drawImage(img, x - offX, y - offY, 20);
        } else {
            // 1 mirrors horizontally, 2 mirrors vertically
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            switch (flip) {
                case 1:
                    // Mirroring moves the wanted region, so the source offset is measured from the
                    // opposite edge. Any flip other than 0, 1 or 2 draws nothing.
                    dg.drawImage(img, x - (img.getWidth() - offX - w), y - offY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    break;
                case 2:
                    dg.drawImage(img, x - offX, y - (img.getHeight() - offY - h), 20, DirectGraphics.FLIP_VERTICAL);
                    break;
            }
        }
        // Restores the caller's clip after the narrowed draw.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final int[] layoutSlots(int startX, int totalW, int itemW, boolean[] flags) {
        // Example: totalW = 100, itemW = 20 and three true flags give count = min(5, 3) = 3.
        int count = totalW / itemW;
        int available = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                available++;
            }
        }
        if (count > available) {
            count = available;
        }
        // Layout: [visible count, item count, selection, slot positions..., item indices...]
        int[] result = new int[3 + count + available];
        result[0] = count;
        result[1] = available;
        result[2] = 0;
        // Leftover width is shared among count + 1 equal gaps: (100 - 60) / 4 = 10, so slots sit
        // at startX + 10, 40 and 70; with no true flags the divisor is 1 and the array holds just
        // its three header cells.
        int pad = (totalW - itemW * count) / (count + 1);
        for (int i = 0; i < count; i++) {
            result[3 + i] = startX + (itemW + pad) * i + pad;
        }
        int pos = 0;
        // Lists the index of each true flag in order, so the selection cell indexes into these
        // flag positions.
        for (int i = 0; i < available; i++) {
            while (!flags[pos]) {
                pos++;
            }
            result[3 + count + i] = pos++;
        }
        return result;
    }

    public static void scrollUp(int[] layout) {
        if (layout[2] > 0) {
            layout[2]--;
        }
    }

    public static void scrollDown(int[] layout) {
        // Keeps the selection in [0, available - 1]; with zero items it stays at 0.
        if (layout[2] < layout[1] - 1) {
            layout[2]++;
        }
    }

    public static int selectedItem(int[] layout) {
        // Needs at least one available item, since the selection is read from the index list after
        // the slot positions.
        return layout[3 + layout[0] + layout[2]];
    }

    public static int findSlot(int[] layout, int item) {
        int visible = layout[0];
        int total = layout[1];
        int first = 0;
        int last = visible - 1;
        // Slides a visible-length window right until its midpoint reaches the selection or it
        // touches the last item. Example: visible 3, total 5, selection 3 moves the window 0..2 to
        // 1..3 to 2..4.
        while (last < total - 1) {
            if ((first + last) / 2 >= layout[2]) {
                break;
            }
            first++;
            last++;
        }
        int indexStart = 3 + visible;
        for (int i = 0; i < total; i++) {
            if (layout[indexStart + i] != item) {
                continue;
            }
            // A listed item outside the window returns -2; one inside returns its slot's x
            // position.
            if (i < first || i > last) {
                return -2;
            }
            return layout[3 + (i - first)];
        }
        // An unlisted item whose value lies past a hidden neighbour's index on either side also
        // returns -2; any other unlisted item returns -1.
        if (first > 0 && item < layout[indexStart + first - 1] || last < total - 1 && item > layout[indexStart + last + 1]) {
            return -2;
        }
        return -1;
    }

    public static final String[] wrapText(String text, int maxWidth) {
        Vector out = new Vector();
        int walk = 0;
        while (walk < text.length()) {
            int pos = walk;
            // Skips leading spaces, and a slash right after a space, so a new line never begins
            // with them.
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
                if (pos < text.length() && text.charAt(pos) == '/') {
                    pos++;
                }
            }
            walk = findLineBreak(text, pos, maxWidth);
            out.addElement(text.substring(pos, walk));
            // Consumes the slash a line stopped at, so "ab/cd" yields "ab" and "cd" when both fit.
            if (walk < text.length() && text.charAt(walk) == '/') {
                walk++;
            }
        }
        String[] result = new String[out.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) out.elementAt(i);
        }
        return result;
    }

    private static int findLineBreak(String text, int start, int maxWidth) {
        Font font = GameCanvas.getState().font;
        // Starts from how many sample-character widths fit in maxWidth, plus one, then grows end
        // while the substring stays narrower than maxWidth and backs off one step.
        int end = start + (maxWidth / font.stringWidth("\u4e2d") + 1);
        int slash = text.indexOf(47, start);
        while (end <= text.length() && font.substringWidth(text, start, end - start) < maxWidth) {
            end++;
        }
        end--;
        // A slash before that end takes precedence as the break; otherwise end is clamped to the
        // text length.
        if (slash != -1 && slash < end) {
            end = slash;
        } else if (text.length() < end) {
            end = text.length();
        }
        return end;
    }
}
