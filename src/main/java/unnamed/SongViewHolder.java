/*
 * Holds the views of one song row so SongViewBinder can fill them without repeated lookups.
 * findViews resolves each field by id. The binder checks only frame for null and uses every other
 * field unchecked.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.music.view.RippleView;

public class SongViewHolder extends BaseViewHolder {

    public RippleView ripple;
    public ImageView icon;
    public ImageView menuButton;
    public TextView title;
    public TextView artist;
    public TextView duration;
    public FrameLayout frame;

    public SongViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View view) {
        ripple = (RippleView) view.findViewById(R.id.ripple);
        frame = (FrameLayout) view.findViewById(R.id.frame);
        icon = (ImageView) view.findViewById(R.id.icon);
        menuButton = (ImageView) view.findViewById(R.id.button);
        title = (TextView) view.findViewById(R.id.text1);
        artist = (TextView) view.findViewById(R.id.text2);
        duration = (TextView) view.findViewById(R.id.text3);
    }

}
