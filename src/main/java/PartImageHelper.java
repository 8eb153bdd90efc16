/** Reads and sets the image of a frame part in SpriteSet's frame and image tables. */
public class PartImageHelper {

    /** Reads the image index of the first part of the frame at (group, set, frame). */
    public static int getFirstPartImage(int group, int set, int frame) {
        SpriteSet s = SpriteSet.getInstance();
        short[][][] frameGroups = s.getFrames();
        short[][] frameParts = s.getFrameParts();
        short[] imageInfo = s.getImageInfo();
        // Image info is stored as records of 5 shorts. Entry 0 of the frame's part list selects
        // the record, and the record's first short is returned.
        return imageInfo[frameParts[frameGroups[group][set][frame]][0] * 5];
    }

    /** Writes imageIndex into the image info record of the last part of every frame in the group. */
    public static void setLastPartImage(int group, int imageIndex) {
        SpriteSet s = SpriteSet.getInstance();
        short[][][] frameGroups = s.getFrames();
        short[][] frameParts = s.getFrameParts();
        short[] imageInfo = s.getImageInfo();
        for (int set = 0; set < frameGroups[group].length; set++) {
            for (int frame = 0; frame < frameGroups[group][set].length; frame++) {
                short frameId = frameGroups[group][set][frame];
                // The record index here is read from the third-from-last entry of the frame's part
                // list, not entry 0 as in getFirstPartImage.
                int lastPartStart = frameParts[frameId].length - 3;
                int infoIndex = frameParts[frameId][lastPartStart];
                imageInfo[infoIndex * 5] = (short) imageIndex;
            }
        }
    }
}
