/*
 * Feeds a RecyclerView with a mixed list of downloadable entries and native ads, and shows a
 * mini-game row at position 8. getItemViewType picks each row's type, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills a download row from its DownloadEntry. It
 * chooses which MP4, MP3 and playback controls are visible from the entry's paths and flags. The
 * thumbnail choice and the mini-game button both dereference MainActivity.instance, so it must be
 * non-null before rows bind or are tapped.
 */
package com.melsalin.indirme.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.melsalin.indirme.NativeAdHolder;
import com.melsalin.indirme.R;
import com.melsalin.indirme.activities.MainActivity;
import com.melsalin.indirme.models.DownloadEntry;
import com.melsalin.indirme.views.DownloadViewHolder;
import com.jalmevik.b1appybird.Start;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds DownloadEntry and UnifiedNativeAd objects. Every non-ad item is cast to DownloadEntry
     * when bound, except at position 8.
     */
    public List<Object> items;
    public String TAG = getClass().getSimpleName();
    private Context context;
    private int rLayout;
    public Activity activity;

    /**
     * Stable ids are switched on so that getItemId below is used.
     */
    public ContentAdapter(Context context, int layoutId, List<Object> items, Activity activity) {
        this.context = context;
        this.items = items;
        this.activity = activity;
        rLayout = layoutId;
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType 0 inflates rLayout for a download row, 1 inflates the native ad layout and 2
        // the mini-game layout.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(rLayout, viewGroup, false);
                holder = new DownloadViewHolder(context, v, activity);
                break;
            }
            case 1: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.native_ad_admob, viewGroup, false);
                holder = new NativeAdHolder(v);
                break;
            }
            case 2: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.minigame_list_item, viewGroup, false);
                holder = new MinigameViewHolder(v);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (getItemViewType(position)) {
            case 0: {
                DownloadViewHolder holder = (DownloadViewHolder) viewHolder;
                DownloadEntry download = (DownloadEntry) items.get(position);

                holder.bind(download);

                RequestCreator rCreator;
                // Real thumbnails load only when the current country code is in MainActivity's
                // search country list. Otherwise every row gets the placeholder icon.
                if (MainActivity.instance.searchCountryCodes.contains(MainActivity.instance.countryCode)) {
                    rCreator = Picasso.get().load(download.thumbnail);
                } else {
                    rCreator = Picasso.get().load(R.drawable.placeholdericon);
                }
                rCreator.into(holder.songImage);

                // Decoding twice turns doubly escaped titles into plain text, for example "A
                // &amp;amp; B" into "A & B".
                holder.songName.setText(Html.fromHtml(Html.fromHtml(download.title)
                        .toString()));

                holder.duration.setVisibility(View.VISIBLE);
                holder.downCard.setVisibility(View.VISIBLE);

                // An empty mp4Path means no finished MP4 exists. A running MP4 download hides the
                // download button and tick, and any other case shows the download button. A
                // non-empty path shows the downloaded layout instead.
                if (download.mp4Path.equals("")) {
                    if (download.downloadRunning && download.mp4Downloading) {
                        holder.mp4Layout.setVisibility(View.GONE);
                        holder.mp4Tick.setVisibility(View.GONE);
                        holder.downloadedMp4Layout.setVisibility(View.GONE);
                        // Percent text still reading "00%" is taken to mean no progress has been
                        // reported yet, so the indeterminate bar shows instead of the number and
                        // cancel button. Any other text shows both. This reads whatever text the
                        // holder has after bind().
                        if (holder.mp4Percent.getText().equals("00%")) {
                            holder.mp4Percent.setVisibility(View.INVISIBLE);
                            holder.cancelMp4.setVisibility(View.INVISIBLE);
                            holder.mp4LoadingBar.setVisibility(View.VISIBLE);
                        } else {
                            holder.mp4Percent.setVisibility(View.VISIBLE);
                            holder.cancelMp4.setVisibility(View.VISIBLE);
                            holder.mp4LoadingBar.setVisibility(View.GONE);
                        }
                    } else {
                        holder.mp4Percent.setVisibility(View.GONE);
                        holder.cancelMp4.setVisibility(View.INVISIBLE);
                        holder.mp4LoadingBar.setVisibility(View.INVISIBLE);
                        holder.mp4Tick.setVisibility(View.INVISIBLE);
                        holder.downloadedMp4Layout.setVisibility(View.GONE);
                        holder.mp4Layout.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.mp4Percent.setVisibility(View.INVISIBLE);
                    holder.cancelMp4.setVisibility(View.INVISIBLE);
                    holder.mp4LoadingBar.setVisibility(View.INVISIBLE);
                    holder.mp4Tick.setVisibility(View.INVISIBLE);
                    holder.mp4Layout.setVisibility(View.GONE);
                    holder.downloadedMp4Layout.setVisibility(View.VISIBLE);
                }
                // The MP3 controls follow the same three states. They are chosen from mp3Path, and
                // a download counts as running only when both mp3Downloading and downloadRunning
                // are true.
                if (download.mp3Path.equals("")) {
                    if (download.mp3Downloading && download.downloadRunning) {
                        holder.mp3Layout.setVisibility(View.GONE);
                        holder.mp3Tick.setVisibility(View.GONE);
                        holder.mp3Container.setVisibility(View.GONE);
                        holder.downloadedMp3Layout.setVisibility(View.GONE);
                        if (holder.mp3Percent.getText()
                                .equals("00%")) {
                            holder.downloadingBar.setVisibility(View.VISIBLE);
                            holder.cancelMp3.setVisibility(View.GONE);
                            holder.mp3Percent.setVisibility(View.GONE);
                        } else {
                            holder.downloadingBar.setVisibility(View.GONE);
                            holder.cancelMp3.setVisibility(View.VISIBLE);
                            holder.mp3Percent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.mp3Percent.setVisibility(View.GONE);
                        holder.cancelMp3.setVisibility(View.INVISIBLE);
                        holder.downloadingBar.setVisibility(View.INVISIBLE);
                        holder.mp3Tick.setVisibility(View.INVISIBLE);
                        holder.downloadedMp3Layout.setVisibility(View.GONE);
                        holder.mp3Container.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.mp3Percent.setVisibility(View.GONE);
                    holder.cancelMp3.setVisibility(View.INVISIBLE);
                    holder.downloadingBar.setVisibility(View.INVISIBLE);
                    holder.mp3Tick.setVisibility(View.INVISIBLE);
                    holder.mp3Container.setVisibility(View.GONE);
                    holder.downloadedMp3Layout.setVisibility(View.VISIBLE);
                }

                // While playing, the loading bar shows until resolvingStream clears, and the stop
                // button shows after that. The play button shows only when the entry is not
                // playing.
                if (download.playing) {
                    if (download.resolvingStream) {
                        holder.playLoadingBar.setVisibility(View.VISIBLE);
                        holder.listenPercent.setVisibility(View.INVISIBLE);
                        holder.mp3Stop.setVisibility(View.INVISIBLE);
                    } else {
                        holder.playLoadingBar.setVisibility(View.INVISIBLE);
                        holder.listenPercent.setVisibility(View.INVISIBLE);
                        holder.mp3Stop.setVisibility(View.VISIBLE);
                    }
                    holder.mp3Play.setVisibility(View.INVISIBLE);
                } else {
                    holder.playLoadingBar.setVisibility(View.INVISIBLE);
                    holder.listenPercent.setVisibility(View.INVISIBLE);
                    holder.mp3Stop.setVisibility(View.INVISIBLE);
                    holder.mp3Play.setVisibility(View.VISIBLE);
                }
                break;
            }
            // Native ad rows only need their headline and button text set.
            case 1: {
                UnifiedNativeAd unifiedNativeAd = (UnifiedNativeAd) items.get(position);
                UnifiedNativeAdView adView = ((NativeAdHolder) viewHolder).getAdView();
                bindNativeAd(unifiedNativeAd, adView);
            }
            case 2: {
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

    /**
     * Position 8 becomes the mini-game row only when the item there is not a native ad, and the
     * DownloadEntry at that position is then never shown as a download row.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        Object recyclerViewItem = items.get(position);
        if (recyclerViewItem instanceof UnifiedNativeAd) {
            viewType = 1;
        }
        else {
            // the ninth row always shows the mini-game entry
            if(position == 8){
                viewType = 2;
            }
        }
        return viewType;
    }

    /**
     * Assumes a TextView headline and a Button call-to-action in the native ad layout. The ad is
     * attached with setNativeAd only after both texts are filled.
     */
    private void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView())
                .setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView())
                .setText(nativeAd.getCallToAction());


        adView.setNativeAd(nativeAd);
    }

    /**
     * Row for the mini-game entry. Its button starts the Start activity from MainActivity.instance
     * rather than from the adapter's context.
     */
    public class MinigameViewHolder extends RecyclerView.ViewHolder{

        public Button button;

        MinigameViewHolder(View view) {
            super(view);

            button = view.findViewById(R.id.button2);

            // The listener is attached once, when the holder is created, because the row carries
            // no item data that would need rebinding.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("test","Hellodontclick");
                    Intent intent = new Intent(MainActivity.instance,Start.class);
                    MainActivity.instance.startActivity(intent);

                }
            });

        }
    }


}
