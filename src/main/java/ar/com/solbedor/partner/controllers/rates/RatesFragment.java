/*
 * Shows the partner's feedback list with its average star rating and reloads it on every resume or
 * swipe. Both triggers call PartnerManager.loadFeedback with the same listeners, which stop the
 * spinner and then either bind the manager's feedbacks list through RateAdapter or show an error.
 * Unlike the order pages, this fragment starts its own load in onResume.
 */
package ar.com.solbedor.partner.controllers.rates;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.Feedback;

import java.util.ArrayList;

public class RatesFragment extends Fragment {
    /**
     * Empty until the first successful load; showError uses that to choose between the inline
     * label and a toast.
     */
    private ArrayList<Feedback> rates = new ArrayList<>();

    private ListView rateList;
    private TextView totalLabel;
    private TextView errorLabel;
    private SwipeRefreshLayout refreshLayout;

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            PartnerManager.getInstance(getActivity()).loadFeedback(successListener, errorListener);
        }
    };

    PartnerManager.ActionCallback successListener = new PartnerManager.ActionCallback() {
        @Override
        public void onAction() {
            // Dropped when the view was never created, since the spinner and labels do not exist
            // yet.
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
                showRates();
            }
        }
    };

    PartnerManager.ErrorCallback errorListener = new PartnerManager.ErrorCallback() {
        @Override
        public void onError(String error) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
                showError();
            }
        }
    };

    public static RatesFragment newInstance() {
        RatesFragment fragment = new RatesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void showRates() {
        if (getActivity() == null) {
            return;
        }
        errorLabel.setVisibility(View.GONE);
        rates = PartnerManager.getInstance(getActivity()).feedbacks;
        rateList.setAdapter(new RateAdapter(getActivity(), R.id.rate_list, rates));

        // Average of starCount over all entries, shown to one decimal: counts 4, 5 and 3 sum to
        // 12, giving 4.0. String.format uses the default locale, which SplashActivity sets to
        // Spanish or Portuguese, so the separator then becomes a comma, as in "4,0/5". A zero sum
        // shows a dash, which also keeps an empty list from being divided by its size of 0.
        double total = 0;
        for (Feedback item : rates) {
            total += item.starCount;
        }
        if (total == 0) {
            totalLabel.setText("-");
        } else {
            double average = total / rates.size();
            totalLabel.setText(String.format("%.1f/5", average));
        }
    }

    public void showError() {
        if (getActivity() == null) {
            return;
        }
        // With no rates on screen the inline label shows; otherwise the old list stays and a toast
        // reports the failure.
        if (rates.isEmpty()) {
            errorLabel.setVisibility(View.VISIBLE);
        } else {
            errorLabel.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Hubo un error de conexion", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rates, container, false);
        rateList = (ListView) view.findViewById(R.id.rate_list);
        totalLabel = (TextView) view.findViewById(R.id.lbl_total);
        errorLabel = (TextView) view.findViewById(R.id.lbl_error);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner goes on first, then the load starts; both listeners turn it off when the
        // result arrives.
        refreshLayout.setRefreshing(true);
        PartnerManager.getInstance(getActivity()).loadFeedback(successListener, errorListener);
    }
}
