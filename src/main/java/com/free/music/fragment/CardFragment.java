/*
 * Base for fragments that show media in a RecyclerView as list rows or grid cards. The two holders
 * look up the same ids in their layouts, and each adapter creates its own holder kind. In
 * bindViewHolder the adapters apply theme-based styling: the menu button icon, and for cards also
 * the card and frame backgrounds. Subclasses call super.bindViewHolder first and then fill in
 * texts, listeners and artwork. The adapters are inner classes that read theme values through the
 * fragment's activity, so that activity must be attached when they are constructed.
 */
package com.free.music.fragment;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.music.view.RippleView;

import java.util.List;

import unnamed.R;
import unnamed.BaseSongListAdapter;
import unnamed.BaseViewHolder;
import unnamed.DeviceUtils;
import unnamed.TintedIconDrawable;

public abstract class CardFragment extends Fragment {

    /**
     * Holder for LayoutRes.item rows, used by BaseListAdapter.
     */
    public static class ListViewHolder extends BaseViewHolder {
        public ImageView artwork;
        public ImageView menuButton;
        public TextView title;
        public TextView subtitle;
        public TextView detail;
        public RippleView ripple;

        public ListViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void findViews(View itemView) {
            artwork = (ImageView) itemView.findViewById(R.id.image);
            menuButton = (ImageView) itemView.findViewById(R.id.button);
            title = (TextView) itemView.findViewById(R.id.text1);
            subtitle = (TextView) itemView.findViewById(R.id.text2);
            detail = (TextView) itemView.findViewById(R.id.text3);
            ripple = (RippleView) itemView.findViewById(R.id.ripple);
        }
    }

    /**
     * secondaryTextColor and accentColor are protected so subclasses can use them; the artist list
     * tints its placeholder with secondaryTextColor.
     */
    public abstract class BaseListAdapter<T> extends BaseSongListAdapter<T, ListViewHolder> {
        protected int accentColor;
        protected int secondaryTextColor;

        public BaseListAdapter(List<T> data) {
            super(R.layout.item, data);
            accentColor = DeviceUtils.getThemeAttrValue(getActivity(), R.attr.colorAccent);
            secondaryTextColor = DeviceUtils.getThemeAttrValue(getActivity(), android.R.attr.textColorSecondary);
        }

        @Override
        protected final ListViewHolder createViewHolder(View root) {
            return new ListViewHolder(root);
        }

        @Override
        protected void bindViewHolder(ListViewHolder holder, T data) {
            // A new tinted drawable is made on every bind, from the more icon, the secondary text
            // colour and the accent colour.
            holder.menuButton.setImageDrawable(new TintedIconDrawable(DeviceUtils.getDrawable(getActivity(), R.drawable.ic_more_24dp), secondaryTextColor, accentColor));
        }
    }

    /**
     * Holder for LayoutRes.card rows, used by BaseGridAdapter.
     */
    public static class CardViewHolder extends BaseViewHolder {
        public CardView card;
        public ImageView artwork;
        public ImageView menuButton;
        public TextView title;
        public TextView subtitle;
        public TextView detail;
        private View frame;
        public RippleView ripple;

        public CardViewHolder(View itemView) {
            super(itemView);
        }


        @Override
        protected void findViews(View itemView) {
            // The item view itself is cast to CardView, so the card layout's root has to be a
            // CardView or this cast throws.
            card = (CardView) itemView;
            artwork = (ImageView) itemView.findViewById(R.id.image);
            menuButton = (ImageView) itemView.findViewById(R.id.button);
            title = (TextView) itemView.findViewById(R.id.text1);
            subtitle = (TextView) itemView.findViewById(R.id.text2);
            detail = (TextView) itemView.findViewById(R.id.text3);
            frame = itemView.findViewById(R.id.frame);
            ripple = (RippleView) itemView.findViewById(R.id.ripple);
        }
    }

    public abstract class BaseGridAdapter<T> extends BaseSongListAdapter<T, CardViewHolder> {
        private GradientDrawable cardBackground;
        private int accentColor;
        private int imageBackgroundColor;
        private int lightTextColor;
        private int cardBackgroundColor;

        public BaseGridAdapter(List<T> data) {
            super(R.layout.card, data);
            accentColor = DeviceUtils.getThemeAttrValue(getActivity(), R.attr.colorAccent);
            imageBackgroundColor = DeviceUtils.getThemeAttrValue(getActivity(), R.attr.imageBackground);
            lightTextColor = DeviceUtils.getThemeAttrValue(getActivity(), R.attr.lightTextSecondary);
            cardBackgroundColor = DeviceUtils.getThemeAttrValue(getActivity(), R.attr.cardBackground);

            // mutate() keeps setColor from changing other users of this drawable. The one
            // background instance is then set on the frame of every card this adapter binds.
            cardBackground = (GradientDrawable) DeviceUtils.getDrawable(getActivity(), R.drawable.sh_card_bg).mutate();
            cardBackground.setColor(imageBackgroundColor);
        }

        @Override
        protected final CardViewHolder createViewHolder(View root) {
            return new CardViewHolder(root);
        }

        @Override
        protected void bindViewHolder(CardViewHolder holder, T item) {
            holder.card.setCardBackgroundColor(cardBackgroundColor);
            holder.menuButton.setImageDrawable(new TintedIconDrawable(DeviceUtils.getDrawable(getActivity(), R.drawable.ic_more_24dp), lightTextColor, accentColor));
            holder.frame.setBackgroundDrawable(cardBackground);
        }
    }
}
