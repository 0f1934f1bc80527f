/*
 * Feeds a RecyclerView with up to seven of the stick's files, newest first, plus one trailing item
 * that has no file. Both addData overloads keep the list within that cap and redraw it. getItem()
 * returns null for the trailing position, and binding and click handling use that null to tell the
 * trailing item apart. Each thumbnail is fetched from the client's address on port 8080 through
 * ImageLoader.
 */
package com.fenbetia.earstick.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenbetia.earstick.R;
import com.fenbetia.earstick.bean.FileInfo;
import com.fenbetia.earstick.interfaces.OnItemClickListener;
import com.fenbetia.earstick.util.AppUtils;
import com.fenbetia.earstick.util.ClientManager;

import org.mom.imageloader.core.ImageLoader;
import org.mom.imageloader.core.model.UriInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of the stick's newest files, followed by one last item that stands for all the
 * stick's files.
 */
public class DeviceMediaThumbAdapter extends RecyclerView.Adapter<DeviceMediaThumbAdapter.ThumbHolder> {
    /**
     * At most this many of the newest files are shown.
     */
    private static final int MAX_COUNT = 7;

    /**
     * Newest first, and never more than MAX_COUNT entries.
     */
    private final List<FileInfo> mData = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Shows these newest files in place of the current ones.
     */
    public void addData(List<FileInfo> list) {
        // Takes the list's first MAX_COUNT entries in order, so the caller must pass them newest
        // first. An empty list leaves only the trailing item.
        mData.clear();
        for (FileInfo info : list) {
            if (mData.size() == MAX_COUNT) {
                break;
            }
            mData.add(info);
        }
        notifyDataSetChanged();
    }

    /**
     * Puts a new file of the stick first.
     */
    public void addData(FileInfo info) {
        if (info == null) {
            return;
        }
        // Drops any entry with the same non-null path first, so a file reported again moves to the
        // front instead of showing twice.
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getPath() != null && mData.get(i).getPath().equals(info.getPath())) {
                mData.remove(i);
                break;
            }
        }
        mData.add(0, info);
        // At most one entry over the cap can exist here. With seven files and a new path, the list
        // grows to eight and the oldest, now at index 7, is dropped. With a repeated path it stays
        // at seven.
        if (mData.size() > MAX_COUNT) {
            mData.remove(MAX_COUNT);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
    }

    /**
     * @return the file at position, or null for the last item
     */
    public FileInfo getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the trailing item, at position mData.size().
        return mData.size() + 1;
    }

    @NonNull
    @Override
    public ThumbHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_media_thumb, parent, false);
        return new ThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbHolder holder, int position) {
        FileInfo info = getItem(position);
        // For the trailing item, the image is cleared through Glide, the video flag is hidden and
        // the "more" label is shown.
        if (info == null) {
            Glide.with(holder.image).clear(holder.image);
            holder.videoFlag.setVisibility(View.GONE);
            holder.more.setVisibility(View.VISIBLE);
            return;
        }
        holder.more.setVisibility(View.GONE);
        holder.videoFlag.setVisibility(info.isVideo() ? View.VISIBLE : View.GONE);
        UriInfo uriInfo = new UriInfo();
        uriInfo.setKey(info.generateKey());
        // The thumbnail URL joins the client's current address, port 8080 and the file's path.
        uriInfo.setUrl(AppUtils.formatUrl(ClientManager.getClient().getAddress(), 8080, info.getPath()));
        ImageLoader.getInstance().displayImage(holder.image, uriInfo);
    }

    class ThumbHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView videoFlag;
        final TextView more;

        ThumbHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.thumb_image);
            videoFlag = itemView.findViewById(R.id.thumb_video_flag);
            more = itemView.findViewById(R.id.thumb_more);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION is checked because a holder can be clicked while the adapter is
                    // changing. The listener also receives the trailing item's position, so it
                    // must use getItem() to tell that item apart.
                    if (mOnItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns true, consuming the long press, only when a listener handles it.
                    if (mOnItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemLongClick(v, getAdapterPosition());
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
