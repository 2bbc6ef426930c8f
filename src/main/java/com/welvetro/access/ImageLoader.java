/*
 * Loads remote images through Glide into an ImageView or a custom target, in several overloads
 * that differ only in which options are fixed and which the caller supplies. Most public loaders
 * follow the same sequence: check the context with isValidContext, clear any earlier request on
 * the target, send URLs containing ".svg" to a loadSVGImage overload, and otherwise build a raster
 * request. Every URL is rewritten from http to https and gets the shared Constants.GLIDE_TIMEOUT.
 * Unless a caller passes its own RequestListener, the shared static listener logs and records each
 * failure.
 */
package com.welvetro.access;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;

public class ImageLoader {

    private static String convertHttpsURL(String url) {
        return url.replace("http://", "https://");
    }

    /**
     * Decodes the URL as a PictureDrawable instead of a Bitmap, so the SVG is rendered as a vector
     * picture, and delivers it to the custom target. The caller's listener is attached and may be
     * null. This overload does no context check and no clearing; the loadImage and loadImageBitmap
     * callers do both before delegating.
     */
    public static void loadSVGImage(
            final Context context,
            final String url,
            final int errorResId,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final CustomTarget customTarget,
            final RequestListener requestListener) {
        RequestBuilder requestBuilder =
                Glide.with(context).as(PictureDrawable.class).timeout(Constants.GLIDE_TIMEOUT).addListener(requestListener);
        requestBuilder.load(convertHttpsURL(url));

        // -1 means "no error drawable" in every method here, so a real resource id must never be
        // -1.
        if (errorResId != -1) {
            requestBuilder.error(errorResId);
        }

        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            // Disk caching is set to NONE on the caller's options before they are applied, so SVG
            // requests ask Glide not to cache to disk.
            requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(customTarget);
    }

    /**
     * Same as the target overload, but renders into an ImageView and attaches no listener, so SVG
     * failures here are not logged or recorded by this class.
     */
    public static void loadSVGImage(
            final Context context,
            final String url,
            final int errorResId,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final ImageView imageView) {
        RequestBuilder requestBuilder =
                Glide.with(context).as(PictureDrawable.class).timeout(Constants.GLIDE_TIMEOUT);
        requestBuilder.load(convertHttpsURL(url));
        if (errorResId != -1) {
            requestBuilder.error(errorResId);
        }

        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
            requestBuilder.apply(requestOptions);
        }

