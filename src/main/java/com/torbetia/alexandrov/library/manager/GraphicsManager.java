/*
 * Wraps Picasso requests in LoadRequest, a builder whose options are gathered first and applied
 * when into is called. fit, blur and cacheId change the Picasso request, and cache decides in
 * prepare whether the memory cache is read and written. BlurTransformation runs a box blur on the
 * bitmap Picasso decoded.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;

/**
 * Image loading over Picasso. Images are kept in the memory cache only when a request asks for it.
 */
public class GraphicsManager {
    private Picasso m_picasso;

    private GraphicsManager(Context context) {
        m_picasso = Picasso.with(context);
    }

    /**
     * Each call makes a new wrapper around Picasso's shared instance from Picasso.with.
     */
    public static GraphicsManager with(Context context) {
        return new GraphicsManager(context);
    }

    public LoadRequest from(File file) {
        return new LoadRequest(m_picasso.load(file));
    }

    /**
     * An empty URL loads nothing.
     */
    public LoadRequest from(String url) {
        return new LoadRequest(m_picasso.load(url == null || url.isEmpty() ? null : url));
    }

    public static class LoadRequest {
        private RequestCreator m_request;
        private boolean m_cache = false;
        private ImageView m_fitView = null;

        private LoadRequest(RequestCreator request) {
            m_request = request;
        }

        public LoadRequest cache() {
            m_cache = true;
            return this;
        }

        /**
         * The image is cropped to the size of the view.
         */
        public LoadRequest fit(ImageView imageView) {
            m_fitView = imageView;
            return this;
        }

        public LoadRequest blur(int radius) {
            m_request.transform(new BlurTransformation(radius));
            return this;
        }

        public LoadRequest cacheId(String id) {
            m_request.stableKey(id);
            return this;
        }

        public void into(Target target) {
            // A Target has no view to measure, so the fit view's current size is used, and only
            // once the view has been laid out; otherwise the image keeps its own size.
            if (m_fitView != null && m_fitView.getWidth() > 0 && m_fitView.getHeight() > 0) {
                m_request.resize(m_fitView.getWidth(), m_fitView.getHeight()).centerCrop();
            }
            prepare().into(target);
        }

        public void into(ImageView imageView) {
            if (m_fitView != null) {
                // fit waits for the ImageView's layout before resizing.
                m_request.fit().centerCrop();
            }
            prepare().into(imageView);
        }

        private RequestCreator prepare() {
            // Without cache, NO_CACHE skips reading the memory cache and NO_STORE skips writing to
            // it.
            return m_cache ? m_request : m_request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        }
    }

    /**
     * A box blur in two passes, across and down: each pixel becomes the mean of the square around
     * it.
     */
    private static class BlurTransformation implements Transformation {
        private int m_radius;

        BlurTransformation(int radius) {
            m_radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            // The first pass reads rows from pixels into across; the second reads columns from
            // across back into pixels.
            int[] across = new int[pixels.length];
            blur(pixels, across, width, height, 1, width);
            // For columns a line runs down the image, so step is width and lineStep is 1.
            blur(across, pixels, height, width, width, 1);
            Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            // Picasso expects the source to be recycled when a new bitmap is returned.
            source.recycle();
            return result;
        }

        /**
         * Blurs lines of the given length; step walks along a line, lineStep from line to line.
         */
        private void blur(int[] src, int[] dst, int length, int lines, int step, int lineStep) {
            for (int line = 0; line < lines; line++) {
                for (int pos = 0; pos < length; pos++) {
                    int a = 0, r = 0, g = 0, b = 0, count = 0;
                    // The window is clipped at the ends: with radius 1, position 0 averages
                    // positions 0 and 1, while inner positions average three.
                    for (int cnt = Math.max(0, pos - m_radius); cnt <= Math.min(length - 1, pos + m_radius); cnt++) {
                        int pixel = src[line * lineStep + cnt * step];
                        // The unsigned shift keeps alpha from turning negative when its top bit is
                        // set.
                        a += pixel >>> 24;
                        r += (pixel >> 16) & 0xff;
                        g += (pixel >> 8) & 0xff;
                        b += pixel & 0xff;
                        count++;
                    }
                    dst[line * lineStep + pos * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
                }
            }
        }

        @Override
        public String key() {
            // The key carries the radius, so blurs with different radii are cached apart.
            return "blur" + m_radius;
        }
    }
}
