/*
 * Shows the credit history in a RecyclerView. onCreate builds the adapter, and onCreateView
 * attaches it and starts a load through APIService. When the service reports result code 1, the
 * adapter reads transactions from a named Realm, inserts date header rows between them and
 * rebinds. onViewCreated starts a frame callback that re-measures the parent container's children
 * on every frame and reports a global layout each time, until onDestroyView clears rootView.
 */
package com.lorvato.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvato.R;
import com.lorvato.helpers.MyResultReceiver;
import com.lorvato.models.PointTransaction;
import com.lorvato.services.APIService;
import com.lorvato.ui.ListDividerDecoration;
import com.lorvato.ui.RecyclerListView;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists credit transactions newest first, with a date header row before each run of entries that
 * share the same day.
 */
public class CreditHistoryFragment extends ItemBaseFragment {
    /**
     * Shown when a load starts. It is hidden by the result callback for any result code other than
     * 0.
     */
    ProgressBar progressBar;

    RecyclerListView recyclerView;

    /**
     * Assigned in onCreate. BaseFragment retains the instance, so the same adapter and its rows
     * outlast view recreation.
     */
    PointTransactionAdapter transactionAdapter;

    /**
     * Parent of rootView. It is set in onViewCreated and, if still null, again in
     * measureAndLayoutChildren.
     */
    private ViewGroup contentContainer;

