/*
 * Reads images from a resource laid out as a count byte followed by records, each holding width,
 * height, a two-byte little-endian length and that many bytes of image data. decode wraps the data
 * in a PNG signature, a header chunk and an end chunk, then hands the bytes to Image.createImage.
 * open must come before nextImage, loadImages or skipImages, which consume records in order from
 * the shared reader, and close releases that reader. loadImage reads a single record from a
 * resource that has no count byte.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
	private ResourceReader reader = null;
	private String path;
	public int count = 0;
	private int index = 0;

	public ImageLoader(String path) {
		this.path = path;
	}

	public final void open() {
		if (this.reader != null) {
			this.reader.close();
		}
		try {
			this.reader = new ResourceReader(this.path);
			// The first byte gives how many records follow; callers pass it to loadImages.
			this.count = this.reader.readByte();
		} catch (NullPointerException e) {
			System.out.print("error: ");
			e.printStackTrace();
		}
	}

	public final void close() {
		// Throws if open was never called or failed before creating the reader.
		this.reader.close();
		this.reader = null;
		System.gc();
	}

	public final Image nextImage() {
		Image image = ImageLoader.decode(this.reader);
		this.index++;
		return image;
	}

	public final Image[] loadImages(int count) {
		Image[] images = new Image[count];
		for (int i = 0; i < count; i++) {
			images[i] = this.nextImage();
		}
		return images;
	}

	public final void skipImages(int count) {
		for (int i = 0; i < count; i++) {
			/* width and height */
			this.reader.readShort();
			this.reader.readShort();
			// This is the same length field that decode reads, so skipping keeps the reader
			// aligned on the next record; for example, bytes 0x10 then 0x02 give 0x0210 = 528
			// bytes skipped.
			int size = (this.reader.readByte() & 0xFF) | ((this.reader.readByte() & 0xFF) << 8);
			this.reader.skip(size);
			this.index++;
		}
	}

	public static Image loadImage(String path) {
		ResourceReader reader = new ResourceReader(path);
		Image img = ImageLoader.decode(reader);
		reader.close();
		return img;
	}

	/* rebuild a PNG file around the stored image data */
	private static Image decode(ResourceReader reader) {
		int width = reader.readShort();
		int height = reader.readShort();
		// Width and height keep only their low 16 bits and are written high byte first into the
		// header.
		byte b1 = (byte) (width & 0xFF);
		byte b2 = (byte) ((width >> 8) & 0xFF);
		byte b3 = (byte) (height & 0xFF);
		byte b4 = (byte) ((height >> 8) & 0xFF);
		int blockSize = (reader.readByte() & 0xFF) | ((reader.readByte() & 0xFF) << 8);
		/* PNG signature and start of IHDR chunk */
		byte[] header = new byte[29];
		header[0] = -119;
		header[1] = 0x50;
		header[2] = 0x4E;
		header[3] = 0x47;
		header[4] = 0x0D;
		header[5] = 0x0A;
		header[6] = 0x1A;
		header[7] = 0x0A;
		header[8] = 0;
		header[9] = 0;
		header[10] = 0;
		header[11] = 0x0D;
		header[12] = 0x49;
		header[13] = 0x48;
		header[14] = 0x44;
		header[15] = 0x52;
		header[16] = 0;
		header[17] = 0;
		header[18] = b2;
		header[19] = b1;
		header[20] = 0;
		header[21] = 0;
		header[22] = b4;
		header[23] = b3;
		header[24] = 8;
		header[25] = 3;
		header[26] = 0;
		header[27] = 0;
		header[28] = 0;
		/* IEND chunk */
		byte[] footer = new byte[12];
		footer[0] = 0;
		footer[1] = 0;
		footer[2] = 0;
		footer[3] = 0;
		footer[4] = 73;
		footer[5] = 69;
		footer[6] = 78;
		footer[7] = 68;
		footer[8] = -82;
		footer[9] = 66;
		footer[10] = 96;
		footer[11] = -126;
		// The total length is the 29-byte header plus the stored data plus the 12-byte footer; for
		// a blockSize of 528 that is 569 bytes.
		byte[] result = new byte[header.length + footer.length + blockSize];
		ImageLoader.copyBytes(header, 0, result, 0, header.length);
		// The stored bytes are copied directly after the header, in file order.
		for (int i = 0; i < blockSize; i++) {
			result[i + header.length] = reader.readByte();
		}
		ImageLoader.copyBytes(footer, 0, result, header.length + blockSize, footer.length);
		return Image.createImage(result, 0, result.length);

	}

	private static void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		for (int i = 0; i < length; i++) {
			dest[destPos + i] = src[srcPos + i];
		}
	}
}
