/*
 * Wraps a Bitmap with its horizontal and vertical resolution in dpi, its rotation in degrees and a
 * colorspace code, and carries them across process boundaries as a Parcelable. writeToParcel
 * writes the bitmap followed by one four-int array. The Parcel constructor, reached through
 * CREATOR, reads them back in that same order. Width, height and estimateResolution read the
 * bitmap, so a bitmap must be set first.
 */
package com.pellenia.android.appframework;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class BitmapWithMetadata implements android.os.Parcelable {

    public BitmapWithMetadata() {}

    /**
     * Reads must mirror writeToParcel exactly: the bitmap first, then an int array whose length
     * must equal the four values written.
     */
    public BitmapWithMetadata(Parcel source) {
        m_bitmap = (Bitmap) source.readParcelable(Bitmap.class.getClassLoader());
        int[] ints = new int[4];
        source.readIntArray(ints);
        m_horizontalResolution = ints[0];
        m_verticalResolution = ints[1];
        m_rotation = ints[2];
        m_colorspace = ints[3];
    }

    static BitmapWithMetadata createBitmap(int width, int height, Bitmap.Config config, int horizontal, int vertical) {
        BitmapWithMetadata data = new BitmapWithMetadata();
        data.setBitmap(Bitmap.createBitmap(width, height, config));
        data.setResolution(horizontal, vertical);
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fills in missing resolution from a physical size, where 25.4 converts millimetres to inches:
     * a 2480-pixel width with x = 210 gives 2480 * 25.4 / 210 = 299 dpi. If both values are
     * already set, they are kept. If only horizontal is set, it is copied to vertical. A zero x or
     * y takes the other axis's value.
     */
    public void estimateResolution(int x, int y) {
        if (m_horizontalResolution != 0 && m_verticalResolution != 0) {
            return;
        }
        if (m_horizontalResolution != 0) {
            m_verticalResolution = m_horizontalResolution;
            return;
        }
        if (x != 0)
            m_horizontalResolution = (int) (getWidth() * 25.4f / x);
        if (y != 0)
            m_verticalResolution = (int) (getHeight() * 25.4f / y);
        if (x == 0)
            m_horizontalResolution = m_verticalResolution;
        if (y == 0)
            m_verticalResolution = m_horizontalResolution;
    }

    public Bitmap getBitmap() {
        return m_bitmap;
    }

    public int getColorspace() {
        return m_colorspace;
    }

    /**
     * Requires a bitmap to have been set; getWidth has the same precondition.
     */
    public int getHeight() {
        return m_bitmap.getHeight();
    }

    public Pair<Integer, Integer> getResolution() {
        return new Pair<>(m_horizontalResolution, m_verticalResolution);
    }

    public int getRotation() {
        return m_rotation;
    }

    public int getWidth() {
        return m_bitmap.getWidth();
    }

    public void setBitmap(Bitmap bitmap) {
        m_bitmap = bitmap;
    }

    public void setColorspace(int m_colorspace) {
        this.m_colorspace = m_colorspace;
    }

    public void setResolution(int horizontal, int vertical) {
        m_horizontalResolution = horizontal;
        m_verticalResolution = vertical;
    }

    public void setRotation(int rotation) {
        m_rotation = rotation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(m_bitmap, flags);
        dest.writeIntArray(new int[] { m_horizontalResolution, m_verticalResolution, m_rotation, m_colorspace });
    }

    private Bitmap m_bitmap;
    private int    m_horizontalResolution;// dpi
    private int    m_verticalResolution;
    private int    m_rotation;            // degrees
    private int    m_colorspace;

    /**
     * The raw Creator returns Object, so both overrides forward to typed helpers that build
     * instances through the Parcel constructor.
     */
    public static final android.os.Parcelable.Creator<BitmapWithMetadata> CREATOR = new Parcelable.Creator() {
        public BitmapWithMetadata createMetadata(Parcel source) {
            return new BitmapWithMetadata(source);
        }

        public BitmapWithMetadata[] createMetadataArray(int size) {
            return new BitmapWithMetadata[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createMetadata(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createMetadataArray(size);
        }
    };
}
