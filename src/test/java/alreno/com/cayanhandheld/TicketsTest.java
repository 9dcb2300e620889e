/*
 * Robolectric tests of TicketsActivity after a PIN login against the local POS server, whose data
 * holds three open tickets numbered 7, 12 and 21. The tickets arrive asynchronously, so the tests
 * wait on the list's adapter and rows. They then check each row, the expanded orders, the search
 * filter, the grid view and the logout dialog. Another case pays and closes a ticket through the
 * server's GraphQL API and checks the list after a refresh.
 */
package alreno.com.cayanhandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ViewFlipper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The open tickets, the search, list and grid, and the logout. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest extends AppTest {

    private TicketsActivity tickets;
    private RecyclerView list;

    private void openTickets(int count) throws Exception {
        startPos();
        tickets = login("1234", TicketsActivity.class);
        list = tickets.findViewById(R.id.ticketsList);
        waitRows(count);
    }

    private void waitRows(int count) {
        // The item count alone can match before the rows are bound, so the last row's ticket
        // number must also be set; a count of 0 skips the row check, as there is no row -1.
        waitFor(count + " tickets", () -> list.getAdapter().getItemCount() == count
                && (count == 0 || text(row(count - 1), R.id.ticketNO).length() > 0));
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A holder is null while its row is not laid out; the list itself is returned instead, so
        // a wait condition doesn't throw.
        return holder == null ? list : holder.itemView;
    }

    @Test
    public void theOpenTicketsAreListedByNumberWithTheirDetails() throws Exception {
        openTickets(3);
        // A handTerminalID other than the N/A default shows the screen has stored one.
        assertNotEquals("N/A", prefs().getString("handTerminalID", "N/A"));
        assertEquals("7|12|21", text(row(0), R.id.ticketNO) + "|" + text(row(1), R.id.ticketNO) + "|" + text(row(2), R.id.ticketNO));
        assertEquals("A3", text(row(0), R.id.entityName));
        assertEquals("15.00", text(row(0), R.id.totalAmount));
        assertEquals("7.00", text(row(2), R.id.remainingAmount));
        assertTrue(text(row(1), R.id.ticketDate).startsWith("Created Date: 17/12/2026"));
        assertTrue(text(row(1), R.id.backText).contains("Service Charge:"));

        View burgerTicket = row(1);
        // A tap on a ticket row opens its sub item and its orders list, which holds two orders for
        // ticket 12.
        burgerTicket.performClick();
        waitFor("the orders", () -> burgerTicket.findViewById(R.id.subItem).getVisibility() == View.VISIBLE);
        RecyclerView orders = burgerTicket.findViewById(R.id.ordersList);
        assertEquals(2, orders.getAdapter().getItemCount());
        waitFor("the order rows", () -> orders.findViewHolderForAdapterPosition(0) != null);
        View burger = orders.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Burger|20.00| Submitted", text(burger, R.id.orderName) + "|" + text(burger, R.id.orderPrice) + "|" + text(burger, R.id.orderStates));
        assertTrue(text(burger, R.id.orderTags).contains("Extra Cheese"));
    }

    @Test
    public void noOpenTicketsShowTheEmptyView() throws Exception {
        // With an empty tickets array, the empty view must show and the loading dialog must close.
        startPos(posData().put("tickets", new org.json.JSONArray()));
        tickets = login("1234", TicketsActivity.class);
        waitFor("the empty view", () -> tickets.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                && dialog() != null && !dialog().isShowing());
    }

    @Test
    public void aTicketWithoutANumberEndsTheWait() throws Exception {
        JSONObject data = posData();
        // The first ticket loses its number field, and loading must still close its dialog.
        data.getJSONArray("tickets").getJSONObject(0).remove("number");
        startPos(data);
        tickets = login("1234", TicketsActivity.class);
        waitFor("the loading dialog to close", () -> dialog() != null && !dialog().isShowing());
    }

    @Test
    public void pullingDownFetchesTheTicketsAgain() throws Exception {
        openTickets(3);
        // The terminal id is wrapped in \" so that, once placed inside the JSON body, the GraphQL
        // query sees a quoted string.
        String terminal = "\\\"" + prefs().getString("handTerminalID", "") + "\\\"";
        // The three mutations load ticket 3 on this terminal, pay 7 in cash and close it, so a
        // refresh lists two tickets.
        graphql("mutation m{loadTerminalTicket(terminalId:" + terminal + ",ticketId:\\\"3\\\"){id}}");
        graphql("mutation m{payTerminalTicket(terminalId:" + terminal + ",paymentTypeName:\\\"Cash\\\",amount:7){remainingAmount}}");
        graphql("mutation m{closeTerminalTicket(terminalId:" + terminal + ")}");
        SwipeRefreshLayout swipe = tickets.findViewById(R.id.swipeContainer);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, instead of a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitRows(2);
    }

    private void graphql(String query) throws Exception {
        // The request sends the access_token from the prefs as a bearer token; the body is built
        // by joining strings, so the query must already be escaped for JSON.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + pos.port() + "/api/graphql")
                .header("Authorization", "Bearer " + prefs().getString("access_token", ""))
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"query\":\"" + query + "\"}")).build())
                .execute().close();
    }

    @Test
    public void theSearchFiltersAndOpensTheOnlyMatch() throws Exception {
        openTickets(3);
        EditText search = tickets.findViewById(R.id.searchBar);
        // "b" matches two tickets, "zzz" none and "B1" only one; the search key then opens that
        // single match, whose id extra is "1".
        search.setText("b");
        waitRows(2);
        search.setText("zzz");
        waitRows(0);
        search.setText("B1");
        waitRows(1);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent started = shadowOf(tickets).getNextStartedActivity();
        assertEquals(PaymentsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("id"));

        long now = SystemClock.uptimeMillis();
        // A touch 30 pixels in from the search field's right edge clears the text and brings back
        // all three tickets.
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, search.getWidth() - 30, 10, 0));
        assertEquals("", search.getText().toString());
        waitRows(3);
    }

    @Test
    public void theGridIsChosenAndKept() throws Exception {
        openTickets(3);
        ((View) tickets.findViewById(R.id.list_icon).getParent()).performClick();
        assertTrue(prefs().getBoolean("isGrid", false));
        waitFor("the cards", () -> row(0).findViewById(R.id.view_flipper) != null
                && text(row(0), R.id.ticketNO).equals("7"));
        ViewFlipper card = row(0).findViewById(R.id.view_flipper);
        // In the grid, a tap flips the card's view flipper to its second child.
        row(0).performClick();
        assertEquals(1, card.getDisplayedChild());

        // A second login must open straight into the grid, since isGrid is kept in the prefs.
        TicketsActivity again = login("1234", TicketsActivity.class);
        RecyclerView cards = again.findViewById(R.id.ticketsList);
        waitFor("the cards", () -> cards.findViewHolderForAdapterPosition(0) != null
                && cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_flipper) != null);
    }

    @Test
    public void logoutAsksFirst() throws Exception {
        openTickets(3);
        tickets.findViewById(R.id.logoutButton).performClick();
        assertTrue(dialogShows("Are you sure to logout ?"));
        // NO closes the dialog and keeps the screen open; the back key brings up a dialog whose OK
        // ends the activity.
        click(dialog(), R.id.buttonDialogNO);
        waitFor("the dialog to close", () -> !dialog().isShowing());
        assertFalse(tickets.isFinishing());
        tickets.onBackPressed();
        click(dialog(), R.id.buttonDialogOK);
        waitFor("the logout", () -> tickets.isFinishing());
    }
}
