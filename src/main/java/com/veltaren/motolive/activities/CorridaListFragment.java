package com.veltaren.motolive.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.loginhmac.utils.ConnectionUtils;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.domain.taxi.adapters.CorridaAdapter;
import com.veltaren.motolive.domain.taxi.listeners.CorridasListener;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.domain.taxi.models.CorridasManager;
import com.veltaren.motolive.services.LocationUpdateService;
import com.veltaren.notificacao.gcm.MyGcmListenerService;
import com.veltaren.utils.SnackbarCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the rider's corridas as a list that loads further pages on scroll, plus a busy switch
 * whose state is saved locally and sent to the server after a delay.
 */
public class CorridaListFragment extends ListFragment {

    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Botão que serve para sinalizar que o motoqueiro está fora de serviço
     */
    private SwitchCompat mSwitchOcupado;

    /**
     * Barra de progresso utilizada para mostrar ao usuário
     * que ele solicitou ao servidor mais 'Corridas'
     */
    private ProgressBar mProgressBar;

    /**
     * Texto exibido ao usuário quando ele não tiver 'Corrida'
     */
    private TextView mEmptyListTextView;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Item list
     */
    private List<Corrida> mItems;

    /**
     * List adapter
     */
    private CorridaAdapter mListAdapter;

    /**
     * List view
     */
    private ListView mListView;

    /**
     * View utilizada para manipular os componentes do fragment
     */
    private View mFragmentView;

    /**
     * Url que o aplicativo deve solicitar no servidor, quando o usuário
     * der 'Scroll down' em sua lista de 'Corridas'
     */
    protected String mNextPageUrl = "";

    /**
     * Flag que indica se o aplicativo está solicitando dados a partir do servidor
     */
    private boolean flag_loading = false;

    /**
     * Objeto utilizado para postar após algum tempo uma alteração para o servidor
     * referente a situação ocupado do mototaxi/motoqueiro
     */
    private Handler mActionOcupadoHandler = null;

    /**
     * Ação do objeto 'mActionOcupadoHandler' utilizado para postar após algum tempo,
     * uma alteração para o servidor referente a situação ocupado do mototaxi/motoqueiro
     */
    private Runnable mActionOcupadoRunnable = null;

    /**
     * Tempo de delay de post para o servidor apos a motoqueiro clicar (alterar situação - ocupado)
     */
    public static int ACTION_OCUPADO_POST_DELAY = 2000; // 2s = 2000 milliseconds


    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         *
         * @param corrida - JSON que contém as informações da 'Corrida' que foi clicada
         */
        void onItemSelected(String corrida);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItems = new ArrayList<>();

        // The adapter wraps mItems itself, so addAll plus notifyDataSetChanged is enough to
        // refresh the rows.
        mListAdapter = new CorridaAdapter(getContext(), mItems);
        setListAdapter(mListAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.corrida_list_content, container, false);

