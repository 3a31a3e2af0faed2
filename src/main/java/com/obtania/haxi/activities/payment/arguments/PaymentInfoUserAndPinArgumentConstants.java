/*
 * Adds the PIN code key to the payment user argument keys.
 */
package com.obtania.haxi.activities.payment.arguments;

public interface PaymentInfoUserAndPinArgumentConstants extends PaymentInfoUserArgumentConstants{

	String ARGUMENT_PIN_CODE = "PinCode";

}
