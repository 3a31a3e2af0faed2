/*
 * String keys for the payee's identifier and the currency in payment arguments.
 */
package com.obtania.haxi.activities.payment.arguments;

public interface PaymentInfoUserArgumentConstants {

	String ARGUMENT_PERSON_PID_TO_PAY_TO = "PersonToPayTo";

	String ARGUMENT_CURRENCY = "Currency";
	
}
