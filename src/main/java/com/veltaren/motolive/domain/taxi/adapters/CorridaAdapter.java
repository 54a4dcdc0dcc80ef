/*
 * Feeds a list view with one row per Corrida, filling three text lines and an image from the
 * ride's account. Rows are inflated once and then recycled, with their holder stored in the view's
 * tag.
 */
package com.veltaren.motolive.domain.taxi.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veltaren.motolive.R;
import com.veltaren.motolive.domain.taxi.models.Corrida;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CorridaAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<Corrida> mList;

    private LayoutInflater mLayoutInflater = null;

    public CorridaAdapter(Context context, List<Corrida> list) {
        mContext = context;
        mList = list;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService                        (Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int pos) {
        return mList.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just list positions, so an id points to a different ride once the backing list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        CorridaListViewHolder viewHolder;

        // check if we're inflating new view or reusing one
        if (convertView == null) {

            // inflate corrida_list_layout.xml
            v = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.corrida_list_layout,
                            null);

            viewHolder = new CorridaListViewHolder(v);

            // tag our view with the viewHolder so that we don't have to
            // do findViewById every time
            v.setTag(viewHolder);

        } else {
            // A recycled row already carries the holder set when it was first inflated; this cast
            // holds only because every newly inflated row is tagged above.
            viewHolder = (CorridaListViewHolder) v.getTag();
        }

        Corrida    corrida = mList.get(position);

        if (corrida != null) {

            // Formats the registration date as two-digit day and month, four-digit year and
            // 24-hour hours and minutes, in the device locale.
            String data_de_cadastro = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                    Locale.getDefault()).format(corrida.getDataDeCadastro());

            viewHolder.mTextLine1.setText( corrida.getConta().getUsuario().getSocialName() );
            viewHolder.mTextLine2.setText( data_de_cadastro );
            viewHolder.mTextLine3.setText( corrida.getSituacaoVerboseName(mContext) );

            Uri  imageUri = null;
            // The thumbnail path takes precedence over the full image path. Each is a
            // server-relative path joined to the host prefix. When both are null or empty,
            // imageUri stays null and is passed on as is.
            if (corrida.getConta().getThumbnail() != null && !corrida.getConta().getThumbnail().isEmpty())
                imageUri = Uri.parse("https://rides.example" + corrida.getConta().getThumbnail());
            else {
                if (corrida.getConta().getImagem() != null && !corrida.getConta().getImagem().isEmpty())
                    imageUri = Uri.parse("https://rides.example" + corrida.getConta().getImagem());
            }

            viewHolder.mImage.setImageURI(imageUri);
        }

        return v;
    }
}
