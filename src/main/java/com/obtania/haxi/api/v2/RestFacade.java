/*
 * Declares the v2 REST endpoints as a Retrofit interface. Each annotation gives the HTTP verb and
 * path, and each parameter maps to the Authorization header, a path segment, a query value, a JSON
 * body or a form field. Every method returns void and takes a Callback, so Retrofit runs the call
 * asynchronously and hands either the decoded body or a RetrofitError to that callback. Service
 * builds the implementation with RestAdapter.create. When it has no token it passes null as the
 * header value, and Retrofit then leaves that header out of the request.
 */
package com.obtania.haxi.api.v2;

import com.obtania.haxi.api.entities.Currency;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.v2.entities.BaseMessage;
import com.obtania.haxi.api.v2.entities.BaseShoutout;
import com.obtania.haxi.api.v2.entities.Comment;
import com.obtania.haxi.api.v2.entities.MessageWithText;
import com.obtania.haxi.api.v2.entities.Payment;
import com.obtania.haxi.api.v2.entities.PaymentCard;
import com.obtania.haxi.api.v2.entities.PinCheck;
import com.obtania.haxi.api.v2.entities.Ping;
import com.obtania.haxi.api.v2.entities.PushRegistration;
import com.obtania.haxi.api.v2.entities.Statistics;
import com.obtania.haxi.api.v2.entities.TokenizedPaymentCard;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface RestFacade {
    /**
     * {pid} is replaced by the pid argument, so pid "abc" requests /shoutouts/abc under the
     * endpoint configured in Service.
     */
    @GET("/shoutouts/{pid}")
	void getShoutout(@Header("Authorization") String auth, @Path("pid") String pid, Callback<BaseShoutout> callback);
	
	@DELETE("/shoutouts/{pid}")
	void deleteShoutout(@Header("Authorization") String auth, @Path("pid") String pid, Callback<Void> callback);

	/**
	 * The three numbers are sent as decimal query text, e.g. ?lat=52.1&lon=4.3&radius=2.5.
	 */
	@GET("/shoutouts/search/geocircle")
	void searchShoutouts(@Header("Authorization") String auth,
						 @Query("lat") double latitude,
						 @Query("lon") double longitude,
						 @Query("radius") float radiusKm,
						 Callback<List<BaseShoutout>> callback);

	@GET("/comments/forthread/{pid}")
	void getCommentsForThread(@Header("Authorization") String auth, @Path("pid") String pid, Callback<List<Comment>> callback);
	
	/**
	 * The Comment is written as JSON by the Gson converter that Service configures, and the
	 * created comment is decoded from the reply.
	 */
	@POST("/comments")
    void createComment(@Header("Authorization") String auth, @Body Comment comment, Callback<Comment> callback);
	
	@DELETE("/comments/{pid}")
	void deleteComment(@Header("Authorization") String auth, @Path("pid") String pid, Callback<Void> callback);
	
	@GET("/messages/inbox")
	void getMessageInbox(@Header("Authorization") String auth, Callback<List<BaseMessage>> callback);
	
	@GET("/messages/conversations/{userpid}")
	void getConversationWithUser(@Header("Authorization") String auth, @Path("userpid") String userPid, Callback<List<BaseMessage>> callback);
	
	@POST("/messages")
	void createMessage(@Header("Authorization") String auth, @Body MessageWithText message, Callback<BaseMessage> callback);
	
	@GET("/paymentcard")
	void getPaymentCard(@Header("Authorization") String auth, Callback<PaymentCard> callback);
	
	@PUT("/paymentcard")
	void savePaymentCard(@Header("Authorization") String auth, @Body TokenizedPaymentCard paymentCard, Callback<PaymentCard> callback);
	
	/**
	 * Sent as a form field rather than JSON. The int is written in decimal, so a pin of 42 goes
	 * out as PinCode=42 with no leading zeros.
	 */
	@FormUrlEncoded
	@POST("/paymentcard/checkpin")
	void checkPin(@Header("Authorization") String auth, @Field("PinCode") int pinCode, Callback<PinCheck> callback);
	
	@POST("/shoutouts")
	void createShoutout(@Header("Authorization") String auth, @Body BaseShoutout shoutout, Callback<BaseShoutout> callback);
	
	@DELETE("/messages/{messageid}")
	void deleteMessage(@Header("Authorization") String auth, @Path("messageid") String messageId, Callback<Void> callback);
	
	/**
	 * This call has no Authorization parameter, and neither do currencies, push unregistration,
	 * ping or the two test calls below.
	 */
	@GET("/statistics/users")
	void getUserStatistics(@Query("lat") double lat, @Query("lon") double lon, Callback<Statistics> callback);
	
	@GET("/users/{id}")
	void getPerson(@Header("Authorization") String auth, @Path("id") String userPid, Callback<Person> callback);
	
	@GET("/currencies")
	void getCurrencies(Callback<List<Currency>> callback);
	
	@POST("/payments")
	void payDriver(@Header("Authorization") String auth,  @Body Payment payment, Callback<Payment> callback);
	
	@POST("/push/google")
	void registerPush(@Header("Authorization") String auth, @Body PushRegistration registration, Callback<PushRegistration> callback);

	/**
	 * Here the registration id is a path segment, while registerPush sends it inside a JSON body.
	 */
	@DELETE("/push/google/{registrationId}")
	void unregisterPush(@Path("registrationId") String registrationId, Callback<Void> callback);
	
	@GET("/test/ping")
	void ping(Callback<Ping> callback);
	
	/**
	 * Both test calls decode their reply body as a String through the same converter.
	 */
	@GET("/test/error/server")
	void testServerError(Callback<String> callback);
	
	@GET("/test/error/client")
	void testClientError(Callback<String> callback);	
}
