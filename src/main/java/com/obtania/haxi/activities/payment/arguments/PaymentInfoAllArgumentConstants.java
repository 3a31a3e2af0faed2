/*
 * Adds the amount key to the payment user and PIN argument keys.
 */
package com.obtania.haxi.activities.payment.arguments;

public interface PaymentInfoAllArgumentConstants extends PaymentInfoUserAndPinArgumentConstants{

	String ARGUMENT_AMOUNT = "Amount";

}
