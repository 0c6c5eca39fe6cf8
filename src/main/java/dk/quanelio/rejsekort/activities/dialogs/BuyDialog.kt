/*
 * Shows a purchase confirmation with the price and currency, and on Buy queries Play Billing for
 * the full_version product and launches its billing flow on rejsekortActivity. The purchase only
 * runs when gmsBillingClient is non-null. A StoreException caught around building the dialog or
 * around purchase() is shown through storeErrorDialog, a companion factory that other screens can
 * also call with their own reason text.
 */
package dk.quanelio.rejsekort.activities.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetailsParams
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.RejsekortActivity

class BuyDialog(
  val gmsBillingClient: BillingClient?, val hmsIapClient: Any?, val price: String, val currency: String, val rejsekortActivity: RejsekortActivity
) : DialogFragment() {

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(activity)
    try {
      builder.setTitle(R.string.buy_dialog_title)
          .setMessage(String.format(getString(R.string.buy_dialog_message), "$price $currency"))
          .setIcon(R.drawable.ic_coins_l)
          .setPositiveButton(R.string.buy) { _, _ ->
            Log.d(TAG, "The use wants to pay.. Hurra!")
            try {
              purchase()
            } catch (e: StoreException) {
              storeErrorDialog(requireActivity(), e.message).show()
            }
          }.setNegativeButton(android.R.string.cancel) { _, _ -> Log.d(TAG, "Negativeclick") }
    } catch (e: StoreException) {
      return storeErrorDialog(requireActivity(), e.message)
    }

    return builder.create()
  }

  /** Launches in app purchase flow */
  private fun purchase() {
    // A null Play Billing client makes this method return without doing anything.
    if(gmsBillingClient != null) {
      val newSkuDetailsRequest = SkuDetailsParams.newBuilder().setSkusList(mutableListOf(SKU_FULL_VERSION)).setType(BillingClient.SkuType.INAPP)
      // The result arrives in a callback, and skuDetailsList may be null, hence the safe call
      // before find.
      gmsBillingClient.querySkuDetailsAsync(newSkuDetailsRequest.build()) { result, skuDetailsList ->
        val productDetails = skuDetailsList?.find { it.sku == SKU_FULL_VERSION }
        // The flow starts only when the response code is OK and the list holds a matching product;
        // otherwise the attempt ends with no further action.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && productDetails != null) {
          val buyParams = BillingFlowParams.newBuilder().setSkuDetails(productDetails).build()
          gmsBillingClient.launchBillingFlow(
            rejsekortActivity, buyParams)
        }
      }
    }
  }

  /**
   * Its message becomes the reason text appended in storeErrorDialog.
   */
  class StoreException(detailMessage: String) : java.lang.Exception(detailMessage)

  companion object {

    val TAG = BuyDialog::class.java.simpleName

    /**
     * The product id sent in the query and matched again in the callback.
     */
    const val SKU_FULL_VERSION = "full_version"
    const val SKU_FULL_VERSION_HMS = "full_version_hms"
    const val STORE_REPLYCODE = 1001

    /** The alert telling that the store could not start the purchase, and why. */
    fun storeErrorDialog(context: Context, reason: String?): AlertDialog =
      AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.store_error_title).setMessage(
          """${context.getString(R.string.store_error_message)} $reason""".trimIndent()).setPositiveButton(android.R.string.ok, null).create()
  }
}
