/*
 * Shows one of the two history lists, pending or paid, with its total, and lets the user pull to
 * refresh it. The pending flag, read from the arguments in onCreate, selects which of
 * PartnerManager's lists showOrders binds. successListener and errorListener stop the spinner and
 * then show the list or an error. The parent HistoryFragment starts the load on resume and calls
 * these same listeners, while a swipe makes this fragment load on its own.
 */
package ar.com.solbedor.partner.controllers.history;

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
import ar.com.solbedor.partner.model.Order;

import java.util.ArrayList;

public class OrdersFragment extends Fragment {
    /**
     * Starts empty and is replaced by the manager's list on each successful show; showError treats
     * an empty list as nothing worth keeping on screen.
     */
    private ArrayList<Order> orders = new ArrayList<>();
    /**
     * True for the pending page; HistoryFragment reads it to match restored pages.
     */
    boolean pending;

    private ListView orderList;
    private TextView totalLabel;
    private TextView errorLabel;
    private SwipeRefreshLayout refreshLayout;

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            PartnerManager.getInstance(getActivity()).loadTripHistory(successListener, errorListener);
        }
    };

    PartnerManager.ActionCallback successListener = new PartnerManager.ActionCallback() {
        @Override
        public void onAction() {
            // A result can come before onCreateView has run, when no views exist; it is then
            // dropped without showing anything.
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
                showOrders();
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

    public static OrdersFragment newInstance(Boolean pending) {
        OrdersFragment fragment = new OrdersFragment();
        Bundle args = new Bundle();
        // The flag is kept under key "1" and read back in onCreate, so it survives the fragment
        // being recreated.
        args.putBoolean("1", pending);
        fragment.setArguments(args);
        return fragment;
    }

    public void showOrders() {
        // Returns early when detached, since the manager lookup needs an activity.
        if (getActivity() == null) {
            return;
        }
        errorLabel.setVisibility(View.GONE);
        // Takes the manager's unpaid or paid list itself, as the pending flag says, so a later
        // reload is reflected here.
        orders = pending ? PartnerManager.getInstance(getActivity()).regularOrders : PartnerManager.getInstance(getActivity()).priorityOrders;
        orderList.setAdapter(new OrderAdapter(getActivity(), R.id.order_list, orders));

        // Sums partnerAmount over the shown orders: amounts 150 and 250 give "$ 400", and an empty
        // list or a zero sum gives "-".
        int total = 0;
        for (Order item : orders) {
            total += item.partnerAmount;
        }
        if (total == 0) {
            totalLabel.setText("-");
        } else {
            totalLabel.setText("$ " + String.valueOf(total));
        }
    }

    public void showError() {
        if (getActivity() == null) {
            return;
        }
        // With nothing on screen the inline error label appears; if orders are already shown they
        // stay and a toast reports the failure.
        if (orders.isEmpty()) {
            errorLabel.setVisibility(View.VISIBLE);
        } else {
            errorLabel.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Hubo un error de conexion", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pending = getArguments().getBoolean("1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        orderList = (ListView) view.findViewById(R.id.order_list);
        totalLabel = (TextView) view.findViewById(R.id.lbl_total);
        errorLabel = (TextView) view.findViewById(R.id.lbl_error);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only shows the spinner, since setRefreshing does not call the refresh listener; the load
        // that clears it comes from the parent's onResume.
        refreshLayout.setRefreshing(true);
    }
}
