/*
 * Builds bitmaps from asset names. A GIF is read as a stream through ConfigStore, and its header
 * is parsed so that pixels in the transparent color become clear. Otherwise the bitmap is decoded
 * from an Android resource id found through PngResourceIds. loadImage passes its alpha flag to
 * decodeGif through a shared static field.
 */
package jp.ralrerel.majan17;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.InputStream;

class ImageLoader {
    /**
     * Set by loadImage just before it calls decodeGif, and read there. A direct call to decodeGif
     * sees whatever value the last loadImage left.
     */
    public  static boolean alphaEnabled = false;

    public static ImageResource loadImage(String file_name) {
        ImageResource image_resource = new ImageResource();
        // Inserts "-i2x" before each dot, for example "HaiAll.gif" becomes "HaiAll-i2x.gif".
        String png_file_name = file_name.replaceAll("\\.", "-i2x\\.");
        boolean alpha = false;
        boolean skipStreamDecode = false;
        if (png_file_name.equals("Title-i2x.gif")) {
            skipStreamDecode = true;
        }
        // A hit on the high-resolution name marks the image as having alpha. A miss retries the
        // plain name, and id can still end up -1.
        int id = PngResourceIds.getPngResourceId(png_file_name);
        if (id != -1)
            alpha = true;
        else
            id = PngResourceIds.getPngResourceId(file_name);
        // Any name containing ".gif" first tries stream decoding. Any exception drops through to
        // resource decoding below.
        if ((file_name.indexOf(".gif") >= 0) && !skipStreamDecode) {
            try {
                InputStream gifFile = ConfigStore.openStream(file_name);
                // The buffer has a fixed size of 512 KiB, and the whole array is handed to
                // decodeGif, including the zero bytes past the data that was read.
                byte[] data = new byte[1024 * 512];
                gifFile.read(data);
                gifFile.close();
                alphaEnabled = alpha;
                return decodeGif(data);
            } catch (Exception e) {
            }
        }
        image_resource.setBitmap(BitmapFactory.decodeResource(AppContext.appContext.getResources(), id));
        image_resource.state.alpha = alpha;
        return image_resource;
    }

    /**
     * Copies src into a mutable ARGB_8888 bitmap and replaces every pixel exactly equal to
     * transparent_color with Color.TRANSPARENT. The match covers full ARGB, so the caller must
     * include the alpha byte.
     */
    private static Bitmap replaceColorWithTransparent(Bitmap src, int transparent_color) {
        int width_ = src.getWidth();
        int height_ = src.getHeight();
        Bitmap dst = src.copy(Bitmap.Config.ARGB_8888, true);
        dst.setHasAlpha(true);
        int[] src_buffer = new int[width_ * height_];
        src.getPixels(src_buffer, 0, width_, 0, 0, width_, height_);
        for (int i = 0; i < width_ * height_; i++) {
            if (src_buffer[i] == transparent_color)
                src_buffer[i] = Color.TRANSPARENT;
        }
        dst.setPixels(src_buffer, 0, width_, 0, 0, width_, height_);
        return dst;
    }

    public static ImageResource decodeGif(byte[] data_) {
        ImageResource image_resource = new ImageResource();
        // Widens the signed bytes to the range 0 to 255, so a byte of -2 becomes 254.
        int[] data = new int[data_.length];
        for (int i = 0; i < data_.length; i++) {
            data[i] = data_[i];
            if (data[i] < 0)
                data[i] += 256;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data_, 0, data_.length);
        // Size of the global color table comes from the low bits of the packed header byte
        int max_i = 2, index_exp_size = data[10];
        // For a packed byte of 0xF7 the low bits are 7, so max_i = 2 * 2^7 = 256 entries, and the
        // table spans 768 bytes.
        for (int i = 0; i < (index_exp_size & 0x7); i++)
            max_i *= 2;
        // Offset of the block right after the header and global color table
        int a = 13 + max_i * 3;
        // Graphic control extension with the transparency flag set
        if (data[a] == 0x21) {
            if (data[a + 1] == 0xf9) {
                // Byte a+3 is the packed field of the graphic control extension, and byte a+6
                // holds the transparent color index.
                int packed = data[a + 3];
                boolean transparent = (packed & 0x01) != 0;
                if (transparent) {
                    int index_transparent = data[a + 6];
                    // Each color table entry is 3 bytes starting at offset 13, so index 5 gives
                    // offset 28.
                    int p_color = 13 + index_transparent * 3;
                    int transparent_color = (data[p_color] << 16) | (data[p_color + 1] << 8) | (data[p_color + 2] << 0);
                    // White or black would clash with real pixels, so swap in a rare color first
                    if (transparent_color == 0x00ffffff || transparent_color == 0x00000000) {
                        // Writes into the caller's array and re-decodes it. The byte -2 is 0xFE,
                        // so the entry becomes 0x01FE02, matching the value set below.
                        data_[p_color + 0] = 1;
                        data_[p_color + 1] = -2;
                        data_[p_color + 2] = 2;
                        bitmap = BitmapFactory.decodeByteArray(data_, 0, data_.length);
                        transparent_color = 0x0001fe02;
                    }
                    // Decoded pixels are opaque, so 0xFF is added as the alpha byte before
                    // matching.
                    bitmap = replaceColorWithTransparent(bitmap, 0xFF000000 | transparent_color);
                }
            }
        }
        image_resource.setBitmap(bitmap);
        image_resource.state.alpha = alphaEnabled;

        return image_resource;
    }

    /**
     * Looks up the name exactly as given, with no "-i2x" attempt, so the id is -1 for unknown
     * names.
     */
    public static ImageId getImageId(String file_name) {
        int id = PngResourceIds.getPngResourceId(file_name);
        ImageId image_id = new ImageId();
        image_id.setId(id);
        return image_id;
    }
}
