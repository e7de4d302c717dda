/*
 * Holds encoder choices and quality settings for compressed, PDF/A-conformant output: a bitonal
 * coder, foreground and background image coders, per-layer qualities for plain and segmented
 * encoding, and optional extra mask output. Setters store values as given without clamping, and
 * getters return them unchanged.
 */
package com.pellenia.android.appframework;

public class CompressionParameter {
    public enum BitonalCoder {
        FaxG4,
        jbig2,
    }

    public enum ImageCoder {
        jpeg,
        jpeg2000
    }

    /**
     * Bounds of the quality scale that the segmentation setters document; the defaults of 6 sit
     * inside it.
     */
    public static final int MinimumQuality = 0;
    public static final int MaximumQuality = 10;

    public ImageCoder backgroundCoder() {
        return m_backgroundCoder;
    }

    public int backgroundQuality() {
        return m_backgroundQuality;
    }

    public BitonalCoder bitonalCoder() {
        return m_bitonalCoder;
    }

    public ImageCoder foregroundCoder() {
        return m_foregroundCoder;
    }

    public int foregroundQuality() {
        return m_foregroundQuality;
    }

    public boolean getExtraMaskOutput() {
        return m_extraMaskOutput;
    }

    public String getExtraMaskPath() {
        return m_extraMaskPath;
    }

    public int segmentationBackgroundQuality() {
        return m_segBackgroundQuality;
    }

    public int segmentationForegroundQuality() {
        return m_segForegroundQuality;
    }

    public void setBackgroundQuality(int backgroundQuality) {
        m_backgroundQuality = backgroundQuality;
    }

    public void setExtraMaskOutput(boolean extraMaskOutput) {
        m_extraMaskOutput = extraMaskOutput;
    }

    public void setExtraMaskPath(String extraMaskPath) {
        m_extraMaskPath = extraMaskPath;
    }

    /**
     * setForegroundQuality and setBackgroundQuality drive the plain layers, while the segmentation
     * pair is stored separately, so each pair must be set on its own.
     */
    public void setForegroundQuality(int quality) {
        m_foregroundQuality = quality;
    }

    public void setLayered(boolean l) {
        m_layeredPage = l;
    }

    public void setLosslessJBIG2(boolean l) {
        m_losslessJBIG = l;
    }

    public void setPdfAConformance(Document.PDFAVersion version) {
        m_version = version;
    }

    /**
     * Quality parameter for background layer when doing segmentation.
     */
    public void setSegmentationBackgroundQuality(int q) {
        m_segBackgroundQuality = q;
    }

    /**
     * Quality parameter for foreground layer when doing segmentation.
     *
     * @param q value between MinimumQuality and MaximumQuality
     */
    public void setSegmentationForegroundQuality(int q) {
        m_segForegroundQuality = q;
    }

    public int textSensitivity() {
        return m_textSensitivity;
    }

    public Document.PDFAVersion version() {
        return m_version;
    }

    /**
     * Defaults are JBIG2 for bitonal content and JPEG 2000 for both image layers.
     */
    private BitonalCoder  m_bitonalCoder    = BitonalCoder.jbig2;
    private ImageCoder    m_foregroundCoder = ImageCoder.jpeg2000;
    private ImageCoder    m_backgroundCoder = ImageCoder.jpeg2000;

    /**
     * The PDF/A version defaults to PDFA_2U until setPdfAConformance replaces it.
     */
    private Document.PDFAVersion m_version  = Document.PDFAVersion.PDFA_2U;
    private int           m_foregroundQuality        = 6;
    private int           m_backgroundQuality        = 6;

    private int           m_segForegroundQuality     = 6;
    private int           m_segBackgroundQuality     = 6;
    /**
     * Left at the int default of 0.
     */
    private int           m_textSensitivity;
    /**
     * The layered flag defaults to off and the lossless JBIG2 flag to on; setLayered and
     * setLosslessJBIG2 change them.
     */
    private boolean       m_layeredPage    = false;
    private boolean       m_losslessJBIG  = true;

    /**
     * Extra mask output is off by default, and setExtraMaskPath stores the path exactly as given.
     */
    private boolean       m_extraMaskOutput = false;
    private String        m_extraMaskPath = "";
}
