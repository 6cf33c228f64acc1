/*
 * Shows the user's orders in a list with three tabs (all, awaiting registration, service
 * provided), loading the full order JSON from the server and filtering it on the device by each
 * order's "sost_name". On each resume it reads the "clearAdapter" argument and highlights the tab
 * kept in sort. A worker thread then renews the session if none is held and queues
 * GetOrdersListAsyncTask, whose result is cached in ordersListJson and drawn by addOrdersToView.
 * Tab clicks filter the cached JSON without a new request. A push broadcast empties the cache and
 * re-runs onResume, onPause undoes what onResume set up, and tapping a row opens
 * OrderDetailFragment with that order's fields.
 */
package com.jalnoMex.ui.activities.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.data.OrdersListData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.NetRequest;
import com.jalnoMex.utils.internet.ResultRequest;
import com.jalnoMex.utils.internet.StatusRequest;

import java.util.ArrayList;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryFragment extends Fragment implements View.OnClickListener {
	private View mAllSelected, mNewOrdersSelected, mForPteriodSelected;
	private ImageView imAll, imNewOrders, imForPeriod;
	/**
	 * The primary colour marks the selected tab icon and black the others; the green is used only
	 * for completed orders in the rows.
	 */
	int blackColor = Color.parseColor("#000000");
	int primaryColor = Color.parseColor("#005b2a");
	int greenColor = Color.parseColor("#8BC34A");

	ProgressBar progressBar;
	ListView list;
	OrdersAdapter adapter = null;
	private int limitOrdersLoad;
	/**
	 * Grows by the unfiltered length of each orders array that addOrdersToView receives, so 10
	 * returned orders add 10 even when the filter keeps 3.
	 */
	private int startIdOrders;
	Boolean isEndOfList = false;
	/**
	 * Last successful server response, read again by tab clicks; it stays an empty object until
	 * the first load succeeds.
	 */
	private JSONObject ordersListJson;
	private String prevRequestDate = "";
	/**
	 * One of "", "all", "new" or "complited"; "" and "all" both mean no status filter.
	 */
	private String sort = "";
	Boolean isGettingOrders = false;
	JSONObject obj = new JSONObject();
	/**
	 * Latest queued load, kept so onPause can cancel it.
	 */
	private UiRelatedTask getOrdersTask = null;
	/**
	 * Fragment arguments taken in onCreateView; onPause sets this to null, so each later resume
	 * falls back to cleanList = true.
	 */
	private Bundle extras;

	/**
	 * When true, the next load discards the current adapter and builds a new one instead of
	 * appending.
	 */
	private boolean cleanList = true;
	private boolean receivedPush = false;


	// A push notification forces the order list to be reloaded from scratch
	public BroadcastReceiver notificationBradcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("action");
			// The flag is set before onResume so that its push branch empties the cache and forces
			// a full rebuild.
			receivedPush = true;
			onResume();



		}
	};


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

	    View layoutView = inflater.inflate(R.layout.orders_history, container, false);
        mAllSelected = layoutView.findViewById(R.id.all_select);
        mNewOrdersSelected = layoutView.findViewById(R.id.new_select);
        mForPteriodSelected = layoutView.findViewById(R.id.for_period_select);
        imAll = layoutView.findViewById(R.id.all);
        imNewOrders = layoutView.findViewById(R.id.new_order);
        imForPeriod = layoutView.findViewById(R.id.complited_orders);
        list = layoutView.findViewById(R.id.orders_list_listview);
        
        imAll.setOnClickListener(this);
        imNewOrders.setOnClickListener(this);
        imForPeriod.setOnClickListener(this);

        // Matches the initial empty sort, which changeGraph treats as the all tab.
        imAll.setColorFilter(primaryColor);
        progressBar = layoutView.findViewById(R.id.orders_progressBar);

		// May be null; onResume catches the resulting exception.
		extras = getArguments();

		ordersListJson = new JSONObject();


	    // Renews the session off the UI thread, only when none exists and the device is online;
	    // any exception is only printed.
	    Thread updateProfile = new Thread(new Runnable() {
		    @Override
		    public void run() {
			    try {
				    if(NetRequest.Session == null){
					    if (AppUtils.isConecctedToInternet()) {
						    ((UserActivity) getActivity()).updateUsersession();
					    }
				    }
			    } catch (Exception e) {
				    e.printStackTrace();
			    }

		    }
	    });
	    updateProfile.start();

		return layoutView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered only while resumed; onPause unregisters the same receiver.
		requireActivity().registerReceiver(notificationBradcastReceiver, new IntentFilter("FBR-IMAGE"));

		// With arguments present but no "clearAdapter" key, getBoolean yields false and the new
		// batch is appended; with null arguments the call throws and the catch sets true.
		try {
			cleanList = extras.getBoolean("clearAdapter");
		} catch (Exception e){
			cleanList = true;

			e.printStackTrace();
		}

		// A push always wins over the argument, so the list is rebuilt from fresh data.
		if(receivedPush){
			cleanList = true;
			ordersListJson = new JSONObject();
		}

		Log.d("cleanList"," " + cleanList );
		// Restores the highlight for the tab chosen before the pause.
		changeGraph(sort);
		progressBar.setVisibility(View.VISIBLE);
		// The session check runs before the request on the same thread, so the request goes out
		// with a renewed session when one could be obtained.
		Thread updateProfile = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(NetRequest.Session == null){
						if (AppUtils.isConecctedToInternet()) {
							((UserActivity) getActivity()).updateUsersession();
						}
					}
					// The network load is filtered as the highlighted tab.
					GetOrdersListAsyncTask(sort.equals("new") ? "Заявка ожидает оформления"
							: sort.equals("complited") ? "Услуга оказана" : "", cleanList);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		updateProfile.start();

	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancelling stops a pending load from reaching the list after the screen has left.
		requireActivity().unregisterReceiver(notificationBradcastReceiver);
		if(getOrdersTask != null)
			getOrdersTask.cancel();
		Log.d("dfsadfsdf", "onPause");
		extras = null;
		setArguments(null);
		// Resets the flags so the next resume starts from a clean list unless a new push arrives.
		cleanList = true;
		receivedPush = false;
		Log.d("cleanList"," " + cleanList );
	}

	/**
	 * Shows only the selected tab's marker and colours its icon; a value outside the four cases
	 * changes nothing.
	 */
	private void changeGraph(String select){

		switch (select){
			case"":
			case"all":
				mAllSelected.setVisibility(View.VISIBLE);
				mNewOrdersSelected.setVisibility(View.INVISIBLE);
				mForPteriodSelected.setVisibility(View.INVISIBLE);
				imAll.setColorFilter(primaryColor);
				imNewOrders.setColorFilter(blackColor);
				imForPeriod.setColorFilter(blackColor);
				break;
			case"new":
				mAllSelected.setVisibility(View.INVISIBLE);
				mNewOrdersSelected.setVisibility(View.VISIBLE);
				mForPteriodSelected.setVisibility(View.INVISIBLE);
				imAll.setColorFilter(blackColor);
				imNewOrders.setColorFilter(primaryColor);
				imForPeriod.setColorFilter(blackColor);
				break;
			case"complited":
				mAllSelected.setVisibility(View.INVISIBLE);
				mNewOrdersSelected.setVisibility(View.INVISIBLE);
				mForPteriodSelected.setVisibility(View.VISIBLE);
				imAll.setColorFilter(blackColor);
				imNewOrders.setColorFilter(blackColor);
				imForPeriod.setColorFilter(primaryColor);
				break;
		}

	}
	@Override
	public void onClick(View v) {
		int i = v.getId();
		// Same session renewal as the lifecycle code, but here it runs on the UI thread.
		if(NetRequest.Session == null){
			if (AppUtils.isConecctedToInternet()) {
				((UserActivity) getActivity()).updateUsersession();
			}
		}
		if (i == R.id.all) {
            sort = "all";
            changeGraph("all");
            progressBar.setVisibility(View.VISIBLE);
            // Redraws from the cached response with cleanAdapter true: if the cache holds 5 orders
            // and 2 match the tab's status, the list shows those 2.
            addOrdersToView(ordersListJson, "", true);
        }
        if (i == R.id.new_order) {
            sort = "new";
            changeGraph("new");
            progressBar.setVisibility(View.VISIBLE);
            addOrdersToView(ordersListJson, "Заявка ожидает оформления", true);
        }
        if (i == R.id.complited_orders) {
            sort = "complited";
            changeGraph("complited");
            progressBar.setVisibility(View.VISIBLE);
            addOrdersToView(ordersListJson, "Услуга оказана", true);
        }
	}

	/**
	 * doWork runs on a Needle background thread and thenDoUiRelatedWork on the UI thread;
	 * serially() with the "get-orders-processing" type runs these loads one after another in the
	 * order they were queued.
	 */
	private void GetOrdersListAsyncTask(final String filter, final boolean cleanAdapter){
		getOrdersTask = new UiRelatedTask<ResultRequest>() {
	        @Override
	        protected ResultRequest doWork() {
	            return NetRequest.SendRequest("https://service.example/api/customer?controller=account&task=get_orders", "", "");
	        }

	        @Override
	        protected void thenDoUiRelatedWork(ResultRequest result) {
				// A paused screen takes no result; its next resume loads again.
				if (!isResumed()) {
					return;
				}
				progressBar.setVisibility(View.GONE);
				// Only an OK status updates the cache and list; a failed result shows its message,
				// and a null result only hides the spinner.
				if (result != null && result.CheckStatus() == StatusRequest.OK) {

					ordersListJson = result.getData();
					Log.d("cleanList", result.getData().toString());
					addOrdersToView(result.getData(), filter, cleanAdapter);
					isGettingOrders = false;
				} else {
					if (result != null)
						Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_LONG).show();
				}
	        }

	    };
	    Needle.onBackgroundThread().withTaskType("get-orders-processing").serially().execute(getOrdersTask);

	}
	/**
	 * Builds the rows for orders whose status equals filter, or for all orders when filter is
	 * empty, then either replaces the adapter or appends to it.
	 */
	private void addOrdersToView(JSONObject result, String filter, Boolean cleanAdapter){

		progressBar.setVisibility(View.GONE);
		try {

			list.setVisibility(View.VISIBLE);
			// Dropping the adapter makes the code below create a new one, so the old rows
			// disappear.
			if (cleanAdapter && adapter != null) {
				adapter = null;
			}

			// A response without an "orders" array throws JSONException, which hides the list and
			// shows the not-found toast.
			JSONArray jsonArr = result.getJSONArray("orders");
			List<OrdersListData> ordersList = new ArrayList<>();
			for (int i = 0; i < jsonArr.length(); i++) {
				if (!filter.equals("")) {
					// Under a filter, an order lacking sost_name is left out.
					if (jsonArr.getJSONObject(i).optString("sost_name").equals(filter)) {
						ordersList.add(new OrdersListData(jsonArr.getJSONObject(i)));
					}
				} else {
					ordersList.add(new OrdersListData(jsonArr.getJSONObject(i)));
				}
			}
			// The toast fires when nothing matched, yet the empty list is still attached below.
			if (ordersList.size() == 0) {
				Toast.makeText(getContext(), "Заявок не найдено", Toast.LENGTH_LONG).show();
			}
			// An empty array marks the end of the list; otherwise the counter advances by all
			// returned items, matched or not.
			if (jsonArr.length() == 0) {
				isEndOfList = true;
			} else {
				startIdOrders += jsonArr.length();
			}

			if (adapter == null) {
				adapter = new OrdersAdapter(getContext(), R.layout.cell_orders, ordersList);
				list.setAdapter(adapter);
			} else {
				// When the ListView has no adapter (for example after the view was recreated while
				// the adapter was kept), the old adapter is reattached and this batch is not
				// added.
				if (list.getAdapter() == null) {
					list.setAdapter(adapter);
				} else {
					// Appends this batch after the rows already shown.
					adapter.addAll(ordersList);
				}

			}

		} catch (JSONException e) {
			list.setVisibility(View.GONE);
			Toast.makeText(getContext(), "Заявок не найдено", Toast.LENGTH_LONG).show();

			e.printStackTrace();
		}

		isGettingOrders = false;
	}
	/**
	 * Binds OrdersListData rows into cell_orders views, reading each row's data from orderListData
	 * by position.
	 */
	class OrdersAdapter extends ArrayAdapter<OrdersListData> {

        private LayoutInflater layoutInflater;
        private int layout;
        private List<OrdersListData> orderListData;


        public OrdersAdapter(Context context, int resource, List<OrdersListData> data) {
            super(context, resource, data);
            layoutInflater = LayoutInflater.from(context);
            layout = resource;
            orderListData = data;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

			final OrdersAdapter.ViewHolder viewHolder;
            // Inflates and caches a holder only for new rows; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(layout, parent, false);
				viewHolder = new OrdersAdapter.ViewHolder(convertView);

                convertView.setTag(viewHolder);
            } else {
				viewHolder = (OrdersAdapter.ViewHolder) convertView.getTag();
            }


			viewHolder.subject.setText(orderListData.get(position).GetNameOfObject());

			String sost_name;
			// A null status is treated as empty, so it shows blank text and a black icon.
			if (orderListData.get(position).GetSostName() != null) {
				sost_name = orderListData.get(position).GetSostName();
			} else {
				sost_name = "";
			}
			// Icon colour by status: the first status green, the next three red, the next two
			// purple, anything else black.
			if (sost_name.equals("Услуга оказана")) {
				viewHolder.icon.setColorFilter(greenColor);
			} else if (sost_name.equals("Погрузка невозможна")) {
				viewHolder.icon.setColorFilter(Color.RED);
			} else if (sost_name.equals("Полная погрузка невозможна")) {
				viewHolder.icon.setColorFilter(Color.RED);
			} else if (sost_name.equals("Услуга не оказана")) {
				viewHolder.icon.setColorFilter(Color.RED);
			} else if (sost_name.equals("Машина выехала")) {
				viewHolder.icon.setColorFilter(Color.parseColor("#8013bf"));
			} else if (sost_name.equals("Начало погрузки")) {
				viewHolder.icon.setColorFilter(Color.parseColor("#8013bf"));
			} else {
				viewHolder.icon.setColorFilter(Color.BLACK);
			}
			viewHolder.preview.setText(sost_name);

			viewHolder.date.setText(orderListData.get(position).GetWorkDateTime());

			// New listeners are set on every bind because a recycled row may now show a different
			// position.
			viewHolder.subject.setOnClickListener(new OnClickList(position));
			viewHolder.preview.setOnClickListener(new OnClickList(position));
			viewHolder.date.setOnClickListener(new OnClickList(position));


            return convertView;
        }

		/**
		 * Opens the detail screen for the row position captured when the row was bound.
		 */
		private class OnClickList implements View.OnClickListener {
			private int position;

			OnClickList(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {

				// Copies every field of the tapped order into the bundle under the keys passed to
				// OrderDetailFragment; attached files go as a string array.
				OrdersListData data = orderListData.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("subject", data.GetNameOfObject());
				bundle.putString("id", data.GetID());
				bundle.putString("date_time", data.GetWorkDateTime());
				bundle.putString("d_o", data.GetD_O());
				bundle.putString("t_o", data.GetT_O());
				bundle.putString("serviceName", data.GetServiceName());
				bundle.putString("latitude", data.GetLatitude());
				bundle.putString("longitude", data.GetLongitude());
				bundle.putString("cost", data.GetCost());
				bundle.putString("sum", data.GetSum());
				bundle.putString("sost_name", data.GetSostName());
				bundle.putString("sumToPay", data.GetSumToPay());
				bundle.putString("o_nmbr", data.GetOnmbr());
				bundle.putString("d_nmbr", data.GetDnmbr());
				bundle.putString("order_sum", data.GetOrderSum());
				bundle.putString("event_latitude", data.GetEventLatitude());
				bundle.putString("event_longitude", data.GetEventLongitude());
				bundle.putString("driver", data.GetDriver());
				bundle.putString("car", data.GetCar());
				bundle.putString("invoiceID", data.GetInvoiceId());
				bundle.putString("dt_event", data.GetDtEvent());
				bundle.putStringArray("files", data.GetStringArray());
				bundle.putString("dispatcherCallId", data.GetCallID());
				bundle.putString("count_chat", data.GetChatCnt());
				bundle.putString("time_changed", data.GetTimeChanged());
				bundle.putString("ndog", data.GetNdog());
				bundle.putString("ob_nmbr", data.GetObNmbr());
				((UserActivity) getActivity()).changeFragment(new OrderDetailFragment(), bundle, "OrderDetailFragment");
			}
		}

        /**
         * Caches the row's view lookups so getView does not search the layout on each bind.
         */
        private class ViewHolder {
            final TextView subject;
            final TextView preview;
            final TextView date;
            ImageView icon;
            ViewHolder(View view){
                subject = view.findViewById(R.id.orders_templeSubject);
                preview = view.findViewById(R.id.orders_templePreview);
                date = view.findViewById(R.id.orders_templeDate);
                icon = view.findViewById(R.id.icon);
            }
        }


    }

}
