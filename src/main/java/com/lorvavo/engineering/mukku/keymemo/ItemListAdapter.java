/*
 * Binds a list of memo and folder entries to RecyclerView rows and reports row taps. The adapter
 * stores the caller's list reference, so the caller changes that list and then calls notify
 * methods such as swapData, and each bind reads the entry at the given position. A row's views are
 * looked up once in MemoViewHolder and then reset on every bind, because recycled rows keep
 * whatever the last entry set.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.MemoViewHolder> {
    /**
     * Shared with the caller, and this adapter only reads it, so every add, remove or move is done
     * by the caller.
     */
    private final List<MemoItem> items;
    public ItemListAdapter.OnItemClickListener listener;

    public ItemListAdapter(List<MemoItem> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(MemoViewHolder holder, int position) {
        holder.getTitleView().setText(this.items.get(position).getTitle());
        // A recycled row may last have shown the other kind of entry, so the folder branch clears
        // the tint and both branches set the visibility of the time and lock views.
        if (this.items.get(position).isDirectory()) {
            // Folders have no time, and the row closes up that space.
            holder.getTimeView().setVisibility(View.GONE);
            // Folders scale the box evenly by 4, while memos scale it by 8 across and 16 down,
            // stretching it twice as much vertically as horizontally.
            holder.getColorBox().setScaleX(4.0f);
            holder.getColorBox().setScaleY(4.0f);
            holder.getColorBox().setImageResource(R.drawable.folder);
            // Without this, a row last used for a memo would tint the folder icon with that memo's
            // color.
            holder.getColorBox().clearColorFilter();
            holder.getLockIcon().setVisibility(View.VISIBLE);
            holder.getLockIcon().setImageResource(R.drawable.ic_chevron_left_black_24dp);
        } else {
            holder.getTimeView().setVisibility(View.VISIBLE);
            holder.getTimeView().setText(items.get(position).getTime());
            holder.getColorBox().setScaleX(8.0f);
            holder.getColorBox().setScaleY(16.0f);
            // parseColor accepts a hex string such as "#FF0000" or "#80FF0000", or one of its
            // known color names, and throws IllegalArgumentException for anything else.
            holder.getColorBox().setColorFilter(Color.parseColor(items.get(position).getColor()));
            if (items.get(position).isLocked()) {
                holder.getLockIcon().setVisibility(View.VISIBLE);
                holder.getLockIcon().setImageResource(R.drawable.ic_lock_black_24dp);
            } else {
                // INVISIBLE keeps the icon's space, so unlocked rows line up with locked ones.
                holder.getLockIcon().setVisibility(View.INVISIBLE);
            }
        }
        // A new click listener is set on every bind, and it captures the holder rather than the
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // setListener must be called before any row is tapped. The row's position is read
                // at tap time, as a move, insert or remove shifts it without binding it again.
                int current = holder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) return;
                ItemListAdapter.OnItemClickListener listener = ItemListAdapter.this.getListener();
                listener.onItemClick(it, ItemListAdapter.this.items.get(current));
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public ItemListAdapter.MemoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new MemoViewHolder(item);
    }

    /**
     * The caller has already moved the item in the shared list; this only tells the view.
     */
    public final void swapData(int from, int to) {
        notifyItemMoved(from, to);
    }

    public final OnItemClickListener getListener() {
        return this.listener;
    }

    public final void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, MemoItem memoItem);
    }

    public static final class MemoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView colorBox;
        private final View view;
        private final ImageView lockIcon;
        private final TextView timeView;
        private final TextView titleView;

        public final ImageView getColorBox() {
            return this.colorBox;
        }

        public final ImageView getLockIcon() {
            return this.lockIcon;
        }

        public final TextView getTimeView() {
            return this.timeView;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }

        /**
         * The four lookups run once for each created row, so binding only sets values.
         */
        public MemoViewHolder(View view) {
            super(view);
            this.view = view;
            this.titleView = this.view.findViewById(R.id.list_title);
            this.timeView = this.view.findViewById(R.id.list_time);
            this.colorBox = this.view.findViewById(R.id.color_box);
            this.lockIcon = this.view.findViewById(R.id.lock_icon);
        }
    }
}
