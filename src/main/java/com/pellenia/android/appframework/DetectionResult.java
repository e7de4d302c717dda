package com.pellenia.android.appframework;

import android.graphics.PointF;

/**
 * Contains information about the document to detect within input image.
 * See {@link DocumentDetection} for further information.
 *
 */
public class DetectionResult
{
	private PointF[] mPoints;

	private boolean mGlare = false;
	private boolean mTooDark = false;
	private boolean mLargeEnough = false;

	private int mImageWidth;
	private int mImageHeight;

	public DetectionResult()
	{
		super();
	}

	/**
	 * Width and height set here are the reference size that getPoints(int, int) scales from.
	 */
	public DetectionResult(int imageWidth, int imageHeight)
	{
		super();
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public int getImageHeight()
	{
		return mImageHeight;
	}

	public int getImageWidth()
	{
		return mImageWidth;
	}

	/**
	 * Retrieves the detected edges of the document. Will be returned in detected image coordinate system.
	 *
	 * @return The edges of the document as float coordinates in image coordinate space.
	 * Maybe null if no edges were detected.
	 */
	public PointF[] getPoints()
	{
		return mPoints;
	}

	/**
	 * Retrieves the detected edges and scale it to the given target size. See
	 * {@link DetectionResult#getPoints()}
	 *
	 * @param scaledWidth
	 *			The width which the edges needs to be scaled (target width).
	 *
	 * @param scaledHeight
	 *			The height which the edges needs to be scaled (target height).
	 *
	 * @return The edges of the document as float coordinates, scaled to the target size.
	 * Null if the result is not valid.
	 */
	public PointF[] getPoints(int scaledWidth, int scaledHeight)
	{
		// Returns null instead of scaling when points are missing or either image dimension is
		// zero or negative, which would otherwise divide by zero.
		if (isValid())
		{
			PointF[] scales = new PointF[mPoints.length];
			for (int i = 0; i < mPoints.length; ++i)
			{
				PointF point = mPoints[i];
				// Each coordinate is divided by the source size before multiplying by the target
				// size, so the float result keeps fractions: x=320 in a 640-wide image scaled to
				// 1080 gives 540. isValid() guarantees both divisors are above zero.
				scales[i] = new PointF(point.x / mImageWidth * scaledWidth, point.y / mImageHeight * scaledHeight);
			}
			return scales;
		}
		return null;
	}

	/**
	 * Indicates whether glare was detected
	 * (see {@link DocumentDetection#detect(BitmapWithMetadata)})
	 *
	 * @return True if glare was detected.
	 */
	public boolean hasGlare()
	{
		return mGlare;
	}

	/**
	 * Indicates whether the detected document is large enough (see {@link DocumentDetection#detect(BitmapWithMetadata)}).
	 *
	 * @return True if the detected document is large enough.
	 */
	public boolean isLargeEnough()
	{
		return mLargeEnough;
	}

	/**
	 * Indicates whether the detected document is too dark (see {@link DocumentDetection#detect(BitmapWithMetadata)}).
	 *
	 * @return True if the detected document is too dark.
	 */
	public boolean isTooDark()
	{
		return mTooDark;
	}

	/**
	 * Indicates whether the detection result is valid.
	 *
	 * @return True, if edges and image size are set.
	 */
	public boolean isValid()
	{
		// Flags such as glare or darkness do not affect validity; only points and a positive size
		// do.
		return mPoints != null && mImageWidth > 0 && mImageHeight > 0;
	}

	public void setImageHeight(int imageHeight)
	{
		mImageHeight = imageHeight;
	}

	public void setImageWidth(int imageWidth)
	{
		mImageWidth = imageWidth;
	}

	public void setPoints(PointF[] points)
	{
		mPoints = points;
	}

	public void setTooDark(boolean tooDark)
	{
		mTooDark = tooDark;
	}

	@Override
	public String toString()
	{
		StringBuffer text = new StringBuffer();
		// The flags are printed only when points exist, so a result with flags but no points
		// prints as "Empty result".
		if (mPoints != null)
		{
			for (int i = 0; i < mPoints.length; ++i)
			{
				text.append(mPoints[i].toString());
				text.append("\t");
			}
			text.append("\n");
			text.append("Glare: ");
			text.append(mGlare);
			text.append("\n");
			text.append("Too dark: ");
			text.append(mTooDark);
			text.append("\n");
			text.append("Large: ");
			text.append(mLargeEnough);
			text.append("\n");
		}
		else
		{
			text.append("Empty result");
		}
		return text.toString();
	}
}
