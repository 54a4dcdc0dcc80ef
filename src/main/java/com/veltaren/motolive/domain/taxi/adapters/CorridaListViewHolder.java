/*
 * Holds the three text lines and the image of one ride list row, looked up by id once from the row
 * view so they can be reused; the casts assume the layout has these view types.
 */
package com.veltaren.motolive.domain.taxi.adapters;

import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.motolive.R;

public class CorridaListViewHolder {

    public TextView mTextLine1;
    public TextView mTextLine2;
    public TextView mTextLine3;
    public SimpleDraweeView mImage;

    public CorridaListViewHolder(View base) {
        mTextLine1 = (TextView) base.findViewById(R.id.text_line_1);
        mTextLine2 = (TextView) base.findViewById(R.id.text_line_2);
        mTextLine3 = (TextView) base.findViewById(R.id.text_line_3);
        mImage = (SimpleDraweeView) base.findViewById(R.id.image);
    }
}
