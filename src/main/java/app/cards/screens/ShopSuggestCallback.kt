/*
 * Host contract that supplies the current card id and takes a card name.
 */
package app.cards.screens

interface ShopSuggestCallback {
    fun getCardId(): String?
    fun setCardName(name: String?)
}
