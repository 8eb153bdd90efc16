/*
 * Loads sprite animation data from two packed resources and draws it with `Graphics`. `load` reads
 * the index resource "d.x", which holds the frame groups, the frame parts, the image regions and a
 * table of byte offsets. It creates empty slots for four kinds of payload: images, frame-mapper
 * state grids, short tables and string lists. `preload`, `loadWithPalette` and `markLoaded` only
 * set flags in `loaded`. `restoreUnloaded` then decodes every flagged slot that is still empty
 * from "r.x", reading the slots in offset-table order. `draw` and `getBounds` walk the frame →
 * part → image-region chain, and an empty group reuses another group with an optional flip.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet {
	/**
	 * Indexed by group, then frame set, then frame position; each value is an index into
	 * `frameParts`.
	 */
	private short[][][] frameGroups;
	/**
	 * Each row holds triples of (`imageInfo` entry, x offset, y offset) for one frame.
	 */
	private short[][] frameParts;
	/**
	 * Flat array of five shorts per entry: image slot, source x, source y, width, height.
	 */
	private short[] imageInfo;
	
	/**
	 * Two shorts per group: the flip mode, then the group it reuses when its own frame list is
	 * empty.
	 */
	private short[] groupMirror;
	
	private Image[] images;
	/**
	 * Per image slot, either null or a pair {fromColors, toColors} to apply when that image is
	 * next decoded.
	 */
	private int[][][] paletteRemaps;

	/**
	 * Grids of objects built by `frameMapper`, decoded from the second section of the offset
	 * table.
	 */
	private Object[][][][] fps;
	private short[][][] s;
	private String[][] strings;
	
	/**
	 * Byte positions in `rawData` for every slot, in the order images, `fps`, `s`, `strings`;
	 * `loaded` uses the same indexing.
	 */
	private int[] offsets;
	/**
	 * Contents of "r.x" after its size prefix, read once by `restoreUnloaded` and then kept.
	 */
	private byte[] rawData;
	private boolean[] loaded;
	
	private long[] crcTable;
	
	private FrameMapper frameMapper;
	public static SpriteSet instance = null;
	
	private int progress;
	private int ticksPerStep = 1;
	private int stepSize = 1;
	
	private SpriteSet() {	
		rawData = null;
		frameMapper = new FrameMapper();
	}
	
	public static SpriteSet getInstance() {
		if(instance == null)
			instance = new SpriteSet();
		
		return instance;
	}
	
	/**
	 * Must run before any other method, because every array used elsewhere is created here; on an
	 * `IOException` the error is logged and the later fields stay null.
	 */
	public void load() {
		DataInputStream input = null; 
		
		try {
			input = new DataInputStream(GameScreen.getState().getMidlet().getClass().getResourceAsStream("d.x"));
			
			// Leading four bytes are read and discarded.
			input.readInt();
			
			short nFrameGroups = readShort(input);
			frameGroups = new short[nFrameGroups][][];
			groupMirror = new short[nFrameGroups * 2];
			for(int i = 0; i < nFrameGroups; i++) {
				groupMirror[i * 2 + 0] = readShort(input);
				groupMirror[i * 2 + 1] = readShort(input);
				
				short nFrameGroup = readShort(input);
				frameGroups[i] = new short[nFrameGroup][];
				for(int j = 0; j < nFrameGroup; j++) {
					short nFrames = readShort(input);
					frameGroups[i][j] = new short[nFrames];
					for(int k = 0; k < nFrames; k++) {
						frameGroups[i][j][k] = readShort(input);
					}
				}
			}
			
			short nFrameParts = readShort(input);
			frameParts = new short[nFrameParts][];
			for(int i = 0; i < nFrameParts; i++) {
				short nFrameDatas = readShort(input);
				// Three shorts per part, so a frame with 4 parts gets a row of length 12.
				frameParts[i] = new short[nFrameDatas * 3];
				for(int j = 0; j < nFrameDatas; j++) {
					frameParts[i][j * 3 + 0] = readShort(input);
					// Stored coordinates carry a +64 bias, so a stored 60 becomes -4, letting
					// small negative offsets fit the one-byte form of `readShort`.
					frameParts[i][j * 3 + 1] = (short) (readShort(input) - 64);
					frameParts[i][j * 3 + 2] = (short) (readShort(input) - 64);
				}
			}
			
			short nImageInfos = readShort(input);
			imageInfo = new short[nImageInfos * 5];
			for(int i = 0; i < nImageInfos; i++) {
				imageInfo[i * 5 + 0] = readShort(input);
				imageInfo[i * 5 + 1] = readShort(input);
				imageInfo[i * 5 + 2] = readShort(input);
				imageInfo[i * 5 + 3] = readShort(input);
				imageInfo[i * 5 + 4] = readShort(input);
			}
			
			short nImages = readShort(input);
			images = new Image[nImages];
			paletteRemaps = new int[nImages][][];
			for(int i = 0; i < nImages; i++) {
				images[i] = null;
				paletteRemaps[i] = null;
			}
			
			// The table must exist before `remapPalette` can recompute checksums during
			// `restoreUnloaded`.
			buildCrcTable();
			
			short count = readShort(input);
			fps = new Object[count][][][];
			for(int i = 0; i < count; i++) {
				fps[i] = null;
			}

			count = readShort(input);
			s = new short[count][][];
			for(int i = 0; i < count; i++) {
				s[i] = null;
			}

			count = readShort(input);
			strings = new String[count][];
			for(int i = 0; i < count; i++) {
				strings[i] = null;
			}
			
			// Here `count` holds the strings count; the offset table has one int per slot across
			// all four sections.
			int nOffsets = nImages + fps.length + s.length + count;
			offsets = new int[nOffsets];
			loaded = new boolean[nOffsets];
			for(int i = 0; i < nOffsets; i++) {
				offsets[i] = input.readInt();
				loaded[i] = false;
			}
			
			throttle();
		} catch(IOException e) {
			GameScreen.getState().logError(e);
		} finally {
			try {
				if(input != null)
					input.close();
			} catch(Exception e) {
				GameScreen.getState().logError(e);
			}
		}
	}
	
	/**
	 * Only flags the images used by every frame of the group; nothing is decoded until
	 * `restoreUnloaded` runs.
	 */
	public void preload(int index) {
		int start, i;
		short j;
		
		for(start = 0; start < frameGroups[index].length; start++) {
			for(i = 0; i < frameGroups[index][start].length; i++) {
				j = frameGroups[index][start][i];
				for(int k = 0; k < frameParts[j].length / 3; k++) {
					// The part's first value selects an `imageInfo` entry, whose first field is
					// the image slot, so `loaded` is indexed in the image section.
					short image = imageInfo[frameParts[j][k * 3 + 0] * 5];
					loaded[image] = true;
				}
			}
		}
		
		throttle();
	}
	
	public void loadWithPalette(int index, int[] fromColors, int[] toColors) {
		int start, i;
		short j;
		
		for(start = 0; start < frameGroups[index].length; start++) {
			for(i = 0; i < frameGroups[index][start].length; i++) {
				j = frameGroups[index][start][i];
				for(int k = 0; k < frameParts[j].length / 3; k++) {
					short image = imageInfo[frameParts[j][k * 3 + 0] * 5];
					loaded[image] = true;
					
					// The colour arrays are kept by reference, not copied, and are consulted only
					// when this image is next decoded.
					paletteRemaps[image] = new int[2][];
					paletteRemaps[image][0] = fromColors;
					paletteRemaps[image][1] = toColors;
				}
			}
		}
		
		throttle();
	}
	
	/**
	 * Clears flags, images and remaps for every image the group uses, including images that other
	 * groups also draw.
	 */
	public void unload(int index) {
		int start, i;
		short j;
		
		for(start = 0; start < frameGroups[index].length; start++) {
			for(i = 0; i < frameGroups[index][start].length; i++) {
				j = frameGroups[index][start][i];
				for(int k = 0; k < frameParts[j].length / 3; k++) {
					short image = imageInfo[frameParts[j][k * 3 + 0] * 5];
					loaded[image] = false;
					images[image] = null;
					paletteRemaps[image] = null;
				}
			}
		}
	}
	
	/**
	 * `index` counts within the strings section, so it is shifted past the image, `fps` and `s`
	 * sections of `loaded`.
	 */
	public void markLoaded(int index) {
		int actualIndex = index + images.length + fps.length + s.length;
		loaded[actualIndex] = true;
	}
	
	public String[] getStrings(int index) { return strings[index]; }
	
	/**
	 * First drops any slot whose flag is off, then decodes every slot that is flagged but empty;
	 * slots that are already present are kept as they are.
	 */
	public void restoreUnloaded() {
		int i;
		int j = 0;
		
		for(i = 0; i < images.length; i++) {
			if(!loaded[j]) {
				images[i] = null;
			}
			j++;
		}
		for(i = 0; i < fps.length; i++) {
			if(!loaded[j]) {
				fps[i] = null;
			}
			j++;
		}
		for(i = 0; i < s.length; i++) {
			if(!loaded[j]) {
				s[i] = null;
			}
			j++;
		}
		for(i = 0; i < strings.length; i++) {
			if(!loaded[j]) {
				strings[i] = null;
			}
			j++;
		}
		
		System.gc();
		
		DataInputStream input = null;
		
		try {
			// "r.x" is read only once; later calls reuse the cached bytes.
			if(rawData == null) {
				input = new DataInputStream(GameScreen.getState().getMidlet().getClass().getResourceAsStream("r.x"));
				
				rawData = new byte[input.readInt()];	// Size
				input.readFully(rawData);
				input.close();
				
				throttle();
			}
			
			input = new DataInputStream(new ByteArrayInputStream(rawData));
			j = 0;
			byte[] buf;
			int size, previous;
			int k, m;
			
			// `previous` tracks the stream position as an offset, so each load skips only the gap
			// from the end of the last entry read.
			input.skipBytes(offsets[j]);
			previous = offsets[j];
			
			// Images
			for(k = 0; k < images.length; k++) {
				// A slot already present is passed over without reading; the offset check on the
				// next loaded slot skips its bytes.
				if(images[k] == null && loaded[j]) {
					if(offsets[j] != previous)
						input.skipBytes(offsets[j] - previous);

					size = input.readInt();
					buf = new byte[size];
					input.read(buf);
					
					// Recolouring happens on the encoded bytes before decoding, and the remap is
					// discarded afterwards, so a later reload uses the original colours.
					if(paletteRemaps[k] != null) {
						remapPalette(buf, paletteRemaps[k][0], paletteRemaps[k][1]);
					}
					
					images[k] = Image.createImage(buf, 0, size);
					paletteRemaps[k] = null;
					
					// This assumes each entry ends exactly where the next offset begins.
					if(j < offsets.length - 1)
						previous = offsets[j + 1];
					
					throttle();
				}
				
				j++;
			}
			
			// FPSs
			short h, l, r;
			Object p = null;
			
			for(k = 0; k < fps.length; k++) {
				if(fps[k] == null && loaded[j]) {
					if(offsets[j] != previous)
						input.skipBytes(offsets[j] - previous);
					
					h = readShort(input);
					l = readShort(input);
					r = readShort(input);
					
					// Three stored dimensions give `fps[k]` the shape [h][l][r], and each cell is
					// filled in turn below.
					fps[k] = new Object[h][l][r];
					
					for(i = 0; i < h; i++) {
						for(int d = 0; d < l; d++) {
							for(int d2 = 0; d2 < r; d2++) {
								// Stored type is offset by one; zero means an empty slot
								int type = readShort(input) - 1;
								if(type < 0) {
									fps[k][i][d][d2] = null;
									continue;
								}

								p = frameMapper.createState(type);
								short components = readShort(input);
								
								for(m = 0; m < components; m++) {
									short value = readShort(input);
									
									// A stored 127 leaves that component as `createState` produced
									// it.
									if(value != 127) {
										frameMapper.setComponent(type, p, m, value);
									}
								}
								
								fps[k][i][d][d2] = p;
							}
						}
					}
					
					if(j < offsets.length - 1)
						previous = offsets[j + 1];
					
					throttle();
				}
				
				j++;
			}
			
			// 2 Dim
			for(k = 0; k < s.length; k++) {
				if(s[k] == null && loaded[j]) {
					if(offsets[j] != previous)
						input.skipBytes(offsets[j] - previous);
					
					h = readShort(input);
					l = readShort(input);
					
					s[k] = new short[h][l];
					
					for(i = 0; i < h; i++) {
						for(int d = 0; d < l; d++) {
							s[k][i][d] = readShort(input);
						}
					}
					
					if(j < offsets.length - 1)
						previous = offsets[j + 1];
					
					throttle();
				}
				
				j++;
			}
			
			// Strings
			for(k = 0; k < strings.length; k++) {
				if(strings[k] == null && loaded[j]) {
					if(offsets[j] != previous)
						input.skipBytes(offsets[j] - previous);
					
					h = readShort(input);
					strings[k] = new String[h];
					for(i = 0; i < h; i++) {
						strings[k][i] = input.readUTF();
					}
					
					if(j < offsets.length - 1)
						previous = offsets[j + 1];
					
					throttle();
				}
				
				j++;
			}

		} catch(IOException e) {
			GameScreen.getState().logError(e);
		} finally {
			try {
				if(input != null)
					input.close();
			} catch(Exception e) {
				GameScreen.getState().logError(e);
			}
		}
	}
	
	public void throttle() {
		// When `progress` is a multiple of `ticksPerStep` it rises by `stepSize`, otherwise by 1.
		// For example, with (5, 3) it goes 0→3→4→5→8. Past 99 it is held at 99.
		progress += progress % ticksPerStep == 0 ? stepSize : 1;
		if(progress > 99)
			setProgress(99);
		
		// Each call also pauses for 10 ms, so long loads yield time between steps.
		try { Thread.sleep(10); }
		catch(Throwable e) { }
	}
	
	/**
	 * `ticksPerStep` is used as a modulus in `throttle` and must not be zero.
	 */
	public void setPacing(int ticksPerStep, int stepSize) {
		this.ticksPerStep = ticksPerStep;
		this.stepSize = stepSize;
	}
	
	public void setProgress(int progress) { this.progress = progress; }
	public int getProgress() { return progress; }
	
	/**
	 * Only the flags are reset; loaded data stays until `restoreUnloaded` drops the unflagged
	 * slots.
	 */
	public void clearLoaded() {
		for(int i = 0; i < loaded.length; i++) {
			loaded[i] = false;
		}
	}
	
	// One byte for small values; a negative first byte means a second byte follows
	private short readShort(DataInputStream input) throws IOException {
		// A non-negative byte is the value itself (0..127). With 0x40 clear, the low 6 bits are
		// joined with the next byte, so 0x81 0x05 gives 261. With 0x40 set, the sign-extended byte
		// is shifted, so 0xFF 0x00 gives -256.
		short value = input.readByte();
		if(value < 0) {
			byte next = input.readByte();
			if((value & 0x40) == 0)
				value = (short) ((value & 0x7F) << 8 | next & 0xFF);
			else
				value = (short) (value << 8 | next & 0xFF);
		}
		
		return value;
	}
	
	private void remapPalette(byte[] data, int[] fromColors, int[] toColors) {
		// Walks a chunked byte layout after an 8-byte header. Each chunk is a 4-byte length, a
		// 4-byte type, then the data and a 4-byte checksum, hence the step of 12 + len.
		int run = 8;		// Skip header
		int len = 0;
		while(run < data.length) {
			len = GameScreen.getState().readInt(data, run);
			if(GameScreen.getState().readInt(data, run + 4) == 0x504c5445)
				break;
			
			run += 12 + len;
		}
		
		// Moves `run` from the matched chunk's length field to the start of its data; `len` still
		// holds that chunk's length.
		run += 8;
		
		int idx;
		byte[] ct = new byte[4];
		// Each entry is 3 bytes of RGB, packed as 0x00RRGGBB to compare with fromColors. A match writes
		// the toColors value at the same position in its place.
		for(int i = 0; i < len / 3; i++) {
			ct[0] = 0;
			ct[1] = data[run + 0];
			ct[2] = data[run + 1];
			ct[3] = data[run + 2];
			
			idx = GameScreen.getState().readInt(ct, 0);
			for(int j = 0; j < fromColors.length; j++) {
				if(fromColors[j] == idx) {
					GameScreen.getState().writeInt(toColors[j], ct, 0);
					data[run + 0] = ct[1];
					data[run + 1] = ct[2];
					data[run + 2] = ct[3];
					
					break;
				}
			}
			
			run += 3;
		}
		
		// The checksum covers the type field and data (len + 4 bytes before `run`) and is written
		// just after the data, keeping the chunk consistent after recolouring.
		idx = crc32(data, run - len - 4, len + 4);
		GameScreen.getState().writeInt(idx, data, run);
	}
	
	/**
	 * Table-driven CRC-32: the register starts at all ones and is inverted at the end. Only the
	 * low byte of each signed buffer byte affects the lookup.
	 */
	private int crc32(byte[] buf, int offset, int len) {
	    long c = 0xFFFFFFFFL;

	    for (int i = 0; i < len; i++) {
	    	c = crcTable[(int) ((c ^ buf[offset + i]) & 0xFF)] ^ (c >> 8);
	    }
	    return (int) (c ^ 0xFFFFFFFFL);
	}
	
	private void buildCrcTable() {
         int i, j;
         long c;
         crcTable = new long[256];
         for (i = 0; i < 256; i++) {
                 c = i;
                 for (j = 0; j < 8; j++) {
                         if ((c & 1L) == 1L) {
                                 c = 0xEDB88320L ^ (c >> 1);
                         } else {
                                 c = c >> 1;
                         }
                         // Each entry ends as the value after all eight shift steps for that byte.
                         crcTable[i] = c;
                 }
         }
    }
	
	public short[][][] getFrames() { return frameGroups; }
	public short[][] getFrameParts() { return frameParts; }
	public short[] getImageInfo() { return imageInfo; }
	
	/**
	 * `frameMapper` works out the group and set from `values`; the result is the frame count of
	 * that pair.
	 */
	public int getPartCountFor(int index, Object values) {
		frameMapper.frameIndex = -1;
		frameMapper.tileIndex = -1;
		frameMapper.updateFrame(index, values);
		
		return getFrameLength(frameMapper.frameIndex, frameMapper.tileIndex);
	}
	
	public int getFrameLength(int frameGroup, int frameSet) {
		// An empty group counts the frames of the group it mirrors, as draw does.
		if(frameGroups[frameGroup].length == 0)
			frameGroup = groupMirror[frameGroup * 2 + 1];
		return frameGroups[frameGroup][frameSet].length;
	}
	
	/**
	 * Returns {minX, minY, width, height} for one frame, relative to the draw origin, without
	 * applying any mirror flip.
	 */
	public int[] getBounds(int frameGroup, int frameSet, int frameIndex) {
		int[] bounds = new int[4];
		int boundsX = Integer.MAX_VALUE;
		int boundsY = Integer.MAX_VALUE;
		int boundsMX = Integer.MIN_VALUE;
		int boundsMY = Integer.MIN_VALUE;
		int k;
		
		short j, y;
		short i = frameGroups[frameGroup][frameSet][frameIndex];
		for(int l = 0; l < frameParts[i].length / 3; l++) {
			k = frameParts[i][l * 3 + 0];
			j = frameParts[i][l * 3 + 1];
			y = frameParts[i][l * 3 + 2];
			
			if(j < boundsX)
				boundsX = j;
			if(y < boundsY)
				boundsY = y;
			// The right edge is the part's x plus its width from `imageInfo`. For example, a part
			// at -4 that is 20 wide reaches 16.
			if(j + imageInfo[k * 5 + 3] > boundsMX)
				boundsMX = j + imageInfo[k * 5 + 3];
			if(y + imageInfo[k * 5 + 4] > boundsMY)
				boundsMY = y + imageInfo[k * 5 + 4];
		}
		
		bounds[0] = boundsX;
		bounds[1] = boundsY;
		bounds[2] = boundsMX - boundsX;
		bounds[3] = boundsMY - boundsY;
		
		return bounds;
	}
	
	// Draw with datas
	public void drawObject(Graphics g, int index, Object values, int frameIndex, int x, int y) {
		frameMapper.frameIndex = -1;
		frameMapper.tileIndex = -1;
		frameMapper.updateFrame(index, values);
		
		draw(g, frameMapper.frameIndex, frameMapper.tileIndex, frameIndex, x, y);
	}
	
	/**
	 * `frameSet` must exist in the resolved group; `frameIndex` wraps modulo the set's frame
	 * count.
	 */
	public void draw(Graphics g, int frameGroup, int frameSet, int frameIndex, int dX, int dY) {
		short i, k, j, srcX, srcY, w, h;
		int x, y;

		// A negative group or set, such as the -1 left by `frameMapper` when nothing matched,
		// draws nothing.
		if(frameGroup < 0 || frameSet < 0)
			return;
		
		short mirrorMode = 0;
		
		// Empty groups mirror another group: first value is the flip mode, second the source group
		if(frameGroups[frameGroup].length == 0) {
			mirrorMode = groupMirror[frameGroup * 2 + 0];
			frameGroup = groupMirror[frameGroup * 2 + 1];
		}
		
		int f = frameGroups[frameGroup][frameSet].length;
		// Frame 9 of a 4-frame set draws frame 1.
		int f2 = frameIndex % f;
		
		k = frameGroups[frameGroup][frameSet][f2];
		for(int l = 0; l < frameParts[k].length / 3; l++) {
			i = frameParts[k][l * 3 + 0];
			x = frameParts[k][l * 3 + 1];
			y = frameParts[k][l * 3 + 2];
			x += dX;
			y += dY;
			j = imageInfo[i * 5 + 0];
			srcX = imageInfo[i * 5 + 1];
			srcY = imageInfo[i * 5 + 2];
			w = imageInfo[i * 5 + 3];
			h = imageInfo[i * 5 + 4];
			
			switch(mirrorMode) {
				case 1:
					// Horizontal flip mirrors the part around the origin. A part at 10 that is 20
					// wide, with `dX` = 100, lands at 70 instead of 110.
					x = -frameParts[k][l * 3 + 1] - w + dX;
					break;
				case 2:
					// Vertical flip works the same way, using the part's y and height.
					y = -frameParts[k][l * 3 + 2] - h + dY;
					break;
			}
			
			GraphicsUtil.drawClippedImage(g, images[j], x, y, srcX, srcY, w, h, mirrorMode);
		}
	}
}
