/*
 * Stages reported while one account is processed, from prefetch login to history fetch. The card
 * stages also carry counters, such as current card and card count.
 */
package org.raldelio.mpp.mobile.serverlib

sealed class ProgressState {
    class PrefetchLogin(val accountName: String):ProgressState()
    class Login(val accountName: String):ProgressState()
    class FetchCardList(val accountName: String) : ProgressState()
    class FetchCardDetails(val accountName: String, val currentCard: Int, val numberOfCards: Int) : ProgressState()
    class FetchHistory(val accountName: String, val currentCard: Int, val currentStep: Int) : ProgressState()
}
