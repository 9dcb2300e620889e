/*
 * Shows a list of tickets in a RecyclerView, either as flip cards (grid mode) or as rows that
 * expand and collapse (list mode). onCreateViewHolder inflates the layout whose resource id
 * getItemViewType returns and attaches the click behaviour for the current mode. onBindViewHolder
 * passes each TicketModel to a one-shot AsyncTask. The task parses the amounts and builds a styled
 * breakdown off the main thread, then fills the holder's views in onPostExecute. The isGrid flag
 * is shared state: changeGrid flips it, and getItemViewType and each new ViewHolder constructor
 * read it, so the views a holder looks up always match the layout it was inflated from.
 */
package alreno.com.cayanhandheld;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder>
{
	/**
	 * Adapter-level context; the bind tasks use it for ContextCompat color lookups because they
	 * are inner classes of the adapter, not of the holder.
	 */
	private Context context;
	/**
	 * Held by reference, not copied; addItems clears and refills this same list, so the list
	 * passed to the constructor changes too.
	 */
	private ArrayList<TicketModel> data;
	private boolean isGrid;
	TicketsAdapter(Context context,ArrayList<TicketModel> data, boolean isGrid) {
		this.data = data;
		this.isGrid = isGrid;
		this.context = context;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		// The view type is the layout resource id from getItemViewType, so it can be inflated
		// directly without a lookup table.
		View contactView = inflater.inflate(viewType, parent, false);
		ViewHolder viewHolder = new ViewHolder(contactView);

		View.OnClickListener clickLister;
		if (isGrid) {
			// Grid card click flips the ViewFlipper: from child 1 it goes back with the right-side
			// animations, otherwise forward with the left-side ones. The animations are set again
			// before each flip because the two directions use different ones.
			clickLister = v -> {


				if (viewHolder.mViewFlipper.getDisplayedChild() == 1) {

					viewHolder.mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_right));
					viewHolder.mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out_from_right));

					viewHolder.mViewFlipper.showPrevious();

				} else {

					viewHolder.mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_left));
					viewHolder.mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out_from_left));

					viewHolder.mViewFlipper.showNext();
				}
			};

			viewHolder.buttonPayment2.setOnClickListener(v -> {
				Intent intent = new Intent(context, PaymentsActivity.class);
				// The position is read when the click happens, not when the holder is created, so
				// the ticket id matches whatever ticket the recycled holder currently shows.
				intent.putExtra("id", data.get(viewHolder.getAdapterPosition()).getTicketID());
				context.startActivity(intent);
			});
			// A touch that starts on the orders list flips the card the same way a click does.
			// Returning false leaves the event unconsumed, so the list still handles it.
			viewHolder.ordersList.setOnTouchListener((v, event) -> {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {


					if (viewHolder.mViewFlipper.getDisplayedChild() == 1) {

						viewHolder.mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_right));
						viewHolder.mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out_from_right));

						viewHolder.mViewFlipper.showPrevious();

					} else {

						viewHolder.mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_left));
						viewHolder.mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out_from_left));

						viewHolder.mViewFlipper.showNext();
					}
				}
				return false;
			});

		} else {


			clickLister = v -> {

				// The flag is toggled first, so isExpanded already holds the target state when the
				// animation is chosen.
				viewHolder.isExpanded = !viewHolder.isExpanded;
				if (viewHolder.isExpanded) {

					// Measures the panel at its parent's exact width with unbounded height to
					// learn its full height while it is still hidden. It is then shrunk to 1 pixel
					// and made visible, so it grows from almost nothing.
					int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) viewHolder.subItem.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
					int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					viewHolder.subItem.measure(widthSpec, heightSpec);
					int measuredHeight = viewHolder.subItem.getMeasuredHeight();
					viewHolder.subItem.getLayoutParams().height = 1;
					viewHolder.subItem.setVisibility(View.VISIBLE);
					Animation a = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							// Height grows linearly, e.g. a 300 px panel is 150 px tall at
							// interpolatedTime 0.5. On the last frame it switches to WRAP_CONTENT
							// so the panel can still resize with its contents afterwards.
							viewHolder.subItem.getLayoutParams().height = interpolatedTime == 1
									? LinearLayout.LayoutParams.WRAP_CONTENT
									: (int) (measuredHeight * interpolatedTime);
							viewHolder.subItem.requestLayout();
						}

						@Override
						public boolean willChangeBounds() {
							return true;
						}
					};

					// The duration equals the height in dp as milliseconds: 300 px at density 2.0
					// gives 150 ms, so taller panels animate longer at about the same speed.
					a.setDuration((int) (measuredHeight / viewHolder.subItem.getContext().getResources().getDisplayMetrics().density));
					viewHolder.subItem.startAnimation(a);

				} else {

					// Collapse reuses the last measured height. It shrinks as measured minus the
					// covered share, e.g. 300 − (int)(300 × 0.25) = 225. On the final frame it
					// hides the panel with GONE instead of setting height 0; the next expand
					// resets the height to 1.
					int measuredHeight = viewHolder.subItem.getMeasuredHeight();


					Animation a = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							if (interpolatedTime == 1) {
								viewHolder.subItem.setVisibility(View.GONE);
							} else {
								viewHolder.subItem.getLayoutParams().height = measuredHeight - (int) (measuredHeight * interpolatedTime);
								viewHolder.subItem.requestLayout();
							}
						}

						@Override
						public boolean willChangeBounds() {
							return true;
						}
					};

					a.setDuration((int) (measuredHeight / viewHolder.subItem.getContext().getResources().getDisplayMetrics().density));
					viewHolder.subItem.startAnimation(a);
				}
			};

		}
		// The row or card click uses the mode-specific listener chosen above; the primary payment
		// button behaves the same in both modes.
		viewHolder.itemView.setOnClickListener(clickLister);
		viewHolder.buttonPayment.setOnClickListener(v->{
			Intent intent = new Intent(context, PaymentsActivity.class);
			intent.putExtra("id",data.get(viewHolder.getAdapterPosition()).getTicketID());
			context.startActivity(intent);
		});
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		// Binding is deferred: the holder keeps showing its previous values until the task's
		// onPostExecute fills in this item.
		TicketModel item = data.get(position);
		if (isGrid)
		{
			new GridBindData(viewHolder).execute(item);
		}else
		{
			new ListBindData(viewHolder).execute(item);
		}

		// Starts TicketsActivity.AlertDismisser every time the last position is bound, including
		// when the list is scrolled back to its end.
		if (position + 1 == data.size()) {

			new TicketsActivity.AlertDismisser().execute();
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		if(data == null){
			return 0;
		}
		return data.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every item shares one view type at a time. After changeGrid it becomes the other layout
		// id, so RecyclerView creates new holders instead of reusing the old ones.
		return isGrid ? R.layout.item_tickets_grid : R.layout.item_tickets;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it follows the slot, not the ticket, when items move.
		return position;
	}

	/**
	 * Only flips the flag. Rows already on screen keep their layout until the list is refreshed
	 * and asks for view types again.
	 */
	void changeGrid() {
		isGrid = !isGrid;
	}

	/**
	 * A non-static inner class, so the constructor can read the adapter's isGrid to decide which
	 * views to look up.
	 */
	public
	class ViewHolder extends RecyclerView.ViewHolder {

		private Context context;
		private TextView ticketNO,ticketDate,entityName,totalAmount,remainingAmount,backText,backTextAmount;
		private TextView tipView;
		private Button buttonPayment,buttonPayment2;
		public RecyclerView ordersList;
		private OrdersAdapter orderAdapter;
		private ViewFlipper mViewFlipper;
		private NestedScrollView gridSubItem;
		private LinearLayout _subItem;
		private boolean isExpanded = false;
		RelativeLayout subItem;

		public ViewHolder(View itemView) {
			super(itemView);
			context = itemView.getContext();
			ticketNO = itemView.findViewById(R.id.ticketNO);
			ticketDate = itemView.findViewById(R.id.ticketDate);
			entityName = itemView.findViewById(R.id.entityName);
			totalAmount = itemView.findViewById(R.id.totalAmount);
			remainingAmount = itemView.findViewById(R.id.remainingAmount);
			backText = itemView.findViewById(R.id.backText);
			backTextAmount = itemView.findViewById(R.id.backTextAmount);
			buttonPayment = itemView.findViewById(R.id.buttonPayment);
			ordersList = itemView.findViewById(R.id.ordersList);
			GridLayoutManager gridLayoutManager;
			// Grid-only views (buttonPayment2, view_flipper, the grid subItem) are looked up only
			// in grid mode, and tipView and subItem only in list mode. The fields for the other
			// mode stay null, so code for one mode must not touch the other mode's fields.
			if (isGrid) {
				buttonPayment2 = itemView.findViewById(R.id.buttonPayment2);
				gridSubItem = itemView.findViewById(R.id.subItem);
				_subItem = itemView.findViewById(R.id._subItem);
				mViewFlipper = itemView.findViewById(R.id.view_flipper);
				gridLayoutManager =  new GridLayoutManager(context, 1) {
					@Override
					public boolean canScrollVertically() {
						return true;
					}
				};
			} else {
				tipView = itemView.findViewById(R.id.tipView);
				subItem = itemView.findViewById(R.id.subItem);
				// isExpanded is always false here, so a new list row starts with its panel GONE.
				subItem.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
				gridLayoutManager = new GridLayoutManager(context, 1);
			}

			ordersList.setLayoutManager(gridLayoutManager);
			// Each holder owns its own OrdersAdapter. It starts empty, and the bind tasks replace
			// its contents through setFilterOrderList.
			orderAdapter = new OrdersAdapter(new ArrayList<>());
			orderAdapter.setHasStableIds(true);
			ordersList.setAdapter(orderAdapter);
			ordersList.setHasFixedSize(true);
			ordersList.setDrawingCacheEnabled(true);
			ordersList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

			RecyclerView.OnItemTouchListener scrollInterceptor = new RecyclerView.OnItemTouchListener() {
				@Override
				public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
					// While the inner list is being dragged, keep the parent from intercepting touch events
					if(e.getAction() == MotionEvent.ACTION_MOVE) {
						rv.getParent().requestDisallowInterceptTouchEvent(true);
					}
					return false;
				}

				@Override
				public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

				@Override
				public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
			};

			ordersList.addOnItemTouchListener(scrollInterceptor);
		}

	}

	/**
	 * Built fresh for each bind, since an AsyncTask can run only once. Its fields carry the
	 * results of doInBackground over to onPostExecute, which runs on the main thread.
	 */
	public
	class ListBindData extends AsyncTask<TicketModel, Void, Void> {

		private ViewHolder viewHolder;
		String calculationsText, numberText, dateText,
				tipText, entityNameText, totalAmountText, remainingAmountText;
		double tempTotalAmount, tempRemainingAmount, tempTipAmount, tempCalculationsAmount;
		ArrayList<HashMap<String, String>> tempCalculations;
		private ArrayList<OrderModel> orderArrayList = new ArrayList<>();
		SpannableStringBuilder backTextBuilder = new SpannableStringBuilder();
		SpannableStringBuilder backTextAmountBuilder = new SpannableStringBuilder();

		ListBindData(ViewHolder viewHolder) {
			this.viewHolder = viewHolder;
		}

		@Override
		protected Void doInBackground(TicketModel... ticketModels) {

			// Only the first argument is used; onBindViewHolder always passes exactly one ticket.
			TicketModel item = ticketModels[0];
			numberText = item.getTicketNumber();
			dateText = item.getTicketDate();
			entityNameText = item.getEntityName();
			totalAmountText = item.getTotalAmount();
			remainingAmountText = item.getRemainingAmount();
			tipText = item.getTipAmount();
			calculationsText = item.getCalculationsAmount();
			tempCalculations = item.getCalculationsList();
			orderArrayList = item.getOrderList();


			// Each amount string must parse as a double; a non-numeric value throws here on the
			// background thread.
			tempTotalAmount = Double.parseDouble(totalAmountText);
			tempRemainingAmount = Double.parseDouble(remainingAmountText);
			tempTipAmount = Double.parseDouble(tipText);
			tempCalculationsAmount = Double.parseDouble(calculationsText);

			// With total 50.00, tip 5.00, calculations 3.00 and remaining 20.00, this gives ticket
			// total 42.00, sub total 45.00 and charged 30.00.
			String totalText = String.format(Locale.US, "%.2f", tempTotalAmount - tempTipAmount - tempCalculationsAmount);
			String subTotalText = String.format(Locale.US, "%.2f", tempTotalAmount - tempTipAmount);
			String chargedText = String.format(Locale.US, "%.2f", tempTotalAmount - tempRemainingAmount);
			int _type = 0; //0: nothing shown yet, 1: ticket total shown, 2: calculations listed

			// The Ticket Total line appears only when there is a tip or at least one calculation
			// entry. Each label in backTextBuilder has its value on the same line of
			// backTextAmountBuilder, so the two TextViews stay aligned.
			if (tempTipAmount > 0 || tempCalculations.size() > 0) {
				backTextBuilder.append("Ticket Total:");
				backTextAmountBuilder.append(totalText);
				_type = 1;
			}

			if (tempCalculations.size() > 0) {
				_type = 2;
				for (int i = 0; i < tempCalculations.size(); i++) {

					HashMap<String, String> map = tempCalculations.get(i);

					// Entries without calculationAmount are skipped. Each kept entry adds an
					// indented, colored label/value pair, with the value reformatted to two
					// decimals.
					if (map.containsKey("calculationAmount")) {

						backTextBuilder.append("\n\t");
						backTextAmountBuilder.append("\n\t");

						SpannableString amountName = new SpannableString(map.get("name") + ":");
						amountName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, amountName.length(), 0);
						backTextBuilder.append(amountName);


						String calculationText = String.format(Locale.US, "%.2f", Double.parseDouble(map.get("calculationAmount")));
						SpannableString amount = new SpannableString(calculationText);
						amount.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, amount.length(), 0);
						backTextAmountBuilder.append(amount);
					}
				}
			}

			// With a tip but no calculations, the tip line goes straight under Ticket Total. With
			// calculations, a Sub Total (total minus tip) comes first.
			if (tempTipAmount > 0) {

				if (_type == 0) {
					backTextBuilder.append("\n");
					backTextAmountBuilder.append("\n");

					backTextBuilder.append("Ticket Total:");
					backTextAmountBuilder.append(totalText);

				} else if (_type == 2) {

					backTextBuilder.append("\n");
					backTextAmountBuilder.append("\n");

					backTextBuilder.append("Sub Total:");
					backTextAmountBuilder.append(subTotalText);
				}

				backTextBuilder.append("\n\t");
				backTextAmountBuilder.append("\n\t");

				SpannableString tipName = new SpannableString("Tip:");
				tipName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, tipName.length(), 0);
				backTextBuilder.append(tipName);

				// The tip value is shown as stored, not reformatted to two decimals.
				SpannableString tip = new SpannableString(tipText);
				tip.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, tip.length(), 0);
				backTextAmountBuilder.append(tip);
			}

			// Only for partly paid tickets (total above remaining): adds the Grand Total and
			// Charged lines. The value column gets the raw total followed by the formatted charged
			// amount.
			if (tempTotalAmount > tempRemainingAmount) {
				backTextBuilder.append("\nGrand Total: \n\t");
				SpannableString chargedAmount = new SpannableString("Charged:");
				chargedAmount.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, chargedAmount.length(), 0);
				backTextBuilder.append(chargedAmount);

				backTextAmountBuilder.append("\n").append(totalAmountText).append("\n\t");
				SpannableString chargedAmountText = new SpannableString(chargedText);
				chargedAmountText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, chargedAmountText.length(), 0);
				backTextAmountBuilder.append(chargedAmountText);
			}

			// Balance is always the last line; it gets a leading newline only when earlier lines
			// exist, so the text never starts with a blank line.
			if (backTextBuilder.toString().length() > 0) {
				backTextBuilder.append("\nBalance:");
			} else {
				backTextBuilder.append("Balance:");
			}

			if (backTextAmountBuilder.toString().length() > 0) {
				backTextAmountBuilder.append("\n").append(remainingAmountText);
			} else {
				backTextAmountBuilder.append(remainingAmountText);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			viewHolder.ticketNO.setText(numberText);
			viewHolder.ticketDate.setText(dateText);
			viewHolder.entityName.setText(entityNameText);
			viewHolder.totalAmount.setText(totalAmountText);
			viewHolder.orderAdapter.setFilterOrderList(orderArrayList);

			// Only list rows have a tipView, so only this task touches it.
			if (tempTipAmount > 0) {
				viewHolder.tipView.setVisibility(View.VISIBLE);
				viewHolder.tipView.setText(String.format("+%s", tipText));
				viewHolder.tipView.setTextColor(Color.parseColor("#008000"));
			}else{
				viewHolder.tipView.setVisibility(View.INVISIBLE);
			}

			// A partly paid ticket shows the remaining amount in red and strikes through the
			// total. The else branch clears the strike flag because a recycled holder may still
			// carry it from an earlier ticket.
			if (tempTotalAmount > tempRemainingAmount) {
				viewHolder.remainingAmount.setVisibility(View.VISIBLE);
				viewHolder.remainingAmount.setText(remainingAmountText);
				viewHolder.remainingAmount.setTextColor(ContextCompat.getColor(context, R.color.alreNoRed));
				viewHolder.totalAmount.setPaintFlags(viewHolder.totalAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


			} else {
				viewHolder.remainingAmount.setVisibility(View.GONE);
				viewHolder.totalAmount.setPaintFlags(viewHolder.totalAmount.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}

			viewHolder.backText.setText(backTextBuilder);
			viewHolder.backTextAmount.setText(backTextAmountBuilder);
		}
	}

	/**
	 * Builds the same breakdown as ListBindData. It differs only in shortening the date and in
	 * never touching tipView, which is null in grid holders.
	 */
	public
	class GridBindData extends AsyncTask<TicketModel, Void, Void> {

		private ViewHolder viewHolder;
		String calculationsText, numberText, dateText,
				 tipText, entityNameText, totalAmountText, remainingAmountText;
		double tempTotalAmount, tempRemainingAmount, tempTipAmount, tempCalculationsAmount;
		ArrayList<HashMap<String, String>> tempCalculations;
		private ArrayList<OrderModel> orderArrayList = new ArrayList<>();
		SpannableStringBuilder backTextBuilder = new SpannableStringBuilder();
		SpannableStringBuilder backTextAmountBuilder = new SpannableStringBuilder();

		GridBindData(ViewHolder viewHolder) {
			this.viewHolder = viewHolder;
		}

		@Override
		protected Void doInBackground(TicketModel... ticketModels) {

			TicketModel item = ticketModels[0];
			numberText = item.getTicketNumber();
			dateText = item.getTicketDate();
			entityNameText = item.getEntityName();
			totalAmountText = item.getTotalAmount();
			remainingAmountText = item.getRemainingAmount();
			tipText = item.getTipAmount();
			calculationsText = item.getCalculationsAmount();
			tempCalculations = item.getCalculationsList();
			orderArrayList = item.getOrderList();


			// Keeps the text after the first " - " (up to any second one). A date without that
			// separator throws ArrayIndexOutOfBoundsException.
			dateText = dateText.split(" - ")[1];

			tempTotalAmount = Double.parseDouble(totalAmountText);
			tempRemainingAmount = Double.parseDouble(remainingAmountText);
			tempTipAmount = Double.parseDouble(tipText);
			tempCalculationsAmount = Double.parseDouble(calculationsText);

			String totalText = String.format(Locale.US, "%.2f", tempTotalAmount - tempTipAmount - tempCalculationsAmount);
			String subTotalText = String.format(Locale.US, "%.2f", tempTotalAmount - tempTipAmount);
			String chargedText = String.format(Locale.US, "%.2f", tempTotalAmount - tempRemainingAmount);

			int _type = 0; //0: nothing shown yet, 1: ticket total shown, 2: calculations listed

			if (tempTipAmount > 0 || tempCalculations.size() > 0) {
				backTextBuilder.append("Ticket Total:");
				backTextAmountBuilder.append(totalText);
				_type = 1;
			}

			if (tempCalculations.size() > 0) {
				_type = 2;
				for (int i = 0; i < tempCalculations.size(); i++) {
					HashMap<String, String> map = tempCalculations.get(i);
					if (map.containsKey("calculationAmount")) {

						backTextBuilder.append("\n\t");
						backTextAmountBuilder.append("\n\t");

						SpannableString amountName = new SpannableString(map.get("name") + ":");
						amountName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, amountName.length(), 0);
						backTextBuilder.append(amountName);


						String calculationText = String.format(Locale.US, "%.2f", Double.parseDouble(map.get("calculationAmount")));
						SpannableString amount = new SpannableString(calculationText);
						amount.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, amount.length(), 0);
						backTextAmountBuilder.append(amount);
					}
				}
			}

			if (tempTipAmount > 0) {

				if (_type == 0) {
					backTextBuilder.append("\n");
					backTextAmountBuilder.append("\n");

					backTextBuilder.append("Ticket Total:");
					backTextAmountBuilder.append(totalText);

				} else if (_type == 2) {

					backTextBuilder.append("\n");
					backTextAmountBuilder.append("\n");

					backTextBuilder.append("Sub Total:");
					backTextAmountBuilder.append(subTotalText);
				}
				backTextBuilder.append("\n\t");
				backTextAmountBuilder.append("\n\t");

				SpannableString tipName = new SpannableString("Tip:");
				tipName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, tipName.length(), 0);
				backTextBuilder.append(tipName);

				SpannableString tip = new SpannableString(tipText);
				tip.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, tip.length(), 0);
				backTextAmountBuilder.append(tip);
			}

			if (tempTotalAmount > tempRemainingAmount) {
				backTextBuilder.append("\nGrand Total: \n\t");
				SpannableString chargedAmount = new SpannableString("Charged:");
				chargedAmount.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, chargedAmount.length(), 0);
				backTextBuilder.append(chargedAmount);

				backTextAmountBuilder.append("\n").append(totalAmountText).append("\n\t");
				SpannableString chargedAmountText = new SpannableString(chargedText);
				chargedAmountText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.approved)), 0, chargedAmountText.length(), 0);
				backTextAmountBuilder.append(chargedAmountText);
			}

			if (backTextBuilder.toString().length() > 0) {
				backTextBuilder.append("\nBalance:");
			} else {
				backTextBuilder.append("Balance:");
			}

			if (backTextAmountBuilder.toString().length() > 0) {
				backTextAmountBuilder.append("\n").append(remainingAmountText);
			} else {
				backTextAmountBuilder.append(remainingAmountText);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			viewHolder.ticketNO.setText(numberText);
			viewHolder.ticketDate.setText(dateText);
			viewHolder.entityName.setText(entityNameText);
			viewHolder.totalAmount.setText(totalAmountText);
			viewHolder.orderAdapter.setFilterOrderList(orderArrayList);

			// Same paid-state styling as the list task, with the strike flag cleared again for
			// recycled cards.
			if (tempTotalAmount > tempRemainingAmount) {
				viewHolder.remainingAmount.setVisibility(View.VISIBLE);
				viewHolder.remainingAmount.setText(remainingAmountText);
				viewHolder.remainingAmount.setTextColor(ContextCompat.getColor(context, R.color.alreNoRed));
				viewHolder.totalAmount.setPaintFlags(viewHolder.totalAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


			} else {
				viewHolder.remainingAmount.setVisibility(View.GONE);
				viewHolder.totalAmount.setPaintFlags(viewHolder.totalAmount.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}

			viewHolder.backText.setText(backTextBuilder);
			viewHolder.backTextAmount.setText(backTextAmountBuilder);

		}
	}

	/**
	 * Replaces the contents in place and refreshes every row, which then rebinds each visible
	 * holder through a new task.
	 */
	void addItems(ArrayList<TicketModel> data) {
		this.data.clear();
		this.data.addAll(data);
		notifyDataSetChanged();
	}
}
