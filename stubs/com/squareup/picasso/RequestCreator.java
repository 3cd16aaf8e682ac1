// Stand-in for Picasso (com.squareup.picasso, served only as an AAR): one image request, built
// fluently and delivered into an ImageView or a Target.
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class RequestCreator {
    private final Picasso picasso;
    private final Uri uri;
    private final int resourceId;
    private int placeholderResId;
    private boolean fit;
    private boolean centerCrop;
    private int targetWidth;
    private int targetHeight;
    private final List<Transformation> transformations = new ArrayList<>();
    Object tag;
    volatile boolean cancelled;

    RequestCreator(Picasso picasso, Uri uri, int resourceId) {
        this.picasso = picasso;
        this.uri = uri;
        this.resourceId = resourceId;
    }

    public RequestCreator tag(Object tag) {
        if (tag == null) throw new IllegalArgumentException("Tag invalid.");
        this.tag = tag;
        return this;
    }

    /**
     * Zero means no placeholder here, unlike Picasso, which throws for a zero placeholder
     * resource.
     */
    public RequestCreator placeholder(int placeholderResId) {
        this.placeholderResId = placeholderResId;
        return this;
    }

    public RequestCreator fit() {
        fit = true;
        return this;
    }

    /**
     * Without a resize or fit size, this is ignored silently, unlike Picasso, which throws at into
     * time when centerCrop has no positive target size.
     */
    public RequestCreator centerCrop() {
        centerCrop = true;
        return this;
    }

    public RequestCreator resize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
        return this;
    }

    public RequestCreator transform(Transformation transformation) {
        if (transformation != null) transformations.add(transformation);
        return this;
    }

    public void into(ImageView target) {
        into(target, null);
    }

    public void into(final ImageView target, final Callback callback) {
        if (target == null) throw new IllegalArgumentException("Target must not be null.");
        picasso.cancelExistingRequest(target);
        if (uri == null && resourceId == 0) {
            setPlaceholder(target);
            return;
        }
        // The view size is read at once, so a view not yet laid out gives 0 and the image is not
        // resized. Picasso instead waits for layout, and it throws when fit is combined with
        // resize.
        if (fit && (targetWidth == 0 || targetHeight == 0)) {
            targetWidth = target.getWidth();
            targetHeight = target.getHeight();
        }
        Bitmap cached = picasso.cached(key());
        if (cached != null) {
            target.setImageBitmap(cached);
            if (callback != null) callback.onSuccess();
            return;
        }
        setPlaceholder(target);
        picasso.track(target, this);
        final Context ctx = picasso.context != null ? picasso.context : target.getContext();
        run(ctx, new Delivery() {
            @Override
            public void success(Bitmap bitmap) {
                if (!picasso.isCurrent(target, RequestCreator.this)) return;
                picasso.done(target, RequestCreator.this);
                target.setImageBitmap(bitmap);
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void failure(Exception e) {
                if (!picasso.isCurrent(target, RequestCreator.this)) return;
                picasso.done(target, RequestCreator.this);
                if (callback != null) callback.onError(e);
            }
        });
    }

    public void into(final Target target) {
        if (target == null) throw new IllegalArgumentException("Target must not be null.");
        picasso.cancelExistingRequest(target);
        // There is no empty-request check here. A null uri with no resource id reaches decode and
        // ends in onBitmapFailed, unlike Picasso, which only calls onPrepareLoad.
        Bitmap cached = picasso.cached(key());
        if (cached != null) {
            target.onBitmapLoaded(cached, Picasso.LoadedFrom.MEMORY);
            return;
        }
        Context ctx = picasso.context;
        Drawable placeholder = placeholderResId != 0 && ctx != null ? ctx.getResources().getDrawable(placeholderResId, null) : null;
        target.onPrepareLoad(placeholder);
        picasso.track(target, this);
        run(ctx, new Delivery() {
            @Override
            public void success(Bitmap bitmap) {
                if (!picasso.isCurrent(target, RequestCreator.this)) return;
                picasso.done(target, RequestCreator.this);
                target.onBitmapLoaded(bitmap, Picasso.isRemote(uri) ? Picasso.LoadedFrom.NETWORK : Picasso.LoadedFrom.DISK);
            }

            @Override
            public void failure(Exception e) {
                if (!picasso.isCurrent(target, RequestCreator.this)) return;
                picasso.done(target, RequestCreator.this);
                target.onBitmapFailed(e, null);
            }
        });
    }

    private interface Delivery {
        void success(Bitmap bitmap);

        void failure(Exception e);
    }

    private void setPlaceholder(ImageView target) {
        if (placeholderResId != 0) {
            target.setImageResource(placeholderResId);
        } else {
            target.setImageDrawable(null);
        }
    }

    /** Local images are decoded at once; remote ones on a worker, delivered on the main thread. */
    private void run(final Context ctx, final Delivery delivery) {
        // Because local loads are synchronous, success or failure callbacks run before into
        // returns, unlike Picasso, which delivers every non-memory load later.
        if (!Picasso.isRemote(uri)) {
            try {
                delivery.success(loadAndTransform(ctx));
            } catch (Exception e) {
                picasso.reportFailure(uri, e);
                delivery.failure(e);
            }
            return;
        }
        picasso.executor.execute(() -> {
            if (cancelled) return;
            try {
                final Bitmap bitmap = loadAndTransform(ctx);
                picasso.mainHandler.post(() -> {
                    if (!cancelled) delivery.success(bitmap);
                });
            } catch (final Exception e) {
                picasso.mainHandler.post(() -> {
                    picasso.reportFailure(uri, e);
                    if (!cancelled) delivery.failure(e);
                });
            }
        });
    }

    private Bitmap loadAndTransform(Context ctx) throws Exception {
        Bitmap bitmap = picasso.decode(ctx, uri, resourceId);
        if (targetWidth > 0 && targetHeight > 0) {
            bitmap = scale(bitmap);
        }
        for (Transformation t : transformations) {
            Bitmap out = t.transform(bitmap);
            if (out == null) throw new IllegalStateException("Transformation " + t.key() + " returned null");
            bitmap = out;
        }
        picasso.putCache(key(), bitmap);
        return bitmap;
    }

    /** Resizes to the target size; with centerCrop the middle of the image fills it. */
    private Bitmap scale(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        if (w == targetWidth && h == targetHeight) return source;
        if (!centerCrop) {
            return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        }
        float scale = Math.max(targetWidth / (float) w, targetHeight / (float) h);
        int cropW = Math.max(1, Math.round(targetWidth / scale));
        int cropH = Math.max(1, Math.round(targetHeight / scale));
        int x = Math.max(0, (w - cropW) / 2);
        int y = Math.max(0, (h - cropH) / 2);
        Bitmap cropped = Bitmap.createBitmap(source, x, y, Math.min(cropW, w), Math.min(cropH, h));
        return Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true);
    }

    private String key() {
        StringBuilder b = new StringBuilder();
        b.append(uri != null ? uri.toString() : "res:" + resourceId).append('\n');
        b.append(targetWidth).append('x').append(targetHeight).append(centerCrop ? "c" : "");
        for (Transformation t : transformations) b.append('|').append(t.key());
        return b.toString();
    }
}