        requestBuilder.into(imageView);
    }

    /**
     * Case-insensitive substring test anywhere in the URL, so "IMG.SVG?v=2" and "a.svg/x.png" both
     * count as SVG. The URL must be non-null.
     */
    public static boolean isSVGImage(String url) {
        return url.toLowerCase().contains(".svg");
    }

    /**
     * Uses the shared listener for both the SVG and raster paths; use the next overload to get
     * load callbacks.
     */
    public static void loadImage(
            final Context context,
            final String url,
            final int errorResId,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final CustomTarget customTarget) {

        // Glide.with throws on a destroyed Activity, so an invalid context makes the call a silent
        // no-op.
        if (!isValidContext(context)) return;

        // Clearing first cancels any request still running for this target, so an older image
        // cannot arrive after the new one. Errors are only logged so that a failed clear never
        // stops the new load.
        try {
            Glide.with(context).clear(customTarget);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 9" + ex);
        }

        // The SVG branch returns early, so the raster request below is never built for SVG URLs.
        if (isSVGImage(url)) {
            loadSVGImage(
                    context, url, errorResId, transitionOptions, requestOptions, customTarget, listener);
            return;
        }

        // Raster requests leave the disk cache strategy as the caller's options set it; only the
        // SVG path forces NONE.
        RequestBuilder requestBuilder =
                Glide.with(context).load(convertHttpsURL(url)).timeout(Constants.GLIDE_TIMEOUT).addListener(listener);
        if (errorResId != -1) {
            requestBuilder.error(errorResId);
        }
        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(customTarget);
    }

    /**
     * Identical to the previous overload except that requestListener replaces the shared listener
     * on both paths.
     */
    public static void loadImage(
            final Context context,
            final String url,
            final int errorResId,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final CustomTarget customTarget,
            RequestListener requestListener) {

        if (!isValidContext(context)) return;

        try {
            Glide.with(context).clear(customTarget);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 55" + ex);
        }

        if (isSVGImage(url)) {
            // requestListener is forwarded to the SVG load, so the caller hears about SVG
            // successes and failures too.
            loadSVGImage(
                    context,
                    url,
                    errorResId,
                    transitionOptions,
                    requestOptions,
                    customTarget,
                    requestListener);
            return;
        }

        RequestBuilder requestBuilder =
                Glide.with(context)
                        .load(convertHttpsURL(url))
                        .timeout(Constants.GLIDE_TIMEOUT)
                        .addListener(requestListener);
        if (errorResId != -1) {
            requestBuilder.error(errorResId);
        }
        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(customTarget);
    }

    /**
     * Delivers a Bitmap to the target whatever the source format, rasterizing SVGs itself.
     */
    public static void loadImageBitmap(
            final Context context,
            final String url,
            final int errorResId,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final CustomTarget<Bitmap> customTarget) {

        if (!isValidContext(context)) return;

        try {
            Glide.with(context).clear(customTarget);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 8 " + ex);
        }

        if (isSVGImage(url)) {
            // The SVG branch drops errorResId, transitionOptions and requestOptions and passes no
            // listener; failures only reach customTarget.onLoadFailed.
            loadSVGImage(
                    context,
                    url,
                    -1,
                    null,
                    null,
                    new CustomTarget<PictureDrawable>() {
                        // Adapts the PictureDrawable callbacks to the caller's Bitmap target,
                        // forwarding failure and clear events unchanged.
                        @Override
                        public void onResourceReady(
                                PictureDrawable resource,
                                Transition<? super PictureDrawable> transition) {
                            // createBitmap rejects a width or height of zero or less, so each side
                            // is at least 1; a picture reporting 0 by 40 yields a 1 by 40 bitmap.
                            // ARGB_8888 keeps transparency.
                            Bitmap bitmap =
                                    Bitmap.createBitmap(
                                            Math.max(1, resource.getIntrinsicWidth()),
                                            Math.max(1, resource.getIntrinsicHeight()),
                                            Bitmap.Config.ARGB_8888);
                            // Draws at the picture's intrinsic size without scaling; any target
                            // sizing is left to the caller.
                            new Canvas(bitmap).drawPicture(resource.getPicture());
                            // No Transition is passed, so the caller's target receives the bitmap
                            // without an animation.
                            customTarget.onResourceReady(bitmap, null);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            customTarget.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            customTarget.onLoadCleared(placeholder);
                        }
                    },
                    null);
            return;
        }

        // asBitmap must come before load so the request decodes to Bitmap, matching the
        // CustomTarget<Bitmap> type.
        RequestBuilder requestBuilder =
                Glide.with(context)
                        .asBitmap()
                        .load(convertHttpsURL(url))
                        .timeout(Constants.GLIDE_TIMEOUT)
                        .addListener(listener);
        if (errorResId != -1) {
            requestBuilder.error(errorResId);
        }
        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(customTarget);
    }


    /**
     * For SVG URLs the errorResId, transition and options are dropped, and the result is shown as
     * a PictureDrawable, not a Bitmap.
     */
    public static void loadImageBitmap(
            final Context context,
            final String url,
            final int errorResId,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final ImageView imageView) {

        if (!isValidContext(context)) return;

        try {
            Glide.with(context).clear(imageView);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 7 " + ex);
        }

        if (isSVGImage(url)) {
            loadSVGImage(context, url, -1, null, null, imageView);
            return;
        }

        RequestBuilder requestBuilder =
                Glide.with(context)
                        .asBitmap()
                        .load(convertHttpsURL(url))
                        .timeout(Constants.GLIDE_TIMEOUT)
                        .addListener(listener);
        if (errorResId != -1) {
            requestBuilder.error(errorResId);
        }
        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(imageView);
    }

    /**
     * Always applies the fade_in animation; the caller can only add RequestOptions.
     */
    public static void loadImageBitmap(
            final Context context,
            final String url,
            final RequestOptions requestOptions,
            final ImageView imageView) {

        if (!isValidContext(context)) return;

        try {
            Glide.with(context).clear(imageView);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 6 " + ex);
        }

        if (isSVGImage(url)) {
            loadSVGImage(context, url, -1, null, null, imageView);
            return;
        }

        // The transition is set on the builder, separate from RequestOptions, so options applied
        // below add to the fade and do not replace it.
        RequestBuilder requestBuilder =
                Glide.with(context)
                        .asBitmap()
                        .load(convertHttpsURL(url))
                        .transition(
                                GenericTransitionOptions.with(com.welvetro.access.R.anim.fade_in))
                        .timeout(Constants.GLIDE_TIMEOUT)
                        .addListener(listener);

        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(imageView);
    }

    /**
     * For SVG URLs the errorResId, transitionOptions and requestOptions arguments are ignored.
     */
    public static void loadImage(
            final Context context,
            final String url,
            final int errorResId,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final ImageView imageView) {
        if (!isValidContext(context)) return;

        try {
            Glide.with(context).clear(imageView);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 5 " + ex);
        }

        if (isSVGImage(url)) {
            loadSVGImage(context, url, -1, null, null, imageView);
            return;
        }

        RequestBuilder requestBuilder =
                Glide.with(context).load(convertHttpsURL(url)).timeout(Constants.GLIDE_TIMEOUT).addListener(listener);
        if (errorResId != -1) {
            requestBuilder.error(errorResId);
        }
        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(imageView);
    }

    /**
     * width and height are passed to override, so the raster image is decoded at that size instead
     * of the view's measured size; the SVG path ignores them.
     */
    public static void loadImage(
            final Context context,
            final String url,
            final int errorResId,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final ImageView imageView,
            int width,
            int height) {
        if (!isValidContext(context)) return;
        // Clearing here stops the previous request so its result cannot overwrite the new image.
        try {

            Glide.with(context).clear(imageView);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 4 " + ex);
        }

        if (isSVGImage(url)) {
            loadSVGImage(context, url, -1, null, null, imageView);
            return;
        }

        RequestBuilder requestBuilder =
                Glide.with(context)
                        .load(convertHttpsURL(url))
                        .override(width, height)
                        .timeout(Constants.GLIDE_TIMEOUT)
                        .addListener(listener);
        if (errorResId != -1) {
            requestBuilder.error(errorResId);
        }
        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(imageView);
    }

    /**
     * Same as the errorResId overload without an error drawable.
     */
    public static void loadImage(
            final Context context,
            final String url,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final ImageView imageView) {
        if (!isValidContext(context)) return;

        try {
            Glide.with(context).clear(imageView);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 3 " + ex);
        }

        if (isSVGImage(url)) {
            loadSVGImage(context, url, -1, null, null, imageView);
            return;
        }

        RequestBuilder requestBuilder =
                Glide.with(context).load(convertHttpsURL(url)).timeout(Constants.GLIDE_TIMEOUT).addListener(listener);
        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(imageView);
    }

    /**
     * centerCrop is set on the builder before the caller's options are applied, so options
     * carrying their own transformation are merged over it.
     */
    public static void loadImagecenterCrop(
            final Context context,
            final String url,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final ImageView imageView) {
        if (!isValidContext(context)) return;

        try {
            Glide.with(context).clear(imageView);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 2 " + ex);
        }

        if (isSVGImage(url)) {
            loadSVGImage(context, url, -1, null, null, imageView);
            return;
        }

        RequestBuilder requestBuilder =
                Glide.with(context)
                        .load(convertHttpsURL(url))
                        .centerCrop()
                        .timeout(Constants.GLIDE_TIMEOUT)
                        .addListener(listener);
        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(imageView);
    }

    /**
     * Unlike the other URL loaders, this one has no SVG branch, so every URL goes through the
     * raster decoder.
     */
    public static void loadImageMoviePoster(
            final Context context,
            final String url,
            final GenericTransitionOptions transitionOptions,
            final RequestOptions requestOptions,
            final ImageView imageView) {
        if (!isValidContext(context)) return;

        try {
            Glide.with(context).clear(imageView);
        } catch (Exception ex) {
            Logger.e("Clear ImageView " + ex);
        }
        // ApplicationVersionSignature adds the app version to the cache key, so cached posters are
        // fetched again after the app version changes.
        RequestBuilder requestBuilder =
                Glide.with(context)
                        .load(convertHttpsURL(url))
                        .centerCrop()
                        .signature(ApplicationVersionSignature.obtain(context))
                        .timeout(Constants.GLIDE_TIMEOUT)
                        .addListener(listener);
        if (transitionOptions != null) {
            requestBuilder.transition(transitionOptions);
        }
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }
        requestBuilder.into(imageView);
    }

    /**
     * Loads an in-memory Bitmap, so there is no URL rewrite and no SVG check; Glide still runs it
     * through its pipeline for options, transition and clearing.
     */
    public static void loadImageBitmap(
            final Context context,
            final Bitmap bitmap,
            final RequestOptions requestOptions,
            final ImageView imageView) {
        if (!isValidContext(context)) return;

        try {
            Glide.with(context).clear(imageView);
        } catch (Exception ex) {
            Logger.e("Clear ImageView 1 " + ex);
        }
        RequestBuilder requestBuilder = Glide.with(context).load(bitmap).timeout(Constants.GLIDE_TIMEOUT);
        if (requestOptions != null) {
            requestBuilder.apply(requestOptions);
        }

        // The listener and the fade_in transition are added after the options, matching the order
        // the URL loaders use.
        requestBuilder.addListener(listener);
        requestBuilder.transition(GenericTransitionOptions.with(com.welvetro.access.R.anim.fade_in));
        requestBuilder.into(imageView);
    }

    /**
     * Shared by every overload that takes no listener. Each failure is logged with its causes and
     * recorded twice: once wrapped in an Exception that names the model, and once as the
     * GlideException itself. Both callbacks return false, so Glide still runs its default
     * handling, showing the error drawable or delivering the resource to the target.
     */
    public static RequestListener listener =
            new RequestListener() {
                @Override
                public boolean onLoadFailed(
                        GlideException e, Object model, Target target, boolean isFirst) {
                    Logger.e("POSTER Load failed model=" + model + " --> " + e.getCauses());
                    ExceptionHandler.recordException(
                            new Exception(" Model=" + model + " error=" + e));
                    ExceptionHandler.recordException(e);
                    return false;
                }

                @Override
                public boolean onResourceReady(
                        Object resource,
                        Object model,
                        Target target,
                        DataSource dataSource,
                        boolean isFirst) {
                    return false;
                }
            };

    /**
     * Rejects a null context and an Activity that is destroyed or finishing. Application, service
     * and other non-Activity contexts always pass, and wrapped Activities are not unwrapped or
     * checked.
     */
    public static boolean isValidContext(final Context context) {
        if (context == null) {
            Logger.e("ImageLoader -> isValidContext() context is null");
            return false;
        }
        // isFinishing is tested as well as isDestroyed, so a load that starts while the Activity
        // is closing is skipped before Glide binds to its lifecycle.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                Logger.e("ImageLoader -> isValidContext() context is activity and is destroy");
                return false;
            }
        }
        return true;
    }
}
