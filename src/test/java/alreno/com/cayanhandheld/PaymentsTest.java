/*
 * Robolectric tests of PaymentsActivity, with the ticket opened from the tickets list after a PIN
 * login. The amounts are read from the total and remaining fields. The keypad, taps on orders and
 * taps on their tags each change these amounts, and the chosen parts are kept in
 * PaymentsActivity.paymentCart. Some tests first add orders to the POS data with addOrder, so the
 * ids and prices below follow from the ticket's two orders plus the added ones.
 */
package alreno.com.cayanhandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A ticket opened for payment, and the amount chosen on the keypad or from its orders. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends AppTest {

    private PaymentsActivity payments;

    /** Opens the ticket in the given row of the open tickets with its payment button. */
    static PaymentsActivity openTicket(int row) {
        TicketsActivity tickets = login("1234", TicketsActivity.class);
        RecyclerView list = tickets.findViewById(R.id.ticketsList);
        waitFor("the tickets", () -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.buttonPayment).performClick();
        // Robolectric records the started intent without launching it, so the payment screen is
        // built from that intent by hand.
        Intent started = shadowOf(tickets).getNextStartedActivity();
        PaymentsActivity payments = Robolectric.buildActivity(PaymentsActivity.class, started).setup().get();
        // The balance field stays empty until the ticket has loaded, so its first text marks the
        // end of loading.
        waitFor("the ticket", () -> text(payments, R.id.balanceAmount).length() > 0);
        return payments;
    }

    private View order(int position) {
        RecyclerView orders = payments.findViewById(R.id.productList);
        // RecyclerView lays out only the rows near the visible area, so a far row is scrolled to
        // and waited for before use.
        orders.scrollToPosition(position);
        waitFor("order " + position, () -> orders.getLayoutManager().findViewByPosition(position) != null);
        return orders.getLayoutManager().findViewByPosition(position);
    }

    private void tapTag(View order) {
        RecyclerView tags = order.findViewById(R.id.tagList);
        waitFor("the tag", () -> tags.findViewHolderForAdapterPosition(0) != null);
        tags.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tagName).performClick();
    }

    /** Adds to ticket 12 a copy of its first order with this price and quantity and one free tag; its id is 110 plus its place. */
    private static void addOrder(JSONObject data, double price, double quantity) throws Exception {
        JSONArray orders = data.getJSONArray("tickets").getJSONObject(0).getJSONArray("orders");
        // The first order is copied by parsing its JSON text, so changing the copy leaves the
        // original untouched; with two orders already there, the first call gives id 112 and the
        // second 113.
        orders.put(new JSONObject(orders.getJSONObject(0).toString()).put("id", 110 + orders.length())
                .put("quantity", quantity).put("price", price).put("states", new JSONArray())
                .put("tags", new JSONArray().put(new JSONObject().put("tag", "Sliced").put("price", 0).put("quantity", 1))));
    }

    private String amounts() {
        return text(payments, R.id.totalAmount) + "|" + text(payments, R.id.remainingAmount);
    }

    @Test
    public void theTicketIsLoadedOnTheTerminalWithItsOrdersAndBalance() throws Exception {
        startPos();
        payments = openTicket(1);
        assertEquals("12|B1|27.00", text(payments, R.id.ticketNO) + "|" + text(payments, R.id.entityName) + "|" + text(payments, R.id.balanceAmount));
        assertTrue(text(payments, R.id.topTotalAmount).contains("Service Charge:"));
        View burger = order(0);
        assertEquals("Burger|2 |19.00| Submitted", ((TextView) burger.findViewById(R.id.name)).getText() + "|"
                + ((TextView) burger.findViewById(R.id.quantity)).getText() + "|" + ((TextView) burger.findViewById(R.id.price)).getText()
                + "|" + ((TextView) burger.findViewById(R.id.status)).getText());
        RecyclerView tags = burger.findViewById(R.id.tagList);
        waitFor("the tag", () -> tags.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Extra Cheese", ((TextView) tags.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tagName)).getText());
        // The server's own state for the ticket reports the same remaining 27.00 once it is opened
        // for payment.
        assertTrue(pos.ticketState(1).get("remainingAmount").toString().equals("27.00"));
    }

    @Test
    public void theKeypadTypesClearsSplitsAndFillsTheAmount() throws Exception {
        startPos();
        payments = openTicket(1);
        // The second dot is ignored, leaving 12.5 as the remaining amount while the total keeps
        // the 27.00 balance.
        press(payments, R.id.buttonOne, R.id.buttonTwo, R.id.buttonDot, R.id.buttonFive, R.id.buttonDot);
        assertEquals("27.00|12.5", amounts());
        press(payments, R.id.buttonX);
        assertEquals("27.00|", amounts());
        // Split divides the balance by the typed 3: 27.00 / 3 gives 9.00, shown in both fields.
        press(payments, R.id.buttonThree, R.id.buttonSplit);
        assertEquals("9.00|9.00", amounts());
        press(payments, R.id.buttonBalance);
        assertEquals("27.00|27.00", amounts());
        press(payments, R.id.buttonX, R.id.buttonAll);
        assertEquals("27.00|27.00", amounts());
        // With 0 typed, split leaves the total at the 27.00 balance and the remaining field at
        // "0.".
        press(payments, R.id.buttonX, R.id.buttonZero, R.id.buttonSplit);
        assertEquals("27.00|0.", amounts());
    }

    @Test
    public void tappedOrdersAndTagsPutTheirPartsInTheCart() throws Exception {
        startPos();
        payments = openTicket(1);
        View burger = order(0);
        // One tap takes one unit of the burger, 19.00 for two giving 9.50 each; the next order
        // then adds 2.50, for 12.00.
        burger.performClick();
        assertEquals("9.50|9.50", amounts());
        assertTrue(burger.isSelected());
        order(1).performClick();
        assertEquals("12.00|12.00", amounts());
        // Tapping the burger's tag adds its second unit, shown as "2 (2)", and 12.00 plus 9.50
        // gives 21.50.
        tapTag(burger);
        assertEquals("2 (2)", text(burger, R.id.quantity));
        assertEquals("21.50|21.50", amounts());
        burger.performClick();
        order(1).performClick();
        order(1).performClick();
        assertEquals("27.00|", amounts());
    }

    @Test
    public void aFractionalQuantityIsTakenWholeAndAFreeOrderForNothing() throws Exception {
        JSONObject data = posData();
        addOrder(data, 6, 1.5);
        addOrder(data, 0, 2);
        startPos(data);
        payments = openTicket(1);
        View fractional = order(2);
        // The price is shown for the whole quantity: 6 × 1.5 = 9.00.
        assertEquals("1.50 |9.00", text(fractional, R.id.quantity) + "|" + text(fractional, R.id.price));
        // A tap takes one unit at 6.00; the tag then takes the whole 1.5, so the cart holds 9.00
        // and not 12.00.
        fractional.performClick();
        assertEquals("6.00|6.00", amounts());
        tapTag(fractional);
        assertEquals("1.50 (2)|9.00|9.00", text(fractional, R.id.quantity) + "|" + amounts());
        fractional.performClick();
        assertEquals("1.50 ", text(fractional, R.id.quantity));

        View free = order(3);
        tapTag(free);
        free.performClick();
        // A zero-priced order can still be selected, and it counts 0 in the cart under its id 113.
        assertEquals("2 (2)|0.00|0.00", text(free, R.id.quantity) + "|" + amounts());
        assertTrue(free.isSelected() && PaymentsActivity.paymentCart.get("113") == 0);
    }

    @Test
    public void aScrolledRowShowsItsOwnOrderAndSelection() throws Exception {
        JSONObject data = posData();
        for (int i = 0; i < 20; i++) {
            addOrder(data, 1, 1);
        }
        startPos(data);
        payments = openTicket(1);
        order(0).performClick();
        // Positions 2 to 21 are the twenty added orders, ids 112 to 131; the selection of row 0
        // must not follow a recycled view onto them.
        for (int position = 2; position < 22; position++) {
            View row = order(position);
            assertEquals(String.valueOf(110 + position), text(row, R.id.orderID));
            assertFalse(row.isSelected());
        }
    }
}
