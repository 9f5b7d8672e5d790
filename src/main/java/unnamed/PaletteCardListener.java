/*
 * Colours a CardView from its cover art once the artwork arrives. A colour is looked up in a
 * per-theme static cache keyed by the bitmap's identity hash; on a miss a Palette is generated on
 * the AsyncTask thread pool, and its colour is cached and applied. Before either path touches the
 * card it checks that the card still carries the tag set in the constructor, so a card reused for
 * another item is left alone. White stands for no colour found and leaves the background
 * unchanged.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;

public class PaletteCardListener extends ArtworkLoader.ArtworkCallback {
    /**
     * Static, so every listener shares them; keyed by System.identityHashCode, so the same Bitmap
     * object hits the cache while an equal copy does not.
     */
    final private static SparseIntArray lightColorCache = new SparseIntArray();
    final private static SparseIntArray darkColorCache = new SparseIntArray();
    /**
     * Read once in the constructor from the card's context; it picks both the cache and the
     * palette targets.
     */
    private boolean lightTheme = false;

    private WeakReference<CardView> cardRef;
    /**
     * Compared with == against the card's current tag, so it must be the very same object, not
     * just an equal one.
     */
    private Object cardTag;

    public PaletteCardListener(final CardView card, final Object tag) {
        this.cardTag = tag;
        lightTheme = ThemeUtils.isLightTheme(card.getContext());
        card.setTag(tag);
        cardRef = new WeakReference<>(card);
    }

    @Override
    public void onArtworkLoaded(final Bitmap cover) {
        try {
            final int id = System.identityHashCode(cover);
            // Sentinel for a cache miss: SparseIntArray.get returns it when id has no entry.
            final int defaultColor = Integer.MIN_VALUE;
            int cachedColor = (lightTheme ? lightColorCache.get(id, defaultColor) : darkColorCache.get(id, defaultColor));
            if (cachedColor != defaultColor) {
                // White is cached too, so a cover with no usable swatch is not analysed again and
                // the card keeps its background.
                if (cachedColor != Color.WHITE) {
                    if (cardRef.get() != null && cardRef.get().getTag() == cardTag) {
                        cardRef.get().setCardBackgroundColor(cachedColor);
                    }
                }
            } else {
                Palette.Builder paletteBuilder = new Palette.Builder(cover);
                // The default targets are cleared so generation looks only for this theme's two
                // swatches: light vibrant then vibrant, or dark vibrant then dark muted.
                paletteBuilder.clearTargets();
                if (lightTheme) {
                    paletteBuilder.addTarget(Target.LIGHT_VIBRANT);
                    paletteBuilder.addTarget(Target.VIBRANT);
                } else {
                    paletteBuilder.addTarget(Target.DARK_VIBRANT);
                    paletteBuilder.addTarget(Target.DARK_MUTED);
                }

                final Palette.PaletteAsyncListener paletteListener = new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(final Palette palette) {
                        final int foundColor;
                        try {
                            if (lightTheme) {
                                int potentialClr = palette.getLightVibrantColor(Color.WHITE);
                                // Fallback: if the first swatch is missing (the getter returned
                                // the white default), try the second; if both miss, foundColor
                                // stays white.
                                if (potentialClr == Color.WHITE) potentialClr = palette.getVibrantColor(Color.WHITE);
                                foundColor = potentialClr;
                            } else {
                                int potentialClr = palette.getDarkVibrantColor(Color.WHITE);
                                if (potentialClr == Color.WHITE) potentialClr = palette.getDarkMutedColor(Color.WHITE);
                                foundColor = potentialClr;
                            }
                            // Caching happens before the tag check, so the colour is kept even
                            // when the card has since been reused.
                            if (lightTheme) {
                                lightColorCache.put(id, foundColor);
                            } else {
                                darkColorCache.put(id, foundColor);
                            }
                            if (foundColor != Color.WHITE) {
                                if (cardRef.get() != null && cardRef.get().getTag() == cardTag) {
                                    cardRef.get().setCardBackgroundColor(foundColor);
                                }
                            }
                        } catch (Throwable ex) {
                            AppLog.logException(ex);
                        }
                    }
                };

                final Palette.Builder builder = paletteBuilder;
                // The thread pool lets several palettes build in parallel; the Bitmap array
                // argument is not read, since builder already holds the cover.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(final Object[] params) {
                        return generatePalette((Bitmap[]) params);
                    }

                    @Override
                    protected void onPostExecute(final Object param) {
                        deliverPalette((Palette) param);
                    }

                    protected final Palette generatePalette(final Bitmap... palettes) {
                        Palette result;
                        try {
                            result = builder.generate();
                        } catch (Throwable ex) {
                            // A null palette makes the getters in onGenerated throw; its catch
                            // logs that, and nothing is cached or applied.
                            result = null;
                            AppLog.errorWithoutThrowable("Exception thrown during async generate: " + ex.getMessage());
                        }
                        return result;
                    }

                    protected final void deliverPalette(final Palette palette) {
                        // Anything allowed from this line and below will run on the UI thread,
                        // we should not do anything extensive here
                        paletteListener.onGenerated(palette);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{cover});
            }
        } catch (Throwable ex) {
            AppLog.errorWithoutThrowable("Error when assign palette: " + ex.getMessage());
        }
    }
}
