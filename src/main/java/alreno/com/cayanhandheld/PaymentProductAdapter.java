/*
 * Lists orders on the payment screen, each built from a map of string fields, and lets a click
 * passed on by a row's TagAdapter choose how many units of that order to pay. Binding parses the
 * quantity, the price and a packed tag string, shows a row total, and fills a nested tag list
 * built for each row. Each click keeps a count in the quantity text and marks the row selected.
 * For orders whose calculatePrice text is "true", it also puts a share of the row total into
 * PaymentsActivity.paymentCart and calls PaymentsActivity.calculate. The state read back on a
 * click lives in the holder's text views, reached through the item view's tag.
 */
package alreno.com.cayanhandheld;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PaymentProductAdapter extends RecyclerView.Adapter<PaymentProductAdapter.TicketViewHolder> {
    private Context context;
    /**
     * Each map holds the string keys id, name, quantity, price, portion, states, orderTags and
     * calculatePrice.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * One pool is shared by the nested tag lists of every row in this adapter.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    /**
     * This field is static, so one listener serves every instance. onCreateViewHolder attaches it
     * only when a holder is created, so holders made earlier keep the old listener.
     */
    private static View.OnClickListener onItemClickListener;

    PaymentProductAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.context = context;
        this.data = data;
    }

    void setItemClickListener(View.OnClickListener onItemClickListener) {
        PaymentProductAdapter.onItemClickListener = onItemClickListener;
    }

    @Override
    public PaymentProductAdapter.TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        TicketViewHolder ticketViewHolder = new TicketViewHolder(itemView);
        ticketViewHolder.itemView.setOnClickListener(onItemClickListener);
        ticketViewHolder.name.setOnClickListener(onItemClickListener);
        ticketViewHolder.tagList.setOnClickListener(onItemClickListener);
        return ticketViewHolder;
    }

    class TicketViewHolder extends RecyclerView.ViewHolder {
        public TextView quantity;
        public TextView status;
        public TextView price;
        public TextView name;
        public TextView calculatePrice;
        public TextView orderID;
        public RecyclerView tagList;

        TicketViewHolder(View itemView) {
            super(itemView);
            quantity = itemView.findViewById(R.id.quantity);
            status = itemView.findViewById(R.id.status);
            price = itemView.findViewById(R.id.price);
            name = itemView.findViewById(R.id.name);
            calculatePrice = itemView.findViewById(R.id.calculatePrice);
            orderID = itemView.findViewById(R.id.orderID);
            tagList = itemView.findViewById(R.id.tagList);
            // A one-column grid stacks the tags vertically, and vertical scrolling is always
            // reported as allowed.
            GridLayoutManager mLayoutManager = new GridLayoutManager(PaymentProductAdapter.this.context, 1) {
                @Override
                public boolean canScrollVertically() {
                    return true;
                }
            };
            tagList.setLayoutManager(mLayoutManager);
            tagList.setHasFixedSize(true);
            tagList.setDrawingCacheEnabled(true);
            tagList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            tagList.setRecycledViewPool(viewPool);
            tagList.setNestedScrollingEnabled(false);
            // The item view's tag is this holder and the name's tag is the item view, so a click
            // handler can get from either view to the holder's fields.
            itemView.setTag(this);
            name.setTag(itemView);
        }
    }

    @Override
    public void onBindViewHolder(PaymentProductAdapter.TicketViewHolder holder, int position) {
        HashMap<String, String> orderInfo = data.get(position);
        if (orderInfo != null) {
            String orderID = orderInfo.get("id");
            String productName = orderInfo.get("name");
            String quantity = orderInfo.get("quantity");
            String price = orderInfo.get("price");
            String portion = orderInfo.get("portion");
            String states = orderInfo.get("states");
            String orderTagsStr = orderInfo.get("orderTags");
            String isCalculatePrice = orderInfo.get("calculatePrice");
            holder.orderID.setText(orderID);
            holder.calculatePrice.setText(isCalculatePrice);
            // A recycled holder shows the selection of the order it is bound to now.
            holder.itemView.setSelected(PaymentsActivity.paymentCart.containsKey(orderID));
            if (portion == null || portion.equals("Normal"))
                holder.name.setText(String.format("%s", productName));
            else
                holder.name.setText(String.format("%s\n%s", productName, portion));
            holder.status.setText(states);
            // A missing tag string becomes empty. Its single blank piece has no "|", so the loop
            // below skips it.
            orderTagsStr = orderTagsStr != null ? orderTagsStr : "";
            String[] orderTags = orderTagsStr.split(",");
            orderTags[0] = orderTags[0].trim();
            double t = quantity == null ? 0.0 : Double.parseDouble(quantity);
            // Whole quantities print with no decimals and others with two: 3.0 gives "3" and 1.5
            // gives "1.50". In the click handler, split drops the trailing space added below, so
            // an unpicked row splits into one piece and a picked one such as "3 (2)" into two.
            if (t % 1 == 0) {
                quantity = new DecimalFormat("####").format(t);
            } else {
                quantity = String.format(Locale.US, "%.2f", t);
            }
            holder.quantity.setText(String.format("%s ", quantity));
            double p = price == null ? 0.0 : Double.parseDouble(price);
            double total = t * p;
            price = String.format(Locale.US, "%.2f", total);
            // A zero unit price leaves the price blank, which rowTotal reads as zero.
            if (p == 0.0) price = "";
            holder.price.setText(price);
            ArrayList<HashMap<String, String>> tagList = new ArrayList<>();
            for (int i = 0; i < orderTags.length; i++) {
                // Strips the brackets, so "[2|Cheese|0.50, 1|Onion|0]" yields "2|Cheese|0.50" and
                // "1|Onion|0".
                orderTags[i] = orderTags[i].replace("[", "");
                orderTags[i] = orderTags[i].replace("]", "");
                orderTags[i] = orderTags[i].trim();
                // Each tag entry is "quantity|name|price"
                String[] innerItem = orderTags[i].split("\\|");
                if (innerItem.length > 1) {
                    String t_quantity = "";
                    String t_name = "";
                    String t_price = "";
                    // A tag quantity above one is shown as is, and a price above zero is formatted
                    // to two places. Otherwise both stay blank, so the Onion entry shows only its
                    // name.
                    if (innerItem[0] != null && Integer.parseInt(innerItem[0]) > 1)
                        t_quantity = innerItem[0];
                    if (innerItem[1] != null && !innerItem[1].isEmpty()) t_name = innerItem[1];
                    if (innerItem.length > 2 && innerItem[2] != null && Double.parseDouble(innerItem[2]) > 0)
                        t_price = String.format(Locale.US, "%.2f", Double.parseDouble(innerItem[2]));
                    HashMap<String, String> map = new HashMap<>();
                    map.put("name", t_name);
                    map.put("quantity", t_quantity);
                    map.put("price", t_price);
                    tagList.add(map);
                }
            }
            TagAdapter tagAdapter = new TagAdapter(tagList, holder.itemView);
            tagAdapter.setHasStableIds(true);
            // The nested adapter is attached to the tag list after a 100 ms delay posted on that
            // list.
            holder.tagList.postDelayed(() -> holder.tagList.setAdapter(tagAdapter), 100);
            // Each tap raises the selected count shown in parentheses. Once it passes the order
            // quantity rounded up, the row is deselected and the order leaves the cart. The cart
            // is touched only when calculatePrice is "true".
            tagAdapter.setItemClickListener(v -> {
                // The holder is read back through the item view's tag, which the constructor set.
                TicketViewHolder current = (TicketViewHolder) holder.itemView.getTag();
                String[] tQuantity = current.quantity.getText().toString().split(" ");
                if (tQuantity.length > 1) {
                    int calculate = Integer.parseInt(tQuantity[1].replace("(", "").replace(")", "")) + 1;
                    // With quantity 3, the fourth click makes calculate 4, which is above 3, so
                    // the row is deselected. With 1.50, the bound is 2, so the third click
                    // deselects.
                    if (calculate > Math.ceil(Double.parseDouble(tQuantity[0]))) {
                        if (current.calculatePrice.getText().toString().equals("true")) {
                            PaymentsActivity.paymentCart.remove(current.orderID.getText().toString());
                            PaymentsActivity.calculate();
                        }
                        // Resets the text to the quantity plus a space, so the next click starts
                        // the count again at one.
                        current.quantity.setText(String.format("%s ", tQuantity[0]));
                        holder.itemView.setSelected(false);
                    } else {
                        // The unit price is the row total divided by the quantity. For example, a
                        // total of 9.00 with quantity 3 and a second tap puts 6.00 in the cart; the
                        // last tap on a fractional quantity puts the whole total.
                        double tPrice = rowTotal(current.price);
                        double eachTagPrice = tPrice / Double.valueOf(tQuantity[0]);
                        double calculateTagPrice = Math.min(eachTagPrice * calculate, tPrice);
                        if (current.calculatePrice.getText().toString().equals("true")) {
                            PaymentsActivity.paymentCart.put(current.orderID.getText().toString(), calculateTagPrice);
                            PaymentsActivity.calculate();
                        }
                        current.quantity.setText(String.format(Locale.US, "%s (%d)", tQuantity[0], calculate));
                        holder.itemView.setSelected(true);
                    }
                } else {
                    // The first click starts the count at one and adds one unit's share. Math.min
                    // caps that share at the total when the quantity is below one: 0.5 with a
                    // total of 4.00 gives 4.00, not 8.00.
                    current.quantity.setText(String.format("%s (1)", tQuantity[0]));
                    holder.itemView.setSelected(true);
                    double tPrice = rowTotal(current.price);
                    double eachTagPrice = Math.min(tPrice / Double.valueOf(tQuantity[0]), tPrice);
                    if (current.calculatePrice.getText().toString().equals("true")) {
                        PaymentsActivity.paymentCart.put(current.orderID.getText().toString(), eachTagPrice);
                        PaymentsActivity.calculate();
                    }
                }
                // PaymentsActivity.backToTheFuture runs after any click that leaves the cart
                // empty.
                if (PaymentsActivity.paymentCart.size() == 0) {
                    PaymentsActivity.backToTheFuture();
                }
            });
            // Visibility follows the states text just set, so empty or missing states hide the
            // view.
            if (holder.status.getText().toString().length() > 0) {
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }
            // The nested list is hidden when no tag entry contained a "|".
            if (tagList.size() > 0) {
                holder.tagList.setVisibility(View.VISIBLE);
            } else {
                holder.tagList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** The row total shown in a row's price view, which is blank for a zero price. */
    static double rowTotal(TextView price) {
        // A comma in the text is read as a decimal point.
        String text = price.getText().toString().replace(",", ".");
        return text.isEmpty() ? 0 : Double.valueOf(text);
    }

    @Override
    public long getItemId(int position) {
        // The payment screen sets stable ids; the position keeps a cached row from standing in for another order.
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses this one layout, and its id serves as the view type that
        // onCreateViewHolder inflates.
        return R.layout.item_payment_orders;
    }

}
