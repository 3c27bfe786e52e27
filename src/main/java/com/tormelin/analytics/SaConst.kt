package com.tormelin.analytics

/**
 * Ids of the screen elements the app reports, wrapped so that report calls take an Element.
 */
object SaConst {

    /** A reported screen element, named by its id in the reports. */
    class Element(val id: String)

    val RETURN_PUSH_COIN = Element("return_push_coin")
    val RETURN_PUSH_CARD = Element("return_push_card")
    val THIRD_PAY_STYLE = Element("third_pay_style")
}