        return mFragmentView;
    }

    /**
     * Needs mFragmentView and the ListFragment's list view, so it can run only from onViewCreated
     * or later.
     */
    protected void initUIElements() {
        mProgressBar = (ProgressBar) mFragmentView.findViewById(R.id.list_corrida_progressBar);
        if(mProgressBar != null)
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.md_white_1000), PorterDuff.Mode.SRC_IN);

        mSwitchOcupado = (SwitchCompat) mFragmentView.findViewById(R.id.switch_ocupado);
        mSwitchOcupado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ConnectionUtils.isOnline(getContext())) {
                    if(isChecked) {
                        mSwitchOcupado.setText(getString(R.string.mototaxi_ocupado));
                        MyGcmListenerService.disableNotifications(getContext());
                        LocationUpdateService.disableLocationUpdates(getContext());

                    } else {
                        mSwitchOcupado.setText(getString(R.string.mototaxi_disponivel));
                        MyGcmListenerService.enableNotifications(getContext());
                        LocationUpdateService.enableLocationUpdates(getContext());
                    }

                    updateMototaxiOcupado(isChecked);

                } else {
                    // Não possui conexão com a rede
                    Snackbar snack = Snackbar.make(buttonView, "No momento está sem conexão com a internet", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    View snackView = snack.getView();
                    snackView.setBackgroundColor(getContext().getResources().getColor(R.color.snackbar_error_background_color));
                    snack.show();
                    buttonView.setChecked(!isChecked);
                }
            }
        });

        // The switch listener is already set, so when the stored value differs from the switch's
        // current state, setChecked here fires it. The delayed, cancellable post combines the
        // resulting PATCH with the one below into a single request.
        boolean isOcupado = checkMototaxiOcupado();
        updateMototaxiOcupado(isOcupado);

        // Componente lista de view 'corridas'
        mListView = getListView();
        mListView.setDividerHeight(0);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is on screen, the list is not empty and no page is in
                // flight, e.g. first 5 + visible 5 == total 10.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 && !flag_loading) {
                    // An empty next-page URL means there is nothing more to fetch. flag_loading is
                    // cleared when a page arrives or its fetch fails.
                    if(!mNextPageUrl.isEmpty()) {
                        flag_loading = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                        if(!mNextPageUrl.isEmpty()) {
                            getCorridas(mNextPageUrl);
                        }
                    }
                }
            }
        });

        mEmptyListTextView = (TextView) mFragmentView.findViewById(R.id.internalEmpty);

    }

    /**
     * Reads the stored busy flag, which is false when never saved, and syncs the switch and
     * notifications to it. Needs an attached activity and an initialised mSwitchOcupado.
     */
    public boolean checkMototaxiOcupado() {
        Activity activity = getActivity();
        boolean isOcupado = activity.getSharedPreferences("funcionarioprefs", Context.MODE_PRIVATE).getBoolean("ocupado", false);
        if(isOcupado) {
            mSwitchOcupado.setChecked(true);
            MyGcmListenerService.disableNotifications(getContext());
        } else {
            mSwitchOcupado.setChecked(false);
            MyGcmListenerService.enableNotifications(getContext());
        }

        return isOcupado;
    }

    /**
     * Each call cancels the pending post and schedules the new one, so only the last change within
     * ACTION_OCUPADO_POST_DELAY reaches the server. For example, toggles at 0 ms and 1500 ms give
     * one request at 3500 ms.
     */
    private void scheduleUpdateMototaxiOcupadoPost(final JsonObjectRequest myReq) {
        if(mActionOcupadoHandler == null) {
            // Created lazily on the thread that first calls this, which is the thread its
            // runnables run on.
            mActionOcupadoHandler = new Handler();
        }

        mActionOcupadoHandler.removeCallbacks(mActionOcupadoRunnable);

        mActionOcupadoRunnable = new Runnable() {
            @Override
            public void run() {
                MyApplication.addToRequestQueue(myReq);
            }
        };

        mActionOcupadoHandler.postDelayed(mActionOcupadoRunnable, ACTION_OCUPADO_POST_DELAY);
    }

    /**
     * Order: pause or resume location in the host, save the flag locally, then schedule the PATCH.
     * The local value is saved even when the PATCH later fails.
     */
    private void updateMototaxiOcupado(final boolean isOcupado) {
        if(isOcupado) {
            // The cast requires the host activity to be a CorridaListActivity.
            if(!isDetached() && getActivity() != null) {
                ((CorridaListActivity) getActivity()).stopLocationUpdates();
            }

        } else {
            if(!isDetached() && getActivity() != null) {
                ((CorridaListActivity) getActivity()).resumeLocationUpdates();
            }
        }

        // getActivity() is used without a null check here, so this must run while attached.
        Activity activity = getActivity();
        SharedPreferences prefs = activity.getSharedPreferences("funcionarioprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ocupado", isOcupado);
        editor.apply();

        String endpoint = "https://api.example/api/v1/funcionario/" + UserProfileManager.getUserID(getContext()) + "/";

        HashMap<String, String> postHash = new HashMap<>();
        // The server value is inverted: busy sends "N" and available sends "S".
        postHash.put("situacao", (isOcupado) ? "N" : "S");

        JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPatch(getContext(), endpoint, postHash, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(">> PATCH OCUPADO", "Success");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(">> PATCH OCUPADO", "error: " + error.getMessage());

                // On failure the switch is forced back to busy. setChecked fires the switch
                // listener again when this changes its state.
                if(isVisible()) {
                    SnackbarCreator.createErrorSnackbar(getContext(), getView(), getString(R.string.erro_mototaxi_situacao_falha_post)).show();
                    mSwitchOcupado.setChecked(true);
                    mSwitchOcupado.setText(getString(R.string.mototaxi_ocupado));
                }

                // Notifications follow the switch: the requested state, unless it was forced to busy.
                if (!isOcupado && !mSwitchOcupado.isChecked()) {
                    MyGcmListenerService.enableNotifications(getContext());
                    LocationUpdateService.enableLocationUpdates(getContext());
                } else {
                    MyGcmListenerService.disableNotifications(getContext());
                    LocationUpdateService.disableLocationUpdates(getContext());
                }
            }
        });

        // When no request is built, nothing is scheduled but the local preference has already
        // changed.
        if(myReq != null) {
            scheduleUpdateMototaxiOcupadoPost(myReq);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUIElements();


        // Requisita as primeiras corridas a serem mostradas para ao usuário
        getCorridas();

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    protected void getCorridas() {
        getCorridas("");
    }

    /**
     * An empty string asks for the first page. Results are appended to mItems, never replaced.
     */
    protected void getCorridas(String nextPageUrl) {
        CorridasManager.getMinhasCorridasPilotoFromServer(getContext(), new CorridasListener() {
            @Override
            public void callbackCorridasList(ArrayList<Corrida> corridas, String nextPageUrl) {
                if(corridas != null) {
                    // This nextPageUrl is the server's link to the following page and shadows the
                    // method argument.
                    mNextPageUrl = nextPageUrl;

                    // The empty message shows only when this page and every earlier page were
                    // empty.
                    if(corridas.isEmpty() && mItems.isEmpty()) {
                        mEmptyListTextView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyListTextView.setVisibility(View.GONE);
                    }
                    mItems.addAll(corridas);
                    mListAdapter.notifyDataSetChanged();

                    flag_loading = false;
                    mProgressBar.setVisibility(View.GONE);

                } else {
                    // A null list means the fetch failed. A snackbar appears only while the
                    // fragment is visible; the end of the list may ask for the page again.
                    flag_loading = false;
                    mProgressBar.setVisibility(View.GONE);
                    if(isVisible())
                        SnackbarCreator.createInfoSnackbar(getContext(), getListView(), "Erro ao pegar lista de corridas!").show();
                }
            }
        }, nextPageUrl);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(mItems.get(position).toJson());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // INVALID_POSITION unchecks the previously activated row before it is forgotten.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
