package com.selrira.midapp.astdemo.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;

/**
 * Spinner adapter over two parallel arrays, where texts[i] and imageResIds[i] describe row i. The
 * closed spinner shows only the text and hides the image view. Dropdown rows show the text at 16
 * dip, plus the image when its ID is not 0. Both views inflate the same layout, which must contain
 * textViewSpinner and imageViewSpinner.
 */
public class ImageTextSpinnerAdapter extends BaseAdapter {

    private int[] imageResIds;
    private String[] texts;
    private LayoutInflater inflater;
    private int layoutResId;

    public ImageTextSpinnerAdapter(final Context context, final int layoutResId, final int[] imageResIds, final String[] texts) {
        this.layoutResId = layoutResId;
        this.imageResIds = imageResIds;
        this.texts = texts;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        // The row count comes from texts, so imageResIds must be at least as long, or dropdown
        // rows past its end throw.
        return texts.length;
    }

    @Override
    public final Object getItem(final int position) {
        // No item objects are exposed: every position reports a null item and an ID of 0.
        return null;
    }

    @Override
    public final long getItemId(final int position) {
        return 0;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);
        }
        // A null text skips binding, so a reused view keeps whatever it showed before.
        if (texts[position] != null) {
            ((TextView) convertView.findViewById(R.id.textViewSpinner)).setText(texts[position]);
            convertView.findViewById(R.id.imageViewSpinner).setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public final View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, null);
        }
        if (texts[position] != null) {
            ((TextView) convertView.findViewById(R.id.textViewSpinner)).setText(texts[position]);
            ((TextView) convertView.findViewById(R.id.textViewSpinner)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // An ID of 0 skips the image, so a reused view keeps its previous picture.
            if (imageResIds[position]!= 0) {
                ((ImageView) convertView.findViewById(R.id.imageViewSpinner)).setImageResource(imageResIds[position]);
            }
        }
        return convertView;
    }

}
