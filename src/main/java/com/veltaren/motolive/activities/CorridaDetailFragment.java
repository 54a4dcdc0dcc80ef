package com.veltaren.motolive.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.motolive.R;
import com.veltaren.motolive.domain.taxi.models.Corrida;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A fragment representing a single Corrida detail screen.
 */
public class CorridaDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    public static final String ARG_CORRIDA_JSON = "item_json";

    /**
     * The corrida this fragment is presenting.
     */
    private Corrida mCorrida;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CorridaDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The corrida is filled in only when ARG_CORRIDA_JSON is present. Otherwise mCorrida stays
        // null and onCreateView returns the layout untouched.
        if (getArguments().containsKey(ARG_CORRIDA_JSON)) {
            mCorrida = Corrida.parse(getArguments().getString(ARG_CORRIDA_JSON));

            // The collapsing toolbar and its image live in the host activity's layout, so they are
            // looked up through the activity. A host without toolbar_layout simply gets no title.
            Activity activity = this.getActivity();
            CollapsingToolbarLayout appBarLayout =
                    (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);

            if (appBarLayout != null) {
                appBarLayout.setTitle(getString(R.string.corrida_detail_title));
                // A transparent expanded title hides the text while the toolbar is expanded over
                // the image; it shows once collapsed.
                appBarLayout.setExpandedTitleColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

            }

            // Activate the image on the action bar; a recreated host restores this fragment before
            // its own layout is set, and then has no image to fill
            SimpleDraweeView toolbar_image = ((SimpleDraweeView) activity.findViewById(R.id.toolbar_image));

            if(toolbar_image != null && mCorrida != null && mCorrida.getConta().getImagem() != null){
                Uri imageUri = Uri.parse("https://app.example" + mCorrida.getConta().getImagem());
                toolbar_image.setImageURI(imageUri);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        View rootView = inflater.inflate(R.layout.fragment_corrida_detail, container, false);

        // Show the corrida details in the TextViews.
        if (mCorrida != null) {

            // The fixed pattern keeps day/month/year with a 24-hour clock on every device; the
            // locale only supplies the digit symbols.
            String data_de_cadastro = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(mCorrida.getDataDeCadastro());

            ((TextView) rootView.findViewById(R.id.corrida_detail_value_user_name)).setText(mCorrida.getConta().getUsuario().getSocialName());
            ((TextView) rootView.findViewById(R.id.corrida_detail_value_datetime)).setText(data_de_cadastro);
            ((TextView) rootView.findViewById(R.id.corrida_detail_value_situacao)).setText(mCorrida.getSituacaoVerboseName(getContext()));
            ((TextView) rootView.findViewById(R.id.corrida_detail_value_origem_address)).setText(mCorrida.getOrigem_address());
        }

        return rootView;
    }
}
