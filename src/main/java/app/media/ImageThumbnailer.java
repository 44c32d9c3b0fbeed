package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import files.FileEntry;

import image.resize.AbstractThumbnailer;
import image.resize.Dimensions;
import image.resize.Orientation;
import image.resize.OutputQuality;
import image.resize.ResizedImage;
import image.resize.SimpleDimensions;

import protocol.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Decodes the image once at construction, downsampled toward a 1024 pixel longest side. Thumbnails
 * are built from that bitmap. getDimensions reports the sampled bitmap, not the file.
 */
public final class ImageThumbnailer extends AbstractThumbnailer {

    private final FileEntry source;
    private final Bitmap bitmap;
    private final Orientation orientation;
    private final SimpleDimensions size;

    /*
     * Limit bitmap size to avoid OOM errors
     */
    private static final int MAX_DECODE_PICTURE_SIZE = 1024;

    public ImageThumbnailer(final FileEntry source) throws ApiException {
        this.source = source;

        // validate the source file pointer, using the pre-condition
        if (source.getPath() == null) {
            // precondition violated (the source file is not a file)
            throw new ApiException();
        }

        final String path = source.getPath();

        // to prevent out-of-memory errors
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // set the sample
        int inSampleSize = 1;

        if (options.outHeight > MAX_DECODE_PICTURE_SIZE || options.outWidth > MAX_DECODE_PICTURE_SIZE) {
            // Power of two nearest the ratio: log(1024/max)/log(0.5) = log2(max/1024), rounded.
            // 4000 px gives 1.97, so 2 and a sample of 4 (1000 px). 1400 px gives 0.45, so 0 and a
            // sample of 1, which keeps 1400 px.
            inSampleSize = (int)Math.pow(2, (int)Math.round(Math.log(((double) MAX_DECODE_PICTURE_SIZE) /
                    (Math.max(options.outHeight, options.outWidth))) / Math.log(0.5)));
        }

        // then with inSampleSize=N (2 pow provided)
        options = new BitmapFactory.Options();
        // New options, so inJustDecodeBounds is false and pixels are actually decoded.
        options.inSampleSize = inSampleSize;

        // from the file
        this.bitmap = BitmapFactory.decodeFile(path, options);
        // A null bitmap means the file could not be decoded as an image.
        if (this.bitmap == null) {
            // cannot decode bitmap from file
            final String message = "decode of image " + source.getName() + " failed";
            throw new ApiException();
        }

        // check orientation for the image (inspecting EXIF at source path)
        this.orientation = this.readOrientation();

        // dimensions of the decoded bitmap
        this.size = new SimpleDimensions(this.bitmap.getWidth(), this.bitmap.getHeight());
    }

    /**
     * Never throws. An unopenable file, absent tag or non-numeric value gives DEFAULT.
     */
    private Orientation readOrientation() {
        Orientation result;

        try {
            // first try to get an ExifInterface on the source File
            ExifInterface exif = new ExifInterface(this.source.getPath());

            // then inspect the EXIF at source file for the orientation tag
            final String rawValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (rawValue == null) {
                // normal orientation
                result = Orientation.DEFAULT;
            } else {
                // there is an orientation, so compute the android-compatible value out of it
                try {
                    result = Orientation.fromExifValue(Integer.parseInt(rawValue));
                } catch (final NumberFormatException nfe1) {
                    // EXIF is erroneous
                    final String message = "orientation tag not found, rawValue=" + rawValue;
                    result = Orientation.DEFAULT;
                }
            }
        } catch (final IOException ioe1) {
            // cannot open file at the source path
            final String message = "getOrientation failed, message=" + ioe1.getMessage();
            result = Orientation.DEFAULT;
        }

        return result;
    }

    @Override public final ResizedImage resize(final int maxWidth, final int maxHeight, final OutputQuality quality,
            final boolean allowTransparency, final boolean padding) throws ApiException {
        // DEFAULT quality is mapped to THUMB for this thumbnailer.
        return super.resize(maxWidth, maxHeight, OutputQuality.DEFAULT == quality ? OutputQuality.THUMB : quality, allowTransparency, padding);
    }

    // realiza el logica de resize
    @Override public final ResizedImage resize(final int maxWidth, final int maxHeight, final double quality,
             final boolean preferPng) throws ApiException {
        // Fits the size into maxWidth x maxHeight, keeping aspect ratio. Long arithmetic keeps the
        // cross products from overflowing int. Example: 1000x500 into 200x200 gives 200*500 <
        // 200*1000, so height = 200*500/1000 = 100 and width 200.
        long width = this.size.getWidth();
        long height = this.size.getHeight();

        if (width > maxWidth || height > maxHeight) {
            // scale with respect to image aspect ratio
            if (maxWidth * height < maxHeight * width) {
                height = (maxWidth * height) / width;
                width = maxWidth;
            } else {
                width = (maxHeight * width) / height;
                height = maxHeight;
            }
        }

        // ensure that width and height >= 8
        width = Math.max(8, width);
        // Both sides are floored at 8, which can change the aspect ratio. Example: 1000x50 into
        // 200x200 gives 200x10, then 200x8.
        height = Math.max(8, height);

        // compute factors
        final float widthFactor  = ((float) width) /(float) this.size.getWidth();
        final float heightFactor = ((float) height) /(float) this.size.getHeight();

        // setup matrix
        final Matrix m = new Matrix();
        m.postScale(widthFactor, heightFactor);

        // Rotation is applied after scaling, so a 90 degree turn swaps the output width and
        // height.
        if(!Orientation.DEFAULT.equals(this.orientation)) {
            // rotate according to source orientation
            m.postRotate((float)Math.toDegrees(this.orientation.getRotationRadians()));
        }

        // Transforms the whole decoded bitmap, with filtering.
        final Bitmap result = Bitmap.createBitmap(this.bitmap, 0, 0, this.size.getWidth(), this.size.getHeight(), m, true);

        if (result == null) {
            throw new ApiException();
        }

        // cache response as byte[]
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        final byte[] ray;

        try {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

            // PNG only when requested and the name ends in .png in any case. Otherwise JPEG.
            if (preferPng && this.source.getName().toLowerCase().endsWith(".png")) {
                format = Bitmap.CompressFormat.PNG;
            }

            // quality is truncated to an int for compress. A failed compress aborts with
            // ApiException.
            if (!result.compress(format, (int) quality, bos)) {
                throw new ApiException();
            }

            ray = bos.toByteArray();

            final String message = "create thumbnail done, maxWidth=" + maxWidth +
                    ", maxHeight=" + maxHeight +
                    ", quality=" + quality + ", format=" + format.toString();

        } finally {
            try {
                bos.close();
            } catch (final IOException e1) {
                // nothing
            }
        }

        // convert the byte[] into a bitmap (to analyze size of output image)
        final Bitmap resizedBitmap = BitmapFactory.decodeByteArray(ray, 0, ray.length);
        if(resizedBitmap == null) {
            throw new ApiException();
        }

        // The size comes from decoding the encoded bytes, so it reflects rotation and the 8 pixel
        // floor.
        final SimpleDimensions rectSize = new SimpleDimensions(resizedBitmap.getWidth(), resizedBitmap.getHeight());

        return new EncodedThumbnail(this, ray, rectSize);
    }

    @Override public final Dimensions getDimensions() {
        return this.size;
    }

    @Override public final Orientation getOrientation() {
        return this.orientation;
    }

    /**
     * Nothing is released here. The decoded bitmap stays held by this object.
     */
    @Override public final void close() {
    }
}
