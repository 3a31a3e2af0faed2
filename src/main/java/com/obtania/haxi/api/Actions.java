/*
 * Action names that Service passes as the first argument of Request.runRequest, one per API call.
 * Only the string values are sent, and they do not always match the constant names. For example,
 * SET_DRIVER_STATUS sends "setdriveravailability", GET_NEARBY_DRIVERS sends "getdriversbyradius",
 * and GET_USER is the action behind Service.getPerson. The interface is package-private, so only
 * classes in this package can refer to these names.
 */
package com.obtania.haxi.api;

/**
 * List of Haxi API Actions
 *
 */
interface Actions {

    public static final String LOGIN = "login";
    public static final String LOGIN_FACEBOOK = "loginfacebook";
    public static final String CONNECT_FACEBOOK = "connectfacebook";
    public static final String GET_USER_SELF = "getuserself";
    public static final String SET_DRIVER_STATUS = "setdriveravailability";
    public static final String SET_REALTIME_LOCATION = "setrealtimelocation";
    public static final String GET_USER = "getuser";
    public static final String GET_MUTUAL_FRIENDS = "getmutualfriends";
    public static final String GET_VEHICLE = "getvehicle";
    public static final String GET_NEARBY_DRIVERS = "getdriversbyradius";
    public static final String ADD_USER_TO_FAVOURITES = "favouriteuser";
    public static final String REMOVE_USER_FROM_FAVOURITES = "unfavouriteuser";
    public static final String GET_LANGUAGES = "getlanguages";
    public static final String GET_USER_PROFILE = "getuserprofile";
    public static final String UPDATE_USER_PROFILE = "updateuserprofile";
    public static final String UPDATE_PROFILE_PICTURE = "updateprofilepicture";
    public static final String SAVE_VEHICLE = "savevehicle";
    public static final String UPDATE_VEHICLE_PICTURE = "updatevehiclepicture";

}