    /**
     * Set in onCreateView and cleared in onDestroyView. The frame callback stops posting itself
     * once this is null.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.pref_title_credits_purchase_history);

        rootView = inflater.inflate(R.layout.fragment_credit_history, container, false);
        progressBar = rootView.findViewById(R.id.loading_progress_bar);
        recyclerView = rootView.findViewById(R.id.point_transactions_recycler_view);
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext()));

        // The RecyclerView was just inflated, so in practice both guards pass and the layout
        // manager and adapter are set each time.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        // Each new view therefore attaches the same adapter and starts another load, which
        // replaces the rows wholesale when it returns.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(transactionAdapter);
            transactionAdapter.loadTransactions();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView dereferences transactionAdapter, so it must be assigned before
        // that method runs.
        transactionAdapter = new PointTransactionAdapter(getContext());
    }

    /**
     * Forces every child of the container to the container's measured size with EXACTLY specs and
     * places it at 0,0. For a container measured at 1080x1920, each child is measured and laid out
     * at 1080x1920. rootView must be non-null when contentContainer is still unset.
     */
    void measureAndLayoutChildren() {
        if (contentContainer == null) contentContainer = (ViewGroup) rootView.getParent();

        for(int i = 0; i < contentContainer.getChildCount(); i++) {
            View v = contentContainer.getChildAt(i);
            v.measure(View.MeasureSpec.makeMeasureSpec(contentContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(contentContainer.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ends the frame callback that onViewCreated posts
        rootView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the rootView field set in onCreateView, not the view parameter.
        contentContainer = (ViewGroup) rootView.getParent();
        // The callback posts itself again at the end of each frame, so it runs once per frame for
        // as long as rootView is set.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if (rootView == null) return;
                measureAndLayoutChildren();
                // Runs after the manual layout pass, so global layout listeners on rootView's tree
                // see the new child sizes.
                rootView.getViewTreeObserver().dispatchOnGlobalLayout();
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
    }

    /**
     * Holds one flat array in which header rows and transaction rows are interleaved, and each
     * adapter position indexes it directly.
     */
    private class PointTransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private PointTransaction[] transactions;

        /**
         * The context argument is not stored.
         */
        public PointTransactionAdapter(Context context) {
        }

        /**
         * Replaces the whole array and redraws every row with notifyDataSetChanged; no per-item
         * changes are computed.
         */
        public void setTransactions(PointTransaction[] newTransactions) {
            transactions = newTransactions;
            notifyDataSetChanged();
        }

        /**
         * View type 0 inflates a header and 1 inflates an item. getItemViewType produces only these two
         * values, and any other type returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_credit_history_header, parent, false);
                return new HeaderViewHolder(v);
            }

            if (viewType == 1) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_credit_history, parent, false);

                return new ItemViewHolder(v);
            }

            return null;

        }

        /**
         * Sends an intent carrying the query name and a MyResultReceiver to APIService. new
         * Handler() binds to the calling thread's looper, so onResult runs on the thread that
         * called this method.
         */
        public void loadTransactions() {
            progressBar.setVisibility(View.VISIBLE);

            Intent apiServiceIntent = new Intent(Intent.ACTION_GET_CONTENT, null, CreditHistoryFragment.this.getContext(), APIService.class);
            apiServiceIntent.putExtra("API_QUERY_KEY", "API_GET_CREDITS_HISTORY");
            apiServiceIntent.putExtra("RESULT_RECEIVER_KEY", new MyResultReceiver(new Handler(), new MyResultReceiver.ResultCallback() {
                @Override

                public void onResult(int resultCode, Bundle resultData) {

                    // Code 1 reloads from Realm and hides the bar. Code 0 leaves the bar visible.
                    // Any other code only hides it.
                    if (resultCode == 1) {
                        // Open the saved transactions realm and load the transactions
                        RealmConfiguration.Builder transactionsHistoryRealmConfig = new RealmConfiguration.Builder();
                        transactionsHistoryRealmConfig.name("CREDITS_HISTORY_REALM_NAME");
                        // A Realm instance is opened for each result. copyFromRealm detaches the
                        // objects, so they stay usable after the close below.
                        Realm transactionsRealm = Realm.getInstance(transactionsHistoryRealmConfig.build());

                        List<PointTransaction> transactions = transactionsRealm.copyFromRealm(
                                transactionsRealm.where(PointTransaction.class)
                                        .findAllSorted("createdAt", Sort.DESCENDING));

                        // Rows are grouped by calendar day, as the headers show it. For example,
                        // [A@day1, B@day1, C@day2] becomes [H@day1, A, B, H@day2,
                        // C]. An empty result produces an empty array and zero rows.
                        List<PointTransaction> transactionGroupedByDate = new ArrayList<>();
                        Date currentDate = null;
                        PointTransaction transactionHeader;
                        SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd");
                        for (PointTransaction transaction : transactions) {
                            // Since the list is sorted descending, entries of one day are
                            // adjacent, and comparing with the previous entry is enough to form
                            // each group.
                            if (currentDate == null || transaction.getCreatedAt() == null
                                    || !dayFormatter.format(currentDate).equals(dayFormatter.format(transaction.getCreatedAt()))) {
                                // The header row is a new PointTransaction with only createdAt
                                // copied from the first entry of its day.
                                transactionHeader = new PointTransaction();
                                transactionHeader.setCreatedAt(transaction.getCreatedAt());
                                transactionGroupedByDate.add(transactionHeader);
                                currentDate = transaction.getCreatedAt();
                            }

                            transactionGroupedByDate.add(transaction);
                        }

                        PointTransaction[] transactionsArray = transactionGroupedByDate.toArray(new PointTransaction[transactionGroupedByDate.size()]);

                        // Closed only after the copies and the grouped array are built.
                        transactionsRealm.close();

                        setTransactions(transactionsArray);
                    }

                    // Also hides the bar for code 1, after the rows are set.
                    if (resultCode != 0)
                        progressBar.setVisibility(View.GONE);
                }
            }));

            CreditHistoryFragment.this.getActivity().startService(apiServiceIntent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The date is formatted the same way as the grouping key. Any exception, such as a
            // NullPointerException from a null date, is printed, and the header keeps its previous
            // text.
            if (holder instanceof HeaderViewHolder) {
                PointTransaction transaction = transactions[position];
                HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;

                try {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    String dateString = dateFormatter.format(transaction.getCreatedAt());

                    headerViewHolder.dateText.setText(dateString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (holder instanceof ItemViewHolder) {
                PointTransaction transaction = transactions[position];

                ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

                // The singular form is used only when getCredits() is exactly 1. For example, 1
                // gives "1 credit", and 0 or 5 give "0 credits" or "5 credits".
                String creditsString = transaction.getCredits() == 1 ?
                        transaction.getCredits() + " credit" : transaction.getCredits() + " credits";

                // Rows whose isHeader() is true show the count with the purchase label. Other rows
                // prefix the product name and use the redemption label.
                if (transaction.isHeader()) {
                    itemViewHolder.titleText.setText(creditsString);
                    itemViewHolder.descriptionText.setText(R.string.label_credit_purchase);
                } else {
                    itemViewHolder.titleText.setText(transaction.getProduct() + " -  " + creditsString);
                    itemViewHolder.descriptionText.setText(R.string.label_credit_redemption);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Before the first result arrives, transactions is null and the list shows zero rows.
            return transactions == null ? 0 : transactions.length;
        }

        @Override
        public int getItemViewType(int position) {
            // A null type maps to view type 0, a header, and any other type maps to 1, an item.
            // RecyclerView calls this only for positions below getItemCount, so the array is
            // non-null here.
            PointTransaction transaction = transactions[position];

            return transaction.getType() == null ? 0 : 1;
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView titleText;
            private TextView descriptionText;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.title);
                descriptionText = itemView.findViewById(R.id.description);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView dateText;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.date);
            }
        }
    }
}
