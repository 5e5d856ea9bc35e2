/*
 * Feeds a RecyclerView with a mixed list in which media entries, native ads and banner ads sit
 * side by side. getItemViewType picks a view type from each item's class, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder casts the item back to that class and fills
 * the row. The adapter stores the caller's list itself, so changes the caller makes to it appear
 * after the next notify call.
 */
package com.melsalin.indirme.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.melsalin.indirme.NativeAdHolder;
import com.melsalin.indirme.R;
import com.melsalin.indirme.models.MediaEntry;
import com.melsalin.indirme.views.DownloadViewHolder2;

import java.util.List;

public class BannerContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds MediaEntry, UnifiedNativeAd and AdView objects. Any other object gets view type 0 and
     * is then cast to MediaEntry when bound.
     */
    public List<Object> items;
    public String TAG = getClass().getSimpleName();
    /**
     * Layout resource used for media rows only. Ad rows use fixed layouts.
     */
    private final int rLayout;
    public Activity activity;
    private final Context context;

    public BannerContentAdapter(Context context, int layoutId, List<Object> items, Activity activity) {
        this.context = context;
        this.items = items;
        this.activity = activity;
        rLayout = layoutId;
        // Makes RecyclerView use getItemId below, so views can follow items that only moved.
        setHasStableIds(true);
    }

    /**
     * viewType comes from getItemViewType: 0 is a media row, 1 a native ad and 2 a banner
     * container.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(rLayout, viewGroup, false);
                holder = new DownloadViewHolder2(context, v, activity);
                break;
            }
            case 1: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.native_ad_admob, viewGroup, false);
                holder = new NativeAdHolder(v);
                break;
            }
            case 2: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.banner_ad_container, viewGroup, false);
                holder = new BannerViewHolder(v);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (getItemViewType(position)) {
            case 0: {
                DownloadViewHolder2 holder = (DownloadViewHolder2) viewHolder;
                MediaEntry download = (MediaEntry) items.get(position);

                holder.bind(download);

                // The title is decoded twice, so doubly escaped entities come out plain. For
                // example, "Tom &amp;amp; Jerry" becomes "Tom &amp; Jerry" and then "Tom & Jerry".
                holder.songName.setText(Html.fromHtml(Html.fromHtml(download.title).toString()));
                holder.durationText.setVisibility(View.VISIBLE);
                holder.downCard.setVisibility(View.VISIBLE);
                // An empty downloadMark is treated as not yet downloaded. Any other value shows
                // the tick and hides the download button.
                if (download.downloadMark.equals("")) {
                    // While a requested download is running, only the percentage shows, reset to
                    // "00%" on every bind.
                    if (download.downloadRequested && download.downloading) {
                        holder.mp3Layout.setVisibility(View.GONE);
                        holder.tickIcon.setVisibility(View.GONE);
                        holder.mp3Holder.setVisibility(View.GONE);
                        holder.mp3Percent.setVisibility(View.VISIBLE);
                        holder.playMp3Layout.setVisibility(View.GONE);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.mp3Percent.setText("00%");
                    } else {
                        holder.mp3Percent.setVisibility(View.GONE);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.tickIcon.setVisibility(View.INVISIBLE);
                        holder.playMp3Layout.setVisibility(View.GONE);
                        holder.mp3Holder.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.mp3Percent.setVisibility(View.GONE);
                    holder.downloadProgress.setVisibility(View.INVISIBLE);
                    holder.tickIcon.setVisibility(View.VISIBLE);
                    holder.mp3Holder.setVisibility(View.GONE);
                    holder.playMp3Layout.setVisibility(View.INVISIBLE);
                }

               // Playback state is set separately from download state. Playing shows the stop
               // label, and anything else shows the play label.
               if (download.playing) {
                            holder.playProgress.setVisibility(View.INVISIBLE);
                            holder.listenPercent.setVisibility(View.GONE);
                            holder.stopText.setVisibility(View.VISIBLE);
                            holder.playText.setVisibility(View.INVISIBLE);
                        } else {
                            if (!download.playing) {
                                holder.listenPercent.setVisibility(View.GONE);
                                holder.playProgress.setVisibility(View.INVISIBLE);
                                holder.stopText.setVisibility(View.INVISIBLE);
                                holder.playText.setVisibility(View.VISIBLE);
                            }
                        }
                break;
            }
            case 1: {
                UnifiedNativeAd unifiedNativeAd = (UnifiedNativeAd) items.get(position);
                UnifiedNativeAdView adView = ((NativeAdHolder) viewHolder).getAdView();
                bindNativeAd(unifiedNativeAd, adView);
                break;
            }
            // Nothing is bound to banner rows here, because the holder only carries the inflated
            // container.
            case 2: {
                break;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Stable ids follow the entry, not its position, which shifts when ads are inserted.
        return System.identityHashCode(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        Object recyclerViewItem = items.get(position);
        if (recyclerViewItem instanceof UnifiedNativeAd) {
            viewType = 1;
        } else if (recyclerViewItem instanceof AdView) {
            viewType = 2;
        }
        return viewType;
    }

    /**
     * The casts assume the native ad layout holds a TextView as headline and a Button as
     * call-to-action. setNativeAd comes after both texts are set and ties the ad object to the
     * view.
     */
    private void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView())
                .setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView())
                .setText(nativeAd.getCallToAction());


        adView.setNativeAd(nativeAd);


    }

    public class BannerViewHolder extends RecyclerView.ViewHolder {

        BannerViewHolder(View view) {
            super(view);

        }
    }
}
