/*
 * Tests the points screen three ways: against the loopback TestServer with a newly registered user
 * who uploaded a receipt, through PointTransactionAdapter alone with hand-made transactions, and
 * with a refused token or an unreachable host. open() starts Transactions and runs the main looper
 * until the progress bar is gone. By then the server's answer, or the failure, has been shown.
 */
package com.jaldedex.lostprices

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.jaldedex.lostprices.TestServer.until
import com.jaldedex.lostprices.adapters.PointTransactionAdapter
import com.jaldedex.lostprices.models.PointTransaction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TransactionsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(): Transactions {
        val screen = Robolectric.buildActivity(Transactions::class.java).setup().get()
        until { screen.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        return screen
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun showsThePointsLeftAndTheTransactionsTheServerKeeps() {
        val user = TestServer.registeredUser()
        TestServer.uploadReceipt(user, "Bread", "Eggs")
        TestServer.signIn(user)
        val screen = open()

        // The total is the server's figure for the two-item receipt uploaded above, and the single
        // row shows the same amount.
        assertEquals("14 Points Left", text(screen.window.decorView, R.id.points_left))
        val list = screen.findViewById<RecyclerView>(R.id.transactions_recycler_view)
        until { list.childCount == 1 }
        // The row carries today's date in dd.MMM.yy form, because the receipt was uploaded during
        // this test.
        assertEquals(listOf(SimpleDateFormat("dd.MMM.yy").format(Date()), "+ 14 pts"),
                listOf(text(list.getChildAt(0), R.id.transactionDate), text(list.getChildAt(0), R.id.transactionPoints)))
    }

    @Test
    fun rowsShowTheDayAndAddedPointsInGreenTakenPointsInRed() {
        val adapter = PointTransactionAdapter(listOf(PointTransaction(1, 12, "+", "Receipt #1", 1, "2024-03-05 14:30:00"),
                PointTransaction(2, 5, "-", "Redeemed", 2, "2024-12-31 23:59:59")))
        // Each row gets its own holder on a throwaway FrameLayout parent and is bound to position
        // 0 or 1, so rows holds both bound views.
        val rows = (0..1).map { adapter.createViewHolder(FrameLayout(app), 0).apply { adapter.bindViewHolder(this, it) }.view }

        // Dates drop the time and are reformatted: "2024-03-05 14:30:00" gives "05.Mar.24".
        assertEquals(listOf("05.Mar.24", "31.Dec.24"), rows.map { text(it, R.id.transactionDate) })
        // Points read as the sign, a space, the amount and " pts", so "+" with 12 gives "+ 12
        // pts".
        assertEquals(listOf("+ 12 pts", "- 5 pts"), rows.map { text(it, R.id.transactionPoints) })
        // The "+" row is coloured darkGreen and the "-" row googleBtn2.
        assertEquals(listOf(app.getColor(R.color.darkGreen), app.getColor(R.color.googleBtn2)),
                rows.map { it.findViewById<TextView>(R.id.transactionPoints).currentTextColor })
    }

    @Test
    fun aRefusalOrANetworkFailureShowsTheErrorLayout() {
        // The server does not know this token and refuses the request, which must show the error
        // layout.
        TestServer.signIn(TestServer.registeredUser().apply { token = "unknown" })
        assertEquals(View.VISIBLE, open().findViewById<View>(R.id.errorLayout).visibility)

        // Nothing listens on loopback port 1, so the request fails to connect. setProperty returns
        // the old host, which is put back in finally so later tests reach the server.
        val host = System.setProperty("lostprices.host", "http://127.0.0.1:1/")
        try {
            val screen = open()
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.errorLayout).visibility)
            // The lambda prints the actual description if it lacks the connection failure's text.
            assert(text(screen.window.decorView, R.id.errorDescription).contains("Failed to connect")) { text(screen.window.decorView, R.id.errorDescription) }
        } finally {
            System.setProperty("lostprices.host", host)
        }
    }
}
