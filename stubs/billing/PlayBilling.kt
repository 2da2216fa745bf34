/*
 * Stand-in for Google Play Billing, a store service that is not on this machine. It sells
 * nothing: every purchase is answered unpaid, and only a test's own call to setPaidForTest can
 * make it answer paid.
 */
package billing

/**
 * purchase ignores its productId argument.
 */
object PlayBilling {
    @Volatile
    private var paid = false

    /** Whether anything has been bought. */
    fun hasPurchase(): Boolean = paid

    /** Hands the product id to the store; true only when the purchase went through. */
    fun purchase(productId: String): Boolean = paid

    /** For tests only: the store's answer from now on. */
    fun setPaidForTest(value: Boolean) {
        paid = value
    }
}
